package com.syviro.hogar;

import static com.syviro.hogar.Sherpa.Escucha.SILENCIO;
import static com.syviro.hogar.Sherpa.Escucha.SIGUE;
import static com.syviro.hogar.Sherpa.Escucha.TERMINO;
import static com.syviro.hogar.Sherpa.Escucha.TOPE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Las reglas de Sherpa en que se apoyan Oido (escucha, VAD, texto) y Habla (frases, tandas, ritmo).
public class SherpaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final int T = Sherpa.TASA, V = Sherpa.VENTANA;

    // Segundos de un tono de 200 Hz; con amplitud 0, silencio.
    private static float[] tono(float s, float amp) {
        float[] x = new float[(int) (s * T)];
        for (int i = 0; i < x.length; i++) x[i] = amp * (float) Math.sin(2 * Math.PI * 200 * i / T);
        return x;
    }

    private Sherpa.Escucha escucha(float max, float espera) throws Exception {
        File m = new File(tmp.getRoot(), "silero_vad.onnx");
        m.createNewFile();
        return new Sherpa.Escucha(Sherpa.vad(m, 0.5f, 30f, 1), max, espera);
    }

    // Da el audio por ventanas hasta la primera salida que no sea SIGUE: {salida, ventanas}.
    private static long[] alimentar(Sherpa.Escucha e, float[]... tramos) {
        long n = 0;
        for (float[] x : tramos) {
            for (int i = 0; i < x.length; i += V) {
                n++;
                int r = e.alimentar(Arrays.copyOfRange(x, i, i + V));
                if (r != SIGUE) return new long[]{r, n};
            }
        }
        return new long[]{SIGUE, n};
    }

    @Test
    public void escuchaTerminaCallaOLlegaAlTope() throws Exception {
        // El VAD cierra la voz: lo dicho es la voz sin los silencios de los lados
        Sherpa.Escucha e = escucha(10, 5);
        assertEquals(SIGUE, alimentar(e, tono(0.5f, 0))[0]);
        assertEquals(TERMINO, alimentar(e, tono(1, 0.3f), tono(1, 0))[0]);
        assertEquals(T, e.dicho().length, V);
        // Sin voz, silencio al cumplir la espera, que no pasa del máximo
        e = escucha(10, 2);
        assertArrayEquals(new long[]{SILENCIO, 2 * T / V + 1}, alimentar(e, tono(5, 0)));
        assertNull(e.dicho());
        assertArrayEquals(new long[]{SILENCIO, T / V + 1}, alimentar(escucha(1, 5), tono(3, 0)));
        // Con voz antes de la espera no hay silencio: tope al máximo, y lo dicho cierra lo abierto
        e = escucha(2, 1);
        assertArrayEquals(new long[]{TOPE, 2 * T / V + 1}, alimentar(e, tono(3, 0.3f)));
        assertEquals((2 * T / V + 1) * V, e.dicho().length);
    }

    @Test
    public void inventadoEsUnBucleYDijoAlgoPideLetras() {
        assertTrue(Sherpa.inventado("Sí, sí, sí... no no NO"));
        assertTrue(Sherpa.inventado(", hola hola hola hola hola hola"));
        assertFalse(Sherpa.inventado("hola hola hola hola hola"));
        assertFalse(Sherpa.inventado("uno dos tres uno dos tres"));
        assertFalse(Sherpa.dijoAlgo(" ¿…! "));
        assertTrue(Sherpa.dijoAlgo("¿3?"));
    }

    @Test
    public void tipoOidoLoDicenLosArchivos() throws Exception {
        File d = tmp.newFolder("oido"), sub = new File(d, "modelo");
        sub.mkdir();
        new File(d, "tokens.txt").createNewFile();
        new File(d, "encoder.int8.onnx").createNewFile();
        assertNull(Sherpa.tipoOido(d));
        // También cuentan los de las subcarpetas
        new File(sub, "decoder.onnx").createNewFile();
        assertEquals("canary", Sherpa.tipoOido(d));
        new File(sub, "joiner.int8.onnx").createNewFile();
        assertEquals("transductor", Sherpa.tipoOido(d));
        new File(d, "tokens.txt").delete();
        assertNull(Sherpa.tipoOido(d));
    }

    @Test
    public void frasesYTandas() {
        assertEquals(Arrays.asList("Hola.", "¿Cómo va?", "Dijo «sí.»", "Vale 3.5 pesos", "Chau"),
                Sherpa.frases("Hola.  ¿Cómo va? Dijo «sí.» Vale 3.5 pesos\r\n... Chau"));
        // Una frase larga se parte por comas, sin perder nada
        String larga = "palabra de veinte 0";
        for (int i = 1; i < 12; i++) larga += ", palabra de veinte " + i;
        List<String> f = Sherpa.frases(larga);
        assertTrue(f.size() > 1 && f.stream().allMatch(x -> x.length() <= 181));
        assertEquals(larga, String.join(" ", f));
        // La primera tanda va sola; las demás, juntas hasta 250 letras
        String x = "a".repeat(99) + ".";
        assertEquals(Arrays.asList("Uno.", x + " " + x, x), Sherpa.tandas("Uno. " + x + " " + x + " " + x));
    }

    @Test
    public void bordesVozDejanMargenesYSilencioEsCero() {
        assertArrayEquals(new int[]{0, 0}, Sherpa.bordesVoz(new float[T], T));
        float[] x = new float[T];
        System.arraycopy(tono(0.1f, 0.3f), 0, x, 1600, 1600);
        // 40 ms antes y 120 ms después, sin salirse del audio
        assertArrayEquals(new int[]{1600 - 640, 3200 + 1920}, Sherpa.bordesVoz(x, T));
        assertArrayEquals(new int[]{0, 1600}, Sherpa.bordesVoz(tono(0.1f, 0.3f), T));
    }

    @Test
    public void ritmoEstimaLoQueFaltaConLoMedido() {
        Sherpa.Ritmo r = new Sherpa.Ritmo(Arrays.asList("a".repeat(50), "b".repeat(200), "c".repeat(100)));
        assertEquals(0, r.falta(0), 0);
        r.trozo(0, 2.0, 1.6, 1.0);
        // rtf 1,25; 0,6 s fijos por llamada; 0,02 s por letra
        assertEquals(9.0, r.falta(0), 1e-9);
        assertEquals(0, r.falta(2), 0);
    }
}
