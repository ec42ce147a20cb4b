/*
 * Starts the main activity under the harness and checks how it is wired. Each of the eleven
 * plugins answers a basic call. A dead renderer is recreated once and closes the activity on a
 * second death. Back navigates inside the page before closing, and pausing saves cookies.
 */
package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Arranque.Corredor.class)
public class MainActivityTest {
    private final Arranque a = new Arranque();

    @After
    public void cerrar() {
        a.cerrar();
    }

    @Test
    public void arrancaConLosOnceYCargaLaCasa() throws Exception {
        String[][] llamadas = {
            {"Entrar", "info"}, {"Presencia", "status"}, {"Salida", "checkPermissions"},
            {"Pantalla", "checkPermissions"}, {"AppLinks", "checkPermissions"}, {"Voz", "callar"},
            {"Oido", "descargar"}, {"Habla", "callar"}, {"Modelos", "estado"},
            {"Despertador", "estado"}, {"Musica", "estado"},
        };
        for (String[] l : llamadas) {
            JSONObject r = a.llamar(l[0], l[1], "{}");
            assertTrue(l[0] + " " + r, r.getBoolean("ok"));
        }
        // The first output line is the load of the panel's base address.
        assertEquals("https://127.0.0.1:8443", a.salida.get(0).getString("carga"));
    }

    @Test
    public void elRendererMuertoRecreaYDosVecesCierra() throws Exception {
        // Lejos de cualquier muerte anterior: se recrea, y otra antes de 10 s cierra.
        a.linea("{\"host\":\"reloj\",\"ms\":11000}");
        // After the recreation, the plugin call that follows shows the bridge answers again.
        assertEquals("recreada", ultima(a.linea("{\"host\":\"renderer\"}")).getString("actividad"));
        assertTrue(a.llamar("Entrar", "info", "{}").getBoolean("ok"));
        assertEquals("cerrada", ultima(a.linea("{\"host\":\"renderer\",\"colgo\":false}")).getString("actividad"));
    }

    @Test
    public void atrasVuelveEnLaPaginaOCierraElTelefono() throws Exception {
        a.linea("{\"host\":\"pagina\",\"url\":\"https://127.0.0.1:8443/luces\"}");
        // From /luces, back goes to the base address and keeps the activity open.
        JSONObject r = ultima(a.linea("{\"host\":\"atras\"}"));
        assertEquals("sigue", r.getString("actividad"));
        assertEquals("https://127.0.0.1:8443", r.getString("pagina"));
        // Once at the base address, back closes the activity.
        assertEquals("cerrada", ultima(a.linea("{\"host\":\"atras\"}")).getString("actividad"));
    }

    @Test
    public void laPausaGuardaLasCookies() throws Exception {
        a.actividad();
        assertEquals(1, ultima(a.linea("{\"host\":\"pausa\"}")).getInt("galletas"));
    }

    /**
     * Returns the last element of the harness output; an empty list throws
     * IndexOutOfBoundsException.
     */
    static JSONObject ultima(java.util.List<JSONObject> l) {
        return l.get(l.size() - 1);
    }
}
