/*
 * Request base class that adds an onResult hook with an empty default for subclasses to override.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class ResultApiRequest extends IoTApiRequest {
  public void onResult(String result) {
    //do nothing
  }
}
