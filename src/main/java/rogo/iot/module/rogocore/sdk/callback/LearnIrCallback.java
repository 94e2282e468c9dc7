/*
 * Listener for IR learning that reports whether the learn request succeeded, each learned raw code
 * with its index, a detected protocol, or a failure with code, status and reason.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;

public interface LearnIrCallback {
    void onRequestLearnIrStatus(boolean success);
    void onIrRawLearned(int index, IoTIrProtocolInfo learnedMap);
    void onIrProtocolDetected(IoTIrProtocolInfo info);
    void onFailure(int irCode, int status, String reason);
}
