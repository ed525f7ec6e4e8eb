/*
 * Listener for status texts, WEAR-side text messages and accelerometer start or stop commands.
 */
package wear.it.common;

public interface WearInterface {

    void systemMsg(String msg);
    void textMessageReceived(String title, String text);
    void startCommandReceived(String command);


}
