package rogo.iot.module.platform.service;

/**
 * The app-side service the platform runs.
 */
public interface IoTServiceApp {
    void run();

    void stop();
}
