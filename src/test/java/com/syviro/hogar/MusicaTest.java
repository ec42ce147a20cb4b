/*
 * Tests the Musica plugin: which installed player app plays a search, the return to the main
 * activity after a delay, media key controls, and volume set in steps. App installs and audio
 * state are simulated by host lines sent to the harness.
 */
package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Arranque.Corredor.class)
public class MusicaTest {
    /**
     * Host line that marks the Spotify package as installed.
     */
    private static final String SPOTIFY = "{\"host\":\"instalar\",\"paquete\":\"com.spotify.music\"}";
    private final Arranque a = new Arranque();

    @After
    public void cerrar() {
        a.cerrar();
    }

    private JSONObject musica(String metodo, String opciones) {
        return a.llamar("Musica", metodo, opciones);
    }

    private String reloj(long ms) throws Exception {
        // Advances the simulated clock and returns what the app emitted as text, where "[]" means
        // nothing happened.
        return a.linea("{\"host\":\"reloj\",\"ms\":" + ms + "}").toString();
    }

    @Test
    public void reproducirYVolver() throws Exception {
        a.linea(SPOTIFY);
        a.linea("{\"host\":\"instalar\",\"paquete\":\"com.google.android.apps.youtube.music\"}");
        JSONObject r = musica("reproducir", "{\"consulta\":\"los piojos\",\"app\":\"youtube_music\"}");
        assertEquals("youtube_music", r.getJSONObject("datos").getString("app"));
        // The last output line is the intent that was launched.
        JSONObject i = a.salida.get(a.salida.size() - 1).getJSONObject("actividad");
        assertEquals("android.media.action.MEDIA_PLAY_FROM_SEARCH com.google.android.apps.youtube.music los piojos",
                i.getString("accion") + " " + i.getString("paquete") + " " + i.getString("query"));
        assertEquals("[]", reloj(3999));
        // At 3999 + 1 = 4000 ms after playback starts, the main activity is brought back.
        assertTrue(reloj(1).contains("MainActivity\"}}"));
        musica("reproducir", "{\"consulta\":\"los piojos\",\"volver\":false}");
        // With volver set to false, nothing is brought back even after 5000 ms.
        assertEquals("[]", reloj(5000));
    }

    @Test
    public void estadoYEleccion() throws Exception {
        assertEquals("sin-app", musica("reproducir", "{\"consulta\":\"x\"}").getJSONObject("error").getString("code"));
        a.linea(SPOTIFY);
        // Only spotify is listed, since only its package was installed.
        assertEquals("{\"apps\":[\"spotify\"],\"volumen\":0}",
                musica("estado", "{}").getString("datos"));
        // The requested youtube_music is not installed, so the one available app plays instead.
        assertEquals("spotify", musica("reproducir", "{\"consulta\":\"x\",\"app\":\"youtube_music\"}")
                .getJSONObject("datos").getString("app"));
    }

    @Test
    public void control() throws Exception {
        for (String s : new String[] {"pausa", "seguir", "siguiente", "anterior"}) {
            assertEquals(true, musica("control", "{\"accion\":\"" + s + "\"}").getBoolean("ok"));
        }
        assertEquals("accion", musica("control", "{\"accion\":\"otra\"}")
                .getJSONObject("error").getString("code"));
        // Each action sends one key down and one key up, in the order of the loop; 127, 126, 87
        // and 88 are Android's media pause, play, next and previous key codes.
        assertEquals("[\"127 abajo\",\"127 arriba\",\"126 abajo\",\"126 arriba\","
                + "\"87 abajo\",\"87 arriba\",\"88 abajo\",\"88 arriba\"]",
                a.linea("{\"host\":\"audio\"}").get(0).getJSONObject("audio").getString("teclas"));
    }

    @Test
    public void volumen() throws Exception {
        // 50 de 100 con 15 pasos: 8 (53); tres pasos abajo: 5 (33).
        assertEquals(53, musica("volumen", "{\"nivel\":50}").getJSONObject("datos").getInt("volumen"));
        // Three steps down from 8 gives 5, and 5 × 100 / 15 = 33.3, shown as 33.
        assertEquals(33, musica("volumen", "{\"cambio\":-3}").getJSONObject("datos").getInt("volumen"));
        // The music stream is stored in raw steps, 5 out of 15.
        assertEquals(5, a.linea("{\"host\":\"audio\"}").get(0).getJSONObject("audio").getInt("musica"));
    }
}
