/*
 * Listener for reachability, availability and accelerometer state updates from WearController.
 */
package wear.it.common;

public interface WearStateInterface {


    void wearAvailable(boolean alive);
    void wearConnected(boolean alive);
    void updateStatus(int state);
    void startReceived(boolean available);

}
