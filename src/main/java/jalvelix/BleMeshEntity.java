/*
 * Wraps one MeshKeyInfo for Gson under the JSON key bleMesh, which is the same key DeviceDetail
 * uses. The no-argument constructor leaves the value null until it is set or deserialized.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.sigmesh.MeshKeyInfo;

public class BleMeshEntity extends BaseEntity {
  @SerializedName("bleMesh")
  private MeshKeyInfo meshKeyInfo;

  public BleMeshEntity() {

  }

  public BleMeshEntity(MeshKeyInfo meshKeyInfo) {
    this.meshKeyInfo = meshKeyInfo;
  }

  public MeshKeyInfo getMeshKeyInfo() {
    return meshKeyInfo;
  }

  public void setMeshKeyInfo(MeshKeyInfo meshKeyInfo) {
    this.meshKeyInfo = meshKeyInfo;
  }
}
