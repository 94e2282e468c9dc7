/*
 * Converts USB accessory device info and streaming service info to and from int arrays of 16-bit
 * values. Encoders fill a shared ByteBuilderUtil while holding encodeLock and turn the built bytes
 * into shorts with bytesToShortArrays. Decoders turn the array back into bytes with shortToBytes
 * and read the fields in the same order while holding decodeLock. Each layout starts with a
 * two-byte short that the decoder skips, so the two sides must keep the same field sequence.
 * Separate locks let one encode and one decode run at the same time.
 */
package jalvelix;

import java.util.ArrayList;

import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTRadioNwkProxyUsb;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.platform.entity.IoTUsbInfo;
import rogo.iot.module.utils.ByteBuilderUtil;
import rogo.iot.module.utils.ByteReaderUtil;
import rogo.iot.module.utils.ByteUtil;

public class ValueConverter {
    private static final String TAG = "ZAttrValueConversionUtils";
    /**
     * encodeLock guards encodeBuilder and decodeLock guards decodeReader. Both are shared within
     * an instance, so every use must stay inside its matching lock.
     */
    Object encodeLock = new Object();
    ByteBuilderUtil encodeBuilder = new ByteBuilderUtil(256);
    Object decodeLock = new Object();
    ByteReaderUtil decodeReader = new ByteReaderUtil();

    public int[] encodeUsbDevice(int version, IoTAccessoryUsbDevice device) {
        synchronized (this.encodeLock) {
            IoTUsbInfo usbInfo = device.getUsbInfo();
            // Without USB info or a product id, nothing is encoded and null is returned.
            if (usbInfo != null && device.getProductId() != null) {
                this.encodeBuilder.reset();
                // version is the leading short, which decodeUsbDevice skips without reading.
                this.encodeBuilder.addShort(version);
                this.encodeBuilder.addInt(usbInfo.getUsbId());
                this.encodeBuilder.addShort(usbInfo.getUsbProductId());
                this.encodeBuilder.addShort(usbInfo.getUsbVendorId());
                // Strings are written with a short length prefix. The true flags are forwarded
                // unchanged, and the decoder reads these strings with
                // readStringWithShortSize(true).
                this.encodeBuilder.addStringWithShortSize(usbInfo.getProductName(), true, true);
                this.encodeBuilder.addStringWithShortSize(device.getProductId(), true, true);
                this.encodeBuilder.addHexWithShortSize(device.getMac(), true);
                // type decides what follows. Type 1 adds a tty count and the tty strings, type 2
                // adds a proxy count and one short per proxy, and any other value ends the data at
                // the type.
                int type = device.getType();
                this.encodeBuilder.addShort(type);
                if (type == 1) {
                    ArrayList<String> ttys = device.getUsbInfo().getTtys();
                    int n = 0;
                    // A null tty list is written as a count of 0 with no strings, and that decodes
                    // to no tty list at all.
                    if (ttys != null) n = ttys.size();
                    this.encodeBuilder.addShort(n);
                    if (ttys != null) {
                        for (String attr : ttys) {
                            this.encodeBuilder.addStringWithShortSize(attr, true, true);
                        }
                    }
                } else if (type == 2) {
                    int count = 0;
                    if (device.getRadioNwkProxyUsbs() != null) count = device.getRadioNwkProxyUsbs().length;
                    this.encodeBuilder.addShort(count);
                    if (count > 0) {
                        for (IoTRadioNwkProxyUsb p : device.getRadioNwkProxyUsbs()) {
                            // Each proxy's message type and network type bytes are packed into one
                            // short. For example, bytes 1 and 4 are written as the pair 1, 4, and
                            // the decoder reads them back as two single bytes.
                            byte msgType = ByteUtil.getUByte(p.getRadioProxyMsgType().getType());
                            byte nwkType = ByteUtil.getUByte(p.getRadioNwkType());
                            int val = ByteUtil.getUShort(msgType, nwkType);
                            this.encodeBuilder.addShort(val);
                        }
                    }
                }
                // The builder's bytes are regrouped into 16-bit values for the returned array.
                return ByteUtil.bytesToShortArrays(this.encodeBuilder.build());
            } else {
                return null;
            }
        }
    }

