package com.syviro.hogar;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modelos que se bajan aparte y se guardan en la carpeta "modelos" de la
 * app, con avisos de progreso a la web.
 */
@CapacitorPlugin(name = "Modelos")
public class Modelos extends Plugin {

    private static final String TAG = "Modelos";

    /** Las bajadas se hacen de a una. */
    private static final ExecutorService HILO = Executors.newSingleThreadExecutor();

    /**
     * Volatile because the download thread reads it. It holds the last loaded instance.
     */
    private static volatile Modelos activo;

    /**
     * Bajadas en curso: id -> pedidos que esperan el resultado. Un pedido
     * repetido para el mismo id espera al que ya está bajando.
     */
    private static final Map<String, List<PluginCall>> EN_CURSO = new HashMap<>();

    @Override
    public void load() {
        activo = this;
    }

    @Override
    protected void handleOnDestroy() {
        // It is cleared only if it still points here, so an older instance being destroyed doesn't
        // clear a newer one.
        if (activo == this) activo = null;
    }

    // --- Dónde viven ---------------------------------------------------

    /** Carpeta donde viven todos los modelos. */
    static File raiz(Context c) {
        return new File(c.getFilesDir(), "modelos");
    }

    /** Carpeta de un modelo. */
    static File dir(Context c, String id) {
        return new File(raiz(c), id);
    }

    /** Un modelo está listo si tiene la marca .listo. */
    static boolean listo(Context c, String id) {
        return new File(dir(c, id), ".listo").exists();
    }

    /** Lo primero que aparece con ese final adentro, en cualquier parte de la carpeta. */
    static File buscar(Context c, String id, String sufijo) {
        return buscar(dir(c, id), sufijo);
    }

