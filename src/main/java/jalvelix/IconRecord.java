/*
 * Stores IoTIcon rows in table RogoIcon, with no added fields.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTIcon;

@DaoEntity(tableName = "RogoIcon")
public class IconRecord extends IoTIcon {
}
