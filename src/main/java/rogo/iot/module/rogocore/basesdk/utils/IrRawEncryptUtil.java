/*
 * Packs IR raw timing arrays into compact hex strings. Each duration is replaced by the
 * fixed-width binary code of its index in a shared symbol table, and the bits are packed into
 * bytes. Byte runs that are identical across all entries are moved into one shared header.
 * encryptType1 drives this, using the private helpers for code width, zero padding and
 * binary-to-hex conversion. The result keeps the input keys and adds a header entry.
 */
package rogo.iot.module.rogocore.basesdk.utils;

import java.util.ArrayList;
import java.util.HashMap;

import rogo.iot.module.utils.ByteUtil;

public class IrRawEncryptUtil {

    /**
     * Each value in rawData is looked up by its index in symbols, so it should appear there. The
     * returned HashMap first holds index-to-code strings, then the output strings.
     */
    public static HashMap<Integer, String> encryptType1(HashMap<Integer, int[]> rawData, ArrayList<Integer> symbols) {

        HashMap<Integer, byte[]> results = new HashMap<>();
        // Lowered to the shortest packed entry's byte length, so the shared-byte scan below only
        // reads indexes that every entry has.
        int limitLength = 999999;
        int bitSize = getBitSize(symbols.size());
        HashMap<Integer, String> symbolHashMap = new HashMap<>();
        // Each symbol index gets a code of bitSize bits. For example, with 3 symbols the width is
        // 2, and index 2 becomes "10".
        for (int i = 0; i < symbols.size(); i++) {
            String binary = Integer.toBinaryString(i);
            binary = getBinary(binary, bitSize);
            symbolHashMap.put(i, binary);
        }

        for (HashMap.Entry<Integer, int[]> entry : rawData.entrySet()) {
            String binary = "";
            int[] values = entry.getValue();
            for (int value : values) {
                int index = symbols.indexOf(value);
                binary += symbolHashMap.get(index);
            }
            // check mod 8
            int mod = binary.length() % 8;
            // Pads with 1 bits up to a whole byte. For example, values at indexes 0, 2, 1 give
            // "001001", which is padded to "00100111", i.e. hex 27.
            if (mod > 0) {
                int extra = 8 - mod;
                for (int i = 0; i < extra; i++) {
                    binary += "1";
                }
            }
            String hex = "";
            // The lookbehind splits after every 8 characters, and the padding above makes every
            // chunk exactly 8 bits.
            String[] binArray = binary.split("(?<=\\G.{8})");
            for (String bin : binArray) {
                hex += binaryToHex(bin);
            }

            byte[] byteArray = ByteUtil.hexToBytes(hex);
            if (limitLength > byteArray.length) limitLength = byteArray.length;
            results.put(entry.getKey(), ByteUtil.hexToBytes(hex));
        }
        HashMap<Integer, Byte> duplicates = new HashMap<>();
        ArrayList<int[]> ranges = new ArrayList<>();
        int start = -1;
        int end = -1;
        // find duplicate position
        for (int i = 0; i < limitLength; i++) {
            boolean duplicate = true;
            for (HashMap.Entry<Integer, byte[]> entry : results.entrySet()) {
                if(duplicates.containsKey(i)) {
                    if(duplicates.get(i) != entry.getValue()[i]) {
                        duplicate = false;
                        break;
                    }
                } else {
                    duplicates.put(i, entry.getValue()[i]);
                }
            }
            if (duplicate) {
                if (start == -1) start = i;
                end = i;
            } else {
                if ((end - start) > 1) {
                    ranges.add(new int[]{start, end});
                    i++;
                }
                start = -1;
                end = -1;
            }
        }

        // The codes are no longer needed, so the map is refilled with per-key output strings.
        symbolHashMap.clear();

        String duplicatesHex = "00";

        if (ranges.size() > 0) {
            // Shared-section layout: a one-byte range count, then for each range its start and end
            // via getShortHex, followed by the shared bytes.
            duplicatesHex = String.format("%02x", ByteUtil.getUByte(ranges.size()));
            for (int[] range : ranges) {
                String value = ByteUtil.getShortHex(range[0]) + ByteUtil.getShortHex(range[1]);
                for (int i = range[0]; i <= range[1]; i++) {
                    value += String.format("%02x", duplicates.get(i));
                }
                duplicatesHex += value;
            }

            for (HashMap.Entry<Integer, byte[]> entry : results.entrySet()) {
                int key = entry.getKey();
                byte[] rawAscii = entry.getValue();
                String final_ = "";
                byte[] raw = entry.getValue();
                for (int i = 0; i < raw.length; i++) {
                    boolean isOutJob = true;
                    for (int[] range : ranges) {
                        if (i >= range[0] && i <= range[1]) {
                            isOutJob = false;
                            break;
                        }
                    }
                    if (isOutJob) {
                        final_ += String.format("%02x", raw[i]);
                    }
                }

                // Each entry is prefixed with its original value count and its full packed byte
                // length, followed only by the bytes outside the ranges.
                String intro = ByteUtil.getShortHex(rawData.get(key).length) + ByteUtil.getShortHex(rawAscii.length);
                final_ = intro + final_;
                symbolHashMap.put(key, final_);
            }
        } else {
            // With no shared ranges, every byte is kept and the header's range count stays "00".
            for (HashMap.Entry<Integer, byte[]> entry : results.entrySet()) {
                final int position = entry.getKey();
                final byte[] raw = entry.getValue();
                String final_ = ByteUtil.bytesToHex(entry.getValue());
                String intro = ByteUtil.getShortHex(rawData.get(position).length) + ByteUtil.getShortHex(raw.length);
                final_ = intro + final_;
                symbolHashMap.put(entry.getKey(), final_);
            }
        }

        String symbolsString = "";
        for (int i : symbols) {
            symbolsString += ByteUtil.getShortHex(i);
        }
        // Header layout: the literal 0A, the symbol count, each symbol value, then the
        // shared-range section. It is stored under key 65534.
        String final_ = "0A" + ByteUtil.getShortHex(symbols.size()) + symbolsString;
        final_ += duplicatesHex;
        // Header entry: symbol table + duplicate ranges
        symbolHashMap.put(65534, final_);

        return symbolHashMap;
    }


