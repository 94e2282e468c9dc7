/*
 * Frame builder around one shared 256-byte ByteBuilderUtil guarded by a lock. buildFullFrame and
 * buildFrame each take the lock, reset the builder and return what build produces, with nothing
 * added in between. The other four build methods return null.
 */
package jalvelix;

import java.util.HashMap;
import java.util.HashSet;

import rogo.iot.module.utils.ByteBuilderUtil;

public class PayloadBuilder {
    private ByteBuilderUtil builder;
    /**
     * Serializes access to the single shared builder.
     */
    private Object lock = new Object();

    public PayloadBuilder() {
        this.builder = new ByteBuilderUtil(256);
    }

    public byte[] buildFullFrame(String typeName,
                                 String createdName,
                                 int[] channelIds,
                                 int[] values,
                                 HashMap<Integer,Integer> tempStrings,
                                 HashMap<Integer,int[]> tempLists,
                                 HashMap<Integer,HashSet<Integer>> tempSets,
                                 byte[] trailingPayload) {
        byte[] result;
        // reset and build must stay inside the same lock; otherwise another thread's reset could
        // run between them.
        synchronized (this.lock) {
            this.builder.reset();
            result = this.builder.build();
        }
        return result;
    }

    public byte[] buildFrame(String typeName) {
        byte[] result;
        synchronized (this.lock) {
            this.builder.reset();
            result = this.builder.build();
        }
        return result;
    }

    public byte[] buildReply(String key) {
        return null;
    }

    public byte[] buildQuery(String key, int[] a, int[] b) {
        return null;
    }

    public byte[] buildCommand(String key, int[] cmds, int val) {
        return null;
    }

    public byte[] buildNotify(String key, int[] states, int val) {
        return null;
    }
}
