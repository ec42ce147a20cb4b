package com.syviro.hogar;

import android.Manifest;
import android.content.Intent;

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

import java.io.File;
import java.util.ArrayList;

// «ok casa»: el puente entre la página y DespertadorServicio, que escucha en
// primer plano aunque la página no esté.
//
// Lo que el servicio le cuenta al oyente sale como eventos del mismo nombre:
// "escuchando", "pausado", "desperto" (frase, confianza) y "apagado"
// (motivo, mensaje).
@CapacitorPlugin(
    name = "Despertador",
    permissions = @Permission(
        alias = "microfono",
        strings = { Manifest.permission.RECORD_AUDIO }))
public class Despertador extends Plugin implements DespertadorServicio.Oyente {

    @Override
    public void load() {
        DespertadorServicio.oyente = this;
    }

    @PluginMethod
    public void prender(PluginCall call) {
        if (getPermissionState("microfono") != PermissionState.GRANTED) {
            requestPermissionForAlias("microfono", call, "trasPermiso");
            return;
        }
        arrancar(call);
    }

    @PermissionCallback
    private void trasPermiso(PluginCall call) {
        if (getPermissionState("microfono") == PermissionState.GRANTED) {
            arrancar(call);
        } else {
            call.reject("Sin permiso para el micrófono", "permiso");
        }
    }

    private void arrancar(PluginCall call) {
        final String modelo = call.getString("modelo");
        final File carpeta = DespertadorServicio.carpeta(getContext(), modelo);
        if (carpeta == null) {
            call.reject("Falta bajar el modelo de «ok casa»", "sin-modelo");
            return;
        }
        // sin frases el servicio escucha «ok casa»
        final ArrayList<String> frases = new ArrayList<>();
        final JSArray lista = call.getArray("frases");
        if (lista != null) {
            for (int i = 0; i < lista.length(); i++) frases.add(lista.optString(i));
        }
        final Intent i = new Intent(getContext(), DespertadorServicio.class)
            .setAction(DespertadorServicio.PRENDER)
            .putExtra(DespertadorServicio.MODELO, carpeta.getAbsolutePath())
            .putStringArrayListExtra(DespertadorServicio.FRASES, frases)
            .putExtra(DespertadorServicio.UMBRAL,
                call.getDouble("umbral", DespertadorServicio.UMBRAL_DEFECTO))
            .putExtra(DespertadorServicio.NOMBRE, call.getString("nombre"));
        // en primer plano: el micrófono sigue abierto con la app de fondo
        ContextCompat.startForegroundService(getContext(), i);
        call.resolve();
    }

    @PluginMethod
    public void apagar(PluginCall call) {
        // sin mirar si está prendido: un PRENDER recién mandado todavía no creó el
        // servicio, y la orden tiene que llegarle detrás de esa
        getContext().startService(new Intent(getContext(), DespertadorServicio.class)
            .setAction(DespertadorServicio.APAGAR));
        call.resolve();
    }

    @PluginMethod
    public void pausar(PluginCall call) {
        // se contesta cuando el micrófono queda libre para otro (Voz, Oido)
        DespertadorServicio.pausar(call::resolve);
    }

    @PluginMethod
    public void seguir(PluginCall call) {
        DespertadorServicio.seguir();
        call.resolve();
    }

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject o = new JSObject();
        o.put("prendido", DespertadorServicio.prendido());
        o.put("pausado", DespertadorServicio.pausado());
        call.resolve(o);
    }

    // --- Lo que cuenta el servicio --------------------------------------

    @Override
    public void escuchando() {
        notifyListeners("escuchando", new JSObject());
    }

    @Override
    public void pausado() {
        notifyListeners("pausado", new JSObject());
    }

    @Override
    public void desperto(String frase, double confianza) {
        JSObject o = new JSObject();
        o.put("frase", frase);
        o.put("confianza", confianza);
        notifyListeners("desperto", o);
    }

    @Override
    public void apagado(String motivo, String mensaje) {
        JSObject o = new JSObject();
        o.put("motivo", motivo);
        o.put("mensaje", mensaje);
        notifyListeners("apagado", o);
    }

    @Override
    protected void handleOnDestroy() {
        // solo si sigue siendo este: uno más nuevo ya puede haberlo tomado
        if (DespertadorServicio.oyente == this) DespertadorServicio.oyente = null;
    }
}
