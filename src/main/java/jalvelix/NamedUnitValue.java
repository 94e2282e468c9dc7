package jalvelix;

/** The Spotify linking answer of a device: pairing id, Spotify id and name. */
public class NamedUnitValue extends FlaggedValue {
    private final String pairingId;
    private final String spotifyId;
    private final String spotifyName;

    public NamedUnitValue(String pairingId, String spotifyId, String spotifyName) {
        this.pairingId = pairingId;
        this.spotifyId = spotifyId;
        this.spotifyName = spotifyName;
    }

    public String getPairingId() {
        return pairingId;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    public String getSpotifyName() {
        return spotifyName;
    }
}
