package com.syviro.hogar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

// La voz de la pantalla: oídos y boca a la vez, con el mismo motor que usa
// Android.
//
// Como eventos manda "parcial" (lo que la voz va diciendo), "nivel" (energía
// 0-1 del micrófono) y "palabra" (cada tramo que el motor empieza a decir).
@CapacitorPlugin(
    name = "Voz",
    permissions = @Permission(
        alias = "microfono",
        strings = { Manifest.permission.RECORD_AUDIO }))
public class Voz extends Plugin {

    // Los streams de los pitidos del reconocedor. Se silencian uno por uno y
    // solo los que no estaban ya mudos, para devolver después nada más esos.
    private static final int[] PITIDOS = {
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_SYSTEM,
    };

    private TextToSpeech tts;
    private volatile boolean ttsListo;
    // una SpeechRecognizer por escucha y una escucha por vez: si se pide otra,
    // la anterior se rechaza
    private SpeechRecognizer rec;
    private PluginCall escucha;
    private boolean[] callados; // qué pitidos silenció esta escucha
    // utterances pendientes: quién se resuelve al terminar de hablar
    private final Map<String, PluginCall> hablando = new HashMap<>();
    // como mucho un nivel cada 50 ms al JS
    private long nivelEn;
    private final Handler principal = new Handler(Looper.getMainLooper());

    // Idiomas a probar, en orden, cuando se pide es-AR: se usa el primero que
    // el motor tenga.
    private static final String GOOGLE_TTS = "com.google.android.tts";
    private static final String[] CASTELLANO = {"es-AR", "es-US", "es-419", "es-MX", "es-ES", "es"};

    private boolean instalado(String paquete) {
        try {
            getContext().getPackageManager().getPackageInfo(paquete, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void load() {
        // Google TTS si la máquina lo tiene; si no, el motor por defecto
        TextToSpeech.OnInitListener listo = estado -> ttsListo = (estado == TextToSpeech.SUCCESS);
        // The three-argument form binds to that engine package. The callback sets ttsListo once
        // init finishes.
        tts = instalado(GOOGLE_TTS)
            ? new TextToSpeech(getContext(), listo, GOOGLE_TTS)
            : new TextToSpeech(getContext(), listo);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) {}
            public void onDone(String id) { termino(id); }
            public void onError(String id) { termino(id); }
            public void onStop(String id, boolean afuera) { termino(id); }
            public void onRangeStart(String id, int ini, int fin, int frame) {
                // cada tramo que el motor empieza a decir
                notifyListeners("palabra", new JSObject());
            }
        });
    }

    private void termino(String id) {
        PluginCall c;
        synchronized (hablando) {
            // remove makes each call resolve at most once, even if callar and an engine callback
            // both arrive.
            c = hablando.remove(id);
        }
        if (c != null) c.resolve();
    }

    @PluginMethod
    public void escuchar(PluginCall call) {
        if (getPermissionState("microfono") != PermissionState.GRANTED) {
            // Capacitor calls trasPermiso with this same call once the user answers.
            requestPermissionForAlias("microfono", call, "trasPermiso");
            return;
        }
        empezar(call);
    }

    @PermissionCallback
    private void trasPermiso(PluginCall call) {
        if (getPermissionState("microfono") == PermissionState.GRANTED) {
            empezar(call);
        } else {
            call.reject("Sin permiso para el micrófono", "permiso");
        }
    }

