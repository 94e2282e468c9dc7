/*
 * Checks during construction whether two optional classes can be loaded and records each result in
 * a flag. When the CLI handler class loads, it registers a callback that decodes each incoming
 * byte command and forwards it to the given CliCommandListener, returning the listener's boolean.
 * The first byte selects the action: 1 controls a device, 2 a group, 3 a location, and 6 activates
 * a smart entry. Any other value, or any exception while parsing, gives false. The notification
 * methods for devices and smart entries are empty.
 */
package jalvelix;

import rogo.iot.module.cli.RogoCliHandler;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTCliHandler;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.utils.ByteReaderUtil;
import rogo.iot.module.utils.ByteUtil;

public class RogoCliManager {
  private final String tag = "RogoCliHandler";
  private boolean devManagerSupported = false, cliSupported = false;
  private ByteReaderUtil reader;

  public RogoCliManager(CliCommandListener cliCommandListener) {
    // check if rogo_cli is supported
    try {
      // Class.forName throws instead of returning null when the class is missing, so the catch
      // below is what leaves the flag false.
      Class<?> clazz = Class.forName("rogo.iot.module.cli.RogoCliHandler");
      if(clazz != null) {
        cliSupported = true;
        RogoCliHandler handler = new RogoCliHandler();
        ILogR.D(tag,"IoTCliManager is support");


        // One reader is reused and re-initialized with each command's bytes, so it only ever holds
        // the read position of the command being decoded.
        reader = new ByteReaderUtil();
        IoTCliHandler.setAppCliHandler(bytes -> {
          reader.init(bytes);
          ILogR.D(tag, "onCliCOmmand");
          try {
            byte cliCmd = reader.readByte();
            switch (cliCmd) {
              case 1: {
                // Reads a hex id, then an element array, then a state array, each with a short
                // length before it. The arguments line up with the read order because Java
                // evaluates arguments from left to right.
                return cliCommandListener.onControlDevice(reader.readHexWithShortSize(), reader.readShortsWithShortSize(), reader.readShortsWithShortSize());
              }
              case 2: {
                // Group and location commands end with a single short as the control code in place
                // of a second array.
                return cliCommandListener.onControlGroup(reader.readHexWithShortSize(), reader.readShortsWithShortSize(), reader.readShort());
              }
              case 3: {
                return cliCommandListener.onControlLocation(reader.readHexWithShortSize(), reader.readShortsWithShortSize(), reader.readShort());
              }
              case 6: {
                return cliCommandListener.onActivateSmart(reader.readHexWithShortSize());
              }

              default: {
                return false;
              }
            }
          } catch (Exception e) {
            // Truncated or malformed input ends up here and is logged with the raw bytes as hex.
            ILogR.D(tag, "IoTCliManager: onCliHandler Exception", ByteUtil.bytesToHex(bytes), e);
            return false;
          }
        });
      }
    } catch (Exception e) {
      ILogR.D(tag, "IoTCliManager not support");
    }

    try {
      // Only records that the class is present. Nothing in this class reads devManagerSupported.
      Class<?> clazz = Class.forName("rogo.iot.module.clidevice.IoTCliDevManager");
      if (clazz != null) {
        ILogR.D(tag, "IoTCliDevManager is support");
        devManagerSupported = true;
      }

    } catch (Exception e) {
      ILogR.D(tag, "IoTCliDevManager not support");
    }
  }

  public void onDeviceAdded(IoTDevice device) {
  }

  public void onDeviceRemoved(IoTDevice device) {
  }

  public void onSmartCmd(IoTSmartCmd smartCmd) {
  }

  public void onSmartTrigger(IoTSmartTrigger smartTrigger) {
  }

  public void onSmartSchedule(IoTSmartSchedule smartSchedule) {
  }


  /**
   * The boolean each method returns is passed back unchanged as the callback's result to
   * IoTCliHandler.
   */
  public interface CliCommandListener {
    boolean onActivateSmart(String smartId);

    // control commands
    boolean onControlDevice(String id, int[] elements, int[] states);

    boolean onControlGroup(String id, int[] states, int controlCode);

    boolean onControlLocation(String id, int[] states, int controlCode);
  }


}
