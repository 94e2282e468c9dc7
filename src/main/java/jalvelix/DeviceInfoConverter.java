/*
 * Column converter that stores a DeviceDetail as a JSON string through one shared GsonJsonUtil and
 * rebuilds it when read. A null value is passed through as null in both directions.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoColumnConverter;

public class DeviceInfoConverter implements DaoColumnConverter<DeviceDetail> {

  private static final GsonJsonUtil gson = new GsonJsonUtil();

  public String toJsonString(DeviceDetail infoEx) {
    return infoEx != null? gson.toJson(infoEx) : null;
  }

  public DeviceDetail fromJsonString(String json) {
    return json != null? gson.fromJson(json, DeviceDetail.class) : null;
  }

  @Override
  public Object fromStringToOBj(String str) {
    return fromJsonString(str);
  }

  @Override
  public String fromObjToString(Object obj) {
    // Any object that is not a DeviceDetail causes a ClassCastException here. A null object casts
    // without error and gives null.
    return toJsonString((DeviceDetail)obj);
  }
}
