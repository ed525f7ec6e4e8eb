/*
 * Contract for a component that is started, stopped and asked for its state.
 */
package it.zaldetia.gesiccontroller;

public interface StateLib {
    void start();
    void stop();
    int[] getState();
}
