package com.syviro.hogar;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.Vad;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Oido: el reconocedor de sherpa-onnx ({@code OfflineRecognizer}) con un VAD como plugin:
 *
 *  -cargar(modelo, vad, idioma, hilos) deja el reconocedor y el VAD en memoria
 *  -escuchar(max, espera) graba hasta que el VAD cierra lo dicho y devuelve el texto
 *  -parar termina la escucha con lo oído hasta ahí; descargar suelta los dos
 *  -nivel: emite la energía del micrófono por el evento "nivel"
 */
@CapacitorPlugin(
    name = "Oido",
    permissions = @Permission(
        alias = "microfono",
        strings = { Manifest.permission.RECORD_AUDIO }))
public class Oido extends Plugin {

    private static final String TAG = "Oido";

    // El silencio que cierra lo dicho, y el largo máximo de un trozo del VAD
    private static final float SILENCIO_S = 0.8f;
    private static final float TROZO_S = 30f;

    // Un solo hilo serializa cargar, escuchar y soltar
    private final ExecutorService hilo = Executors.newSingleThreadExecutor(r -> new Thread(r, "oido"));

    private OfflineRecognizer rec;
    private Vad vad;
    private String cargado;   // modelo|vad|idioma|hilos con que se levanto, para no recargar lo mismo

    // La escucha en curso; parar u otra escucha la cambian y la que corre termina con lo oído
    private volatile PluginCall oyendo;

    @PluginMethod
    public void cargar(final PluginCall call) {
        final String modelo = call.getString("modelo");
        final String vadId = call.getString("vad");
        final String idioma = call.getString("idioma", "es");
        final int hilos = Math.max(1, Math.min(8, call.getInt("hilos", 2)));
        if (!Sherpa.idValido(modelo) || !Sherpa.idValido(vadId)) {
            call.reject("Falta el modelo del oído o del VAD", "sin-modelo"); return;
        }

        hilo.execute(() -> {
            long t = System.nanoTime();
            try {
                for (String id : new String[]{modelo, vadId}) {
                    if (!Modelos.listo(getContext(), id)) { call.reject("Falta bajar " + id, "sin-modelo"); return; }
                }
                File d = Modelos.dir(getContext(), modelo);
                String tipo = Sherpa.tipoOido(d);
                if (tipo == null) { call.reject(modelo + " no es un reconocedor", "sin-modelo"); return; }
                File v = Sherpa.archivoVad(Modelos.dir(getContext(), vadId));
                if (v == null) { call.reject(vadId + " no trae un VAD", "sin-modelo"); return; }
                // El idioma va en la clave: un Canary lo lleva puesto al cargarse
                String clave = modelo + "|" + vadId + "|" + idioma + "|" + hilos;
                boolean estaba = clave.equals(cargado);
                if (!estaba) {
                    liberar();
                    rec = Sherpa.reconocedor(d, idioma, hilos);
                    // Silero es chico: un hilo le alcanza
                    vad = Sherpa.vad(v, SILENCIO_S, TROZO_S, 1);
                    cargado = clave;
                }
                JSObject ret = new JSObject();
                ret.put("modelo", modelo);
                ret.put("vad", vadId);
                ret.put("tipo", tipo);
                long ms = (System.nanoTime() - t) / 1_000_000;
                ret.put("ms", ms);
                call.resolve(ret);
                Log.i(TAG, estaba ? "el oído ya estaba cargado: " + ms + " ms"
                                  : "cargó " + modelo + " (" + tipo + ") y " + vadId + " en " + ms + " ms");
            } catch (LinkageError e) {
                // El motor nativo no está para este procesador
                liberar();
                call.reject("Este aparato no tiene sherpa-onnx para su procesador", "sin-motor");
            } catch (Exception e) {
                liberar();
                call.reject("No se pudo cargar el oído: " + e.getMessage(), "error");
            }
        });
    }

