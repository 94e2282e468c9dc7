/*
 * Callbacks for a full refresh, a single element's state change, or an entity change at a location
 * id.
 */
package jalvelix;

import rogo.iot.module.platform.entity.IoTElmStateBlock;

public interface ElementStateListener {
	void onRefresh();

	void onElementStateChanged(int eid, IoTElmStateBlock stateBlock);

	void onEntityChanged(String locId);
}
