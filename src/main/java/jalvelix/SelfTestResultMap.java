/*
 * Holds a map from a String key to an IoTSelfTestResult on top of what FlaggedValue carries; the
 * setter stores the given map itself, not a copy.
 */
package jalvelix;

import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

/** Self-test results by device uuid. */
public class SelfTestResultMap extends FlaggedValue {
    private HashMap<String, IoTSelfTestResult> results;

    public HashMap<String, IoTSelfTestResult> getResults() {
        return results;
    }

    public void setResults(HashMap<String, IoTSelfTestResult> results) {
        this.results = results;
    }
}
