/*
 * Keeps the app's stored positions, unsent zone entry/exit calls, an event log with categories, a
 * LOG_FIDELITAS message log and one row of start/stop settings, all through static helpers that
 * call the DBManager singleton. initDatabase creates missing tables, adds or retypes columns on
 * existing ones and seeds six log categories, so it has to run before the other helpers touch
 * those tables. Unsent calls move through a STATO column: 0 means waiting, and the TOSEND cases of
 * getListaChiamateNonEffettuate claim the oldest waiting row by setting it to 1. The delete and
 * reset helpers then act on that claimed row. Query results come back as Bundles, one per row,
 * keyed by column name.
 */
package it.zaldetia.gesiccontroller;

import android.os.Bundle;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.ArrayList;

public class Database {

    /**
     * Tag passed to DebugLog for this class's debug lines.
     */
    static String TAG = "Database";
    /**
     * Selects which CHIAMATE_NON_INVIATE rows a call works on: REDIN and REDOUT match TIPO
     * 'entrata_zona_rossa' and 'uscita_zona_rossa', the TOSEND variants also claim one waiting
     * row, and ALL ignores TIPO. The delete and reset helpers handle only REDIN and REDOUT.
     */
    public enum TipoChiamate {
        REDIN, REDINTOSEND, REDOUT, REDOUTTOSEND, ALL
    }

    /**
     * Values are bound as parameters in column order. INVIATA is the flag that
     * aggiornaPosizioneInviata later sets to 1 and that getLastSendPosition filters on.
     */
    public static void insertPosition(String lat, String lon, String timestamp, String idZona, String inviata){
        String[] args = { lat, lon, timestamp, idZona, inviata};

        DBManager.getInstance().execSQL("INSERT INTO POSIZIONI(LATITUDINE,LONGITUDINE,TIMESTAMP,IDZONA,INVIATA) VALUES(?,?,?,?,?)",args );
    }

    /**
     * Each row gets an AUTOINCREMENT ID, which getLogFidelitas uses to return rows in insertion
     * order.
     */
    public static void insertLogFidelitas(String timestamp, String out, String in, String idDispositivo, String idFidelitas, String note){
        String[] args = { timestamp, out, in, idDispositivo, idFidelitas, note };
        DBManager.getInstance().execSQL("INSERT INTO LOG_FIDELITAS (TIMESTAMP,MSGOUT,MSGIN,IDDISPOSITIVO,IDFIDELITAS,NOTE) VALUES(?,?,?,?,?,?)",args );
    }

    public static ArrayList<Bundle> getLogFidelitas(){
        return DBManager.getInstance().execSQLWithResult("SELECT * FROM LOG_FIDELITAS ORDER BY ID ASC");
    }

    /**
     * Removes every row but keeps the table.
     */
    public static void delLogFidelitas(){
        DBManager.getInstance().execASQL("DELETE FROM  LOG_FIDELITAS");
    }

    /**
     * Replaces the settings as a whole. The delete runs first, so the table then holds only the
     * row inserted here, and getStartStopSettings can read row 0. The sixteen arguments map to the
     * column list by position, e.g. is1 goes to conferma1 and h1a to oraStart1.
     */
    public static void insertStartStopSettings(String en1,String en2, String is1, String is2,String h1a, String m1a, String h1b, String m1b, String h2a, String m2a, String h2b, String m2b, String sabato, String domenica, String festivo, String isAutoStartEnabled ){
        String[] args = { en1,en2,is1, is2,h1a,m1a,h1b, m1b, h2a, m2a, h2b, m2b, sabato,domenica,festivo, isAutoStartEnabled };

        DBManager.getInstance().execSQL("DELETE FROM STARTSTOPSETTINGS" );
        DBManager.getInstance().execSQL("INSERT INTO STARTSTOPSETTINGS (enableStartStop1 ,enableStartStop2 ,conferma1 ,conferma2 ,oraStart1 , minStart1 , oraStop1 , minStop1 , oraStart2 , minStart2 , oraStop2 , minStop2, sabato, domenica, festivo, isAutoStartEnabled ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",args);
    }

