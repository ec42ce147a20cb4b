package com.syviro.hogar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.SecureRandom;

/**
 * Entrar con Google desde la app: la entrada se abre en una pestaña del navegador
 * del teléfono, no en la vista web, y el regreso vuelve a la app por su propio
 * scheme.
 */
@CapacitorPlugin(name = "Entrar")
public class Entrar extends Plugin {

    private static final String PREFS = "entrar";
    private static final String TAG = "Hogar";
    // Lo que el navegador tarda en volver con la respuesta.
    private static final long VIGENCIA_MS = 15 * 60 * 1000L;

    /**
     * Si la app se abrió con el regreso de la entrada, se usa y se cambia el intent
     * guardado por uno vacío, para que no se vuelva a usar.
     */
    @Override
    public void load() {
        Intent intent = getActivity().getIntent();
        // load() sees the intent that started the activity. Returns while the app is already open
        // arrive through handleOnNewIntent instead.
        if (intent != null && volvio(intent)) {
            getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        volvio(intent);
    }

    /**
     * Abre la dirección de entrada del panel en una pestaña del navegador del teléfono.
     *
     * Lleva en la dirección quién la pidió ("app=...") y un número de un solo uso
     * ("n"). Cuando el navegador vuelve, Hogar solo acepta el regreso si ese número
     * es el que se mandó.
     */
    @PluginMethod
    public void google(PluginCall call) {
        Uri url = Uri.parse(String.valueOf(call.getString("url", "")));
        Uri base = Uri.parse(getBridge().getServerUrl());

        // Only https on the same host as the server URL, with exactly this path, passes; the query
        // may vary. Anything else is rejected before a number is stored.
        boolean ok = "https".equals(url.getScheme())
            && url.getHost() != null
            && url.getHost().equals(base.getHost())
            && "/entrar/google".equals(url.getPath());
        if (!ok) {
            call.reject("Esa dirección no es la del panel.");
            return;
        }

        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        // 24 random bytes give 32 URL-safe characters with no padding, so the value fits in the
        // query as is.
        String nonce = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        prefs().edit()
            .putString("n", nonce)
            .putLong("t", System.currentTimeMillis())
            .apply();

        Uri abrir = url.buildUpon()
            .appendQueryParameter("app", getContext().getPackageName())
            .appendQueryParameter("n", nonce)
            .build();

        // La pestaña del navegador del teléfono, no una vista incrustada.
        try {
            CustomTabsIntent tabs = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build();
            tabs.launchUrl(getActivity(), abrir);
        } catch (ActivityNotFoundException e) {
            // Sin navegador compatible con pestañas: se abre con cualquier navegador.
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, abrir));
            } catch (ActivityNotFoundException fallo) {
                call.reject("No hay un navegador para entrar con Google.");
                return;
            }
        }
        call.resolve();
    }

    /**
     * Qué versión es esta app: nombre de versión, código y paquete.
     */
    @PluginMethod
    public void info(PluginCall call) {
        try {
            Context ctx = getContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            JSObject respuesta = new JSObject();
            respuesta.put("version", pi.versionName);
            // getLongVersionCode exists only from API 28. Before that, the int versionCode is
            // used.
            respuesta.put("codigo", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
            respuesta.put("app", ctx.getPackageName());
            call.resolve(respuesta);
        } catch (Exception e) {
            call.reject("No sé qué versión soy.");
        }
    }

    private boolean volvio(Intent intent) {
        Uri data = intent.getData();
        if (data == null) return false;
        // Solo aceptamos nuestro propio scheme (com.syviro.hogar://entrar).
        // Cualquier otro link NO es nuestro regreso: no se toca.
        String scheme = getContext().getPackageName();
        if (!scheme.equals(data.getScheme())) return false;
        if (!"entrar".equals(data.getHost())) return false;

        SharedPreferences sp = prefs();
        String esperado = sp.getString("n", null);
        String got = data.getQueryParameter("n");
        long creado = sp.getLong("t", 0);
        // The stored number is removed before it is compared, so each one serves a single return.
        // A second link with the same "n" finds nothing and is not used.
        sp.edit().remove("n").remove("t").apply();

        // Nuestro scheme con un número que no es el pedido, o vencido: el regreso
        // se consume, pero no se usa.
        if (esperado == null || got == null || !esperado.equals(got)
                || System.currentTimeMillis() - creado > VIGENCIA_MS) {
            Log.w(TAG, "entrar: un link de vuelta que esta app no pidió, o vencido: no se usa");
            // Returning true even here lets load() replace the intent, so a link that was turned
            // down is not read again.
            return true;
        }

        Uri base = Uri.parse(getBridge().getServerUrl());
        // The encoded authority keeps the port, so the return goes to the same origin the server
        // URL names.
        String origen = base.getScheme() + "://" + base.getEncodedAuthority();
        String c = data.getQueryParameter("c");
        String error = data.getQueryParameter("error");
        // Con código se sigue en "/entrar/app"; sin él, a "/entrar" con el error.
        String ir = c != null
            ? origen + "/entrar/app?c=" + Uri.encode(c)
            : origen + "/entrar?error=" + Uri.encode(error != null ? error : "No se pudo entrar con Google.");

        WebView w = getBridge().getWebView();
        // The WebView is used from its own thread, so post queues the load there. Nothing loads
        // when the bridge has no WebView.
        if (w != null) w.post(() -> w.loadUrl(ir));
        return true;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
