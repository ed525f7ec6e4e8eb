/*
 * Callback contract with one method for a successful network check and one for a failed one.
 */
package it.zaldetia.gesiccontroller.interfaces;

public interface CheckReteListener {

    void onCheckReteSuccess();

    void onCheckReteFailure();
}
