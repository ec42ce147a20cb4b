package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

// La voz por el puente: se baja de la casa y suena por el AudioTrack del arranque, a su tasa.
@RunWith(Arranque.Corredor.class)
public class HablaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Arranque a = new Arranque();

    @After
    public void cerrar() {
        a.cerrar();
    }

    // Baja "voz-es" (una voz Supertonic, a 24 kHz) y "oido" (una carpeta que no es voz) y carga la voz.
    private void cargar() throws Exception {
        Files.writeString(tmp.newFile("tts.json").toPath(), "{'sample_rate':24000}");
        OidoTest.bajar(a, tmp.getRoot(), 8772, "voz-es", "duration_predictor.onnx", "text_encoder.onnx",
                "vector_estimator.onnx", "vocoder.onnx", "tts.json", "unicode_indexer.bin", "voice.bin");
        OidoTest.bajar(a, tmp.getRoot(), 8772, "oido", "voice.bin");
        a.llamar("Habla", "cargar", "{'modelo':'voz-es'}");
    }

    @Test
    public void cargarYDescargar() throws Exception {
        cargar();
        // La misma voz no se vuelve a leer.
        JSONObject d = a.llamar("Habla", "cargar", "{'modelo':'voz-es'}").getJSONObject("datos");
        assertTrue(d.getBoolean("listo") && d.has("ms"));
        assertEquals(24000, d.getInt("tasa"));
        assertEquals(1, d.getInt("voces"));
        a.llamar("Habla", "descargar", "{}");
        assertEquals("sin-modelo", OidoTest.codigo(a.llamar("Habla", "hablar", "{'texto':'Hola.'}")));
        assertTrue(a.salida.toString().contains("la voz ya estaba cargada"));
        assertEquals("sin-modelo", OidoTest.codigo(a.llamar("Habla", "cargar", "{'modelo':'oido'}")));
    }

    @Test
    public void hablarDaElNivelYLosTiemposYSeCorta() throws Exception {
        cargar();
        a.mandar("Habla", "addListener", Arranque.json("{'eventName':'nivel'}"));
        JSONObject d = a.llamar("Habla", "hablar", "{'texto':'Hola casa. Luz. Listo.'}").getJSONObject("datos");
        assertTrue(d.getLong("primer_sonido_ms") <= d.getLong("ms"));
        OidoTest.nivelSubioYVolvio(a);
        // Sin nada que decir se contesta enseguida, sin sonar.
        assertFalse(a.llamar("Habla", "hablar", "{'texto':' ... ¡! '}").getJSONObject("datos").has("primer_sonido_ms"));
        // Un turno nuevo corta al que suena, y callar al nuevo: unos 10 s de tonos cada uno.
        JSONObject largo = Arranque.json("{'texto':'" + "Una frase bastante larga para cortar. ".repeat(6) + "'}");
        String uno = a.mandar("Habla", "hablar", largo);
        a.linea("{'host':'espera','ms':3000}");
        String dos = a.mandar("Habla", "hablar", largo);
        assertTrue(a.esperar(uno, 3000).getJSONObject("datos").has("primer_sonido_ms"));
        a.linea("{'host':'espera','ms':1000}");
        a.llamar("Habla", "callar", "{}");
        assertTrue(a.esperar(dos, 3000).getJSONObject("datos").getLong("ms") < 3000);
        // Habla escribe la línea de un turno después de contestarlo: se esperan las de los dos largos.
        long cortados = 0;
        for (int n = 0; n < 300 && cortados < 2; n++, a.bombear(), Arranque.dormir(10))
            cortados = a.salida.stream().filter(o -> o.toString().matches(".*habló 228 caracteres.*cortado.*")).count();
        assertEquals(2, cortados);
    }
}
