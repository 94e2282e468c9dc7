/*
 * Holds a single label string, which Gson reads and writes under the JSON key label.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

public class LabelEntity extends BaseEntity {
  @SerializedName("label")
  private String label;

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