    public IoTAccessoryUsbDevice decodeUsbDevice(int[] arr) {
        synchronized (this.decodeLock) {
            // A null array decodes to null.
            if (arr == null) return null;
            byte[] data = ByteUtil.shortToBytes(arr);
            this.decodeReader.init(data);
            // Skips the version short written first by encodeUsbDevice.
            this.decodeReader.skip(2);
            // Reads in encode order: USB id, product id, vendor id, product name, product id
            // string, MAC hex, then type.
            int usbId = this.decodeReader.readInt();
            int productId = this.decodeReader.readShort();
            int vendorId = this.decodeReader.readShort();
            String productName = this.decodeReader.readStringWithShortSize(true);
            // usbInfo is created here and attached to the device only at the end, so a tty list
            // set below ends up on it.
            IoTUsbInfo usbInfo = new IoTUsbInfo(usbId, productId, vendorId, productName);
            String uid = this.decodeReader.readStringWithShortSize(true);
            String mac = this.decodeReader.readHexWithShortSize();
            int type = this.decodeReader.readShort();
            IoTAccessoryUsbDevice device = new IoTAccessoryUsbDevice();
            device.setMac(mac);
            device.setProductId(uid);
            device.setType(type);
            if (type == 1) {
                int count = this.decodeReader.readShort();
                // A count of 0 leaves the tty list unset, which matches the null list that
                // produced it.
                if (count > 0) {
                    ArrayList<String> ttys = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        String s = this.decodeReader.readStringWithShortSize(true);
                        ttys.add(s);
                    }
                    usbInfo.setTtys(ttys);
                }
            } else if (type == 2) {
                int count = this.decodeReader.readShort();
                if (count > 0) {
                    IoTRadioNwkProxyUsb[] radNet = new IoTRadioNwkProxyUsb[count];
                    for (int i = 0; i < count; i++) {
                        radNet[i] = new IoTRadioNwkProxyUsb();
                        // message type byte is read but not restored
                        this.decodeReader.readByteInt();
                        // The second byte of each packed short is the network type, which is
                        // restored on the proxy.
                        int actualVal = this.decodeReader.readByteInt();
                        radNet[i].setRadioNwkType(actualVal);
                    }
                    device.setRadioNwkProxyUsbs(radNet);
                }
            }
            device.setUsbInfo(usbInfo);
            return device;
        }
    }

    public int[] encodeSpotifyInfo(IoTSpotifyServiceInfo spotify) {
        synchronized (this.encodeLock) {
            this.encodeBuilder.reset();
            // Fixed leading short, which the decoder skips without checking its value.
            this.encodeBuilder.addShort(45489);
            this.encodeBuilder.addShort(spotify.getMode());
            // Four zero bytes. The decoder reads the first as the bit rate and discards the other
            // three, so data from this encoder always decodes with a bit rate of 0.
            this.encodeBuilder.addByte((byte) 0);
            this.encodeBuilder.addByte((byte) 0);
            this.encodeBuilder.addByte((byte) 0);
            this.encodeBuilder.addByte((byte) 0);
            // With no id, two zero length prefixes take the place of the id and name strings, and
            // the decoder reads them back as those two fields.
            if (spotify.getSpotifyId() != null) {
                this.encodeBuilder.addStringWithShortSize(spotify.getSpotifyId(), true, true);
                this.encodeBuilder.addStringWithShortSize(spotify.getSpotifyName(), true, true);
            } else {
                this.encodeBuilder.addShort(0);
                this.encodeBuilder.addShort(0);
            }
            // The connect name is written on both branches, always last.
            this.encodeBuilder.addStringWithShortSize(spotify.getSpotifyConnectName(), true, true);
            return ByteUtil.bytesToShortArrays(this.encodeBuilder.build());
        }
    }

    public IoTSpotifyServiceInfo decodeSpotifyInfo(int[] arr) {
        synchronized (this.decodeLock) {
            if (arr == null) return null;
            byte[] data = ByteUtil.shortToBytes(arr);
            this.decodeReader.init(data);
            // Skips the fixed leading short written by the encoder.
            this.decodeReader.skip(2);
            int mode = this.decodeReader.readShort();
            // The first of the four reserved bytes carries the bit rate; the next three are read
            // only to advance past them.
            byte bitRate = this.decodeReader.readByte();
            this.decodeReader.readByte();
            this.decodeReader.readByte();
            this.decodeReader.readByte();
            String id = this.decodeReader.readStringWithShortSize(true);
            String name = this.decodeReader.readStringWithShortSize(true);
            String connectName = this.decodeReader.readStringWithShortSize(true);
            IoTSpotifyServiceInfo spotify = new IoTSpotifyServiceInfo();
            spotify.setMode(mode);
            spotify.setBitRate(bitRate);
            spotify.setSpotifyId(id);
            spotify.setSpotifyName(name);
            spotify.setSpotifyConnectName(connectName);
            return spotify;
        }
    }
}
