/*
 * Callback for either a coded result or a target device's identity and firmware fields.
 */
package jalvelix;

public interface DeviceInfoListener {

	public void onResult(int code, String result);

	public void onDeviceInfo(String target, String mfrId,String devType, String subDevType, String fwCode,String fwVer,String productId);

}