    /**
     * STATO comes from the caller. A row is picked by the TOSEND queries only while its STATO is
     * 0.
     */
    public static void insertChiamataNonEffettuata(String timestamp, String idZona, String lat, String lon, String type, String stato ){
        String[] args = { timestamp, idZona, lat, lon, type, stato };

        DBManager.getInstance().execSQL("INSERT INTO CHIAMATE_NON_INVIATE(TIMESTAMP,IDZONA,LATITUDINE,LONGITUDINE,TIPO,STATO) VALUES(?,?,?,?,?,?)",args );
    }

    /**
     * Returns the first settings row, which is the only one after insertStartStopSettings, or null
     * when no row has ever been saved.
     */
    public static Bundle getStartStopSettings(){
        ArrayList<Bundle> res =  DBManager.getInstance().execSQLWithResult("SELECT * FROM STARTSTOPSETTINGS");
        if(!res.isEmpty()) return res.get(0);

        return null;
    }

    /**
     * ALL, REDIN and REDOUT only read. REDINTOSEND and REDOUTTOSEND take the oldest row of their
     * TIPO with STATO 0, mark it STATO 1 with TSLASTSEND in epoch seconds, and return a list
     * holding just that row, or an empty list if nothing is waiting.
     */
    public static ArrayList<Bundle> getListaChiamateNonEffettuate(TipoChiamate tipo){
        ArrayList<Bundle> res = new ArrayList<Bundle>();
        String query = "";

        switch (tipo){
            case ALL:
                query = "SELECT * FROM CHIAMATE_NON_INVIATE ORDER BY ID ASC";
                res =  DBManager.getInstance().execSQLWithResult(query);
                break;
            case REDIN:
                query = "SELECT * FROM CHIAMATE_NON_INVIATE WHERE TIPO = 'entrata_zona_rossa' ORDER BY ID ASC";
                res =  DBManager.getInstance().execSQLWithResult(query);
                break;
            case REDINTOSEND:
                query = "SELECT * FROM CHIAMATE_NON_INVIATE WHERE TIPO = 'entrata_zona_rossa' AND STATO = 0 ORDER BY ID ASC LIMIT 0,1";
                res =  DBManager.getInstance().execSQLWithResult(query);
                if(!res.isEmpty()) {
                    // The returned Bundle was read before this UPDATE, so it still shows STATO 0.
                    // TSLASTSEND is milliseconds divided by 1000, so 12345678 ms is stored as
                    // 12345. Both values are numbers joined into the query instead of being bound.
                    query = "UPDATE CHIAMATE_NON_INVIATE SET STATO = 1, TSLASTSEND = " + (System.currentTimeMillis()/1000L) + " WHERE TIPO = 'entrata_zona_rossa' AND ID = " + res.get(0).getInt("ID");
                    DBManager.getInstance().execSQL(query);
                }
                break;
            case REDOUT:
                query = "SELECT * FROM CHIAMATE_NON_INVIATE WHERE TIPO = 'uscita_zona_rossa' ORDER BY ID ASC";
                res =  DBManager.getInstance().execSQLWithResult(query);
                break;
            case REDOUTTOSEND:
                query = "SELECT * FROM CHIAMATE_NON_INVIATE WHERE TIPO = 'uscita_zona_rossa' AND STATO = 0 ORDER BY ID ASC LIMIT 0,1";
                res =  DBManager.getInstance().execSQLWithResult(query);
                if(!res.isEmpty()) {
                    query = "UPDATE CHIAMATE_NON_INVIATE SET STATO = 1, TSLASTSEND = " + (System.currentTimeMillis()/1000L) + " WHERE TIPO = 'uscita_zona_rossa' AND ID = " + res.get(0).getInt("ID");
                    DBManager.getInstance().execSQL(query);
                }
                break;
        }

        return res;
    }

