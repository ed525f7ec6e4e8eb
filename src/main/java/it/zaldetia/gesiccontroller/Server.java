/*
 * Carries the app's exchanges with its backend over the loopj HTTP client. A method reads the
 * stored ids from Archivio.leggiImpostazioni, fills a RequestParams form, posts it and handles the
 * text reply in an anonymous TextHttpResponseHandler; getHolidays alone uses GET. Replies the app
 * needs are parsed with org.json and then written to Archivio or Database, announced by broadcast,
 * or handed to a WaitResponse, waitRequest, waitUpdateZone, OfflineInterface or GestioneZona
 * callback, while the rest are only logged. When a sincrona or synchronous flag is true, a
 * SyncHttpClient is built instead, so the request runs on the calling thread and its callback has
 * finished by the time post returns. The idutente, iddispositivo, idsessione and tipooperazione
 * fields are shared by all calls on an instance and are overwritten by the methods that send them.
 */
package it.zaldetia.gesiccontroller;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.alarm.UpdateStartStopService;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;
import it.zaldetia.gesiccontroller.monitor.PositionState;
import it.zaldetia.gesiccontroller.services.GestoreFalsiAllarmi;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************
 * Class: Server.java
 * Scope : gestione comunicazione con il server
 *****************************************************************************/
public final class Server {

    final String LOGTAG = "SERVER_CLASS";
    Archivio archivio;
    GestioneZona interfacciaZona;

    /**
     * Passed as the timeout argument of setMaxRetriesAndTimeout, which takes milliseconds, so
     * 160000 means 160 seconds. Methods that never call setMaxRetriesAndTimeout keep the library's
     * own defaults instead.
     */
    final int CONNECTION_TIMEOUT = 160000;
    // Variabili globali per  la gestione server
    String idutente = "";
    /**
     * Keeps this default only until one of the stato senders copies the session id from Archivio.
     * salvaImpostazioneDispositivo sends an empty idsessione literal and never reads this field.
     */
    String idsessione = "0000000000000000";
    /**
     * Overwritten from Archivio by the three stato senders before they test it to decide whether
     * dataInvioFB is attached. The default "00" matches none of the codes they test ("11", "13",
     * "21", "22"), so it would always send the "---" placeholder.
     */
    String tipooperazione = "00";
    /**
     * Most methods overwrite idutente and iddispositivo from the stored settings before building
     * their form. If that read throws JSONException, the value left by the previous call, or the
     * initial empty string, is sent instead.
     */
    String iddispositivo = "";

    /**
     * Listener that only aggiornaZone notifies, after it has saved a successful zone download. It
     * receives the list that Archivio returns once the save is done, not the raw reply.
     */
    public interface GestioneZona {
        void onAggiornamentoZoneNumeri(ArrayList<Zona> zone);
    }

    /**
     * Creates the shared instance lazily on the first call and returns that same object on every
     * later call.
     */
    public static Server getInstance() {
        if (instance == null) {
            instance = new Server();
        }
        return instance;
    }

    static Server instance;

