/*
 * Lazily created singleton that holds a single exit flag, uscita, which starts false. The field is
 * static, so the instance getter and setter read and write one value shared across the process.
 */
package it.zaldetia.gesiccontroller.services;

public class ParametriCiclo {
    private static boolean uscita;
    private static ParametriCiclo par;

    private ParametriCiclo() {
        // Throws if an instance already exists, so getInstance is the only path that creates one.
        if (par != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static ParametriCiclo getInstance() {
        if (par == null) {
            par = new ParametriCiclo();
            par.uscita = false;
        }
        return par;
    }

    public boolean isUscita() {
        return uscita;
    }

    public void setUscita(boolean uscita) {
        this.uscita = uscita;
    }
}
