package jalvelix;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdAuthInfo;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdHandler;
import rogo.iot.module.rogocore.sdk.service3rd.callback.IoTService3rdCallback;

public class StubService3rdHandler implements IoTService3rdHandler {

    @Override
    public void connect(IoTService3rdCallback callback) {

    }

    @Override
    public String getUserServiceId() {
        return null;
    }

    @Override
    public IoTService3rdAuthInfo getService3rdAuthInfo() {
        return null;
    }

    @Override
    public void syncDevices(RequestCallback<Collection<IoTDevice>> callback) {

    }

    @Override
    public int getService3rdType() {
        return 0;
    }

    @Override
    public String getService3rdId() {
        return null;
    }
}
