package com.syviro.hogar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// El teléfono avisando a la casa si salí o entré de un lugar. Ruta fija:
// POST {server}/agent/{lugar}/phone {"event":"arrive"|"leave","at":...}.
//
//  - al entrar se espera 2 min antes de anunciar (DWELL), al salir en el acto;
//  - el mismo lugar se anuncia una vez por estancia: el estado de cada lugar
//    se guarda en "dentro_{lugar}" (Presencia.prefs).
// Y la entrega: la cola persiste y se manda con reintentos, y el trabajo de
// red va en un hilo (goAsync) para que el receptor siga vivo toda la mandada.
public class GeofenceReceiver extends BroadcastReceiver {
    /**
     * Guards every read-modify-write of "pendientes" so that anotar and mandar never overwrite
     * each other's copy of the queue.
     */
    private static final Object COLA = new Object();
    /**
     * Lets only one mandar loop run at a time. A second caller returns at once. The running loop
     * rereads the queue on every pass.
     */
    private static final AtomicBoolean MANDANDO = new AtomicBoolean();
    // cola de avisos por mandar, en orden, persistida; tope de los viejos
    static final int MAX_PENDIENTES = 10;
    // acción de la alarma de reintento (cola no vacía)
    static final String REINTENTAR = "com.syviro.hogar.REINTENTAR_AVISOS";
    /**
     * 3 * 60 * 1000 = 180000 ms.
     */
    static final long REINTENTO_MS = 3 * 60 * 1000L;

