/*
 * Base type for a mesh configuration command. It carries a target address, app key index, opcode,
 * TTL, timeout, remaining retry count and a ConfigCommandType. Fields are set through the
 * constructors, the setters, or the with* methods, which return this so a command can be set up in
 * one chain, e.g. new AppKeyToNodeCommand().withAddress(2).withTtl(5). Any numeric field that is
 * never set stays 0, and the type stays null when the no-argument constructor is used.
 */
package jalvelix;

public abstract class MeshCommand {
    private int address;
    private int appKeyIndex;
    private int opCode;
    private int ttl;
    private long timeout;
    private int retryCount;
    private ConfigCommandType type;


    public MeshCommand () {
    }

    public MeshCommand(ConfigCommandType type) {
        this.type = type;
    }

   /**
    * Leaves retryCount at 0. Set it afterwards with withRetryCount or withRetriesLeft.
    */
   public MeshCommand (int address, int appKeyIndex, int opCode, int ttl, ConfigCommandType type, long timeout){
        this.address = address;
        this.appKeyIndex = appKeyIndex;
        this.opCode = opCode;
        this.ttl = ttl;
        this.type = type;
        this.timeout = timeout;
        }
    public MeshCommand withAddress (int address) {
        this.address = address;
        return this;
    }

    public MeshCommand withAppKeyIndex (int appKey) {
        this.appKeyIndex = appKey;
        return this;
    }

    public MeshCommand withOpCode (int opCode) {
        this.opCode = opCode;
        return this;
    }

    public MeshCommand withTtl (int ttl) {
        this.ttl = ttl;
        return this;
    }

    public MeshCommand withRetryCount (int retry) {
        this.retryCount = retry;
        return this;
    }

    public MeshCommand withTimeout (long timeout) {
        this.timeout = timeout;
        return this;
    }



    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public void setAppKeyIndex(int appKeyIndex) {
        this.appKeyIndex = appKeyIndex;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * There is no lower bound, so a count of 0 becomes -1. A caller that stops at 0 has to check
     * before it decrements.
     */
    public void decrementRetry(){
        this.retryCount -= 1;
    }

    /**
     * Writes the same field as withRetryCount, so the two calls can be used in place of each
     * other.
     */
    public MeshCommand withRetriesLeft(int times){
        this.retryCount = times;
        return this;
    }
    public ConfigCommandType getType() {
        return type;
    }

    public void setType(ConfigCommandType type) {
        this.type = type;
    }
}
