/*
 * Location row for table RogoLocation, built on IoTLocation, adding link, linkId and a
 * BleMeshEntity extra-info object stored through BleMeshConverter.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;

@DaoEntity(tableName = "RogoLocation")
public class LocationRecord extends IoTLocation {
	@SerializedName("link")
	@DaoField("link")
	private int link;

	@SerializedName("linkId")
	@DaoField("linkId")
	private String linkId;

	@SerializedName("extraInfo")
	@DaoField("extraInfo")
	@DaoFieldConverter(BleMeshConverter.class)
	private BleMeshEntity extraInfo;

	public BleMeshEntity getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(BleMeshEntity extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * Sets the mesh info to null on this record and returns the same object, so the record itself
	 * loses the mesh info while the call can be chained where an IoTLocation is expected.
	 */
	public IoTLocation clearExtraInfo() {
		this.extraInfo = null;
		return this;
	}

	public int getLink() {
		return link;
	}

	public void setLink(int link) {
		this.link = link;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	/**
	 * Converts the inherited updatedAt value to Unix time through TimeUtil.
	 */
	public long getUpdatedUnixTime() {
		return TimeUtil.getUnixTime(this.getUpdatedAt());
	}
}
