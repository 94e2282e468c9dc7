/*
 * Lazily created singleton that holds a partner name and the set of integer ids that partner
 * supports. The partner is chosen from the partner id stored in app preferences. getInstance reads
 * that preference on first use, and each id packs two bytes into an unsigned short.
 */
package jalvelix;

import java.util.Arrays;
import java.util.HashSet;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.utils.ByteUtil;

public class PartnerProfile {
	private static PartnerProfile instance = null;
	/**
	 * Each id packs two bytes into one unsigned short; the secondary and tertiary ids are built
	 * from ASCII letters.
	 */
	public static final int ID_PRIMARY = ByteUtil.getUShort((byte) 0x00, (byte) 0x01);
	public static final int ID_SECONDARY = ByteUtil.getUShort((byte) 'r', (byte) 'g');
	public static final int ID_TERTIARY = ByteUtil.getUShort((byte) 'r', (byte) 'h');

	private String partnerName;
	private final HashSet<Integer> supportedIds;

	public static PartnerProfile getInstance() {
		if (instance == null) {
			// Falls back to "RG" when no partner id is stored. If the stored id is neither "RG"
			// nor "FPT", instance stays null, this branch runs again on the next call, and null is
			// returned.
			initFromPartnerId(AppPref.getPrefUtil().getString("app_partner_id", "RG"));
		}
		return instance;
	}

	private static void initFromPartnerId(String partnerId) {
		ILogR.D("AcmePartner ", partnerId);
		// "RG" supports all three ids, while "FPT" supports only the primary and secondary ids.
		if (partnerId.equals("RG")) {
			instance = new PartnerProfile("RG", new HashSet<>(Arrays.asList(
					ID_PRIMARY,
					ID_SECONDARY,
					ID_TERTIARY
			)));
		}
		// Add partner here
		if (partnerId.equals("FPT"))
			instance = new PartnerProfile("FPT", new HashSet<>(Arrays.asList(
					ID_PRIMARY,
					ID_SECONDARY
			)));
	}

	/**
	 * Keeps the given set object itself, and getSupportedIds returns that same set, so later
	 * changes to the set show in the profile.
	 */
	public PartnerProfile(String partnerName, HashSet<Integer> supportedIds) {
		this.partnerName = partnerName;
		this.supportedIds = supportedIds;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public HashSet<Integer> getSupportedIds() {
		return supportedIds;
	}
}