    @PluginMethod
    public void escuchar(PluginCall call) {
        if (getPermissionState("microfono") != PermissionState.GRANTED) {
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
        final float max = Math.max(1f, Math.min(30f, call.getFloat("max", 10f)));
        final float espera = Math.max(0.5f, call.getFloat("espera", 5f));
        oyendo = call;
        // El despertador suelta el micrófono antes; queda en pausa hasta que alguien le
        // pida seguir
        DespertadorServicio.pausar(() -> hilo.execute(() -> oir(call, max, espera)));
    }

    private void oir(PluginCall call, float max, float espera) {
        if (rec == null) { call.reject("Falta cargar el oído", "sin-modelo"); return; }
        try {
            Sherpa.Escucha e = new Sherpa.Escucha(vad, max, espera);
            grabar(call, e);
            float[] dicho = e.dicho();
            String texto = dicho == null ? "" : Sherpa.reconocer(rec, dicho);
            Log.i(TAG, "escuchó " + e.segundos() + " s: «" + texto + "»");
            // Un texto sin letras o repetido en bucle cuenta como no haber oído nada
            if (!Sherpa.dijoAlgo(texto) || Sherpa.inventado(texto)) {
                call.reject("No se escuchó nada", "silencio"); return;
            }
            JSObject ret = new JSObject();
            ret.put("texto", texto);
            ret.put("segundos", Sherpa.redondo(e.segundos()));
            call.resolve(ret);
        } catch (SecurityException e) {
            call.reject("Sin permiso para el micrófono", "permiso");
        } catch (LinkageError | RuntimeException e) {
            call.reject("El oído falló: " + e.getMessage(), "error");
        } finally {
            if (oyendo == call) oyendo = null;
        }
    }

    // Graba ventana por ventana hasta que el VAD cierre, se cumpla un plazo o se pare; el
    // micrófono queda suelto antes de reconocer
    private void grabar(PluginCall call, Sherpa.Escucha e) {
        int minimo = AudioRecord.getMinBufferSize(Sherpa.TASA, AudioFormat.CHANNEL_IN_MONO,
                                                  AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, Sherpa.TASA,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimo, Sherpa.TASA * 2));
        try {
            if (mic.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("no se pudo abrir el micrófono");
            mic.startRecording();
            short[] buf = new short[Sherpa.VENTANA];
            int r = Sherpa.Escucha.SIGUE;
            while (r == Sherpa.Escucha.SIGUE && oyendo == call) {
                int n = mic.read(buf, 0, buf.length);
                if (n < 0) throw new IllegalStateException("AudioRecord " + n);
                float[] v = new float[n];
                for (int i = 0; i < n; i++) v[i] = buf[i] / 32768f;
                nivel(Sherpa.nivel(v, 0, n));
                r = e.alimentar(v);
            }
        } finally {
            // El nivel vuelve a 0 en toda salida
            nivel(0f);
            try { mic.stop(); } catch (IllegalStateException ignorada) { }
            mic.release();
        }
    }

    @PluginMethod
    public void parar(PluginCall call) {
        // La escucha ve el cambio tras la ventana en curso y contesta con lo oído
        oyendo = null;
        call.resolve();
    }

    @PluginMethod
    public void descargar(PluginCall call) {
        oyendo = null;
        // En el mismo hilo que escucha: espera a que la escucha en curso termine
        hilo.execute(() -> {
            liberar();
            call.resolve();
        });
    }

    private void nivel(float n) {
        JSObject o = new JSObject();
        o.put("nivel", Sherpa.redondo(n));
        notifyListeners("nivel", o);
    }

    private void liberar() {
        if (rec != null) rec.release();
        if (vad != null) vad.release();
        rec = null;
        vad = null;
        cargado = null;
    }

    @Override
    protected void handleOnDestroy() {
        oyendo = null;
        hilo.execute(this::liberar);
        hilo.shutdown();
    }
}
