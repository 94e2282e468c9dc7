/*
 * Tracks the connection state of one directly connected device, identified by an address and a
 * handle, and reports each change through the abstract onConnectionState. A connection-ready event
 * sets the state from the handle, while a failure or a disconnect clears it. matches lets a caller
 * send events to this handler only while it is connected. Device info reaches the base handler
 * only for the active direct connection type, and the other protocol callbacks are either ignored
 * or only logged.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.utils.ByteUtil;

public abstract class DirectDeviceHandler extends BaseConfigHandler {
  private final String tag = "WileDirectDeviceHandler";


  /**
   * The address and handle from the constructor are kept even when onWileConnectionReady reports
   * different ones.
   */
  private String deviceAddress;
  private int deviceHandle;
  private boolean connected = false;

  public DirectDeviceHandler(String address, int handle) {
    this.deviceAddress = address;
    this.deviceHandle = handle;
  }

  /**
   * A handle of 0 counts as no handle. Take a handler that is connected with address A and handle
   * 5: (null, 5) matches, (B, 5) matches, (A, 0) matches and (B, 0) does not. Nothing matches
   * while the handler is disconnected.
   */
  public boolean matches(String address, int handle) {
    if(connected) {
      // match by address first, then by a non-zero handle
      if (address != null) {
        return address.equals(deviceAddress) || (handle != 0 && handle == deviceHandle);
      } else { // check by handle if handle matches
        return handle != 0 && handle == deviceHandle;
      }
    } else {
      return false;
    }
  }

  @Override
  public void onDeviceInfo(IoTDirectDeviceInfo deviceInfo) {
    // Info for any other connection type is dropped, so the base handler never sees it.
    if (deviceInfo.getTypeConnect() == IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE) {
      super.onDeviceInfo(deviceInfo);
    }
  }

  @Override
  protected void onProtocolStatus(byte app, byte type, boolean status, byte pos, byte error) {

  }

  @Override
  protected void onMessageBlock(byte app, byte type, MsgBlockReader reader) {

  }

  @Override
  protected void onWileStatus(int master, int type, int share) {

  }

  @Override
  protected void onDeviceVersionStatus(int status, byte[] reed) {
    ILogR.D(tag, "onDeviceVersionStatus", status, ByteUtil.bytesToHex(reed));
  }

  @Override
  protected void onTimestamp(long timestamp) {

  }

  @Override
  protected void onWileConnectionReady(String address, int handle, int protocol) {
    ILogR.D(tag, "onWileConnectionReady", address, handle, protocol);
    // A handle of 0 or below counts as not connected, so matches returns false until a later event
    // reports a positive handle.
    if(handle > 0) {
      connected = true;
      onConnectionState(true);
    } else {
      connected = false;
      onConnectionState(false);
    }
  }

  @Override
  public void onWileConnectionFailure() {
    ILogR.D(tag, "onWileConnectionFailure");
    connected = false;
    onConnectionState(false);

  }

  /**
   * Only clears the local flag and notifies the subclass.
   */
  @Override
  public void onDisconnected() {
    // does not call the base implementation
    connected = false;
    onConnectionState(false);
  }

  protected abstract void onConnectionState(boolean connected);

}
