/*
 * A foreground Android service that keeps a background thread listening to the microphone at 16
 * kHz and tells a static listener when it hears one of the configured wake phrases. onStartCommand
 * either reuses the running Escucha, when the model, phrases and threshold match, or starts a new
 * one and ends the old one. Each Escucha loads a Vosk model, builds a grammar of the phrases plus
 * sound-alike decoy words, then loops: it opens the mic, feeds 100 ms chunks to a Detector, and
 * pauses after each wake until seguir or a two-minute watchdog resumes it. The Detector proposes a
 * phrase from a grammar-limited recognizer, with Guardia judging stable partials and final
 * results, then re-checks the buffered audio with a decoy recognizer and a free one. lock guards
 * the current Escucha, cerrojo guards pause and stop flags, and avisoLock orders notification
 * updates against destruction.
 */
package com.syviro.hogar;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Servicio en primer plano que escucha el micrófono con Vosk y avisa al oyente cuando oye la
 * frase de activación.
 */
public class DespertadorServicio extends Service {

    /**
     * Callbacks made from the listening thread and from service lifecycle methods on the main
     * thread, so an implementation must accept calls from both.
     */
    interface Oyente {
        void escuchando();

        void pausado();

        /**
         * confianza is the lowest per-word confidence of the match that confirmed the wake; since
         * every search starts from 1 and takes minimums, it never exceeds 1.
         */
        void desperto(String frase, double confianza);

        /**
         * motivoError comes from parar: "aviso" for the notification's stop action, "permiso" or
         * "fondo" when startForeground fails, a Fallo code or "error" when the thread ends on its
         * own, and null on task removal.
         */
        void apagado(String motivoError, String mensaje);
    }

    private static final String TAG = "Despertador";
    private static final String CANAL = "despertador";
    /**
     * One id is used for both startForeground and later notify calls, so each update replaces the
     * foreground notification instead of adding another.
     */
    private static final int AVISO = 4207;
    /**
     * Counts consecutive mic open or read failures before the thread gives up with "microfono"; a
     * "permiso" failure ends it at the first attempt.
     */
    private static final int REINTENTOS = 5;
    /**
     * Also the samples-per-second factor that Detector uses to convert between sample counts and
     * seconds, e.g. 1600 samples are 0.1 s.
     */
    private static final int TASA = 16000;

    /**
     * Start action; it reads the extras MODELO, used as the model directory path, FRASES, UMBRAL
     * and NOMBRE.
     */
    static final String PRENDER = "com.syviro.hogar.despertador.PRENDER";
    static final String APAGAR = "com.syviro.hogar.despertador.APAGAR";
    static final String MODELO = "modelo";
    static final String FRASES = "frases";
    static final String UMBRAL = "umbral";
    static final String NOMBRE = "nombre";
    /**
     * Default minimum per-word confidence that Guardia.confirmar demands from the free
     * recognizer's words.
     */
    static final double UMBRAL_DEFECTO = 0.40;
    // mínimo entre dos despertares seguidos
    static final long ENTRE_MS = 2000L;
    // si nadie sigue tras despertar, se vuelve a escuchar pasado este plazo
    static final long VIGIA_MS = 120000L;

    /**
     * Heard spellings accepted where the expected word is an ok-word; parecida checks only this
     * set for that case.
     */
    static final Set<String> OKS = new HashSet<>(Arrays.asList(
            "ok", "okey", "okay", "oki", "okei", "oquei"));
    /**
     * Candidates in order of preference: the first one the model's vocabulary contains replaces
     * every ok variant in the grammar, and "okey" is used when the vocabulary can't be read.
     */
    static final String[] OK_GRAMATICA = {"okey", "ok", "okay"};
    // palabras que suenan parecido a «okey» y se ofrecen como señuelos al reconocedor
    static final Set<String> OK_SENUELOS = new HashSet<>(Arrays.asList(
            "poca", "toca", "roca", "loca", "foca", "o", "sea", "que", "ojo", "con", "la",
            "a", "nada", "eso", "esa"));

    /**
     * Each caller copies this into a local before checking and calling it, so a concurrent change
     * to null between the check and the call cannot cause a NullPointerException.
     */
    static volatile Oyente oyente;

    /**
     * With no running listener the callback runs at once on the caller's thread; otherwise it runs
     * when the listening thread releases the mic, possibly on that thread.
     */
    static void pausar(final Runnable alSoltar) {
        final Escucha escucha = actual();
        if (escucha == null) alSoltar.run();
        else escucha.pausar(alSoltar);
    }

    static void seguir() {
        final Escucha escucha = actual();
        if (escucha != null) escucha.seguir();
    }

    /**
     * Reads vivo once and then the current Escucha under that instance's lock, because
     * onStartCommand and onDestroy swap the field.
     */
    private static Escucha actual() {
        final DespertadorServicio s = vivo;
        if (s == null) return null;
        synchronized (s.lock) {
            return s.escucha;
        }
    }

    /**
     * True from onCreate until onDestroy of the same instance clears vivo.
     */
    static boolean prendido() {
        return vivo != null;
    }

    static boolean pausado() {
        final Escucha escucha = actual();
        return escucha != null && escucha.estaPausado();
    }

    /**
     * Accepts only names starting with a lowercase letter or digit, then up to 63 more of those or
     * '.', '_' or '-', so separators such as '/' are rejected. final.mdl sits in the model's am
     * folder, so two parent steps give the model root, e.g. .../modelo/am/final.mdl gives
     * .../modelo, the layout Escucha.run expects.
     */
    static File carpeta(Context contexto, String modelo) {
        if (modelo == null || !modelo.matches("[a-z0-9][a-z0-9._-]{0,63}")
                || !Modelos.listo(contexto, modelo)) {
            return null;
        }

        final File mdl = Modelos.buscar(contexto, modelo, "final.mdl");
        final File am = mdl == null ? null : mdl.getParentFile();
        return am == null ? null : am.getParentFile();
    }

    /**
     * onDestroy clears this only while it still points to the instance being destroyed.
     */
    private static volatile DespertadorServicio vivo;

    @Override
    public void onCreate() {
        super.onCreate();
        vivo = this;
    }

