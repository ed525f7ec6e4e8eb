/*
 * Callbacks that GestoreMovimento fires on movement/still changes, on each alarm stage and on
 * cancellation.
 */
package it.zaldetia.gesiccontroller.services;

public interface GestoreMovimentoListener {
    public void onAllarmeTimeout();

    public void onAllarmeScattato();

    public void onAllarmeAnnullato();

    public void onCambioStato(boolean isMovimento);
}
