package it.zaldetia.gesiccontroller.interfaces;

/*

    In questa classe sono presenti le classi che vengono utilizzate per avvolgere i dati esposti attraverso le LiveData

 */
public class LiveDataClasses {

    /*

        ClasseNomeTag


     */
    public static class InfoBluetooth{
        /**
         * Connection state and device name are wrapped together because a LiveData carries one
         * value, so observers get both in one update.
         */
        public boolean connected;
        public String deviceName;

        public InfoBluetooth(boolean connected, String deviceName) {
            this.connected = connected;
            this.deviceName = deviceName;
        }
    }

    /*

        ClasseEtichette

     */

    public static class EtichettaZonaAllarmata{
        public String testo;
        public int color;

        public EtichettaZonaAllarmata(String testo, int color){
            this.testo = testo;
            this.color = color;
        }
    }

}
