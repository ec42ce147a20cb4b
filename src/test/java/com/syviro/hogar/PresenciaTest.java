package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

@RunWith(Arranque.Corredor.class)
public class PresenciaTest {
    private final Arranque a = new Arranque();
    private static final String CONF = "{\"places\":[{\"id\":\"casa\",\"lat\":1,\"lon\":2},"
            + "{\"id\":\"trabajo\",\"lat\":3,\"lon\":4}],\"token\":\"tk\",\"server\":\"http://127.0.0.1:8768\"}";

    @After public void cerrar() {
        a.cerrar();
    }

    private JSONObject datos(String metodo, String opciones) throws Exception {
        return a.llamar("Presencia", metodo, opciones).getJSONObject("datos");
    }

    private String geocerca(String t, String lugares) throws Exception {
        a.linea("{\"host\":\"geocerca\",\"transicion\":\"" + t + "\",\"lugares\":" + lugares + "}");
        return datos("status", "{}").getString("last");
    }

    // Lo que el hub recibió desde la última vez, hasta tener n pedidos (o 8 s): "lugar evento código;".
    private int visto;

    private String hub(int n) throws Exception {
        StringBuilder s = new StringBuilder();
        long fin = System.currentTimeMillis() + 8000;
        for (int k = 0; k < n && System.currentTimeMillis() < fin; a.linea("{\"host\":\"espera\",\"ms\":100}")) {
            for (; visto < a.salida.size(); visto++) {
                JSONObject h = a.salida.get(visto).optJSONObject("hub");
                if (h == null) continue;
                k++;
                JSONObject cuerpo = h.getJSONObject("cuerpo");
                assertEquals("Bearer tk", h.getString("auth"));
                assertTrue(Math.abs(cuerpo.getLong("at") - System.currentTimeMillis() / 1000) < 60);
                s.append(h.getString("ruta").split("/")[2]).append(' ').append(cuerpo.getString("event"))
                        .append(' ').append(h.getInt("codigo")).append(';');
            }
        }
        return s.toString();
    }

    @Test public void configurar() throws Exception {
        assertEquals("{\"ok\":true,\"places\":\"casa,trabajo\"}", datos("configure", CONF).toString());
        assertEquals("casa,trabajo", datos("status", "{}").getString("registered"));
        assertTrue(datos("configure", CONF).getBoolean("igual"));
        assertEquals(1, Arranque.CERCO.registros);
        assertFalse(a.llamar("Presencia", "configure", CONF.replace("\"token\"", "\"otro\"")).getBoolean("ok"));
    }

    @Test public void permisoYAjustes() throws Exception {
        datos("configure", CONF);
        for (boolean dar : new boolean[] {false, true}) {
            String id = a.mandar("Presencia", "requestLocation", new JSONObject());
            a.bombear();
            a.linea("{\"host\":\"permiso\",\"dar\":" + dar + "}");
            assertEquals(dar, a.esperar(id, 5000).getJSONObject("datos").getBoolean("location"));
            assertEquals(dar ? 2 : 1, Arranque.CERCO.registros);
        }
        a.llamar("Presencia", "openSettings", "{}");
        JSONObject ajustes = a.salida.get(a.salida.size() - 1).getJSONObject("actividad");
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", ajustes.getString("accion"));
        assertEquals("package:com.syviro.hogar", ajustes.getString("datos"));
    }

    @Test public void transiciones() throws Exception {
        a.linea("{\"host\":\"hub\",\"puerto\":8768}");
        datos("configure", CONF);
        geocerca("dwell", "[\"casa\"]");
        assertEquals("casa arrive 200;", hub(1));
        geocerca("exit", "[\"casa\"]");
        geocerca("enter", "[\"trabajo\"]");
        assertTrue(geocerca("exit", "[\"trabajo\"]").endsWith("trabajo pasé cerca: no cuenta"));
        geocerca("dwell", "[\"casa\",\"trabajo\"]");
        assertEquals("casa leave 200;casa arrive 200;trabajo arrive 200;", hub(3));
    }

