/*
 * Listener WearController notifies of node checks, DEVICE-side text messages and send failures.
 */
package wear.it.common;

public interface WearDeviceInterface {

    void wearCheck(boolean alive, String id);
    void textMessageReceived(String title, String text);
    void sendingIssue(int issue);

}
