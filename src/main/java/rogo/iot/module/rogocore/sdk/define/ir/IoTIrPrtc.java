/*
 * Integer constants for AC codes, grouped by brand with numbered suffixes, plus two static lookups
 * between these codes and numeric manufacturer codes. getPrtcAcByManufacturer expands a
 * manufacturer code into its list of AC codes, and getManufacturerByPtc maps one AC code back to
 * its manufacturer. The two switches are kept by hand and are not exact inverses: SHARP_1 is
 * offered for 1003 but maps back to 255, CASPER_2 maps back to 1005 without being offered, and
 * SYMPHONY, NEC and UNKNOWN appear in neither. Both methods hold no state and build a new array on
 * each call.
 */
package rogo.iot.module.rogocore.sdk.define.ir;

/**
 * Chanel Enum for AC
 *
 */
public class IoTIrPrtc {

    /**
     * Every constant used as a case label in getManufacturerByPtc must have a distinct value, or
     * that switch will not compile. The ten DAIKIN codes are returned for manufacturer 1010 in
     * suffix order, which here is also ascending value order.
     */
    public static final int DAIKIN_1 = 16;   //10 PRXSNB3N-CP910
    public static final int DAIKIN_2 = 53;   //19 FTXN25EVMA
    public static final int DAIKIN_3 = 61;   //27 RXS25LVEA
    public static final int DAIKIN_4 = 65;   //28 ATXS20BVMA
    public static final int DAIKIN_5 = 67;   //29 ATXS25BMVJ
    public static final int DAIKIN_6 = 68;   //30 FTX40JVMA
    public static final int DAIKIN_7 = 70;   //31 FTXS35GVMA
    public static final int DAIKIN_8 = 78;   //32 FTKM20SVMA
    public static final int DAIKIN_9 = 114;  //33 FTXG60PVMA
    public static final int DAIKIN_10 = 122; //34 MAC 0777

    /**
     * PANASONIC_1 to PANASONIC_3 are the whole list for manufacturer 1007, giving {5, 49, 96}, and
     * each of them maps back to 1007.
     */
    public static final int PANASONIC_1 = 5;   //1 CS-E12LKQ
    public static final int PANASONIC_2 = 49;  //20 CS-E9BKQ
    public static final int PANASONIC_3 = 96;  //26 MAC 0637 

    /**
     * All seven are returned for manufacturer 1016, as {12, 20, 39, 59, 60, 71, 72}.
     */
    public static final int MITSUBISHI_1 = 12;   //2 MSZ-GE22VA
    public static final int MITSUBISHI_2 = 20;   //3 MS-9HZ-35VA
    public static final int MITSUBISHI_3 = 39;   //4 MS-09HZ-S60
    public static final int MITSUBISHI_4 = 59;   //5 MSZ-HR35VF
    public static final int MITSUBISHI_5 = 60;   //6 MS-9AJ-35AZ
    public static final int MITSUBISHI_6 = 71;   //7 MS-09FN-S60
    public static final int MITSUBISHI_7 = 72;   //8 MSZ-HR09VZ

    /**
     * SAMSUNG_1 and SAMSUNG_2 are the whole list for manufacturer 1000, so
     * getPrtcAcByManufacturer(1000) returns {46, 56}.
     */
    public static final int SAMSUNG_1 = 46; //08 AQVA09FBW
    public static final int SAMSUNG_2 = 56; //09 AQVA12QRXFV

    public static final int LG_1 = 10; // 11 AL09R
    public static final int LG_2 = 51; // 22 AL24R2K30

    public static final int SONY_1 = 4;  //13 RKN502A200B
    public static final int SONY_2 = 74; //25 MAC 0309

    public static final int TOSHIBA_1 = 32; //14 RAR-1P5SPV6-UOT2

    /**
     * MIDEA_1 and MIDEA_2 are the list for manufacturer 1011, giving {34, 87}.
     */
    public static final int MIDEA_1 = 34; //15 CARRIER204
    public static final int MIDEA_2 = 87; //49 MAC 0298

    public static final int GREE_1 = 24; //16 ADD HEX 

    /**
     * Returned for manufacturer 1003, but getManufacturerByPtc has no case for it, so 62 comes
     * back as {255}.
     */
    public static final int SHARP_1 = 62; //18 AM-684

