/*
 * Runs MainActivity in Robolectric as a scripted harness. Each JSON line is either a plugin call
 * posted through the WebView's androidBridge interface, as page JS would post it, or a host step
 * that imitates Android, the browser, a device or the local home server. After each step bombear
 * runs the plugin thread, the main looper and any requested services, and leer turns what came
 * back into JSON objects in salida. Callback ids count up in numero; addListener ids stay in
 * escuchas so their callbacks become events, while other callbacks fill respuestas for esperar.
 * The constructor resets the shared static shadows; cerrar stops the server and services.
 */
package com.syviro.hogar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * El arranque: corre la app (MainActivity) en Robolectric, como teléfono o como panel
 * (com.syviro.hogar.panel, con -Dpanel=true), y hace de página de la casa. Cada línea JSON del
 * archivo es una llamada a un plugin, que se manda por el "androidBridge" de Capacitor como la
 * manda el JS de la página, y espera su respuesta (hasta "espera" ms, 5000 si no se dice):
 *
 *   {"plugin":"Entrar","metodo":"info","opciones":{}}
 *   {"plugin":"Modelos","metodo":"addListener","opciones":{"eventName":"progreso"}}
 *
 * o un paso del anfitrión, lo que hacen Android, el navegador o un aparato:
 *
 *   {"host":"lanzar","url":...}        abre la app (de nuevo) con ese link, o sin nada
 *   {"host":"abrir","url":...}         un link que llega con la app abierta
 *   {"host":"pagina","url":...}        la página va a otra dirección suya, como por un link tocado
 *   {"host":"atras"}  {"host":"pausa"}  {"host":"sigue"}  {"host":"foco"}  {"host":"ventana"}
 *   {"host":"renderer","colgo":true}   se muere el renderer del WebView
 *   {"host":"espera","ms":500}         tiempo de verdad, para los hilos de la app
 *   {"host":"reloj","ms":60000}        adelanta el reloj de Android
 *   {"host":"permiso","dar":true}      contesta el pedido de permiso (o da "permisos" sin pedido)
 *   {"host":"microfono","wav":...}     el micrófono lee ese WAV (16 kHz, mono), después silencio
 *   {"host":"aviso","accion":...}      muestra las notificaciones, o toca una acción
 *   {"host":"hub","puerto":8765,"carpeta":...,"codigo":200,"cortar":n,"apagar":true}
 *                                      la casa en 127.0.0.1: sirve archivos y anota los POST
 *   {"host":"geocerca","transicion":"dwell","lugares":["casa"]}   Play services avisa
 *   {"host":"alarma"}                  suena la próxima alarma
 *   {"host":"navegador","c":...,"error":...,"n":...,"lanzar":false}
 *                                      el navegador vuelve de la entrada con Google
 *   {"host":"instalar","paquete":...}  {"host":"audio"}
 *   {"host":"reconocedor","hay":true,"parcial":...,"resultado":...,"nivel":dB,"error":n}
 *   {"host":"tts","listo":true,"idiomas":["es-US"]}
 *
 * Escribe cada respuesta, evento y lo que pasa como una línea JSON. No corre con las pruebas:
 *
 *   mvn -q test -Dtest=Arranque -Darchivo=ejemplo.jsonl [-Dpanel=true]
 */
@RunWith(Arranque.Corredor.class)
public class Arranque {

    /** Robolectric con el apk del teléfono, o el del panel, y las sombras de este arranque. */
    public static class Corredor extends RobolectricTestRunner {
        public Corredor(Class<?> c) throws InitializationError {
            super(c);
        }

        /**
         * Read on each use from -Dpanel; Boolean.getBoolean gives false when the property is
         * absent or is anything but "true".
         */
        boolean panel() {
            return Boolean.getBoolean("panel");
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            // For the panel, the build properties come from panel_config.properties on the test
            // classpath instead of the default ones; a missing resource or a failed load stops the
            // run with IllegalStateException.
            if (!panel()) return super.getBuildSystemApiProperties();
            Properties p = new Properties();
            try (InputStream in = Corredor.class.getClassLoader().getResourceAsStream("panel_config.properties")) {
                p.load(in);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return p;
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod m) {
            // The same four shadows apply to every test method run by this runner, so each one
            // sees recorded WebView loads, the fake geofence client, counted cookie flushes and
            // the paced audio track.
            return new Class<?>[] {SombraWeb.class, SombraUbicacion.class, SombraGalletas.class, SombraPista.class};
        }

        // Entrar vence con System.currentTimeMillis: instrumentada, sigue al reloj de Android ("reloj").
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
            // The builder starts from the default configuration, so everything the parent
            // instruments stays instrumented and only Entrar is added.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                    .addInstrumentedClass(Entrar.class.getName()).build();
        }
    }

    /** Siempre el panel. */
    public static class Panel extends Corredor {
        public Panel(Class<?> c) throws InitializationError {
            super(c);
        }

        /**
         * Overriding panel() instead of reading the property means a test class run with this
         * runner gets the panel apk whatever -Dpanel says.
         */
        @Override
        boolean panel() {
            return true;
        }
    }

