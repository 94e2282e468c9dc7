/*
 * Finds, registers and edits IP cameras. Discovery sends a digest-authenticated HTTP request to a
 * camera's device-info endpoint and parses the XML reply into a found-camera record. Adding builds
 * a local device record around that record and hands it to the service. The remaining methods read
 * or change the camera connection info kept in a device's extra details: building an RTSP URL, or
 * pushing a changed user, password, host or port to the cloud.
 */
package jalvelix;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIpCameraCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraFound;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraInfo;
import rogo.iot.module.rogocore.sdk.handler.ConfigIpCameraHandler;

public class IpCameraHandlerImpl implements ConfigIpCameraHandler {
    private final String TAG = "IpCameraHandlerImpl";
    private final RogoSmartService service;

    public IpCameraHandlerImpl(RogoSmartService service) {
        this.service = service;
    }

    /**
     * Reports exactly one of onDiscoveredIpCamera or onDiscoveryFailure; any vendor code other
     * than 214 fails at once, without a request.
     */
    @Override
    public void discoveryIpCamera(String hostUrl, int port, String username, String pass, final int hikVision, DiscoveryIpCameraCallback callback) {	
		DigestAuthenticator dg = new DigestAuthenticator(new Credentials(username, pass)); 
		final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
		// Short 5-second connect, write and read timeouts keep an unreachable host from blocking
		// the discovery task for long. The shared cache lets the digest challenge from the first
		// exchange be reused by later requests on this client.
		final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(5, TimeUnit.SECONDS)
			.writeTimeout(5, TimeUnit.SECONDS) 
			.readTimeout(5, TimeUnit.SECONDS)   
			.authenticator(new CachingAuthenticatorDecorator(dg, authCache)) 
			.addInterceptor(new AuthenticationCacheInterceptor(authCache)) 
			.build();
			
		switch(hikVision) {
			case 214:
				// The blocking HTTP call runs inside a task posted with a delay of 1000 rather
				// than directly in this method.
				IoTPlatform.facRunnableHandler().postDelayed(() -> {
					String url;
					if(port == 80 || port == 0)
						url = "http://" + hostUrl+ "/ISAPI/System/deviceInfo";
					else
						url = "http://" + hostUrl + ":" + port + "/ISAPI/System/deviceInfo";
					ILogR.D(TAG, "discoveryIpCamera", url);
					Request request = new Request.Builder().url(url).build();

					try (Response response = client.newCall(request).execute()) {		
						 // The body is read before the status check, so error replies are logged
						 // too.
						 String responseString = response.body().string();
						 ILogR.D(TAG, "discoveryIpCamera:responseString", responseString);
						 // A non-2xx reply becomes an IOException whose message, for example "401
						 // Unauthorized", reaches onDiscoveryFailure through the catch below.
						 if (!response.isSuccessful())
							 throw new IOException(response.code() + " " + response.message());
						 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						 // With DOCTYPE declarations disallowed, a reply containing one fails to
						 // parse and is reported as a discovery failure.
						 factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						 Element info = factory.newDocumentBuilder()
							 .parse(new InputSource(new StringReader(responseString))).getDocumentElement();
						 // Missing tags become null fields instead of failing discovery; the
						 // vendor code and the caller's host, port and credentials are carried
						 // into the result.
						 callback.onDiscoveredIpCamera(new IoTIpCameraFound(text(info, "macAddress"), text(info, "firmwareVersion"),
							 text(info, "serialNumber"), text(info, "model"), hikVision, hostUrl, port, username, pass));
					} catch (Exception ex) {
						 callback.onDiscoveryFailure(ex.getMessage());  
					}
				}, 1000);
				break;
			default: 
				callback.onDiscoveryFailure("not supported vendor " + hikVision);
		}
	}

	/**
	 * Returns the text of the first element with this tag anywhere under the root, or null when
	 * there is none.
	 */
	private static String text(Element info, String tag) {
		NodeList nodes = info.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}

