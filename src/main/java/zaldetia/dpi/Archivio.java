/*
 * Keeps one shared holder of the app's SharedPreferences and reads and writes the user and device
 * ids stored in them. settaPrefs must run before any id getter or setter, because those
 * dereference the prefs field and throw NullPointerException while it is null.
 */
package zaldetia.dpi;

import android.content.SharedPreferences;

public class Archivio {
    private static final String TAG = "Archivio";
    private Costanti c = new Costanti();

    private SharedPreferences prefs;
    private static Archivio ourInstance = new Archivio();

    public static Archivio getInstance() {
        return ourInstance;
    }

    private Archivio() {
    }

    public Costanti getCostanti(){
        return this.c;
    }

    public void settaPrefs(SharedPreferences pr) {
        this.prefs = pr;
    }

    public SharedPreferences getPrefs() {
        return this.prefs;
    }
    /**
     * commit writes synchronously, and a key that was never written reads back as 0.
     */
    public void setIDUtente(int id){
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putInt("idutente",id);
        ed.commit();
        System.gc();
    }

    public int getIdUtente(){
        return this.prefs.getInt("idutente",0);
    }

    public void setIDDispositivo(int id){
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putInt("iddispositivo",id);
        ed.commit();
        System.gc();
    }

    public int getIdDispositvo(){
        return this.prefs.getInt("iddispositivo",0);
    }
}
