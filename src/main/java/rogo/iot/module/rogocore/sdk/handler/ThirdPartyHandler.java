/*
 * Declares linking with third-party services: registering service handlers, starting a link from a
 * handler or a native service id, and listing, fetching, refreshing and disconnecting IoTLinking
 * records. It also has Spotify-specific calls on a device for reading service info, linking by
 * connect and unlinking.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocore.sdk.callback.RequestLinkSpotifyAccountCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdHandler;

public interface ThirdPartyHandler {
    void register3rdHandler(IoTService3rdHandler handler);
    void unregister3rdHandler(String handlerId);
    Collection<IoTLinking> get3rdLinkings();
    void disconnect(IoTLinking linking, SuccessStatus successStatus);
    /**
     * A linking can be fetched by an int id or by a String id.
     */
    IoTLinking get(int linkingId);
    IoTLinking get(String linkingId);
    IoTLinking getLinkingSpotifyByDevice(String spotifyUserId);
    /**
     * A link can start from a registered handler object or from an int native service id, and both
     * target an iotThingId.
     */
    void startLinking(IoTService3rdHandler handler, String iotThingId, RequestCallback<IoTLinking> requestCallback);
    void startLinkingNativeService(int ioTServiceId, String iotThingId, RequestCallback<IoTLinking> requestCallback);

    IoTSpotifyServiceInfo getSpotifyServiceInfoOnDevice(String deviceId);
    /**
     * Spotify linking takes an int sourceConnect, and the cancel call takes no arguments.
     */
    void linkingDeviceSpotifyAccountByConnect(String deviceId, int sourceConnect, RequestLinkSpotifyAccountCallback requestCallback);
    void cancelLinkingDeviceSpotifyAccountByConnect();
    void unlinkSpotifyAccount(String deviceId, SuccessStatus successStatus);
    /**
     * refresh takes a device id and reports an IoTLinking through its callback, while reload takes
     * a linking and returns nothing.
     */
    void refresh(String deviceId, RequestCallback<IoTLinking> requestCallback);
    void reload(IoTLinking linking);
}
