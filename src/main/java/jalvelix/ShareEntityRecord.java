/*
 * Stores the SDK share entity type unchanged in its own local DAO table.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTShareEntity;

@DaoEntity(tableName = "RogoShareEntity")
public class ShareEntityRecord extends IoTShareEntity {
}