    private String alarma() throws Exception {
        return a.linea("{\"host\":\"alarma\"}").get(0).getString("alarma");
    }

    @Test public void reintentos() throws Exception {
        a.linea("{\"host\":\"hub\",\"puerto\":8768,\"codigo\":500}");
        datos("configure", CONF);
        geocerca("dwell", "[\"casa\"]");
        assertEquals("casa arrive 500;casa arrive 500;casa arrive 500;", hub(3));
        a.linea("{\"host\":\"espera\",\"ms\":2000}");
        a.linea("{\"host\":\"hub\",\"apagar\":true}");
        assertEquals("suena", alarma());
        a.linea("{\"host\":\"espera\",\"ms\":4000}");
        a.linea("{\"host\":\"hub\",\"puerto\":8768,\"codigo\":200}");
        alarma();
        assertEquals("casa arrive 200;", hub(1));
        a.linea("{\"host\":\"hub\",\"codigo\":404}");
        geocerca("exit", "[\"casa\"]");
        assertEquals("casa leave 404;", hub(1));
        a.linea("{\"host\":\"espera\",\"ms\":200}");
        assertEquals("[]", Presencia.prefs(a.actividad()).getString("pendientes", null));
        assertEquals("ninguna", alarma());
    }

    // Cada transición desde cada estado, y una que no es transición; después el orden de pairs.
    @Test public void pasosYPares() {
        StringBuilder s = new StringBuilder();
        for (int t : new int[] {Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_DWELL,
                Geofence.GEOFENCE_TRANSITION_EXIT, 3}) {
            for (String era : new String[] {"", "entrando", "adentro", "afuera"}) {
                String[] p = GeofenceReceiver.paso(t, era);
                s.append(p == null ? "-" : p[0] + " " + p[1]).append(';');
            }
        }
        assertEquals("entrando null;entrando null;adentro null;entrando null;"
                + "adentro arrive;adentro arrive;adentro null;adentro arrive;"
                + "afuera leave;afuera null;afuera leave;afuera null;-;-;-;-;", s.toString());
        s.setLength(0);
        for (String[] p : GeofenceReceiver.pairs(Arrays.asList("trabajo", "gym"), Arrays.asList("casa"))) {
            s.append(p[0]).append(' ').append(p[1]).append(';');
        }
        assertEquals("casa leave;trabajo arrive;gym arrive;", s.toString());
    }

    @Test public void vencido() {
        long dia = Presencia.REGISTRAR_CADA_MS;
        assertTrue(Presencia.vencido(1000, Map.of(), 1000 + dia));
        assertFalse(Presencia.vencido(1000, Map.of(), 999 + dia));
        assertFalse(Presencia.vencido(0, Map.of("dentro_casa", "entrando"), dia));
        assertTrue(Presencia.vencido(0, Map.of("dentro_casa", "adentro"), dia));
    }

    // Tope de 10, y un aviso que llega mientras se manda otro (y el tope tira al que se manda) no se pierde.
    @Test public void cola() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        for (int k = 1; k <= 11; k++) GeofenceReceiver.anotar(c, "p" + k, "arrive", k);
        JSONArray q = new JSONArray(Presencia.prefs(c).getString("pendientes", ""));
        assertEquals(10, q.length());
        assertEquals("p2", q.getJSONObject(0).getString("place"));
        StringBuilder llegaron = new StringBuilder();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            if (llegaron.length() == 0) GeofenceReceiver.anotar(c, "p12", "arrive", 12);
            llegaron.append(x.getRequestURI().getPath().split("/")[2]).append(' ');
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        s.start();
        Presencia.prefs(c).edit().putString("token", "tk")
                .putString("server", "http://127.0.0.1:" + s.getAddress().getPort()).commit();
        GeofenceReceiver.mandar(c);
        s.stop(0);
        assertEquals("p2 p3 p4 p5 p6 p7 p8 p9 p10 p11 p12 ", llegaron.toString());
        assertEquals("[]", Presencia.prefs(c).getString("pendientes", ""));
    }
}
