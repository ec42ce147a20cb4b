/*
 * Tests the Entrar plugin's Google sign-in round trip through the Arranque harness. google(url)
 * asks the plugin to open a sign-in address, and google() also takes the URI handed to the browser
 * from the last output line. vuelve() simulates the browser coming back and collects the pages
 * that were loaded. Each test uses its own harness, which cerrar closes after the test.
 */
package com.syviro.hogar;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Arranque.Corredor.class)
public class EntrarTest {
    private final Arranque a = new Arranque();

    @After
    public void cerrar() {
        a.cerrar();
    }

    private JSONObject google(String url) {
        return a.llamar("Entrar", "google", "{\"url\":\"" + url + "\"}");
    }

    // Abre la entrada y devuelve lo que se abrió en el navegador.
    private Uri google() throws Exception {
        // The call must succeed before the last output line is read, because that line is taken to
        // be the activity launched for the browser.
        assertEquals(true, google("https://127.0.0.1:8443/entrar/google").getBoolean("ok"));
        JSONObject o = a.salida.get(a.salida.size() - 1);
        return Uri.parse(o.getJSONObject("actividad").getString("datos"));
    }

    // Lo que la página cargó cuando el navegador volvió ("" si nada).
    private String vuelve(String paso) throws Exception {
        StringBuilder s = new StringBuilder();
        // optString's default of "" means no load gives "", one load gives its URL and two loads
        // give both joined, which is what the lanzar case checks.
        for (JSONObject o : a.linea("{\"host\":\"navegador\"," + paso + "}")) s.append(o.optString("carga"));
        return s.toString();
    }

    @Test
    public void entrarYVolver() throws Exception {
        Uri u = google();
        assertEquals("com.syviro.hogar", u.getQueryParameter("app"));
        assertEquals(32, u.getQueryParameter("n").length());
        assertEquals("https://127.0.0.1:8443/entrar/app?c=abc", vuelve("\"c\":\"abc\""));
        // El mismo n otra vez ya no sirve.
        assertEquals("", vuelve("\"c\":\"abc\""));
        google();
        assertEquals("https://127.0.0.1:8443/entrar?error=x", vuelve("\"error\":\"x\""));
        // Con la app cerrada: se lanza con el regreso y, tras la página, carga la entrada.
        google();
        assertEquals("https://127.0.0.1:8443https://127.0.0.1:8443/entrar/app?c=abc",
                vuelve("\"c\":\"abc\",\"lanzar\":true"));
    }

    @Test
    public void vueltaAjenaOVencida() throws Exception {
        google();
        assertEquals("", vuelve("\"c\":\"abc\",\"n\":\"otro\""));
        google();
        // 900001 ms is one millisecond past fifteen minutes, so the pending sign-in has expired by
        // the time the browser returns.
        a.linea("{\"host\":\"reloj\",\"ms\":900001}");
        assertEquals("", vuelve("\"c\":\"abc\""));
    }

    @Test
    public void direccionAjena() throws Exception {
        // Each address differs from the accepted one in a single part: the scheme, the host, or
        // the path.
        for (String url : new String[] {"http://127.0.0.1:8443/entrar/google",
                "https://otra.casa:8443/entrar/google", "https://127.0.0.1:8443/entrar/otra"}) {
            assertEquals(url, "Esa dirección no es la del panel.",
                    google(url).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void info() throws Exception {
        JSONObject d = a.llamar("Entrar", "info", "{}").getJSONObject("datos");
        assertEquals("1.0 1 com.syviro.hogar", d.getString("version") + " " + d.getLong("codigo")
                + " " + d.getString("app"));
    }
}