    /**
     * Deletes only claimed rows (STATO 1) that match both zone and timestamp, so a row still
     * waiting is kept. The match uses IDZONA and TIMESTAMP rather than ID, so it removes every
     * claimed row that shares both values.
     */
    public static void DeleteChiamataNonInviataByIdzonaTs(String idzona, String ts, TipoChiamate tipo){
        String query = "";

        switch (tipo){
            case REDIN:
                query = "DELETE FROM CHIAMATE_NON_INVIATE WHERE IDZONA = ? AND TIMESTAMP = ? AND TIPO = 'entrata_zona_rossa' AND STATO = 1";
                break;
            case REDOUT:
                query = "DELETE FROM CHIAMATE_NON_INVIATE WHERE IDZONA = ? AND TIMESTAMP = ? AND TIPO = 'uscita_zona_rossa' AND STATO = 1";
                break;
        }
        String[] args = { idzona, ts };
        DBManager.getInstance().execASQL(query, args);
    }

    /**
     * Sets matching rows back to STATO 0 whatever their current state, so a later TOSEND query can
     * claim them again. TSLASTSEND keeps its last value.
     */
    public static void SetToZeroChiamataNonInviataByIdzonaTs(String idzona, String ts , TipoChiamate tipo){
        String query = "";

        switch (tipo){
            case REDIN:
                query = "UPDATE CHIAMATE_NON_INVIATE SET STATO = 0 WHERE IDZONA = ? AND TIMESTAMP = ? AND TIPO = 'entrata_zona_rossa'";
                break;
            case REDOUT:
                query = "UPDATE CHIAMATE_NON_INVIATE SET STATO = 0 WHERE IDZONA = ? AND TIMESTAMP = ? AND TIPO = 'uscita_zona_rossa'";
                break;
        }
        String[] args = { idzona, ts };
        DBManager.getInstance().execASQL(query, args);
    }

    /**
     * Picks the newest position by TIMESTAMP as stored, and the higher ID wins a tie. Only rows
     * with ID above 0 are considered.
     */
    public static Bundle getUltimaPosizione(){
        String query = "SELECT * FROM POSIZIONI WHERE ID > 0 ORDER BY TIMESTAMP DESC, ID DESC LIMIT 0,1 ";

        DBManager.Result res = DBManager.getInstance().execSQLWithResult(query);
        DebugLog.GetInstance().PrintLogD(TAG, "ULTIMA POS DA DB: " + res );
        return res.getFirstRowOrNull();
    }

    /**
     * Upper bound on rows kept in POSIZIONI by deleteSurplusPositions.
     */
    static final int MAX_LOCATION_ROWS = 20;
    /**
     * Counts the rows first and deletes only when the count is above MAX_LOCATION_ROWS, so a table
     * within the cap costs a single query.
     */
    public static void deleteSurplusPositions(){
        String query = "SELECT COUNT(*) AS OCCORRENZE FROM POSIZIONI";

        DBManager.Result res = DBManager.getInstance().execSQLWithResult(query);
        if(!res.isEmpty()){
            int num = res.get(0).getInt("OCCORRENZE");

            DebugLog.GetInstance().PrintLogD(TAG, "NUMERO POSIZIONI: " + num);
            // CAST makes the order numeric, since TIMESTAMP is stored as TEXT. A text sort would
            // put '999' after '1000'. The LIMIT is num - MAX_LOCATION_ROWS, so with 25 rows, 5 are
            // deleted and the newest 20 remain.
            if(num > MAX_LOCATION_ROWS){
                query = "DELETE FROM POSIZIONI\n" +
                "WHERE ID IN (\n" +
                "    SELECT ID \n" +
                "    FROM POSIZIONI\n" +
                "    ORDER BY CAST(TIMESTAMP AS INTEGER) ASC\n" +
                "    LIMIT " + (num - MAX_LOCATION_ROWS) + ")";

                DBManager.getInstance().execASQL(query);
            }
        }
    }

    /**
     * Returns the latest row flagged as sent, chosen by highest ID and not by TIMESTAMP as in
     * getUltimaPosizione.
     */
    public static Bundle getLastSendPosition(){
        String query = "SELECT * FROM POSIZIONI WHERE INVIATA = 1 ORDER BY ID DESC, ID LIMIT 0,1 ";
        return DBManager.getInstance().execSQLWithResult(query).getFirstRowOrNull();
    }

