// Stand-in for sherpa-onnx's Android API: no model can be had here; the text the stand-in OfflineRecognizer gave.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text;

    OfflineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
