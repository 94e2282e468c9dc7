/*
 * Describes one product model: modelId carries @DaoPrimary, and extraInfo is serialized under the
 * name "extraInfo" and handled by ProductModelExtraConverter. Typed getters pick fixed positions
 * out of the categoryInfo and baseInfo arrays and return a default when an array is too short.
 * Attribute, settings and switch-layout queries pass straight through to extraInfo, and the
 * remaining members only store and return values.
 */
package rogo.iot.module.rogocore.sdk.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.dao.converters.ProductModelExtraConverter;
import rogo.iot.module.platform.entity.IoTModelExtraInfo;

public class IoTProductModel {
    @DaoPrimary
    private String modelId;
    private String name;

    private int[] baseInfo;
    private int[] categoryInfo;

    private int typeIdentify;

    private String releaseStatus;
    
    
    private String msgDecoder;
    private String msgEncoder;
    private String urlImg;
    private String urlIcon;
    private String urlIconDark;
    @SerializedName("extraInfo")
    @DaoFieldConverter(ProductModelExtraConverter.class)
    private IoTModelExtraInfo extraInfo;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int[] getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(int[] baseInfo) {
        this.baseInfo = baseInfo;
    }

    public int[] getCategoryInfo() {
        return categoryInfo;
    }

    public void setCategoryInfo(int[] categoryInfo) {
        this.categoryInfo = categoryInfo;
    }

    public IoTModelExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(IoTModelExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }


    public int getDevType() {
        // Positions 0, 1 and 2 of categoryInfo give device type, subtype and power type; with
        // categoryInfo {3, 1}, the type is 3, the subtype 1 and the power type falls back to 0.
        // Only the length is checked, so categoryInfo must be non-null.
        if (categoryInfo.length >= 1) {
            return categoryInfo[0];
        }
        return 0;
    }

    public int getDevSubType() {
        if (categoryInfo.length >= 2) {
            return categoryInfo[1];
        }
        return 0;
    }

    public int getPowerType() {
        if (categoryInfo.length >= 3) {
            return categoryInfo[2];
        }
        return 0;
    }

    public int getConnectivity() {
        // baseInfo holds connectivity, protocol and manufacturer at positions 0 to 2, under the
        // same length checks, and must also be non-null.
        if (baseInfo.length >= 1) {
            return baseInfo[0];
        }
        return 0;
    }

    public int getProtocol() {
        if (baseInfo.length >= 2) {
            return baseInfo[1];
        }
        return 0;
    }

    public int getManufacturer() {
        if (baseInfo.length >= 3) {
            return baseInfo[2];
        }
        // The manufacturer falls back to 0xFFFF, not 0, when baseInfo has fewer than three
        // entries.
        return 0xFFFF;
    }


    public int[] getAttrs() {
        // Delegates to extraInfo, which must be set before any of these pass-through calls are
        // made.
        return extraInfo.getAttrs();
    }

    public int[] getEventAttrs() {
        return extraInfo.getEventAttrs();
    }

    public int[] getSettings(int elm) {
        return extraInfo.getSettings(elm);
    }

    public boolean containSetting(int elm, int setting) {
        // Scans the element's settings in order and returns true on the first equal value; the
        // settings array must be non-null.
        int[] settings = getSettings(elm);
        for (int s : settings) {
            if (s == setting) {
                return true;
            }
        }
        return false;
    }

    public int[][] getSwitchLayout() {
        return this.extraInfo.getSwitchLayout();
    }

    public int getTypeIdentify() {
        return typeIdentify;
    }

    public void setTypeIdentify(int typeIdentify) {
        this.typeIdentify = typeIdentify;
    }

    public String getMsgDecoder() {
        return msgDecoder;
    }

    public void setMsgDecoder(String msgDecoder) {
        this.msgDecoder = msgDecoder;
    }

    public String getMsgEncoder() {
        return msgEncoder;
    }

    public void setMsgEncoder(String msgEncoder) {
        this.msgEncoder = msgEncoder;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public void setUrlImg(String urlImg) {
        this.urlImg = urlImg;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public void setUrlIcon(String urlIcon) {
        this.urlIcon = urlIcon;
    }

    public String getUrlIconDark() {
        return urlIconDark;
    }

    public void setUrlIconDark(String urlIconDark) {
        this.urlIconDark = urlIconDark;
    }

    public String getReleaseStatus() {
        return releaseStatus;
    }

    public void setReleaseStatus(String releaseStatus) {
        this.releaseStatus = releaseStatus;
    }
}
