package zaldetia.dpi;

import android.content.Context;
import android.widget.Toast;

import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.log.DebugLog;

import org.json.JSONArray;

/**
 * One protective item from dpi.php with its beacon key mm ("id2/id3"), its body position and the
 * largest distance in metres at which it still counts as worn. Measured distances are averaged by
 * a DistanceCalculator.
 */
public class Dpi {

    private static final String TAG = "DPI";
    /**
     * Beacons seen in a row without this one before it counts as not detected.
     */
    private static final int MAX_NON_RILEVATO = 10;

    private int id;
    private String nome;
    private String mm;
    private String posizione;
    private double distanza;

    private DistanceCalculator distanzaMisurata = new DistanceCalculator();
    private boolean indossato = true;
    private boolean rilevato = true;
    private boolean allarmeInviato = false;
    private boolean allarmeInCorso = false;
    private int contatoreRange = 0;
    private int contatoreNonRilevato = 0;

    public Dpi(int id, String nome, String mm, String posizione, double distanza) {
        this.id = id;
        this.nome = nome;
        this.mm = mm;
        this.posizione = posizione;
        this.distanza = distanza;
    }

    public String getNome() {
        return nome;
    }

    public String getMm() {
        return mm;
    }

    public String getPosizione() {
        return posizione;
    }

    public double getDistanza() {
        return distanza;
    }

    public void addToDistanceMeasured(double d) {
        distanzaMisurata.add(d);
    }

    public double getDistanzaMisurata() {
        return distanzaMisurata.getAvg();
    }

    public boolean isDistanceValid() {
        return distanzaMisurata.isValid();
    }

    public void setIndossato() {
        indossato = true;
        if (ZaldetiaController.getInstance().dpiListener != null)
            ZaldetiaController.getInstance().dpiListener.updateUi(posizione, true);
    }

    public void setNonIndossato() {
        indossato = false;
        if (ZaldetiaController.getInstance().dpiListener != null)
            ZaldetiaController.getInstance().dpiListener.updateUi(posizione, false);
    }

    public void setRilevato(boolean rilevato) {
        this.rilevato = rilevato;
    }

    public boolean isAllarmeInviato() {
        return allarmeInviato;
    }

    public void setAllarmeInviato(boolean allarmeInviato) {
        this.allarmeInviato = allarmeInviato;
    }

    public int getContatoreRange() {
        return contatoreRange;
    }

    public void upContatoreRange() {
        contatoreRange++;
    }

    public void resetContatoreRange() {
        contatoreRange = 0;
    }

    public void resetContatoreNonRilevato() {
        contatoreNonRilevato = 0;
    }

    /**
     * After MAX_NON_RILEVATO misses a detected item is marked not detected and not worn, and the
     * alarm is sent once.
     */
    public void incrementaContatoreNonRilevato() {
        contatoreNonRilevato++;
        if (contatoreNonRilevato >= MAX_NON_RILEVATO && rilevato) {
            DebugLog.GetInstance().PrintLogD(TAG, "non rilevato: " + nome);
            setRilevato(false);
            nonIndossato(Server.context);
        }
    }

    /**
     * Same rule as DPIListAdapter.updateDistance: once the average is valid, a distance above
     * getDistanza means not worn (alarm sent once), otherwise worn.
     */
    public void updateDistance(String mm, double d, Context contesto) {
        addToDistanceMeasured(d);
        DebugLog.GetInstance().PrintLogD(TAG, mm + " dist:" + getDistanzaMisurata());

        if (isDistanceValid()) {
            if (getDistanzaMisurata() > distanza) {
                setRilevato(false);
                nonIndossato(contesto);
            } else {
                setRilevato(true);
                setAllarmeInviato(false);
                resetContatoreRange();
                if (!indossato)
                    setIndossato();
            }
        }
    }

    private void nonIndossato(final Context contesto) {
        if (!allarmeInviato && !allarmeInCorso) {
            allarmeInCorso = true;
            Server.getInstance().inviaAllarmeDPI(nome, mm, new Server.waitRequest() {
                @Override
                public void response(boolean r, JSONArray json) {
                    allarmeInCorso = false;
                    // The flag is set only on the server's "ok", so a failed send is repeated.
                    if (r) {
                        setAllarmeInviato(true);
                        if (contesto != null)
                            Toast.makeText(contesto, "Allarme inviato", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        resetContatoreRange();
        if (indossato)
            setNonIndossato();
    }
}
