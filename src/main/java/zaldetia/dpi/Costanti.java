/*
 * Holds the server addresses, script names and fixed codes shared across the package. Every member
 * is static, so the instance kept in Archivio gives no separate copy. The five alarm codes are
 * distinct ints from 100 to 104.
 */
package zaldetia.dpi;

public class Costanti {
    public static String nomeutente = "";
    public static final String URL = it.zaldetia.gesiccontroller.Costanti.url("https://app-dev.example/");
    public static final String URLSERVER = "http://www.portale.example/app/";
    public static final String XMLNUMERI = "xmlnumeri.php";
    public static final String XMLZONE = "xmlzone.php";
    public static final boolean debug = false;
    public static final int    CO2_ALLARME = 100;
    public static final int    IMM_ALLARME = 101;
    public static final int    TEM_ALLARME = 102;
    public static final int    CAD_ALLARME = 103;
    public static final int    SPE_ALLARME = 104;
    public static final String TIPO_CHIAMATA_USCITA_ZONA_ROSSA = "uscita zona rossa";
}
