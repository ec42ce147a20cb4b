package com.syviro.hogar;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "Hogar";

    // Si el renderer se muere dos veces en menos de este tiempo, se cierra
    // la actividad en vez de recrearla.
    private static final long OTRA_VEZ_MS = 10_000;
    /**
     * Static so it survives recreate(), which builds a new activity instance. Zero means no
     * renderer death has been seen yet in this process.
     */
    private static long murio = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // registered list.
        registerPlugin(AppLinks.class);
        registerPlugin(Presencia.class);
        registerPlugin(Salida.class);
        registerPlugin(Pantalla.class);
        registerPlugin(Voz.class);
        registerPlugin(Oido.class);
        registerPlugin(Habla.class);
        registerPlugin(Modelos.class);
        registerPlugin(Despertador.class);
        registerPlugin(Musica.class);
        registerPlugin(Entrar.class);
        super.onCreate(savedInstanceState);

        // Si se muere el renderer del WebView, se suelta y se recrea la
        // actividad en vez de dejar caer la app.
        if (getBridge() != null) {
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                    return sinRenderer(v, d);
                }
            });
        }

        if (panel()) {
            // Modo panel: pantalla siempre encendida.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Se muestra por encima de la pantalla de bloqueo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
            }

            fullScreen();
        }

        // El botón Atrás vuelve a la página anterior; si no hay, en el
        // teléfono cierra la app y en el panel no hace nada.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge() == null ? null : getBridge().getWebView();
                if (wv != null && wv.canGoBack()) {
                    wv.goBack();
                    return;
                }
                // El panel no se cierra.
                if (!panel()) {
                    finish();
                }
            }
        });
    }

    // Se murió el renderer del WebView. Devuelve true: ya se encargó esto,
    // la app no se cae.
    private boolean sinRenderer(WebView wv, RenderProcessGoneDetail d) {
        long ahora = android.os.SystemClock.elapsedRealtime();
        // Dos muertes seguidas en poco tiempo: se cierra en vez de recrear.
        boolean seguidas = murio != 0 && (ahora - murio) < OTRA_VEZ_MS;
        murio = ahora;

        // didCrash() distingue un cuelgue de que lo haya matado el sistema.
        boolean colgo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && d != null
                && d.didCrash();
        // -1 stands for unknown: an API level below 26, or no detail given.
        int prioridad = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && d != null
                ? d.rendererPriorityAtExit() : -1;
        Log.w(TAG, "se murió el renderer de la página ("
                + (colgo ? "se colgó" : "lo mató el sistema, falta de memoria")
                + ", prioridad " + prioridad + "): "
                + (seguidas ? "otra vez en menos de 10 s, se cierra"
                            : "se recrea la actividad"));

        try {
            // Se quita de su contenedor antes de destruirlo.
            if (wv.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) wv.getParent()).removeView(wv);
            }
            wv.destroy();
        } catch (RuntimeException e) {
            Log.w(TAG, "no se pudo soltar el WebView muerto", e);
        }

        // Se hace después, fuera de esta llamada del propio WebView.
        // recreate() and finish() are posted to run after onRenderProcessGone returns, not while
        // the WebView is still inside its own callback.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            // By the time the posted task runs, the activity may already be going away for another
            // reason.
            if (isFinishing() || isDestroyed()) return;
            if (seguidas) finish(); else recreate();
        });
        // Returning false would let the platform kill the whole app process.
        return true;
    }

    private boolean panel() {
        // Panel mode depends only on the package name suffix, so the same code serves both the
        // panel and the phone app.
        return getPackageName().endsWith(".panel");
    }

    private void fullScreen() {
        WindowInsetsControllerCompat c =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Swiped-in bars stay visible, so they are hidden again each time the window regains
        // focus.
        if (hasFocus && panel()) fullScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Las cookies se escriben al disco antes de pasar a segundo plano.
        android.webkit.CookieManager.getInstance().flush();
    }

    @Override
    public void onResume() {
        super.onResume();
        // En el panel, la cámara se arranca cada vez que vuelve al frente.
        if (panel()) camara();
    }

    // Se llega por nombre porque la clase puede no estar; si falta o falla,
    // la app sigue sin cámara.
    private void camara() {
        try {
            // This is a static method taking a Context, so the receiver is null. Throwable also
            // covers a missing class or method and errors thrown inside arrancar.
            Class.forName("com.syviro.hogar.CamaraServicio")
                    .getDeclaredMethod("arrancar", Context.class)
                    .invoke(null, this);
        } catch (Throwable t) {
            Log.w(TAG, "cámara", t);
        }
    }
}
