/*
 * Builds configuration messages with a shared MsgBlockBuilder, sends them through the inherited
 * send(), and turns section 4 status notifications back into callback results. configure runs five
 * sync steps strictly in order, starting each one only after the previous one reports success and
 * stopping at the first failure. sendDeviceConfig and sendKeyPair store one pending
 * SuccessRequestCallback that onStatusNotify completes. In multi-part mode, onStatusNotify also
 * sends the next part of the device config each time a part is acknowledged.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.utils.ByteUtil;

public abstract class WileConfigHandler extends BaseConfigHandler {


    private final String TAG = "WileConfigHandler";

    /**
     * Shared by every message; each build starts with withHeaderIndex.
     */
    private MsgBlockBuilder messageBuilder = new MsgBlockBuilder();
    /**
     * Part numbers sent alongside the app UTC time; onStatusNotify reads the acknowledged part
     * from msgData2 and sends the next one.
     */
    private final int PART_TWO = 2;
    private final int PART_THREE = 3;

    private final int PART_EIGHT = 8;
    private final int PART_NINE = 9;
    /**
     * Only one request can be pending; a new sendDeviceConfig or sendKeyPair replaces it.
     */
    private SuccessRequestCallback callback;
    /**
     * Chooses the final part number: 9 when true, 8 otherwise.
     */
    private boolean extendedSync ;
    /**
     * Kept so the part 3 message can be built when part 2 is acknowledged.
     */
    private ArrayList<int[]> elementInfos ;
    private byte[]data;


    @Override
    protected void onStatusNotifyMessage(byte section, byte sectionExtra, MsgBlockReader message) {

    }

    @Override
    protected void onTimeSync(long timeInMilli) {

    }

    @Override
    protected void onStatusNotify(byte section, byte sectionExtra, boolean sucesss, byte msgData1, byte msgData2) {
        ILogR.D(new Object[]{"ConfigWileHandlerImpl", "onStatusNotify", "section", String.format("%02x", section),
                "sectionExtra", String.format("%02x", sectionExtra), "sucesss", sucesss, "msgData1", String.format("%02x", msgData1), "msgData2", String.format("%02x", msgData2)});

        switch (section) {
            case 4:
                switch (sectionExtra) {
                    case 4: {
                        // the pending callback answers a single reply only
                        SuccessRequestCallback replyCallback = callback;
                        if (replyCallback != null) {
                            // Cleared before the call, so a callback that starts another request
                            // keeps the callback that request sets.
                            callback = null;
                            if (sucesss) {
                                replyCallback.onSuccess();
                            } else {
                                replyCallback.onFailure(-1, "reply failure");
                            }
                        }
                        break;
                    }

                    case 5 :
                        ILogR.D(new Object[]{"WileConfigHandler", "onStatusNotify", "DEVICE___SYNC_DEV_JOINED"});
                        if (sucesss) {
                            // Example with hasGroup true: an acknowledged part 2 sends part 3 with
                            // the element infos, an acknowledged part 3 sends part 9 with the
                            // current time, and an acknowledged part 9 reports success.
                            if (multiPartSync) {
                                int part = ByteUtil.getUByte2Int(msgData2);
                                ILogR.D(new Object[]{"WileConfigHandler","device dev join syncPart", part});
                                switch (part) {
                                    case PART_TWO:
                                        messageBuilder.withHeaderIndex((byte) 10, (byte) 4, (byte) 5, getGid());
                                        messageBuilder.addIntPair(TimeUtil.getAppUtc(), PART_THREE);
                                        for (int[] elementInfo : elementInfos) {
                                            ILogR.D(new Object[]{"WileConfigHandler","elementInfo",Arrays.toString(elementInfo)});
                                            messageBuilder.addTag132Ints(elementInfo);
                                        }
                                        ILogR.D(new Object[]{"WileConfigHandler","ConfigWileHandlerImpl build part 2 ", part});
                                        send(messageBuilder.build());
                                        break;
                                    case PART_THREE:
                                        messageBuilder.withHeaderIndex((byte) 10, (byte) 4, (byte) 5, getGid());
                                        messageBuilder.addIntPair(TimeUtil.getAppUtc(), extendedSync ? PART_NINE : PART_EIGHT);
                                        messageBuilder.addLongValue(new Date().getTime());
                                        send(messageBuilder.build());
                                        break;

                                    case PART_EIGHT:
                                    case PART_NINE:
                                            ILogR.D(new Object[]{"ConfigWileHandlerImpl device dev join success 1"});
                                            // Unlike the reply case, the callback stays set after
                                            // success here.
                                            if (callback != null) {
                                                callback.onSuccess();
                                            }
                                        break;
                                    default:
                                        // Any other acknowledged part number is ignored.
                                        break;
                                }
                            } else {
                                ILogR.D("WileConfigHandler", "device dev join success");
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        } else {
                            // A failed status at any part ends the sync with -1.
                            ILogR.D("WileConfigHandler", "device dev join failure");
                            if (callback != null) {
                                callback.onFailure(-1 , "sync device information failure");
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    protected void onPartReceived(int part, byte[] data) {

    }

    /**
     * Each step runs inside the previous step's callback and reports progress through the matching
     * ConfigCallback method; on failure only onFailure is called with that step's message, and
     * later steps never start.
     */
    public void configure(String token, String tokenRefresh, String companyId, String deviceId, String httpCert, int port, String host, String uuid, int alive, String mqttCert, MeshKeyInfo certInfo, ConfigCallback callback) {
        syncCloudInfo(token, tokenRefresh, companyId, deviceId, ok -> {
            if (ok) {
                callback.onCloudInfoOk();
                // Certificates lose their PEM BEGIN and END markers and outer whitespace; line
                // breaks inside the body are kept, and getBytes uses the platform default charset.
                syncHttpCert(httpCert.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "").trim().getBytes(), ok1 -> {
                    if (ok1) {
                        callback.onHttpCertOk();
                        // The MQTT uuid is sent in lower case.
                        syncMqttInfo(port, host, uuid.toLowerCase(), alive,
                                ok2 -> {
                                    if (ok2) {
                                        callback.onMqttInfoOk();
                                        syncMqttCert(mqttCert.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "").trim().getBytes(), ok3 -> {
                                            if (ok3) {
                                                callback.onMqttCertOk();

                                                // certInfo must be non-null here; its uuid, network
                                                // keys and app keys are sent together.
                                                syncMeshKey(certInfo.getUuid(), certInfo.getNetworkKeys(), certInfo.getAppKeys(), ok4 -> {
                                                    if (ok4) {
                                                        ILogR.D(TAG, "sync mesh key success full");
                                                        callback.onMeshKeyOk();
                                                    } else {
                                                        callback.onFailure(-1, "sync mesh key info failure");
                                                    }
                                                });

                                            } else {
                                                callback.onFailure(-1, "sync mqtt cert failure");
                                            }
                                        });
                                    } else {
                                        callback.onFailure(-1, "sync mqtt info failure");
                                    }
                                });
                    } else {
                        callback.onFailure(-1, "sync http cert failure");
                    }
                });
            } else {
                callback.onFailure(-1, "sync cloud info failure");
            }
        });
    }

    /**
     * hasGroup, elementInfos and callback are stored for the later parts; the first message always
     * carries part number 2.
     */
    public void sendDeviceConfig(String uuid, String mac, int eid, int protocolCtl, int srcAddr, int manufacturer, int devType, int groupAddr, ArrayList<int[]> elementInfos, boolean hasGroup, SuccessRequestCallback callback){
        this.callback = callback;
        this.extendedSync = hasGroup;
        this.elementInfos = elementInfos;

        // The 4 and 5 here are the same values that onStatusNotify handles as section and
        // sectionExtra for device join status.
        messageBuilder.withHeaderIndex((byte) 10, (byte) 4, (byte) 5, getGid());
        messageBuilder.addIntPair(TimeUtil.getAppUtc(), PART_TWO);
        messageBuilder.addString(uuid);
        // A mac containing '-' is written as UUID bytes; otherwise the colons are dropped and the
        // rest is written as hex bytes, so "AA:BB" becomes "AABB".
        if(mac.contains("-")){
            messageBuilder.addUuidBytes(mac);
        }else{
            messageBuilder.addHexBytes(mac.replace(":",""));
        }
        // eid is passed twice, and the element count comes from elementInfos.size().
        messageBuilder.addDeviceInfo(eid, eid, protocolCtl, srcAddr, manufacturer, devType, elementInfos.size(), groupAddr);

        // in multi-part mode the element infos follow in part 3
        if (!multiPartSync) {
            for (int[] elementInfo : elementInfos) {
                ILogR.D(new Object[]{"WileConfigHandler","add elementInfo",Arrays.toString(elementInfo)});
                messageBuilder.addTag132Ints(elementInfo);
            }
            messageBuilder.addLongValue(new Date().getTime());
        }

        byte[] data = messageBuilder.build();
        send(data);

    }

    /**
     * Adds enc[i] to data[i] byte by byte with wrap-around, so 0xF0 + 0x20 = 0x110 is kept as
     * 0x10; enc must be at least as long as data, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public void sendKeyPair(byte[] data, byte[] enc, SuccessRequestCallback callback){
        this.callback = callback;
        //加密数据
        byte[] encData = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            byte c = data[i];
            encData[i] = (byte)(c+enc[i]);
        }
        messageBuilder.withHeaderIndex((byte) 10, (byte) 4, (byte) 4, getGid());
        // The enc bytes go first, then the summed bytes, both with tag 1.
        messageBuilder.addByteArray((byte) 1,true,enc);
        messageBuilder.addByteArray((byte) 1,true,encData);

        byte[] build = messageBuilder.build();
        send(build);
    }



    public interface ConfigCallback {
        void onCloudInfoOk();

        void onHttpCertOk();

        void onMqttInfoOk();

        void onMqttCertOk();

        void onMeshKeyOk();

        void onFailure(int errCode, String msg);
    }
}
