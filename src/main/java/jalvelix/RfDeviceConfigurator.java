/*
 * Drives RF device setup through a gateway. It checks which gateways answer, runs a pairing
 * session that reports paired RF devices, stores a paired device in the cloud, and removes devices
 * from a gateway. Storing works one of two ways: as an element of the gateway record, or as a
 * separate record rooted at the gateway. Each asynchronous step is an ack callback registered with
 * the service. The list check and the pairing session are each kept in a single field, so starting
 * a new one unregisters the previous task. Pending caller callbacks are cleared from their fields
 * before being invoked.
 */
package jalvelix;

import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class RfDeviceConfigurator implements ConfigRfDeviceHandler {
	/**
	 * Tag passed to every debug log call in this class.
	 */
	private final String logTag = "ConfigRfHandlerImpl";

	RogoSmartService manager;

	/**
	 * Caller of the pending gateway list check; notifyDevices takes it from here rather than from
	 * the method argument, so a newer call replaces whom the answer goes to.
	 */
	private CheckListDeviceAvailableCallback checkCallback;
	/**
	 * Pending list-check task; non-null only between checkGatewayAvailable and its answer or
	 * cancellation.
	 */
	private DeviceTracker checkTask;

	/**
	 * Caller of the pending pairing session; set to null once its onPairingFinished is due, so
	 * finish is reported at most once per session.
	 */
	PairRfDeviceCallback pairCallback;
	/**
	 * Pairing ack currently registered with the service, unregistered when a new session starts,
	 * on stop and on cancelSetupDevice.
	 */
	TypedAckStatusCallback<PairedRfDeviceHolder> pairTask;
	/**
	 * Last 'what' value seen in a pairing status callback; stopPairingRf sends it with the stop
	 * request, so it stays 0 or keeps an older session's value until a status arrives.
	 */
	int pairingAckId;

	public RfDeviceConfigurator(RogoSmartService manager) {
		this.manager = manager;
	}

	@Override
	public void checkRfGatewayAvailable(final CheckDeviceAvailableCallback callback) {
		// The ack times out after 5000 ms; each result hands the answering gateway's name to the
		// caller, and status updates are ignored, so a timeout produces no callback at all.
		manager.registerCheckTask(new TypedAckStatusCallback<NamedCodeValue>(5000L, 0) {
			@Override
			public void onResult(NamedCodeValue r) {
				ILogR.D(logTag, "checkNetworkAvailable", (r.getName()));
				callback.onDeviceAvailable(r.getName());
			}

			@Override
			public void onStatus(int what, IoTAckStatus status, int arg0) {
			}
		});
	}

	@Override
	public void checkGatewayAvailable(int timeoutSeconds, CheckListDeviceAvailableCallback callback) {
		checkCallback = callback;
		// The previous check is unregistered first so it cannot answer after being replaced.
		if (checkTask != null) {
			manager.unregisterAck(checkTask);
		}
		// Seconds are converted to milliseconds for the ack, for example 10 becomes 10000.
		checkTask = new DeviceTracker(timeoutSeconds * 1000, 0) {
			@Override
			protected void notifyDevices(Collection<IoTDevice> mDevices) {
				// Both fields are cleared before the caller is answered, so a new check started
				// from inside onDeviceAvailable is not wiped out afterwards.
				CheckListDeviceAvailableCallback respond = checkCallback;
				checkCallback = null;
				checkTask = null;
				respond.onDeviceAvailable(mDevices);
			}
		};
		manager.registerCheckTask(checkTask);
	}

	@Override
	public void cancelCheckRfGatewayAvailable() {
		// Unregistering here means the caller of the check is never answered.
		if (checkTask != null) {
			manager.unregisterAck(checkTask);
			checkTask = null;
		}
	}

	@Override
	public void quickPairRfDevice(String deviceId, int slaveAddr, int timeoutSeconds, RequestCallback<IoTElementInfo> callback) {
		// Runs a single-answer session (multiAnswers false); note the callee takes timeoutSeconds
		// before slaveAddr, the reverse of this method's parameters.
		startPairingRf(deviceId, timeoutSeconds, slaveAddr, false, new PairRfDeviceCallback() {
			// In single-answer mode onPairedDevice is followed by onPairingFinished, and a timeout
			// sends only onPairingFinished, so this flag tells the two endings apart.
			boolean paired;

			@Override
			public void onPairedDevice(IoTPairedRfDevice device) {
				paired = true;
				// The device's product id is passed as the name, and no location is given.
				syncDeviceToCloud(deviceId, device.getProductId(), null, device, new RequestCallback<IoTDevice>() {
					@Override
					public void onSuccess(IoTDevice d) {
						// an element of the hub, or the single element 1 of a device of its own
						callback.onSuccess(d.getElementInfos().get(d.getUuid().equals(deviceId) ? device.getAddress() : 1));
					}

					@Override
					public void onFailure(int errCode, String errMessage) {
						callback.onFailure(errCode, errMessage);
					}
				});
			}

			@Override
			public void onPairingFinished() {
				// Reached only when the session ended by timeout or without any result, so the
				// caller gets exactly one failure with code -1.
				if (!paired)
					callback.onFailure(-1, "no device paired");
			}
		});
	}

	@Override
	public void startPairingRfDeprecated(String deviceId, int timeoutSeconds, int slaveAddr, final PairRfDeviceCallback callback) {
		// Same flow as startPairingRf with single answer: the third constructor argument is true,
		// as startPairingRf passes when multiAnswers is false.
		pairCallback = callback;
		if (pairTask != null) {
			manager.unregisterAck(pairTask);
		}
		// Timeout is given in milliseconds, computed as a long so large second counts do not
		// overflow int.
		pairTask = new TypedAckStatusCallback<PairedRfDeviceHolder>(timeoutSeconds * 1000L, 0, true) {
			@Override
			public void onResult(PairedRfDeviceHolder r) {
				if (pairCallback != null) {
					PairRfDeviceCallback respond = pairCallback;
					pairCallback = null;
					respond.onPairedDevice(r.getDevice());
					respond.onPairingFinished();
				}
			}

			@Override
			public void onStatus(int what, IoTAckStatus status, int arg0) {
				// Every status is logged and its id kept for a later stop; only Timeout ends the
				// session.
				ILogR.D(logTag, "onStatus", (status));
				pairingAckId = what;
				if (status == IoTAckStatus.Timeout) {
					if (pairCallback != null) {
						PairRfDeviceCallback respond = pairCallback;
						pairCallback = null;
						respond.onPairingFinished();
					}
				}
			}
		};
		// Started through startPairing rather than startRfPairingWithFlag, with no answer-mode
		// flag.
		if (manager.startPairing(deviceId, 4, timeoutSeconds, slaveAddr, pairTask)) {
		}
	}

	@Override
	public void startPairingRf(String deviceId, int timeoutSeconds, int slaveAddr, final boolean multiAnswers, final PairRfDeviceCallback callback) {
		// The new caller is stored before the old task is unregistered, so the old task's
		// callbacks, if still running, report to the new caller.
		pairCallback = callback;
		if (pairTask != null) {
			manager.unregisterAck(pairTask);
		}
		// The third argument is the inverse of multiAnswers, so a multi-answer session keeps the
		// ack registered after the first result.
		pairTask = new TypedAckStatusCallback<PairedRfDeviceHolder>(timeoutSeconds * 1000L, 0, !multiAnswers) {
			@Override
			public void onResult(PairedRfDeviceHolder r) {
				if (pairCallback != null) {
					PairRfDeviceCallback respond = pairCallback;
					// In multi-answer mode each paired device is reported as it arrives and the
					// session stays open; onPairingFinished comes only from a Timeout status.
					if (multiAnswers) {
						respond.onPairedDevice(r.getDevice());
					} else {
						pairCallback = null;
						respond.onPairedDevice(r.getDevice());
						respond.onPairingFinished();
					}
				}
			}

			@Override
			public void onStatus(int what, IoTAckStatus status, int arg0) {
				ILogR.D(logTag, "onStatus", (status));
				// Records the ack id so stopPairingRf can address this session on the gateway.
				pairingAckId = what;
				// Timeout is the only status that ends the session; it sends onPairingFinished
				// without any device when nothing was paired in single mode.
				if (status == IoTAckStatus.Timeout) {
					if (pairCallback != null) {
						PairRfDeviceCallback respond = pairCallback;
						pairCallback = null;
						respond.onPairingFinished();
					}
				}
			}
		};
		if (manager.startRfPairingWithFlag(deviceId, 4, multiAnswers, timeoutSeconds, slaveAddr, pairTask)) {
		}
	}

	@Override
	public void unpairRfDevice(String deviceId, int address, RequestCallback<IoTDevice> callback) {
		// The gateway record is read from the local store by uuid, and the element at the given
		// address is removed through the service; the result is relayed unchanged.
		DeviceRecord gateway = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
		manager.removeElementDevice(gateway, address, new RequestCallback<DeviceRecord>() {
			@Override
			public void onSuccess(DeviceRecord d) {
				callback.onSuccess(d);
			}

			@Override
			public void onFailure(int errCode, String errMessage) {
				callback.onFailure(errCode, errMessage);
			}
		});
	}

	@Override
	public void stopPairingRf(String deviceId) {
		// Clearing the caller first means a result or timeout racing the stop is dropped, and the
		// caller gets no onPairingFinished for a stopped session.
		pairCallback = null;
		if (pairTask != null) {
			manager.unregisterAck(pairTask);
			pairTask = null;
		}
		// The stop request uses the id from the last status callback, see pairingAckId.
		manager.stopPairing(pairingAckId, 4, deviceId);
	}

	@Override
	public void syncDeviceToCloud(final String deviceId, String deviceName, String location, final IoTPairedRfDevice device, final RequestCallback<IoTDevice> callback) {
		ILogR.D(logTag, "addRfDevice", deviceId, (new GsonJsonUtil()).toJson(device));
		// The gateway must already be in the local store; without it the caller gets failure -1
		// and nothing is sent.
		DeviceRecord gateway = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
		if (gateway != null) {
			IoTElementInfo element = new IoTElementInfo();
			element.setLabel(deviceName);
			element.setAttrs(device.getAttrs());
			element.setDevType(device.getDeviceType());
			// An unknown product id makes the device an element of the gateway at its RF address;
			// a known model makes it a separate device record rooted at the gateway.
			ProductModelEntity pe = AppDao.getDao().getItem(ProductModelEntity.class, "modelId", device.getProductId());
			if (pe == null) {
				element.setDevice(true);
				manager.addElementDevice(gateway, device.getAddress(), element, new RequestCallback<DeviceRecord>() {
					@Override
					public void onSuccess(DeviceRecord d) {
						callback.onSuccess(d);
					}

					@Override
					public void onFailure(int errCode, String errMessage) {
						callback.onFailure(errCode, errMessage);
					}
				});
			} else {
				DeviceRecord dr = new DeviceRecord(null, deviceName, null, location);
				dr.setRootUuid(gateway.getUuid());
				// Devices that report no MAC get one concatenated from the gateway MAC, the short
				// hex of the gateway eid and the short hex of the RF address, so it varies with
				// the address under a given gateway.
				if (device.getMac() == null) {
					String mac = gateway.getMac() + ByteUtil.getShortHex(gateway.getEid()) + ByteUtil.getShortHex(device.getAddress());
					dr.setMac(mac);
					dr.setCdev(CdevType.RF_DERIVED_MAC);
				} else {
					dr.setMac(device.getMac());
					dr.setCdev(CdevType.RF_OWN_MAC);
				}
				dr.setSrcAddr(device.getAddress());
				dr.setProtocolCtl(224);
				dr.setFirmCode(device.getVersion());
				// The firmware version goes into both the numeric code and its decimal string
				// form.
				dr.setFirmVer(device.getVersion() + "");
				// The separate record always has the single element id 1, which is the element
				// quickPairRfDevice picks when the returned uuid is not the gateway's.
				dr.setElementIds(new int[]{1});
				dr.addElementInfo(1, element);
				dr.setProductInfos(new int[]{pe.getManufacturer(), pe.getDevType(), pe.getDevSubType()});
				dr.setExtraInfo(new DeviceDetail());
				dr.setFeatures(device.getAttrs());
				dr.setProductId(device.getProductId());
				manager.addDevice(dr, new RequestCallback<DeviceRecord>() {
					@Override
					public void onSuccess(DeviceRecord d) {
						callback.onSuccess(d);
					}

					@Override
					public void onFailure(int errCode, String errMessage) {
						callback.onFailure(errCode, errMessage);
					}
				});
			}
		} else {
			callback.onFailure(-1, "not found gateway");
		}
	}

	@Override
	public void cancelSetupDevice() {
		// Clears the check and the pairing ack; it sends no stop request to the gateway and does
		// not notify or clear pairCallback.
		cancelCheckRfGatewayAvailable();
		if (pairTask != null) {
			manager.unregisterAck(pairTask);
			pairTask = null;
		}
	}
}
