/*
 * Shared name constants for the DAO layer. There are single field names, and string arrays that
 * name the columns which together form a composite primary key. The arrays are plain Java arrays
 * reached through final references, so callers read them rather than rewrite their elements.
 */
package jalvelix;

public class DbKeyNames {
	/**
	 * Each constant is the exact column string. KEY_LOCATION_ID ("locationId") and KEY_LOC_ID
	 * ("locId") are separate columns, and ElementStateRecord stores its location under "locId".
	 */
	public static final String KEY_UUID = "uuid";
	public static final String KEY_ROOT_UUID = "rootUuid";
	public static final String KEY_MAC = "mac";
	public static final String KEY_DEV_ID = "devId";
	public static final String KEY_TARGET_ID = "targetId";
	public static final String KEY_DEVICE_ID = "deviceId";
	public static final String KEY_OWNER_ID = "ownerId";
	public static final String KEY_EID = "eid";
	public static final String KEY_RID = "rid";
	public static final String KEY_SMART_ID = "smartId";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SMID = "smid";
	public static final String KEY_TIME_SYNC = "timeSync";
	public static final String KEY_LOCATION_ID = "locationId";
	public static final String KEY_LOC_ID = "locId";
	public static final String KEY_GROUP_ID="groupId";
	public static final String KEY_PRODUCT_ID = "productId";
	public static final String KEY_LABEL = "label";
	public static final String KEY_MODEL_ID = "modelId";
	public static final String KEY_SHARE_ID = "shareId";

	public static final String[] IR_DATA_PK = {"uuid", "key"};
	public static final String[] MFR_TYPE_PK = {"mfr", "type"};
	public static final String[] DEV_SORT_PK = {"devId", "sortId"};

	/**
	 * The trailing comma inside the braces adds no element, so DEV_ID_PK and ENTITY_PK each hold
	 * two names.
	 */
	public static final String[] DEV_ID_PK = {"devId", "id",};
	public static final String[] EID_ELM_PK = {"eid", "elm"};
	public static final String[] ENTITY_PK = {"entityId", "entity",};

	/**
	 * Two keys over device, element and attribute: one adds cp as the fourth column, the other
	 * adds both year and day.
	 */
	public static final String[] DEV_ELM_ATTR_CP_PK = {"devId", "elm", "attr", "cp"};
	public static final String[] DEV_ELM_ATTR_DAY_PK = {"devId", "elm", "attr", "year", "day"};
	/**
	 * The column order matches the GroupMemberRecord(groupId, deviceId) constructor.
	 */
	public static final String[] GROUP_DEVICE_PK={"groupId","deviceId"};

	/**
	 * These two keys differ only in which location column they pair with type.
	 */
	public static final String[] TYPE_LOCATION_PK = {"type", "locationId"};
	public static final String[] TYPE_LOC_PK = {"type", "locId"};
	/**
	 * Keys led by smartId, each followed by one or two columns that narrow the row.
	 */
	public static final String[] SMART_PRIMARY_PK = {"smartId", "primary"};
	public static final String[] SMART_DEV_ELM_PK = {"smartId", "devId", "elm"};
	public static final String[] SMART_DEV_PK = {"smartId", "devId"};
	public static final String[] SMART_TYPE_PK = {"smartId", "type"};
	public static final String[] OWNER_TYPE_PK = {"ownerId", "type"};
	public static final String[] SMART_TARGET_PK = {"smartId", "targetId"};

}
