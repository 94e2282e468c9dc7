/*
 * Plain holder for cloud server settings that Gson fills from the JSON keys url, endpoint,
 * mqttCert and port, with a getter and setter for each field.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

public class CloudServerConfig {
	@SerializedName("url")
	private String url;

	@SerializedName("endpoint")
	private String endpoint;

	@SerializedName("mqttCert")
	private String mqttCert;

	/**
	 * Stays 0 when the JSON has no port, because Gson leaves an absent primitive field at its
	 * default.
	 */
	@SerializedName("port")
	private int port;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getMqttCert() {
		return mqttCert;
	}

	public void setMqttCert(String mqttCert) {
		this.mqttCert = mqttCert;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
