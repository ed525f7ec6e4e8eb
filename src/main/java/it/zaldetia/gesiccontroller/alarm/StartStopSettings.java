/*
 * Turns a Bundle of string-valued schedule entries into int fields: two start/stop time slots, day
 * flags and an auto-start flag. The constructor parses each key separately and uses a per-key
 * default when that key is absent. If the bundle is null or any present value fails to parse,
 * loadDefaults resets every field instead. The getters return the stored values unchanged.
 */
package it.zaldetia.gesiccontroller.alarm;

import android.os.Bundle;

public class StartStopSettings {

    /**
     * Every field is either a 0/1 flag or an hour/minute number. The defaults put slot 1 at
     * 08:30–18:30 and slot 2 at 00:00–00:00, with every flag set to 0.
     */
    private int enableStartStop1;
    private int enableStartStop2;
    private int conferma1;
    private int conferma2;
    private int oraStart1;
    private int minStart1;
    private int oraStop1;
    private int minStop1;
    private int oraStart2;
    private int minStart2;
    private int oraStop2;
    private int minStop2;
    private int sabato;
    private int domenica;
    private int festivo;
    private int isAutoStartEnabled;

    public StartStopSettings(Bundle bundle){
        // A present key holding a non-integer string, or one for which getString yields null,
        // makes Integer.parseInt throw NumberFormatException, which is handled by the catch below.
        try {
             if (bundle!=null){
                // Each per-key default here must match the value set in loadDefaults, so a missing
                // key and a failed parse give the same result for that field.
                enableStartStop1 = (bundle.containsKey("enableStartStop1")) ? Integer.parseInt(bundle.getString("enableStartStop1")) : 0;
                enableStartStop2 = (bundle.containsKey("enableStartStop2")) ? Integer.parseInt(bundle.getString("enableStartStop2")) : 0;
                conferma1 = (bundle.containsKey("conferma1")) ? Integer.parseInt(bundle.getString("conferma1")) : 0;
                conferma2 = (bundle.containsKey("conferma2")) ? Integer.parseInt(bundle.getString("conferma2")) : 0;
                oraStart1 = (bundle.containsKey("oraStart1")) ? Integer.parseInt(bundle.getString("oraStart1")) : 8;
                minStart1 = (bundle.containsKey("minStart1")) ? Integer.parseInt(bundle.getString("minStart1")) : 30;
                oraStop1 = (bundle.containsKey("oraStop1")) ? Integer.parseInt(bundle.getString("oraStop1")) : 18;
                minStop1 = (bundle.containsKey("minStop1")) ? Integer.parseInt(bundle.getString("minStop1")) : 30;
                oraStart2 = (bundle.containsKey("oraStart2")) ? Integer.parseInt(bundle.getString("oraStart2")) : 0;
                minStart2 = (bundle.containsKey("minStart2")) ? Integer.parseInt(bundle.getString("minStart2")) : 0;
                oraStop2 = (bundle.containsKey("oraStop2")) ? Integer.parseInt(bundle.getString("oraStop2")) : 0;
                minStop2 = (bundle.containsKey("minStop2")) ? Integer.parseInt(bundle.getString("minStop2")) : 0;
                sabato = (bundle.containsKey("sabato")) ? Integer.parseInt(bundle.getString("sabato")) : 0;
                domenica = (bundle.containsKey("domenica")) ? Integer.parseInt(bundle.getString("domenica")) : 0;
                festivo = (bundle.containsKey("festivo")) ? Integer.parseInt(bundle.getString("festivo")) : 0;
                isAutoStartEnabled = (bundle.containsKey("isAutoStartEnabled")) ? Integer.parseInt(bundle.getString("isAutoStartEnabled")) : 0;
            } else {
                 loadDefaults();
             }
        } catch (NumberFormatException e){
            e.printStackTrace();
            loadDefaults();
        }
    }

    private void loadDefaults(){
        enableStartStop1 = 0;
        enableStartStop2 = 0;
        conferma1 = 0;
        conferma2 = 0;
        oraStart1 = 8;
        minStart1 = 30;
        oraStop1 = 18;
        minStop1 = 30;
        oraStart2 = 0;
        minStart2 = 0;
        oraStop2 = 0;
        minStop2 = 0;
        sabato = 0;
        domenica = 0;
        festivo = 0;
        isAutoStartEnabled = 0;
    }

    /**
     * Values come back exactly as parsed, with no range check, so an hour of 25 in the bundle is
     * returned as 25.
     */
    public int GetEnableStartStop1(){ return enableStartStop1; }

    public int GetEnableStartStop2(){ return enableStartStop2; }

    public int GetConferma1(){ return conferma1; }

    public int GetConferma2(){ return conferma2; }

    public int GetOraStart1(){ return oraStart1; }

    public int GetMinStart1(){ return minStart1; }

    public int GetOraStop1(){ return oraStop1; }

    public int GetMinStop1(){ return minStop1; }

    public int GetOraStart2(){ return oraStart2; }

    public int GetMinStart2(){ return minStart2; }

    public int GetOraStop2(){ return oraStop2; }

    public int GetMinStop2(){ return minStop2; }

    public int GetSabato(){ return sabato; }

    public int GetDomenica(){ return domenica; }

    public int GetFestivo(){ return festivo; }

    public int IsAutoStartEnabled() { return isAutoStartEnabled; }

}
