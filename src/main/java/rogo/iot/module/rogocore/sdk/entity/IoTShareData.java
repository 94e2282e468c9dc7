/*
 * Bundles shareable device data: element info records keyed by integer, a product info int array
 * and a product id string. The class only stores and returns these values, and the setters keep
 * the given map and array by reference, so later changes to them show through the getters.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTElementInfo;

public class IoTShareData {
    private HashMap<Integer, IoTElementInfo> elementInfos;
    private int[] productInfos;
    private String productId;

    public HashMap<Integer, IoTElementInfo> getElementInfos() {
        return elementInfos;
    }

    public void setElementInfos(HashMap<Integer, IoTElementInfo> elementInfos) {
        this.elementInfos = elementInfos;
    }

    public int[] getProductInfos() {
        return productInfos;
    }

    public void setProductInfos(int[] productInfos) {
        this.productInfos = productInfos;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
