/*
 * Stores a link to an outside service: a service number, a provider id, and linking info that
 * holds an access token.
 */
package rogo.iot.module.rogocore.sdk.entity;

import jalvelix.LinkingInfoConverter;

import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class IoTLinking extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private int service;
    private String providerId;
    /**
     * The DAO layer converts linkingInfo through LinkingInfoConverter instead of storing it as a
     * plain column.
     */
    @DaoFieldConverter(LinkingInfoConverter.class)
    private IoTLinkingInfo linkingInfo;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }

    /**
     * Unlike uuid and service, providerId has no setter here.
     */
    public String getProviderId() {
        return providerId;
    }

    public IoTLinkingInfo getLinkingInfo() {
        return linkingInfo;
    }

    public void setLinkingInfo(IoTLinkingInfo linkingInfo) {
        this.linkingInfo = linkingInfo;
    }
}
