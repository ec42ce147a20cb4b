package com.syviro.hogar;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Un link https a la casa que abre la app se carga en la página. El regreso de la
 * entrada (com.syviro.hogar://entrar) es de Entrar; cualquier otro link no se toca.
 */
@CapacitorPlugin(name = "AppLinks")
public class AppLinks extends Plugin {

    @Override
    public void load() {
        Intent intent = getActivity().getIntent();
        // El link con que se abrió la app se usa y se cambia por un intent vacío, porque
        // BridgeActivity pasa después el mismo intent por handleOnNewIntent.
        if (intent != null && abrir(intent)) {
            getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        abrir(intent);
    }

    private boolean abrir(Intent intent) {
        Uri data = intent.getData();
        if (data == null) return false;
        // Solo https al mismo host que la casa.
        Uri base = Uri.parse(getBridge().getServerUrl());
        if (!"https".equals(data.getScheme()) || data.getHost() == null
                || !data.getHost().equals(base.getHost())) return false;

        String ir = data.toString();
        WebView w = getBridge().getWebView();
        if (w != null) w.post(() -> w.loadUrl(ir));
        return true;
    }
}