    private void empezar(PluginCall call) {
        final String idioma = call.getString("idioma", "es-AR");
        getActivity().runOnUiThread(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                // sin reconocedor en el aparato
                call.reject("Este aparato no tiene reconocedor de voz", "sin-reconocedor");
                return;
            }
            // The previous call is rejected with code "otra" before its recognizer is destroyed,
            // so it is not left unresolved.
            if (escucha != null) {
                escucha.reject("Empezó otra escucha", "otra");
            }
            if (rec != null) {
                rec.destroy();
            }
            escucha = call;
            rec = SpeechRecognizer.createSpeechRecognizer(getContext());
            // Mute before startListening so the start beep is already silenced.
            silenciar(true);
            // red de seguridad: si el motor no avisa nunca, los pitidos se
            // devuelven a los 15 segundos aunque la escucha siga colgada (la red de
            // la escucha anterior se quita: no debe devolverlos en medio de esta)
            principal.removeCallbacksAndMessages(null);
            principal.postDelayed(() -> silenciar(false), 15000);
            rec.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle p) {}
                public void onBeginningOfSpeech() {}
                public void onRmsChanged(float dB) {
                    long ahora = SystemClock.elapsedRealtime();
                    // nivelEn starts at 0, so the first reading always passes. After that,
                    // readings closer than 50 ms to the last one sent are dropped.
                    if (ahora - nivelEn < 50) return;
                    nivelEn = ahora;
                    JSObject o = new JSObject();
                    // la escala del micrófono anda por -2..10 dB: se lleva a 0-1
                    o.put("nivel", Math.max(0, Math.min(1, (dB + 2) / 12.0)));
                    notifyListeners("nivel", o);
                }
                public void onBufferReceived(byte[] b) {}
                public void onEndOfSpeech() {}
                public void onEvent(int tipo, Bundle p) {}
                public void onError(int error) {
                    terminar(null, error);
                }
                public void onResults(Bundle r) {
                    // A result with no usable text goes out as ERROR_NO_MATCH, so an empty or
                    // blank result ends as the "silencio" rejection, not as a success.
                    terminar(primero(r), SpeechRecognizer.ERROR_NO_MATCH);
                }
                public void onPartialResults(Bundle r) {
                    String t = primero(r);
                    if (t == null) return;
                    JSObject o = new JSObject();
                    o.put("texto", t);
                    notifyListeners("parcial", o);
                }
            });
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, idioma);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Only one result is asked for; primero reads just the first.
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            rec.startListening(i);
        });
    }

    private static String primero(Bundle r) {
        ArrayList<String> lista = (r == null) ? null : r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A blank first result counts as none. A non-blank one is returned untrimmed.
        return (lista == null || lista.isEmpty() || lista.get(0).trim().isEmpty()) ? null : lista.get(0);
    }

    // Silencia (o devuelve a su estado) los pitidos del reconocedor, guardando
    // cuáles silenció de verdad para no desmutear los que ya estaban mudos.
    private void silenciar(boolean mudo) {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return; // un aparato sin gerente de audio: que hable el pitido
        if (mudo) {
            // A second mute must not overwrite callados, or streams this class muted would be
            // recorded as already mute and never restored.
            if (callados != null) return; // ya estaba silenciado: que no mude de más
            callados = new boolean[PITIDOS.length];
            for (int q = 0; q < PITIDOS.length; q++) {
                try {
                    if (!am.isStreamMute(PITIDOS[q])) {
                        am.adjustStreamVolume(PITIDOS[q], AudioManager.ADJUST_MUTE, 0);
                        callados[q] = true;
                    }
                } catch (RuntimeException e) {
                    // si no se puede mutear un stream, sigue con los demás
                    Log.w("Voz", "no se pudo silenciar " + PITIDOS[q] + ": " + e.getMessage());
                }
            }
        } else if (callados != null) {
            for (int q = 0; q < PITIDOS.length; q++) {
                if (callados[q]) {
                    try {
                        am.adjustStreamVolume(PITIDOS[q], AudioManager.ADJUST_UNMUTE, 0);
                    } catch (RuntimeException e) {
                        Log.w("Voz", "no se pudo devolver " + PITIDOS[q] + ": " + e.getMessage());
                    }
                }
            }
            // Clearing the record marks nothing as pending, so the next mute starts a fresh
            // record.
            callados = null;
        }
    }

    private void terminar(String texto, int error) {
        // Clear escucha before posting the delayed restore, whose check reads it.
        PluginCall c = escucha;
        escucha = null;
        if (rec != null) {
            rec.destroy();
            rec = null;
        }
        // los pitidos se devuelven 0,4 s después, si no empezó otra escucha
        principal.postDelayed(() -> {
            // Only restores if no new listening started within the 400 ms; otherwise the new
            // listening keeps the mute and the record in callados.
            if (escucha == null) silenciar(false);
        }, 400);
        // c is null when the call was already settled, for example a second callback after the
        // recognizer finished.
        if (c == null) return;
        if (texto != null) {
            JSObject o = new JSObject();
            o.put("texto", texto);
            c.resolve(o);
        } else if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            c.reject("No se escuchó nada", "silencio");
        } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            c.reject("Sin permiso para el micrófono", "permiso");
        } else {
            c.reject("El reconocedor de voz falló (" + error + ")", "error-" + error);
        }
    }

    @PluginMethod
    public void parar(PluginCall call) {
        // le pide al motor que deje de escuchar
        getActivity().runOnUiThread(() -> {
            // The engine still delivers its result to the listener. This call resolves right away,
            // without waiting for it.
            if (rec != null) rec.stopListening();
            call.resolve();
        });
    }

    @PluginMethod
    public void hablar(PluginCall call) {
        String texto = call.getString("texto", "");
        // Resolves without speaking when the engine has not initialised or the text is blank.
        // ttsListo is written by the init callback and read here.
        if (!ttsListo || texto.trim().isEmpty()) { call.resolve(); return; } // sin motor: silencio, no catástrofe
        String pedido = call.getString("idioma", "es-AR");
        // prioridad castellana si se pide es-AR
        String[] prio = pedido.equals("es-AR") ? CASTELLANO : new String[] { pedido, "es" };
        for (String p : prio) {
            Locale loc = Locale.forLanguageTag(p);
            // con país hace falta ese país (LANG_AVAILABLE solo dice que hay castellano de algún
            // lado); si no pasa ninguno, el motor sigue con el idioma de antes
            int minimo = prio == CASTELLANO && !loc.getCountry().isEmpty()
                ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
            if (tts.isLanguageAvailable(loc) >= minimo) { tts.setLanguage(loc); break; }
        }
        String id = UUID.randomUUID().toString();
        // Register before speak, so an onDone that arrives quickly still finds the call.
        synchronized (hablando) { hablando.put(id, call); }
        // QUEUE_FLUSH calla a la anterior: cada frase pisa a la que se mandó antes
        if (tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR) termino(id);
    }

    @PluginMethod
    public void callar(PluginCall call) {
        if (tts != null) tts.stop();
        // las que quedaron pendientes se resuelven aparte (si stop no dispara onStop)
        synchronized (hablando) {
            // Whatever is still pending resolves here. A later onStop for these ids finds nothing
            // to resolve.
            for (PluginCall c : hablando.values()) c.resolve();
            hablando.clear();
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // The recognizer is destroyed here, but the pending escucha is not rejected.
        if (rec != null) rec.destroy();
        // Streams muted by an unfinished listening are restored before the plugin goes away.
        silenciar(false);
        if (tts != null) tts.shutdown();
    }
}
