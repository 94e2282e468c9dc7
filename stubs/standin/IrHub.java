// Stands in for an IR hub reached over MQTT: it learns the IR signals it receives and sends the codes it is given.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jalvelix.MsgBlockBuilder;

/**
 * A {@link DeviceHub} with an IR radio:
 * <pre>
 * 12/0xC5/1   hub check → 13/0xC5/1: tag 64 eid, byte 3 = IR remotes it holds, byte 4 = how many it can hold (64)
 * 10/0xC5/2   learn: → 14; the next signal it {@link #receiveIr receives} → 13/0xC5/5 (protocol in bytes 3-4, tag 9 the
 *             code as 16-bit values), or, for a signal of a known protocol ({@link #receiveIrProtocol}), 13/0xC5/4
 *             (tag 128 [0, 0, device type, 0, manufacturer], tag 131 attributes, protocol in bytes 3-4)
 * 9|10/0xC5/3 send: tag 1 header hex, tag 1 data hex → emitted ({@link #getEmitted}); 14 when 10
 * </pre>
 */
public class IrHub extends DeviceHub {
    private final List<String> emitted = new CopyOnWriteArrayList<>();
    private volatile Frame learning;

    public IrHub(StandInCloud cloud, String productId, int devType) {
        super(cloud, productId, devType);
        on(0xC5, 1, (hub, f) -> send(f, answer(f, 13, 0xC5, 1)
                .setIntValues((int) getSubDevices().values().stream().filter(d -> d.protocol >= 8 && d.protocol <= 10).count(), 64)
                .addCodedShort(getEid())));
        on(0xC5, 2, (hub, f) -> {
            learning = f;
            ack(f, true, 0);
        });
        on(0xC5, 3, (hub, f) -> {
            emitted.add(f.body.readTag1Str() + f.body.readTag1Str());
            if (f.opcode == 10)
                ack(f, true, 0);
        });
    }

    /** An IR signal of a protocol reaches the hub: while learning, it answers the learn request with the code. */
    public boolean receiveIr(int protocol, int... code) throws Exception {
        Frame f = learning;
        learning = null;
        if (f == null)
            return false;
        MsgBlockBuilder b = answer(f, 13, 0xC5, 5);
        b.setShortValue(protocol);
        send(f, b.addShortArray((byte) 0x09, true, code));
        return true;
    }

    /** A signal the hub decodes as a known protocol (an AC's): while learning, it answers with the protocol found. */
    public boolean receiveIrProtocol(int protocol, int devType, int manufacturer, int... attrs) throws Exception {
        Frame f = learning;
        learning = null;
        if (f == null)
            return false;
        MsgBlockBuilder b = answer(f, 13, 0xC5, 4);
        b.setShortValue(protocol);
        send(f, b.addSignedIntList(0, 0, devType, 0, manufacturer).addTag131Ints(attrs));
        return true;
    }

    /** What the hub sent out, in order: header hex + data hex of each send frame. */
    public List<String> getEmitted() {
        return emitted;
    }
}
