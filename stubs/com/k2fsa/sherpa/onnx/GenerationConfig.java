// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of how one text is spoken.
package com.k2fsa.sherpa.onnx;

import java.util.Map;

public class GenerationConfig {
    int sid, numSteps;
    float speed = 1f;
    Map<String, String> extra;

    public void setSid(int v) { sid = v; }
    public void setSpeed(float v) { speed = v; }
    public void setNumSteps(int v) { numSteps = v; }
    public void setExtra(Map<String, String> v) { extra = v; }
}
