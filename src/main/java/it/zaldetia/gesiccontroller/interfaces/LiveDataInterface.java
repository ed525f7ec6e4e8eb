/*
 * Defines the bridge between screen observers and the code that publishes UI state. Each value is
 * exposed read-only as a LiveData through a get method and changed only through a matching method
 * that takes the same element type, paired by name. Observers subscribe through the getters, and a
 * producer pushes new values through the setters.
 */
package it.zaldetia.gesiccontroller.interfaces;

import androidx.lifecycle.LiveData;

/*

    Interfaccia per leggere e modificare le LiveData


 */
public interface LiveDataInterface {

    LiveData<Integer> getLocationIconUI();

    /**
     * InfoBluetooth bundles the connected flag with the device name, so both arrive together in a
     * single emission.
     */
    LiveData<LiveDataClasses.InfoBluetooth> getBluetoothUI();

    LiveData<Float> getTAGBatteryIconUI();

    LiveData<Boolean> getTAGScanningUI();

    LiveData<Boolean> getTAGConnectionUI();

    LiveData<String> getTAGBatteryUI();

    LiveData<Integer> getDisabledAutomaticAlarmUI();

    LiveData<Integer> getHideShowVistaEnterVisible();

    LiveData<String> getTextViewDuration();

    LiveData<String> getTextViewTimerUscita();

    LiveData<String> getTextViewTimerUscitaScad();

    LiveData<String> getTextViewPreavvisoAllarmeCaduta();

    LiveData<String> getTextViewPreavvisoAllarmeImmob();

    LiveData<String> getTextViewPreavvisoAllarmeSpeech();

    LiveData<String> getLabelTitleEnter();

    LiveData<Boolean> getStateButtonRunning();

    LiveData<Integer> getProgressBarIndicatore();

    LiveData<Boolean> getButtonPosizione();

    /**
     * EtichettaZonaAllarmata carries the label text and its color int together, so one emission
     * updates both.
     */
    LiveData<LiveDataClasses.EtichettaZonaAllarmata> getEtichettaZonaAllarmata();

    LiveData<String> getNotificaDiServizio();

    LiveData<Boolean> getShowVistaSpe();

    LiveData<Integer> getCambiaStato();

    LiveData<Boolean> getVisibilityButtonScan();

    LiveData<Boolean> getIconaPausaPranzo();

    /**
     * LiveData<Void> carries no payload, so an observer can only react to the emission itself as a
     * signal; the same holds for the getters down to getVisibilityPausaPranzo.
     */
    LiveData<Void> getEsciDaAgesic();

    LiveData<Void> getRefreshDevice();

    LiveData<Void> getIconaMicAttiva();

    LiveData<Void> getHideVistaCadute();

    LiveData<Void> getHideVistaImmobile();

    LiveData<Void> getHideVistaSpeech();

    LiveData<Void> getVisibilityPausaPranzo();

    // metodi che modificano le livedata
    void setLocationIconUI(Integer newLocationIcon);

    void setBluetoothUI(LiveDataClasses.InfoBluetooth newInfoBluetooth);

    void setTAGBatteryIconUI(Float newTAGBatteryIcon);

    void setTAGScanningUI(Boolean newTagScanning);

    void setTAGConnectionUI(Boolean newTAGConnection);

    void setTAGBatteryUI(String TAGBatteryUI);

    void setDisabledAutomaticAlarmUI(Integer newDisabledAutomaticAlarmUI);

    void setHideShowVistaEnterVisible(Integer newHideShowVistaEnterVisible);

    void setTextViewDuration(String DurationText);

    void setTextViewTimerUscita(String TimerUscitaText);

    void setTextViewTimerUscitaScad(String TimerUscitaScadText);

    void setTextViewPreavvisoAllarmeCaduta(String PreavvisoAllarmeCadutaText);

    void setTextViewPreavvisoAllarmeImmob(String PreavvisoAllarmeImmobText);

    void setTextViewPreavvisoAllarmeSpeech(String PreavvisoAllarmeSpeechText);

    void setLabelTitleEnter(String LabelTitleEnterText);

    void setStateButtonRunning(Boolean newStateButtonRunning);

    void setProgressBarIndicatore(Integer newProgressBarIndicatore);

    void setButtonPosizione(Boolean newButtonPosizione);

    void setEtichettaZonaAllarmata(LiveDataClasses.EtichettaZonaAllarmata newEtichettaZonaAllarmata);

    /**
     * Although it is not named with set, this method is the writer for the String stream returned
     * by getNotificaDiServizio.
     */
    void updateNotificaDiServizio(String newNotificaDiServizio);

    void setShowVistaSpe(Boolean newShowVistaSpe);

    void setCambiaStato(Integer newCambiaStato);

    void setVisibilityButtonScan(Boolean newVisibilityButtonScan);

    void setIconaPausaPranzo(Boolean newIconaPausaPranzo);

    /**
     * The no-argument setters from here on are the writers for the Void streams above; each call
     * is one signal with nothing to carry.
     */
    void setEsciDaAgesic();

    void setRefreshDevice();

    void setIconaMicAttiva();

    void setHideVistaCadute();

    void setHideVistaImmobile();

    void setHideVistaSpeech();

    void setVisibilityPausaPranzo();
}
