// Stand-in for sherpa-onnx's Android API: no voice model can be had here, so it "speaks" a short tone per letter and silence between words.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class OfflineTts {
    // Largo de una letra y del silencio entre palabras a velocidad 1, en segundos.
    private static final float LETRA = 0.08f, PAUSA = 0.15f;

    private final int tasa;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        OfflineTtsSupertonicModelConfig s = config.model.supertonic;
        if (s == null) throw new IllegalArgumentException("No voice model given");
        // Como una voz que no carga: falta alguno de los archivos que nombra la configuración.
        for (String f : new String[]{s.durationPredictor, s.textEncoder, s.vectorEstimator, s.vocoder,
                s.ttsJson, s.unicodeIndexer, s.voiceStyle}) {
            if (f == null || !new File(f).isFile()) throw new IllegalArgumentException("Cannot open " + f);
        }
        tasa = tasaDe(new File(s.ttsJson));
    }

    // La tasa que declara tts.json, o 44,1 kHz si no dice ninguna.
    private static int tasaDe(File json) {
        try {
            byte[] b = java.nio.file.Files.readAllBytes(json.toPath());
            return new JSONObject(new String(b, java.nio.charset.StandardCharsets.UTF_8)).optInt("sample_rate", 44100);
        } catch (Exception e) {
            return 44100;
        }
    }

    public int sampleRate() {
        return tasa;
    }

    // Un voice.bin es una sola voz.
    public int numSpeakers() {
        return 1;
    }

    // Un tono por letra o dígito (su altura sale de la letra y de la voz), silencio tras cada
    // palabra; todo más corto cuanto más veloz. El audio del texto dado va entero en una sola
    // llamada al callback, como una frase del motor.
    public void generateWithConfigAndCallback(String text, GenerationConfig config,
                                              Function1<float[], Integer> callback) {
        float velocidad = config.speed > 0 ? config.speed : 1f;
        int letra = Math.max(1, Math.round(tasa * LETRA / velocidad));
        int pausa = Math.max(1, Math.round(tasa * PAUSA / velocidad));
        float[] audio = new float[tasa];
        int n = 0;
        boolean enPalabra = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int largo;
            double hz;
            if (Character.isLetterOrDigit(c)) {
                largo = letra;
                hz = 160 + 30 * config.sid + 15 * (Character.toLowerCase(c) % 32);
                enPalabra = true;
            } else if (Character.isWhitespace(c) && enPalabra) {
                largo = pausa;
                hz = 0;
                enPalabra = false;
            } else {
                continue;
            }
            if (n + largo > audio.length) audio = java.util.Arrays.copyOf(audio, Math.max(2 * audio.length, n + largo));
            for (int k = 0; k < largo; k++) audio[n++] = (float) (0.3 * Math.sin(2 * Math.PI * hz * k / tasa));
        }
        if (n > 0) callback.invoke(java.util.Arrays.copyOf(audio, n));
    }

    // Nada nativo que soltar.
    public void release() {
    }
}
