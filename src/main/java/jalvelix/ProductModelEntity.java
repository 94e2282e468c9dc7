/*
 * Stores the platform product model type unchanged in a local DAO table declared at version 7 with
 * allowUpdate off.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

@DaoEntity(tableName = "RogoProductModel", version = 7, allowUpdate = false)
public class ProductModelEntity extends IoTProductModel {
}
