/*
 * Stores IoTDescLabel data in DAO table RogoDescLabel, declared as version 2.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescLabel;

@DaoEntity(tableName = "RogoDescLabel", version = 2)
public class DescLabelEntity extends IoTDescLabel {
}
