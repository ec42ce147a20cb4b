// Stand-in for Vosk's Java API: no model can be had here, so it hears no words; it only finds where a stretch of voice ends, by energy.
package org.vosk;

import java.io.IOException;

public class Recognizer {
    // Una trama de 10 ms cuenta como voz con un RMS sobre -40 dBFS.
    private static final double PISO = 32768 * 0.01;

    private final float tasa;
    private final int trama;
    private boolean palabras;
    // Silencio que cierra un tramo de voz y largo máximo de un tramo, en segundos.
    private float fin = 0.5f, maximo = 20f;

    // Estado del tramo en curso, en muestras.
    private double suma;
    private int enTrama;
    private boolean voz;
    private long quieto, largo;

    public Recognizer(Model model, float sampleRate) throws IOException {
        if (model.cerrado) throw new IOException("Failed to create a recognizer: the model is closed");
        tasa = sampleRate;
        trama = Math.max(1, (int) (sampleRate / 100));
    }

    // La gramática solo elige entre palabras; sin palabras que oír no cambia nada.
    public Recognizer(Model model, float sampleRate, String grammar) throws IOException {
        this(model, sampleRate);
    }

    public void setWords(boolean words) {
        palabras = words;
    }

    // El primero es la espera de voz al empezar, que aquí no cierra nada: solo cierra la voz.
    public void setEndpointerDelays(float tStartMax, float tEnd, float tMax) {
        fin = tEnd;
        maximo = tMax;
    }

    // true cuando en este audio terminó un tramo de voz: energía sobre el piso y luego silencio.
    public boolean acceptWaveForm(short[] data, int len) {
        boolean termino = false;
        for (int i = 0; i < len; i++) {
            suma += (double) data[i] * data[i];
            if (++enTrama < trama) continue;
            boolean oyo = Math.sqrt(suma / enTrama) > PISO;
            if (voz) largo += enTrama;
            if (oyo) {
                if (!voz) largo = enTrama;
                voz = true;
                quieto = 0;
            } else if (voz) {
                quieto += enTrama;
            }
            suma = 0;
            enTrama = 0;
            if (voz && (quieto >= fin * tasa || largo >= maximo * tasa)) {
                termino = true;
                voz = false;
                quieto = 0;
                largo = 0;
            }
        }
        return termino;
    }

    // Sin palabras oídas el texto queda vacío y, aun con setWords, no hay lista de palabras.
    public String getResult() {
        return "{\"text\":\"\"}";
    }

    public String getPartialResult() {
        return "{\"partial\":\"\"}";
    }

    // Cierra lo que quedaba abierto y empieza de cero.
    public String getFinalResult() {
        reset();
        return getResult();
    }

    public void reset() {
        suma = 0;
        enTrama = 0;
        voz = false;
        quieto = 0;
        largo = 0;
    }

    public void close() {
        reset();
    }
}
