/*
 * Keeps one process-wide helper around a single SQLite file placed under the app's external files
 * directory. initialize(..) must run before getInstance(), which throws until then. Each public
 * operation opens its own connection through openDatabase() and closes it with try-with-resources.
 * execSQL and execSQLWithResult run on the calling thread, while execASQL queues work on one
 * background thread. Errors are logged and swallowed, and only execSQLWithResult reports failure,
 * through the Result error flag.
 */
package it.zaldetia.gesiccontroller;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DBManager {

    static DBManager instance;
    final String DEBUG_CONTEXT = "DBManager";
    /**
     * One worker thread, so statements queued by execASQL run strictly one after another in the
     * order they were submitted.
     */
    private final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor();

    File databaseFile;
    Context context;

    /**
     * These are compared with Cursor.getType(), whose null, integer, float and string codes are 0
     * to 3, so BLOB columns (code 4) match none of them and are left out of the row Bundle.
     */
    final int TYPE_NULL = 0;
    final int TYPE_INTEGER = 1;
    final int TYPE_FLOAT = 2;
    final int TYPE_STRING = 3;

    /**
     * One Bundle per row, keyed by column name, in cursor order, plus a flag that
     * execSQLWithResult sets when the query or the open failed.
     */
    public static class Result extends ArrayList<Bundle> {
        private boolean error = false;
        public Bundle getRow(int index) {
            return this.get(index);
        }
        /**
         * Returns null when the query matched no rows, so callers reading a single record need no
         * size check.
         */
        public Bundle getFirstRowOrNull() {
            if(this.isEmpty()) {
                return null;
            }
            return this.get(0);
        }

        public void setError(boolean error){this.error = error;}
        public boolean getError() {return this.error;}
    }

    /**
     * Only builds the path external-files-dir/dbFolderName/dbName; the database file itself is
     * created lazily by openOrCreateDatabase. mkdir creates just one folder level, and a failure
     * is only logged, so the problem surfaces later when openDatabase throws.
     */
    private DBManager(final Context context, String dbFolderName, String dbName) {
        this.context = context;
        DebugLog.GetInstance().PrintLogD(DEBUG_CONTEXT, "DATABASE CREATO");

        File dbFolder = new File(context.getExternalFilesDir(null), dbFolderName);
        if (!dbFolder.exists()) {
            boolean result = dbFolder.mkdir();
            if (!result) {
                DebugLog.GetInstance().PrintLogD(DEBUG_CONTEXT, "Can't create folder: " + dbFolderName);
            }
        }
        this.databaseFile = new File(dbFolder, dbName);

    }

    /**
     * Synchronized so concurrent first calls build a single instance; later calls are ignored, so
     * the first folder and name passed win.
     */
    public synchronized static void initialize(final Context context, String dbFolderName, String dbName) {
        if(instance == null) {
            instance = new DBManager(context, dbFolderName, dbName);
        }
    }

    public static DBManager getInstance() {
        if(instance == null) {
            throw new IllegalStateException("DBManager is not initialized, call initialize(..) method first.");
        }
        return instance;
    }

    /**
     * Returns false both when the table is absent and when the lookup fails, so the two cases
     * cannot be told apart.
     */
    public boolean checkTable(String tableName) {
        boolean tableExists = false;

        try (SQLiteDatabase db = this.openDatabase()) {

            // The name is bound as a parameter; any sqlite_master row whose tbl_name matches
            // counts as existing.
            try(Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName})) {

                if (cursor.getCount() > 0) {
                    tableExists = true;
                }
            } catch (SQLException sqle) {
                DebugLog.GetInstance().PrintLogW(DEBUG_CONTEXT, "DBManager Unable to check whether " + tableName + " table exists or not:" + sqle.getMessage());
            }

        } catch (RuntimeException re) {
            re.printStackTrace();
        }

        return tableExists;
    }

    public boolean checkColumnExist(String tableName, String columnName){
        boolean columnExists = false;

        try (SQLiteDatabase db = this.openDatabase()) {

            try(Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null)) {

                // The loop stops at the first match, and names are compared case-insensitively, so
                // "ID" matches a column declared "id".
                while(cursor.moveToNext() && !columnExists){
                    int columnIndex = cursor.getColumnIndex("name");
                    if(columnIndex >= 0){
                        String name = cursor.getString(columnIndex);
                        if(columnName.equalsIgnoreCase(name)){
                            columnExists = true;
                        }
                    }
                }
            } catch (SQLException sqle) {
                DebugLog.GetInstance().PrintLogW(DEBUG_CONTEXT, "DBManager Unable to check whether " + columnName + " in " + tableName + " table exists or not:" + sqle.getMessage());
            }

        } catch (RuntimeException re) {
            re.printStackTrace();
        }

        return columnExists;
    }

    /**
     * Compares the declared type text, not SQLite affinity: "integer" matches "INTEGER", but "INT"
     * does not match a column declared "INTEGER".
     */
    public boolean checkTypeColumn(String tableName, String columnName, String type){
        boolean columnExists = false;

        try (SQLiteDatabase db = this.openDatabase()) {

            try(Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null)) {

                while(cursor.moveToNext() && !columnExists){
                    int columnIndexName = cursor.getColumnIndex("name");
                    int columnIndexType = cursor.getColumnIndex("type");
                    if(columnIndexName >= 0 && columnIndexType >= 0){
                        String name = cursor.getString(columnIndexName);
                        String typeName = cursor.getString(columnIndexType);
                        if(columnName.equalsIgnoreCase(name) && type.equalsIgnoreCase(typeName)){
                            columnExists = true;
                        }
                    }
                }
            } catch (SQLException sqle) {
                DebugLog.GetInstance().PrintLogW(DEBUG_CONTEXT, "DBManager Unable to check whether " + type + " in " + tableName + " table exists or not:" + sqle.getMessage());
            }

        } catch (RuntimeException re) {
            re.printStackTrace();
        }

        return columnExists;
    }

    public void execSQL(String query) {
        this.execSQL(query, null);
    }

    /**
     * The statement runs inside a transaction; on SQLException setTransactionSuccessful is
     * skipped, so endTransaction rolls it back and nothing is reported to the caller.
     */
    public void execSQL(String query, Object[] bindArgs) {
        try (SQLiteDatabase writableDB = this.openDatabase()) {

            if(writableDB != null) {
                writableDB.beginTransaction();
                try {
                    if (bindArgs == null) {
                        writableDB.execSQL(query);
                    } else {
                        writableDB.execSQL(query, bindArgs);
                    }
                    writableDB.setTransactionSuccessful();

                } catch (SQLException e) {
                    e.printStackTrace();
                    DebugLog.GetInstance().PrintLogW(DEBUG_CONTEXT, "DBManager Errore query: " + e.getMessage());
                } finally {
                    writableDB.endTransaction();
                }
            }
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }

    public void execASQL(String query) {
        this.execASQL(query, null);
    }

    public void execASQL(final String query, final Object[] bindArgs) {
        // Calls run one at a time on a single background thread, in submission order. The caller
        // cannot learn whether the statement succeeded.
        asyncExecutor.execute(() -> {
            // The task opens its own connection when it runs, not when execASQL is called, so it
            // sees the database state at execution time.
            try (SQLiteDatabase writableDB = openDatabase()) {

                writableDB.beginTransaction();
                try {
                    if (bindArgs == null) {
                        writableDB.execSQL(query);
                    } else {
                        writableDB.execSQL(query, bindArgs);
                    }
                    writableDB.setTransactionSuccessful();

                } catch (SQLException e) {
                    e.printStackTrace();
                    DebugLog.GetInstance().PrintLogW(DEBUG_CONTEXT, "DBManager Errore query: " + e.getMessage());
                } finally {
                    writableDB.endTransaction();
                }

            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        });
    }

    public Result execSQLWithResult(String sql) {
        return this.execSQLWithResult(sql, null);
    }

    /**
     * Row values are typed per cell, not per column: a column holding 5 in one row and 5.5 in the
     * next gives putInt then putFloat under the same key. Floats are read as float, so double
     * precision is lost.
     */
    public Result execSQLWithResult(String sql, String[] selectionArgs) {
        Result result = new Result();

        try(SQLiteDatabase db = this.openDatabase()) {
            // The transaction commits only after every row is read; if reading throws,
            // endTransaction rolls back, which matters when sql is a write statement passed
            // through rawQuery.
            db.beginTransaction();
            try(Cursor c = db.rawQuery(sql, selectionArgs)) {

                // An empty result leaves the list empty with the error flag false, unlike a failed
                // query.
                if (c.moveToFirst()) {
                    do {
                        int columnsCount = c.getColumnCount();
                        Bundle bundle = new Bundle();

                        for(int i = 0; i < columnsCount; ++i) {
                            int type = c.getType(i);
                            String columnName = c.getColumnName(i);
                            if (type == TYPE_INTEGER) {
                                bundle.putInt(columnName, c.getInt(i));
                            }
                            if (type == TYPE_FLOAT) {
                                bundle.putFloat(columnName, c.getFloat(i));
                            }
                            if (type == TYPE_STRING) {
                                bundle.putString(columnName, c.getString(i));
                            }
                            if (type == TYPE_NULL) {
                                // NULL is stored as a null String, so containsKey is true for that
                                // column while get returns null.
                                bundle.putString(columnName, null);
                            }
                        }

                        result.add(bundle);
                    } while (c.moveToNext());
                }
                db.setTransactionSuccessful();

            } catch (SQLException e) {
                e.printStackTrace();
                DebugLog.GetInstance().PrintLogW(DEBUG_CONTEXT, "DBManager Errore query: " + e.getMessage());
                // Rows read before the exception stay in the result, so callers must check
                // getError() before using them. A failure to open the database is caught further
                // down and sets the flag with no rows.
                result.setError(true);
            } finally {
                db.endTransaction();
            }


        } catch (RuntimeException re) {
            re.printStackTrace();
            result.setError(true);
        }

        return result;
    }


    /**
     * Synchronized on the instance, so foreground calls and the execASQL worker open connections
     * one at a time. Each call returns a new connection that the caller must close, which every
     * caller does with try-with-resources.
     */
    private synchronized SQLiteDatabase openDatabase() {
        try {
            SQLiteDatabase db =  context.openOrCreateDatabase(databaseFile.getAbsolutePath(), Context.MODE_PRIVATE, null);
            // Sets the prepared-statement cache of this connection to 100 entries, the largest
            // size the platform accepts.
            db.setMaxSqlCacheSize(100);
            return db;
        } catch (SQLException ex) {
            DebugLog.GetInstance().PrintLogD(DEBUG_CONTEXT, "DB exception : " + ex.getMessage());
            // Rewrapped as a plain RuntimeException so the outer catch blocks of every public
            // method handle open failures the same way.
            throw new RuntimeException("DB exception : " + ex.getMessage());
        }

    }

    public void deleteJournalFile(){
        try (SQLiteDatabase db = openDatabase()){
            try(Cursor c = db.rawQuery("PRAGMA journal_MODE=DELETE", null)) {
                DebugLog.GetInstance().PrintLogD(DEBUG_CONTEXT, "Aperto DB journal :" + c.getCount());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
