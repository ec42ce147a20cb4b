package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;

// El oído de sherpa-onnx por el puente: los modelos se bajan con Modelos desde la casa y el
// micrófono del arranque da el audio a 16 kHz, al ritmo de verdad.
@RunWith(Arranque.Corredor.class)
public class OidoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Arranque a = new Arranque();

    private static final String OIDO = "{\"modelo\":\"oido-es\",\"vad\":\"silero\"}";

    @After
    public void cerrar() {
        a.cerrar();
    }

    // Baja "oido-es" (un transductor), "silero" (el VAD) y "texto" (solo tokens.txt).
    private void bajar() throws Exception {
        File c = tmp.getRoot();
        for (String f : new String[]{"tokens.txt", "encoder.onnx", "decoder.onnx", "joiner.onnx", "silero_vad.onnx"})
            Files.writeString(new File(c, f).toPath(), f);
        a.linea("{\"host\":\"hub\",\"puerto\":8793,\"carpeta\":\"" + c + "\"}");
        bajar("oido-es", "tokens.txt", "encoder.onnx", "decoder.onnx", "joiner.onnx");
        bajar("silero", "silero_vad.onnx");
        bajar("texto", "tokens.txt");
    }

    private void bajar(String id, String... archivos) {
        String l = "";
        for (String f : archivos) l += ",{\"nombre\":\"" + f + "\",\"url\":\"http://127.0.0.1:8793/" + f + "\"}";
        assertTrue(a.llamar("Modelos", "bajar", "{\"id\":\"" + id + "\",\"archivos\":[" + l.substring(1) + "]}").optBoolean("ok"));
    }

    // Cargado y con el micrófono dado, que oye tramos alternados de silencio y voz (en segundos).
    private void listo(float... tramos) throws Exception {
        bajar();
        assertTrue(a.llamar("Oido", "cargar", OIDO).optBoolean("ok"));
        a.linea("{\"host\":\"permiso\",\"permisos\":[\"android.permission.RECORD_AUDIO\"]}");
        int total = 0;
        for (float s : tramos) total += (int) (s * 16000);
        short[] x = new short[total];
        for (int k = 0, i = 0; k < tramos.length; k++) {
            for (int j = 0; j < (int) (tramos[k] * 16000); j++, i++) {
                // Voz de mentira: un tono de 140 Hz en cuatro sílabas por segundo
                if (k % 2 == 1) x[i] = (short) (6000 * (1.1 + Math.sin(j * Math.PI / 2000)) * Math.sin(j * Math.PI / 57));
            }
        }
        ShadowAudioRecord.setSource(new Arranque.Microfono(x));
    }

    private static String codigo(JSONObject r) {
        return r.optJSONObject("error").optString("code");
    }

    @Test
    public void cargarYSinModelo() throws Exception {
        bajar();
        JSONObject d = a.llamar("Oido", "cargar", OIDO).getJSONObject("datos");
        assertEquals("transductor", d.getString("tipo"));
        assertTrue(d.has("ms"));
        // Lo mismo no se vuelve a leer.
        assertTrue(a.llamar("Oido", "cargar", OIDO).optBoolean("ok"));
        // El aviso se anota después de contestar.
        a.linea("{\"host\":\"espera\",\"ms\":100}");
        assertTrue(a.salida.toString().contains("el oído ya estaba cargado"));
        assertEquals("sin-modelo", codigo(a.llamar("Oido", "cargar", "{\"modelo\":\"silero\",\"vad\":\"silero\"}")));
        assertEquals("sin-modelo", codigo(a.llamar("Oido", "cargar", "{\"modelo\":\"oido-es\",\"vad\":\"texto\"}")));
        assertEquals("sin-modelo", codigo(a.llamar("Oido", "cargar", "{\"modelo\":\"nada\",\"vad\":\"silero\"}")));
    }

    @Test
    public void escucharDaLoDichoYElNivel() throws Exception {
        listo(1, 2, 2);
        a.mandar("Oido", "addListener", Arranque.json("{\"eventName\":\"nivel\"}"));
        JSONObject d = a.llamar("Oido", "escuchar", Arranque.json("{\"espera\":3}"), 15000).getJSONObject("datos");
        assertTrue(d.toString(), Sherpa.dijoAlgo(d.getString("texto")));
        // Termina el VAD: 1 s antes, 2 s de voz y el silencio que la cierra
        assertEquals(3.8, d.getDouble("segundos"), 0.2);
        double mas = 0, ultimo = -1;
        for (JSONObject o : a.salida) {
            if (o.has("evento")) mas = Math.max(mas, ultimo = o.getJSONObject("datos").getDouble("nivel"));
        }
        assertTrue(mas > 0.5);
        assertEquals(0, ultimo, 0);
    }

    @Test
    public void soloSilencioSeRechazaTrasLaEspera() throws Exception {
        listo(8);
        long t = System.currentTimeMillis();
        assertEquals("silencio", codigo(a.llamar("Oido", "escuchar", Arranque.json("{\"espera\":1}"), 8000)));
        assertTrue(System.currentTimeMillis() - t >= 1000);
    }

    @Test
    public void pararContestaEnseguidaYDescargarSuelta() throws Exception {
        listo(0.5f, 10, 1);
        String id = a.mandar("Oido", "escuchar", Arranque.json("{\"max\":20}"));
        a.linea("{\"host\":\"espera\",\"ms\":1500}");
        long t = System.currentTimeMillis();
        assertTrue(a.llamar("Oido", "parar", "{}").optBoolean("ok"));
        JSONObject d = a.esperar(id, 5000).getJSONObject("datos");
        assertTrue(System.currentTimeMillis() - t < 2000);
        assertTrue(Sherpa.dijoAlgo(d.getString("texto")) && d.getDouble("segundos") < 3);
        assertTrue(a.llamar("Oido", "descargar", "{}").optBoolean("ok"));
        assertEquals("sin-modelo", codigo(a.llamar("Oido", "escuchar", "{}")));
    }

    @Test
    public void microfonoNegado() throws Exception {
        bajar();
        a.llamar("Oido", "cargar", OIDO);
        String id = a.mandar("Oido", "escuchar", new JSONObject());
        a.bombear();
        a.linea("{\"host\":\"permiso\",\"dar\":false}");
        assertEquals("permiso", codigo(a.esperar(id, 5000)));
    }
}
