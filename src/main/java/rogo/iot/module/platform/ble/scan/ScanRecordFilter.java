package rogo.iot.module.platform.ble.scan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jalvelix.BleAdType;

/**
 * The service data of an advertisement, read from its AD structures ([length][type][data]).
 */
public class ScanRecordFilter {
    private final Map<UUID, byte[]> serviceData = new HashMap<>();

    /**
     * Parses raw advertising data; null when there is none.
     */
    public static ScanRecordFilter parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) return null;
        ScanRecordFilter record = new ScanRecordFilter();
        int pos = 0;
        while (pos < scanRecord.length - 1) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + length >= scanRecord.length) break;
            if (scanRecord[pos + 1] == BleAdType.TYPE_SERVICE_DATA16 && length >= 3) {
                int uuid16 = (scanRecord[pos + 2] & 0xFF) | ((scanRecord[pos + 3] & 0xFF) << 8);
                record.serviceData.put(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)),
                        Arrays.copyOfRange(scanRecord, pos + 4, pos + 1 + length));
            }
            pos += length + 1;
        }
        return record;
    }

    /**
     * The data that follows the 16-bit service UUID, or null.
     */
    public byte[] getServiceData(UUID serviceUuid) {
        return serviceData.get(serviceUuid);
    }
}
