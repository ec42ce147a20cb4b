package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;

// El oído por el puente: los modelos se bajan de la casa y el micrófono da 16 kHz al ritmo real.
@RunWith(Arranque.Corredor.class)
public class OidoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Arranque a = new Arranque();

    private static final String OIDO = "{'modelo':'oido-es','vad':'silero'}";

    @After
    public void cerrar() {
        a.cerrar();
    }

    // Modelos baja como id esos archivos (vacíos si no están) de la carpeta c que sirve la casa.
    static void bajar(Arranque a, File c, int puerto, String id, String... archivos) throws Exception {
        a.linea("{'host':'hub','puerto':" + puerto + ",'carpeta':'" + c + "'}");
        String l = "";
        for (String f : archivos) {
            new File(c, f).createNewFile();
            l += ",{'nombre':'" + f + "','url':'http://127.0.0.1:" + puerto + "/" + f + "'}";
        }
        assertTrue(a.llamar("Modelos", "bajar", "{'id':'" + id + "','archivos':[" + l.substring(1) + "]}").optBoolean("ok"));
    }

    static String codigo(JSONObject r) {
        return r.optJSONObject("error").optString("code");
    }

    // Los eventos "nivel" subieron con el sonido y el último volvió a 0.
    static void nivelSubioYVolvio(Arranque a) throws Exception {
        double mas = 0, ultimo = -1;
        for (JSONObject o : a.salida) {
            if (o.has("evento")) mas = Math.max(mas, ultimo = o.getJSONObject("datos").getDouble("nivel"));
        }
        assertTrue(mas > 0.5);
        assertEquals(0, ultimo, 0);
    }

    // Carga "oido-es" (un transductor) y "silero" (el VAD); el micrófono oye silencio, voz y silencio.
    private void listo(float antes, float voz) throws Exception {
        bajar(a, tmp.getRoot(), 8793, "oido-es", "tokens.txt", "encoder.onnx", "decoder.onnx", "joiner.onnx");
        bajar(a, tmp.getRoot(), 8793, "silero", "silero_vad.onnx");
        a.llamar("Oido", "cargar", OIDO);
        a.linea("{'host':'permiso','permisos':['android.permission.RECORD_AUDIO']}");
        short[] x = new short[(int) ((antes + voz) * 16000)];
        // Voz de mentira: un tono de 140 Hz
        for (int i = (int) (antes * 16000); i < x.length; i++) x[i] = (short) (6000 * Math.sin(i * Math.PI / 57));
        ShadowAudioRecord.setSource(new Arranque.Microfono(x));
    }

    @Test
    public void cargarLoQueNoEsYElMicrofonoNegadoSeRechazan() throws Exception {
        String id = a.mandar("Oido", "escuchar", new JSONObject());
        a.bombear();
        a.linea("{'host':'permiso','dar':false}");
        assertEquals("permiso", codigo(a.esperar(id, 5000)));
        listo(0, 0);
        // Lo mismo no se vuelve a leer.
        JSONObject d = a.llamar("Oido", "cargar", OIDO).getJSONObject("datos");
        assertEquals("transductor", d.getString("tipo"));
        assertTrue(d.has("ms"));
        bajar(a, tmp.getRoot(), 8793, "texto", "tokens.txt");
        assertEquals("sin-modelo", codigo(a.llamar("Oido", "cargar", "{'modelo':'silero','vad':'silero'}")));
        assertEquals("sin-modelo", codigo(a.llamar("Oido", "cargar", "{'modelo':'oido-es','vad':'texto'}")));
        // El aviso se anota tras contestar.
        assertTrue(a.salida.toString().contains("el oído ya estaba cargado"));
    }

    @Test
    public void escucharDaLoDichoYElSilencioSeRechaza() throws Exception {
        listo(1, 2);
        a.mandar("Oido", "addListener", Arranque.json("{'eventName':'nivel'}"));
        JSONObject d = a.llamar("Oido", "escuchar", "{}").getJSONObject("datos");
        assertTrue(Sherpa.dijoAlgo(d.getString("texto")));
        // 1 s antes, 2 s de voz y el silencio que la cierra
        assertEquals(3.8, d.getDouble("segundos"), 0.2);
        nivelSubioYVolvio(a);
        // Lo que queda es silencio: se rechaza al cumplir la espera
        long t = System.currentTimeMillis();
        assertEquals("silencio", codigo(a.llamar("Oido", "escuchar", "{'espera':1}")));
        assertTrue(System.currentTimeMillis() - t >= 1000);
    }

    @Test
    public void pararContestaEnseguidaYDescargarSuelta() throws Exception {
        listo(0.5f, 10);
        String id = a.mandar("Oido", "escuchar", new JSONObject());
        a.linea("{'host':'espera','ms':1500}");
        a.llamar("Oido", "parar", "{}");
        // Lo dicho hasta ahí, cuando la voz sigue 10 s
        JSONObject d = a.esperar(id, 2000).getJSONObject("datos");
        assertTrue(Sherpa.dijoAlgo(d.getString("texto")) && d.getDouble("segundos") < 3);
        a.llamar("Oido", "descargar", "{}");
        assertEquals("sin-modelo", codigo(a.llamar("Oido", "escuchar", "{}")));
    }
}
