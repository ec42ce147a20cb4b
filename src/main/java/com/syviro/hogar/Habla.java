package com.syviro.hogar;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.k2fsa.sherpa.onnx.OfflineTts;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Habla: la voz de sherpa-onnx ({@code OfflineTts}) como plugin:
 *
 *  -cargar(modelo, hilos) deja la voz en memoria, sin sonido
 *  -hablar(texto, voz, velocidad, pasos) genera por tandas y reproduce por un AudioTrack
 *      en PCM float
 *  -callar corta de inmediato; un turno nuevo pisa al anterior, una sola voz a la vez
 *  -nivel: emite la amplitud de lo que va sonando por el evento "nivel"
 */
@CapacitorPlugin(name = "Habla")
public class Habla extends Plugin {

    private static final String TAG = "Habla";

    // Espera máxima por el primer trozo antes de empezar a sonar igual
    private static final long ESPERA_MAX_NS = 1_000_000_000L;
    // Silencio entre trozos
    private static final float PAUSA_S = 0.18f;

    // Un solo hilo serializa cargar, generar y soltar la voz
    private final ExecutorService hilo = Executors.newSingleThreadExecutor(r -> new Thread(r, "habla"));

    // La voz esta acá, cargada por cargar() y esperando turnos
    private OfflineTts tts;
    private String cargado;   // modelo|hilos con que se levanto, para no recargar lo mismo

    // Valores por defecto; cada llamada puede traer los suyos
    private volatile int voz = 0;
    private volatile int pasos = 5;
    // Idioma por defecto
    private volatile String idioma = "es";

    // El turno que esta sonando; cortarlo es pararlo entero
    private volatile Turno actual;

    /**
     * Deja la voz cargada en memoria, sin sonido. Si ya estaba cargada con el mismo modelo e
     * hilos, solo ajusta la voz, los pasos y el idioma.
     */
    @PluginMethod
    public void cargar(final PluginCall call) {
        final String modelo = call.getString("modelo");
        // hilos is kept between 1 and 8 and defaults to 4.
        final int hilos = Math.max(1, Math.min(8, call.getInt("hilos", 4)));
        if (!Sherpa.idValido(modelo)) { call.reject("Falta el modelo de la voz", "sin-modelo"); return; }
        final Integer vozArg = call.getInt("voz");
        final Integer pasosArg = call.getInt("pasos");
        final String id = call.getString("idioma");

        hilo.execute(() -> {
            long t = System.nanoTime();
            try {
                if (!Modelos.listo(getContext(), modelo)) {
                    call.reject("Falta bajar " + modelo, "sin-modelo"); return;
                }
                File d = Modelos.dir(getContext(), modelo);
                if (!Sherpa.esSupertonic(d)) {
                    call.reject(modelo + " no es una voz", "sin-modelo"); return;
                }
                // Mismo modelo y mismos hilos ya cargados: no se vuelve a leer
                String clave = modelo + "|" + hilos;
                // The key includes hilos, so asking for the same model with other threads reloads
                // it.
                boolean estaba = clave.equals(cargado);
                if (!estaba) {
                    // The old voice is freed before the new one loads. If loading fails, the catch
                    // leaves tts and cargado null, so the next cargar retries.
                    liberar();
                    tts = Sherpa.voz(d, hilos);
                    cargado = clave;
                }
                // Zero speakers is treated as one, so voz clamps to 0.
                int voces = Math.max(1, tts.numSpeakers());
                if (vozArg != null) voz = Math.max(0, Math.min(voces - 1, vozArg));
                if (pasosArg != null) pasos = Math.max(1, Math.min(10, pasosArg));
                if (id != null && !id.isEmpty()) idioma = id;

                JSObject ret = new JSObject();
                ret.put("listo", true);
                ret.put("tasa", tts.sampleRate());
                ret.put("voces", voces);
                long ms = (System.nanoTime() - t) / 1_000_000;
                ret.put("ms", ms);
                call.resolve(ret);
                Log.i(TAG, estaba ? "la voz ya estaba cargada: " + ms + " ms"
                                  : "cargó la voz " + modelo + " (" + hilos + " hilos) en " + ms + " ms");
            } catch (LinkageError e) {
                // El motor nativo no está para este procesador
                liberar();
                call.reject("Este aparato no tiene sherpa-onnx para su procesador", "sin-motor");
            } catch (Exception e) {
                liberar();
                call.reject("No se pudo cargar la voz: " + e.getMessage(), "error");
            }
        });
    }

    @PluginMethod
    public void hablar(final PluginCall call) {
        // Un turno nuevo pisa al que sonaba: una sola voz
        final Turno t = new Turno(call);
        // actual is replaced before the previous turn is cut, so the old turn can no longer be
        // taken for the current one.
        Turno prev = actual;
        actual = t;
        if (prev != null) prev.cortar();

        // Texto sin frase ninguna no tiene voz: se contesta enseguida
        if (Sherpa.frases(t.texto).isEmpty()) { t.resolver(); return; }
        hilo.execute(() -> decir(t));
    }