    /**
     * Binds the instance to the Archivio singleton. Archivio is where the stored ids are read and
     * where downloaded zones, numbers, settings and log versions are written.
     */
    public Server() {
        archivio = Archivio.getInstance();
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one. Passing null switches
     * the callback off, because aggiornaZone checks for null before notifying.
     */
    public void settaInterfaccia(GestioneZona impl) {
        interfacciaZona = impl;
    }

    /**
     * Posts an alert email request with the subject as oggetto and the body as testo. The reply is
     * only logged, and nothing reaches the caller either way.
     */
    public void inviaEmailAvviso(String soggetto, String messaggio) {
        // A null or empty subject or body stops the method here without any request. For example,
        // the arguments ("Avviso", "") only write the error line to the debug log.
        if (soggetto == null
                || soggetto.isEmpty()
                || messaggio == null
                || messaggio.isEmpty()) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE, soggetto o messaggio email vuoti");
            return;
        }
        // The constructor arguments are the library's fixNoHttpResponseException switch, then the
        // HTTP port and the HTTPS port. Every client built in this class, asynchronous or
        // synchronous, uses the same three values.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("oggetto", soggetto);
        params.put("testo", messaggio);
        client.post(Costanti.url("https://www.server.example/APP/invio_email.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SUCCESS " + res);
            }
        });
    }

    /**
     * Posts the sent and received messages, the note and the caller's timestamp under two ids
     * supplied by the caller. Unlike most methods here it reads no stored settings and leaves the
     * shared id fields untouched. The reply is only logged.
     */
    public void inviaLogFidelitas(String dataInvio,String messaggioInviato,String messaggioRicevuto,String idDispositivoFidelitas,String idFidelitas,String note) {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("iddispositivo", idDispositivoFidelitas);
        params.put("idfidelitas", idFidelitas);
        params.put("msgsent", messaggioInviato);
        params.put("msgreceived", messaggioRicevuto);
        params.put("note", note);
        params.put("timestamp", dataInvio);
        client.post(Costanti.url("https://www.server.example/APP/save_log_fidelitas.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SUCCESS " + res);
            }
        });
    }

    /**
     * Reports an evacuation alarm for the zone id that PositionState.getIdZonaEscape returns,
     * tagged with tipoSegnalazione 0. segnalaAllarme posts to the same endpoint with 1, so that
     * field is the only thing telling the two requests apart.
     */
    public void segnalaAllarmeEvacuazione() {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            iddispositivo = impostazioni.getString("iddispositivo");
            idutente = impostazioni.getString("idutente");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The client is built before the zone check, so an empty zone id leaves it unused.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        // An empty zone id means no request is made, and nothing is written to Log_event. The
        // value must not be null, because isEmpty is called on it directly.
        String currentWindow = PositionState.getIdZonaEscape();
        if (!currentWindow.isEmpty()) {
            // Invio messaggio al server solo se esiste un idzona valido
            int tipoSegnalazione = 0;
            RequestParams params = new RequestParams();
            params.put("idzona", currentWindow);
            params.put("iddispositivo", iddispositivo);
            params.put("idutente", idutente);
            params.put("tipoSegnalazione", tipoSegnalazione);

            client.post(Costanti.url("https://www.server.example/APP/allarme_evacuazione.php"), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                    // Failures go to the persistent Log_event as well as the debug log, with the
                    // error body appended. That body is the text "null" when the response carried
                    // none.
                    Log_event.getInstance().insertLogEvent("Failure invio allarme evacuazione, errore: " + res);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "SUCCESS " + res);
                    try {
                        JSONObject risposta = new JSONObject(res);
                        String stato = risposta.getString("stato");
                        // Only stato "ok" is recorded as completed. Any other stato is silent, and
                        // a reply without stato, or one that is not JSON, ends in the catch and is
                        // only printed.
                        if (stato.equals("ok")) {
                            Log_event.getInstance().insertLogEvent("Invio allarme evacuazione completato.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same request as segnalaAllarmeEvacuazione, with its own log texts, but tagged with
     * tipoSegnalazione 1. An empty escape zone id again means nothing is sent at all.
     */
    public void segnalaAllarme() {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            iddispositivo = impostazioni.getString("iddispositivo");
            idutente = impostazioni.getString("idutente");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        String currentWindow = PositionState.getIdZonaEscape();
        if (!currentWindow.isEmpty()) {
            // Invio messaggio al server solo se esiste un idzona valido
            int tipoSegnalazione = 1;
            RequestParams params = new RequestParams();
            params.put("idzona", currentWindow);
            params.put("iddispositivo", iddispositivo);
            params.put("idutente", idutente);
            params.put("tipoSegnalazione", tipoSegnalazione);

            client.post(Costanti.url("https://www.server.example/APP/allarme_evacuazione.php"), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                    Log_event.getInstance().insertLogEvent("Failure invio segnalazione allarme, errore: " + res);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "SUCCESS " + res);
                    try {
                        JSONObject risposta = new JSONObject(res);
                        String stato = risposta.getString("stato");
                        if (stato.equals("ok")) {
                            Log_event.getInstance().insertLogEvent("Invio segnalazione allarme completato.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * These parameters shadow the fields, so the shared idutente and iddispositivo are neither
     * read nor changed here. The form keys are utente and dispositivo, and the liberatoria string
     * travels under timestamp.
     */
    public void aggiornaLiberatoria(String idutente,
                                    String iddispositivo,
                                    String liberatoria) {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("utente", idutente);
        params.put("dispositivo", iddispositivo);
        params.put("timestamp", liberatoria);
        client.post(Costanti.url("https://www.server.example/APP/update_liberatoria.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SUCCESS " + res);
            }
        });
    }


    // Invia lista referenti al server
    public void aggiornaReferenti(JSONArray referenti, final WaitResponse interfaccia) {
        // Sends the whole referenti array as one form field holding its JSON text, together with
        // the stored ids. Whatever happens, the caller gets exactly one callback, always with an
        // empty string instead of the server text.
        String lista = referenti.toString();
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            iddispositivo = impostazioni.getString("iddispositivo");
            idutente = impostazioni.getString("idutente");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("referenti", lista);
        params.put("iddispositivo", iddispositivo);
        params.put("idutente", idutente);
        client.post(Costanti.url("https://www.server.example/APP/update_referenti.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                Log_event.getInstance().insertLogEvent("Failure aggiornamento referenti, errore: " + res);

                // A transport or HTTP error reaches the caller as responseFailure(""). The error
                // body goes only to the logs.
                interfaccia.responseFailure("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SUCCESS " + res);
                try {
                    JSONObject risposta = new JSONObject(res);
                    String stato = risposta.getString("stato");
                    // Stato "ok" calls responseSuccess. Any other stato, or a reply that is not
                    // JSON, calls responseFailure.
                    if (stato.equals("ok")) {
                        Log_event.getInstance().insertLogEvent("Aggiornamento referenti completato.");
                        interfaccia.responseSuccess("");
                    } else {
                        // getString throws when messaggio is missing, which jumps to the catch
                        // before the responseFailure on the next line runs. The catch then calls
                        // responseFailure itself, so the caller still receives only one callback.
                        Log_event.getInstance().insertLogEvent("Errore aggiornamento referenti, messaggio: " + risposta.getString("messaggio"));
                        interfaccia.responseFailure("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    interfaccia.responseFailure("");
                }
            }
        });
    }

    // Scarica le festività pubbliche e notifica l'esito con un broadcast
    public void getHolidays(int year, String isoCode) {
        // Fetches public holidays from a public holidays web API and stores them. Every outcome
        // ends with the same "publicholidays" broadcast, so listeners learn that the request
        // finished whether it worked or not.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // year and isoCode become the last two path segments, year first. No encoding is applied,
        // so isoCode must already be a valid path segment.
        final String url = Costanti.url("https://date.nager.at/api/v3/publicholidays/") + year + "/" + isoCode;
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                // On failure an empty array is saved through salvaPublicHolidays, and the
                // broadcast below is still sent. Receivers therefore cannot tell a failed request
                // from a year with no holidays.
                archivio.salvaPublicHolidays(new JSONArray());
                try {
                    // The broadcast needs a Context, and the only one used here comes from the
                    // main service. When that service is null, no broadcast is sent.
                    if (ZaldetiaController.getInstance().getMainService() != null) {
                        Context c = ZaldetiaController.getInstance().getMainService().getContext();
                        // setPackage limits delivery to receivers in this app. The url extra tells
                        // the receiver which year and country request has finished.
                        Intent intent = new Intent("publicholidays");
                        intent.setPackage(c.getPackageName());
                        intent.putExtra("url", url);
                        c.sendBroadcast(intent);
                    }
                } catch (RuntimeException e) {
                    // A runtime error while building or sending the broadcast is printed and
                    // swallowed, so it never escapes the HTTP callback.
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SUCCESS " + res);
                try {
                    // The body must be a top-level JSON array. Any other body, or a runtime error
                    // while storing, leads to an empty array being saved instead.
                    JSONArray holidays = new JSONArray(res);
                    archivio.salvaPublicHolidays(holidays);
                } catch (JSONException | RuntimeException exception) {
                    exception.printStackTrace();
                    archivio.salvaPublicHolidays(new JSONArray());
                } finally {
                    // Running inside finally, the broadcast follows whichever save happened in the
                    // try or catch above.
                    try {
                        if (ZaldetiaController.getInstance().getMainService() != null) {
                            Context c = ZaldetiaController.getInstance().getMainService().getContext();
                            Intent intent = new Intent("publicholidays");
                            intent.setPackage(c.getPackageName());
                            intent.putExtra("url", url);
                            c.sendBroadcast(intent);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts a timbratura record with the caller's position, zone, type and entry id, plus the
     * stored ids. The raw reply text goes to the caller without parsing. On failure the caller
     * receives the error body, which may be null.
     */
    public void timbratura(String latitude, String longitude, String timestamp, Zona zona, String tipotimbratura,
                           long identrata, final WaitResponse interfaccia) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            // idutente is read first, so if that lookup throws, iddispositivo is not refreshed
            // either and keeps its previous value.
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestamp", timestamp);
        params.put("latitudine", latitude);
        params.put("longitudine", longitude);
        // zona must not be null. Its id, name and type are sent as three separate fields.
        params.put("idzona", zona.getId());
        params.put("nomezona", zona.getNome());
        params.put("tipozona", zona.getTipo());
        params.put("tipotimbratura", tipotimbratura);
        params.put("identrata", identrata);
        // This log line prints a fixed text and the parameters, not the address actually produced
        // by Costanti.url.
        DebugLog.GetInstance().PrintLogD(LOGTAG, "URL: https://www.server.example/APP/timbratura.php" );
        DebugLog.GetInstance().PrintLogD(LOGTAG, "PARAM"+params );
        client.post(Costanti.url("https://www.server.example/APP/timbratura.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                interfaccia.responseFailure(res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Invio timbratura " + res );
                interfaccia.responseSuccess(res);
            }
        });
    }

    /**
     * Posts the given zone id with the caller's entry id, sent under the key idIngressoSede, and
     * the stored ids. The reply text goes to the caller unparsed, and a failure passes the error
     * body.
     */
    public void InviaZonaSede(String idzona,
                              int idEntrataSede,
                           final WaitResponse interfaccia) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("idzona", idzona);
        params.put("idIngressoSede",idEntrataSede);
        client.post(Costanti.url("https://www.server.example/APP/dispositivo_in_sede.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                interfaccia.responseFailure(res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Invio in sede " + res );
                interfaccia.responseSuccess(res);
            }
        });
    }

    /**
     * Posts only the two stored ids. The reply text goes unparsed to responseSuccess, and a
     * failure passes the error body to responseFailure.
     */
    public void resetMove(final WaitResponse interfaccia) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);

        DebugLog.GetInstance().PrintLogD(LOGTAG, "URL: https://www.server.example/APP/reset_move.php" );
        DebugLog.GetInstance().PrintLogD(LOGTAG, "PARAM"+params );
        client.post(Costanti.url("https://www.server.example/APP/reset_move.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                interfaccia.responseFailure(res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Rimosso  " + res );
                interfaccia.responseSuccess(res);
            }
        });
    }

    /**
     * Posts an entry into zona with tipo "entrata". uscitaZona uses the same endpoint with tipo
     * "uscita". Coordinates arrive as Long and are unboxed for Long.toString, so a null latitudine
     * or longitudine throws before any request is made.
     */
    public void entrataZona(Long latitudine, Long longitudine, String timestamp, Zona zona, final WaitResponse interfaccia) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestamp", timestamp);
        // Coordinates are sent as decimal text, for example 45123456L becomes "45123456". The Long
        // type means any fractional part has already been dropped by the caller.
        params.put("latitudine", Long.toString(latitudine));
        params.put("longitudine", Long.toString(longitudine));
        params.put("idzona", zona.getId());
        params.put("nomezona", zona.getNome());
        params.put("tipozona", zona.getTipo());
        params.put("tipo", "entrata");

        DebugLog.GetInstance().PrintLogD(LOGTAG, "URL: https://www.server.example/APP/dispositivo_zona.php" );
        DebugLog.GetInstance().PrintLogD(LOGTAG, "PARAM"+params );
        client.post(Costanti.url("https://www.server.example/APP/dispositivo_zona.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                interfaccia.responseFailure(res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Entrata zona " + res );
                try {
                    JSONObject json = new JSONObject(res);
                    // optString returns "" when idAllarme is absent, so the stored current alarm
                    // id changes only when the server names one. check_and_update_zona later sends
                    // that stored id.
                    String idAllarme = json.optString("idAllarme");
                    if (!idAllarme.isEmpty()) {
                        archivio.setIdAllarmeCorrente(idAllarme);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The caller's success callback runs even when the reply was not JSON and no alarm
                // id could be read.
                interfaccia.responseSuccess(res);
            }
        });
    }


    /**
     * Exit counterpart of entrataZona. It sends only the zone id, not the zone's name or type, and
     * the caller supplies the timestamp.
     */
    public void uscitaZona(String timestamp, String idzona, Long latitudine, Long longitudine, final WaitResponse interfaccia) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestamp", timestamp);
        params.put("idzona", idzona);
        params.put("tipo", "uscita");
        params.put("latitudine", Long.toString(latitudine));
        params.put("longitudine", Long.toString(longitudine));
        client.post(Costanti.url("https://www.server.example/APP/dispositivo_zona.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RISPOSTA ERROR SERVER: Uscita zona " + res );
                interfaccia.responseFailure(res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    JSONObject risposta = new JSONObject(res);
                    // getString throws when sql7 is absent, and the catch only prints the error.
                    // An empty value or the text "null" only adds a log line. In every case
                    // responseSuccess follows with the raw reply.
                    String idallarme = risposta.getString("sql7");
                    if (idallarme.isEmpty() || idallarme.equalsIgnoreCase("null")) {
                        Log_event.getInstance().insertLogEvent("non trovato alcun allarme zona rossa attivo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RISPOSTA SERVER: Uscita zona " + res );
                interfaccia.responseSuccess(res);
            }
        });
    }


    /**
     * Callback of check_and_update_zona. It gets ok together with the tempo_prolungamento text
     * from the reply, or false with "0" when there is no reply to read.
     */
    public interface waitUpdateZone {
        void response(boolean ok, String tempo);
    }

    /**
     * Posts the requested extension time for the alarm id that entrataZona last stored, with the
     * fixed values azione "aggiorna_tempo_zona" and modo 1. Unlike most methods it refreshes only
     * idutente, and it sends no device id.
     */
    public void check_and_update_zona(int tempo_prolungamento, final waitUpdateZone interfaccia) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "PARTE check_and_update_zona");
        // legge impostazioni globali
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String idAllarmeCorrente = archivio.getIdAllarmeCorrente();

        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("azione", "aggiorna_tempo_zona");
        params.put("tempo_prolungamento", tempo_prolungamento);
        params.put("idallarme", idAllarmeCorrente);
        params.put("modo", 1);


        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.post(Costanti.url("https://www.server.example/APP/aggiorna_tempo_zona_rossa.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore AGGIORNAMENTO ZONA");
                // A null listener is allowed, and then a failure is only logged.
                if (interfaccia != null) {
                    interfaccia.response(false, "0");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // With no listener the reply is not parsed at all, although the request was still
                // sent.
                if (interfaccia == null) return;
                try {
                    JSONObject jsonObj = new JSONObject(res);
                    String stato = jsonObj.optString("stato");
                    // optString gives "" for a missing tempo. A non-ok reply can therefore pass
                    // false with an empty string, while a failure or unparsable JSON passes "0".
                    String tempo = jsonObj.optString("tempo_prolungamento");
                    if (stato.equals("ok")) {
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "RISPOSTA AGGIORNAMENTO ZONA: " + res);
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "Success AGGIORNAMENTO ZONA");
                        interfaccia.response(true, tempo);

                    } else {
                        interfaccia.response(false, tempo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    interfaccia.response(false, "0");
                }

            }
        });
    }

    // Invia posizione attuale al server
    public void inviaPosizione(Long latitudine, Long longitudine, String timestamp, String idposizione, boolean synchronous) {
        // Posts a stored position with the stored ids. Only a stato "ok" reply passes idposizione
        // to Database.aggiornaPosizioneInviata. A failure, another stato, or a body that is not
        // JSON leave that record untouched and are only logged.
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // When synchronous is true, the asynchronous client built above is discarded in favour of
        // a SyncHttpClient. The request then blocks the calling thread, and its handler has run
        // before post returns.
        if (synchronous) {
            client = new SyncHttpClient(false, 80, 443);
        }
        // Allows three retries with the shared timeout.
        client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestamp", timestamp);
        params.put("latitudine", Long.toString(latitudine));
        params.put("longitudine", Long.toString(longitudine));

        client.post(Costanti.url("https://www.server.example/APP/dispositivo_posizione.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "INVIO POS ASYNC ERROR:" + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD("SERVER", "INVIO POS ASYNC SUCCESS : " + res);

                try {
                    JSONObject jsonobj = new JSONObject(res);
                    String stato = jsonobj.getString("stato");
                    if(stato.equals("ok")) {
                        Database.aggiornaPosizioneInviata(idposizione);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Invia posizione attuale al server
    public void inviaPosizioneFromService(Long latitudine, Long longitudine, String timestamp, String idposizione) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The client is declared as AsyncHttpClient but built as a SyncHttpClient, so this method
        // always blocks the calling thread for the request and its retries.
        AsyncHttpClient client = new SyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestamp", timestamp);
        params.put("latitudine", Long.toString(latitudine));
        params.put("longitudine", Long.toString(longitudine));
        client.post(Costanti.url("https://www.server.example/APP/dispositivo_posizione.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "INVIO POS ERROR:" + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD("SERVER", "INVIO POS SUCCESS : " + res);

                try {
                    JSONObject jsonobj = new JSONObject(res);
                    String stato = jsonobj.getString("stato");
                    if(stato.equals("ok")) {
                        // On "ok" this variant writes a Log_event entry before passing idposizione
                        // to Database.aggiornaPosizioneInviata. It is otherwise the same request
                        // as inviaPosizione.
                        Log_event.getInstance().insertLogEvent("notifica localizzazione risposta");
                        Database.aggiornaPosizioneInviata(idposizione);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

// Richiede posizioni dispositivi vicini al server

    public interface waitRequest {
        /**
         * In the callers here the array is never null, and it is always empty when ok is false.
         * When ok is true it holds the server's list, which may still be empty in
         * scaricaListaEquipaggiamenti.
         */
        void response(boolean ok, JSONArray lista);
    }

    /**
     * Asks for the devices around the given coordinates. Doubles are sent as Double.toString text,
     * so 45.5 becomes "45.5". Unlike the position senders, these coordinates keep their fractional
     * part.
     */
    public void rilevaDispositiviVicini(double latitudineCorrente, double longitudineCorrente, final waitRequest interfaccia) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("latitudine", Double.toString(latitudineCorrente));
        params.put("longitudine", Double.toString(longitudineCorrente));

        client.post(Costanti.url("https://www.server.example/APP/dispositivi_in_mappa.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RILEVAMENTO DISPOSITIVI VICINI ERROR:" + res);

                if (interfaccia != null) {
                    JSONArray arrayJsn = new JSONArray();
                    interfaccia.response(false, arrayJsn);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RILEVAMENTO DISPOSITIVI VICINI SUCCESS : " + res);
                JSONArray arrayNull = new JSONArray();
                try {
                    JSONObject jsonobj = new JSONObject(res);
                    JSONArray arrayJsn = jsonobj.getJSONArray("lista");
                    // An empty lista counts as no result, so the listener gets false with an empty
                    // array, just as it does on failure or when the reply is unparsable.
                    if (arrayJsn.length() > 0) {
                        // With a null listener, a non-empty result is simply dropped.
                        if (interfaccia == null) return;
                        interfaccia.response(true, arrayJsn);
                    } else {
                        if (interfaccia != null) {
                            interfaccia.response(false, arrayNull);
                        }
                    }
                } catch (JSONException e) {
                    if (interfaccia != null) {
                        interfaccia.response(false, arrayNull);
                    }
                }
            }
        });
    }


    /**
     * Sends a manual alarm. It returns early without sending when the main service is null,
     * because that service's Context supplies the tipo label and the toasts shown on the reply.
     */
    public void allarmeManuale(boolean isPosizioneOn,
                               Long latitude,
                               Long longitude,
                               String timestamp,
                               String indirizzo,
                               String piano) {
        if (ZaldetiaController.getInstance().getMainService() == null) return;
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // Allows five retries, while position updates allow three.
        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestamp", timestamp);
        params.put("indirizzo", indirizzo);
        params.put("piano", piano);

        Context c = ZaldetiaController.getInstance().getMainService().getContext();

        // With position off, the coordinates are sent as "0" and noposizione as "1". latitude and
        // longitude are then never unboxed, so they may be null.
        if (isPosizioneOn) {
            params.put("latitudine", Long.toString(latitude));
            params.put("longitudine", Long.toString(longitude));
            params.put("noposizione", "0");
            params.put("tipo", c.getString(R.string.allarme_manuale));
        } else {
            params.put("latitudine", "0");
            params.put("longitudine", "0");
            params.put("noposizione", "1");
            params.put("tipo", c.getString(R.string.allarme_manuale_nopos));
        }

        DebugLog.GetInstance().PrintLogD(LOGTAG, "Invio allarme manuale");
        client.post(Costanti.url("https://www.server.example/APP/dispositivo_allarme.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);

                // The toast is posted to the main looper because the handler may run off the main
                // thread. The lambda looks the service up again when it runs, not when it is
                // posted.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = () -> Toast.makeText(ZaldetiaController.getInstance().getMainService().getContext(), R.string.errore_invio_allarme, Toast.LENGTH_SHORT).show();
                mainHandler.post(myRunnable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RISPOSTA " + res);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = () -> Toast.makeText(ZaldetiaController.getInstance().getMainService().getContext(), R.string.allarme_inviato, Toast.LENGTH_SHORT).show();
                mainHandler.post(myRunnable);
            }
        });
    }

    /**
     * Sends an automatic alarm to the same endpoint as allarmeManuale. The tipo label is chosen
     * from TipoAllarme, and the reply is only logged, with no toast. It also returns early while
     * the main service is null.
     */
    public void allarmeAutomatico(boolean isPosizioneOn,
                                  Long latitude,
                                  Long longitude,
                                  String timestamp,
                                  int TipoAllarme,
                                  String indirizzo,
                                  String piano) {
        if (ZaldetiaController.getInstance().getMainService() == null) return;

        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestamp", timestamp);
        params.put("indirizzo", indirizzo);
        params.put("piano", piano);

        String tip;
        Context c = ZaldetiaController.getInstance().getMainService().getContext();
        // 104, 103 and 101 select the allarme_vocale, allarme_caduta and allarme_immobile string
        // resources. Any other code, for example 102, falls through to allarme_generico.
        switch (TipoAllarme) {
            case 104:
                tip = c.getString(R.string.allarme_vocale);
                break;
            case 103:
                tip = c.getString(R.string.allarme_caduta);
                break;
            case 101:
                tip = c.getString(R.string.allarme_immobile);
                break;
            default:
                tip = c.getString(R.string.allarme_generico);
        }

        // The same label is sent in both branches, so only the coordinates and noposizione differ.
        // With position off, latitude and longitude may be null.
        if (isPosizioneOn) {
            params.put("latitudine", Long.toString(latitude));
            params.put("longitudine", Long.toString(longitude));
            params.put("noposizione", "0");
            params.put("tipo", tip);
        } else {
            params.put("latitudine", "0");
            params.put("longitudine", "0");
            params.put("noposizione", "1");
            params.put("tipo", tip);
        }

        client.post(Costanti.url("https://www.server.example/APP/dispositivo_allarme.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RISPOSTA " + res);
            }
        });
    }

    /**
     * Result callback with two outcomes. Each request here calls at most one of the two methods,
     * with the raw reply, the error body or an empty string. updateToken may call neither.
     */
    public interface WaitResponse {
        void responseSuccess(String res);

        void responseFailure(String res);
    }

    /**
     * Registers the given token as regid for the stored device id. An empty device id, or a
     * settings read that throws, means no request is made and the caller gets no callback at all.
     */
    public void updateToken(String token, final WaitResponse interfaccia) {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            iddispositivo = impostazioni.getString("iddispositivo");
            if (!iddispositivo.isEmpty()) {
                params.put("iddispositivo", iddispositivo);
                params.put("regid", token);
                client.post(Costanti.url("https://www.server.example/APP/update_token.php"), params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                        interfaccia.responseFailure(res);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {
                        interfaccia.responseSuccess(res);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Invia stato falso allarme appeso al server
    public void sendInizioAllarme(boolean synchronous) {
        // Posts the pending false alarm held by GestoreFalsiAllarmi, stamped with that alarm's
        // dataInvio. The manager is told the outcome through its own calls, not through a callback
        // to the caller.
        DebugLog.GetInstance().PrintLogD(LOGTAG, "STATO ONLINE APPESO");

        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client;
        if (synchronous) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        // Allows five retries, for both the synchronous and the asynchronous client.
        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "STATO URl: https://www.server.example/APP/registra_falso_allarme.php" );
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO sendStatoOfflineAppeso");

        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);

        final GestoreFalsiAllarmi gestFalsiAllarmi = GestoreFalsiAllarmi.getInstance();
        // LeggiAllarme must return an alarm, because its dataInvio field is read directly. A null
        // would throw before any request is made.
        params.put("timestamp", gestFalsiAllarmi.LeggiAllarme().dataInvio);

        client.post(Costanti.url("https://www.server.example/APP/registra_falso_allarme.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore invio inizio allarme: " + res);
                // On failure the alarm is not removed, and PrendiInCarico(false) is called. On
                // success RimuoviAllarme is called instead.
                gestFalsiAllarmi.PrendiInCarico(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Invio inizio allarme ok: " + res);
                gestFalsiAllarmi.RimuoviAllarme();
            }
        });
    }

    // Invia stato offline appeso al server
    public void sendStatoOfflineAppeso(boolean sincrona, String timestamp) {
        // Posts an offline state with azione "chiamata_offline_non_effettuata" and the caller's
        // timestamp. sendStatoOffline, by contrast, stamps the current time. The reply is only
        // logged, with no callback.
        DebugLog.GetInstance().PrintLogD(LOGTAG, "STATO ONLINE APPESO");

        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client;
        if (sincrona) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "STATO URl: https://www.server.example/APP/salva_impostazioni_test.php" );
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO sendStatoOfflineAppeso");

        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("azione", "chiamata_offline_non_effettuata");
        params.put("timestamp", timestamp);
        // The session id and operation type are refreshed into the shared fields from Archivio
        // right before they are sent.
        idsessione = archivio.getIDSessione();
        params.put("idsessione", idsessione);
        tipooperazione = archivio.getTipoOperazione();
        params.put("tipooperazione", tipooperazione);
        String dataInvioFB = "---";
        // dataInvioFB is read from Archivio only for operation types "21" and "22". Any other
        // type, for example "11", sends the "---" placeholder.
        if (tipooperazione.equals("22") || tipooperazione.equals("21")) {
            dataInvioFB = archivio.getDataInvioFB();
            DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO sendofflineappeso set dataInvioFB -- " + dataInvioFB + " -- ");
        }
        params.put("dataInvioFB", dataInvioFB);

        DebugLog.GetInstance().PrintLogD(LOGTAG, "STATO PARAM: " + params);

        client.post(Costanti.url("https://www.server.example/APP/salva_impostazioni_test.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore STATO ONLINE: " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Success STATO ONLINE: " + res);
                // Only a successful HTTP reply clears the stored uscita-non-inviata value by
                // setting it to an empty string. A failure leaves it unchanged.
                archivio.setUscitaNonInviata("");
            }
        });
    }

    /**
     * Posts stato_online "0" with the current time and reports the HTTP outcome through interf
     * when one is given. The reply body is not read, so any 2xx reply counts as true.
     */
    public void sendStatoOffline(boolean sincrona, final OfflineInterface interf) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client;
        if (sincrona) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "STATO URl: https://www.server.example/APP/salva_impostazioni_test.php" );
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO sendStatoOffline");

        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("azione", "online");
        params.put("stato_online", "0");
        // Epoch milliseconds are divided by 1000 in long arithmetic, giving whole seconds. For
        // example 12345678901 ms becomes "12345678".
        String timestamp = ((Long) (System.currentTimeMillis() / 1000)).toString();
        params.put("timestamp", timestamp);
        idsessione = archivio.getIDSessione();
        tipooperazione = archivio.getTipoOperazione();
        params.put("idsessione", idsessione);
        params.put("tipooperazione", tipooperazione);
        String dataInvioFB = "---";
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO sendoffline");
        // This uses the same "21" and "22" operation types as sendStatoOfflineAppeso for attaching
        // dataInvioFB.
        if (tipooperazione.equals("21") || tipooperazione.equals("22")) {
            dataInvioFB = archivio.getDataInvioFB();
            DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO sendoffline set dataInvioFB -- " + dataInvioFB + " -- " + timestamp);
        }

        params.put("dataInvioFB", dataInvioFB);

        DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO MARIO STATO PARAM: " + params.toString());
        client.post(Costanti.url("https://www.server.example/APP/salva_impostazioni_test.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                if (interf != null) {
                    interf.onFinish(false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO Success STATO ONLINE: " + res);
                if (interf != null) {
                    interf.onFinish(true);
                }
            }
        });
    }


    // Invia stato = ONLINE
    public void sendStatoOnline(boolean sincrona) {
        // Posts stato_online "1" with the current time in seconds, the session data and the phone
        // model. Only this stato sender sends the phone model. The outcome is only logged.
        JSONObject impostazioni = archivio.leggiImpostazioni();
        String phoneModel = archivio.getPhoneModel();

        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client;
        if (sincrona) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "STATO URl: https://www.server.example/APP/salva_impostazioni_test.php" );
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO sendStatoOnline");


        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("azione", "online");
        params.put("stato_online", "1");
        String timestamp = ((Long) (System.currentTimeMillis() / 1000)).toString();
        params.put("timestamp", timestamp);

        params.put("phone_model",phoneModel);

        // A runtime error from the session lookups or from starting the post is recorded as a
        // Crashlytics log line instead of propagating. With a synchronous client this also covers
        // errors raised while the request runs.
        try {
            idsessione = archivio.getIDSessione();
            tipooperazione = archivio.getTipoOperazione();
            params.put("idsessione", idsessione);
            params.put("tipooperazione", tipooperazione);

            String dataInvioFB = "---";
            // For the online state, dataInvioFB is attached for types "11" and "13" rather than
            // the "21" and "22" pair used offline.
            if (tipooperazione.equals("11") || tipooperazione.equals("13")) {
                dataInvioFB = archivio.getDataInvioFB();
                DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO senstatoonline set dataInvioFB -- " + dataInvioFB + " -- " + timestamp);
            }

            params.put("dataInvioFB", dataInvioFB);

            DebugLog.GetInstance().PrintLogD(LOGTAG, "STATO PARAM: " + params);

            client.post(Costanti.url("https://www.server.example/APP/salva_impostazioni_test.php"), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore STATO ONLINE: " + res);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Success STATO ONLINE: " + res);
                }
            });
        } catch (RuntimeException exc) {
            FirebaseCrashlytics.getInstance().log("E/TAG:SendStatoOnline "
                    + exc.getMessage());
        }
    }

    // Richiede zone al server
    public void aggiornaZone(boolean synchronous) {
        // Downloads the user's zones and stores them, then notifies the GestioneZona listener. A
        // failure is only logged, and the stored zones stay as they were.
        DebugLog.GetInstance().PrintLogD(LOGTAG, "aggiornaZone");
        AsyncHttpClient client;
        if (synchronous) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        RequestParams params = new RequestParams();
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("idutente", idutente);
        // The device id goes under the key dispositivo here, not iddispositivo. aggiornaNumeri and
        // aggiornaDispositivo use the same key.
        params.put("dispositivo", iddispositivo);
        client.post(Costanti.url("https://www.server.example/APP/scaricazone.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "AGGIORNAZONE FAILURE");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "AGGIORNAZONE SUCCESS: " + res);
                Log_event.getInstance().insertLogEvent("notifica aggiornamento zone risposta");
                JSONObject esito;
                try {
                    esito = new JSONObject(res);
                    // Both arrays are read before either is saved, so a reply missing zone or
                    // zone_preposto changes nothing in Archivio and the listener is not called.
                    JSONArray lista = esito.getJSONArray("zone");
                    JSONArray listaZonePreposto = esito.getJSONArray("zone_preposto");
                    archivio.salvaZone(lista);
                    archivio.salvaZonePreposto(listaZonePreposto);

                    // The listener gets the list Archivio builds after saving, not the raw reply.
                    if (interfacciaZona != null) {
                        interfacciaZona.onAggiornamentoZoneNumeri(archivio.listaZone());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Downloads numbers and switching groups. As in aggiornaZone, both arrays are read before
     * either is saved, so a reply lacking numeri or gruppi_switching changes nothing. A failure is
     * only logged.
     */
    public void aggiornaNumeri(boolean synchronous) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "aggiornaNumeri");
        AsyncHttpClient client;
        if (synchronous) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        RequestParams params = new RequestParams();
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("idutente", idutente);
        params.put("dispositivo", iddispositivo);
        client.post(Costanti.url("https://www.server.example/APP/scaricanumeri.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "AGGIORNA NUMERI FAILURE");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log_event.getInstance().insertLogEvent("notifica aggiornamento numeri risposta");
                DebugLog.GetInstance().PrintLogD(LOGTAG, "AGGIORNA NUMERI SUCCESS: " + res);
                JSONObject esito;
                try {
                    esito = new JSONObject(res);
                    JSONArray lista = esito.getJSONArray("numeri");
                    JSONArray switching = esito.getJSONArray("gruppi_switching");

                    archivio.salvaNumeri(lista);
                    archivio.salvaGruppiSwitching(switching);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Downloads the device settings, stores them, refreshes the UI and the main service, then
     * schedules the UpdateStartStopService job. packageName and context build that job's component
     * and look up the JobScheduler, so they must refer to this app.
     */
    public void aggiornaDispositivo(boolean synchronous, String packageName, Context context) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "aggiornaDispositivo");
        AsyncHttpClient client;
        if (synchronous) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        RequestParams params = new RequestParams();
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("idutente", idutente);
        params.put("dispositivo", iddispositivo);
        client.post(Costanti.url("https://www.server.example/APP/scaricaimpostazioni.php"), params, new TextHttpResponseHandler() {
            // Failures are ignored entirely: nothing is logged, stored or scheduled.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log_event.getInstance().insertLogEvent("notifica aggiornamento dispositivo risposta");
                DebugLog.GetInstance().PrintLogD(LOGTAG, "AGGIORNA DATI SUCCESS: " + res);
                try {
                    JSONObject impostazioni = new JSONObject(res);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Dati arrivati:" + impostazioni.toString());
                    // The settings are stored before the refreshes below, so those refreshes run
                    // only after the new settings have been handed to Archivio. A reply that is
                    // not JSON skips all of it.
                    archivio.memorizzaImpostazioni(impostazioni);
                    ZaldetiaController gc = ZaldetiaController.getInstance();
                    if (gc.getUiInterface() != null) {
                        gc.getUiInterface().refreshDevice();
                    }

                    // Both the UI and the main service are optional, and each is refreshed only
                    // when it exists.
                    if (gc.getMainService() != null) {
                        gc.getMainService().refreshDevice();
                        gc.getMainService().ReloadVariabiliGlobali();
                    }

                    JobInfo.Builder myJobBuilder;
                    // The job id is fixed, so each call replaces any pending job with the same id
                    // instead of adding another. The only constraint is that some network is
                    // available.
                    myJobBuilder = new JobInfo.Builder(8, new ComponentName(packageName, UpdateStartStopService.class.getName()));
                    myJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    JobInfo myJobInfo = myJobBuilder.build();
                    JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    tm.schedule(myJobInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the backend to send an SMS to the given prefix and number with up to four message
     * parts. Each non-empty part is Base64-encoded, and empty parts are left out of the form. No
     * part may be null, because isEmpty is called on each.
     */
    public void sendSMS(String intPrefix, String telNumber, String message_1, String message_2, String message_3, String message_4) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "sendSMS");
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("num_tel", telNumber);
        params.put("intPrefix", intPrefix);

        if (!message_1.isEmpty()) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            // Base64.DEFAULT wraps lines and ends with a newline, so "hi" is sent as "aGk="
            // followed by a line break.
            byte[] data_1 = message_1.getBytes();
            String base64_1 = Base64.encodeToString(data_1, Base64.DEFAULT);
            params.put("message_1", base64_1);
        }

        if (!message_2.isEmpty()) {
            byte[] data_2 = message_2.getBytes();
            String base64_2 = Base64.encodeToString(data_2, Base64.DEFAULT);
            params.put("message_2", base64_2);
        }

        if (!message_3.isEmpty()) {
            byte[] data_3 = message_3.getBytes();
            String base64_3 = Base64.encodeToString(data_3, Base64.DEFAULT);
            params.put("message_3", base64_3);
        }

        if (!message_4.isEmpty()) {
            byte[] data_4 = message_4.getBytes();
            String base64_4 = Base64.encodeToString(data_4, Base64.DEFAULT);
            params.put("message_4", base64_4);
        }

        client.post(Costanti.url("https://www.server.example/APP/send_sms.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "onFailure sendSMS");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "onSuccess sendSMS");

            }
        });
    }

    /**
     * Sends one setting change. azione comes from the caller, but the value always travels under
     * the attivaAiuto key, together with an empty idsessione. The reply is only logged.
     */
    public void salvaImpostazioneDispositivo(String azione, String valore) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO salvaImpostazioneDispositivo");
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("azione", azione);
        params.put("attivaAiuto", valore);
        params.put("idsessione", "");

        client.post(Costanti.url("https://www.server.example/APP/salva_impostazioni_test.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore : " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Success: " + res);
            }
        });
    }

    /**
     * Reports low battery with the given category, zone type, position and zone id. Here the
     * client is built inside the try, so a failed settings read, or a NullPointerException, sends
     * nothing at all instead of sending stale ids.
     */
    public void sendBatteryState(boolean sincrona, long latitude, long longitude, String idzona, String tipozona, int tipologia) {

        // legge impostazioni globali
        JSONObject impostazioni = archivio.leggiImpostazioni();
        AsyncHttpClient client;
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
            if (sincrona) {
                client = new SyncHttpClient(false, 80, 443);
            } else {
                client = new AsyncHttpClient(false, 80, 443);
            }
            // The current time is sent in whole seconds.
            String timestamp = ((Long) (System.currentTimeMillis() / 1000)).toString();
            client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);

            RequestParams params = new RequestParams();
            params.put("idutente", idutente);
            params.put("iddispositivo", iddispositivo);
            params.put("azione", "battery_low");
            params.put("timestamp", timestamp);

            params.put("tipologia", tipologia);
            params.put("tipo", tipozona);
            // The coordinates are put as long values rather than as strings, unlike in the
            // position senders.
            params.put("latitudine", latitude);
            params.put("longitudine", longitude);
            params.put("idzona", idzona);

            client.post(Costanti.url("https://www.server.example/APP/batteria.php"), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore BATTERIA: " + res);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Success BATTERIA: " + res);
                }
            });
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

    }

    public void sendNumberVersion(boolean sincrona, String VERSIONE_APP, long VERSION_CODE) {
        // Joins name and code with " - ", so "X" and 7 are sent as "X - 7".
        String NUM_VERSIONE_APP = VERSIONE_APP + " - " + VERSION_CODE;
        DebugLog.GetInstance().PrintLogD(LOGTAG, "NUMERO VERSIONE APP: " + NUM_VERSIONE_APP);
        // legge impostazioni globali
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client;
        if (sincrona) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("azione", "send_versione");
        params.put("num_versione", NUM_VERSIONE_APP);
        client.post(Costanti.url("https://www.server.example/APP/versione_app.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore Numero Versione " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Success Numero Versione: " + res);
            }
        });
    }

    /**
     * Always synchronous. It posts the given log list with the send time in milliseconds. On stato
     * "ok" it stores the server's versione_log, which inviaEventoLog later reads and increments.
     */
    public void inviaListaEventiLog(JSONArray listaLog) {
        // legge impostazioni globali
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client;
        client = new SyncHttpClient(false, 80, 443);

        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestampInvio", System.currentTimeMillis());
        // The array is put directly into the form, and its encoding is left to RequestParams.
        params.put("listaLog", listaLog);

        DebugLog.GetInstance().PrintLogD(LOGTAG, params.toString());
        client.post(Costanti.url("https://www.server.example/APP/eventi_log.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore : " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Success: " + res);
                JSONObject risposta;
                try {
                    risposta = new JSONObject(res);
                    String stato = risposta.getString("stato");
                    if (stato.equals("ok")) {
                        Log_event.getInstance().insertLogEvent("notifica log risposta");
                        // getString throws when versione_log is missing. The catch then prints the
                        // error, and the stored version stays as it was.
                        String num_versione = risposta.getString("versione_log");
                        archivio.setVersioneLog(num_versione);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts a single log event with the next log version number. The server's reply version is not
     * stored here.
     */
    public void inviaEventoLog(String evento, boolean sincrona) {
        // legge impostazioni globali
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpClient client;
        if (sincrona) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestampInvio", System.currentTimeMillis());
        params.put("log", evento);
        String num_versione = archivio.getVersioneLog();
        // The stored log version is sent plus one, so "7" becomes "8". An empty stored value is
        // sent as empty, and a non-numeric one throws NumberFormatException before any request is
        // made.
        num_versione = (!num_versione.isEmpty()) ? String.valueOf(Integer.parseInt(num_versione) + 1) : num_versione;
        params.put("versione_log", num_versione);
        DebugLog.GetInstance().PrintLogD(LOGTAG, params.toString());
        client.post(Costanti.url("https://www.server.example/APP/eventi_log.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore : " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Success: " + res);
                JSONObject risposta;
                try {
                    risposta = new JSONObject(res);
                    String stato = risposta.getString("stato");
                    if (stato.equals("ok")) {
                        // The returned version is only logged here. It is not stored, unlike in
                        // the two list senders.
                        String num_versione = risposta.getString("versione_log");
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "num_versione : " + num_versione);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Copies every log event from Database into a JSON list, deletes them all, then posts the list
     * if it is not empty. On stato "ok" the returned versione_log is stored.
     */
    public void inviaListaEventiLogBeforeDeleteDB(boolean sincrona) {
        // legge impostazioni globali
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<Bundle> eventi = Database.getAllLogEvent();
        JSONArray listaeventi = new JSONArray();

        if (!eventi.isEmpty()) {
            for (Bundle evento : eventi) {
                JSONObject ev = new JSONObject();
                try {
                    // An event whose fields cannot be put is printed and left out of the list, but
                    // it is still deleted below.
                    ev.put("categoria", evento.getString("CATEGORIA"));
                    ev.put("evento", evento.getString("EVENTO"));
                    ev.put("timestamp", evento.getString("TIMESTAMP"));
                    // Bundle.getInt yields 0 when VERSIONE_LOG is absent, so such an event is sent
                    // with version 0.
                    ev.put("versione_log", evento.getInt("VERSIONE_LOG"));
                    listaeventi.put(ev);
                } catch (JSONException jsonex) {
                    jsonex.printStackTrace();
                }
            }
            // The events are deleted before the post and whatever its outcome, so they are gone
            // from Database even if the request fails.
            Database.deleteAllLog();
        } else {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "NESSUN NUOVO EVENTO DA INVIARE");
        }

        // The request is skipped when no event could be converted.
        if (listaeventi.length() > 0) {
            AsyncHttpClient client;
            if (sincrona) {
                client = new SyncHttpClient(false, 80, 443);
            } else {
                client = new AsyncHttpClient(false, 80, 443);
            }
            client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
            RequestParams params = new RequestParams();
            params.put("idutente", idutente);
            params.put("iddispositivo", iddispositivo);
            params.put("timestampInvio", System.currentTimeMillis());
            params.put("listaLog", listaeventi);

            DebugLog.GetInstance().PrintLogD(LOGTAG, params.toString());

            client.post(Costanti.url("https://www.server.example/APP/eventi_log.php"), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore : " + res);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Success: " + res);
                    JSONObject risposta;
                    try {
                        risposta = new JSONObject(res);
                        String stato = risposta.getString("stato");
                        if (stato.equals("ok")) {
                            String num_versione = risposta.getString("versione_log");
                            archivio.setVersioneLog(num_versione);
                            Log_event.getInstance().insertLogEvent("notifica log risposta");
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Posts a BLE address with the stored ids. The listener gets the raw reply or the error body.
     * It is called without a null check, so the caller must pass one.
     */
    public void checkBleAddress(String address, final WaitResponse interfaccia) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("address", address);

        DebugLog.GetInstance().PrintLogD(LOGTAG,"Check ble address");
        client.post(Costanti.url("https://www.server.example/APP/check_ble_address.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                interfaccia.responseFailure(res);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RISPOSTA " + res);
                interfaccia.responseSuccess(res);
            }
        });


    }

    /**
     * Posts the given battery level string with the stored ids. The outcome is only logged.
     */
    public void sendBleBatteryLevel(boolean sincrona, String batteryLevel) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "LIVELLO BATTERIA Move: " + batteryLevel);
        // legge impostazioni globali
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client;
        if (sincrona) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }

        client.setMaxRetriesAndTimeout(5, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("batteryLevel", batteryLevel);
        client.post(Costanti.url("https://www.server.example/APP/send_ble_battery_level.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Failure sendBleBatteryLevel " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Success sendBleBatteryLevel: " + res);
            }
        });
    }

    /**
     * Posts the activity chosen in AttivitaActivity: its "id" and "nome" from the list of
     * attivita.php.
     */
    public void sendActivityChoose(JSONObject attivita) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        // optString turns a missing id or nome into an empty string instead of throwing, so the
        // request is always made.
        params.put("idattivita", attivita.optString("id"));
        params.put("nomeattivita", attivita.optString("nome"));
        // The timestamp is the current time in whole seconds.
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000L));
        client.post(Costanti.url("https://www.server.example/APP/scelta_attivita.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                Log_event.getInstance().insertLogEvent("Failure invio scelta attività, errore: " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SUCCESS " + res);
            }
        });
    }

    /**
     * Downloads the equipment the user may wear: the reply's "lista" of {id, nome, required}.
     * Failures and unreadable replies pass false with an empty array.
     */
    public void scaricaListaEquipaggiamenti(final waitRequest interfaccia) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        client.post(Costanti.url("https://www.server.example/APP/lista_equipaggiamenti.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE LISTA EQUIPAGGIAMENTI " + res);
                // The listener is not checked for null here, so callers must pass one.
                interfaccia.response(false, new JSONArray());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "LISTA EQUIPAGGIAMENTI " + res);
                try {
                    JSONObject risposta = new JSONObject(res);
                    // An empty lista still yields true, and a missing lista, or a reply that is
                    // not JSON, yields false with an empty array.
                    interfaccia.response(true, risposta.getJSONArray("lista"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    interfaccia.response(false, new JSONArray());
                }
            }
        });
    }

    /**
     * Posts the ticked items as "indossati", a JSON array of {id, nome}.
     */
    public void inviaListaDPIIndossati(ArrayList<Equipaggiamento> lista) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        JSONArray indossati = new JSONArray();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            for (Equipaggiamento equipaggiamento : lista) {
                // Only selected items are sent. If none is selected, the text "[]" goes out.
                if (equipaggiamento.getSelected()) {
                    JSONObject dpi = new JSONObject();
                    dpi.put("id", equipaggiamento.getIdEquip());
                    dpi.put("nome", equipaggiamento.getNome());
                    indossati.put(dpi);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000L));
        // The list is sent as a single form field holding its JSON text, along with the time in
        // seconds.
        params.put("indossati", indossati.toString());
        client.post(Costanti.url("https://www.server.example/APP/dpi_indossati.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE " + res);
                Log_event.getInstance().insertLogEvent("Failure invio dpi indossati, errore: " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SUCCESS " + res);
            }
        });
    }

    /**
     * Uploads one queued photo of FotoLib as the file part "foto", with its name, text, the time
     * in seconds and the position in degrees. true only on stato "ok"; the array is always empty.
     */
    public void sendFotoToServer(boolean sincrona, File foto, String nome, String testo, long timestamp,
                                 double latitudine, double longitudine, final waitRequest interfaccia) {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {
            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client;
        if (sincrona) {
            client = new SyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient(false, 80, 443);
        }
        client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("nome", nome);
        params.put("testo", testo);
        params.put("timestamp", Long.toString(timestamp));
        params.put("latitudine", Double.toString(latitudine));
        params.put("longitudine", Double.toString(longitudine));
        try {
            // Putting a File throws FileNotFoundException when the file is missing. The caller
            // then gets false at once and no request is made.
            params.put("foto", foto);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            interfaccia.response(false, new JSONArray());
            return;
        }
        client.post(Costanti.url("https://www.server.example/APP/invio_foto.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ERRORE INVIO FOTO " + res);
                interfaccia.response(false, new JSONArray());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "INVIO FOTO " + res);
                try {
                    JSONObject risposta = new JSONObject(res);
                    // Only stato "ok" gives true. A missing stato throws into the catch, which
                    // also reports false.
                    interfaccia.response(risposta.getString("stato").equals("ok"), new JSONArray());
                } catch (JSONException e) {
                    e.printStackTrace();
                    interfaccia.response(false, new JSONArray());
                }
            }
        });
    }

    /**
     * Result of sendStatoOffline. It is true for any successful HTTP reply, whatever the body
     * says, and false on failure.
     */
    public interface OfflineInterface {
        void onFinish(boolean ok);
    }
}
