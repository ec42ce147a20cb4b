// Stand-in for sherpa-onnx's Android API: no model can be had here; a stretch of speech the stand-in Vad found.
package com.k2fsa.sherpa.onnx;

public class SpeechSegment {
    private final float[] samples;

    SpeechSegment(float[] samples) {
        this.samples = samples;
    }

    public float[] getSamples() {
        return samples;
    }
}