    @PluginMethod
    public void callar(PluginCall call) {
        Turno t = actual;
        actual = null;
        if (t != null) t.cortar();
        call.resolve();
    }

    @PluginMethod
    public void descargar(PluginCall call) {
        Turno t = actual;
        actual = null;
        if (t != null) t.cortar();
        // Freeing runs on the same thread as generation, so it waits for the turn in progress to
        // leave decir.
        hilo.execute(() -> {
            liberar();
            call.resolve();
        });
    }

    private void decir(Turno t) {
        // The turn may have been cut while it waited behind another task on the single thread.
        if (t.fin) { t.resolver(); return; }
        if (tts == null) { t.rechazar("Falta cargar la voz", "sin-modelo"); return; }
        int tasa = tts.sampleRate();
        Reproductor rep = new Reproductor(tasa, t);
        // rep is set before start. The fin check right after catches a cortar() that ran while rep
        // was still null and had already resolved the call.
        t.rep = rep;
        rep.start();
        if (t.fin) { rep.cortar(); return; }

        try {
            // El texto va por tandas para que el primer trozo suene pronto
            List<String> tandas = Sherpa.tandas(t.texto);
            Sherpa.Ritmo ritmo = new Sherpa.Ritmo(tandas);
            long t0 = System.nanoTime();
            for (int k = 0; k < tandas.size() && !t.fin; k++) {
                final int tanda = k;
                Sherpa.decir(tts, tandas.get(k), idioma, t.voz, t.velocidad, t.pasos, pcm -> {
                    if (t.fin) return false;
                    // El ritmo compara lo generado con el tiempo pasado y dice cuánto audio falta
                    int[] b = Sherpa.bordesVoz(pcm, tasa);
                    ritmo.trozo(tanda, (System.nanoTime() - t0) / 1e9,
                            (double) pcm.length / tasa, (double) (b[1] - b[0]) / tasa);
                    rep.falta(ritmo.falta(tanda));
                    // A trozo with no voice leaves nothing in the queue, but it still updates the
                    // rhythm.
                    if (b[1] > b[0]) {
                        // Only the voiced range is queued. The array is passed without copying
                        // when that range covers it whole.
                        rep.poner(b[0] == 0 && b[1] == pcm.length ? pcm
                                                                   : Arrays.copyOfRange(pcm, b[0], b[1]));
                    }
                    return true;
                });
            }
            rep.cerrar();
        } catch (LinkageError | RuntimeException e) {
            t.rechazar("La voz falló: " + e.getMessage(), "error");
        }
    }

    private void nivel(float n) {
        JSObject o = new JSObject();
        o.put("nivel", Sherpa.redondo(n));
        notifyListeners("nivel", o);
    }

