/*
 * Extends the SDK smart trigger with one integer, mix, stored in the local DAO table and in JSON
 * under that key. updateMix rebuilds it from a caller value and a counter one higher than the one
 * read from bytes 2 and 3 of the current mix.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.utils.ByteUtil;

@DaoEntity(tableName = "RogoSmartTrigger", version = 2)
public class SmartTriggerEntity extends IoTSmartTrigger {

    @SerializedName("mix")
    @DaoField("mix")
    private int mixValue;

    public int getMixValue() {
        return mixValue;
    }

    public void setMixValue(int mixValue) {
        this.mixValue = mixValue;
    }

    // combines the value with the next sequence number into the mix field
    public void updateMix(int value) {
        // With mix at 0 the read gives 0, so the first call combines the value with sequence 1.
        int sequence = readSequence();
        sequence++;
        mixValue = ByteUtil.combineShortToInt(value, sequence);
    }

    private int readSequence() {
        // Bytes at indices 2 and 3 of intToBytes are read as an unsigned short, in the range 0 to
        // 65535.
        byte[] bytes = ByteUtil.intToBytes(mixValue);
        return ByteUtil.getUShort(bytes[2], bytes[3]);
    }

}