    /**
     * HITACHI_1 to HITACHI_3 take the consecutive values 40, 41 and 42; all eight HITACHI codes
     * are returned for manufacturer 1009.
     */
    public static final int HITACHI_1 = 40; //17 K::NULL
    public static final int HITACHI_2 = 41; //37 K::NULL
    public static final int HITACHI_3 = 42; //35 Aircon1_fera22
    public static final int HITACHI_4 = 73; //36 Aircon2_fera25
    public static final int HITACHI_5 = 77;
    public static final int HITACHI_6 = 85;
    public static final int HITACHI_7 = 111;
    public static final int HITACHI_8 = 113;

    /**
     * All four are returned for manufacturer 1021, as {38, 44, 101, 115}.
     */
    public static final int HAIER_1 = 38; // 21 ASF-S24CE
    public static final int HAIER_2 = 44; // 23 HSU-09HEA03
    public static final int HAIER_3 = 101; // 39 MACADD HEX
    public static final int HAIER_4 = 115; // 40 PI-546

    /**
     * Manufacturer 1005 yields only {15, 48}, which is CASPER_1 then CASPER_3, while all three
     * codes, including CASPER_2 (110), map back to 1005.
     */
    public static final int CASPER_1 = 15; //24 ADD HEX
    public static final int CASPER_2 = 110; //25 ADD HEX
    public static final int CASPER_3 = 48;

    /**
     * The single code listed for manufacturer 1022, and it maps back to 1022.
     */
    public static final int CORONA_1 = 86; //25 ADD HEX

    /**
     * Array order follows the suffix, not the value: manufacturer 1017 yields {89, 105, 121, 11,
     * 22}, with the two smallest values last.
     */
    public static final int SANYO_1 = 89; //25 ADD HEX
    public static final int SANYO_2 = 105;
    public static final int SANYO_3 = 121;
    public static final int SANYO_4 = 11; //38 KK_AC
    public static final int SANYO_5 = 22; //25 ADD HEX

    /**
     * CARRIER_1 to CARRIER_4 form the list for manufacturer 1030, and each maps back to 1030.
     */
    public static final int CARRIER_1 = 37; //41 CARRIER204
    public static final int CARRIER_2 = 83; //42 CARRIER203
    public static final int CARRIER_3 = 84;
    public static final int CARRIER_4 = 116;

    public static final int FUJITSU_1 = 33; //43 CARRIER204

    public static final int VESTEL_1 = 54;

    /**
     * SYMPHONY, NEC and UNKNOWN have no case in either switch, so no manufacturer code returns
     * them, and getManufacturerByPtc gives {255} for 76, 3 or 1.
     */
    public static final int SYMPHONY = 76;

    public static final int NEC = 3;

    //OTHEEERRSSSS
    public static final int UNKNOWN = 1;


