/*
 * UUIDs for the data service and its write and notify characteristics, the command write and
 * notify characteristics, and a descriptor. All are built on the standard Bluetooth base UUID and
 * differ only in the 16-bit short field. The fields are static but not final, so any code can
 * reassign them.
 */
package jalvelix;

import java.util.UUID;

public class BleUuids {
    public static UUID dataServiceUuid = UUID.fromString("00007267-0000-1000-8000-00805f9b34fb");
    public static UUID dataWriteCharUuid = UUID.fromString("00007268-0000-1000-8000-00805f9b34fb");
    public static UUID dataNotifyCharUuid = UUID.fromString("00007269-0000-1000-8000-00805f9b34fb");
    public static UUID commandWriteCharUuid = UUID.fromString("00007202-0000-1000-8000-00805f9b34fb");
    public static UUID commandNotifyCharUuid = UUID.fromString("00007201-0000-1000-8000-00805f9b34fb");
    public static UUID descriptorConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
