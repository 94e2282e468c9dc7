// Stands in for a smart speaker reached over MQTT that a Spotify account is linked to (Spotify Connect).
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * A speaker as its firmware behaves, on top of {@link DeviceHub} (set up like a hub, through a share-login code):
 * <pre>
 * 10/0xF0/0xC3 action 1 (byte 3), tag 1 pairing code (hex), tag 0x26 countdown s → opens the linking window
 * 9/0xF0/0xC3  action 0 → closes it
 * 10/0xF0/0xC3 action 2 → the linked account is dropped (cloud: its linking deleted, the row's Spotify fields removed); 14, or 15 if none
 * </pre>
 * {@link #connectSpotify} is a Spotify user picking the speaker while the window is open: the speaker records the account
 * in the cloud (linking of service 0x30 with uuid = Spotify id; row extraInfo linkingSpotifyId, linkingSpotifyName) and
 * answers the link frame with 13/0xF0/0xC3: tag 1 the pairing code (hex), tag 2 the Spotify id, tag 3 the name.
 */
public class Speaker extends DeviceHub {
    private volatile Frame linking;
    private volatile String pairingCode;
    private volatile long linkingEnds;
    private volatile String spotifyId;

    public Speaker(StandInCloud cloud, String productId, int devType) {
        super(cloud, productId, devType);
        on(0xF0, 0xC3, (hub, f) -> {
            if (f.b3 == 1) {
                pairingCode = f.body.readTag1Str();
                linkingEnds = System.currentTimeMillis() + f.body.readTag38Int() * 1000L;
                linking = f;
            } else if (f.b3 == 0) {
                linking = null;
            } else if (f.b3 == 2) {
                String id = spotifyId;
                if (id != null)
                    synchronized (cloud) {
                        spotifyId = null;
                        cloud.deleteEntity(getUserId(), "linking", id);
                        JsonObject extra = cloud.store.table(getUserId(), "device").get(getUuid()).getAsJsonObject("extraInfo");
                        extra.remove("linkingSpotifyId");
                        extra.remove("linkingSpotifyName");
                        cloud.updateEntity(getUserId(), "device", getUuid(), "{}");
                    }
                ack(f, id != null, 0);
            }
        });
    }

    /** A Spotify account (id, display name) connects to the speaker; false when no linking window is open. */
    public boolean connectSpotify(String id, String name) throws Exception {
        Frame f = linking;
        if (f == null || System.currentTimeMillis() > linkingEnds)
            return false;
        linking = null;
        spotifyId = id;
        cloud.addEntity(getUserId(), "linking", "{\"uuid\":\"" + id + "\",\"service\":48}");
        cloud.updateEntity(getUserId(), "device", getUuid(), "{\"extraInfo\":{\"linkingSpotifyId\":\"" + id
                + "\",\"linkingSpotifyName\":\"" + name + "\"}}");
        send(f, answer(f, 13, 0xF0, 0xC3).addHexString(pairingCode).addString(id)
                .addByteArray((byte) 3, true, name.getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    /** Whether a linking window is open. */
    public boolean isLinkingOpen() {
        return linking != null && System.currentTimeMillis() <= linkingEnds;
    }

    /** The pairing code of the last link frame. */
    public String getPairingCode() {
        return pairingCode;
    }
}
