/*
 * Stores IoTFeatureEntity rows in table RogoFeatureEntity, with no fields of its own.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;

@DaoEntity(tableName = "RogoFeatureEntity")
public class FeatureEntityRecord extends IoTFeatureEntity {

}
