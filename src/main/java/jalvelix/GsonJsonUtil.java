/*
 * Implements the SDK's IJSONUtil over one Gson instance per object, with a Class-based fromJson, a
 * Type-based fromJson and a toJson. The Type overload is the one to use for generic targets,
 * because Gson reads type arguments only from a Type, not from a raw Class.
 */
package jalvelix;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;

public class GsonJsonUtil implements IJSONUtil {
  private final Gson gson = new Gson();

  @Override
  @SuppressWarnings("unchecked")
  public <T> T fromJson(String jsonString, Class<T> clazz) {
    return gson.fromJson(jsonString, clazz);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T fromJson(String jsonString, Type type) {
    return gson.fromJson(jsonString, type);
  }

  @Override
  public String toJson(Object obj) {
    return gson.toJson(obj);
  }
}
