// Stand-in for sherpa-onnx's Android API: no recognizer model can be had here, so it hears no words; it gives one made-up word per ~0.4 s of voiced audio.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public class OfflineRecognizer {
    // Una trama de 10 ms cuenta como voz con un RMS sobre -40 dBFS; 40 tramas con voz, una palabra.
    private static final double PISO = 0.01;
    private static final int POR_PALABRA = 40;
    private static final String CONSONANTES = "bcdfglmnprst", VOCALES = "aeiou";

    public OfflineRecognizer(AssetManager assetManager, OfflineRecognizerConfig config) {
        OfflineModelConfig m = config.modelConfig;
        // Como un modelo que no carga: falta alguno de los archivos que nombra la configuración.
        exigir(m.tokens);
        if (m.transducer != null) {
            exigir(m.transducer.encoder);
            exigir(m.transducer.decoder);
            exigir(m.transducer.joiner);
        } else if (m.canary != null) {
            exigir(m.canary.encoder);
            exigir(m.canary.decoder);
        } else {
            throw new IllegalArgumentException("No model given");
        }
    }

    private static void exigir(String f) {
        if (f == null || !new File(f).isFile()) throw new IllegalArgumentException("Cannot open " + f);
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        stream.texto = texto(stream.muestras, stream.tasa);
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.texto);
    }

    // Nada nativo que soltar.
    public void release() {
    }

    // Cada palabra sale de sus tramas con voz: los cruces por cero y el nivel eligen las letras, y
    // su número de orden las corre para que palabras seguidas no se repitan.
    private static String texto(float[] x, int tasa) {
        int trama = Math.max(1, tasa / 100);
        StringBuilder t = new StringBuilder();
        int tramas = 0, cruces = 0, palabra = 0;
        double nivel = 0;
        for (int i = 0; i + trama <= x.length; i += trama) {
            double ss = 0;
            int c = 0;
            for (int j = i; j < i + trama; j++) {
                ss += (double) x[j] * x[j];
                if (j > i && (x[j] >= 0) != (x[j - 1] >= 0)) c++;
            }
            double rms = Math.sqrt(ss / trama);
            if (rms < PISO) continue;
            cruces += c;
            nivel += rms;
            if (++tramas == POR_PALABRA) {
                palabra(t, palabra++, cruces, nivel / tramas);
                tramas = 0;
                cruces = 0;
                nivel = 0;
            }
        }
        if (tramas > 0) palabra(t, palabra, cruces, nivel / tramas);
        return t.toString();
    }

    private static void palabra(StringBuilder t, int k, int cruces, double nivel) {
        int v = (int) (nivel * 100);
        if (t.length() > 0) t.append(' ');
        t.append(CONSONANTES.charAt((cruces + k) % CONSONANTES.length()))
         .append(VOCALES.charAt((v + k) % VOCALES.length()))
         .append(CONSONANTES.charAt((cruces / 3 + 2 * k + 1) % CONSONANTES.length()))
         .append(VOCALES.charAt((cruces + v + 2 * k) % VOCALES.length()));
    }
}
