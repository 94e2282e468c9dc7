/*
 * Gson mapping of an event notification: the event, several id strings and the id of the sender
 * under the key fromid. isNotFromId checks the sender against a given device id.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public class EventNotifyMessage{
  @SerializedName("event")
  private IoTEventNotify event;

  @SerializedName("id")
  private String id;

  @SerializedName("sid")
  private String sid;

  @SerializedName("ids")
  private String ids;

  @SerializedName("fromid")
  private String fromId;

  /**
   * Calls equals on fromId, so a message whose JSON had no fromid throws NullPointerException. A
   * null argument with a non-null fromId returns true.
   */
  public boolean isNotFromId(String thisDeviceId) {
    return !fromId.equals(thisDeviceId);
  }

  public IoTEventNotify getEvent() {
    return event;
  }

  public void setEvent(IoTEventNotify event) {
    this.event = event;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSid() {
    return sid;
  }

  public void setSid(String sid) {
    this.sid = sid;
  }

  public String getIds() {
    return ids;
  }

  public void setIds(String ids) {
    this.ids = ids;
  }

  public String getFromId() {
    return fromId;
  }

  public void setFromId(String fromId) {
    this.fromId = fromId;
  }
}
