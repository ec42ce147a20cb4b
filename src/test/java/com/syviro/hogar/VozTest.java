/*
 * Checks the Voz plugin's listening and speaking through the Arranque harness. Recognizer
 * availability, permission answers, recognizer output, clock steps and TTS readiness are given as
 * host steps. The listening tests follow one request from the call to its text or its error code,
 * and watch the three muted flags the audio step reports. The speaking tests check which texts
 * reach the engine and in which locale, and that callar settles a request the engine never
 * finishes.
 */
package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

// La voz de Android por el puente: el reconocedor y el motor de TTS los hace el arranque.
@RunWith(Arranque.Corredor.class)
public class VozTest {
    private final Arranque a = new Arranque();

    @After public void cerrar() { a.cerrar(); }

    // un paso del anfitrión (org.json acepta comillas simples)
    private List<JSONObject> h(String l) throws Exception {
        return a.linea("{host:" + l + "}");
    }

    /**
     * The audio step's three muted flags, read as a JSON string such as [true,true,true].
     */
    private String mudos() throws Exception {
        return h("'audio'").get(0).getJSONObject("audio").getString("mudos");
    }

    /**
     * Waits up to 5 s for the reply and returns its error code.
     */
    private String error(String id) {
        return a.esperar(id, 5000).optJSONObject("error").optString("code");
    }

    /**
     * Sent without waiting; the reply is fetched later by its id.
     */
    private String escuchar() {
        return a.mandar("Voz", "escuchar", new JSONObject());
    }

    /**
     * A recognizer exists and RECORD_AUDIO is granted; escucharRechaza shows the error codes when
     * either is missing.
     */
    private void microfono() throws Exception {
        h("'reconocedor',hay:true");
        h("'permiso',permisos:['android.permission.RECORD_AUDIO']");
    }

    @Test public void escucharSilenciaYDaElTexto() throws Exception {
        microfono();
        // Listeners are registered so that parcial and nivel events show up in a.salida.
        a.mandar("Voz", "addListener", new JSONObject().put("eventName", "parcial"));
        a.mandar("Voz", "addListener", new JSONObject().put("eventName", "nivel"));
        String id = escuchar();
        a.bombear();
        assertEquals("[true,true,true]", mudos());
        // A raw level of 4 comes out in the nivel event as 0.5.
        h("'reconocedor',parcial:'prende',nivel:4");
        h("'reconocedor',resultado:'prende la luz'");
        assertEquals("prende la luz", a.esperar(id, 5000).getJSONObject("datos").getString("texto"));
        String todo = a.salida.toString();
        assertTrue(todo, todo.contains("{\"nivel\":0.5}") && todo.contains("{\"texto\":\"prende\"}"));
        // Still muted right after the result; the flags clear only after 400 ms of clock.
        assertEquals("[true,true,true]", mudos());
        h("'reloj',ms:400");
        assertEquals("[false,false,false]", mudos());
        // la red de 15 s de la escucha anterior no devuelve los pitidos en medio de otra
        escuchar();
        h("'reloj',ms:15000");
        assertEquals("[true,true,true]", mudos());
    }

    @Test public void escucharRechaza() throws Exception {
        h("'reconocedor',hay:true");
        String id = escuchar();
        a.bombear();
        // Denied permission rejects the pending request with code permiso.
        h("'permiso',dar:false");
        assertEquals("permiso", error(id));
        microfono();
        id = escuchar();
        a.bombear();
        // A second escuchar rejects the first one with code otra.
        String otra = escuchar();
        assertEquals("otra", error(id));
        // Recognizer error 5 becomes the code error-5.
        h("'reconocedor',error:5");
        assertEquals("error-5", error(otra));
        h("'reconocedor',hay:false");
        assertEquals("sin-reconocedor", error(escuchar()));
    }

    @Test public void pararYSilencio() throws Exception {
        microfono();
        String id = escuchar();
        assertTrue(a.llamar("Voz", "parar", "{}").getBoolean("ok"));
        // A blank result rejects with silencio instead of giving empty text.
        h("'reconocedor',resultado:' '");
        assertEquals("silencio", error(id));
    }

    @Test public void hablarConElCastellanoQueHay() throws Exception {
        // Before the engine is ready hablar still answers ok, but dijo shows the text is never
        // spoken.
        assertTrue(a.llamar("Voz", "hablar", "{texto:'todavía no'}").getBoolean("ok"));
        h("'tts',listo:true,idiomas:['es-MX']");
        assertTrue(a.llamar("Voz", "hablar", "{texto:'hola casa'}").getBoolean("ok"));
        // Blank text is not spoken either.
        a.llamar("Voz", "hablar", "{texto:'  '}");
        JSONObject t = h("'tts'").get(0).getJSONObject("tts");
        assertEquals("[\"hola casa\"]", t.getString("dijo"));
        // The es-MX tag is reported in Locale form, es_MX.
        assertEquals("es_MX", t.getString("idioma"));
    }

    @Test public void callarResuelveLoPendiente() throws Exception {
        a.lanzar(null);
        h("'tts',listo:true");
        // un motor que nunca avisa que terminó
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // With no listener, no utterance ever reports that it finished.
        t.setOnUtteranceProgressListener(null);
        String id = a.mandar("Voz", "hablar", new JSONObject().put("texto", "hola"));
        // Still unanswered after 300 ms.
        assertNull(a.esperar(id, 300));
        assertTrue(a.llamar("Voz", "callar", "{}").getBoolean("ok"));
        // callar answers the pending hablar with ok and stops the engine.
        assertTrue(a.esperar(id, 1000).getBoolean("ok"));
        assertTrue(shadowOf(t).isStopped());
    }
}
