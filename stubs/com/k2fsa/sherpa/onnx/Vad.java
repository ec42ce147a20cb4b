// Stand-in for sherpa-onnx's Android API: no Silero model can be had here, so speech is found by the energy of each window.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;

public class Vad {
    private final int ventana;
    private final double piso;
    private final long minSilencio, minVoz, maxVoz;
    private final float[] resto;
    private int enResto;
    private final ArrayDeque<SpeechSegment> listos = new ArrayDeque<>();

    // El segmento abierto: sus muestras y el silencio con que termina.
    private float[] seg = new float[0];
    private int largo;
    private long quieto;
    private boolean voz;

    public Vad(AssetManager assetManager, VadModelConfig config) {
        SileroVadModelConfig s = config.sileroVadModelConfig;
        // Como un modelo que no carga.
        if (s.model == null || !new File(s.model).isFile()) throw new IllegalArgumentException("Cannot open " + s.model);
        ventana = s.windowSize;
        // Umbral 0,5 → RMS 0,01, unos -40 dBFS.
        piso = 0.02 * s.threshold;
        minSilencio = (long) (s.minSilenceDuration * config.sampleRate);
        minVoz = (long) (s.minSpeechDuration * config.sampleRate);
        maxVoz = (long) (s.maxSpeechDuration * config.sampleRate);
        resto = new float[ventana];
    }

    public void acceptWaveform(float[] samples) {
        for (float x : samples) {
            resto[enResto++] = x;
            if (enResto == ventana) {
                ventana();
                enResto = 0;
            }
        }
    }

    private void ventana() {
        double ss = 0;
        for (float x : resto) ss += (double) x * x;
        boolean oyo = Math.sqrt(ss / ventana) >= piso;
        if (!voz && !oyo) return;
        voz = true;
        if (largo + ventana > seg.length) seg = Arrays.copyOf(seg, Math.max(2 * seg.length, largo + ventana));
        System.arraycopy(resto, 0, seg, largo, ventana);
        largo += ventana;
        quieto = oyo ? 0 : quieto + ventana;
        if (quieto >= minSilencio || largo >= maxVoz) cerrar();
    }

    // Cierra el segmento abierto sin su silencio final; si es más corto que el mínimo, se pierde.
    private void cerrar() {
        int n = (int) (largo - quieto);
        if (n >= minVoz) listos.add(new SpeechSegment(Arrays.copyOf(seg, n)));
        largo = 0;
        quieto = 0;
        voz = false;
    }

    public boolean isSpeechDetected() {
        return voz;
    }

    public boolean empty() {
        return listos.isEmpty();
    }

    public SpeechSegment front() {
        return listos.peek();
    }

    public void pop() {
        listos.poll();
    }

    // Lo que seguía abierto se cierra como si hubiera llegado el silencio.
    public void flush() {
        if (voz) cerrar();
        enResto = 0;
    }

    public void reset() {
        listos.clear();
        largo = 0;
        quieto = 0;
        voz = false;
        enResto = 0;
    }

    // Nada nativo que soltar.
    public void release() {
    }
}