    /** Uso ASSISTANT desde API 26, MEDIA antes; contenido de voz */
    private static AudioAttributes atributos() {
        return new AudioAttributes.Builder()
                .setUsage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? AudioAttributes.USAGE_ASSISTANT
                                                                    : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    private void liberar() {
        OfflineTts x = tts;
        if (x != null) x.release();
        tts = null;
        cargado = null;
    }

    @Override
    protected void handleOnDestroy() {
        Turno prev = actual;
        actual = null;
        if (prev != null) prev.cortar();
        // liberar is queued before shutdown, and shutdown still runs the queued tasks.
        hilo.execute(this::liberar);
        hilo.shutdown();
    }

    /**
     * Un turno de voz: su llamada, su reproductor y si se cortó. La llamada se contesta una
     * sola vez.
     */
    private final class Turno {
        final long inicio = System.nanoTime();
        final PluginCall call;
        final String texto;
        final float velocidad;
        final int voz;
        final int pasos;
        volatile Reproductor rep;
        volatile long sono;    // nanotiempo de la primera muestra que empezo a sonar
        volatile boolean fin;  // el turno se corto: ni el generador ni el reproductor siguen
        private final AtomicBoolean respondido = new AtomicBoolean();

        Turno(PluginCall c) {
            call = c;
            texto = c.getString("texto", "");
            // Un NaN no se recorta con min/max: se descarta aparte
            Float v = c.getFloat("velocidad", 1f);
            velocidad = (v == null || v.isNaN()) ? 1f : Math.max(0.5f, Math.min(2.0f, v));
            voz = c.getInt("voz", Habla.this.voz);
            pasos = Math.max(1, Math.min(10, c.getInt("pasos", Habla.this.pasos)));
        }

        void cortar() {
            fin = true;
            Reproductor r = rep;
            // With no reproducer yet, nothing else will answer, so the call is resolved here.
            // Otherwise the reproducer's finally does it.
            if (r != null) r.cortar(); else resolver();
        }

        void resolver() {
            // cortar(), rechazar() and the reproducer's finally can all reach this point. Only the
            // first one answers the call.
            if (!respondido.compareAndSet(false, true)) return;
            long ms = (System.nanoTime() - inicio) / 1_000_000;
            JSObject ret = new JSObject();
            ret.put("ms", ms);
            // Cuanto se esperó a que sonara la primera muestra
            if (sono != 0) ret.put("primer_sonido_ms", (sono - inicio) / 1_000_000);
            call.resolve(ret);
            Log.i(TAG, "habló " + texto.length() + " caracteres: primer_sonido_ms "
                       + (sono != 0 ? (sono - inicio) / 1_000_000 : "-") + ", "
                       + ms + " ms en total" + (fin ? ", cortado" : ""));
        }

        void rechazar(String msg, String code) {
            // fin is set first so the generator callback stops queueing audio.
            fin = true;
            Reproductor r = rep;
            if (r != null) r.cortar();
            if (respondido.compareAndSet(false, true)) {
                call.reject(msg, code);
                Log.i(TAG, "no habló (" + code + ") tras "
                           + (System.nanoTime() - inicio) / 1_000_000 + " ms");
            }
        }
    }

    /**
     * Reproduce los trozos de un turno por un AudioTrack float: junta audio hasta ir por
     * delante del generador, pone una pausa entre trozos y avisa el nivel de lo que va
     * sonando.
     */
    private final class Reproductor extends Thread {
        private final int tasa;
        private final int bloque;
        private final Turno turno;
        private final LinkedBlockingQueue<float[]> cola = new LinkedBlockingQueue<>();
        // Se detecta por identidad, nunca por el array en blanco del medio
        private final float[] fin = new float[0];
        // {inicio en muestras, nivel x 1000} de cada bloque puesto al aire, en orden
        private final ArrayDeque<long[]> marcas = new ArrayDeque<>();
        private volatile boolean cortado;
        private volatile double falta = Double.MAX_VALUE; // audio que la voz dara por delante
        private long escritos;
        private AudioTrack track;
        private Object foco;

        Reproductor(int tasa, Turno turno) {
            super("habla-audio");
            this.tasa = tasa;
            // The block is 1/30 of a second, for example 800 samples at 24000 Hz.
            this.bloque = Math.max(1, tasa / 30); // ~33 ms
            this.turno = turno;
        }

        /** Audio que falta generar, en segundos */
        void falta(double s) { falta = s; }

        void poner(float[] pcm) { cola.add(pcm); }

        void cerrar() { cola.add(fin); }

        void cortar() {
            cortado = true;
            interrupt();
        }

        @Override
        public void run() {
            // Audio priority keeps the writes from falling behind the playback head.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            String error = null;
            try {
            track = crear();
            List<float[]> espera = new ArrayList<>();
            long llego = 0;
            double guardado = 0;        // audio acumulado, en segundos
            boolean sonando = false;
            boolean cerrado = false;
            boolean primero = true;
            for (;;) {
                if (cortado) return;
                if (cerrado && espera.isEmpty()) break;
                float[] pcm;
                try {
                    // The 15 ms timeout rechecks cortado and harto even when no chunk arrives.
                    pcm = cola.poll(15, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                // The sentinel is compared by identity, so only cerrar() closes the queue.
                if (pcm == fin) cerrado = true;
                else if (pcm != null) {
                    if (espera.isEmpty() && !sonando) llego = System.nanoTime();
                    espera.add(pcm);
                    guardado += (double) pcm.length / tasa + PAUSA_S;
                }

                // llego is the arrival of the first chunk while idle. One second after it,
                // playback starts even if the generator is behind.
                boolean harto = llego != 0 && System.nanoTime() - llego > ESPERA_MAX_NS;
                if (!sonando) {
                    // Empieza a sonar al cerrar, tras esperar demasiado o con audio suficiente por delante
                    if (!(cerrado || harto || guardado >= falta * 1.15 + 0.1)) continue;
                    pedirFoco();
                    track.play();
                    sonando = true;
                    turno.sono = System.nanoTime();
                }
                for (float[] trozo : espera) {
                    if (cortado) break;
                    // Each pause is tasa × 0.18 samples, for example 4320 at 24000 Hz. It goes
                    // between trozos, never before the first.
                    if (!primero) escribir(new float[(int) (tasa * PAUSA_S)]);
                    primero = false;
                    escribir(trozo);
                }
                espera.clear();
                avisar();
            }

            // Al cerrar: un silencio empuja lo último y se espera a que la cabeza pase lo
            // escrito, con un tope
            if (sonando && !cortado) {
                // The goal is taken before the trailing silence, so the wait covers only real
                // audio. The silence just pushes it out of the buffer.
                long goal = escritos;
                escribir(new float[tasa / 5]); // 200 ms de silencio empujan el ultimo tramo util
                // The deadline is the time the head still needs to reach goal, plus one second of
                // margin. At 24000 Hz with 12000 frames left, that is 0.5 s + 1 s = 1.5 s.
                long dl = System.nanoTime() + (goal - cabeza()) * 1_000_000_000L / tasa + 1_000_000_000L;
                while (!cortado && cabeza() < goal && System.nanoTime() < dl) {
                    Thread.sleep(10);
                    avisar();
                }
            }

            } catch (InterruptedException corte) {
                // Cortado desde afuera
            } catch (RuntimeException fallo) {
                error = fallo.getMessage();
            }
            finally {
                // The level drops to 0 so the mouth closes on every exit, whether cut or failed.
                nivel(0f);
                if (track != null) {
                    try {
                        // On a cut, pause and flush drop what is queued. Otherwise stop would let
                        // the written audio play out.
                        if (cortado) { track.pause(); track.flush(); }
                        track.stop();
                    } catch (IllegalStateException ignorada) {
                    }
                    track.release();
                }
                soltarFoco();
                // A failure after a cut still resolves, because the caller asked for silence.
                if (error != null && !cortado) {
                    turno.rechazar("No se pudo reproducir la voz: " + error, "error");
                } else {
                    turno.resolver();
                }
            }
        }

        /**
         * Escribe un trozo por bloques sin bloquear; si el búfer está lleno espera un poco y
         * vuelve a intentar.
         */
        private void escribir(float[] pcm) throws InterruptedException {
            // Las marcas se anotan antes de escribir, asi la cabeza nunca pasa una que no se
            // registro; ya llevan el nivel con el que hay que pintar la boca
            for (int i = 0; i < pcm.length; i += bloque) {
                // One mark per block holds its starting sample and its level times 1000. At 24000
                // Hz a block is 800 samples.
                marcas.add(new long[]{escritos + i,
                        Math.round(Sherpa.nivel(pcm, i, Math.min(pcm.length, i + bloque)) * 1000f)});
            }
            int pos = 0;
            while (pos < pcm.length && !cortado) {
                // The write is non-blocking so the loop can notice a cut between blocks. A return
                // of 0 means the buffer is full. A negative code ends the turn through the
                // RuntimeException catch.
                int n = track.write(pcm, pos, Math.min(bloque, pcm.length - pos),
                                    AudioTrack.WRITE_NON_BLOCKING);
                if (n < 0) throw new IllegalStateException("AudioTrack " + n);
                if (n == 0) Thread.sleep(8);
                pos += n;
                escritos += n;
                avisar();
            }
        }

        private long cabeza() {
            // getPlaybackHeadPosition returns an int that wraps past 2^31 frames. The mask reads
            // it as unsigned, so it keeps counting up for comparison with escritos.
            return track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        }

        /** Pinta la boca con el nivel de la última marca que ya sonó. */
        private void avisar() {
            long done = cabeza();
            long[] m = null;
            while (!marcas.isEmpty() && marcas.peekFirst()[0] <= done) m = marcas.pollFirst();
            if (m != null) nivel(m[1] / 1000f);
        }

        private AudioTrack crear() {
            // PCM float mono
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(tasa)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            int minimo = AudioTrack.getMinBufferSize(tasa, AudioFormat.CHANNEL_OUT_MONO,
                                                     AudioFormat.ENCODING_PCM_FLOAT);
            // Al menos 200 ms de búfer (4 bytes por muestra float)
            int bytes = Math.max(minimo > 0 ? minimo : 0, tasa / 5 * 4);
            AudioTrack pista = new AudioTrack.Builder()
                    .setAudioAttributes(atributos())
                    .setAudioFormat(format)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(bytes)
                    .build();
            if (pista.getState() != AudioTrack.STATE_INITIALIZED) {
                pista.release();
                throw new IllegalStateException("no se pudo abrir el audio");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Arranca en cuanto hay un bloque en el búfer
                try { pista.setStartThresholdInFrames(bloque); } catch (RuntimeException ignorada) { }
            }
            return pista;
        }

        /** Pide el foco de audio transitorio, dejando que otros bajen el volumen. */
        private void pedirFoco() {
            // AudioFocusRequest exists only from API 26. Below it, playback runs without
            // requesting focus.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            AudioFocusRequest pedido = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(atributos())
                    .build();
            am.requestAudioFocus(pedido);
            foco = pedido;
        }

        private void soltarFoco() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || foco == null) return;
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocusRequest((AudioFocusRequest) foco);
            foco = null;
        }
    }
}
