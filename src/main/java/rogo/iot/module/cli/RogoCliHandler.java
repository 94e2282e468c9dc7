package rogo.iot.module.cli;

/**
 * The CLI module: its presence lets jalvelix.RogoCliManager install the app's CLI command handler, to which the host
 * hands binary commands through rogo.iot.module.platform.IoTCliHandler.
 */
public class RogoCliHandler {
}
