/*
 * Converts IoTLinkingInfo to and from JSON for its database column using a static GsonJsonUtil.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.entity.IoTLinkingInfo;

public class LinkingInfoConverter implements DaoColumnConverter <IoTLinkingInfo>
{
    private static final GsonJsonUtil json = new GsonJsonUtil();


    public LinkingInfoConverter ()
    {
    }

    /**
     * Both directions hand their argument straight to GsonJsonUtil with no null check of their
     * own, so null handling is left to that helper.
     */
    public String serialize (IoTLinkingInfo entry)
    {
        return json.toJson(entry);
    }

    public IoTLinkingInfo deserialize (String databaseValue)
    {
        return json.fromJson(databaseValue,IoTLinkingInfo.class);
    }

    @Override
    public Object fromStringToOBj (String databaseValue)
    {
        return deserialize(databaseValue);
    }

    @Override
    public String fromObjToString (Object entityProperty)
    {
        return serialize((IoTLinkingInfo) entityProperty);
    }
}
