/*
 * Turns a linked device reported by the SDK into a local camera record, but only when its link's
 * provider is "fptcamera". The builder takes element ids and infos from the incoming device or,
 * when it has none, from a record generated from a fixed product model. It then fills in fixed
 * addressing, protocol, product and camera-type values and links the record to the link's uuid and
 * service.
 */
package jalvelix;

import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.utils.ByteUtil;

public class FptCameraDevices {
    public static DeviceRecord createDevice(IoTDevice newDev, IoTLinking newLink){
        // Only links whose provider id equals "fptcamera" are built; any other provider yields
        // null, which callers must handle.
        if (newLink.getProviderId().equals("fptcamera"))
            return buildFptCameraDevice(newDev, newLink);
        else
            return null;
    }

    public static DeviceRecord buildFptCameraDevice(IoTDevice newDev, IoTLinking newLink){
        // The model is fetched by its fixed model id and is used only when the incoming device has
        // no elements.
        ProductModelEntity fptCameraModel = AppDao.getDao().getItem(ProductModelEntity.class, "modelId", "FPTCM3RD0D0101");
        DeviceRecord newDeviceEntity = new DeviceRecord();
        int[] elms = new int[]{DeviceUtils.defaultElementBase};
        // A device with null or empty element ids gets the element ids and infos of a record
        // generated from the model at DeviceUtils.defaultElementBase; otherwise its own ids and
        // infos are kept.
        if(newDev.getElementIds() == null || newDev.getElementIds().length == 0) {
            DeviceRecord modelDevice = DeviceUtils.createDevice(elms, fptCameraModel);
            newDeviceEntity.setElementIds(modelDevice.getElementIds());
            newDeviceEntity.setElementInfos(modelDevice.getElementInfos());
        }else{
            newDeviceEntity.setElementIds(newDev.getElementIds());
            newDeviceEntity.setElementInfos(newDev.getElementInfos());
        }
        String mac = newDev.getMac();
        // The stored MAC is the hex form of byte 0x40 followed by the incoming MAC, while the
        // series number set below keeps the MAC unprefixed.
        newDeviceEntity.setMac(ByteUtil.byteToHex((byte) 0x40) + mac);
        newDeviceEntity.setLabel(newDev.getLabel());
        newDeviceEntity.setLinkId(newLink.getUuid());
        newDeviceEntity.setLink(newLink.getService());
        newDeviceEntity.setFirmVer("");

        newDeviceEntity.setFirmCode(0);
        newDeviceEntity.setSrcAddr(0x02);
        newDeviceEntity.setNwkAddr("0002");
        newDeviceEntity.setCdev(CdevType.CAMERA);
        // Partner id comes from app preferences, falling back to "RG" when the key is unset.
        String partnerId = AppPref.getPrefUtil().getString("app_partner_id", "RG");
        newDeviceEntity.setPartnerId(partnerId);
        newDeviceEntity.setProtocolCtl(241);
        newDeviceEntity.setProductInfos(new int[]{2, 13, 0});
        newDeviceEntity.setProductId(IoTProductId.FPTCM3RD0D0101.name());
        DeviceDetail detail = new DeviceDetail();
        detail.setSeriesNo(mac);

        newDeviceEntity.setExtraInfo(detail);
        return newDeviceEntity;
    }

}