    /** Lo que la app le pasa a la página: respuestas y eventos, y lo que carga. */
    @Implements(WebView.class)
    public static class SombraWeb extends ShadowWebView {
        /**
         * Every script the app evaluates, including Capacitor's fromNative callbacks; leer drains
         * this queue and keeps only those callbacks.
         */
        static final ConcurrentLinkedQueue<String> JS = new ConcurrentLinkedQueue<>();
        /**
         * Every URL passed to loadUrl, in order; leer drains it into carga entries, which is what
         * AppLinksTest asserts on.
         */
        static final ConcurrentLinkedQueue<String> CARGAS = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String js, ValueCallback<String> c) {
            JS.add(js);
            super.evaluateJavascript(js, c);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            CARGAS.add(url);
            super.loadUrl(url);
            // Como un WebView de verdad, lo cargado queda en la historia.
            pushEntryToHistory(url);
        }
    }

    /** Google Play services no está: las geocercas se anotan y se dan por registradas. */
    @Implements(LocationServices.class)
    public static class SombraUbicacion {
        /**
         * Every call returns the one shared CERCO, so the geofences the app registers are visible
         * to the geocerca step.
         */
        @Implementation
        protected static GeofencingClient getGeofencingClient(Context c) {
            return CERCO;
        }
    }

    static final Cerco CERCO = new Cerco();

    static final class Cerco implements GeofencingClient {
        /**
         * The last PendingIntent registered, which geocerca fires; it stays null until the app
         * adds geofences.
         */
        PendingIntent intent;
        final Set<String> lugares = new LinkedHashSet<>();
        /**
         * Counts addGeofences calls, not places, so registering the same place again still raises
         * it.
         */
        int registros;

        @Override
        public Task<Void> addGeofences(GeofencingRequest r, PendingIntent pi) {
            intent = pi;
            registros++;
            for (Geofence g : r.getGeofences()) lugares.add(g.getRequestId());
            return Tasks.forResult(null);
        }

        /**
         * Removing by PendingIntent drops every place without checking which intent it was, and
         * the stored intent is kept.
         */
        @Override
        public Task<Void> removeGeofences(PendingIntent pi) {
            lugares.clear();
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            lugares.removeAll(ids);
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            return null;
        }
    }

    /**
     * El parlante: Robolectric no recibe PCM float (la escritura daba 0 y Habla no terminaba).
     * La pista toma lo que cabe en su búfer y la cabeza avanza a su tasa desde play().
     */
    @Implements(AudioTrack.class)
    public static class SombraPista extends ShadowAudioTrack {
        @RealObject AudioTrack pista;
        /**
         * escritos is the number of frames accepted so far; desde is System.nanoTime at play(),
         * and 0 before that, which keeps the head at 0 until playback starts.
         */
        private long escritos, desde;

        @Implementation
        @Override
        protected void play() {
            super.play();
            desde = System.nanoTime();
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // The head equals elapsed time times the sample rate, capped at what was written. At
            // 16000 Hz, 0.25 s after play gives 4000 frames, or only 3000 if only 3000 were
            // written.
            long sono = desde == 0 ? 0 : (System.nanoTime() - desde) * pista.getSampleRate() / 1_000_000_000L;
            return (int) Math.min(escritos, sono);
        }

        @Implementation
        protected int native_write_float(float[] d, int i, int n, int formato, boolean bloquea) {
            // Accepts only the free room in the buffer: its size minus what was written plus what
            // was played. With a 4000-frame buffer, 4000 written and the head at 1000, a write of
            // 2500 takes 1000, so a writing loop advances at the playback rate. Each float counts
            // as one frame.
            int cabe = (int) Math.min(n, pista.getBufferSizeInFrames() - escritos + getPlaybackHeadPosition());
            escritos += cabe;
            return cabe;
        }
    }

    /** Las cookies que se escribieron al disco. */
    @Implements(CookieManager.class)
    public static class SombraGalletas {
        /**
         * One shared manager for the whole run, so the pausa step can read how many flushes the
         * app made; the constructor resets its count.
         */
        static final Galletas GALLETAS = new Galletas();

        @Implementation
        protected static CookieManager getInstance() {
            return GALLETAS;
        }
    }

    static final class Galletas extends RoboCookieManager {
        /**
         * Number of flush calls since the last reset.
         */
        int guardadas;

        @Override
        public void flush() {
            guardadas++;
        }
    }

    /**
     * leer copies into salida only the log lines with these tags and a priority of INFO or higher.
     */
    private static final Set<String> ETIQUETAS = new LinkedHashSet<>(Arrays.asList(
            "Hogar", "Presencia", "Modelos", "Despertador", "Habla", "Oido", "Voz", "Musica"));

    /** Todo lo que salió, en orden; las pruebas lo leen de acá. */
    final List<JSONObject> salida = new ArrayList<>();
    /**
     * Set by arrancar so that each output line is also printed; tests leave it false and read
     * salida instead.
     */
    boolean imprimir;
    /**
     * Controller of the current MainActivity; it is null until the first lanzar, which actividad
     * triggers on demand.
     */
    ActivityController<MainActivity> control;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a callbackId to Plugin.eventName for every addListener call; callbacks on these ids are
     * reported as events and never count as answers.
     */
    private final Map<String, String> escuchas = new HashMap<>();
    /**
     * Maps a callbackId to its reported answer; leer fills it and esperar polls it.
     */
    private final Map<String, JSONObject> respuestas = new HashMap<>();
    /**
     * One controller per service class, kept in start order; a later start of the same class
     * reuses the existing controller.
     */
    private final Map<String, ServiceController<? extends Service>> servicios = new LinkedHashMap<>();
    /**
     * Every activity intent the app started, kept so that permiso can find the permission dialog
     * and navegador can find the last https page opened.
     */
    private final List<Intent> abiertas = new ArrayList<>();
    /**
     * The last permission request already answered, so a later permiso step with no new request
     * falls back to the listed permissions.
     */
    private ShadowActivity.PermissionsRequest contestado;
    private Hub hub;
    /**
     * numero is the last callbackId handed out, logs is how many ShadowLog entries were already
     * read, and ordenes is the startId for the next service command.
     */
    private int numero, logs, ordenes;

    public Arranque() {
        // Lo estático sobrevive de una prueba a otra.
        SombraWeb.JS.clear();
        SombraWeb.CARGAS.clear();
        CERCO.intent = null;
        CERCO.lugares.clear();
        CERCO.registros = 0;
        SombraGalletas.GALLETAS.guardadas = 0;
        ShadowAudioRecord.clearSource();
        // Log entries written before this instance exist are skipped by leer.
        logs = ShadowLog.getLogs().size();
        // Sin un paquete de WebView, Capacitor no arranca.
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(web);
        // Robolectric no le entrega nada a los receptores del manifiesto (con el apk): se anotan acá.
        try {
            // Each manifest receiver is built through its no-argument constructor and registered
            // on the application with an empty IntentFilter.
            for (ActivityInfo r : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_RECEIVERS).receivers) {
                app.registerReceiver((BroadcastReceiver) Class.forName(r.name).getDeclaredConstructor().newInstance(),
                        new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void arrancar() throws Exception {
        imprimir = true;
        try {
            // Reads the file named by -Darchivo; blank lines and lines starting with # are
            // skipped.
            for (String l : Files.readAllLines(Paths.get(System.getProperty("archivo")))) {
                if (!l.isBlank() && !l.startsWith("#")) linea(new JSONObject(l));
            }
            // Las respuestas que faltan.
            long fin = System.currentTimeMillis() + 20000;
            // Every call that is not a listener should end with one answer. With 5 calls, 2 of
            // them addListener, this waits until 3 answers arrive or 20 s pass.
            while (respuestas.size() < numero - escuchas.size() && System.currentTimeMillis() < fin) {
                bombear();
                Thread.sleep(20);
            }
        } finally {
            cerrar();
        }
    }

    // --- La página ---------------------------------------------------

    MainActivity actividad() {
        // The first use launches the app with no link, so most steps work without an explicit
        // lanzar.
        if (control == null) lanzar(null);
        return control.get();
    }

    WebView web() {
        return actividad().getBridge().getWebView();
    }

    void lanzar(String url) {
        // A live activity is paused, stopped and destroyed first, so each lanzar acts as a fresh
        // start; the new intent is ACTION_VIEW with the link, or ACTION_MAIN without one.
        if (control != null && !control.get().isDestroyed()) control.pause().stop().destroy();
        Intent i = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class);
        if (url != null) i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity.class);
        // setup() takes the activity through create, start, resume and visible; bombear then runs
        // what those callbacks queued.
        control = Robolectric.buildActivity(MainActivity.class, i).setup();
        bombear();
    }

    /** Una llamada de la página, como la manda el JS; devuelve su callbackId. */
    String mandar(String plugin, String metodo, JSONObject opciones) {
        // Uses the same JavascriptInterface as the page's JS, so the message goes through
        // Capacitor's normal parsing and plugin dispatch.
        MessageHandler h = (MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge");
        // Ids count 1, 2, 3 and so on, and are never reused within one Arranque.
        String id = String.valueOf(++numero);
        JSONObject o = opciones == null ? new JSONObject() : opciones;
        // Registered before posting, so the very first event callback already finds its name.
        if (metodo.equals("addListener")) escuchas.put(id, plugin + "." + o.optString("eventName"));
        try {
            h.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                    .put("methodName", metodo).put("options", o).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /** Manda la llamada y devuelve su respuesta, o null si no llegó en ms. */
    JSONObject llamar(String plugin, String metodo, JSONObject opciones, long ms) {
        String id = mandar(plugin, metodo, opciones);
        return esperar(id, ms);
    }

    JSONObject llamar(String plugin, String metodo, String opciones) {
        // Options come as a JSON string and the wait is 10 s; a malformed string throws
        // IllegalArgumentException from json.
        return llamar(plugin, metodo, json(opciones), 10000);
    }

    JSONObject esperar(String id, long ms) {
        long fin = System.currentTimeMillis() + ms;
        // Pumps the app until the id has an answer or ms pass; sleeping only while the answer is
        // still missing avoids a 10 ms delay after it arrives.
        while (!respuestas.containsKey(id) && System.currentTimeMillis() < fin) {
            bombear();
            if (!respuestas.containsKey(id)) dormir(10);
        }
        return respuestas.get(id);
    }

    /** Una línea del archivo: devuelve lo que salió con ella. */
    List<JSONObject> linea(JSONObject l) throws Exception {
        // Remembers where salida stood, so that only what this line produced is returned for tests
        // to assert on.
        int desde = salida.size();
        if (l.has("host")) {
            host(l);
        } else {
            String id = mandar(l.getString("plugin"), l.getString("metodo"), l.optJSONObject("opciones"));
            // addListener calls are not awaited, because their callback only comes with an event,
            // which may never happen.
            if (!escuchas.containsKey(id)) esperar(id, l.optLong("espera", 5000));
        }
        bombear();
        return new ArrayList<>(salida.subList(desde, salida.size()));
    }

    List<JSONObject> linea(String l) throws Exception {
        return linea(new JSONObject(l));
    }

    void sale(JSONObject o) {
        salida.add(o);
        if (imprimir) System.out.println(o);
    }

    void sale(String clave, Object valor) {
        sale(new JSONObject(Map.of(clave, valor)));
    }

    /** Deja correr la app: su hilo de plugins, el hilo principal y lo que pidió a Android. */
    void bombear() {
        try {
            Bridge b = control == null ? null : control.get().getBridge();
            if (b != null) {
                // Posting a no-op to the bridge's handler and waiting for it means every plugin
                // task queued earlier has run, since the handler runs tasks in order. The wait
                // gives up after 5 s without failing.
                CountDownLatch hecho = new CountDownLatch(1);
                b.execute(hecho::countDown);
                hecho.await(5, TimeUnit.SECONDS);
            }
            // The main looper is idled before and after starting services, because starting a
            // service can queue main-thread work of its own.
            shadowOf(Looper.getMainLooper()).idle();
            servicios();
            shadowOf(Looper.getMainLooper()).idle();
            leer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void leer() throws Exception {
        String js;
        while ((js = SombraWeb.JS.poll()) != null) {
            String prefijo = "window.Capacitor.fromNative(";
            // Only fromNative scripts carry plugin results; everything else the app evaluates is
            // dropped here.
            if (!js.startsWith(prefijo)) continue;
            // The argument is the JSON between the prefix and the last closing parenthesis.
            JSONObject r = new JSONObject(js.substring(prefijo.length(), js.lastIndexOf(')')));
            String id = r.optString("callbackId");
            JSONObject o = new JSONObject();
            String evento = escuchas.get(id);
            // A listener id yields evento and datos. Any other id yields the answer with plugin,
            // method, success flag and optional data and error, and is stored for esperar.
            if (evento != null) {
                o.put("evento", evento).put("datos", r.opt("data"));
            } else {
                o.put("plugin", r.optString("pluginId")).put("metodo", r.optString("methodName"))
                        .put("ok", r.optBoolean("success"));
                if (r.has("data")) o.put("datos", r.get("data"));
                if (r.has("error")) o.put("error", r.get("error"));
                respuestas.put(id, o);
            }
            sale(o);
        }
        String url;
        while ((url = SombraWeb.CARGAS.poll()) != null) sale("carga", url);
        Intent i;
        // Each started activity is also kept in abiertas, and its extras are reported as strings.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            abiertas.add(i);
            JSONObject o = new JSONObject().put("accion", i.getAction()).put("datos", i.getDataString())
                    .put("paquete", i.getPackage());
            if (i.getComponent() != null) o.put("clase", i.getComponent().getShortClassName());
            Bundle e = i.getExtras();
            if (e != null) for (String k : e.keySet()) o.put(k, String.valueOf(e.get(k)));
            sale("actividad", o);
        }
        hub();
        List<ShadowLog.LogItem> todos = ShadowLog.getLogs();
        for (; logs < todos.size(); logs++) {
            ShadowLog.LogItem l = todos.get(logs);
            // Priorities map by their offset from Log.INFO: INFO gives I, WARN gives W, ERROR
            // gives E and ASSERT gives A.
            if (l.type >= Log.INFO && ETIQUETAS.contains(l.tag)) {
                sale("log", "IWEA".charAt(l.type - Log.INFO) + "/" + l.tag + ": " + l.msg
                        + (l.throwable != null ? " " + l.throwable : ""));
            }
        }
    }

    /** Android arranca, manda y para los servicios que la app pide. */
    @SuppressWarnings("unchecked")
    private void servicios() throws Exception {
        Intent i;
        // Drains every service the app started. The first intent for a class builds and creates
        // the service, and every intent, the first included, goes through onStartCommand with a
        // startId that keeps rising across all services.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String clase = i.getComponent().getClassName();
            ServiceController<? extends Service> s = servicios.get(clase);
            if (s == null) {
                s = Robolectric.buildService((Class<? extends Service>) Class.forName(clase), i).create();
                servicios.put(clase, s);
            }
            sale("servicio", new JSONObject().put("clase", i.getComponent().getShortClassName())
                    .put("orden", i.getAction()));
            s.withIntent(i).startCommand(0, ++ordenes);
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) parar(i.getComponent().getClassName());
        // A service that called stopSelf is destroyed here as well, the same as one stopped
        // through stopService.
        for (String clase : new ArrayList<>(servicios.keySet())) {
            if (shadowOf(servicios.get(clase).get()).isStoppedBySelf()) parar(clase);
        }
    }

    private void parar(String clase) {
        ServiceController<? extends Service> s = servicios.remove(clase);
        // The service is already gone, so one that was both stopped and self-stopped is destroyed
        // only once.
        if (s == null) return;
        s.destroy();
        // The reported class keeps the dot before the simple name, as in .DespertadorServicio.
        sale("servicio", new JSONObject(Map.of("clase", clase.substring(clase.lastIndexOf('.')), "fin", true)));
    }

    void cerrar() {
        // Stops the local server at once and destroys every running service, so the static audio
        // source and the port are free for the next test.
        if (hub != null) hub.server.stop(0);
        ShadowAudioRecord.clearSource();
        for (String clase : new ArrayList<>(servicios.keySet())) parar(clase);
    }

    // --- El anfitrión ------------------------------------------------

    void host(JSONObject p) throws Exception {
        String que = p.getString("host");
        // La app arranca con el primer paso que la necesita.
        if (control == null && !que.equals("lanzar") && !que.equals("hub")) actividad();
        // hub is exempt from the lazy launch, so the server can be up before the app first starts
        // and asks it for anything.
        switch (que) {
            case "lanzar":
                lanzar(p.optString("url", null));
                break;
            case "abrir":
                // Delivers the link to the running activity through onNewIntent, the path that
                // reaches AppLinks.handleOnNewIntent.
                control.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(p.getString("url"))));
                break;
            case "atras":
                // After back is handled, reports whether the activity was destroyed, is finishing
                // or stays, together with the WebView's current URL.
                actividad().getOnBackPressedDispatcher().onBackPressed();
                bombear();
                sale(new JSONObject().put("actividad", estado()).put("pagina", web().getUrl()));
                break;
            case "pagina": {
                // El cliente de Capacitor ve el link primero; si no lo saca afuera, lo carga el WebView.
                WebView w = web();
                if (!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, p.getString("url"))) w.loadUrl(p.getString("url"));
                break;
            }
            case "pausa":
                control.pause();
                // Reports how many times cookies were flushed up to this pause.
                sale("galletas", SombraGalletas.GALLETAS.guardadas);
                break;
            case "sigue":
                control.resume();
                break;
            case "foco":
                actividad().onWindowFocusChanged(true);
                break;
            case "ventana": {
                MainActivity a = actividad();
                // Reports keep-screen-on, show-when-locked and whether status or navigation bars
                // are requested visible; mostrar then asks for the system bars, after the report.
                int visibles = a.getWindow().getInsetsController().getRequestedVisibleTypes();
                sale("ventana", new JSONObject()
                        .put("encendida", (a.getWindow().getAttributes().flags
                                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                        .put("sobreBloqueo", shadowOf(a).getShowWhenLocked())
                        .put("barras", (visibles & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars())) != 0));
                if (p.optBoolean("mostrar")) a.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
                break;
            }
            case "renderer": {
                MainActivity antes = actividad();
                WebView w = web();
                boolean colgo = p.optBoolean("colgo", true);
                // Calls the WebView client's onRenderProcessGone directly; colgo defaults to true
                // and becomes didCrash.
                shadowOf(w).getWebViewClient().onRenderProcessGone(w, new RenderProcessGoneDetail() {
                    @Override
                    public boolean didCrash() {
                        return colgo;
                    }

                    @Override
                    public int rendererPriorityAtExit() {
                        return 0;
                    }
                });
                bombear();
                // A different activity instance afterwards means the app recreated it; otherwise
                // the current activity's state is reported.
                sale("actividad", control.get() != antes ? "recreada" : estado());
                break;
            }
            case "espera": {
                // Real time passes while the app is pumped every 10 ms, so work on the app's own
                // threads can progress.
                long fin = System.currentTimeMillis() + p.optLong("ms", 1000);
                while (System.currentTimeMillis() < fin) {
                    bombear();
                    dormir(10);
                }
                break;
            }
            case "reloj":
                // Idling the main looper after moving the clock runs any main-thread message now
                // due; a 60000 ms step fires something posted 30 s ahead.
                ShadowSystemClock.advanceBy(Duration.ofMillis(p.getLong("ms")));
                shadowOf(Looper.getMainLooper()).idle();
                break;
            case "permiso":
                permiso(p);
                break;
            case "microfono":
                // From now on every AudioRecord read is served from this WAV; cerrar and the
                // constructor clear it.
                ShadowAudioRecord.setSource(new Microfono(wav(p.getString("wav"))));
                break;
            case "aviso":
                aviso(p.optString("accion", null));
                break;
            case "hub":
                if (p.optBoolean("apagar")) {
                    if (hub != null) hub.server.stop(0);
                    hub = null;
                    break;
                }
                // The server is created on the first hub line after start or after apagar; later
                // lines change its folder, status code and cut without moving its port. codigo
                // keeps its last value when absent, while cortar goes back to 0.
                if (hub == null) hub = new Hub(p.optInt("puerto", 8765));
                if (p.has("carpeta")) hub.carpeta = p.getString("carpeta");
                hub.codigo = p.optInt("codigo", hub.codigo);
                hub.cortar = p.optLong("cortar", 0);
                break;
            case "geocerca":
                geocerca(p);
                break;
            case "alarma": {
                AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                // Only the next scheduled alarm fires; sending its PendingIntent delivers it as
                // the alarm going off would.
                ShadowAlarmManager.ScheduledAlarm a = shadowOf(am).getNextScheduledAlarm();
                sale("alarma", a == null ? "ninguna" : "suena");
                if (a != null) a.operation.send();
                break;
            }
            case "navegador":
                navegador(p);
                break;
            case "instalar": {
                PackageInfo pi = new PackageInfo();
                pi.packageName = p.getString("paquete");
                // Installing a bare package record makes that package visible to the app's package
                // lookups.
                shadowOf(app.getPackageManager()).installPackage(pi);
                break;
            }
            case "audio": {
                AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                JSONArray teclas = new JSONArray();
                // The media key events are cleared after reading, so the next audio step lists
                // only new ones.
                for (KeyEvent k : shadowOf(am).getDispatchedMediaKeyEvents()) {
                    teclas.put(KeyEvent.keyCodeToString(k.getKeyCode())
                            + (k.getAction() == KeyEvent.ACTION_DOWN ? " abajo" : " arriba"));
                }
                shadowOf(am).clearDispatchedMediaKeyEvents();
                sale("audio", new JSONObject()
                        .put("musica", am.getStreamVolume(AudioManager.STREAM_MUSIC))
                        .put("max", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                        .put("mudos", new JSONArray()
                                .put(am.isStreamMute(AudioManager.STREAM_MUSIC))
                                .put(am.isStreamMute(AudioManager.STREAM_NOTIFICATION))
                                .put(am.isStreamMute(AudioManager.STREAM_SYSTEM)))
                        .put("teclas", teclas));
                break;
            }
            case "reconocedor":
                reconocedor(p);
                break;
            case "tts": {
                JSONArray idiomas = p.optJSONArray("idiomas");
                // Added languages accumulate across steps; listo fires onInit with SUCCESS on the
                // last created instance before the report.
                for (int k = 0; idiomas != null && k < idiomas.length(); k++) {
                    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(idiomas.getString(k)));
                }
                TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
                if (p.optBoolean("listo")) {
                    shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                }
                sale("tts", new JSONObject().put("dijo", new JSONArray(shadowOf(t).getSpokenTextList()))
                        .put("idioma", String.valueOf(shadowOf(t).getCurrentLanguage())));
                break;
            }
            default:
                // Unknown steps stop the run, so a typo in the script cannot pass silently.
                throw new IllegalArgumentException("paso desconocido: " + que);
        }
        bombear();
    }

    private String estado() {
        MainActivity a = control.get();
        // Destroyed is checked before finishing, since a destroyed activity can also report
        // finishing.
        return a.isDestroyed() ? "destruida" : a.isFinishing() ? "cerrada" : "sigue";
    }

    private void permiso(JSONObject p) throws Exception {
        boolean dar = p.optBoolean("dar", true);
        ShadowActivity.PermissionsRequest r = shadowOf(actividad()).getLastRequestedPermission();
        // A request counts as pending only if it differs from the one answered last, so the same
        // request is never answered twice.
        boolean pedido = r != null && r != contestado;
        JSONArray lista = p.optJSONArray("permisos");
        // Without a pending request, the permissions come from the line's permisos list and are
        // only granted or denied in the app.
        String[] ps = pedido ? r.requestedPermissions : new String[lista.length()];
        for (int k = 0; !pedido && k < ps.length; k++) ps[k] = lista.getString(k);
        if (dar) shadowOf(app).grantPermissions(ps);
        else shadowOf(app).denyPermissions(ps);
        if (pedido) {
            contestado = r;
            int[] resultado = new int[ps.length];
            Arrays.fill(resultado, dar ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Vuelve como la respuesta del diálogo: así la actividad suelta el pedido y acepta otro.
            Intent dialogo = null;
            // The result answers the last REQUEST_PERMISSIONS intent the app started.
            for (Intent i : abiertas) if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) dialogo = i;
            shadowOf(actividad()).receiveResult(dialogo, android.app.Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ps)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", resultado));
        }
        sale("permiso", new JSONObject().put("pedido", pedido).put("dado", dar)
                .put("permisos", new JSONArray(Arrays.asList(ps))));
    }

    private void aviso(String accion) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every active notification is reported with its title, text and action titles; the action
        // whose title equals accion is fired, if there is one.
        for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
            Notification n = s.getNotification();
            JSONArray acciones = new JSONArray();
            if (n.actions != null) {
                for (Notification.Action a : n.actions) {
                    acciones.put(String.valueOf(a.title));
                    if (String.valueOf(a.title).equals(accion)) a.actionIntent.send();
                }
            }
            sale("aviso", new JSONObject()
                    .put("titulo", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("texto", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    .put("acciones", acciones));
        }
    }

    private void geocerca(JSONObject p) throws Exception {
        // The position in this list equals the Geofence transition constant: enter 1, exit 2,
        // dwell 4; a name not in the list gives -1.
        int t = Arrays.asList("", "enter", "exit", "", "dwell").indexOf(p.getString("transicion").toLowerCase(Locale.ROOT));
        ArrayList<byte[]> lista = new ArrayList<>();
        JSONArray lugares = p.getJSONArray("lugares");
        for (int k = 0; k < lugares.length(); k++) {
            // Each place becomes a Geofence with that request id and the app's ARRIVE_AFTER_MS as
            // its loitering delay, then is marshalled to bytes through a Parcel.
            Geofence g = new Geofence.Builder().setRequestId(lugares.getString(k))
                    .setCircularRegion(0, 0, 150).setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(t).setLoiteringDelay(Geofences.ARRIVE_AFTER_MS).build();
            Parcel pa = Parcel.obtain();
            ((Parcelable) g).writeToParcel(pa, 0);
            lista.add(pa.marshall());
            pa.recycle();
        }
        // The transition and the list of marshalled geofences go into extras under Play services'
        // own keys; the PendingIntent the app registered is then sent, if there is one.
        Intent datos = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", t)
                .putExtra("com.google.android.location.intent.extra.geofence_list", lista);
        // Reported before sending: the places the app currently has registered, how many times it
        // registered, and the transition code.
        sale("geocerca", new JSONObject().put("registradas", new JSONArray(CERCO.lugares))
                .put("registros", CERCO.registros).put("transicion", t));
        if (CERCO.intent != null) CERCO.intent.send(app, 0, datos);
    }

    private void navegador(JSONObject p) throws Exception {
        // Lo último que la app abrió en el navegador.
        Uri abierta = null;
        // The last https URI among the activities the app started; its n query parameter is reused
        // when the line gives none.
        for (Intent i : abiertas) if (i.getData() != null && "https".equals(i.getData().getScheme())) abierta = i.getData();
        // La casa vuelve al scheme de la app que pidió ("app"): el panel tiene el suyo.
        Uri.Builder b = new Uri.Builder().scheme(app.getPackageName()).authority("entrar")
                .appendQueryParameter("n", p.optString("n", abierta == null ? "" : abierta.getQueryParameter("n")));
        // c and error are added only when the line has them, so a return can carry either, both or
        // neither.
        if (p.has("c")) b.appendQueryParameter("c", p.getString("c"));
        if (p.has("error")) b.appendQueryParameter("error", p.getString("error"));
        Uri vuelta = b.build();
        sale("navegador", vuelta.toString());
        // With lanzar the link starts the app fresh; otherwise it reaches the running activity as
        // a new intent.
        if (p.optBoolean("lanzar")) lanzar(vuelta.toString());
        else control.newIntent(new Intent(Intent.ACTION_VIEW, vuelta));
    }

    private void reconocedor(JSONObject p) throws Exception {
        // hay adds or removes a service answering RecognitionService.SERVICE_INTERFACE, which
        // decides whether the app finds a recognizer.
        if (p.has("hay")) {
            Intent i = new Intent(RecognitionService.SERVICE_INTERFACE);
            if (p.getBoolean("hay")) {
                ResolveInfo ri = new ResolveInfo();
                ri.serviceInfo = new ServiceInfo();
                ri.serviceInfo.packageName = "com.google.android.tts";
                ri.serviceInfo.name = "Reconocedor";
                shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, ri);
            } else {
                shadowOf(app.getPackageManager()).removeResolveInfosForIntent(i, "com.google.android.tts");
            }
        }
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // If no recognizer has been created yet, only the availability changes.
        if (r == null) return;
        ShadowSpeechRecognizer s = shadowOf(r);
        // Callbacks fire in a fixed order, level, partial, result and then error, for whichever
        // keys are present.
        if (p.has("nivel")) s.triggerOnRmsChanged((float) p.getDouble("nivel"));
        if (p.has("parcial")) s.triggerOnPartialResults(resultados(p.getString("parcial")));
        if (p.has("resultado")) s.triggerOnResults(resultados(p.getString("resultado")));
        if (p.has("error")) s.triggerOnError(p.getInt("error"));
    }

    private static Bundle resultados(String texto) {
        Bundle b = new Bundle();
        // A one-item list under RESULTS_RECOGNITION, the bundle shape that SpeechRecognizer
        // results use.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texto)));
        return b;
    }

    // --- El micrófono ------------------------------------------------

    /** Las muestras de un WAV PCM de 16 bits. */
    static short[] wav(String ruta) throws Exception {
        // Little-endian, as WAV stores its numbers.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(ruta))).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 12 skips the RIFF header. Each chunk is a 4-byte id plus a 4-byte size, so a
        // 16-byte fmt chunk at 12 moves i to 36. Sample rate and channel count are not checked.
        int i = 12;
        // Se salta de trozo en trozo hasta "data".
        while (!new String(b.array(), i, 4, StandardCharsets.US_ASCII).equals("data")) i += 8 + b.getInt(i + 4);
        // The data size in bytes is halved: 32000 bytes give 16000 samples, one second at 16 kHz.
        short[] pcm = new short[b.getInt(i + 4) / 2];
        b.position(i + 8);
        b.asShortBuffer().get(pcm);
        return pcm;
    }

    /** Entrega el WAV al ritmo de 16 kHz y después silencio. */
    static final class Microfono implements ShadowAudioRecord.AudioRecordSource {
        private final short[] pcm;
        private int pos;

        Microfono(short[] pcm) {
            this.pcm = pcm;
        }

        /**
         * Synchronized so that position updates from concurrent reads stay consistent; past the
         * end every sample is 0.
         */
        private synchronized short muestra() {
            return pos < pcm.length ? pcm[pos++] : 0;
        }

        @Override
        public int readInShortArray(short[] b, int off, int n, boolean bloquea) {
            for (int k = 0; k < n; k++) b[off + k] = muestra();
            // Sleeping n/16 ms paces reads at 16 kHz: 1600 samples sleep 100 ms, so each read
            // returns all n samples after roughly their real duration.
            dormir(n / 16);
            return n;
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so the caller's thread can still see it.
     */
    static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- La casa -----------------------------------------------------

    /** La casa en 127.0.0.1: sirve los archivos de una carpeta (con Range) y anota los POST. */
    private final ConcurrentLinkedQueue<JSONObject> pedidos = new ConcurrentLinkedQueue<>();

    /**
     * Drains the hits that server threads logged into salida as hub entries, on the thread that
     * runs leer.
     */
    private void hub() {
        JSONObject o;
        while ((o = pedidos.poll()) != null) sale("hub", o);
    }

    final class Hub {
        final HttpServer server;
        /**
         * volatile because host steps change these fields on the test thread while atender reads
         * them on the server's threads.
         */
        volatile String carpeta;
        volatile int codigo = 200;
        volatile long cortar;

        Hub(int puerto) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
            server.createContext("/", this::atender);
            server.start();
        }

        private void atender(HttpExchange x) {
            // try (x) closes the exchange whatever happens inside.
            try (x) {
                String ruta = x.getRequestURI().getPath();
                // A POST is logged with its path, status, Authorization header and JSON body, then
                // answered with codigo and no body. A body that is not JSON ends in the catch and
                // is logged as an error.
                if (x.getRequestMethod().equals("POST")) {
                    String cuerpo = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    pedidos.add(new JSONObject().put("ruta", ruta).put("codigo", codigo)
                            .put("auth", x.getRequestHeaders().getFirst("Authorization"))
                            .put("cuerpo", new JSONObject(cuerpo)));
                    x.sendResponseHeaders(codigo, -1);
                    return;
                }
                java.io.File f = new java.io.File(carpeta, ruta);
                // Without a folder, or for a path that is not a file inside it, the answer is 404.
                if (carpeta == null || !f.isFile()) {
                    x.sendResponseHeaders(404, -1);
                    return;
                }
                long largo = f.length(), desde = 0;
                String rango = x.getRequestHeaders().getFirst("Range");
                if (rango != null && rango.startsWith("bytes=")) {
                    // Only the start of bytes=N- is read. For a 5000-byte file and bytes=1000-,
                    // Content-Range is bytes 1000-4999/5000, and 4000 bytes follow with status
                    // 206.
                    desde = Long.parseLong(rango.substring(6, rango.indexOf('-')));
                    x.getResponseHeaders().add("Content-Range", "bytes " + desde + "-" + (largo - 1) + "/" + largo);
                }
                pedidos.add(new JSONObject().put("ruta", ruta).put("desde", desde));
                x.sendResponseHeaders(desde > 0 ? 206 : 200, largo - desde);
                long corte = cortar;
                // A cut is used only once: it is reset here, so the next download comes through
                // whole unless a later hub line sets another cut.
                cortar = 0;
                // Un corte manda una parte y deja la conexión a medias, como una red que se cae.
                OutputStream out = x.getResponseBody();
                // With cortar 1500 from offset 1000, only 1500 of the 4000 declared bytes are
                // written, and the stream is not closed here.
                out.write(Files.readAllBytes(f.toPath()), (int) desde, (int) (corte > 0 ? Math.min(corte, largo - desde) : largo - desde));
                out.flush();
                if (corte == 0) out.close();
            } catch (Exception e) {
                // Failures are reported as hub entries instead of escaping the server thread.
                pedidos.add(new JSONObject(Map.of("error", String.valueOf(e))));
            }
        }
    }

    static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            // Malformed JSON becomes an unchecked IllegalArgumentException carrying the text, so
            // callers need no checked exception.
            throw new IllegalArgumentException(s, e);
        }
    }
}
