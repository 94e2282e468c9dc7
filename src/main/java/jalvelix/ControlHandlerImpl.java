/*
 * Turns each control request into an engine call made of an attribute code followed by its values:
 * 1 for power, 28 to 31 for lighting, 82 for IR key codes, and 17 to 20 for AC mode, swing, fan
 * and temperature. Device, group, location, remote and linking records are read from AppDao by
 * uuid or rid. Group and location targets are chosen from isGroup and whether an address was
 * given. Out-of-range input is logged and reported as FailureByInput with -1 through a non-null
 * callback, without reaching the engine. Each locate or self-test start first stops the previous
 * run of the same kind, so each field holds at most one live handle.
 */
package jalvelix;

import java.util.Arrays;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SelfTestDeviceAckCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import rogo.iot.module.utils.ArrayUtil;
import rogo.iot.module.utils.ByteUtil;

public class ControlHandlerImpl implements ControlHandler {
	/**
	 * Log tag shared by every debug message in this handler.
	 */
	private final String tag = "ControlHandler";
	private final RogoSmartService engine;
	/**
	 * Ack handles returned by the engine for the running locate and self-test; null when none is
	 * running. The matching stop methods unregister them and reset them to null.
	 */
	AckStatusCallback locateCallback, selfTestCallback;
	/**
	 * Handle of the running network self-test, managed the same way by stopSelfTestDeviceNwk.
	 */
	TypedAckStatusCallback selfTestNwkHandle;

	public ControlHandlerImpl(RogoSmartService engine) {
		// The engine carries out every device, group and location command; this class only
		// validates input and builds the parameters.
		this.engine = engine;
	}

	@Override
	public void activeScenario(String uuid, final AckStatusCallback callback) {
		// A scenario is activated only if a SmartEntity with this uuid is stored locally. An
		// unknown uuid gives FailureByInput instead.
		SmartEntity smart = AppDao.getDao().getItem(SmartEntity.class, "uuid", uuid);
		if (smart != null) {
			engine.activateSmartInternal(smart, callback);
		} else if (callback != null) {
			callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
		}
	}

	@Override
	public void sendAndroidKeyCode(IoTDevice device, int keyCode, AckStatusCallback callback) {
		// Key codes take the same path as IR control: the device's uuid with attribute 82.
		controlIr(device.getUuid(), keyCode, callback);
	}

	@Override
	public void controlIr(String uuid, int keyCode, final AckStatusCallback callback) {
		// Element 1 receives attribute 82 followed by the key code. controlAc sends the same pair
		// once it has built a key code that has stored IR data.
		engine.controlDeviceIndexed(uuid, 1, 0, false, callback,
				new int[] { 82, keyCode });
	}

