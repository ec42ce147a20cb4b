/*
 * Drives the Presencia plugin through the Arranque harness. Plugin calls go in as JSON. Geofence
 * transitions, permission answers, waits and a fake home server are host steps. Replies and
 * outgoing requests are read back from a.salida. The tests cover configuration and location
 * permission, the arrive and leave requests sent home with their retries, and the rules of
 * GeofenceReceiver and Presencia called directly. The server address in CONF is the port that
 * transicionesYReintentos opens with its hub step.
 */
package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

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
    /**
     * Single quotes are accepted by org.json; the token here is what hub expects in every request
     * as "Bearer tk".
     */
    private static final String CONF = "{'places':[{'id':'casa','lat':1,'lon':2},{'id':'trabajo','lat':3,'lon':4}],"
            + "'token':'tk','server':'http://127.0.0.1:8768'}";

    @After public void cerrar() { a.cerrar(); }

    /**
     * Synchronous call that unwraps the reply's datos object.
     */
    private JSONObject datos(String metodo, String opciones) throws Exception {
        return a.llamar("Presencia", metodo, opciones).getJSONObject("datos");
    }

    /**
     * lugares is a list of already quoted ids, such as 'casa','trabajo'.
     */
    private void geocerca(String t, String lugares) throws Exception {
        a.linea("{'host':'geocerca','transicion':'" + t + "','lugares':[" + lugares + "]}");
    }

    // Los pedidos nuevos a la casa, hasta n (u 8 s): "lugar evento código;".
    private int visto;

    /**
     * Resumes at visto, so a request is never counted twice across calls. It polls with 100 ms
     * waits, at most 80 of them, until n requests are seen. A pass still collects every new entry,
     * even beyond n. The place is the third piece of the route: "/a/casa/b" splits into "", a,
     * casa.
     */
    private String hub(int n) throws Exception {
        String s = "";
        // The wait is the loop's update step, so it runs after each scan of new entries.
        for (int k = 0; k < 80 && n > 0; k++, a.linea("{'host':'espera','ms':100}")) {
            for (; visto < a.salida.size(); visto++) {
                JSONObject h = a.salida.get(visto).optJSONObject("hub");
                if (h == null) continue;
                n--;
                JSONObject cuerpo = h.getJSONObject("cuerpo");
                assertEquals("Bearer tk", h.getString("auth"));
                // En segundos (diez cifras), no en milisegundos.
                assertEquals(10, cuerpo.getString("at").length());
                s += h.getString("ruta").split("/")[2] + " " + cuerpo.get("event") + " " + h.get("codigo") + ";";
            }
        }
        return s;
    }

    @Test public void configurarPermisoYAjustes() throws Exception {
        assertEquals("{\"ok\":true,\"places\":\"casa,trabajo\"}", datos("configure", CONF).toString());
        assertTrue(datos("configure", CONF).getBoolean("igual"));
        // Renaming the 'token' key leaves no token, and the call fails at top level with ok false.
        assertFalse(a.llamar("Presencia", "configure", CONF.replace("'token'", "'otro'")).getBoolean("ok"));
        // Denied first, then granted: registered lists both places either way, but only the
        // granted request raises the registration count from 1 to 2.
        for (boolean dar : new boolean[] {false, true}) {
            String id = a.mandar("Presencia", "requestLocation", null);
            a.bombear();
            a.linea("{'host':'permiso','dar':" + dar + "}");
            JSONObject d = a.esperar(id, 5000).getJSONObject("datos");
            assertEquals(dar + " casa,trabajo", d.get("location") + " " + d.get("registered"));
            assertEquals(dar ? 2 : 1, Arranque.CERCO.registros);
        }
        // Sin lugares se quitan las de antes.
        datos("configure", CONF.replaceAll("\\[.*]", "[]"));
        // Both must be empty: the fence list prints [] and registered is an empty string.
        assertEquals("[]", Arranque.CERCO.lugares + datos("status", "{}").getString("registered"));
        // openSettings answers with the app-details settings action aimed at this package.
        assertTrue(a.linea("{'plugin':'Presencia','metodo':'openSettings'}").toString()
                .contains("APPLICATION_DETAILS_SETTINGS\",\"datos\":\"package:com.syviro.hogar"));
    }

    @Test public void transicionesYReintentos() throws Exception {
        // Opens the fake home server on the port CONF points to.
        a.linea("{'host':'hub','puerto':8768}");
        datos("configure", CONF);
        geocerca("dwell", "'casa'");
        geocerca("exit", "'casa'");
        // Lo mandado escribe "last": se espera antes de mirar el paso cerca.
        assertEquals("casa arrive 200;casa leave 200;", hub(2));
        // Enter then exit with no dwell sends nothing and is only noted in last.
        geocerca("enter", "'trabajo'");
        geocerca("exit", "'trabajo'");
        assertTrue(datos("status", "{}").getString("last").endsWith("pasé cerca: no cuenta"));
        // One dwell for two places gives one arrive per place, in the order given.
        geocerca("dwell", "'casa','trabajo'");
        assertEquals("casa arrive 200;trabajo arrive 200;", hub(2));
        // Sin casa o con 500 queda, con una alarma; un 4xx se tira.
        a.linea("{'host':'hub','apagar':true}");
        geocerca("exit", "'casa'");
        a.linea("{'host':'espera','ms':4000}");
        a.linea("{'host':'hub','puerto':8768,'codigo':500}");
        a.linea("{'host':'alarma'}");
        // Three attempts reach the server and each gets 500, so the leave stays queued.
        assertEquals("casa leave 500;".repeat(3), hub(3));
        a.linea("{'host':'espera','ms':2000}");
        // Same server now answering 200; the next alarm delivers the queued leave once.
        a.linea("{'host':'hub','codigo':200}");
        a.linea("{'host':'alarma'}");
        assertEquals("casa leave 200;", hub(1));
        a.linea("{'host':'hub','codigo':404}");
        geocerca("dwell", "'casa'");
        assertEquals("casa arrive 404;", hub(1));
        a.linea("{'host':'espera','ms':200}");
        // After the 404 nothing is left queued: pendientes is an empty list.
        assertEquals("[]", Presencia.prefs(a.actividad()).getString("pendientes", null));
    }

    @Test public void reglas() throws Exception {
        // paso de cada transición (1 ENTER, 2 EXIT, 3 ninguna, 4 DWELL) en cada estado.
        String pasos = "";
        for (int t = 1; t <= 4; t++) {
            for (String era : new String[] {"entrando", "adentro", "afuera"}) {
                // Reading the table: ENTER from afuera only moves to entrando. EXIT from entrando
                // returns to afuera with no event. DWELL while already adentro sends nothing. Type
                // 3 gives null in every state.
                String[] p = GeofenceReceiver.paso(t, era);
                pasos += p == null ? "-;" : p[0] + " " + p[1] + ";";
            }
        }
        assertEquals("entrando null;adentro null;entrando null;afuera null;afuera leave;afuera null;-;-;-;"
                + "adentro arrive;adentro null;adentro arrive;", pasos);
        // Leaves come before arrivals even though the arrivals list is passed first.
        assertEquals("[[casa, leave], [trabajo, arrive]]", Arrays.deepToString(
                GeofenceReceiver.pairs(Arrays.asList("trabajo"), Arrays.asList("casa")).toArray()));
        // Vence al día justo, salvo con una llegada pendiente.
        long dia = Presencia.REGISTRAR_CADA_MS;
        assertTrue(Presencia.vencido(0, Map.of(), dia));
        // Moving the first argument from 0 to 1 turns the result false, so the bound is met at
        // exactly dia.
        assertFalse(Presencia.vencido(1, Map.of(), dia));
        assertFalse(Presencia.vencido(0, Map.of("dentro_casa", "entrando"), dia));
        assertTrue(Presencia.vencido(0, Map.of("dentro_casa", "adentro"), dia));
        // Tope de 10; uno que llega mientras se manda otro (que el tope tira) no se pierde.
        Context c = RuntimeEnvironment.getApplication();
        // Eleven arrivals against a cap of 10: p1, the oldest, is dropped.
        for (int k = 1; k <= 11; k++) GeofenceReceiver.anotar(c, "p" + k, "arrive", k);
        // One-element array so the handler lambda can change it.
        String[] llegaron = {""};
        // Port 0 lets the system pick a free port.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // Queued during the first request, p12 must still go out within the same mandar call.
            if (llegaron[0].isEmpty()) GeofenceReceiver.anotar(c, "p12", "arrive", 12);
            llegaron[0] += x.getRequestURI().getPath().split("/")[2] + " ";
            // A length of -1 sends no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        s.start();
        // commit writes synchronously, so mandar reads this token and the server's real port.
        Presencia.prefs(c).edit().putString("token", "tk")
                .putString("server", "http://127.0.0.1:" + s.getAddress().getPort()).commit();
        GeofenceReceiver.mandar(c);
        s.stop(0);
        assertEquals("p2 p3 p4 p5 p6 p7 p8 p9 p10 p11 p12 ", llegaron[0]);
    }
}