    @Override
    public void onReceive(Context c, Intent intent) {
        // Retry alarms share this receiver with geofence events and are told apart only by this
        // action.
        if (REINTENTAR.equals(intent.getAction())) {
            enSegundoPlano(this, c);
            return;
        }
        GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
        if (ev == null || ev.hasError() || ev.getTriggeringGeofences() == null) {
            return;
        }
        int t = ev.getGeofenceTransition();
        SharedPreferences p = Presencia.prefs(c);
        String server = p.getString("server", null);
        String token = p.getString("token", null);
        // Returns before any state is edited, so the "dentro_" keys stay as they were.
        if (server == null || token == null) {
            return; // sin base no anuncia nada: el "dentro" queda igual
        }
        String stamp = new SimpleDateFormat("dd/MM HH:mm", Locale.US)
                .format(new Date());
        List<String> arrive = new ArrayList<>();
        List<String> leave = new ArrayList<>();
        SharedPreferences.Editor ed = p.edit();
        for (Geofence g : ev.getTriggeringGeofences()) {
            String place = g.getRequestId();
            String key = "dentro_" + place;
            // A place never seen before reads as "", which paso treats as not "entrando" and not
            // "afuera".
            String[] step = paso(t, p.getString(key, ""));
            if (step == null) {
                continue;
            }
            ed.putString(key, step[0]);
            if (step[2] != null) {
                ed.putString("last", stamp + " " + place + " " + step[2]);
            }
            if ("arrive".equals(step[1])) {
                arrive.add(place);
            } else if ("leave".equals(step[1])) {
                leave.add(place);
            }
        }
        // Saved asynchronously; the next broadcast reads it through the same prefs object.
        ed.apply();
        if (arrive.isEmpty() && leave.isEmpty()) {
            return;
        }
        // Epoch seconds. Every place in one event gets the same value.
        long at = System.currentTimeMillis() / 1000;
        // se anotan en el orden buscado: los leaves primero
        for (String[] pair : pairs(arrive, leave)) {
            anotar(c, pair[0], pair[1], at);
        }
        // la red va en un hilo; goAsync mantiene vivo el receptor hasta terminar
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // mandar may get here while another loop is running; that loop sends what was just
                // queued.
                mandar(c);
            } finally {
                pending.finish();
            }
        }).start();
    }

    // anota la transición en la cola persistida y le pide a 'commit' que
    // la escriba ya; quien mande después la ve como un registro más
    static void anotar(Context c, String place, String event, long at) {
        SharedPreferences p = Presencia.prefs(c);
        synchronized (COLA) {
            try {
                JSONArray q = new JSONArray(p.getString("pendientes", "[]"));
                q.put(new JSONObject().put("place", place)
                        .put("event", event).put("at", at));
                while (q.length() > MAX_PENDIENTES) {
                    q.remove(0); // se descarta lo más viejo
                }
                // commit rather than apply, so the write has finished before the send thread
                // starts.
                p.edit().putString("pendientes", q.toString()).commit();
            } catch (JSONException e) {
                Log.w("Presencia", "anotar: " + e);
            }
        }
    }

    // manda en orden y saca de la cola SOLO lo enviado. MANDANDO evita que
    // dos mandadas se pisen. Si algo no sale, queda un reintento agendado
    // en REINTENTO_MS; si la cola está corrupta, se vacía
    static void mandar(Context c) {
        // The finally block clears the flag on every other exit, including the early returns.
        if (!MANDANDO.compareAndSet(false, true)) {
            return;
        }
        boolean soltado = false;
        try {
            SharedPreferences p = Presencia.prefs(c);
            String server = p.getString("server", null);
            String token = p.getString("token", null);
            if (server == null || token == null) {
                return;
            }
            String stamp = new SimpleDateFormat("dd/MM HH:mm", Locale.US)
                    .format(new Date());
            while (true) {
                String place, event, primero;
                long at;
                synchronized (COLA) {
                    JSONArray q = new JSONArray(p.getString("pendientes", "[]"));
                    if (q.length() == 0) {
                        // se suelta con la cola tomada: lo que se anote después encuentra
                        // la bandera libre y se manda
                        MANDANDO.set(false);
                        soltado = true;
                        return;
                    }
                    JSONObject x = q.getJSONObject(0);
                    place = x.getString("place");
                    event = x.getString("event");
                    // A record without "at" is sent with 0.
                    at = x.optLong("at", 0);
                    primero = x.toString();
                }
                int code;
                try {
                    code = post(server + "/agent/" + place + "/phone", token,
                            "{\"event\":\"" + event + "\",\"at\":" + at + "}");
                } catch (Exception e) {
                    // post throws only when its third attempt fails with an exception.
                    code = -1; // no salió: queda en la cola
                }
                // post has already tried three times. -1 means an exception or three 5xx answers.
                // The record stays at the front and is sent again first.
                if (code < 0 || code >= 500) {
                    // sin red / hub caído: reintento en unos minutos
                    p.edit().putString("last",
                            stamp + " " + place + " " + event + ": no salió, reintenta")
                            .apply();
                    programar(c);
                    return;
                }
                synchronized (COLA) {
                    // sacar ESTE registro, y no el que esté al frente:
                    // una transición que llegó mientras mandábamos el de
                    // adelante nos brincaría la cola si sacamos a ciegas
                    JSONArray q = new JSONArray(p.getString("pendientes", "[]"));
                    // If the front is no longer the record just sent, for example after the
                    // 10-entry cap dropped it, nothing is removed. The next pass sends whatever is
                    // now first.
                    if (q.length() > 0 && q.getJSONObject(0).toString().equals(primero)) {
                        q.remove(0);
                    }
                    // 4xx es un rechazo permanente: sacarlo para no
                    // reintentarlo eterno
                    p.edit().putString("pendientes", q.toString())
                            .putString("last",
                                    stamp + " " + place + " " + event + " → " + code)
                            .commit();
                }
            }
        } catch (JSONException e) {
            // A queue that cannot be parsed is dropped entirely, so it cannot block every later
            // send.
            Log.w("Presencia", "pendientes: " + e);
            synchronized (COLA) {
                Presencia.prefs(c).edit().putString("pendientes", "[]").commit();
            }
        } finally {
            if (!soltado) MANDANDO.set(false);
        }
    }

    // alarma de reintento en REINTENTO_MS, que despierta aun en reposo
    static void programar(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent i = new Intent(c, GeofenceReceiver.class).setAction(REINTENTAR);
        // Request code 7 and the action keep this separate from the geofence PendingIntent. The
        // same intent is reused each time, so a new alarm replaces the pending one instead of
        // adding another.
        PendingIntent pi = PendingIntent.getBroadcast(c, 7, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed realtime is not affected by changes to the wall clock.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + REINTENTO_MS, pi);
    }

    // si quedó cola de una mandada que no salió, la manda en un hilo
    static void reintentar(Context c) {
        // A quick check without the lock. An emptied queue is saved as "[]".
        if (Presencia.prefs(c).getString("pendientes", "[]").equals("[]")) {
            return;
        }
        // The application context is used because the thread can outlive the caller.
        Context app = c.getApplicationContext();
        new Thread(() -> mandar(app)).start();
    }

    // igual que reintentar, pero desde un receptor: goAsync para que el SO
    // no mate el hilo a medias
    static void enSegundoPlano(BroadcastReceiver r, Context c) {
        if (Presencia.prefs(c).getString("pendientes", "[]").equals("[]")) {
            return;
        }
        Context app = c.getApplicationContext();
        final PendingResult pending = r.goAsync();
        new Thread(() -> {
            try {
                mandar(app);
            } finally {
                pending.finish();
            }
        }).start();
    }

    // qué hacer según la transición: [estado nuevo, evento a anunciar,
    // texto para "last"]. ENTER sólo marca "entrando"; la llegada se anuncia
    // con el DWELL, una vez por estancia. EXIT anuncia la salida sólo si
    // se había llegado de verdad
    static String[] paso(int t, String was) {
        // ENTER never announces anything. Re-entering while already "adentro" keeps that state, so
        // a later DWELL does not announce a second arrival.
        if (t == Geofence.GEOFENCE_TRANSITION_ENTER) {
            return new String[]{
                "adentro".equals(was) ? "adentro" : "entrando", null,
                "entré: cuenta si me quedo 2 min" };
        }
        if (t == Geofence.GEOFENCE_TRANSITION_DWELL) {
            // quedarme de plano: ahora sí "adentro"
            return new String[]{
                "adentro", "adentro".equals(was) ? null : "arrive",
                null };
        }
        if (t == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // This place was entered but never reached DWELL, so no arrival was announced and no
            // leave is sent.
            if ("entrando".equals(was)) {
                // pasé cerca: nunca se anunció llegada, no hay nada que contar
                return new String[]{ "afuera", null, "pasé cerca: no cuenta" };
            }
            if ("afuera".equals(was)) {
                return new String[]{ "afuera", null, "salí otra vez: ya estaba afuera" };
            }
            // Reached from "adentro" and also from an unknown state "".
            return new String[]{ "afuera", "leave", null };
        }
        // Any other transition leaves the state untouched and is skipped by the caller.
        return null;
    }

    // mandar al hub: primero las salidas, después las entradas — el anuncio
    // "salí de la casa" no debe llegar DESPUÉS de "entré al trabajo"
    static List<String[]> pairs(List<String> arrive, List<String> leave) {
        List<String[]> out = new ArrayList<>();
        for (String x : leave) {
            out.add(new String[]{x, "leave"});
        }
        for (String x : arrive) {
            out.add(new String[]{x, "arrive"});
        }
        return out;
    }

    // POST con 3 intentos y 8 s por intento; 4xx es rechazo de verdad (el
    // hub se dignó contestar) y 5xx es caída a media — esa también reintenta
    static int post(String url, String token, String body) throws Exception {
        // Each attempt waits up to 8 s to connect and 8 s for the answer. Worst case with three
        // 5xx answers is 3 × 16 s + 3 × 1.5 s = 52.5 s.
        for (int intento = 0; intento < 3; intento++) {
            try {
                HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
                h.setRequestMethod("POST");
                h.setConnectTimeout(8000);
                h.setReadTimeout(8000);
                h.setDoOutput(true);
                h.setRequestProperty("Authorization", "Bearer " + token);
                h.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = h.getOutputStream()) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = h.getResponseCode();
                h.disconnect();
                if (code < 500) {
                    return code; // 2xx listo, 4xx permanente
                }
            } catch (Exception e) {
                // Exceptions on the first two attempts are swallowed and retried after the pause.
                if (intento == 2) {
                    throw e;
                }
            }
            Thread.sleep(1500);
        }
        return -1; // agotados 5xx en todos los intentos
    }
}