    /**
     * Each level checks its own files before going into subfolders. Among several matches on one
     * level, the winner depends on the listFiles order, which is not fixed.
     */
    private static File buscar(File d, String sufijo) {
        File[] fs = d.listFiles();
        if (fs == null) return null;
        // Primero los archivos de este nivel...
        for (File f : fs) {
            if (f.isFile() && f.getName().endsWith(sufijo)) return f;
        }
        // ...y después las subcarpetas.
        for (File f : fs) {
            if (f.isDirectory()) {
                File r = buscar(f, sufijo);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * A path that doesn't exist counts as 0 bytes.
     */
    private static long tamano(File f) {
        if (f.isFile()) return f.length();
        long n = 0;
        File[] fs = f.listFiles();
        if (fs != null) for (File hijo : fs) n += tamano(hijo);
        return n;
    }

    /**
     * Children are deleted first because delete() fails on a folder that isn't empty. Failures are
     * ignored.
     */
    private static void borrarTodo(File f) {
        File[] fs = f.listFiles();
        if (fs != null) for (File hijo : fs) borrarTodo(hijo);
        f.delete();
    }

    /**
     * El id se usa como nombre de carpeta, así que no puede traer
     * separadores ni "..".
     */
    private static boolean idValido(String id) {
        // It starts with a lowercase letter or digit and has at most 64 characters. Because of the
        // first character, "." and ".." never pass.
        return id != null && id.matches("[a-z0-9][a-z0-9._-]{0,63}");
    }

    // --- Lo que hay ----------------------------------------------------

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject modelos = new JSObject();
        // Every subfolder is listed, including ones still being downloaded, which show listo
        // false.
        File[] fs = raiz(getContext()).listFiles();
        if (fs != null) {
            for (File d : fs) {
                if (!d.isDirectory()) continue;
                JSObject o = new JSObject();
                o.put("listo", new File(d, ".listo").exists());
                o.put("bytes", tamano(d));
                modelos.put(d.getName(), o);
            }
        }
        JSObject r = new JSObject();
        r.put("modelos", modelos);
        call.resolve(r);
    }

    @PluginMethod
    public void borrar(PluginCall call) {
        String id = call.getString("id");
        if (!idValido(id)) { call.reject("id inválido"); return; }
        // No se borra lo que se está bajando: la bajada volvería a crear la carpeta a medias.
        synchronized (EN_CURSO) {
            if (EN_CURSO.containsKey(id)) { call.reject(id + " se está bajando"); return; }
            borrarTodo(dir(getContext(), id));
        }
        call.resolve();
    }

    // --- Lo que baja ---------------------------------------------------

    @PluginMethod
    public void bajar(PluginCall call) {
        String id = call.getString("id");
        JSArray archivos = call.getArray("archivos");
        if (!idValido(id) || archivos == null || archivos.length() == 0) {
            call.reject("Falta el modelo o sus archivos");
            return;
        }
        // Mirar y marcar bajo el mismo candado.
        synchronized (EN_CURSO) {
            List<PluginCall> esperan = EN_CURSO.get(id);
            if (esperan != null) {
                esperan.add(call);
                Log.i(TAG, id + ": ya se está bajando, este pedido espera a ese");
                return;
            }
            // The list is mutable so later requests for the same id can join it.
            EN_CURSO.put(id, new ArrayList<>(Collections.singletonList(call)));
        }

        // El contexto de aplicación, no el de la actividad, porque la bajada
        // puede durar más que ella.
        Context c = getContext().getApplicationContext();
        HILO.execute(() -> {
            String error = "No se pudo bajar " + id;

            long t0 = System.currentTimeMillis();
            try {
                bajarTodo(c, id, archivos);
                error = null;
                Log.i(TAG, id + ": listo en " + (System.currentTimeMillis() - t0) / 1000 + " s");
            } catch (Exception e) {
                error = "No se pudo bajar " + id + ": " + e.getMessage();
                Log.w(TAG, error);
            } finally {
                // Se contesta a todos los que esperaban, fuera del candado.
                List<PluginCall> esperan;
                // Once the entry is removed, a new bajar for this id starts a fresh download. The
                // entry is never missing here, because only this task removes it.
                synchronized (EN_CURSO) { esperan = EN_CURSO.remove(id); }
                for (PluginCall p : esperan) {
                    if (error != null) {
                        p.reject(error);
                    } else {
                        JSObject r = new JSObject();
                        r.put("listo", true);
                        p.resolve(r);
                    }
                }
            }
        });
    }

    private static void bajarTodo(Context c, String id, JSONArray archivos)
            throws IOException, JSONException {
        File d = dir(c, id);

        // Se empieza quitando la marca, para que una bajada a medias no
        // quede como lista.
        File marca = new File(d, ".listo");
        if (marca.exists() && !marca.delete()) {
            throw new IOException("No se pudo desmarcar " + id);
        }
        if (!d.isDirectory() && !d.mkdirs()) {
            throw new IOException("No se pudo crear " + d);
        }

        long total = 0;
        // Lo que se deja de una bajada anterior: las partes a medias y los
        // archivos que no se descomprimen. Lo demás se borra.
        Set<String> quedan = new HashSet<>();
        for (int i = 0; i < archivos.length(); i++) {
            JSONObject a = archivos.getJSONObject(i);
            total += a.optLong("bytes", 0);
            // Any path in nombre is dropped. For example, "a/b.bin" becomes "b.bin".
            String nombre = new File(a.getString("nombre")).getName();
            quedan.add(nombre + ".parte");
            // Extracted contents are never kept, so files from an older archive don't mix with a
            // new one.
            if (a.optString("descomprimir", "").isEmpty()) quedan.add(nombre);
        }
        File[] viejo = d.listFiles();
        if (viejo != null) {
            for (File f : viejo) {
                // Subfolders are always deleted, because everything kept is a plain file.
                if (!f.isFile() || !quedan.contains(f.getName())) borrarTodo(f);
            }
        }

        long[] hechos = {0};
        // This starts 2 MiB below zero, so the first progress call is always at least 1 MiB away
        // and always reports.
        long[] ultimo = {-(2 << 20)};
        long todo = total;

        for (int i = 0; i < archivos.length(); i++) {
            JSONObject a = archivos.getJSONObject(i);
            String nombre = new File(a.getString("nombre")).getName();
            String como = a.optString("descomprimir", "");
            File parte = new File(d, nombre + ".parte");
            File destino = new File(d, nombre);

            // Un archivo ya terminado se vuelve a tomar como parte; si no se
            // puede, se borra.
            if (como.isEmpty() && destino.isFile()
                    && (parte.exists() || !destino.renameTo(parte))) {
                borrarTodo(destino);
            }

            Bajada.traer(a.getString("url"), parte,
                    a.optLong("bytes", 0), a.optString("sha256", ""),
                    new Bajada.Avisos() {
                        @Override public void progreso(long n) {
                            // n counts bytes of the current file. Files already finished are added
                            // on top.
                            long h = hechos[0] + n;
                            // Un aviso por MB como mucho.
                            if (Math.abs(h - ultimo[0]) < (1 << 20)) return;
                            ultimo[0] = h;
                            avisar(id, h, todo);
                        }
                        @Override public void linea(String s) {
                            Log.i(TAG, id + ": " + s);
                        }
                    });
            // The real size on disk is used, not the declared "bytes".
            hechos[0] += parte.length();
            ultimo[0] = hechos[0];
            // total is the sum of the declared sizes, and it is 0 when none are given.
            avisar(id, hechos[0], total);

            if (como.equals("tar.bz2")) {
                desTarBz2(parte, d);
            } else if (como.equals("zip")) {
                desZip(parte, d);
            } else if (!parte.renameTo(destino)) {
                throw new IOException("No se pudo guardar " + nombre);
            }
            // After a rename, the part no longer exists and this does nothing.
            parte.delete();
        }

        // La marca va al final, cuando ya está todo adentro.
        if (!marca.createNewFile()) throw new IOException("No se pudo marcar el modelo");
    }

    /** Avisa el progreso a la web. Si no hay plugin activo, no se avisa. */
    private static void avisar(String id, long hechos, long total) {
        Modelos m = activo;
        if (m == null) return;
        JSObject p = new JSObject();
        p.put("id", id);
        p.put("hechos", hechos);
        p.put("total", total);
        // This is called from the download thread.
        m.notifyListeners("progreso", p);
    }

    /**
     * Dónde va una entrada del archivo comprimido, sin su primer componente.
     * Devuelve null si no queda nombre, y falla si la ruta sale de la carpeta.
     */
    private static File destino(File d, String nombre) throws IOException {
        // For example, "m-v1/sub/x.onnx" becomes "sub/x.onnx" and "m-v1/" gives null. A name with
        // no slash is used whole.
        String n = nombre.replace('\\', '/');
        // Se quita la carpeta de primer nivel.
        int i = n.indexOf('/');
        n = i >= 0 ? n.substring(i + 1) : n;
        if (n.isEmpty()) return null;
        File f = new File(d, n);
        String base = d.getCanonicalPath();
        // The separator keeps a sibling such as "abc2" from passing when the base is "abc". The
        // base itself also fails.
        if (!f.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("Ruta inválida: " + nombre);
        }
        return f;
    }

    private static void copiar(InputStream in, File f) throws IOException {
        File p = f.getParentFile();
        if (p != null && !p.isDirectory() && !p.mkdirs()) {
            throw new IOException("No se pudo crear " + p);
        }
        try (OutputStream out = new FileOutputStream(f)) {
            // 64 << 10 is a 64 KiB buffer.
            byte[] buf = new byte[64 << 10];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    private static void desTarBz2(File tar, File d) throws IOException {
        try (TarArchiveInputStream t = new TarArchiveInputStream(
                new BZip2CompressorInputStream(new BufferedInputStream(new FileInputStream(tar))))) {
            TarArchiveEntry e;
            while ((e = t.getNextEntry()) != null) {
                File f = destino(d, e.getName());
                // Directory entries are skipped. copiar creates parent folders as needed.
                if (f == null || e.isDirectory()) continue;
                // The archive stream ends at the end of this entry. copiar doesn't close it, so
                // the loop can go on to the next entry.
                copiar(t, f);
            }
        }
    }

    private static void desZip(File zip, File d) throws IOException {
        try (ZipInputStream z = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                File f = destino(d, e.getName());
                if (f == null || e.isDirectory()) continue;
                copiar(z, f);
            }
        }
    }
}
