package helpers;

/**
 * A service whose polling can be paused and resumed, as ScreenReceiver does on screen off and on.
 */
public interface ServiceController {
    void startMonitoring();

    void stopMonitoring();
}