    @Override
    public int onStartCommand(Intent intent, int banderas, int id) {
        // A null intent or an action other than PRENDER or APAGAR stops the service without
        // listening.
        final String orden = intent == null ? null : intent.getAction();
        if (APAGAR.equals(orden)) {
            parar("aviso", null);
            return START_NOT_STICKY;
        }
        if (!PRENDER.equals(orden)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        final String modelo = intent.getStringExtra(MODELO);
        ArrayList<String> frases = intent.getStringArrayListExtra(FRASES);
        // Without phrases the service falls back to the single phrase "ok casa".
        if (frases == null || frases.isEmpty()) {
            frases = new ArrayList<>(Collections.singletonList("ok casa"));
        }
        final double umbral = intent.getDoubleExtra(UMBRAL, UMBRAL_DEFECTO);
        String nombre = intent.getStringExtra(NOMBRE);
        // The display name used in the notification defaults to the first phrase.
        if (nombre == null || nombre.isEmpty()) nombre = frases.get(0);

        // si ya corre una escucha con el mismo modelo, frases y umbral, se reaprovecha
        Escucha misma = null;
        // The comparison runs under lock because onDestroy may clear escucha at the same time.
        synchronized (lock) {
            if (escucha != null && escucha.igual(modelo, frases, umbral)) misma = escucha;
        }

        try {
            // startForeground runs on every start command, before any new listening begins; the
            // microphone service type is passed from Android R on and 0 before. The text says
            // "escuchando" only when a reused listener has already finished loading.
            ServiceCompat.startForeground(this, AVISO, aviso(nombre,
                            misma != null && misma.listo ? "escuchando" : "cargando"),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
        } catch (RuntimeException e) {
            Log.w(TAG, "startForeground", e);
            // A SecurityException is reported as "permiso" and any other runtime exception as
            // "fondo"; the service then stops.
            parar(e instanceof SecurityException ? "permiso" : "fondo",
                    "Android no dejó escuchar «ok casa» ahora.");
            return START_NOT_STICKY;
        }

        // Clears any reason left by an earlier parar so that a later onDestroy does not report it.
        motivo = null;
        error = null;
        if (misma != null) {
            // A paused reused listener is woken by seguir and reports escuchando itself when it
            // reopens the mic. An unpaused, already loaded one would not report again, so the
            // listener is told here. One that is still loading reports once loading ends.
            if (!misma.seguir() && misma.listo) {
                final Oyente o = oyente;
                if (o != null) o.escuchando();
            }
            return START_NOT_STICKY;
        }

        // The replacement is created and started under lock so actual() never sees the old thread
        // as current after this point. The old thread's terminada also finds it is no longer
        // current and returns, and terminar is called only after lock is released, so the two
        // locks are never held together.
        final Escucha vieja;
        synchronized (lock) {
            vieja = escucha;
            escucha = new Escucha(modelo, frases, umbral, nombre);
            escucha.start();
        }
        // la vieja se termina fuera del cerrojo
        if (vieja != null) vieja.terminar();
        return START_NOT_STICKY;
    }

    /**
     * Stores the code and message for onDestroy to pass to apagado, then asks the system to stop
     * the service.
     */
    private void parar(String cual, String mensaje) {
        motivo = cual;
        error = mensaje;
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent root) {
        // Removing the app's task stops listening with a null reason.
        parar(null, null);
    }

    @Override
    public void onDestroy() {
        // Takes the current Escucha out under lock and signals it to end. terminar does not wait,
        // so the thread may still run briefly and closes its model and recognizers itself.
        final Escucha s;
        synchronized (lock) {
            s = escucha;
            escucha = null;
        }
        if (s != null) s.terminar();
        // Cleared only if still this instance, so a newer instance registered by its own onCreate
        // keeps its entry.
        if (vivo == this) vivo = null;
        // desde acá el hilo de la escucha ya no puede volver a publicar el aviso
        synchronized (avisoLock) {
            destruido = true;
        }
        // The notification is removed only after destruido is set, so a pending mostrar from the
        // thread cannot post it again.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        final Oyente o = oyente;
        if (o != null) o.apagado(motivo, error);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Ignores the end of a thread that is no longer current, so an Escucha that has been replaced
     * cannot stop the service.
     */
    private void terminada(Escucha e, String codigo, String mensaje) {
        synchronized (lock) {
            if (escucha != e) return;
        }
        parar(codigo, mensaje);
    }

    /**
     * Creates the low-importance channel once, on Android O and later. como picks the text:
     * "cargando", "pausa", and any other value gives the listening text.
     */
    private Notification aviso(String frase, String como) {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CANAL) == null) {
            final NotificationChannel c = new NotificationChannel(CANAL, "Escuchar «ok casa»",
                    NotificationManager.IMPORTANCE_LOW);
            c.setDescription("Aviso fijo mientras el panel espera que le digas «ok casa».");
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        final String titulo;
        final String texto;
        if (como.equals("cargando")) {
            titulo = "Preparando «" + frase + "»…";
            texto = "Cargando el modelo de voz.";
        } else if (como.equals("pausa")) {
            titulo = "«" + frase + "» en pausa";
            texto = "Vuelve a escuchar cuando termines de hablar con el panel.";
        } else {
            titulo = "Esperando «" + frase + "»";
            texto = "Decí «" + frase + "» y hablale al panel.";
        }
        // Both pending intents are immutable; the stop action uses request code 1 and the open-app
        // intent uses 0, so they stay distinct.
        final int inmutable = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // The launch intent can be null, in which case the notification has no tap action.
        final Intent abrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
        final PendingIntent pApagar = PendingIntent.getService(this, 1,
                new Intent(this, DespertadorServicio.class).setAction(APAGAR), inmutable);
        final NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_despertador)
                .setContentTitle(titulo)
                .setContentText(texto)
                .addAction(0, "Dejar de escuchar", pApagar)
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        if (abrir != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, abrir, inmutable));
        }
        return b.build();
    }

    /**
     * Holds avisoLock across the destruido check and notify, so onDestroy cannot remove the
     * notification between them and have it reappear. Runtime errors from the notification manager
     * are only logged.
     */
    private void mostrar(String frase, String como) {
        synchronized (avisoLock) {
            if (destruido) return;
            try {
                final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(AVISO, aviso(frase, como));
            } catch (RuntimeException e) {
                Log.w(TAG, "aviso", e);
            }
        }
    }

    /**
     * adelantada detections come from a stable partial result; their start and end are the last
     * VENTANA_S seconds of audio and not word timestamps.
     */
    static final class Deteccion {
        final String frase;
        final double confianza;        // la más baja de las palabras
        final double inicio, fin;      // segundos sobre el audio oído
        final boolean adelantada;      // salió de una parcial

        Deteccion(String frase, double confianza, double inicio, double fin, boolean adelantada) {
            this.frase = frase;
            this.confianza = confianza;
            this.inicio = inicio;
            this.fin = fin;
            this.adelantada = adelantada;
        }
    }

    /**
     * One word of a Vosk result: its text, its confidence, and its start and end in seconds.
     */
    static final class Palabra {
        final String texto;
        final double conf;
        final double inicio, fin;

        Palabra(String texto, double conf, double inicio, double fin) {
            this.texto = texto;
            this.conf = conf;
            this.inicio = inicio;
            this.fin = fin;
        }
    }

    /** Decide qué resultados del reconocedor con gramática cuentan como la frase. */
    static final class Guardia {
        /**
         * The proposal fires exactly on the sixth consecutive partial that shows a phrase at the
         * same word position. Partials arrive once per 100 ms chunk, so that is about 0.6 s of
         * stable output.
         */
        static final int ESTABLE = 6;         // parciales seguidas con la frase en el mismo sitio
        /**
         * In final results, any word of a match lasting less than 60 ms rejects that match.
         */
        static final double PALABRA_MIN_S = 0.06;
        /**
         * A whole match must span from 0.3 s to 2.5 s, measured from the first word's start to the
         * last word's end.
         */
        static final double MIN_S = 0.30;
        static final double MAX_S = 2.5;
        /**
         * Every word of a final grammar match needs at least this confidence.
         */
        static final double MIN_CERRADO = 0.60;
        /**
         * Every word of a phrase found by the decoy recognizer needs at least this confidence.
         */
        static final double MIN_SENUELOS = 0.50;

        private final List<String[]> frases;
        private final double umbral;
        private int donde = -1;        // posición de la frase en la última parcial
        private int veces;             // parciales seguidas con la frase en esa posición
        /**
         * reiniciar does not clear this value, so it survives mic reopenings.
         */
        private double usadaHasta = -1;// fin de la última frase ya aceptada

        Guardia(List<String[]> frases, double umbral) {
            this.frases = frases;
            this.umbral = umbral;
        }

        /**
         * Only the partial-stability count is cleared.
         */
        void reiniciar() {
            donde = -1;
            veces = 0;
        }

        /**
         * Splits the partial on spaces and finds the latest word position where any phrase appears
         * whole. No match clears the count; the same position as before adds one; a new position
         * restarts at 1. Example: partials "okey", "okey casa" six times: the first doesn't match,
         * then positions 0,0,0,0,0,0 return "okey casa" on the sixth.
         */
        String alOir(String parcial) {
            final String[] palabras = parcial.isEmpty() ? new String[0] : parcial.split(" ");
            int en = -1;
            String cual = null;
            for (String[] frase : frases) {
                for (int i = 0; i + frase.length <= palabras.length; i++) {
                    boolean igual = true;
                    for (int j = 0; j < frase.length && igual; j++) igual = palabras[i + j].equals(frase[j]);
                    // manda la aparición más tardía
                    if (igual && i > en) {
                        en = i;
                        cual = unir(frase);
                    }
                }
            }

            if (en < 0) {
                reiniciar();
                return null;
            }

            // An empty partial yields no words, so it takes the en < 0 branch above.
            if (en == donde) veces++;
            else {
                donde = en;
                veces = 1;
            }
            // Testing equality rather than greater-or-equal proposes once per stable run; the
            // phrase must move or vanish before it can fire again.
            return veces == ESTABLE ? cual : null;
        }

        /**
         * Called on endpoint results and clears the partial count. Each match needs exact words of
         * at least 60 ms, a minimum confidence of 0.6, a span of 0.3 to 2.5 s, and a start not
         * before the last accepted end; the latest start wins. Example: okey 1.00-1.30 s at 0.9
         * and casa 1.30-1.70 s at 0.8 give a detection at 0.8 spanning 1.0-1.7 s.
         */
        Deteccion alTerminar(List<Palabra> palabras) {
            reiniciar();
            Deteccion mejor = null;
            for (String[] frase : frases) {
                for (int i = 0; i + frase.length <= palabras.size(); i++) {
                    double menor = 1;
                    boolean igual = true;
                    for (int j = 0; j < frase.length && igual; j++) {
                        final Palabra p = palabras.get(i + j);
                        igual = p.texto.equals(frase[j]) && p.fin - p.inicio >= PALABRA_MIN_S;
                        menor = Math.min(menor, p.conf);
                    }

                    // menor may include a word after the first mismatch, but then igual is already
                    // false and the match is skipped anyway.
                    if (!igual || menor < MIN_CERRADO) continue;
                    final double ini = palabras.get(i).inicio;
                    final double fin = palabras.get(i + frase.length - 1).fin;
                    if (fin - ini < MIN_S || fin - ini > MAX_S) continue;
                    if (ini < usadaHasta) continue;   // ya se respondió a esta frase
                    // se queda con la más cercana al final
                    if (mejor == null || ini > mejor.inicio) {
                        mejor = new Deteccion(unir(frase), menor, ini, fin, false);
                    }
                }
            }
            // Later final results must start at or after this end, so the same words are not
            // answered twice.
            if (mejor != null) usadaHasta = mejor.fin;
            return mejor;
        }

        /**
         * Looks in the decoy recognizer's words for any grammar phrase with exact words, each at
         * confidence 0.5 or more. It returns the first found in phrase order and position order,
         * keeping the proposal's text and times but using the decoy confidence. If a decoy word
         * took the phrase's place there is no match, and the caller falls back to the free
         * recognizer.
         */
        Deteccion entreSenuelos(Deteccion frase, List<Palabra> palabras, List<String[]> buenas) {
            for (String[] buena : buenas) {
                for (int i = 0; i + buena.length <= palabras.size(); i++) {
                    double menor = 1;
                    boolean igual = true;
                    for (int j = 0; j < buena.length && igual; j++) {
                        final Palabra p = palabras.get(i + j);
                        igual = p.texto.equals(buena[j]);
                        menor = Math.min(menor, p.conf);
                    }
                    if (igual && menor >= MIN_SENUELOS)
                        return new Deteccion(frase.frase, menor, frase.inicio, frase.fin,
                                frase.adelantada);
                }
            }
            return null;
        }

        /**
         * Same search over the free recognizer's words, but words match by parecida and the
         * minimum must reach umbral; the first match keeps the proposal's text and times.
         */
        Deteccion confirmar(Deteccion adelanto, List<Palabra> palabras) {
            for (String[] frase : frases) {
                for (int i = 0; i + frase.length <= palabras.size(); i++) {
                    double menor = 1;
                    boolean igual = true;
                    for (int j = 0; j < frase.length && igual; j++) {
                        Palabra p = palabras.get(i + j);
                        igual = parecida(p.texto, frase[j]);
                        menor = Math.min(menor, p.conf);
                    }
                    if (igual && menor >= umbral)
                        return new Deteccion(adelanto.frase, menor, adelanto.inicio, adelanto.fin,
                                adelanto.adelantada);
                }
            }
            return null;
        }

    }

    /**
     * Checked failure whose code becomes the motivoError passed to the listener and whose message
     * is shown to the user.
     */
    private static final class Fallo extends Exception {
        final String codigo;

        Fallo(String codigo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
        }
    }

    /**
     * The current listening thread; read and written only under lock.
     */
    private Escucha escucha;
    private final Object lock = new Object();
    /**
     * Written by parar on the main thread or on the listening thread through terminada, and read
     * in onDestroy, so the fields are volatile.
     */
    private volatile String motivo, error;
    private final Object avisoLock = new Object();
    /**
     * Guarded by avisoLock; once true, mostrar posts nothing.
     */
    private boolean destruido;

    /**
     * All pause, stop and mic flags below are read and written under cerrojo. The service calls
     * pausar, seguir and terminar, and only run touches the mic.
     */
    private final class Escucha extends Thread {
        final String nombre;
        final String dir;
        final List<String> frases;
        final double umbral;
        private final Object cerrojo = new Object();
        /**
         * Callbacks from pausar waiting for the mic to be released; soltar runs them and clears
         * the list.
         */
        private final List<Runnable> alSoltar = new ArrayList<>();
        volatile boolean listo;      // el modelo y los reconocedores ya están cargados
        /**
         * Set by esperarTurno in the same locked block that lets the loop open the mic, and
         * cleared by soltar; while it is true, pausar defers its callback.
         */
        private boolean micAbierto;
        private boolean pausado;
        private boolean fin;
        private long despertoEn;     // cuándo despertó (0 = pausa sin plazo)
        /**
         * Elapsed-realtime millis of the last wake attempt, whether accepted or not; 0 means none
         * yet.
         */
        private long ultimaVez;      // último intento de despertar

        Escucha(String dir, List<String> frases, double umbral, String nombre) {
            super(TAG);
            this.nombre = nombre;
            this.dir = dir;
            this.frases = new ArrayList<>(frases);
            this.umbral = umbral;
        }

        /**
         * A null directory never matches, so a start without a model always creates a new thread.
         * The phrase list must match in order, and the threshold must be exactly equal.
         */
        boolean igual(String otro, List<String> otras, double otroUmbral) {
            return dir != null && dir.equals(otro) && frases.equals(otras) && umbral == otroUmbral;
        }

        boolean estaPausado() {
            synchronized (cerrojo) {
                return pausado;
            }
        }

        // el aviso corre cuando el micrófono queda libre
        void pausar(Runnable hecho) {
            // Clears despertoEn so an external pause has no watchdog deadline and lasts until
            // seguir or terminar. The mic check and the deferral share one lock, so the callback
            // either waits for soltar or runs here after the mic is already free.
            synchronized (cerrojo) {
                pausado = true;
                despertoEn = 0;
                if (micAbierto) {
                    alSoltar.add(hecho);
                    return;
                }
            }
            hecho.run();
        }

        // devuelve si estaba en pausa
        boolean seguir() {
            // notifyAll wakes esperarTurno. The read loop sees the change at its next oyendo
            // check, within about one chunk.
            synchronized (cerrojo) {
                final boolean estaba = pausado;
                pausado = false;
                despertoEn = 0;
                cerrojo.notifyAll();
                return estaba;
            }
        }

        void terminar() {
            // Does not interrupt the thread: the read loop stops after its current read, and a
            // waiting esperarTurno wakes and returns false.
            synchronized (cerrojo) {
                fin = true;
                cerrojo.notifyAll();
            }
        }

        private boolean oyendo() {
            synchronized (cerrojo) {
                return !pausado && !fin;
            }
        }

        private boolean pausadoSinFin() {
            synchronized (cerrojo) {
                return pausado && !fin;
            }
        }

        // espera a que termine la pausa; devuelve false si hay que terminar
        private boolean esperarTurno() throws InterruptedException {
            // Paused with no deadline, it waits without limit. Paused after a wake, it waits until
            // despertoEn plus 120 s and then ends the pause itself. Example: a wake at 1,000 ms
            // and a check at 50,000 ms leave 71,000 ms to wait; at 121,000 ms or later it resumes.
            // micAbierto is set before the lock is released, so a pausar racing in afterwards
            // defers its callback.
            synchronized (cerrojo) {
                while (pausado && !fin) {
                    if (despertoEn == 0) {
                        cerrojo.wait();
                        continue;
                    }
                    final long resta = despertoEn + VIGIA_MS - SystemClock.elapsedRealtime();
                    if (resta <= 0) {
                        Log.i(TAG, "Nadie siguió después de despertar: vuelve a escuchar");
                        pausado = false;
                        despertoEn = 0;
                        continue;
                    }
                    cerrojo.wait(resta);
                }
                if (fin) return false;
                micAbierto = true;
                return true;
            }
        }

        /**
         * The callbacks are copied under cerrojo and run after it is released, so they never
         * execute while holding the thread's lock.
         */
        private void soltar() {
            final List<Runnable> rs;
            synchronized (cerrojo) {
                micAbierto = false;
                rs = new ArrayList<>(alSoltar);
                alSoltar.clear();
            }
            for (Runnable r : rs) r.run();
        }

        /**
         * Refuses any attempt less than 2,000 ms after the previous one without updating
         * ultimaVez. Example: accepted at 10,000 ms, refused at 11,500 ms (1,500 < 2,000),
         * considered again at 12,100 ms. An attempt refused because of a pause or stop still
         * records its time, and an accepted one starts the watchdog deadline.
         */
        private boolean despertar() {
            final long ahora = SystemClock.elapsedRealtime();
            synchronized (cerrojo) {
                if (ultimaVez > 0 && ahora - ultimaVez < ENTRE_MS) return false;
                ultimaVez = ahora;
                if (fin || pausado) return false;
                pausado = true;
                despertoEn = ahora;
                return true;
            }
        }

        @Override
        public void run() {
            Model modelo = null;
            Detector detector = null;
            String error = null;
            String mensaje = null;

            try {
                // Keeps the native library's output at warnings and above.
                LibVosk.setLogLevel(LogLevel.WARNINGS);
                final File carpeta = dir == null ? null : new File(dir);
                // Requires am/final.mdl under the directory, the same layout carpeta resolves.
                if (carpeta == null || !new File(carpeta, "am/final.mdl").isFile()) {
                    throw new Fallo("sin-modelo", "Falta bajar el modelo de «ok casa».");
                }

                // When the vocabulary cannot be read, conocidas returns null and every phrase is
                // kept without a vocabulary check.
                final List<String[]> buenas = frasesGramatica(frases, conocidas(carpeta, palabrasDe(frases)));
                if (buenas.isEmpty()) throw new Fallo("frase", "El modelo no conoce las palabras de «" + nombre + "».");
                // Null when the vocabulary cannot be listed; the Detector then skips the decoy
                // stage.
                final Senuelos senuelos = senuelos(carpeta, buenas);

                try {
                    modelo = new Model(carpeta.getAbsolutePath());
                } catch (IOException e) {
                    throw new Fallo("sin-modelo", "No se pudo cargar el modelo de «ok casa»: "
                            + e.getMessage());
                }

                try {
                    detector = new Detector(modelo, buenas, umbral, senuelos);
                } catch (IOException e) {
                    throw new Fallo("sin-modelo", "No se pudo cargar el modelo de «ok casa»: "
                            + e.getMessage());
                }
                // onStartCommand reads this to choose the notification text and to decide whether
                // to call escuchando for a reused thread.
                listo = true;

                // 100 ms de audio por lectura
                short[] buf = new short[1600];
                // Consecutive failures of opening or reading the mic; any read that returns data
                // resets it.
                int fallas = 0;
                // Set to false after a wake has already reported the pause, so the top of the loop
                // does not report it twice.
                boolean contarPausa = true;

                while (true) {
                    if (contarPausa && pausadoSinFin()) {
                        mostrar(nombre, "pausa");
                        final Oyente o = DespertadorServicio.oyente;
                        if (o != null) o.pausado();
                    }
                    contarPausa = true;

                    // micAbierto is true from here on, so every path below must reach soltar.
                    if (!esperarTurno()) break;

                    final AudioRecord mic;
                    try {
                        mic = abrirMic();
                    } catch (Fallo b) {
                        soltar();
                        // soltar runs first because esperarTurno already marked the mic open.
                        // Other open failures back off linearly: 400, 800, 1,200 and 1,600 ms, and
                        // the fifth failure throws.
                        if (b.codigo.equals("permiso") || ++fallas >= REINTENTOS) throw b;
                        Thread.sleep(fallas * 400L);
                        continue;
                    }

                    Deteccion adelanto = null;
                    try {
                        // Each reopening resets the grammar recognizer and the partial count and
                        // drops any pending final detection. The audio buffer and its sample
                        // counter keep running.
                        detector.reiniciar();
                        mostrar(nombre, "escuchando");
                        final Oyente o = DespertadorServicio.oyente;
                        if (o != null) o.escuchando();

                        // Stops on an accepted wake, on a pause or stop request, or on a read
                        // error.
                        while (adelanto == null && oyendo()) {
                            final int n = mic.read(buf, 0, buf.length);
                            if (n < 0) {
                                // se cierra el micrófono y se vuelve a abrir
                                Log.w(TAG, "read " + n);
                                // A negative value is an AudioRecord error code; the failure is
                                // counted and the mic reopened, with no backoff sleep here.
                                fallas++;
                                break;
                            }
                            if (n == 0) continue;
                            fallas = 0;

                            adelanto = detector.oir(buf, n);
                            if (detector.propuesta != null) {
                                Log.i(TAG, "«" + detector.propuesta + "» → «" + detector.oido + "»: "
                                        + (adelanto == null ? "no" : "despierta"));
                                detector.propuesta = null;
                            }
                            // A confirmed detection can still be refused by the 2 s debounce or by
                            // a pause or stop that arrived meanwhile; listening then continues.
                            if (adelanto != null && !despertar()) {
                                adelanto = null;
                            }
                        }
                    } finally {
                        // stop may throw if recording already failed; release and soltar must
                        // still run so that pausar callbacks fire only after the mic is actually
                        // free.
                        try {
                            mic.stop();
                        } catch (RuntimeException ignored) {
                        }
                        mic.release();
                        soltar();
                    }

                    if (fallas >= REINTENTOS)
                        throw new Fallo("microfono", "El micrófono dejó de andar.");
                    // despertar already set the pause; pausadoSinFin skips the report if terminar
                    // came since then. The listener gets pausado before desperto.
                    if (adelanto != null && pausadoSinFin()) {
                        mostrar(nombre, "pausa");
                        final Oyente oyente = DespertadorServicio.oyente;
                        if (oyente != null) {
                            oyente.pausado();
                            oyente.desperto(adelanto.frase, adelanto.confianza);
                        }
                        contarPausa = false;
                    }
                }
            } catch (Fallo f) {
                // Known failures keep their code and message; interruption and any other throwable
                // map to "error".
                error = f.codigo;
                mensaje = f.getMessage();
            } catch (InterruptedException e) {
                error = "error";
                mensaje = "Se cortó la escucha.";
            } catch (Throwable t) {
                Log.e(TAG, "escucha", t);
                error = "error";
                mensaje = "«ok casa» falló: " + t;
            } finally {
                // Runs any callbacks still waiting so a pausar caller is never left hanging on
                // failure, then closes the recognizers before the model they were built from.
                soltar();
                if (detector != null) detector.close();
                if (modelo != null) modelo.close();
            }

            // fin is never cleared, so it tells a requested end from a failure.
            final boolean pedido;
            synchronized (cerrojo) {
                pedido = fin;
            }
            // solo se avisa si la escucha no terminó por pedido
            if (!pedido) terminada(this, error == null ? "error" : error, mensaje);
            // A requested end may still carry an error; it is only logged then.
            if (error != null) Log.w(TAG, error + ": " + mensaje);
        }

        /**
         * Each failure path releases the AudioRecord it created before throwing. The buffer is at
         * least 64,000 bytes, i.e. 32,000 16-bit mono samples or 2 s at 16 kHz.
         */
        private AudioRecord abrirMic() throws Fallo {
            final int minimo = AudioRecord.getMinBufferSize(TASA, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The permission is checked before constructing the recorder so a missing grant is
            // reported as "permiso" and not retried.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                throw new Fallo("permiso", "Sin permiso para el micrófono.");

            final AudioRecord mic;
            try {
                mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, TASA,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimo, 64000));
            } catch (SecurityException e) {
                throw new Fallo("permiso", "Sin permiso para el micrófono.");
            } catch (IllegalArgumentException e) {
                throw new Fallo("microfono", "No se pudo abrir el micrófono.");
            }
            // A recorder that failed to initialise is reported as a mic failure and counts toward
            // the retries.
            if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
                mic.release();
                throw new Fallo("microfono", "No se pudo abrir el micrófono.");
            }
            try {
                mic.startRecording();
            } catch (IllegalStateException e) {
                mic.release();
                throw new Fallo("microfono", "El micrófono está ocupado.");
            }
            // startRecording may return without recording; that case is treated like a busy mic.
            if (mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                mic.release();
                throw new Fallo("microfono", "El micrófono está ocupado.");
            }
            return mic;
        }
    }

    /** Las frases buscadas y las palabras del vocabulario que suenan parecido a ellas. */
    static final class Senuelos {
        /**
         * buenas are the grammar phrases, and malas are single decoy words sorted by the TreeSet
         * that built them.
         */
        final List<String[]> buenas;
        final List<String> malas;

        Senuelos(List<String[]> buenas, List<String> malas) {
            this.buenas = buenas;
            this.malas = malas;
        }

        /**
         * Each decoy becomes a one-word phrase after the good phrases, so the recognizer can
         * choose it instead of a phrase.
         */
        String gramatica() {
            final List<String[]> todas = new ArrayList<>(buenas);
            for (String mala : malas) todas.add(new String[]{mala});
            return DespertadorServicio.gramatica(todas);
        }
    }

    /**
     * Reconocedor con gramática que propone la frase, confirmada después sobre el mismo audio con
     * el reconocedor de señuelos y con el libre.
     */
    static final class Detector implements AutoCloseable {
        /**
         * For a partial proposal, the last 2.5 s of audio are re-checked; it is also the minimum
         * gap between two partial proposals.
         */
        static final double VENTANA_S = 2.5;
        /**
         * Audio kept after a final match's end, both waited for and included in the re-check.
         */
        static final double DESPUES_S = 0.35;
        /**
         * Audio included before a final match's start in the re-check.
         */
        static final double ANTES_S = 0.40;

        /**
         * cerrado is limited to the phrase grammar, abierto recognizes free speech, and parecidas
         * uses the decoy grammar.
         */
        private final Recognizer cerrado, abierto;
        private final Recognizer parecidas;
        private final Senuelos senuelos;
        private final Guardia guardia;

        // lo propuesto y lo oído al confirmar, para la bitácora
        String propuesta, oido;

        // últimos 8 segundos de audio
        private final short[] anillo = new short[128000];
        /**
         * Sample k of the stream lives at anillo[k % 128000] and is overwritten 128,000 samples
         * later.
         */
        private long total;                        // muestras recibidas en total

        /**
         * A final-result detection held until DESPUES_S of audio past its end has arrived.
         */
        private Deteccion pendiente;
        /**
         * Starting at -VENTANA_S lets the first partial proposal through at any time from 0 s.
         */
        private double ultimaParcial = -VENTANA_S;

        /**
         * All three recognizers share one model; parecidas exists only when decoys could be
         * computed.
         */
        Detector(Model modelo, List<String[]> frases, double umbral, Senuelos senuelos) throws IOException {
            cerrado = new Recognizer(modelo, TASA, gramatica(frases));
            cerrado.setWords(true);
            try {
                cerrado.setEndpointerDelays(5.0f, 0.5f, 8.0f);
            } catch (Throwable ignorado) {
                // versiones de vosk sin este método
            }
            abierto = new Recognizer(modelo, TASA);
            abierto.setWords(true);
            guardia = new Guardia(frases, umbral);
            this.senuelos = senuelos;
            if (senuelos != null) {
                parecidas = new Recognizer(modelo, TASA, senuelos.gramatica());
                parecidas.setWords(true);
            } else {
                parecidas = null;
            }
        }

        /**
         * Only the grammar recognizer is reset; abierto and parecidas receive each check's audio
         * as a whole and end it with a final result.
         */
        void reiniciar() {
            cerrado.reset();
            guardia.reiniciar();
            pendiente = null;
        }

        /** Recibe un trozo de audio y devuelve la frase si se confirmó. */
        Deteccion oir(short[] audio, int n) {
            // Each chunk goes into the buffer before recognition, so any check sees it. An
            // endpoint result may set pendiente; otherwise a stable partial triggers an immediate
            // check of the last 2.5 s, at most once per 2.5 s.
            for (int i = 0; i < n; i++) anillo[(int) ((total + i) % anillo.length)] = audio[i];
            total += n;

            if (cerrado.acceptWaveForm(audio, n)) {
                final Deteccion frase = guardia.alTerminar(palabras(cerrado.getResult(), "result"));
                if (frase != null) pendiente = frase;
            } else {
                final String frase = guardia.alOir(parcial(cerrado.getPartialResult()));
                // Seconds of audio received so far, e.g. 48,000 samples give 3.0 s and a check of
                // 0.5-3.0 s.
                final double ahora = total / (double) TASA;
                if (frase != null && ahora - ultimaParcial >= VENTANA_S) {
                    ultimaParcial = ahora;
                    return confirmar(new Deteccion(frase, 0, ahora - VENTANA_S, ahora, true),
                            ahora - VENTANA_S, ahora);
                }
            }

            // se espera un poco de audio después del final antes de confirmar
            if (pendiente != null && total >= (long) ((pendiente.fin + DESPUES_S) * TASA)) {
                // Example: a match ending at 1.7 s waits until total reaches (1.7 + 0.35) × 16,000
                // = 32,800 samples. A match starting at 1.0 s is then checked over 0.6-2.05 s.
                final Deteccion p = pendiente;
                pendiente = null;
                return confirmar(p, p.inicio - ANTES_S, p.fin + DESPUES_S);
            }
            return null;
        }

        /**
         * The decoy stage comes first: if the decoy recognizer hears a real phrase clearly, that
         * confirms it. Otherwise the free recognizer's words must match loosely at umbral. oido
         * collects both transcripts for the log.
         */
        private Deteccion confirmar(Deteccion propuesta, double desde, double hasta) {
            final short[] trozo = trozo(desde, hasta);
            this.propuesta = propuesta.frase + (propuesta.adelantada ? " (parcial)" : "");
            oido = "";

            // An empty cut skips both recognizers, and confirmar then finds no words and returns
            // null.
            if (parecidas != null && trozo.length > 0) {
                final List<Palabra> ws = oir(parecidas, trozo);
                oido = texto(ws) + " / ";
                final Deteccion confirmada = guardia.entreSenuelos(propuesta, ws, senuelos.buenas);
                if (confirmada != null) return confirmada;
            }

            final List<Palabra> ps = trozo.length > 0 ? oir(abierto, trozo) : new ArrayList<>();
            oido += texto(ps);
            return guardia.confirmar(propuesta, ps);
        }

        /**
         * The start is clamped to 0 and to the oldest sample still buffered, and the end to total.
         * Example: total 200,000 leaves 72,000 as the oldest; a request for 4.0-5.0 s
         * (64,000-80,000) yields 72,000-80,000, which is 8,000 samples.
         */
        private short[] trozo(double desdeS, double hastaS) {
            final long desde = Math.max(Math.max(0, total - anillo.length), (long) (desdeS * TASA));
            final long hasta = Math.min(total, (long) (hastaS * TASA));
            if (hasta <= desde) return new short[0];
            final short[] t = new short[(int) (hasta - desde)];
            for (long i = desde; i < hasta; i++) t[(int) (i - desde)] = anillo[(int) (i % anillo.length)];
            return t;
        }

        /**
         * Feeds the whole cut at once and takes the final result, so the words' times are relative
         * to the cut.
         */
        private static List<Palabra> oir(Recognizer r, short[] trozo) {
            r.acceptWaveForm(trozo, trozo.length);
            return palabras(r.getFinalResult(), "result");
        }

        @Override
        public void close() {
            cerrado.close();
            abierto.close();
            if (parecidas != null) parecidas.close();
        }
    }

    /**
     * A missing list gives an empty result; a parse error returns the words read before it.
     * Missing fields default to confidence 0 and times 0.
     */
    static List<Palabra> palabras(String json, String lista) {
        final List<Palabra> out = new ArrayList<>();
        try {
            final JSONArray ws = new JSONObject(json).optJSONArray(lista);
            if (ws == null) return out;
            for (int i = 0; i < ws.length(); i++) {
                final JSONObject w = ws.getJSONObject(i);
                out.add(new Palabra(w.optString("word"), w.optDouble("conf", 0),
                        w.optDouble("start", 0), w.optDouble("end", 0)));
            }
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Unparseable input gives an empty partial, which Guardia treats as no match.
     */
    static String parcial(String json) {
        try {
            return new JSONObject(json).optString("partial", "");
        } catch (Exception e) {
            return "";
        }
    }

    static String texto(List<Palabra> ps) {
        final StringBuilder out = new StringBuilder();
        for (Palabra p : ps) {
            if (out.length() > 0) out.append(' ');
            out.append(p.texto);
        }
        return out.toString();
    }

    /**
     * Adds "okeh" to the ok spellings when reading configured phrases.
     */
    private static boolean esOk(String palabra) {
        return OKS.contains(palabra) || palabra.equals("okeh");
    }

    // igual, con o sin plural, o con la misma forma fonética
    static boolean parecida(String oida, String esperada) {
        // An ok-word only matches the OKS spellings. Otherwise the words match when they are
        // equal, differ by a trailing "s", or share a phonetic key. Examples: "luce" matches
        // "luces", and "baca" matches "vaca", since both give "baka".
        if (esOk(esperada)) return OKS.contains(oida);
        return oida.equals(esperada) || oida.equals(esperada + "s") || esperada.equals(oida + "s")
                || suena(oida).equals(suena(esperada));
    }

    // forma fonética aproximada en castellano
    static String suena(String w) {
        // Accents are stripped first; "ch" becomes one symbol before c turns into k, so it does
        // not end up as a plain "k" once h is dropped, and "qu" becomes k before q does. A final y
        // becomes i, and repeated letters collapse. Example: "llave" gives "lave", then "labe";
        // "hoy" gives "oy", then "oi".
        String s = Normalizer.normalize(w, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace("ch", "ç").replace("qu", "k").replace("ll", "l")
                .replace('q', 'k').replace('c', 'k').replace('v', 'b').replace('z', 's')
                .replace("h", "");
        if (s.endsWith("y")) s = s.substring(0, s.length() - 1) + "i";
        final StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (out.length() == 0 || out.charAt(out.length() - 1) != c) out.append(c);
        }
        return out.toString();
    }

    /**
     * Example: "¡OK, Casa!" is lowercased to "¡ok, casa!", the punctuation runs become spaces, and
     * trimming and collapsing spaces give "ok casa". Letters, digits and apostrophes survive.
     */
    static String normal(String frase) {
        return frase.toLowerCase(Locale.ROOT)
                .replace("o.k.", "ok").replace("o.k", "ok")
                .replaceAll("[^\\p{L}\\p{Nd}' ]+", " ").trim().replaceAll("\\s+", " ");
    }

    static String unir(String[] palabras) {
        final StringBuilder out = new StringBuilder();
        for (String p : palabras) {
            if (out.length() > 0) out.append(' ');
            out.append(p);
        }
        return out.toString();
    }

    /**
     * The ok candidates are always included so the vocabulary lookup can tell which ok spelling
     * the model knows.
     */
    static Set<String> palabrasDe(List<String> frases) {
        final Set<String> out = new HashSet<>(Arrays.asList(OK_GRAMATICA));
        for (String frase : frases) {
            for (String w : normal(frase).split(" ")) {
                if (!w.isEmpty()) out.add(w);
            }
        }
        return out;
    }

    // cualquier variante de «ok» se cambia por la que el modelo conoce
    static List<String[]> frasesGramatica(List<String> frases, Set<String> conocidas) {
        // With a known vocabulary, the first ok candidate it contains is used.
        String ok = OK_GRAMATICA[0];
        if (conocidas != null) {
            for (String candidata : OK_GRAMATICA) {
                if (conocidas.contains(candidata)) {
                    ok = candidata;
                    break;
                }
            }
        }
        // Keyed by the joined text, so phrases that normalize to the same words appear once, in
        // first-seen order. Example: "OK casa" and "okay casa" with a model that knows "ok" but
        // not "okey" both become "ok casa".
        final LinkedHashMap<String, String[]> out = new LinkedHashMap<>();
        for (String frase : frases) {
            final List<String> palabras = new ArrayList<>();
            for (String w : normal(frase).split(" ")) {
                if (w.isEmpty()) continue;
                palabras.add(esOk(w) ? ok : w);
            }
            // Empty phrases and phrases of more than six words are dropped, and, when the
            // vocabulary is known, so are phrases with any unknown word.
            if (palabras.isEmpty() || palabras.size() > 6) continue;
            if (conocidas != null && !conocidas.containsAll(palabras)) continue;
            final String[] lista = palabras.toArray(new String[0]);
            out.put(unir(lista), lista);
        }
        return new ArrayList<>(out.values());
    }

    // gramática JSON de Vosk, con «[unk]» al final
    static String gramatica(List<String[]> frases) {
        // Example: a single phrase [okey, casa] gives ["okey casa", "[unk]"]. The trailing "[unk]"
        // lets speech outside the phrases be recognized as unknown.
        final StringBuilder json = new StringBuilder("[");
        for (String[] frase : frases) {
            json.append('"');
            for (char c : unir(frase).toCharArray()) {
                if (c == '"' || c == '\\') json.append('\\');
                // Quotes and backslashes are escaped, and control characters below 0x20 are
                // dropped.
                if (c >= 0x20) json.append(c);
            }
            json.append("\", ");
        }
        return json.append("\"[unk]\"]").toString();
    }

    // cuáles de las palabras buscadas están en el vocabulario del modelo; null si no se sabe
    static Set<String> conocidas(File carpeta, Set<String> buscadas) {
        // words.txt is preferred, taking the first space-separated token of each line. Otherwise
        // the FST symbol table is read. A read or format error returns null.
        try {
            final File palabras = new File(carpeta, "graph/words.txt");
            if (palabras.isFile()) {
                final Set<String> out = new HashSet<>();
                try (BufferedReader in = new BufferedReader(new FileReader(palabras))) {
                    for (String linea; (linea = in.readLine()) != null; ) {
                        final int espacio = linea.indexOf(' ');
                        final String palabra = espacio < 0 ? linea : linea.substring(0, espacio);
                        if (buscadas.contains(palabra)) out.add(palabra);
                    }
                }
                return out;
            }

            final File fst = new File(carpeta, "graph/Gr.fst");
            if (fst.isFile()) {
                try (InputStream in = new FileInputStream(fst)) {
                    return simbolosFst(in, buscadas);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "vocabulario", e);
        }
        return null;
    }

    /**
     * Header values that simbolos requires; a mismatch makes it throw IOException.
     */
    private static final int MAGICO_FST = 2125659606;
    private static final int MAGICO_SIMBOLOS = 2125658996;

    interface Visita {
        void palabra(String palabra);
    }

    /**
     * Passes every vocabulary word to visita, preferring words.txt over the FST. It returns false
     * if neither file exists, if the FST has no symbol table, or if reading fails.
     */
    static boolean vocabulario(File carpeta, Visita visita) {
        try {
            final File palabras = new File(carpeta, "graph/words.txt");
            if (palabras.isFile()) {
                try (BufferedReader in = new BufferedReader(new FileReader(palabras))) {
                    for (String linea; (linea = in.readLine()) != null; ) {
                        final int espacio = linea.indexOf(' ');
                        visita.palabra(espacio < 0 ? linea : linea.substring(0, espacio));
                    }
                }
                return true;
            }

            final File fst = new File(carpeta, "graph/Gr.fst");
            if (fst.isFile()) {
                try (InputStream in = new FileInputStream(fst)) {
                    return simbolos(in, null, visita) != null;
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "vocabulario", e);
        }
        return false;
    }

    /**
     * Returns null when the vocabulary cannot be listed, and the Detector then runs without a
     * decoy recognizer.
     */
    static Senuelos senuelos(File carpeta, List<String[]> frases) {
        final List<String> voc = new ArrayList<>();
        if (!vocabulario(carpeta, voc::add)) return null;
        return senuelos(voc, frases);
    }

    // palabras del vocabulario a un cambio de distancia de la frase entera o de su última palabra
    static Senuelos senuelos(Iterable<String> vocabulario, List<String[]> frases) {
        // clavesFrase holds two keys per phrase: at even indexes the key of the words run
        // together, at odd indexes the last word's key, or null for one-word phrases. The ok
        // decoys are used only when some phrase contains an ok-word. Example: okey casa gives
        // "okeykasa" and "kasa"; "cara" ("kara") and "taza" ("tasa") are one edit from "kasa" and
        // become decoys.
        final List<String> clavesFrase = new ArrayList<>();
        boolean haySenuelos = false;
        final Set<String> frasesBuenas = new HashSet<>();
        for (String[] frase : frases) {
            final StringBuilder seguida = new StringBuilder();
            for (String w : frase) {
                seguida.append(w);
                haySenuelos |= esOk(w);
            }
            // Words are appended without spaces, so the key matches a single vocabulary word that
            // sounds like the whole phrase.
            clavesFrase.add(suena(seguida.toString()));
            clavesFrase.add(frase.length > 1 ? suena(frase[frase.length - 1]) : null);
            frasesBuenas.add(unir(frase));
        }
        final Set<String> eran = new HashSet<>();
        final Set<String> malas = new TreeSet<>();
        for (String palabra : vocabulario) {
            // The phrase texts themselves and words with any non-letter are skipped.
            if (frasesBuenas.contains(palabra) || !soloLetras(palabra)) continue;
            if (haySenuelos && OK_SENUELOS.contains(palabra)) {
                malas.add(palabra);
                continue;
            }
            // Apart from the fixed ok decoys, single-letter words are never chosen.
            if (palabra.length() < 2) continue;
            final String clave = suena(palabra);
            for (int i = 0; i < clavesFrase.size(); i++) {
                final String claveFrase = clavesFrase.get(i);
                if (claveFrase == null) continue;
                // A word sounding exactly like a whole phrase is excluded from the decoys, even if
                // it also matched another key.
                if (i % 2 == 0 && clave.equals(claveFrase)) {
                    // suena igual que la frase entera: no sirve de señuelo
                    eran.add(palabra);
                    break;
                }
                // Keys whose lengths differ by more than one cannot be one edit apart, so the
                // distance is skipped.
                if (Math.abs(clave.length() - claveFrase.length()) > 1) continue;
                if (distancia(clave, claveFrase) == 1) malas.add(palabra);
            }
        }
        // Exclusions are applied at the end, since a word may be added by one key and excluded by
        // another.
        malas.removeAll(eran);
        return new Senuelos(new ArrayList<>(frases), new ArrayList<>(malas));
    }

    private static boolean soloLetras(String palabra) {
        for (int i = 0; i < palabra.length(); i++) {
            if (!Character.isLetter(palabra.charAt(i))) return false;
        }
        return true;
    }

    // distancia de Levenshtein con una sola fila
    static int distancia(String a, String b) {
        // anterior holds the diagonal cell of the previous row before it is overwritten. Example:
        // "kasa" to "kara" and "kasa" to "kasas" are both 1.
        final int[] previa = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previa[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int anterior = previa[0];
            previa[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                final int quitaba = previa[j];
                previa[j] = Math.min(Math.min(previa[j] + 1, previa[j - 1] + 1),
                        anterior + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                anterior = quitaba;
            }
        }
        return previa[b.length()];
    }

    /**
     * Returns only the listed words that appear in the FST's input symbols.
     */
    static Set<String> simbolosFst(InputStream bruto, Set<String> buscadas) throws IOException {
        return simbolos(bruto, buscadas, null);
    }

    /**
     * Lee la tabla de símbolos de entrada de un FST de OpenFst. Con buscadas devuelve las que
     * aparecen; sin ellas pasa cada símbolo a la visita. Devuelve null si el FST no trae tabla.
     */
    static Set<String> simbolos(InputStream bruto, Set<String> buscadas, Visita visita)
            throws IOException {
        // All integers are read little-endian. After the header value is checked, two strings and
        // an integer are skipped, the flags are read, and 32 bytes are skipped. When buscadas is
        // null, visita must be non-null.
        final DataInputStream in = new DataInputStream(new BufferedInputStream(bruto, 64 * 1024));
        if (entero(in) != MAGICO_FST) throw new IOException("No es un FST");
        cadena(in);
        cadena(in);
        entero(in);
        final int banderas = entero(in);
        in.readFully(new byte[32]);

        // If neither of the two low flag bits is set, the FST has no input symbol table and the
        // method returns null.
        if ((banderas & 3) == 0) return null;

        if (entero(in) != MAGICO_SIMBOLOS) throw new IOException("Tabla de símbolos inválida");
        cadena(in);
        // The value read after the table name is not used.
        largo(in);

        final long cantidad = largo(in);
        // Counts outside 0 to 10,000,000 are rejected before the loop.
        if (cantidad < 0 || cantidad > 10_000_000) throw new IOException("Tabla de símbolos inválida");
        final Set<String> hay = new HashSet<>();
        for (long i = 0; i < cantidad; i++) {
            final String palabra = cadena(in);
            // Each symbol is followed by a 64-bit key that is read and discarded.
            largo(in);
            if (buscadas == null) visita.palabra(palabra);
            else if (buscadas.contains(palabra)) hay.add(palabra);
        }
        return hay;
    }

    /**
     * Little-endian 64-bit value.
     */
    private static long largo(DataInputStream in) throws IOException {
        return Long.reverseBytes(in.readLong());
    }

    private static int entero(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    /**
     * Strings are a little-endian 32-bit byte length followed by UTF-8 bytes; lengths outside 0 to
     * 4,096 throw IOException before any allocation.
     */
    private static String cadena(DataInputStream in) throws IOException {
        final int largo = entero(in);
        if (largo < 0 || largo > 4096) throw new IOException("Cadena inválida");
        final byte[] bytes = new byte[largo];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