    /**
     * Returns the AC codes for a manufacturer code, in the order written in the matching case.
     * Each call builds a new array, so a caller may change it without affecting later calls. A
     * code with no case, such as 999, returns a zero-length array rather than null. Callers can
     * therefore loop over the result without a null check, but must treat length 0 as no match.
     */
    public static int[] getPrtcAcByManufacturer(int manufacturer) {
        switch (manufacturer) {
            case 1000: //SAMSUNG
                return new int[]{IoTIrPrtc.SAMSUNG_1, IoTIrPrtc.SAMSUNG_2};

            case 1011: //GLOBAL MIDEA 
                return new int[]{IoTIrPrtc.MIDEA_1, IoTIrPrtc.MIDEA_2};

            case 1016: //MITSUBISHI
                return new int[]{IoTIrPrtc.MITSUBISHI_1, IoTIrPrtc.MITSUBISHI_2, IoTIrPrtc.MITSUBISHI_3, IoTIrPrtc.MITSUBISHI_4, IoTIrPrtc.MITSUBISHI_5, IoTIrPrtc.MITSUBISHI_6, IoTIrPrtc.MITSUBISHI_7};

            case 1010: //DAIKIN
                return new int[]{IoTIrPrtc.DAIKIN_1, IoTIrPrtc.DAIKIN_2, IoTIrPrtc.DAIKIN_3, IoTIrPrtc.DAIKIN_4, IoTIrPrtc.DAIKIN_5, IoTIrPrtc.DAIKIN_6, IoTIrPrtc.DAIKIN_7, IoTIrPrtc.DAIKIN_8, IoTIrPrtc.DAIKIN_9, IoTIrPrtc.DAIKIN_10};

            case 1009: //HITACHI
                return new int[]{IoTIrPrtc.HITACHI_1, IoTIrPrtc.HITACHI_2, IoTIrPrtc.HITACHI_3, IoTIrPrtc.HITACHI_4, IoTIrPrtc.HITACHI_5, IoTIrPrtc.HITACHI_6, IoTIrPrtc.HITACHI_7, IoTIrPrtc.HITACHI_8};

            case 1001: //SONY
                return new int[]{IoTIrPrtc.SONY_1, IoTIrPrtc.SONY_2};

            case 1030: //CARRIER - CARIER
                return new int[]{IoTIrPrtc.CARRIER_1, IoTIrPrtc.CARRIER_2, IoTIrPrtc.CARRIER_3, IoTIrPrtc.CARRIER_4};

            case 1017: //SANYO
                return new int[]{IoTIrPrtc.SANYO_1, IoTIrPrtc.SANYO_2, IoTIrPrtc.SANYO_3, IoTIrPrtc.SANYO_4, IoTIrPrtc.SANYO_5};

            case 1007: //PANASONIC
                return new int[]{IoTIrPrtc.PANASONIC_1, IoTIrPrtc.PANASONIC_2, IoTIrPrtc.PANASONIC_3};

            case 1021: //HAIER 
                return new int[]{IoTIrPrtc.HAIER_1, IoTIrPrtc.HAIER_2, IoTIrPrtc.HAIER_3, IoTIrPrtc.HAIER_4};

            case 1031: //VESTEL 
                return new int[]{IoTIrPrtc.VESTEL_1};

            case 1022: //FUNIKI 
                return new int[]{IoTIrPrtc.CORONA_1};

            case 1006: //TOSHIBA  
                return new int[]{IoTIrPrtc.TOSHIBA_1};

            case 1012: //GREE 
                return new int[]{IoTIrPrtc.GREE_1};

            case 1014: //FUJITOU 
                return new int[]{IoTIrPrtc.FUJITSU_1};

            case 1002: //LG
                return new int[]{IoTIrPrtc.LG_1, IoTIrPrtc.LG_2};

            case 1003: //SHARP 
                return new int[]{IoTIrPrtc.SHARP_1};

            case 1005: //CASPER 
                return new int[]{IoTIrPrtc.CASPER_1, IoTIrPrtc.CASPER_3};

            default:
                return new int[]{};
        }
    }

