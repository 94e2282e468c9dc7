/*
 * Holds a single credentials string, which Gson reads and writes under the JSON key credentials.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

public class CredentialsEntity extends BaseEntity{
  @SerializedName("credentials")
  private String credentials;

  public String getCredentials() {
    return credentials;
  }

  public void setCredentials(String credentials) {
    this.credentials = credentials;
  }
}
