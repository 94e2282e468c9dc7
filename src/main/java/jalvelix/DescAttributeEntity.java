/*
 * Stores IoTDescAttribute data through the platform DAO in table RogoDescAttribute, adding no
 * fields.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;

@DaoEntity(tableName = "RogoDescAttribute")
public class DescAttributeEntity extends IoTDescAttribute {
}
