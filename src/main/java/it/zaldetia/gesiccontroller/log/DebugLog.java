/*
 * Lazily created shared logger whose print methods take a tag, a message and optionally a
 * throwable; their bodies are empty, so calls produce no output.
 */
package it.zaldetia.gesiccontroller.log;

public class DebugLog {

    private static DebugLog istanza = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DebugLog GetInstance() {
        if (istanza == null) {
            istanza = new DebugLog();
        }
        return istanza;
    }

    public void PrintLogD(String tag, String messagge) {
    }

    public void PrintLogD(String tag, String messagge, Throwable tr) {
    }

    public void PrintLogI(String tag, String messagge) {
    }

    public void PrintLogV(String tag, String messagge) {
    }

    public void PrintLogW(String tag, String messagge) {
    }

}
