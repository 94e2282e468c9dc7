/*
 * Receives platform lifecycle notifications for one AbstractSdkHandler and writes into its
 * package-private fields. On start, it creates and runs the core service, wires it to the
 * handler's eventListener, builds every handler implementation on top of it, and then calls the
 * subclass hook. It then answers the queued connect callbacks and marks the service as started. A
 * disconnect only clears the started flag; a destroy also stops the core service.
 */
package jalvelix;

import rogo.iot.module.platform.IoTPlatform;

class PlatformStartCallback implements IoTPlatform.IoTPlatformServiceCallback {
    final AbstractSdkHandler outer;

    PlatformStartCallback(AbstractSdkHandler outer) {
        this.outer = outer;
    }

    @Override
    public void onPlatformServiceStarted() {
        System.out.println("SdkBaseHandler startAppService:onServiceStarted");
        this.outer.coreService = new RogoSmartService();
        // The callback is installed before run() so events raised once the service runs reach the
        // dispatcher.
        this.outer.coreService.setAppCallback(outer.eventListener);
        this.outer.coreService.run();
        this.outer.locationImpl = new LocationHandlerImpl(this.outer.coreService);
        this.outer.groupImpl = new GroupHandlerImpl(this.outer.coreService);
        this.outer.deviceImpl = new DeviceHandlerImpl(this.outer.coreService);
        this.outer.controlImpl = new ControlHandlerImpl(this.outer.coreService);
        this.outer.stateImpl = new StateHandlerImpl(this.outer.coreService);
        this.outer.smartFeatureImpl = new SmartFeatureHandlerImpl(this.outer.coreService);
        this.outer.ipCameraImpl = new IpCameraHandlerImpl(this.outer.coreService);
        this.outer.thirdPartyImpl = new ThirdPartyHandlerImpl(this.outer.coreService);
        this.outer.smartShareImpl = new SmartShareHandlerImpl(this.outer.coreService);
        this.outer.featureImpl = new FeatureHandlerImpl(this.outer.coreService);
        // All handlers are assigned before onCoreServiceReady and notifyConnected, so code
        // reacting to either finds them non-null.
        this.outer.onCoreServiceReady(this.outer.coreService);
        this.outer.notifyConnected();
        this.outer.serviceStarted = true;
    }

    @Override
    public void onPlatformServiceDisconnected() {
        System.out.println("SdkBaseHandler startAppService:onServiceDisconnected");
        outer.serviceStarted = false;
    }

    @Override
    public void onPlatformServiceDestroyed() {
        System.out.println("SdkBaseHandler startAppService:onServiceDestroyed");
        outer.serviceStarted = false;
        // coreService is used without a check, so this expects onPlatformServiceStarted to have
        // run first.
        this.outer.coreService.stop();
    }

}
