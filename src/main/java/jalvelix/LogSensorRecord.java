/*
 * Sensor log row for table RogoLogSensor, built from a uuid and a timestamp, or left empty to be
 * filled through setters.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;

@DaoEntity(tableName = "RogoLogSensor")
public class LogSensorRecord extends IoTLogSensor {
    public LogSensorRecord() {

    }

    public LogSensorRecord(String uuid, long timestamp) {
        super(uuid, timestamp);
    }
}
