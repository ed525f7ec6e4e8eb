package it.zaldetia.gesiccontroller.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.Zona;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import zaldetia.packages.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PositionStateTest {

    final List<String> events = new ArrayList<>();
    PositionState state;

    static Zona zona(String id, String tipo, String tempo, String lat, String lon, String raggio, String vertici) {
        Zona z = new Zona();
        z.setId(id);
        z.setNome("zona " + id);
        z.setTipo(tipo);
        z.setTempo(tempo);
        z.setPreavviso("5");
        z.setTempoProlungamento("15");
        z.setLatitudine(lat);
        z.setLongitudine(lon);
        z.setRaggio(raggio);
        z.setTipoForma(vertici.isEmpty() ? 1 : 2);
        z.setVerticiForma(vertici);
        return z;
    }

    /** A green circle of 100 m, a red square polygon and a red circle of 60 m overlapping its north side. */
    static ArrayList<Zona> zone(String tempoRossa) {
        return new ArrayList<>(List.of(
                zona("1", "verde", "0", "45480000000000", "9200000000000", "100", ""),
                zona("2", "rossa", tempoRossa, "0", "0", "0",
                        "[{\"lat\":45.490,\"lng\":9.200},{\"lat\":45.490,\"lng\":9.201},{\"lat\":45.491,\"lng\":9.201},{\"lat\":45.491,\"lng\":9.200}]"),
                zona("3", "rossa", "20", "45491500000000", "9200500000000", "60", "")));
    }

    @Before
    public void setUp() {
        Context c = RuntimeEnvironment.getApplication();
        StatusMemorySupport.getInstance().initMemorySupport(c);
        Database.deleteNotSendingCall();
        PositionState.EnterExitListener l = new PositionState.EnterExitListener() {
            public void onEnterGreenZone() { events.add("verde"); }
            public void onExitGreenZone() { events.add("fuori verde"); }
            public void onEnterRedZone() { events.add("rossa"); }
            public void onExitRedZone() { events.add("fuori rossa"); }
            public void onEscapeIn(Zona id) { }
            public void onEscapeOut() { }
            public void onTimbraturaEntrata() { }
            public void onTimbraturaUscita() { }
            public void onJumpRossaRossa() { events.add("salto"); }
        };
        state = new PositionState(zone("30"), l, c, new ZaldetiaMainService.IResetCountdown() {
            public void ResetCountdown() { events.add("reset"); }
            public void CallAggiornaTimer(Zona z, String lat, String lon) { events.add("timer " + z.getId()); }
        });
    }

    boolean fix(double lat, double lon, float accuracy) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        return state.settaPosizione(l);
    }

    void at(double lat, double lon) {
        for (int i = 0; i < PositionState.MIN_POSIZIONI; i++) fix(lat, lon, 10);
    }

    @Test
    public void fixesAreAveragedWithGrowingWeights() {
        assertFalse(fix(45.0, 9.0, 10));
        assertTrue(fix(45.0062, 9.0, 10));
        assertEquals(45.0 + 0.0062 * 32 / 62, PositionState.latitudine, 1e-9);
        assertTrue(fix(46.0, 9.0, 40));
        assertEquals(45.0 + 0.0062 * 32 / 62, PositionState.latitudine, 1e-9);
        at(45.01, 9.0);
        assertEquals(45.01, PositionState.latitudine, 1e-9);
        state.set_posizione_off();
        assertFalse(fix(45.02, 9.0, 10));
    }

    @Test
    public void circleCountsAccuracyAndPolygonItsEdge() {
        at(45.48 + 105 / 111195.0, 9.2);
        assertTrue(state.isZonaVerde());
        at(45.48 + 115 / 111195.0, 9.2);
        assertFalse(state.isZonaVerde());
        at(45.4905, 9.2010 + 3 / 77960.0);
        assertTrue(state.isZonaRossa());
        assertEquals("zona 2", state.getNomeZona());
        at(45.4905, 9.2010 + 20 / 77960.0);
        assertFalse(state.isZonaRossa());
        assertEquals(List.of("verde", "fuori verde", "rossa", "fuori rossa"), events);
    }

    @Test
    public void jumpBetweenRedZonesAndTimerFromTheZone() {
        at(45.4905, 9.2005);
        assertEquals(1500, state.secondiAlPreavviso());
        assertEquals(300, state.secondiPreavviso());
        assertEquals(15, state.getTempoProlungamentoZona());
        at(45.4915, 9.2005);
        assertEquals("zona 3", state.getNomeZona());
        assertEquals(1200, state.secondiMassimaPermanenza());
        assertEquals(List.of("rossa", "salto"), events);

        state.onAggiornamentoZoneNumeri(zone("30"));
        at(45.4915, 9.2005);
        assertEquals(List.of("rossa", "salto"), events);
        ArrayList<Zona> nuove = zone("30");
        nuove.get(2).setTempo("25");
        state.onAggiornamentoZoneNumeri(nuove);
        fix(45.4915, 9.2005, 10);
        assertEquals(List.of("rossa", "salto", "reset", "timer 3"), events);
        assertEquals(1500, state.secondiMassimaPermanenza());
    }

    @Test
    public void unsentReportsAreClaimedOneAtATimeAndRetried() throws Exception {
        at(45.4905, 9.2005);
        at(45.4915, 9.2005);
        at(45.50, 9.2005);
        List<String> righe = new ArrayList<>();
        for (Bundle b : Database.getListaChiamateNonEffettuate(Database.TipoChiamate.ALL)) righe.add(b.getString("TIPO") + " " + b.getString("IDZONA"));
        assertEquals(List.of("entrata_zona_rossa 2", "uscita_zona_rossa 2", "entrata_zona_rossa 3", "uscita_zona_rossa 3"), righe);

        Bundle prima = Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDINTOSEND).get(0);
        assertEquals("2", prima.getString("IDZONA"));
        Bundle seconda = Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDINTOSEND).get(0);
        assertEquals("3", seconda.getString("IDZONA"));
        assertTrue(Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDINTOSEND).isEmpty());
        Database.SetToZeroChiamataNonInviataByIdzonaTs("2", prima.getString("TIMESTAMP"), Database.TipoChiamate.REDIN);
        Database.DeleteChiamataNonInviataByIdzonaTs("3", seconda.getString("TIMESTAMP"), Database.TipoChiamate.REDIN);
        // both statements run on threads of their own (DBManager.execASQL)
        TestSupport.waitFor(() -> Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDIN).size() == 1
                && "0".equals(Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDIN).get(0).getString("STATO")));
        assertEquals("2", Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDINTOSEND).get(0).getString("IDZONA"));
        assertEquals(1, Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDIN).size());
        assertEquals(2, Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDOUT).size());
    }
}
