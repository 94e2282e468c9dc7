/*
 * IoTLinking row for table RogoLinking, version 2, with a CredentialsEntity extra-info object that
 * is stored through LinkingCredentialsConverter and serialized by Gson under extraInfo.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;

@DaoEntity(tableName = "RogoLinking", version = 2)
public class LinkingRecord extends IoTLinking {
	@SerializedName("extraInfo")
	@DaoField("extraInfo")
	@DaoFieldConverter(LinkingCredentialsConverter.class)
	private CredentialsEntity extraInfo;

	public CredentialsEntity getExtraInfo() {
		return extraInfo;
	}

	/**
	 * The parameter is named credentials but is stored in the extraInfo field.
	 */
	public void setExtraInfo(CredentialsEntity credentials) {
		this.extraInfo = credentials;
	}

}
