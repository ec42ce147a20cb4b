/*
 * Capacitor plugin that lets the web layer configure location-based presence, check its state, ask
 * for location permission and open the app settings. configure saves places, token and server in
 * the private "presencia" preferences and calls Geofences.register. It skips that call when the
 * places+server signature is unchanged, a registration is recorded and vencido says it has not
 * expired. status reads back the same preference keys, so it reflects whatever configure and the
 * registration code stored.
 */
package com.syviro.hogar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "Presencia",
    permissions = @Permission(
        strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        },
        alias = "location"
    )
)
public class Presencia extends Plugin {

    static final String PREFS = "presencia";

    // Un día: cada cuánto se vuelve a registrar aunque nada haya cambiado.
    static final long REGISTRAR_CADA_MS = 24L * 60 * 60 * 1000;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // True below Android 10 (Q), which has no separate background-location permission, or when
    // ACCESS_BACKGROUND_LOCATION is granted.
    static boolean background(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(
                c,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
    }

    // Guarda places, token y server y registra las geofences.
    @PluginMethod
    public void configure(PluginCall call) {
        JSArray places = call.getArray("places");
        String token = call.getString("token");
        String server = call.getString("server");
        // All three values are required; a missing one rejects the call before any preference is
        // written.
        if (places == null || token == null || server == null) {
            call.reject("faltan datos");
            return;
        }
        // Si los lugares y el servidor no cambiaron, ya hay algo registrado y el
        // registro no venció, no se vuelve a registrar.
        SharedPreferences pr = prefs(getContext());
        // The token is left out of the signature, so changing only the token never forces a new
        // registration.
        String firma = places.toString() + "|" + server;
        boolean igual = firma.equals(pr.getString("firma", null))
            && !pr.getString("registered", "").isEmpty()
            && !vencido(pr, System.currentTimeMillis());
        // Saved before the skip decision, so a new token is stored even when registration is
        // skipped.
        pr.edit()
            .putString("places", places.toString())
            .putString("token", token)
            .putString("server", server)
            .putString("firma", firma)
            .apply();
        // The skip path reports the stored "registered" value with igual=true and still calls
        // GeofenceReceiver.reintentar.
        if (igual) {
            JSObject r = new JSObject();
            r.put("ok", true);
            r.put("places", pr.getString("registered", ""));
            r.put("igual", true);
            GeofenceReceiver.reintentar(getContext());
            call.resolve(r);
            return;
        }
        call.resolve(Geofences.register(getContext()));
    }

    // Venció si pasó REGISTRAR_CADA_MS desde el último registro y no hay ninguna
    // entrada «entrando» pendiente.
    static boolean vencido(SharedPreferences pr, long ahora) {
        // A missing "registrado_at" defaults to 0, which always counts as more than a day old.
        return vencido(pr.getLong("registrado_at", 0), pr.getAll(), ahora);
    }

    static boolean vencido(long at, java.util.Map<String, ?> todo, long ahora) {
        // Example: at=0 and ahora=90,000,000 gives a gap of 90,000,000 ms, at least 86,400,000, so
        // the loop runs; any "dentro_" key holding "entrando" still keeps it unexpired.
        if (ahora - at < REGISTRAR_CADA_MS) return false;
        for (java.util.Map.Entry<String, ?> e : todo.entrySet()) {
            if (e.getKey().startsWith("dentro_")
                && "entrando".equals(e.getValue())) return false;
        }
        return true;
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("location", getPermissionState("location") == PermissionState.GRANTED);
        r.put("background", background(getContext()));
        // "configured" only checks that configure has stored places at least once.
        r.put("configured", prefs(getContext()).contains("places"));
        r.put("registered", prefs(getContext()).getString("registered", ""));
        r.put("last", prefs(getContext()).getString("last", ""));
        call.resolve(r);
    }

    // Pide permiso de ubicación; si lo concede, registra las geofences.
    @PluginMethod
    public void requestLocation(PluginCall call) {
        // If permission is already granted, the call resolves with the current status and no
        // prompt is shown.
        if (getPermissionState("location") == PermissionState.GRANTED) {
            status(call);
        } else {
            requestPermissionForAlias("location", call, "afterLocation");
        }
    }

    @PermissionCallback
    private void afterLocation(PluginCall call) {
        // Runs after the permission dialog; registration happens only on grant, and its result is
        // discarded because status resolves the call either way.
        if (getPermissionState("location") == PermissionState.GRANTED) {
            Geofences.register(getContext());
        }
        status(call);
    }

    // Abre los ajustes de la app.
    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent i = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null)
        );
        // Needed because the Context here is not guaranteed to be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }
}