    /**
     * Treats the string as big-endian bits, so "00100111" sums to 39 and returns "27". The result
     * is always two digits for an 8-bit input.
     */
    private static String binaryToHex(String binary) {
        int tong = 0;
        int sum = binary.length() - 1;
        for (int i = 0; i < binary.length(); i++) {
            tong += Integer.parseInt("" + binary.charAt(i)) * Math.pow(2, sum);
            sum--;
        }
        String result = decimalToHex(tong);
        if (result.length() == 0) result = "00";
        else if (result.length() == 1) result = "0" + result;
        return result;
    }

    /**
     * Builds the digits from least significant upward. Zero yields an empty string, which
     * binaryToHex turns into "00".
     */
    private static String decimalToHex(int tong) {
        String hexString = "";
        int value = tong;
        while (value != 0) {
            hexString = toHexChar(value % 16) + hexString;
            value = value / 16;
        }
        return hexString;
    }

    private static char toHexChar(int digit) {
        if (digit <= 9 && digit >= 0) {
            return (char) (digit + 48);
        } else {
            return (char) ((digit - 10) + 'A');
        }
    }

    /**
     * Returns the smallest width, from 2 to 12 bits, whose range covers the symbol count; for
     * example, 5 symbols need 3 bits. Counts above 4096 fall back to 8.
     */
    private static int getBitSize(int length) {
        if (length <= 4) {
            return 2;
        } else if (length <= 8) {
            return 3;
        } else if (length <= 16) {
            return 4;
        } else if (length <= 32) {
            return 5;
        } else if (length <= 64) {
            return 6;
        } else if (length <= 128) {
            return 7;
        } else if (length <= 256) {
            return 8;
        } else if (length <= 512) {
            return 9;
        } else if (length <= 1024) {
            return 10;
        } else if (length <= 2048) {
            return 11;
        } else if (length <= 4096) {
            return 12;
        }
        return 8;
    }

    /**
     * Left-pads with zeros to the fixed code width; for example, "1" at width 2 becomes "01".
     */
    private static String getBinary(String binary, int maxLength) {
        int length = binary.length();
        if (length == maxLength) {
            return binary;
        } else if (length < maxLength) {
            for (int j = 0; j < maxLength - length; j++) {
                binary = "0" + binary;
            }
            return binary;
        }
        binary.substring(length - maxLength);
        return binary;
    }

}
