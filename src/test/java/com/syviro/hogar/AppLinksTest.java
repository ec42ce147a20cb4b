/*
 * Checks that AppLinks loads https links to the home's host into the WebView, both when they start
 * the app and when they arrive while it is open. It also checks that other links produce no load
 * beyond the start page: a different host, plain http, and the app's own entrar scheme.
 */
package com.syviro.hogar;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(Arranque.Corredor.class)
public class AppLinksTest {
    private final Arranque a = new Arranque();

    @After
    public void cerrar() {
        a.cerrar();
    }

    @Test
    public void unLinkALaCasaSeCargaAlAbrirYConLaAppAbierta() throws Exception {
        a.lanzar("https://127.0.0.1:8443/luces?cuarto=1");
        assertEquals(List.of("https://127.0.0.1:8443", "https://127.0.0.1:8443/luces?cuarto=1"), cargas(a.salida));
        assertEquals(List.of("https://127.0.0.1:8443/clima"),
                cargas(a.linea("{\"host\":\"abrir\",\"url\":\"https://127.0.0.1:8443/clima\"}")));
    }

    @Test
    public void losDemasLinksNoSeTocan() throws Exception {
        a.lanzar("https://otro.example/x");
        assertEquals(List.of("https://127.0.0.1:8443"), cargas(a.salida));
        assertEquals(List.of(), cargas(a.linea("{\"host\":\"abrir\",\"url\":\"http://127.0.0.1:8443/x\"}")));
        assertEquals(List.of(), cargas(a.linea("{\"host\":\"abrir\",\"url\":\"com.syviro.hogar://entrar?n=x&c=y\"}")));
    }

    private static List<String> cargas(List<JSONObject> l) {
        // Keeps only carga entries, the URLs the WebView was told to load, and drops answers and
        // other output.
        return l.stream().filter(o -> o.has("carga")).map(o -> o.optString("carga")).collect(Collectors.toList());
    }
}
