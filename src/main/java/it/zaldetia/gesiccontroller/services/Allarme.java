/*
 * Holds one alarm's send-time string and its taken-in-charge flag, which is false on creation.
 */
package it.zaldetia.gesiccontroller.services;

public class Allarme {
    public String dataInvio;
    public boolean presoInCarico;

    public Allarme(){
        presoInCarico = false;
    }

}
