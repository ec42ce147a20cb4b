package com.syviro.hogar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Registrar los lugares como geofences nativas. El resultado del registro
// (lista de lugares y hora, o vacío si falló) se guarda en las prefs.
public class Geofences {
    // cuánto hay que estar adentro de plano para anunciar llegada:
    // pasar cerca de un lugar (parar al semáforo enfrente) no cuenta.
    static final int ARRIVE_AFTER_MS = 2 * 60 * 1000;

    static PendingIntent intent(Context c) {
        Intent i = new Intent(c, GeofenceReceiver.class);
        // Play services adds the event data to this intent, so it must be mutable. It has no
        // action, which is how onReceive tells it apart from REINTENTAR.
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    static JSObject register(Context c) {
        JSObject r = new JSObject();
        try {
            // A place missing "id", "lat" or "lon" throws here. Nothing gets registered and the
            // previous fences stay in place.
            JSONArray places = new JSONArray(Presencia.prefs(c).getString("places", "[]"));
            List<Geofence> fences = new ArrayList<>();
            StringBuilder ids = new StringBuilder();
            for (int k = 0; k < places.length(); k++) {
                JSONObject p = places.getJSONObject(k);
                fences.add(new Geofence.Builder()
                        .setRequestId(p.getString("id"))
                        .setCircularRegion(p.getDouble("lat"), p.getDouble("lon"),
                                (float) p.optDouble("radius", 150.0))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                                | Geofence.GEOFENCE_TRANSITION_DWELL
                                | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setLoiteringDelay(ARRIVE_AFTER_MS)
                        // demora máxima que se le permite a Android para avisar
                        .setNotificationResponsiveness(60 * 1000)
                        .build());
                // This builds a comma-joined list of ids, for example "casa,trabajo".
                ids.append(k > 0 ? "," : "").append(p.getString("id"));
            }
            // Sin lugares no hay nada que registrar, pero las geofences de antes se quitan.
            if (fences.isEmpty()) {
                LocationServices.getGeofencingClient(c).removeGeofences(intent(c));
                Presencia.prefs(c).edit().putString("registered", "").apply();
                r.put("ok", false); r.put("error", "sin lugares"); return r;
            }
            final GeofencingRequest req = new GeofencingRequest.Builder()
                    .setInitialTrigger(0).addGeofences(fences).build();
            final String list = ids.toString();
            // Uses the same PendingIntent, so fences for places that were dropped stop firing.
            LocationServices.getGeofencingClient(c).removeGeofences(intent(c));
            LocationServices.getGeofencingClient(c).addGeofences(req, intent(c))
                    .addOnSuccessListener(v -> Presencia.prefs(c).edit()
                            .putString("registered", list)
                            .putLong("registrado_at", System.currentTimeMillis()).apply())
                    .addOnFailureListener(e -> {
                        Log.w("Presencia", "geofences: " + e);
                        Presencia.prefs(c).edit().putString("registered", "").apply();
                    });
            // "ok" only means the request was sent. The actual outcome is written later to
            // "registered", which is left empty on failure.
            r.put("ok", true); r.put("places", list);
        } catch (Exception e) {
            Log.w("Presencia", "register: " + e);
            r.put("ok", false); r.put("error", e.toString());
        }
        return r;
    }
}
