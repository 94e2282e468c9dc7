package rogo.iot.module.rogocore.sdk.entity.smart;

/**
 * The command a smart sends to one element, with its delay and reversing setting.
 */
public class IoTTargetCmd {
    private int type;
    private int[] cmd;
    private int delay;
    private int reversing;

    public IoTTargetCmd(int type, int[] cmd) {
        this.type = type;
        this.cmd = cmd;
    }

    public int getType() {
        return type;
    }

    public int[] getCmd() {
        return cmd;
    }

    public int getDelay() {
        return delay;
    }

    public int getReversing() {
        return reversing;
    }
}