    /**
     * An id of "0" is skipped and no row is updated. A null id throws NullPointerException at
     * equals.
     */
    public static void aggiornaPosizioneInviata(String id){
        if(!id.equals("0")){
            String query =  "UPDATE POSIZIONI SET INVIATA = 1 WHERE ID = ?" ;
            String[] args = { id };
            DBManager.getInstance().execASQL(query, args);
        }
    }

    public static boolean checkCategoria(String idCategoria){
        // Each single quote is doubled so the value stays inside one SQL string literal, e.g. O'B
        // becomes 'O''B'.
        String query = "SELECT ID_CATEGORIA FROM LOG_CATEGORIA WHERE ID_CATEGORIA='" + idCategoria.replace("'", "''") + "' ";
        // True when at least one LOG_CATEGORIA row has this ID. The table has no key, which is why
        // initDatabase checks before each insert.
        return !DBManager.getInstance().execSQLWithResult(query).isEmpty();
    }

    public static ArrayList<Bundle> getAllLogEventFromVersion(String version){
        // parseInt throws NumberFormatException for a non-numeric version. Only rows with
        // VERSIONE_LOG strictly above it come back, so passing "3" skips versions up to 3.
        String query = "SELECT * FROM LOG WHERE VERSIONE_LOG > " + Integer.parseInt(version) + " ORDER BY ID ASC";
        return DBManager.getInstance().execSQLWithResult(query);
    }

    public static ArrayList<Bundle> getAllLogEvent(){
        String query = "SELECT * FROM LOG  ORDER BY ID ASC";
        return DBManager.getInstance().execSQLWithResult(query);
    }

    public static void insertCategoria(String idCategoria, String nome){
        String[] args = { idCategoria, nome };
        DBManager.getInstance().execSQL("INSERT INTO LOG_CATEGORIA(ID_CATEGORIA,NOME) VALUES(?,?)",args);
    }

    /**
     * initDatabase also uses this to copy rows into the rebuilt LOG table. versioneLog arrives as
     * text and is bound as a parameter.
     */
    public static void insertLog(String categoria, String evento, String timestamp, String versioneLog){
        String[] args = { categoria, evento, timestamp, versioneLog };
        DBManager.getInstance().execASQL("INSERT INTO LOG(CATEGORIA,EVENTO,TIMESTAMP,VERSIONE_LOG) VALUES(?,?,?,?)",args);
    }

     public static void deleteAllLog(){
        DBManager.getInstance().execSQL("DELETE FROM LOG");
     }