	@Override
    public void addIpCamera(IoTIpCameraFound cameraFound, String label, IoTGroup group , RequestCallback<IoTDevice> callback) {
        // The element layout for the new device is copied from the stored product model of this
        // camera product id.
        ProductModelEntity camera = AppDao.getDao().getItem(ProductModelEntity.class, "modelId", IoTProductId.RGCMIP000D0001.name()); 
        DeviceRecord device = new DeviceRecord();
        device.setLabel(label); 
        if(group != null)
          device.setGroupId(group.getUuid());
        device.setMac(cameraFound.getMac());
        device.setFirmVer(cameraFound.getFwVersion());
        device.setFirmCode(0);
        // Fixed source address 2, network address "0002", element id 2 and protocol 239 describe
        // every IP camera added here. Protocol 239 is also one of the values
        // getUrlRtspStreaming(uuid) requires.
        device.setSrcAddr(2);
        device.setNwkAddr("0002");
        // The device kind depends only on whether discovery found a MAC address.
        device.setCdev(cameraFound.getMac()!= null? CdevType.WITH_MAC : CdevType.WITHOUT_MAC);
        device.setProductId(IoTProductId.RGCMIP000D0001.name());
        device.setElementIds(new int[]{2});
        // Partner id comes from preferences, falling back to "RG" when unset.
        device.setPartnerId(AppPref.getPrefUtil().getString("app_partner_id", "RG"));
        device.setUserId(AppDao.getAppKey());
        device.setProtocolCtl(239);
        device.setLocationId(service.getLocationId());
        // Product info is three ints: the discovered manufacturer, then 13, then 0.
        int productInfo[] = new int[3];
        productInfo[0] = cameraFound.getManufacturer();
        productInfo[1] = 13;
        productInfo[2] = 0;
        device.setProductInfos(productInfo);

        DeviceDetail deviceDetail = new DeviceDetail();
        // Connection details are stored in the extra info so the RTSP and update methods can read
        // them back later.
        deviceDetail.setIpCameraInfo(new IoTIpCameraInfo(cameraFound.getModel(), cameraFound.getUrl(), cameraFound.getPort(), cameraFound.getUserName(), cameraFound.getPwd()));
        deviceDetail.setSeriesNo(cameraFound.getSerialNumber());
        device.setExtraInfo(deviceDetail);
        device.setElementInfos(camera.getExtraInfo().getElmInfos());

        // Only the added record or the failure is passed on to the caller.
        service.addDevice(device, 0, new RequestCallback<DeviceRecord>() {
            public void onDeviceAdded(DeviceRecord response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode, String reason) {
                callback.onFailure(errorCode, reason);
            }

            @Override
            public void onSuccess(DeviceRecord object) {
                onDeviceAdded(object);
            }
        });
    }

    @Override
    public String getUrlRtspStreaming(String uuid) {
        DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", uuid);
        if(device != null && device.getDevType() == 13 && device.getProtocolCtl() == 239) {
            IoTIpCameraInfo cameraInfo = device.getExtraInfo().getIpCameraInfo();
            return String.format("rtsp://%s:%s@%s:%d/Streaming/Channels/101", cameraInfo.getUsrId(), cameraInfo.getPwd(), cameraInfo.getUrl(), cameraInfo.getPort());
        }
        else
            return null;
    }

    /**
     * Same URL shape as above, built straight from the given values without a device lookup.
     */
    @Override
    public String getUrlRtspStreaming(String usrId, String pwd, String url, int port) {
        return String.format("rtsp://%s:%s@%s:%d/Streaming/Channels/101", usrId, pwd, url, port);
    }

    /**
     * Null when there is no record or no extra info; otherwise whatever camera info the extra info
     * holds.
     */
    @Override
    public IoTIpCameraInfo getIoTCameraInfo(String uuid) {
        DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class,"uuid", uuid);
        if(device != null && device.getExtraInfo() != null) {
            return device.getExtraInfo().getIpCameraInfo();
        } else {
            return null;
        }
    }

    /**
     * Changes the stored user and password, then sends the whole extra-info object to the cloud;
     * the caller's result comes from the cloud reply.
     */
    @Override
    public void updatePassword(String uuid, String userNameCameraStreaming, String newPassword, RequestCallback<IoTDevice> callback) {
        DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", uuid);
        if( device != null && device.getExtraInfo() != null) {
            IoTIpCameraInfo cameraInfo = device.getExtraInfo().getIpCameraInfo();
            cameraInfo.setPwd(newPassword);
            cameraInfo.setUsrId(userNameCameraStreaming);
            device.getExtraInfo().setIpCameraInfo(cameraInfo);

            service.getCloudSession().updateDeviceExtra(uuid, device.getExtraInfo(), new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord device) {
                    callback.onSuccess(device); // Update Successfully
                }

                @Override
                public void onError(int i, String s) {
                    callback.onFailure(i, s); // Update Failure
                }
            });
        } else {
            callback.onFailure(-1, "not found camera info");
        }
    }

    /**
     * Same flow as updatePassword, but it changes the host and port that the RTSP URL is built
     * from.
     */
    @Override
    public void updateUrlRtsp(String uuid, String url, int port, RequestCallback<IoTDevice> callback) {
        DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", uuid);
        if(device != null && device.getExtraInfo() != null) {
            IoTIpCameraInfo cameraInfo = device.getExtraInfo().getIpCameraInfo();
            cameraInfo.setUrl(url);
            cameraInfo.setPort(port);
            device.getExtraInfo().setIpCameraInfo(cameraInfo);

            service.getCloudSession().updateDeviceExtra(uuid, device.getExtraInfo(), new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord device) {
                    callback.onSuccess(device); // Update Successfully
                }

                @Override
                public void onError(int i, String s) {
                    callback.onFailure(i, s); // Update Failure
                }
            });
        } else {
            callback.onFailure(-1, "not found camera info");
        }
    }
}
