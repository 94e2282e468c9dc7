/*
 * Builds and checks two 8-byte keys. generateSecureKey draws four codes from SecureRandom, with
 * each range chained to the last so that successive remainders reduce back to the model number; it
 * retries until isValidSecureKey confirms the result. generateMainServiceKey hides a 16-bit device
 * number inside a shuffled 8-byte table masked by one byte of the secure key. verifyMainServiceKey
 * reverses those steps and compares the number it recovers.
 */
package jalvelix;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.utils.ByteUtil;

public class SecureKeyUtils {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * 根据[序列号]生成4个2字节code，组合8字节[secureKey]
     * @param model 序列号
     * @return [secureKey]
     */
    public static byte[] generateSecureKey(int model) {
        // Each code's range starts from twice the previous difference plus 255. For example, model
        // 10 and a first draw of 300 give a difference of 290 and a lower bound of 835 for the
        // next code. A failed check recurses, so the method only returns a key whose remainder
        // chain equals model.
        int keyMSB,klslb,keyLSB;
        int [] codeArray = {0,0,0,0};
        int [] differenceArray = {0,0};
        keyLSB = 255;
        codeArray[3] = randomInRange(keyLSB + model, 15000); //keyLSB
        differenceArray[0] = codeArray[3] - model; //kmlsb

        klslb = 2 * differenceArray[0] + keyLSB;

        codeArray[2] = randomInRange(klslb, 32000); //keyMLSB
        differenceArray[1] = codeArray[2] - differenceArray[0];
        keyMSB = 2 * differenceArray[1] + keyLSB;

        codeArray[1] = randomInRange(keyMSB, (0xFFFC)); //keyMSB
        // codes[1] minus codes[0] equals the second difference, just as codes[3] minus model
        // equals the first.
        codeArray[0] = codeArray[1] - differenceArray[1]; //keyMMSB

        ILogR.D("generalSecureKey: ", Arrays.toString(codeArray));

        if (isValidSecureKey(model, codeArray)){
            return ByteUtil.shortToBytes(codeArray);
        }else{
           return generateSecureKey(model);
        }
    }

    /**
     * 检查codes的连续取余结果是否等于model
     */
    private static boolean isValidSecureKey(int model, int[] codes) {
        // At each step the larger value is taken modulo the smaller: codes[0] with codes[1], then
        // that remainder with codes[2], then the result with codes[3].
        int tmp1,tmp2,tmp3;
        if (codes[0] > codes[1]) {
            tmp1 = codes[0]%codes[1];
        } else {
            tmp1 = codes[1]%codes[0];
        }

        if (tmp1 > codes[2]) {
            tmp2 = tmp1 % codes[2];
        } else {
            tmp2 = codes[2]%tmp1;
        }

        if (tmp2 > codes[3]) {
            tmp3 = tmp2%codes[3];
        } else {
            tmp3 = codes[3]%tmp2;
        }

        ILogR.D("MeshRogoUtils:isValidSecureCode",tmp3,model);
        return tmp3 == model;
    }

    private static int randomInRange(int startNum, int endNum) {
        // Returns an int in [startNum, endNum), because nextDouble is below 1 and the cast
        // truncates.
        return (int)(SECURE_RANDOM.nextDouble() * (endNum - startNum) + startNum);
    }

    //洗牌算法
    public static void shuffleBytes(byte[] data, int size){
        // Fisher-Yates over the first size bytes: index i swaps with a random index in 0..i, so
        // every permutation is equally likely.
        Random random = new SecureRandom();
        for (int i = size -1; i > 0; i--) {
            int target = random.nextInt( i + 1 );
            // 交换数据
            byte temp = data[i];
            data[i] = data[target];
            data[target] = temp;
        }
    }

    /**
     * 生成[mainServiceSecureKey]
     * @param secureKey 8字节全局密匙
     * @param deviceNum 分配的设备号
     */
    public static byte[] generateMainServiceKey(byte[] secureKey, int deviceNum) {
        // Shuffled positions x, y, z and a, where the values 0 to 3 landed, receive a pointer
        // byte, the two masked device-number bytes and a checksum. The checksum makes all eight
        // bytes XOR to x. The other four positions get random bytes.
        byte[] num = ByteUtil.shortToBytes(deviceNum);
        byte[] key = new byte[8];
        byte[] codeTable = new byte[]{0,1,2,3,4,5,6,7};
        shuffleBytes(codeTable, 8);//对码表进行洗牌
        System.out.println("generateRogoSecureKey " + codeTable);
        int sum = 0;
        // Bytes are summed signed, and & 0x07 keeps the low three bits as an index from 0 to 7;
        // for example, a sum of -3 gives 5. verifyMainServiceKey computes the same index.
        for (byte a: secureKey) sum += a;//secureKey求和

        int sumLastOctet = sum & 0x07; // 计数器生成一个字节的索引数，确保索引值不超限

        num[0] ^= secureKey[sumLastOctet];
        num[1] ^= secureKey[sumLastOctet];

        int x = 0,y = 0,z = 0,a = 0;
        for (int n = 0; n< codeTable.length;n++) {
            if (codeTable[n] == 0) {
                x = n;
            } else if (codeTable[n] == 1) {
                y = n;
            } else if (codeTable[n] == 2) {
                z = n;
            } else if (codeTable[n] == 3) {
                a = n;
                // Zeroing a's slot keeps it out of the XOR below, which then covers only the other
                // seven bytes.
                codeTable[n] = 0; //将a的默认值3变为初始值0。
            } else { //for code > 3
                codeTable[n] = (byte)((randomInRange(0,Integer.MAX_VALUE))%256); //用随机数填充剩余位置
            }
        }

        // z and y are both below 8, so they fit in the high and low nibbles of one byte.
        codeTable[x] = (byte)((z << 4) | y);
        codeTable[z] = (byte)(num[0] ^ codeTable[x]);
        codeTable[y] = (byte)(num[1] ^ codeTable[x]);

        int test = 0;
        for (int i = 0; i< codeTable.length;i++) {
            test ^= codeTable[i];
        }
        codeTable[a] = (byte)(test ^ x);

        for (int i=0;i<codeTable.length;i++) {
            key[i] = codeTable[i];
        }
        return key;
    }
    /**
     * 验证[mainServiceSecureKey]生成是否有效
     * @param devNum uint16
     * @param secureKey 8字节全局密匙
     * @param mainServiceKey 8字节配网密匙
     */
    public static boolean verifyMainServiceKey(int devNum,byte[]secureKey,byte[]mainServiceKey) {
        // XOR of all eight bytes gives x. The byte at x names z and y in its nibbles. Each of
        // those bytes, XORed with the pointer byte and then the secure-key byte, yields the high
        // and low device-number bytes. Arrays shorter than 8 bytes throw
        // ArrayIndexOutOfBoundsException.
        int sumLastOctet = 0;
        int msBytesXor = 0;
        int target;
        for (int i = 0;i<8;i++) {
            sumLastOctet += secureKey[i];
        }
        sumLastOctet &= 0x07;

        for (int i = 0;i<8;i++) msBytesXor ^= mainServiceKey[i];//mainServiceKey异或, 即码字节的位置
        int code = mainServiceKey[msBytesXor & 0x07];
        target = code ^ secureKey[sumLastOctet];

        // & 0xff strips each byte's sign extension before the two are combined into a 16-bit
        // value.
        return (((target ^ mainServiceKey[(code & 0xf0) >> 4]) & 0xff) << 8 | (target ^ mainServiceKey[code & 0x0f]) & 0xff) == devNum;
    }
}
