/*
 * Key-value row with a timestamp, whose string key is the DAO primary key; it has no @DaoEntity
 * table name and no JSON names.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoPrimary;

public class KeyValueEntry {
	@DaoPrimary
	private String key;
	private String value;
	private long timestamp;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
