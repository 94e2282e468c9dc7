/*
 * Holds byte constants in blank-line-separated groups, with no methods or state. Values repeat
 * across groups, and 0x01 alone appears in many of them, so a value means something only within
 * the group a reader compares it against. The fields are static final primitives with constant
 * initializers, so Java inlines them into the classes that use them, and changing a value means
 * recompiling those classes as well.
 */
package jalvelix;

public class ByteCodes {
    /**
     * The values in this group run from 0x00 to 0x08, then 0x0A, 0x0B, 0x10 and 0x30; no field
     * here holds 0x09.
     */
    public static final byte code1 = (byte)0x00;
    public static final byte code2 = (byte)0x01;
    public static final byte code3 = (byte)0x02;
    public static final byte code4 = (byte)0x03;
    public static final byte code5 = (byte)0x04;
    public static final byte code6 = (byte)0x05;
    public static final byte code7 = (byte)0x06;
    public static final byte code8 = (byte)0x07;
    public static final byte code9 = (byte)0x08;
    public static final byte code10 = (byte)0x0A;
    public static final byte code11 = (byte)0x0B;
    public static final byte code12 = (byte)0x10;
    public static final byte code13 = (byte)0x30;

    /**
     * This group repeats the numbers 0x01 to 0x08 from the group above, shifted by one field, so
     * code14 equals code2 and code21 equals code9.
     */
    public static final byte code14 = (byte)0x01;
    public static final byte code15 = (byte)0x02;
    public static final byte code16 = (byte)0x03;
    public static final byte code17 = (byte)0x04;
    public static final byte code18 = (byte)0x05;
    public static final byte code19 = (byte)0x06;
    public static final byte code20 = (byte)0x07;
    public static final byte code21 = (byte)0x08;
    public static final byte code22 = (byte)0x09;
    public static final byte code23 = (byte)0x0A;
    public static final byte code24 = (byte)0x0B;
    public static final byte code25 = (byte)0x0C;

    public static final byte code26 = (byte)0x30;
    public static final byte code27 = (byte)0x31;
    public static final byte code28 = (byte)0x40;
    public static final byte code29 = (byte)0x41;
    public static final byte code30 = (byte)0x70;
    public static final byte code31 = (byte)0x71;
    public static final byte code32 = (byte)0x72;
    public static final byte code33 = (byte)0x7A;

    /**
     * Casting to byte makes every value from 0x80 up negative: code34 stores -128 and code39
     * stores -1. An int read as unsigned, such as 128, is therefore never equal to code34 unless
     * one side is converted first, either by masking the byte with & 0xFF or by casting the int to
     * byte.
     */
    public static final byte code34 = (byte)0x80;
    public static final byte code35 = (byte)0x90;
    public static final byte code36 = (byte)0xE0;
    public static final byte code37 = (byte)0xEA;
    public static final byte code38 = (byte)0xF0;
    public static final byte code39 = (byte)0xFF;

    /**
     * The named fields share values with codeN fields, for example AltAdd and code14 are both
     * 0x01, so an equality test cannot tell which constant a byte came from. No field in this run
     * holds 0x05 or 0x09.
     */
    public static final byte AltAdd = (byte)0x01;
    public static final byte AltAddCancel = (byte)0x02;
    public static final byte AltRemove = (byte)0x03;
    public static final byte AltNwkRequestTimeout = (byte)0x04;
    public static final byte AltPlug = (byte)0x06;
    public static final byte AltPlugCancel = (byte)0x07;
    public static final byte AltUnplug = (byte)0x08;
    public static final byte AltFwdOnOff = (byte)0x0A;
    public static final byte AltFwdSetLevel = (byte)0x0B;
    public static final byte AltFwdQueryInfo = (byte)0x0C;
    public static final byte AltFwdSendString = (byte)0x0D;
    public static final byte WifiModeSoftAP = (byte)0x0E;
    public static final byte WifiModeAP = (byte)0x0F;
    public static final byte WifiModeStation = (byte)0x10;
    public static final byte PanOpen = (byte)0x20;
    public static final byte PanOpenWithKey = (byte)0x21;
    public static final byte PanClose = (byte)0x22;
    /**
     * code57, code39 and code109 all hold 0xFF, which is -1 as a byte.
     */
    public static final byte code57 = (byte)0xFF;


    public static final byte code58 = (byte)0x01;
    public static final byte code59 = (byte)0x02;
    public static final byte code60 = (byte)0x03;
    public static final byte code61 = (byte)0x04;
    public static final byte code62 = (byte)0x05;

    public static final byte code63 = (byte)0x01;
    public static final byte code64 = (byte)0x02;

    public static final byte code65 = (byte)0x10;
    public static final byte code66 = (byte)0x11;
    public static final byte code67 = (byte)0x12;
    public static final byte code68 = (byte)0x13;
    public static final byte code69 = (byte)0x14;