	@Override
	public void controlAc(String uuid, boolean power, int mode, int tempSet, int fanSpeed,
	        final AckStatusCallback callback) {
		// Accepted fan speeds are 0 to 4 and 7. Seven is also the value used below when the chosen
		// mode does not allow fan control.
		switch (fanSpeed) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
			break;
		default:
			ILogR.D(tag, "controlAc but fanSpeed should be from 0 1 2 3 4 7");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}
		// The accepted range here is 16 to 30 inclusive. This keeps tempSet - 15 between 1 and 15,
		// so it fits the 4-bit temperature field.
		if (tempSet < 16 || tempSet > 30) {
			ILogR.D(tag, "controlAc but tempSet should be from 18 to 30");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		DeviceRecord item = AppDao.getDao().getItem(
		        DeviceRecord.class, "uuid", uuid);
		if (item != null) {
			// Only control protocol 10 builds an AC key code. Any other protocol is logged and
			// rejected as FailureByInput.
			switch (item.getProtocolCtl()) {
			case 10:
				// The remote record is matched by rid equal to the device's network address value,
				// not by uuid.
				IrRemoteRecord rmItem = AppDao.getDao().getItem(
				        IrRemoteRecord.class, "rid", item.getNwkAddrValue());
				if (rmItem != null) {
					int keyCode;
					if (power) {
						int newTemp, newFanSpeed;
						// If the remote lists this mode in tempAllowIn, the temperature is encoded
						// as tempSet - 15, so 24 becomes 9, written as 1001. Otherwise the field
						// is set to 15.
						if (ArrayUtil.hasIntValue(rmItem.getTempAllowIn(), mode)) {
							newTemp = tempSet - 15;
						} else {
							newTemp = 15;
						}
						// The fan speed is kept only when the mode appears in fanAllowIn;
						// otherwise it is forced to 7.
						if (ArrayUtil.hasIntValue(rmItem.getFanAllowIn(), mode)) {
							newFanSpeed = fanSpeed;
						} else {
							newFanSpeed = 7;
						}
						// Key code bits: power, mode (3), temperature (4), fan speed (3), then padding
						String binary = "1" + ByteUtil.getBinary(mode, 3) + ByteUtil.getBinary(newTemp, 4)
						        + ByteUtil.getBinary(newFanSpeed, 3)
						        + "11111";
						ILogR.D(tag, "testAcIrRemote", "binary", binary);
						// Example: power on, mode 1, 24 degrees and fan 2 give "1" + "001" +
						// "1001" + "010" + "11111", a 16-character string that ByteUtil.getUShort
						// turns into the key code.
						keyCode = ByteUtil.getUShort(binary);
					} else {
						// Power off always uses key code 0, whatever the mode, temperature or fan
						// values are.
						keyCode = 0;
					}
					// The command is sent only if an IR data row exists for this remote uuid and
					// key code. A combination with no stored data fails as FailureByInput.
					IrDataRecord irDataItem = AppDao.getDao().getItem(
					        IrDataRecord.class, DbKeyNames.IR_DATA_PK, rmItem.getUuid(), keyCode);
					ILogR.D(tag, "testAcIrRemote", "keyCode", keyCode, irDataItem, rmItem.getUuid());
					if (irDataItem != null) {
						engine.controlDeviceIndexed(uuid, 1, 0, false, callback,
						        new int[] { 82, keyCode });
					} else if (callback != null) {
						callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
					}
				} else if (callback != null) {
					callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
				}
				break;

			default:
				ILogR.D(tag, "protocol currently is not support",
				        item.getProtocolCtl());
				if (callback != null) {
					callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
				}
				break;
			}
		} else {
			ILogR.D(tag, "controlAc but not found device");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
		}
	}

	@Override
	public void controlMode(String uuid, int mode, final AckStatusCallback callback) {
		// Mode goes out as attribute 17 on element 1, with no range check here.
		engine.controlDeviceIndexed(uuid, 1, 0, false, callback, new int[] { 17,
				mode });
	}

	@Override
	public void controlTempSet(String uuid, int tempSet, final AckStatusCallback callback) {
		// This setter accepts 18 to 30 inclusive and sends the value as attribute 20.
		if (tempSet < 18 || tempSet > 30) {
			ILogR.D(tag, "controlTempSet but tempSEt should be from 18 to 30");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}
		engine.controlDeviceIndexed(uuid, 1, 0, false, callback,
		        new int[] { 20, tempSet });
	}

