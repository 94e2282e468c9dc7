/*
 * Supplies attribute text by key; getText returns an empty string for every key.
 */
package rogo.iot.module.rogocore.sdk;

public class StringAttributeResource {

    public String getText(String key) {
        return "";
    }
}
