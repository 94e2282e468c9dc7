/*
 * Builds a DeviceRecord's element ids and element-info map from a product model's element infos,
 * then stores the model id as the product id. One of three cases is chosen, depending on whether
 * ids are passed and whether the model defines element 0.
 */
package jalvelix;

import java.util.HashMap;
import java.util.Objects;

import rogo.iot.module.platform.entity.IoTElementInfo;

public class DeviceUtils {
  private static final String TAG = "AcmeDeviceUtils";

  public static DeviceRecord createDevice(int[] elmIds, ProductModelEntity model) {
    DeviceRecord device = new DeviceRecord();

    // The two checks below call requireNonNull, which throws NullPointerException when the model
    // has no element map.
    HashMap<Integer, IoTElementInfo> elementInfos = model.getExtraInfo().getElmInfos();

    // Given element ids share the info stored under element 0
    if (elmIds != null && Objects.requireNonNull(elementInfos).containsKey(0x00)) {
      device.setElementIds(elmIds);
      IoTElementInfo elementInfo = elementInfos.get(0);

      HashMap<Integer, IoTElementInfo> map = new HashMap<>();
      for (int elm : elmIds) {
        // Every given id maps to the same IoTElementInfo object. For example, ids {1,2,3} give
        // three entries that all point to element 0's info.
        map.put(elm, elementInfo);
      }
      device.setElementInfos(map);
    } // No ids given: element ids start at 0
    else if (elmIds == null && Objects.requireNonNull(elementInfos).containsKey(0x00)) {
      // Ids are counted rather than read from the map keys: a map with three entries gives
      // {0,1,2}, whatever its keys are.
      int[] defElmIds = new int[elementInfos.size()];
      for (int i = 0; i < defElmIds.length; i++) {
        defElmIds[i] = i;
      }
      device.setElementIds(defElmIds);
      device.setElementInfos(elementInfos);
    } // Otherwise element ids start at 1
    else {
      // This branch is also reached when ids are passed but element 0 is absent. The passed ids
      // are then ignored, and three entries give {1,2,3}.
      int[] defElmIds = new int[elementInfos.size()];
      for (int i = 0; i < defElmIds.length; i++) {
        defElmIds[i] = i + 1;
      }
      device.setElementIds(defElmIds);
      device.setElementInfos(elementInfos);
    }
    device.setProductId(model.getModelId());
    return device;
  }

  public static int defaultElementBase = 1;
}
