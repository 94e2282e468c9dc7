/*
 * Stores the SDK share access type unchanged in its own local DAO table.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTShareAccess;

@DaoEntity(tableName = "RogoShareAccess")
public class ShareAccessEntity extends IoTShareAccess {
}
