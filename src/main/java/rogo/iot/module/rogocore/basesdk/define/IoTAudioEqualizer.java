/*
 * Names eleven equalizer presets whose ordinals 0–10 match IoTAudioEqualizerPreset's integer ids.
 */
package rogo.iot.module.rogocore.basesdk.define;

public enum IoTAudioEqualizer {
	CUSTOM,
	NORMAL,
	CLASSICAL,
	DANCE,
	FLAT,
	FOLK,
	HEAVYMETAL,
	HIPHOP,
	JAZZ,
	POP,
	ROCK
}