    public static final byte code70 = (byte)0x01;
    public static final byte code71 = (byte)0x02;
    public static final byte code72 = (byte)0x04;
    public static final byte code73 = (byte)0x05;
    public static final byte code74 = (byte)0x06;
    public static final byte code75 = (byte)0x0A;
    public static final byte code76 = (byte)0x0B;
    public static final byte code77 = (byte)0x0C;


    /**
     * Apart from the two leading values, this group is the consecutive run 0x20 to 0x24.
     */
    public static final byte code78 = (byte)0x01;
    public static final byte code79 = (byte)0x02;
    public static final byte code80 = (byte)0x20;
    public static final byte code81 = (byte)0x21;
    public static final byte code82 = (byte)0x22;
    public static final byte code83 = (byte)0x23;
    public static final byte code84 = (byte)0x24;

    /**
     * Every value in this group is 0x80 or higher, so each is stored as a negative byte, from -128
     * for code85 down to -2 for code98.
     */
    public static final byte code85 = (byte)0x80;
    public static final byte code86 = (byte)0x81;
    public static final byte code87 = (byte)0x84;
    public static final byte code88 = (byte)0x85;
    public static final byte code89 = (byte)0x86;
    public static final byte code90 = (byte)0x8A;
    public static final byte code91 = (byte)0xE1;
    public static final byte code92 = (byte)0xF0;
    public static final byte code93 = (byte)0xF1;
    public static final byte code94 = (byte)0xF2;
    public static final byte code95 = (byte)0xFB;
    public static final byte code96 = (byte)0xFC;
    public static final byte code97 = (byte)0xFD;
    public static final byte code98 = (byte)0xFE;

    public static final byte code99 = (byte)0x01;
    public static final byte code100 = (byte)0x04;
    public static final byte code101 = (byte)0x08;
    public static final byte code102 = (byte)0x09;
    public static final byte code103 = (byte)0x30;
    public static final byte code104 = (byte)0x31;
    public static final byte code105 = (byte)0x32;

    /**
     * code106 and code111 both hold 0xC0, and code107 and code112 both hold 0xC1. A single switch
     * over a byte cannot list both constants of a pair, because Java rejects duplicate case
     * labels.
     */
    public static final byte code106 = (byte)0xC0;
    public static final byte code107 = (byte)0xC1;
    public static final byte code108 = (byte)0x40;
    public static final byte code109 = (byte)0xFF;
    public static final byte code110 = (byte)0x01;
    public static final byte code111 = (byte)0xC0;
    public static final byte code112 = (byte)0xC1;
    public static final byte code113 = (byte)0xC2;
    public static final byte code114 = (byte)0xC3;
    public static final byte code115 = (byte)0xC4;
    public static final byte code116 = (byte)0xC5;

    public static final byte code117 = (byte)0xE0;
    public static final byte code118 = (byte)0xF0;
    public static final byte code119 = (byte)0xF1;
    public static final byte code120 = (byte)0xF2;
    public static final byte code121 = (byte)0xF3;
    public static final byte code122 = (byte)0xF4;

    public static final byte code123 = (byte)0xFA;
    public static final byte code124 = (byte)0xFB;

    /**
     * 0xC0 appears again here and in the next two groups, so constants from different groups must
     * be tested in separate switches or comparisons.
     */
    public static final byte code125 = (byte)0xC0;
    public static final byte code126 = (byte)0xC2;
    public static final byte code127 = (byte)0xC3;
    public static final byte code128 = (byte)0xC4;
    public static final byte code129 = (byte)0xC5;
    public static final byte code130 = (byte)0xC9;
    public static final byte code131 = (byte)0xCA;
    public static final byte code132 = (byte)0xCB;

    public static final byte code133 = (byte)0xC0;
    public static final byte code134 = (byte)0xC1;
    public static final byte code135 = (byte)0xC2;
    public static final byte code136 = (byte)0xC3;
    public static final byte code137 = (byte)0xC4;
    public static final byte code138 = (byte)0xC5;
    public static final byte code139 = (byte)0xC8;
    public static final byte code140 = (byte)0xCA;
    public static final byte code141 = (byte)0xCD;
    public static final byte code142 = (byte)0xCF;

    public static final byte code143 = (byte)0xC0;
    public static final byte code144 = (byte)0xC1;

    public static final byte code145 = (byte)0x01;
    public static final byte code146 = (byte)0x05;
    public static final byte code147 = (byte)0x10;
    public static final byte code148 = (byte)0x11;

    /**
     * The last group pairs 0x01 and 0x10 with the consecutive values 0x16 and 0x17.
     */
    public static final byte code149 = (byte)0x01;
    public static final byte code150 = (byte)0x10;
    public static final byte code151 = (byte)0x16;
    public static final byte code152 = (byte)0x17;
}
