package com.syviro.hogar;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Abre una app de música instalada con una búsqueda, la controla con teclas
 * multimedia y maneja el volumen de la música.
 */
@CapacitorPlugin(name = "Musica")
public class Musica extends Plugin {

    private static final String TAG = "Musica";

    /** Tiempo tras el que se vuelve a traer la app al frente. */
    private static final long VUELVE_MS = 4000;

    /** Nombre de cada app y su paquete, en orden de preferencia. */
    static final String[][] APPS = {
            {"spotify", "com.spotify.music"},
            {"youtube_music", "com.google.android.apps.youtube.music"},
    };

    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean instalada(String pkg) {
        try {
            getContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** La app pedida si está instalada; si no, la primera que lo esté. */
    private String paquete(String app) {
        // The requested app wins if installed. Otherwise the first installed app in APPS order is
        // used, which also covers an unknown app name.
        for (String[] a : APPS) if (a[0].equals(app) && instalada(a[1])) return a[1];
        for (String[] a : APPS) if (instalada(a[1])) return a[1];
        return null;
    }

    private static String nombre(String pkg) {
        for (String[] a : APPS) if (a[1].equals(pkg)) return a[0];
        // An unknown package is returned as is.
        return pkg;
    }

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // Volumen de la música, de 0 a 100.
    private int volumen() {
        AudioManager a = audio();
        // The floor of 1 avoids dividing by zero. For example, max 15 and current 7 gives
        // round(46.67) = 47.
        int max = Math.max(1, a.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        return Math.round(100f * a.getStreamVolume(AudioManager.STREAM_MUSIC) / max);
    }

    @PluginMethod
    public void estado(PluginCall call) {
        JSArray apps = new JSArray();
        for (String[] a : APPS) if (instalada(a[1])) apps.put(a[0]);
        JSObject r = new JSObject();
        r.put("apps", apps);
        r.put("volumen", volumen());
        call.resolve(r);
    }

    /**
     * Pide a la app de música que reproduzca lo que encuentre con la
     * consulta, y si se pide, vuelve después a esta app.
     */
    @PluginMethod
    public void reproducir(PluginCall call) {
        String consulta = call.getString("consulta", "");
        String pkg = paquete(call.getString("app", "spotify"));
        if (pkg == null) {
            call.reject("No hay Spotify ni YouTube Music en este aparato", "sin-app");
            return;
        }

        Intent i = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .setPackage(pkg)
                .putExtra(SearchManager.QUERY, consulta == null ? "" : consulta.trim())
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "reproducir", e);
            call.reject("La app de música no quiso abrir", "sin-app");
            return;
        }

        // Pending returns are dropped in handleOnDestroy.
        if (call.getBoolean("volver", true)) main.postDelayed(this::volver, VUELVE_MS);

        JSObject r = new JSObject();
        r.put("app", nombre(pkg));
        call.resolve(r);
    }

    // Trae de nuevo la actividad al frente, sin crear otra.
    private void volver() {
        if (getActivity() == null) return;
        try {
            // REORDER_TO_FRONT reuses the existing instance, and SINGLE_TOP avoids stacking a copy
            // on top of it.
            Intent i = new Intent(getContext(), getActivity().getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(i);
        } catch (RuntimeException e) {
            Log.w(TAG, "volver", e);
        }
    }

    /** Manda una tecla multimedia a lo que esté sonando. */
    @PluginMethod
    public void control(PluginCall call) {
        String accion = call.getString("accion", "");
        int tecla;
        switch (accion != null ? accion : "") {
            case "pausa":     tecla = KeyEvent.KEYCODE_MEDIA_PAUSE; break;
            case "seguir":    tecla = KeyEvent.KEYCODE_MEDIA_PLAY; break;
            case "siguiente": tecla = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case "anterior":  tecla = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            default:
                call.reject("accion: pausa, seguir, siguiente o anterior", "accion");
                return;
        }
        // Pulsar y soltar la tecla.
        long t = SystemClock.uptimeMillis();
        AudioManager a = audio();
        a.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, tecla, 0));
        a.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, tecla, 0));

        JSObject r = new JSObject();
        // This is read right after sending the keys, so it may still show the state from before
        // the player reacted.
        r.put("sonando", a.isMusicActive());
        call.resolve(r);
    }

    // Con "nivel" (0 a 100) se fija el volumen; si no, "cambio" lo sube o
    // baja de a pasos, entre 1 y 5.
    @PluginMethod
    public void volumen(PluginCall call) {
        AudioManager a = audio();
        Integer nivel = call.getInt("nivel");
        if (nivel != null) {
            int max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            a.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.round(Math.max(0, Math.min(100, nivel)) * max / 100f),
                    AudioManager.FLAG_SHOW_UI);
        } else {
            Integer cambio = call.getInt("cambio", 1);
            // For example, cambio -3 gives three lowering steps and 9 gives five raising steps.
            // Zero still gives one raising step.
            int veces = Math.max(1, Math.min(5, Math.abs(cambio == null ? 1 : cambio)));
            for (int i = 0; i < veces; i++) {
                a.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        cambio != null && cambio < 0 ? AudioManager.ADJUST_LOWER
                                : AudioManager.ADJUST_RAISE,
                        // La barra de volumen se muestra solo en el último paso.
                        i == veces - 1 ? AudioManager.FLAG_SHOW_UI : 0);
            }
        }
        JSObject r = new JSObject();
        r.put("volumen", volumen());
        call.resolve(r);
    }

    @Override
    protected void handleOnDestroy() {
        // This drops any pending volver so it doesn't run after the plugin is gone.
        main.removeCallbacksAndMessages(null);
    }
}