    /**
     * Maps one AC code back to its manufacturer code as a one-element array; for example, DAIKIN_8
     * (78) gives {1010}. Codes of the same brand each have their own case returning the same
     * value, and every call returns a new array.
     */
    public static int[] getManufacturerByPtc(int ptc) {
        switch (ptc) {
            case IoTIrPrtc.SAMSUNG_1: //SAMSUNG
                return new int[]{1000};
            case IoTIrPrtc.SAMSUNG_2: //SAMSUNG
                return new int[]{1000};

            case IoTIrPrtc.MIDEA_1: //GLOBAL MIDEA
                return new int[]{1011};
            case IoTIrPrtc.MIDEA_2: //GLOBAL MIDEA
                return new int[]{1011};

            case IoTIrPrtc.MITSUBISHI_1: //MITSUBISHI
                return new int[]{1016};
            case IoTIrPrtc.MITSUBISHI_2: //MITSUBISHI
                return new int[]{1016};
            case IoTIrPrtc.MITSUBISHI_3: //MITSUBISHI
                return new int[]{1016};
            case IoTIrPrtc.MITSUBISHI_4: //MITSUBISHI
                return new int[]{1016};
            case IoTIrPrtc.MITSUBISHI_5: //MITSUBISHI
                return new int[]{1016};
            case IoTIrPrtc.MITSUBISHI_6: //MITSUBISHI
                return new int[]{1016};
            case IoTIrPrtc.MITSUBISHI_7: //MITSUBISHI
                return new int[]{1016};

            case IoTIrPrtc.DAIKIN_1: //DAIKIN
                return new int[]{1010};
            case IoTIrPrtc.DAIKIN_2: //DAIKIN
                return new int[]{1010};
            case IoTIrPrtc.DAIKIN_3: //DAIKIN
                return new int[]{1010};
            case IoTIrPrtc.DAIKIN_4: //DAIKIN
                return new int[]{1010};
            case IoTIrPrtc.DAIKIN_5: //DAIKIN
                return new int[]{1010};
            case IoTIrPrtc.DAIKIN_6: //DAIKIN
                return new int[]{1010};
            case IoTIrPrtc.DAIKIN_7: //DAIKIN
                return new int[]{1010};
            case IoTIrPrtc.DAIKIN_8: //DAIKIN
                return new int[]{1010};
            case IoTIrPrtc.DAIKIN_9: //DAIKIN
                return new int[]{1010};
            case IoTIrPrtc.DAIKIN_10: //DAIKIN
                return new int[]{1010};

            case IoTIrPrtc.HITACHI_1: //HITACHI
                return new int[]{1009};
            case IoTIrPrtc.HITACHI_2: //HITACHI
                return new int[]{1009};
            case IoTIrPrtc.HITACHI_3: //HITACHI
                return new int[]{1009};
            case IoTIrPrtc.HITACHI_4: //HITACHI
                return new int[]{1009};
            case IoTIrPrtc.HITACHI_5: //HITACHI
                return new int[]{1009};
            case IoTIrPrtc.HITACHI_6: //HITACHI
                return new int[]{1009};
            case IoTIrPrtc.HITACHI_7: //HITACHI
                return new int[]{1009};
            case IoTIrPrtc.HITACHI_8: //HITACHI
                return new int[]{1009};

            case IoTIrPrtc.SONY_1: //SONY
                return new int[]{1001};
            case IoTIrPrtc.SONY_2: //SONY
                return new int[]{1001};

            case IoTIrPrtc.CARRIER_1: //CARRIER
                return new int[]{1030};
            case IoTIrPrtc.CARRIER_2: //CARRIER      
                return new int[]{1030};
            case IoTIrPrtc.CARRIER_3: //CARRIER      
                return new int[]{1030};
            case IoTIrPrtc.CARRIER_4: //CARRIER      
                return new int[]{1030};

            case IoTIrPrtc.SANYO_1: //SANYO 
                return new int[]{1017};
            case IoTIrPrtc.SANYO_2: //SANYO 
                return new int[]{1017};
            case IoTIrPrtc.SANYO_3: //SANYO 
                return new int[]{1017};
            case IoTIrPrtc.SANYO_4: //SANYO 
                return new int[]{1017};
            case IoTIrPrtc.SANYO_5: //SANYO 
                return new int[]{1017};

            case IoTIrPrtc.PANASONIC_1: //PANASONIC 
                return new int[]{1007};
            case IoTIrPrtc.PANASONIC_2: //PANASONIC 
                return new int[]{1007};
            case IoTIrPrtc.PANASONIC_3: //PANASONIC 
                return new int[]{1007};

            case IoTIrPrtc.HAIER_1: //HAIER 
                return new int[]{1021};
            case IoTIrPrtc.HAIER_2: //HAIER 
                return new int[]{1021};
            case IoTIrPrtc.HAIER_3: //HAIER 
                return new int[]{1021};
            case IoTIrPrtc.HAIER_4: //HAIER 
                return new int[]{1021};

            case IoTIrPrtc.VESTEL_1: //VESTEL 
                return new int[]{1031};

            case IoTIrPrtc.CORONA_1: //FUNIKI 
                return new int[]{1022};

            case IoTIrPrtc.TOSHIBA_1: //TOSHIBA 
                return new int[]{1006};

            case IoTIrPrtc.GREE_1: //GREE 
                return new int[]{1012};

            case IoTIrPrtc.FUJITSU_1: //FUJITOU 
                return new int[]{1014};

            case IoTIrPrtc.LG_1: //LG 
                return new int[]{1002};
            case IoTIrPrtc.LG_2: //LG 
                return new int[]{1002};

            case IoTIrPrtc.CASPER_1: //CASPER 
                return new int[]{1005};
            case IoTIrPrtc.CASPER_2: //CASPER 
                return new int[]{1005};
            case IoTIrPrtc.CASPER_3: //CASPER 
                return new int[]{1005};

            default:
                // Any code with no case, including SHARP_1, SYMPHONY, NEC and UNKNOWN, returns
                // {255}. Unlike the empty array from getPrtcAcByManufacturer, this result still
                // has length 1, so callers must compare its element with 255 to detect a miss.
                return new int[]{255};
        }
    }

}
