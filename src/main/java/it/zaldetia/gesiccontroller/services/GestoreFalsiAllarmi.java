package it.zaldetia.gesiccontroller.services;

/**
 * Single shared list of alarms walked with one cursor. Inserting appends at the end, and removing
 * and reading act at the cursor.
 */
public class GestoreFalsiAllarmi {

    // Puntatore utilizzato per la trasversalità tra i vari elementi presenti in elencoAllarmi
    int puntatore;

    Allarme[]elencoAllarmi;

    static GestoreFalsiAllarmi instance;

    // Il metodo restituisce l'oggetto GestoreFalsiAllarmi in maniera statica, viene creata la lista elencoAllarmi (se non esistente)
    public static GestoreFalsiAllarmi getInstance(){
        if(instance==null){
            instance = new GestoreFalsiAllarmi();
            instance.puntatore = 0;
            instance.elencoAllarmi = new Allarme[0];
        }

        return instance;
    }

    /**
     * Metodo per l'inserimento di un nuovo allarme nella lista
     */
    public void InserisciAllarme() {
        // Recupero il tempo corrente ed eseguo l'aggiunta dell'allarme in lista

        String tempoCorrente = Long.valueOf(System.currentTimeMillis()/1000).toString();

        //Aumento dello spazio in elencoAllarmi
        Allarme[] elemento;
        // The array grows by exactly one per insert. For example, 3 alarms give length 4, with the
        // new alarm at index 3.
        if(elencoAllarmi.length==0)
            elencoAllarmi = new Allarme[1];
        else {
            elemento = new Allarme[elencoAllarmi.length+1];
            System.arraycopy(elencoAllarmi, 0, elemento, 0, elencoAllarmi.length);

            elencoAllarmi = new Allarme[elencoAllarmi.length+1];
            System.arraycopy(elemento, 0, elencoAllarmi, 0, elencoAllarmi.length - 1);
        }

        // inserimento nella sezione corrente
        elencoAllarmi[elencoAllarmi.length-1] = new Allarme();
        elencoAllarmi[elencoAllarmi.length-1].dataInvio = tempoCorrente;
        elencoAllarmi[elencoAllarmi.length-1].presoInCarico = false;
    }

    /**
     *  Metodo per riportare il puntatore all'inizio della lista
     * @return int restituisce la posizione corrente in lista
     */
    public int PosInizio() {
        puntatore = 0;

        //Ritorna
        // -1  se non c'è niente
        // 0 se la lista contiene allarmi
        if(elencoAllarmi.length==0)
            return -1;
        else
            return 0;
    }

    /**
     * Metodo per avanzare il puntatore al prossimo allarme in lista
     * @return int restituisce la posizione successiva in lista
     */
    public int Successivo(){
        // Ritorna il successivo in lista

        //Ritorna
        // -1  se la lista è vuota o finita
        // altrimenti la nuova posizione del puntatore
        if(elencoAllarmi.length==0 || puntatore>=elencoAllarmi.length-1)
            return -1;
        else
            puntatore++;
            return puntatore;
    }

    /**
     * Metodo per la rimozione dell'allarme dalla lista
     */
    public void RimuoviAllarme(){

        // Removes the alarm at the cursor, moving the cursor back only if it was on the last alarm. For example, [A,B,C] with
        // cursor 1 becomes [A,C], and the cursor now refers to C.
        if(elencoAllarmi.length == 0)
            return;

        Allarme[] elemento = new Allarme[elencoAllarmi.length-1];
        System.arraycopy(elencoAllarmi, 0, elemento, 0, puntatore);
        if(puntatore<(elencoAllarmi.length-1))
            System.arraycopy(elencoAllarmi, puntatore+1, elemento, puntatore, elencoAllarmi.length - (puntatore + 1));

        elencoAllarmi = new Allarme[elemento.length];
        System.arraycopy(elemento, 0, elencoAllarmi, 0, elencoAllarmi.length);
        if(puntatore >= elencoAllarmi.length && puntatore > 0)
            puntatore--;
    }


    /**
     *  Leggi l'allarme alla posizione del puntatore
     * @return l'allarme corrente, null se la lista è vuota
     */
    public Allarme LeggiAllarme(){
        // Reads at the cursor without moving it.
        if(elencoAllarmi.length==0)
            return null;

        return elencoAllarmi[puntatore];
    }


    /**
     * Si prende l'allarme in carico
     */
    public void PrendiInCarico(boolean valore){
        if(elencoAllarmi.length==0)
            return;

        // Swaps in a new object, so an Allarme already returned by LeggiAllarme keeps its old
        // flag.
        Allarme val = new Allarme();
        val.dataInvio = elencoAllarmi[puntatore].dataInvio;
        val.presoInCarico = valore;

        elencoAllarmi[puntatore] = val;
    }
}
