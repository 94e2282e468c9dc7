/*
 * USB vendor and product ids for serial-bridge chips and modems. Each VENDOR_ constant is followed
 * by the product ids listed under it, so a device is identified by a vendor and product pair, not
 * by the product id alone. Every value fits in the 16 bits of a USB id field.
 */
package rogo.iot.module.rogocore.basesdk.define;

public class IoTUsbId {
    public static final int VENDOR_FTDI                  = 0x0403;
    public static final int FTDI_FT232R                  = 0x6001;
    public static final int FTDI_FT2232H                 = 0x6010;
    public static final int FTDI_FT4232H                 = 0x6011;
    public static final int FTDI_FT232H                  = 0x6014;
    /**
     * One product id covers several chips, so this value alone cannot tell those chips apart.
     */
    public static final int FTDI_FT231X                  = 0x6015;  // same ID for FT230X, FT231X, FT234XD
    public static final int VENDOR_SILABS                = 0x10C4;
    public static final int SILABS_CP2102                = 0xEA60;  // same ID for CP2101, CP2103, CP2104, CP2109
    public static final int SILABS_CP2105                = 0xEA70;
    public static final int SILABS_CP2108                = 0xEA71;
    public static final int VENDOR_PROLIFIC              = 0x067B;
    public static final int PROLIFIC_PL2303              = 0x2303;
    /**
     * These six ids differ only in their second-lowest hex digit, stepping by 0x10 from 0x23a3 to
     * 0x23f3.
     */
    public static final int PROLIFIC_PL2303GC            = 0x23a3;
    public static final int PROLIFIC_PL2303GB            = 0x23b3;
    public static final int PROLIFIC_PL2303GT            = 0x23c3;
    public static final int PROLIFIC_PL2303GL            = 0x23d3;
    public static final int PROLIFIC_PL2303GE            = 0x23e3;
    public static final int PROLIFIC_PL2303GS            = 0x23f3;
    public static final int VENDOR_GOOGLE                = 0x18D1;
    public static final int GOOGLE_CR50                  = 0x5014;
    public static final int VENDOR_QINHENG               = 0x1A86;
    public static final int QINHENG_CH340                = 0x7523;
    public static final int QINHENG_CH341A               = 0x5523;
    /**
     * The two ids below are listed under this vendor id, so they match only when paired with
     * 0x1782.
     */
    public static final int VENDOR_UNISOC                = 0x1782;
    public static final int FIBOCOM_L610                 = 0x4D10;
    public static final int FIBOCOM_L612                 = 0x4D12;
}
