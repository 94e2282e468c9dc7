/*
 * Builds a one-element DeviceRecord from an IoTDeviceSpecs. It sets a fixed source and network
 * address, makes one element whose info comes from the specs' features, and copies label, MAC,
 * protocol, firmware and product identity from the specs. A new BLE mesh key is generated into the
 * extra info on each call, so two records built from the same specs differ there.
 */
package jalvelix;

import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.utils.StringUtil;

public class DeviceFactory {
    public static DeviceRecord createDeviceFromSpecs(IoTDeviceSpecs specs) {
        DeviceRecord device = new DeviceRecord();
        // setSrcAddr already derives nwkAddr from 1. The next line then sets nwkAddr explicitly to
        // "0001".
        device.setSrcAddr(1);
        device.setNwkAddr("0001");

        HashMap<Integer, IoTElementInfo> elmInfos = new HashMap<>();
        // Element 1 is the only element, which matches the elementIds array {1} set just below.
        IoTElementInfo elmOnt = new IoTElementInfo(specs.getFeatures());
        elmInfos.put(1, elmOnt);

        device.setElementIds(new int[]{1});
        device.setElementInfos(elmInfos);

        device.setLabel(specs.getDefaultLabel());
        device.setMac(specs.getMac());
        device.setFeatures(specs.getFeatures());
        device.setProtocolCtl(specs.getProtocol());
        device.setFirmCode(specs.getFwCode());
        device.setFirmVer(StringUtil.getStringFirmVer(specs.getFwCode()));
        device.setProductId(specs.getProductId());
        // The order is manufacturer, device type, then sub-device type.
        device.setProductInfos(new int[]{specs.getManufacturer(), specs.getDeviceType(), specs.getSubDeviceType()});

        DeviceDetail extraInfo = new DeviceDetail();
        extraInfo.setMeshKeyInfo(MeshKeyInfo.generateNewBleMesh());
        device.setExtraInfo(extraInfo);
        // extraInfo was assigned two lines earlier, so getExtraInfo() is non-null here; events are
        // given as an empty array rather than null.
        device.getExtraInfo().setEventSupport(new int[0]);

        return device;
    }
}
