/*
 * Holds a scanned BLE device that can head a chain of further scans ordered from strongest to
 * weakest RSSI.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTWileScanned extends IoTBleScanned {
    private IoTWileScanned next;

    public void addNext(IoTWileScanned next) {
        if (this.next == null) {
            this.next = next;
        } else {
            // A stronger (higher) RSSI takes next's place and the old node is re-inserted behind
            // it. Otherwise the new node recurses down the chain, so equal RSSIs land after
            // existing ones. Example: with -70 next, adding -50 gives -50 then -70.
            if (this.next.getRssi() < next.getRssi()) {
                IoTWileScanned old = this.next;
                this.next = next;
                this.next.addNext(old);
            } else {
                this.next.addNext(next);
            }
        }
    }

    public IoTWileScanned getNext() {
        return next;
    }

    public void resetNext() {
        next = null;
    }

    public IoTWileScanned(String mac, byte[] datas, int rssi, IoTProductModel productModel) {
        super(mac, datas, rssi, productModel);
    }

    public IoTWileScanned asMeshDevice() {
        this.setMeshDevice(true);
        return this;
    }
}
