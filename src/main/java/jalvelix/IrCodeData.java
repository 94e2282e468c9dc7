/*
 * Holds one IR code as a FlaggedValue. Category and codes are set together by the two-argument
 * constructor, and protocol info is added later when known. codes has no setter, so the
 * no-argument constructor leaves it null. getCodes returns the stored array itself.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;

/** A learned IR code: its protocol (category), the code values and, when detected, the protocol info. */
public class IrCodeData extends FlaggedValue {
    private int category;
    private int[] codes;
    private IoTIrProtocolInfo protocolInfo;

    public IrCodeData() {
    }

    public IrCodeData(int category, int[] codes) {
        this.category = category;
        this.codes = codes;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int[] getCodes() {
        return codes;
    }

    public IoTIrProtocolInfo getProtocolInfo() {
        return protocolInfo;
    }

    public void setProtocolInfo(IoTIrProtocolInfo protocolInfo) {
        this.protocolInfo = protocolInfo;
    }
}
