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

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Las reglas de Sherpa en que se apoyan Oido y Habla.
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
        return new Sherpa.Escucha(Sherpa.vad(tmp.newFile(), 0.5f, 30f, 1), max, espera);
    }

    // Da el audio por ventanas hasta la primera salida que no sea SIGUE.
    private static int alimentar(Sherpa.Escucha e, float[]... tramos) {
        int r = SIGUE;
        for (float[] x : tramos)
            for (int i = 0; i < x.length && r == SIGUE; i += V) r = e.alimentar(Arrays.copyOfRange(x, i, i + V));
        return r;
    }

    @Test
    public void escuchaTerminaCallaOLlegaAlTope() throws Exception {
        // El VAD cierra la voz: lo dicho es la voz sin el silencio que la cierra
        Sherpa.Escucha e = escucha(10, 5);
        assertEquals(TERMINO, alimentar(e, tono(1, 0.3f), tono(1, 0)));
        assertEquals(T, e.dicho().length, V);
        // Sin voz, silencio al cumplir la espera, que no pasa del máximo
        e = escucha(10, 2);
        assertEquals(SILENCIO, alimentar(e, tono(5, 0)));
        assertEquals(2, e.segundos(), 0.04);
        assertNull(e.dicho());
        assertEquals(SILENCIO, alimentar(escucha(1, 5), tono(3, 0)));
        // Con voz no hay silencio: tope al máximo, y lo dicho cierra lo abierto
        e = escucha(2, 1);
        assertEquals(TOPE, alimentar(e, tono(3, 0.3f)));
        assertEquals(2, e.segundos(), 0.04);
        assertEquals(T * e.segundos(), e.dicho().length, 0);
    }

    @Test
    public void inventadoEsUnBucleDeSeisPalabrasODos() {
        assertTrue(Sherpa.inventado(", Sí, sí, sí... no no NO"));
        assertFalse(Sherpa.inventado("hola hola hola hola hola"));
        assertFalse(Sherpa.inventado("uno dos tres uno dos tres"));
    }

    @Test
    public void tipoOidoLoDicenLosArchivos() throws Exception {
        tmp.newFolder("modelo");
        tmp.newFile("tokens.txt");
        tmp.newFile("encoder.int8.onnx");
        assertNull(Sherpa.tipoOido(tmp.getRoot()));
        // También cuentan los de las subcarpetas
        tmp.newFile("modelo/decoder.onnx");
        assertEquals("canary", Sherpa.tipoOido(tmp.getRoot()));
        tmp.newFile("modelo/joiner.int8.onnx");
        assertEquals("transductor", Sherpa.tipoOido(tmp.getRoot()));
    }

    @Test
    public void frasesYTandas() {
        assertEquals(Arrays.asList("Hola.", "¿Cómo va?", "Dijo «sí.»", "Vale 3.5 pesos", "Chau"),
                Sherpa.frases("Hola.  ¿Cómo va? Dijo «sí.» Vale 3.5 pesos\r\n... Chau"));
        // Una frase larga se parte por la última coma antes de 180 letras
        String p = "palabra de veinte, ".repeat(9).trim();
        assertEquals(Arrays.asList(p, p), Sherpa.frases(p + " " + p));
        // La primera tanda va sola; las demás, juntas hasta 250 letras
        String x = "a".repeat(99) + ".";
        assertEquals(Arrays.asList("Uno.", x + " " + x, x), Sherpa.tandas("Uno. " + x + " " + x + " " + x));
    }

    @Test
    public void bordesVozDejanMargenesYSilencioEsCero() {
        assertArrayEquals(new int[]{0, 0}, Sherpa.bordesVoz(new float[T], T));
        float[] x = new float[T];
        System.arraycopy(tono(0.1f, 0.3f), 0, x, 1600, 1600);
        // 40 ms antes y 120 ms después
        assertArrayEquals(new int[]{1600 - 640, 3200 + 1920}, Sherpa.bordesVoz(x, T));
    }

    @Test
    public void ritmoEstimaLoQueFaltaConLoMedido() {
        Sherpa.Ritmo r = new Sherpa.Ritmo(Arrays.asList("a".repeat(50), "b".repeat(200), "c".repeat(100)));
        r.trozo(0, 2.0, 1.6, 1.0);
        // rtf 1,25; 0,6 s fijos por llamada; 0,02 s por letra
        assertEquals(9.0, r.falta(0), 1e-9);
    }
}
