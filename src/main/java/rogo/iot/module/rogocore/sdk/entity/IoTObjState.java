/*
 * Answers state queries about one device from a map of IoTElmStateBlock entries keyed by element
 * number, filled through addIoTElementState or setElementStates. Most no-argument getters resolve
 * a block by trying primaryElm, then element 1, then element 2, and return a fixed default when
 * none of them exists. The per-element variants look up only the given element, except isOn(int)
 * and isLocked(int), which use the same fallback to 1 and 2. A second group decodes packed int
 * arrays stored under numeric keys of the primary block into firmware and OS versions, network
 * interfaces, USB accessories and a Spotify service record. The Spotify and USB reads are
 * serialized on a private lock object.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import jalvelix.AppDao;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.dao.DaoIgnore;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTOsInfo;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.utils.ByteUtil;

public class IoTObjState {
    private static final String TAG = "IoTObjState";
    private String label;
    private String id;
    /**
     * Element number the no-argument getters look up first; it is set only through the
     * constructor, since there is no setter.
     */
    @DaoIgnore
    private int primaryElm;
    /**
     * Maps element number to state block, so each element holds at most one block and a later
     * addition replaces the earlier one.
     */
    private HashMap<Integer, IoTElmStateBlock> elementStates;

    public IoTObjState(String id, int primaryElm, String label) {
        this.id = id;
        this.primaryElm = primaryElm;
        this.label = label;
        // Starts empty, so every getter returns its default until a block is added.
        elementStates = new HashMap<>();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addIoTElementState(IoTElmStateBlock elementState) {
        // Keys the block by its own getElm(), so adding a second block for the same element
        // replaces the first.
        this.elementStates.put(elementState.getElm(), elementState);
    }

    public boolean isOn() {
        // Falls back to element 1 and then element 2 when primaryElm has no block; with none of
        // the three present, the device reads as off.
        IoTElmStateBlock state =this.elementStates.get(primaryElm);
        if(state == null){
            state = this.elementStates.get(1);
            if(state == null){
                state = this.elementStates.get(2);
            }
        }
        if(state != null)
        {
            return state.isOn();
        }
        return false;
    }


    public boolean isOn(int elm) {
        // The lookup falls back to element 1 and then 2 even for an explicit element, so isOn(3)
        // with only element 1 stored returns element 1's on state.
        IoTElmStateBlock state = this.elementStates.get(elm);
        if(state == null){
            state = this.elementStates.get(1);
            if(state == null){
                state = this.elementStates.get(2);
            }
        }
        if(state != null)
        {
            return state.isOn();
        }
        return false;
    }

    public boolean isLocked(int elm) {
        // Uses the same fallback as isOn(int) and gives false when no block is found.
        IoTElmStateBlock state = this.elementStates.get(elm);
        if(state == null){
            state = this.elementStates.get(1);
            if(state == null){
                state = this.elementStates.get(2);
            }
        }
        if(state != null)
        {
            return state.isLocked();
        }
        return false;
    }

    public int getDim() {

        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if(state == null){
            state = this.elementStates.get(1);
            if(state == null){
                state = this.elementStates.get(2);
            }
        }
        if(state != null){
            return state.getDim();
        }else{
            // Default brightness of 50 when no block exists, which getDimSlide turns into 0.05.
            return 50;
        }
    }

    public int getKelvin() {

        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null)
            return state.getKelvin();
        else {
            // 4500 is the default colour temperature; getKelvinSlide maps it to (4500 - 2700) /
            // 3800, about 0.47.
            return 4500;
        }
    }

    public float[] getHsv() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null) {
            return state.getHsv();
        } else {
            // A new array is built on each call, so callers may change it without affecting later
            // defaults.
            return new float[]{180.0f, 0.5f, 0.5f};
        }
    }

    public int getMode() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null) {
            return state.getMode();
        } else {
            return 1;
        }
    }

    public float getDimSlide() {
        // Scales brightness by 1/1000: a dim of 500 gives 0.5, and nothing clamps values above
        // 1000.
        return getDim() * 1.0f / 1000f;
    }

    public float getKelvinSlide() {
        // Linear position of the colour temperature between 2700 and 6500: 2700 gives 0, 6500
        // gives 1 and 4600 gives 0.5, while values outside that range fall outside 0 to 1.
        return (getKelvin() - 2700) * 1.0f / (6500 - 2700);
    }

    public int getTempSet() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null)
            return state.getTempSet();
        else {
            return 30;
        }
    }

    public float getTemp() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null)
            return state.getTemp();
        else {
            return 30;
        }
    }


    public int getHumid() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null)
            return state.getHumid();
        else {
            // Only this default path logs, so a missing block shows up in debug output.
            ILogR.D(TAG, "getHumix null");
            return 50;
        }
    }

    public boolean isDoorOpen(int elm) {
        // There is no fallback here: only the given element counts, and its b3 array is logged
        // before the result is read.
        IoTElmStateBlock state = this.elementStates.get(elm);
        if (state != null) {
            ILogR.D(TAG, "isDoorOpen", Arrays.toString(state.getB3()));
            return state.isDoorOpent();
        } else {
            ILogR.D(TAG, "isDoorOpen null");
            return false;
        }
    }

    public int getOpenCloseMode(){
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if(state == null){
            state = this.elementStates.get(1);
            if(state == null){
                state = this.elementStates.get(2);
            }
        }
        if(state != null)
            return state.getOpenCloseMode();
        else{
            return 2;
        }
    }
    public int getLux() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null) {
            // Logs the raw b2 array of the resolved block alongside the lux read.
            ILogR.D(TAG, "getLux", Arrays.toString(state.getB2()));
            return state.getLux();
        } else {
            ILogR.D(TAG, "getLux null");
            return 0;
        }
    }

    public int getBattery() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null)
            return state.getBaterry();
        else {
            return 0;
        }
    }

    public int getBattery(int elm) {
        // Unlike getBattery(), reads only the given element and gives 0 when it is absent.
        IoTElmStateBlock state = this.elementStates.get(elm);
        if (state != null)
            return state.getBaterry();
        else {
            return 0;
        }
    }

    public int getFanSpeed() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null) {
            return state.getFanSpeed();
        } else {
            return 0;
        }
    }

    public int getFanSwing() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null) {
            return state.getFanSwing();
        } else {
            // Fan swing defaults to 255 rather than 0 when no block exists.
            return 255;
        }
    }

    public boolean hasWallMountState() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null) {
            // Reports a wall-mount state only when b3 exists and its second entry equals 0x38, so
            // b3 must then hold at least two entries.
            if (state.getB3() != null) {
                return state.getB3()[1] == 0x38;
            }
        }
        return false;
    }

    public boolean isWallMounted(int elm) {
        // There is no fallback: returns false unless the given element itself has a block.
        IoTElmStateBlock state = this.elementStates.get(elm);
        if (state != null) {
            return state.isWallMounted();
        }
        return false;
    }

    public int getKnobEvt(int elm) {
        // Returns entry 2 of the element's b7 array, or -1 when the element or b7 is missing.
        IoTElmStateBlock state = this.elementStates.get(elm);
        if (state != null) {
            int[] b7 = state.getB7();
            if (b7 != null) {
                return b7[2];
            }
        }
        return -1;
    }

    public int getKnobEvtValue(int elm) {
        // Uses the same lookup as getKnobEvt but returns entry 4 of b7.
        IoTElmStateBlock state = this.elementStates.get(elm);
        if (state != null) {
            int[] b7 = state.getB7();
            if (b7 != null) {
                return b7[4];
            }
        }
        return -1;
    }

    public int getBtnPressEvt(int elm) {
        // Reads entry 2 of the element's b1 array, or -1 when the element or b1 is missing.
        IoTElmStateBlock state = this.elementStates.get(elm);
        if (state != null) {
            int[] b1 = state.getB1();
            if (b1 != null) {
                return b1[2];
            }
        }
        return -1;
    }

    public int[] getPresenceMultiZoneSetting() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null) {
            // Returns the raw int array stored under key 0xf210 of the resolved block unchanged,
            // or null when no block resolves.
            return state.getStatesNotNull().get(0xf210);
        }
        return null;
    }

    public int[] getPresenceMultiZoneEvt() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null) {
            // Works like getPresenceMultiZoneSetting but reads key 0x0047.
            return state.getStatesNotNull().get(0x0047);
        }
        return null;
    }

    public int[] getAcExtra() {
        IoTElmStateBlock state = this.elementStates.get(primaryElm);
        if (state == null) {
            state = this.elementStates.get(1);
            if (state == null) {
                state = this.elementStates.get(2);
            }
        }
        if (state != null) {
            // Returns the b8 array of whichever block the fallback chain resolved.
            return state.getB8();
        } else {
            return null;
        }
    }

    public int getOnlineStatus() {
        // Uses primaryElm without the 1 and 2 fallback, so an absent primary element yields 0 even
        // when element 1 has a block.
        return getOnlineStatus(primaryElm);
    }

    public int getOnlineStatus(int elm) {
        IoTElmStateBlock state = this.elementStates.get(elm);
        if (state != null) {
            return state.getOnlineStatus();
        } else {
            return 0;
        }
    }

    public int getRssi() {
        // Like getOnlineStatus(), has no fallback and gives -999 when primaryElm has no block.
        return getRssi(primaryElm);
    }

    public int getRssi(int elm) {
        IoTElmStateBlock state = this.elementStates.get(elm);
        if (state != null) {
            return state.getRssi();
        } else {
            return -999;
        }
    }

    /**
     * Private lock guarding the decoder reads in getSpotifyServiceInfo and getIoTAccessoryUsb.
     */
    private Object object = new Object();
    public IoTSpotifyServiceInfo getSpotifyServiceInfo() {
        synchronized (object) {
            // Checks the key itself rather than the fallback chain, so a missing primary element
            // gives null.
            if (elementIsNotExist(primaryElm)) {
                return null;
            }
            int[] b2 = elementStates.get(primaryElm).getStatesNotNull().get(45489);
            // Decoding of the array under key 45489 is left to AppDao.valueConverter.
            return AppDao.valueConverter.decodeSpotifyInfo(b2);
        }
    }

    public Collection<IoTAccessoryUsbDevice> getAccessoryUsbs() {
        Collection<IoTAccessoryUsbDevice> accessoryUsbDevices = new ArrayList<>();
        // Returns the empty list rather than null when the primary element is absent;
        // getIoTAccessoryUsb depends on this check having passed.
        if (elementIsNotExist(primaryElm)) {
            return accessoryUsbDevices;
        }
        // Probes the five consecutive keys 46080 to 46084 and keeps each one that decodes to a
        // non-null device, so a null result is skipped without ending the scan.
        for (int i = 0; i < 5; i++) {
            IoTAccessoryUsbDevice accessoryUsbDevice = getIoTAccessoryUsb(46080 + i);
            if (accessoryUsbDevice != null) {
                accessoryUsbDevices.add(accessoryUsbDevice);
            }
        }
        return accessoryUsbDevices;
    }

    private IoTAccessoryUsbDevice getIoTAccessoryUsb(int key) {
        synchronized (object) {
            // Assumes primaryElm has a block; its only caller, getAccessoryUsbs, checks that
            // first.
            int[] b2 = elementStates.get(primaryElm).getStatesNotNull().get(key);
            return AppDao.valueConverter.decodeUsbDevice(b2);
        }
    }

    public String getFwVersionString() {
        if (elementIsNotExist(primaryElm)) {
            return "...";
        }
        IoTElmStateBlock block = elementStates.get(primaryElm);
        if (block != null) {
            int[] b2 = block.getStatesNotNull().get(45057);
            if (b2 != null) {
                return (ByteUtil.getUShortB0(b2[1]) & 0xff) + "." + (ByteUtil.getUShortB1(b2[1]) & 0xff) + "." + (ByteUtil.getUShortB0(b2[2]) & 0xff) + "." + (ByteUtil.getUShortB1(b2[2]) & 0xff);
            }
        }
        // "..." is the placeholder both when the element is missing and when key 45057 holds
        // nothing.
        return "...";
    }

    public IoTOsInfo getOsVersion() {
        if (elementIsNotExist(primaryElm)) {
            return null;
        }
        IoTElmStateBlock block = elementStates.get(primaryElm);
        if (block != null) {
            int[] b2 = block.getStatesNotNull().get(45056);
            if (b2 != null) {
                // Entry 0 of the array is skipped, and entries 1 and 2 go straight into IoTOsInfo.
                return new IoTOsInfo(b2[1], b2[2]);
            }
        }
        return null;
    }

    public boolean isHasIssues() {
        if (elementIsNotExist(primaryElm)) {
            return false;
        }
        IoTElmStateBlock block = elementStates.get(primaryElm);
        if (block != null) {
            return block.hasIssues();
        }
        return false;
    }


    //网络连接信息
    public Collection<IoTNetworkConnectivity> getNetworkConnectivities() {
        // Returns null when the primary block is missing, but an empty or partial list when only
        // some keys are absent.
        IoTElmStateBlock block = elementStates.get(primaryElm);
        if (block != null) {
            ArrayList<IoTNetworkConnectivity> infsList = new ArrayList<>();
            // Interfaces sit under up to five consecutive keys starting at 45072; the scan stops
            // at the first missing key, so an interface after a gap is never read.
            int key = 45072;
            for (int i = 0; i < 5; i++) {

                int[] b2 = block.getStatesNotNull().get(key++);
                if (b2 == null) {
                    return infsList;
                }
                loadOsNetworkInterface(infsList, b2);

            }
            return infsList;
        }
        return null;
    }

    private void loadOsNetworkInterface(ArrayList<IoTNetworkConnectivity> infsList, int[] b2) {
        // The layout from entry 1 is: interface number, type, status, auth, strength, the data
        // length in bytes, the data packed two bytes per int, an IP type and, for type 1, two ints
        // holding four IPv4 bytes; entry 0 is not read.
        int idxData = 1;
        IoTNetworkConnectivity interfaceInfo = new IoTNetworkConnectivity();
        interfaceInfo.setInfNo(b2[idxData++]);
        interfaceInfo.setInfType(b2[idxData++]);
        interfaceInfo.setStatus(b2[idxData++]);
        interfaceInfo.setAuth(b2[idxData++]);
        interfaceInfo.setStrength(b2[idxData++]);
        int len = b2[idxData++];
        if (len > 0) {
            // With len 5, count is 2 and left is 1, so three ints are read: bytes 0 to 3 come from
            // the first two, byte 4 comes from getUShortB0 of the third, and idxData moves from 7
            // to 10.
            int count = len / 2;
            int left = len % 2;

            byte[] ssidInfos = new byte[len];
            for (int i = 0; i < count; i++) {
                ILogR.D(TAG, "ssidInfos:idxData", idxData, i * 2);
                ssidInfos[i * 2] = ByteUtil.getUShortB0(b2[idxData]);
                ssidInfos[i * 2 + 1] = ByteUtil.getUShortB1(b2[idxData]);
                idxData++;
            }

            if (left > 0) {
                ssidInfos[count * 2] = ByteUtil.getUShortB0(b2[idxData]);
                idxData++;
            }
            // Logs the bytes decoded with the platform default charset, while the interface keeps
            // the raw bytes.
            ILogR.D(TAG, "ssidInfos", new String(ssidInfos));
            interfaceInfo.setData(ssidInfos);
        }
        // With len 0 no data ints are consumed, so the IP type sits at entry 7.
        int ipType = b2[idxData++];
        // Only type 1 carries an address; any other value leaves the IPv4 field unset and reads no
        // further entries.
        switch (ipType) {
            case 1:
                int ipArr01 = b2[idxData++];
                int ipArr02 = b2[idxData++];
                byte[] ip = new byte[4];
                ip[0] = ByteUtil.getUShortB0(ipArr01);
                ip[1] = ByteUtil.getUShortB1(ipArr01);
                ip[2] = ByteUtil.getUShortB0(ipArr02);
                ip[3] = ByteUtil.getUShortB1(ipArr02);
                interfaceInfo.setIpV4(ip);
                break;
        }
        // Every parsed interface is appended, even one without data or an address.
        infsList.add(interfaceInfo);
    }

    public HashMap<Integer, IoTElmStateBlock> getElementStates() {
        // Returns the live map, so changes made through it affect every getter here.
        return this.elementStates;
    }

    public IoTElmStateBlock getElementState(int elm) {
        return this.elementStates.get(elm);
    }

    public void setElementStates(HashMap<Integer, IoTElmStateBlock> elementStates) {
        // Replaces the whole map; later lookups read the new one.
        this.elementStates = elementStates;
    }

    private boolean elementIsNotExist(int elm) {
        // Tests only for the key, with no fallback to elements 1 or 2.
        return !elementStates.containsKey(elm);
    }
}
