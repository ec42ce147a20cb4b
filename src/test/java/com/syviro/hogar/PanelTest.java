/*
 * Runs the app as its panel variant under Arranque.Panel. Checks the window flags: screen kept on,
 * shown over the lock screen, and bars hidden and hidden again on focus. Also checks that pausing
 * and resuming without the camera service only logs, and that back does not close.
 */
package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Arranque.Panel.class)
public class PanelTest {
    private final Arranque a = new Arranque();

    @After
    public void cerrar() {
        a.cerrar();
    }

    @Test
    public void pantallaEncendidaSobreElBloqueoYSinBarras() throws Exception {
        JSONObject v = MainActivityTest.ultima(a.linea("{\"host\":\"ventana\",\"mostrar\":true}")).getJSONObject("ventana");
        assertTrue(v.getBoolean("encendida"));
        assertTrue(v.getBoolean("sobreBloqueo"));
        assertEquals(false, v.getBoolean("barras"));
        // Las barras que se mostraron se esconden de nuevo con el foco.
        assertEquals(true, ventana().getBoolean("barras"));
        a.linea("{\"host\":\"foco\"}");
        assertEquals(false, ventana().getBoolean("barras"));
    }

    @Test
    public void sinCamaraSigueYAtrasNoCierra() throws Exception {
        a.linea("{\"host\":\"pausa\"}");
        a.linea("{\"host\":\"sigue\"}");
        long avisos = a.salida.stream().filter(o -> o.optString("log").startsWith(
                "W/Hogar: cámara java.lang.ClassNotFoundException: com.syviro.hogar.CamaraServicio")).count();
        // One warning comes from the pause and one from the resume.
        assertEquals(2, avisos);
        assertEquals("sigue", MainActivityTest.ultima(a.linea("{\"host\":\"atras\"}")).getString("actividad"));
        // The panel variant reports its own application id.
        assertEquals("com.syviro.hogar.panel", a.llamar("Entrar", "info", "{}").getJSONObject("datos").getString("app"));
    }

    /**
     * The latest window state reported by the harness.
     */
    private JSONObject ventana() throws Exception {
        return MainActivityTest.ultima(a.linea("{\"host\":\"ventana\"}")).getJSONObject("ventana");
    }
}
