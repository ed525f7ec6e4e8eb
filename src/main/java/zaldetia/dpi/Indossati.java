/*
 * Keeps one process-wide list of tracked Dpi objects, which the service fills and reads on every
 * ranging callback. getLista hands out the live list, so changes made by callers, including
 * counter updates, are seen everywhere.
 */
package zaldetia.dpi;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;

public class Indossati {

    private static final String TAG = "Indossati";
    private static Indossati ourInstance = new Indossati();

    private  ArrayList<Dpi> lista;

    public static Indossati getInstance() {
        return ourInstance;
    }

    private Indossati() {
        this.lista = new ArrayList<Dpi>();
    }


    /**
     * Removes every entry with this name, through the iterator so the removal does not break the
     * loop. The log line is written even when nothing matched.
     */
    public void removeByName(String nome)
    {
        Iterator it = this.lista.iterator();
        while(it.hasNext())
        {
            Dpi temp = (Dpi)it.next();
            if (temp.getNome().equals(nome))
            {
                it.remove();
            }
        }
        DebugLog.GetInstance().PrintLogD(TAG,"rimosso oggetto: "+nome);
    }

    public void addDpi(Dpi d)
    {
        this.lista.add(d);
        DebugLog.GetInstance().PrintLogD(TAG,"aggiunto oggetto: "+d.getNome());
    }

    public ArrayList<Dpi> getTesta(){
        ArrayList<Dpi> testa = new ArrayList<>();

        return testa;
    }

    public ArrayList<Dpi> getLista(){
        return this.lista;
    }


    public ArrayList<String> getMms()
    {
        ArrayList<String> mms = new ArrayList<>();
        return mms;
    }

    /**
     * Returns the configured limit of the last entry with this minmax, or 0 when none matches.
     */
    public double getDistanceByMinMax(String mm){
        double distanza=0;
        for(Dpi d:this.lista){
            if (d.getMm().equals(mm)){
                distanza=d.getDistanza();
                DebugLog.GetInstance().PrintLogD(TAG,"DISTANCE: "+distanza);
            }

        }
        return distanza;
    }



}