     public static void deleteAllPosition(){
        DBManager.getInstance().execSQL("DELETE FROM POSIZIONI");
    }
    public static void deleteNotSendingCall(){
        DBManager.getInstance().execSQL("DELETE FROM CHIAMATE_NON_INVIATE");
    }
    /**
     * Each step is guarded by a table, column, type or category check, so running it on a database
     * that is already up to date only writes debug lines.
     */
    public static void initDatabase(){
        if(!DBManager.getInstance().checkTable("POSIZIONI")){
            DBManager.getInstance().execSQL("CREATE TABLE POSIZIONI( ID INTEGER PRIMARY KEY AUTOINCREMENT,LATITUDINE TEXT,LONGITUDINE TEXT, TIMESTAMP TEXT, IDZONA TEXT, INVIATA TEXT) ");
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella posizioni creata ");
        }else {
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella posizioni esistente ");
            // Older POSIZIONI tables gain INVIATA here. Existing rows get NULL in it, so they
            // never match INVIATA = 1 in getLastSendPosition.
            if( !DBManager.getInstance().checkColumnExist("POSIZIONI","INVIATA") ){
                DBManager.getInstance().execSQL("ALTER TABLE POSIZIONI ADD COLUMN INVIATA TEXT");
                DebugLog.GetInstance().PrintLogD(TAG, "colonna posizione inviata aggiunta");
            }else DebugLog.GetInstance().PrintLogD(TAG, "colonna posizione inviata gia presente");
        }

        if(!DBManager.getInstance().checkTable("CHIAMATE_NON_INVIATE")){
            DBManager.getInstance().execSQL("CREATE TABLE CHIAMATE_NON_INVIATE( ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, IDZONA TEXT, LATITUDINE TEXT, LONGITUDINE TEXT, TIPO TEXT, STATO TEXT,TSLASTSEND TEXT,  ALTRO1 TEXT, ALTRO2 TEXT) ");
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella chiamate non inviate creata ");
        }else {
            if( !DBManager.getInstance().checkColumnExist("CHIAMATE_NON_INVIATE","STATO") ){
                // Existing rows take the default 0 and so count as waiting, which lets the TOSEND
                // queries pick up calls stored before the column existed.
                DBManager.getInstance().execSQL("ALTER TABLE CHIAMATE_NON_INVIATE ADD COLUMN STATO TEXT DEFAULT 0 ");
                DebugLog.GetInstance().PrintLogD(TAG, "colonna STATO aggiunta");
                if( !DBManager.getInstance().checkColumnExist("CHIAMATE_NON_INVIATE","TSLASTSEND") )
                    DBManager.getInstance().execSQL("ALTER TABLE CHIAMATE_NON_INVIATE ADD COLUMN TSLASTSEND TEXT");
            }else{
                // TSLASTSEND is checked in both branches, so a table lacking both gains
                // TSLASTSEND in the same call.
                if( !DBManager.getInstance().checkColumnExist("CHIAMATE_NON_INVIATE","TSLASTSEND") ){
                    DBManager.getInstance().execSQL("ALTER TABLE CHIAMATE_NON_INVIATE ADD COLUMN TSLASTSEND TEXT");
                    DebugLog.GetInstance().PrintLogD(TAG, "colonna TSLASTSEND aggiunta");
                }else DebugLog.GetInstance().PrintLogD(TAG, "Tabella chiamate_non_inviate esistente");
            }
        }

        if(!DBManager.getInstance().checkTable("LOG_FIDELITAS")){
            DBManager.getInstance().execSQL("CREATE TABLE LOG_FIDELITAS( ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT,  MSGOUT TEXT, MSGIN TEXT, IDDISPOSITIVO TEXT, IDFIDELITAS TEXT, NOTE TEXT) ");
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella LOG_FIDELITAS creata ");
        }else DebugLog.GetInstance().PrintLogD(TAG, "Tabella LOG_FIDELITAS esistente");

        if(!DBManager.getInstance().checkTable("LOG")){
            DBManager.getInstance().execSQL("CREATE TABLE LOG( ID INTEGER PRIMARY KEY AUTOINCREMENT,CATEGORIA TEXT,EVENTO TEXT,TIMESTAMP TEXT,VERSIONE_LOG INTEGER) ");
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella log creata ");
        }else {
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella log esistente ");
            if( !DBManager.getInstance().checkColumnExist("LOG","VERSIONE_LOG") ){
                DBManager.getInstance().execSQL("ALTER TABLE LOG ADD COLUMN VERSIONE_LOG INTEGER");
                DebugLog.GetInstance().PrintLogD(TAG, "colonna versione log aggiunta");
            }
            else {
                DebugLog.GetInstance().PrintLogD(TAG, "colonna versione log gia presente");
                // A VERSIONE_LOG column of another type is rebuilt as INTEGER. The old table is
                // renamed first to free the name LOG, a new LOG is created, rows are copied
                // through insertLog in ID order, and then the copy is dropped. IDs are assigned
                // again on insert, so they can differ from the old ones, but the order stays the
                // same.
                if(!DBManager.getInstance().checkTypeColumn("LOG", "VERSIONE_LOG", "INTEGER")){
                    DBManager.getInstance().execSQL("ALTER TABLE LOG RENAME TO LOG_TMP");
                    DBManager.getInstance().execSQL("CREATE TABLE LOG( ID INTEGER PRIMARY KEY AUTOINCREMENT,CATEGORIA TEXT,EVENTO TEXT,TIMESTAMP TEXT,VERSIONE_LOG INTEGER) ");
                    ArrayList<Bundle> res =  DBManager.getInstance().execSQLWithResult("SELECT * FROM LOG_TMP ORDER BY ID ASC");
                    for(Bundle b : res)
                        insertLog(b.getString("CATEGORIA"), b.getString("EVENTO"), b.getString("TIMESTAMP"), b.getString("VERSIONE_LOG"));

                    DBManager.getInstance().execSQL("DROP TABLE LOG_TMP");
                    DebugLog.GetInstance().PrintLogD(TAG, "colonna versione log cambiata in integer");
                } else  DebugLog.GetInstance().PrintLogD(TAG, "colonna versione log già cambiata");
            }
        }

        if(!DBManager.getInstance().checkTable("LOG_CATEGORIA")){
            DBManager.getInstance().execSQL("CREATE TABLE LOG_CATEGORIA( ID_CATEGORIA TEXT,NOME TEXT) ");
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella log_categoria creata ");
        }else {
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella log_categoria esistente ");
        }

        if(!DBManager.getInstance().checkTable("STARTSTOPSETTINGS")){
            DBManager.getInstance().execSQL("CREATE TABLE STARTSTOPSETTINGS(enableStartStop1 TEXT, enableStartStop2 TEXT,conferma1 TEXT, conferma2 TEXT, oraStart1 TEXT, minStart1 TEXT, oraStop1 TEXT, minStop1 TEXT, oraStart2 TEXT, minStart2 TEXT, oraStop2 TEXT, minStop2 TEXT, sabato TEXT, domenica TEXT, festivo TEXT, isAutoStartEnabled TEXT)");
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella STARTSTOPSETTINGS creata ");
        }else {
            DebugLog.GetInstance().PrintLogD(TAG, "Tabella STARTSTOPSETTINGS esistente ");
            if( !DBManager.getInstance().checkColumnExist("STARTSTOPSETTINGS","festivo") ){
                DBManager.getInstance().execSQL("ALTER TABLE STARTSTOPSETTINGS ADD COLUMN festivo TEXT");
                // Rows that existed before the column get '0' instead of NULL. The
                // isAutoStartEnabled step below does the same with '1'.
                DBManager.getInstance().execSQL("UPDATE STARTSTOPSETTINGS  SET festivo = '0'");
                DebugLog.GetInstance().PrintLogD(TAG, "colonna festivo aggiunta");
            }
            else DebugLog.GetInstance().PrintLogD(TAG, "colonna festivo gia presente");
            if( !DBManager.getInstance().checkColumnExist("STARTSTOPSETTINGS","isAutoStartEnabled") ){
                    DBManager.getInstance().execSQL("ALTER TABLE STARTSTOPSETTINGS ADD COLUMN isAutoStartEnabled TEXT");
                    DBManager.getInstance().execSQL("UPDATE STARTSTOPSETTINGS  SET isAutoStartEnabled = '1'");
                    DebugLog.GetInstance().PrintLogD(TAG, "colonna isAutoStartEnabled aggiunta");
            }
            else DebugLog.GetInstance().PrintLogD(TAG, "colonna isAutoStartEnabled gia presente");
        }

        // Seeds six fixed categories. Each one is inserted only if its ID is missing, so repeated
        // runs add no duplicates.
        if(!checkCategoria("1")){
            insertCategoria("1","allarmi");
            DebugLog.GetInstance().PrintLogD(TAG, "Creata categoria : allarmi");
        }
        if(!checkCategoria("2")){
            insertCategoria("2","stati app");
            DebugLog.GetInstance().PrintLogD(TAG, "Creata categoria : stati app");
        }
        if(!checkCategoria("3")){
            insertCategoria("3","zone");
            DebugLog.GetInstance().PrintLogD(TAG, "Creata categoria : zone");
        }
        if(!checkCategoria("4")){
            insertCategoria("4","notifiche");
            DebugLog.GetInstance().PrintLogD(TAG, "Creata categoria : notifiche");
        }
        if(!checkCategoria("5")){
            insertCategoria("5","debug");
            DebugLog.GetInstance().PrintLogD(TAG, "Creata categoria : debug");
        }
        if(!checkCategoria("6")){
            insertCategoria("6","varie");
            DebugLog.GetInstance().PrintLogD(TAG, "Creata categoria : varie");
        }
    }
}
