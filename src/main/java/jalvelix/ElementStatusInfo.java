/*
 * Deprecated plain holder for one element's name, type, rules, channel and group lists, priority,
 * room and zone ids, ordering value and per-channel info. It has no logic and no @SerializedName
 * annotations, so a Gson mapping of it would use the field names as keys.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTElementInfo;

@Deprecated
public class ElementStatusInfo extends BaseEntity{
  private String name;
  private int type;
  /**
   * Each rule is an int array. The list is null until setRules gives it a value.
   */
  private ArrayList<int[]> rules;
  private int[] channels;
  private int[] groups;
  /**
   * Int fields default to 0, so an unset priority, room, zone or order can't be told apart from an
   * explicit 0.
   */
  private int priority;
  private int roomId;
  private int zoneId;
  private int order;
  /**
   * Keyed by an Integer and null until it is set.
   */
  private HashMap<Integer, IoTElementInfo> elementInfos; // map list channel info


  public ElementStatusInfo() {
    super();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the stored list itself, so a caller's edits change this object.
   */
  public ArrayList<int[]> getRules() {
    return rules;
  }

  public void setRules(ArrayList<int[]> rules) {
    this.rules = rules;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int[] getChannels() {
    return channels;
  }

  public void setChannels(int[] channels) {
    this.channels = channels;
  }

  public int[] getGroups() {
    return groups;
  }

  public void setGroups(int[] groups) {
    this.groups = groups;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public int getRoomId() {
    return roomId;
  }

  public void setRoomId(int roomId) {
    this.roomId = roomId;
  }

  public int getZoneId() {
    return zoneId;
  }

  public void setZoneId(int zoneId) {
    this.zoneId = zoneId;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  /**
   * Returns the live map without copying it.
   */
  public HashMap<Integer, IoTElementInfo> getElementInfos() {
    return elementInfos;
  }

  public void setElementInfos(HashMap<Integer, IoTElementInfo> elementInfos) {
    this.elementInfos = elementInfos;
  }
}
