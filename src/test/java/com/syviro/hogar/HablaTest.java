package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

// La voz de sherpa-onnx por el puente: la voz se baja con Modelos desde la casa y suena por
// el AudioTrack del arranque, que avanza a la tasa de la pista.
@RunWith(Arranque.Corredor.class)
public class HablaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Arranque a = new Arranque();

    private static final String VOZ = "{\"modelo\":\"voz-es\"}";
    // Unos 10 s de tonos: sigue sonando cuando llega el corte.
    private static final String LARGO = "{\"texto\":\"" + "Una frase bastante larga para cortar. ".repeat(6) + "\"}";

    @After
    public void cerrar() {
        a.cerrar();
    }

    // Baja "voz-es" (una voz Supertonic, a 24 kHz) y "oido" (una carpeta que no es voz).
    private void bajar() throws Exception {
        File c = tmp.getRoot();
        String[] voz = {"duration_predictor.onnx", "text_encoder.onnx", "vector_estimator.onnx",
                "vocoder.onnx", "tts.json", "unicode_indexer.bin", "voice.bin"};
        for (String f : voz) Files.writeString(new File(c, f).toPath(), "{\"sample_rate\":24000}");
        a.linea("{\"host\":\"hub\",\"puerto\":8772,\"carpeta\":\"" + c + "\"}");
        String lista = "";
        for (String f : voz) lista += ",{\"nombre\":\"" + f + "\",\"url\":\"http://127.0.0.1:8772/" + f + "\"}";
        assertTrue(ok(a.llamar("Modelos", "bajar", "{\"id\":\"voz-es\",\"archivos\":[" + lista.substring(1) + "]}")));
        assertTrue(ok(a.llamar("Modelos", "bajar", "{\"id\":\"oido\",\"archivos\":[" + lista.substring(lista.lastIndexOf(",{") + 1) + "]}")));
    }

    private static boolean ok(JSONObject r) {
        return r != null && r.optBoolean("ok");
    }

    private static String codigo(JSONObject r) {
        return r.optJSONObject("error").optString("code");
    }

    @Test
    public void cargar() throws Exception {
        bajar();
        JSONObject d = a.llamar("Habla", "cargar", VOZ).getJSONObject("datos");
        assertTrue(d.getBoolean("listo") && d.has("ms"));
        assertEquals(24000, d.getInt("tasa"));
        assertEquals(1, d.getInt("voces"));
        // La misma voz no se vuelve a leer.
        assertTrue(ok(a.llamar("Habla", "cargar", VOZ)));
        assertTrue(a.salida.toString().contains("la voz ya estaba cargada"));
        assertEquals("sin-modelo", codigo(a.llamar("Habla", "cargar", "{\"modelo\":\"nada\"}")));
        assertEquals("sin-modelo", codigo(a.llamar("Habla", "cargar", "{\"modelo\":\"oido\"}")));
    }

    @Test
    public void hablar() throws Exception {
        bajar();
        a.llamar("Habla", "cargar", VOZ);
        a.mandar("Habla", "addListener", Arranque.json("{\"eventName\":\"nivel\"}"));
        int antes = a.salida.size();
        JSONObject d = a.llamar("Habla", "hablar", Arranque.json("{\"texto\":\"Hola casa. Luz. Listo.\"}"), 15000)
                .getJSONObject("datos");
        assertTrue(d.getLong("primer_sonido_ms") <= d.getLong("ms"));
        // La boca se movió mientras sonaba y se cerró al final.
        double mas = 0, ultimo = -1;
        for (JSONObject o : a.salida.subList(antes, a.salida.size())) {
            JSONObject n = o.optJSONObject("datos");
            if (o.has("evento") && n != null) mas = Math.max(mas, ultimo = n.getDouble("nivel"));
        }
        assertTrue(mas > 0.5);
        assertEquals(0, ultimo, 0);
        // Sin nada que decir se contesta enseguida, sin sonar.
        assertFalse(a.llamar("Habla", "hablar", "{\"texto\":\" ... ¡! \"}").getJSONObject("datos").has("primer_sonido_ms"));
    }

    @Test
    public void turnoNuevoYCallarCortan() throws Exception {
        bajar();
        a.llamar("Habla", "cargar", VOZ);
        String uno = a.mandar("Habla", "hablar", Arranque.json(LARGO));
        a.linea("{\"host\":\"espera\",\"ms\":3000}");
        String dos = a.mandar("Habla", "hablar", Arranque.json(LARGO));
        assertNotNull(a.esperar(uno, 3000).getJSONObject("datos").get("primer_sonido_ms"));
        a.linea("{\"host\":\"espera\",\"ms\":1000}");
        assertTrue(ok(a.llamar("Habla", "callar", "{}")));
        assertTrue(a.esperar(dos, 3000).getJSONObject("datos").getLong("ms") < 3000);
        assertEquals(2, a.salida.stream().filter(o -> o.toString().contains("cortado")).count());
    }

    @Test
    public void sinVoz() throws Exception {
        bajar();
        String hola = "{\"texto\":\"Hola.\"}";
        assertEquals("sin-modelo", codigo(a.llamar("Habla", "hablar", hola)));
        a.llamar("Habla", "cargar", VOZ);
        assertTrue(ok(a.llamar("Habla", "descargar", "{}")));
        assertEquals("sin-modelo", codigo(a.llamar("Habla", "hablar", hola)));
    }
}