	@Override
	public void controlFanSpeed(String uuid, int fanSpeed, AckStatusCallback callback) {
		// Uses the same fan set as controlAc, 0 to 4 or 7, sent as attribute 19.
		switch (fanSpeed) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
			engine.controlDeviceIndexed(uuid, 1, 0, false, callback,
					new int[] { 19, fanSpeed });
			break;

		default:
			ILogR.D(tag, "controlFanSpeed but fanSpeed should be from 0 1 2 3 4 7");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			break;
		}
	}

	@Override
	public void controlFanSwing(String uuid, int fanSwing, AckStatusCallback callback) {
		// Swing values 0 to 3 and 0xFF are passed on as attribute 18. Anything else is rejected.
		switch (fanSwing) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 0xFF:
			engine.controlDeviceIndexed(uuid, 1, 0, false, callback,
					new int[] { 18, fanSwing });
			break;

		default:
			ILogR.D(tag, "controlFanSwing but fanswing should be from 0 1 2 3");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			break;
		}
	}

	@Override
	public void controlGroupPower(String groupAddress, boolean power, int transitionTime,
	                              AckStatusCallback callback) {
		// With an address, that id is controlled with the flag false. With a null address, the
		// current location id is used with the flag true. Either way the values are attribute 1,
		// then 1 for on or 0 for off, with the given transition time.
		if (groupAddress != null) {
			engine.controlGroupByLocation(groupAddress, false, 0,
					transitionTime, false, callback,
			        1, power ? 1 : 0);
		} else {
			engine.controlGroupByLocation(
			        engine.getLocationId(), true, 0,
					transitionTime, false, callback,
			        1, power ? 1 : 0);
		}
	}

	@Override
	public void controlDevicePower(String uuid, int elementId, boolean power, AckStatusCallback callback) {
		// The element id must be within 0 to 0xC000 (49152) inclusive.
		if (elementId < 0 || elementId > 0xC000) {
			ILogR.D(tag, "controlDevicePower but element should be from 0 and 49152");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		engine.controlDeviceIndexed(uuid, elementId,
				0, false, callback,
		        new int[] { 1, power ? 1 : 0 });
	}

	@Override
	public void controlDevicePower(String uuid, int[] elementIds, boolean power,
	                               AckStatusCallback callback) {
		ILogR.D(tag, "controlDevicePower start");
		// A null array is rejected. An empty array is not checked here and goes to
		// controlDeviceBySet as is.
		if (elementIds == null) {
			ILogR.D(tag, "controlDevicePower but elements null");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		engine.controlDeviceBySet(uuid, elementIds,
				0, false, callback,
		        new int[] { 1, power ? 1 : 0 });
	}

	@Override
	public void controlDevicePower(IoTDevice device, boolean power,
	                               AckStatusCallback callback) {
		ILogR.D(tag, "controlDevicePower: ", power);
		// Only the first element id is switched, so the device must have at least one element id.
		engine.controlDeviceIndexed(device.getUuid(), device.getElementIds()[0],
				0, false, callback,
		        new int[] { 1, power ? 1 : 0 });
	}

	@Override
	public void controlLightHsv(String lightAddress, boolean isGroup, float[] hsv,
	                            AckStatusCallback callback) {
		// The array must hold exactly hue, saturation and value, in that order.
		if (hsv == null || hsv.length != 3) {
			ILogR.D(tag, "controlLightHsv failure hsv wrong format", Arrays.toString(hsv));
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		if (hsv[0] < 0f || hsv[0] > 360f) {
			ILogR.D(tag, "controlLightHsv failure by hue should be 0f and 360f");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}
		if (hsv[1] < 0f || hsv[1] > 1f) {
			ILogR.D(tag, "controlLightHsv failure by saturation should be 0f and 1f");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		if (hsv[2] < 0f || hsv[2] > 1f) {
			ILogR.D(tag, "controlLightHsv failure by value should be 0f and 1f");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		// Hue is sent in tenths of a degree and saturation and value in thousandths, with the
		// casts truncating. Example: {120.5, 0.5, 1} becomes 1205, 500 and 1000.
		int outputHue = (int) (hsv[0] * 10f);
		int outputSat = (int) (hsv[1] * 1000f);
		int outputVal = (int) (hsv[2] * 1000f);

		// Attribute 31 is followed by the three scaled components.
		int[] params = new int[] { 31, outputHue, outputSat,
		        outputVal };

		// Unlike the dim and kelvin setters, the group path passes an id string to
		// controlGroupByLocation instead of a looked-up record. A null address targets the current
		// location with the flag true.
		if (isGroup) {
			if (lightAddress != null) {
				engine.controlGroupByLocation(lightAddress, false,
						0,
						2, false, callback, params);
			} else {
				engine.controlGroupByLocation(
				        engine.getLocationId(),
						true, 0, 2,
				        false, callback, params);
			}
		} else {
			engine.controlDevice(lightAddress,
					0, false, callback, params);
		}
	}

	@Override
	public void controlDimKelvin(String lightAddress, boolean isGroup, int brightness, int kelvin,
	        AckStatusCallback callback) {
		// Integer brightness is in thousandths, 0 to 1000 inclusive.
		if (brightness < 0 || brightness > 1000) {
			ILogR.D(tag, "controlDimKelvin failure by brightness should be 0 and 1000");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		// Integer kelvin must be within 800 to 20000 inclusive.
		if (kelvin < 800 || kelvin > 20000) {
			ILogR.D(tag, "controlDimKelvin failure by kelvin should be 800 and 20000");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		// For groups, a GroupRecord or LocationRecord is looked up by uuid and passed to the
		// engine. The values are attribute 30, then brightness, then kelvin.
		if (isGroup) {
			if (lightAddress != null) {
				engine.controlGroup(AppDao.getDao().getItem(
						GroupRecord.class, "uuid", lightAddress),
						0, 2, false,
						callback, 30, brightness, kelvin);
			} else {
				engine.controlLocation(
						AppDao.getDao().getItem(
				                LocationRecord.class, "uuid", engine.getLocationId()),
						0, 2, false, callback,
				        30, brightness, kelvin);
			}
		} else {
			engine.controlDevice(lightAddress,
					0, false, callback,
			        30, brightness, kelvin);
		}
	}

	@Override
	public void controlDim(String lightAddress, boolean isGroup, int brightness,
	                       AckStatusCallback callback) {
		if (brightness < 0 || brightness > 1000) {
			ILogR.D(tag, "controlDim failure by brightness should be 0 and 1000");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		// The dim-only command is attribute 28 with the brightness value, sent through the same
		// group, location or device routing.
		if (isGroup) {
			if (lightAddress != null) {
				engine.controlGroup(
						AppDao.getDao().getItem(GroupRecord.class,
								"uuid", lightAddress),
						0,
						2,
				        false, callback, 28, brightness);
			} else {
				engine.controlLocation(
						AppDao.getDao().getItem(
				                LocationRecord.class, "uuid", engine.getLocationId()),
						0, 2,
				        false, callback, 28, brightness);
			}
		} else {
			engine.controlDevice(lightAddress,
					0, false, callback,
			        28, brightness);
		}
	}

	@Override
	public void controlKelvin(String lightAddress, boolean isGroup, int kelvin,
	                          AckStatusCallback callback) {
		if (kelvin < 800 || kelvin > 20000) {
			ILogR.D(tag, "controlKelvin failure by kelvin should be 800 and 20000");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		// The kelvin-only command is attribute 29, routed like controlDim.
		if (isGroup) {
			if (lightAddress != null) {
				engine.controlGroup(
						AppDao.getDao().getItem(GroupRecord.class,
								"uuid", lightAddress),
						0,
						2,
				        false, callback, 29, kelvin);
			} else {
				engine.controlLocation(
						AppDao.getDao().getItem(
				                LocationRecord.class, "uuid", engine.getLocationId()),
						0, 2,
				        false, callback, 29, kelvin);
			}
		} else {
			engine.controlDevice(lightAddress,
					0, false, callback,
			        29, kelvin);
		}
	}

	@Override
	public void controlDimKelvin(String lightAddress, boolean isGroup, float brightness,
	        float kelvin, AckStatusCallback callback) {
		// Both float inputs are fractions from 0 to 1 and are mapped to the integer overload.
		if (brightness < 0f || brightness > 1f) {
			ILogR.D(tag, "controlDimKelvin failure by brightness should be 0f and 1F");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		if (kelvin < 0f || kelvin > 1f) {
			ILogR.D(tag, "controlDimKelvin failure by kelvin should be 0f and 1F");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		// Brightness is scaled by 1000 and kelvin is mapped linearly onto 2700 to 6500. So 0 gives
		// 2700, 0.5 gives 4650 and 1 gives 6500, always inside the integer overload's 800 to 20000
		// check.
		controlDimKelvin(lightAddress, isGroup, (int) (brightness * 1000f),
		        (int) (2700f + kelvin * 3800f), callback);
	}

	@Override
	public void controlDim(String lightAddress, boolean isGroup, float brightness,
	                       AckStatusCallback callback) {
		if (brightness < 0f || brightness > 1f) {
			ILogR.D(tag, "controlDim failure by brightness should be 0f and 1F");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		// A fraction of 0.5 becomes 500, which the integer overload then checks and sends as
		// attribute 28.
		controlDim(lightAddress, isGroup, (int) (brightness * 1000f), callback);

	}

	@Override
	public void controlBrightness(String lightAddress, boolean isGroup, boolean brightness,
	                              AckStatusCallback callback) {
		// A single attribute with no values is sent: 320 when brightness is true and 321 when
		// false.
		if (isGroup) {
			if (lightAddress != null) {
				engine.controlGroup(
						AppDao.getDao().getItem(GroupRecord.class,
								"uuid", lightAddress),
						0,
						2,
				        false, callback,
				        brightness ? 320 : 321);
			} else {
				engine.controlLocation(
						AppDao.getDao().getItem(
				                LocationRecord.class, "uuid", engine.getLocationId()),
						0, 2,
				        false, callback,
				        brightness ? 320 : 321);
			}
		} else {
			engine.controlDevice(lightAddress,
					0, false, callback,
			        brightness ? 320 : 321);
		}
	}

	@Override
	public void controlKelvin(String lightAddress, boolean isGroup, float kelvin,
	                          AckStatusCallback callback) {
		if (kelvin < 0f || kelvin > 1f) {
			ILogR.D(tag, "controlKelvin failure by kelvin should be 0f and 1F");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		// Uses the same 2700 to 6500 mapping as the float controlDimKelvin.
		controlKelvin(lightAddress, isGroup, (int) (2700f + kelvin * 3800f), callback);
	}

	@Override
	public void controlMotorCurtain(String curtain, boolean isGroup, int state,
	                                AckStatusCallback callback) {
		// Only curtain states 0, 1 and 2 are accepted.
		switch (state) {
		case 0:
		case 1:
		case 2:
			break;

		default:
			ILogR.D(tag, "controlMotorCurtain curtainMode should be 0 1 2");
			if (callback != null) {
				callback.onStatus(-1, IoTAckStatus.FailureByInput, -1);
			}
			return;
		}

		// The values are attribute 2, the state, then 100 when the state is 1 and 0 otherwise. The
		// group and location calls pass 5 where the lighting calls pass 2.
		if (isGroup) {
			if (curtain != null) {
				engine.controlGroup(AppDao
						.getDao().getItem(GroupRecord.class,
								"uuid", curtain),
						0,
						5,
				        false, callback, 2,
				        state, state == 1 ? 100 : 0);
			} else {
				ILogR.D(tag, "controlMotorCurtain:location:", curtain);
				engine.controlLocation(
						AppDao.getDao().getItem(
				                LocationRecord.class, "uuid", engine.getLocationId()),
						0, 5,
				        false, callback, 2,
				        state, state == 1 ? 100 : 0);
			}
		} else {
			ILogR.D(tag, "controlMotorCurtain:device:", curtain);
			engine.controlDevice(curtain,
					0, false, callback,
			        2, state,
			        state == 1 ? 100 : 0);
		}
	}

	@Override
	public void controlMovingMotor(String movingMotor, boolean isGroup, int state,
	                               AckStatusCallback callback) {
		// isGroup is not consulted. The device always receives attribute 2, value 3, then the
		// state, with no range check on the state.
		engine.controlDevice(movingMotor,
				0, false, callback,
		        2, 3, state);
	}

	@Override
	public void setMotorType(String motorDeviceAddress, int type, AckStatusCallback callback) {
		// setMotorType and calibMotor both write setting index 1 with a single value. They differ
		// only in what the caller passes.
		setDeviceSetting(motorDeviceAddress, 1, new int[] { type }, callback);
	}

	@Override
	public void calibMotor(String motorDeviceAddress, int mode, AckStatusCallback callback) {
		// Same setting index as setMotorType, so both go through setDeviceSetting's device lookup.
		setDeviceSetting(motorDeviceAddress, 1, new int[] { mode }, callback);
	}

	@Override
	public void controlLock(String device, int mode, AckStatusCallback callback) {
		// The lock mode is sent as attribute 3 on element 1, without validation.
		engine.controlDeviceIndexed(device, 1, 0, false, callback, new int[] { 3, mode });
	}

	@Override
	public void getDeviceRemote(String deviceAddress, final RequestCallback<IoTIrRemote> callback) {
		// Fallback remote used when no device is given or a push remote has no data yet
		final IoTIrRemote test = new IoTIrRemote();
		// These fixed modes, fans, temperature range and allow-lists form the default remote
		// answered when no address is given or a protocol-9 device has no stored remote.
		final int[] testModes = { 1, 0, 2, 4, 3 };
		final int[] testTempRange = { 18, 30 };
		test.setFans(new int[] { 0, 1, 2, 3, 4 });
		test.setTempRange(testTempRange);
		test.setModes(testModes);
		test.setFanAllowIn(new int[] { 2, 1, 4 });
		test.setTempAllowIn(new int[] { 1, 3 });

		// A null address skips every lookup and answers with the default remote.
		if (deviceAddress != null) {
			final DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class,
			        "uuid", deviceAddress);
			// For device type 96, the remote comes from extra info if present, otherwise it is
			// built from the first element's info. If neither exists, onSuccess receives null.
			if (device != null && device.getDevType() == 96) {
				IoTIrRemote remote = null;
				if (device.getExtraInfo().getIrRemote() != null) {
					remote = device.getExtraInfo().getIrRemote();
				}
				if (remote == null) {
					IoTElementInfo elementInfo = device.getElementInfos().get(device.getElementIds()[0]);
					if (elementInfo != null) {
						int[] tempRange = elementInfo.getTempRange();
						int[] modes = elementInfo.getModes();
						int[] fan = elementInfo.getFans();
						int[] fanAllowIn = elementInfo.getFanAllowIn();
						int[] tempAllowIn = elementInfo.getTempAllowIn();
						remote = new IoTIrRemote();
						remote.setTempRange(tempRange);
						remote.setModes(modes);
						remote.setFans(fan);
						remote.setFanAllowIn(fanAllowIn);
						remote.setTempAllowIn(tempAllowIn);
					}
				}
				callback.onSuccess(remote);
			} else if (device != null) {
				// Protocol 8 remotes are stored by device uuid. If none is stored and the address
				// value is at most 320000, the cloud library is synced and the record is read
				// again.
				if (device.getProtocolCtl() == 8) {
					final IoTIrRemote remote = AppDao.getDao().getItem(
					        IrRemoteRecord.class,
					        IoTIrRemote.class, "uuid", device.getUuid());
					if (remote != null) {
						callback.onSuccess(remote);
					} else {
						// When the address value is above 320000 no sync is made and the callback
						// is not called. The same holds when the re-read after a sync finds
						// nothing.
						if (device.getNwkAddrValue() <= 320000) {
							engine.getCloudSession().syncIrRemoteLib(device.getManufacturer(),
							        device.getDevType(),
							        device.getNwkAddrValue(),
							        new SuccessStatusCallback() {

								        @Override
								        public void onFailure(int status, String message) {
									        callback.onFailure(status, message);
								        }

								        @Override
								        public void onSuccess() {
									        IoTIrRemote newRecord = AppDao.getDao().getItem(
									                IrRemoteRecord.class,
									                IoTIrRemote.class, "uuid", device.getUuid());
									        if (newRecord != null) {
										        callback.onSuccess(newRecord);
									        }
								        }
							        });
						}
					}
				} else if (device.getProtocolCtl() == 9) {
					// Protocol 9 uses the remote held in extra info and falls back to the default
					// remote.
					if (device.getExtraInfo().getIrRemote() != null) {
						callback.onSuccess(device.getExtraInfo().getIrRemote());
					} else {
						callback.onSuccess(test);
					}
				} else {
					// Any other protocol looks up the remote by rid equal to the network address
					// value, the same key controlAc uses, with the same sync-and-retry rule.
					IoTIrRemote tvRemote = AppDao.getDao().getItem(
					        IrRemoteRecord.class, IoTIrRemote.class,
					        "rid", device.getNwkAddrValue());
					if (tvRemote != null) {
						callback.onSuccess(tvRemote);
					} else {
						if (device.getNwkAddrValue() <= 320000) {
							engine.getCloudSession().syncIrRemoteLib(device.getManufacturer(),
							        device.getDevType(),
							        device.getNwkAddrValue(),
							        new SuccessStatusCallback() {

								        @Override
								        public void onFailure(int status, String message) {
									        callback.onFailure(status, message);
								        }

								        @Override
								        public void onSuccess() {
									        IoTIrRemote newRecord = AppDao.getDao().getItem(
									                IrRemoteRecord.class, IoTIrRemote.class,
									                "rid", device.getNwkAddrValue());
									        if (newRecord != null) {
										        callback.onSuccess(newRecord);
									        }
								        }
							        });
						}
					}
				}
			} else {
				// Only a non-null address with no matching device reports failure here.
				callback.onFailure(-1, "device not exist");
			}
		} else {
			callback.onSuccess(test);
		}
	}

	@Override
	public void get3rdCameraInfo(String cameraUuid, final RequestCallback<IoT3rdCameraInfo> callback) {
		final DeviceRecord cam = AppDao.getDao().getItem(
		        DeviceRecord.class, "uuid",
		        cameraUuid);
		// Only devices whose link value is 64 count as third-party cameras. Others fail with
		// status 31.
		if (cam != null && cam.getLink() == 64) {
			LinkingRecord linking = AppDao.getDao().getItem(
			        LinkingRecord.class,
			        "uuid", cam.getLinkId());
			ILogR.D(tag, "get3rdCameraInfo: ", new GsonJsonUtil().toJson(linking));
			// Both the linking record and its linking info are needed, because the access token
			// comes from the info while the serial number and event support come from the device's
			// extra info.
			if (linking != null && linking.getLinkingInfo() != null) {
				IoT3rdCameraInfo cameraInfo = new IoT3rdCameraInfo();
				cameraInfo.setSeriesNo(cam.getExtraInfo().getSeriesNo());
				cameraInfo.setEventSupport(cam.getExtraInfo().getEventSupport());
				cameraInfo.setAccessToken(linking.getLinkingInfo().getAccessToken());
				callback.onSuccess(cameraInfo);
			} else {
				// When the linking is missing locally, linkings are synced and the lookup is
				// repeated. On success this method calls itself, and the local record is then
				// found.
				engine.getCloudSession().syncLinkings(new SuccessStatusCallback() {

					@Override
					public void onSuccess() {
						LinkingRecord linking = AppDao.getDao().getItem(
						        LinkingRecord.class,
						        "uuid", cam.getLinkId());
						if (linking == null || linking.getLinkingInfo() == null) {
							// A sync that still yields no linking info ends with status 31 instead
							// of recursing again.
							callback.onFailure(31, "Camera info not found");
						} else {
							get3rdCameraInfo(cameraUuid, callback);
						}
					}

					@Override
					public void onFailure(int status, String message) {
						callback.onFailure(status, message);
					}
				});
			}
		} else {
			callback.onFailure(31, "Camera info not found");
		}
	}

	@Override
	public void setDeviceSetting(final String deviceAddress, final int settingIndex,
	                             final int[] config, final AckStatusCallback callback) {
		// An unknown device is only logged as an error, and the callback receives nothing.
		DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class,
		        "uuid", deviceAddress);
		if (device != null) {
			engine.controlDeviceByEid(device, settingIndex, config, callback);
		} else {
			ILogR.E("setDeviceSetting ", "Device not found");

		}
	}

	@Override
	public void setEqualizerSetting(final String deviceUuid, final int[] config, final
	AckStatusCallback callback) {
		DeviceRecord device = AppDao.getDao().getItem(
				DeviceRecord.class,
				"uuid", deviceUuid);
		if (device != null) {
			// Equalizer values are written as setting index 2. An unknown uuid is silently
			// ignored.
			engine.controlDeviceByEid(device, 2, config, callback);
		}
	}

	@Override
	public void controlDeviceAttribute(String uuidOrGroupUuid, int[] attribute, int value[],
	                                   final AckStatusCallback
			                                   callback) {
		// The attribute array is passed as the element set and the values as the parameters, with
		// no checks here.
		engine.controlDeviceBySet(uuidOrGroupUuid, attribute,
				0, false, callback, value);
	}

	@Override
	public void locatePositionDevice(String uuid,
	                                 int timeCount,
	                                 final SuccessStatus callback) {
		// Any earlier locate is stopped first, so only one locate handle stays registered.
		stopLocatePositionDevice();
		DeviceRecord device = AppDao.getDao().getItem(
				DeviceRecord.class,
				"uuid", uuid);

		// With an unknown uuid no locate is sent and no callback is made, and locateCallback stays
		// null after the stop.
		if (device != null) {
			locateCallback = engine.requestLocateDevice(uuid,
					device.getNwkAddrValue(),
					timeCount, callback);
		}
	}

	@Override
	public void locatePositionDevice(String uuid, int nwkAddr, int timeCount, final
	SuccessStatus
			                                 callback) {
		stopLocatePositionDevice();
		// Uses the caller's network address directly, so no device record is needed.
		locateCallback = engine.requestLocateDevice(uuid, nwkAddr,
				timeCount, callback);
	}

	@Override
	public void requestSelfTestDevice(String uuidOrGroupUuid, int noOfTestTime, final
	SelfTestDeviceAckCallback callback) {
		DeviceRecord device = AppDao.getDao().getItem(
				DeviceRecord.class,
				"uuid", uuidOrGroupUuid);
		if (device != null) {
			// The element overload is given the device's first element id. A device without
			// element ids cannot be tested this way.
			requestSelfTestDevice(uuidOrGroupUuid, device.getElementIds()[0],
					noOfTestTime, callback);
		} else {
			callback.onFailure(-1, "device not found");
		}
	}

	@Override
	public void requestSelfTestDevice(final String uuidOrGroupUuid, int element,
	                                  final int noOfTestTime, final SelfTestDeviceAckCallback
			                                  callback) {
		// The previous self-test is unregistered before its handle is replaced.
		stopSelfTestDevice();
		selfTestCallback = engine.requestSelfTest(uuidOrGroupUuid,
				element, noOfTestTime, callback);
	}


	@Override
	public void requestSelfTestDeviceNwk(final String deviceUuid,
	                                     int noOfTestTime,
	                                     final RequestCallback<HashMap<String, IoTSelfTestResult>>
			                                     callback) {
		DeviceRecord device = AppDao.getDao().getItem(
				DeviceRecord.class,
				"uuid", deviceUuid);
		if (device != null) {
			// Like requestSelfTestDevice, this uses the first element id of the stored device.
			requestSelfTestDeviceNwk(deviceUuid, device.getElementIds()[0],
					noOfTestTime, callback);
		} else {
			callback.onFailure(-1, "device not found");
		}
	}

	@Override
	public void requestSelfTestDeviceNwk(String uuidOrGroupUuid,
	                                     int element,
	                                     int noOfTestTime,
	                                     final RequestCallback<HashMap<String, IoTSelfTestResult>
			                                     > callback) {
		// Only one network self-test handle is kept, so a new request ends the earlier one.
		stopSelfTestDeviceNwk();
		selfTestNwkHandle = engine.requestSelfTestNetwork(
				uuidOrGroupUuid,
				element, noOfTestTime,
				callback);
	}


	@Override
	public void stopLocatePositionDevice() {
		// Calling a stop method when nothing is running does nothing, so the start methods can
		// always call it first.
		if (locateCallback != null) {
			engine.unregisterAck(locateCallback);
			locateCallback = null;
		}
	}

	@Override
	public void stopSelfTestDevice() {
		// Clearing the field after unregistering keeps a later stop from unregistering the same
		// handle twice.
		if (selfTestCallback != null) {
			engine.unregisterAck(selfTestCallback);
			selfTestCallback = null;
		}
	}

	@Override
	public void stopSelfTestDeviceNwk() {
		// The network self-test handle is released the same way as the other two.
		if (selfTestNwkHandle != null) {
			engine.unregisterAck(selfTestNwkHandle);
			selfTestNwkHandle = null;
		}
	}

	@Override
	public void silenceAlarm(String deviceAddress, final SuccessStatus callback) {
		DeviceRecord device = AppDao.getDao().getItem(
				DeviceRecord.class,
				"uuid", deviceAddress);

		// The command is sent only if the device exists locally. A missing device reports
		// onStatus(false) at once.
		if (device != null) {
			engine.requestDeviceCommand(deviceAddress, callback);
		} else {
			callback.onStatus(false);

		}
	}
}
