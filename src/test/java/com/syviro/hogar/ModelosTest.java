/*
 * Exercises the Modelos download plugin against the harness's hub, which serves the temporary
 * folder on port 8764. archivo writes a file there, raw or packed into a one-entry tar.bz2 or zip,
 * and returns its download spec. bajar asks the plugin to fetch a set of such files under an id,
 * and dir finds where the id "m" lands. The tests cover unpacking and state, hash and request
 * checks, and resuming partial downloads.
 */
package com.syviro.hogar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;

// Modelos y Bajada por el puente.
@RunWith(Arranque.Corredor.class)
public class ModelosTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Arranque a = new Arranque();
    @Before public void casa() throws Exception {
        // Runs before every test so the hub is already serving the folder that archivo writes to.
        a.linea("{'host':'hub','puerto':8764,'carpeta':'" + tmp.getRoot() + "'}");
    }
    @After public void cerrar() { a.cerrar(); }

    // El texto tal cual, o en un tar.bz2 o zip como entrada de ese nombre.
    @SuppressWarnings("unchecked")
    private JSONObject archivo(String nombre, String como, String texto) throws Exception {
        File x = new File(tmp.getRoot(), nombre);
        Files.writeString(x.toPath(), texto);
        if (!como.isEmpty()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // The entry is named after the text itself, so text like "v1/sub/a" becomes both the
            // path inside the archive and its content.
            try (ArchiveOutputStream o = como.equals("zip") ? new ZipArchiveOutputStream(b)
                    : new TarArchiveOutputStream(new BZip2CompressorOutputStream(b))) {
                o.putArchiveEntry(o.createArchiveEntry(x, texto));
                o.write(texto.getBytes());
                o.closeArchiveEntry();
            }
            // The archive replaces the raw file, so "bytes" below is the packed size that the
            // plugin will download.
            Files.write(x.toPath(), b.toByteArray());
        }
        return new JSONObject().put("nombre", nombre).put("url", "http://127.0.0.1:8764/" + nombre)
                .put("bytes", x.length()).put("descomprimir", como);
    }

    private JSONObject bajar(String id, JSONObject... archivos) throws Exception {
        // Waits up to 40000 ms for the answer.
        return a.llamar("Modelos", "bajar", new JSONObject().put("id", id).put("archivos", new JSONArray(archivos)), 40000);
    }

    private File dir() {
        return Modelos.dir(a.actividad(), "m");
    }

    @Test public void bajaEstadoYBorrar() throws Exception {
        a.mandar("Modelos", "addListener", new JSONObject("{'eventName':'progreso'}"));
        assertTrue(bajar("m", archivo("t", "", "t").put("sha256", "e3b98a4da31a127d4bde6e43033f66ba274cab0eb7eb1c70ec41402bf6273dd8"),
                archivo("a", "tar.bz2", "v1/sub/a"), archivo("z", "zip", "v2/z"))
                .getJSONObject("datos").getBoolean("listo"));
        assertTrue(a.salida.toString().contains("Modelos.progreso"));
        // Sin carpeta de arriba ni partes; 1 + 8 + 4 bytes.
        assertEquals(Set.of(".listo", "sub", "t", "z"), Set.of(dir().list()));
        assertTrue(a.llamar("Modelos", "estado", "{}").toString().contains("\"m\":{\"listo\":true,\"bytes\":13}"));
        assertTrue(a.llamar("Modelos", "borrar", "{'id':'m'}").getBoolean("ok"));
        assertFalse(dir().exists());
    }

    @Test public void hashMaloYPedidosMalos() throws Exception {
        // A 1 MiB body with a one-byte hash, which can never match a SHA-256 digest.
        JSONObject f = archivo("f", "", "f".repeat(1 << 20)).put("sha256", "00");
        JSONObject p = new JSONObject("{'id':'m'}").put("archivos", new JSONArray().put(f));
        String uno = a.mandar("Modelos", "bajar", p), dos = a.mandar("Modelos", "bajar", p);
        String r = a.esperar(uno, 20000).toString();
        assertTrue(r.contains("sha256"));
        // Both callers get the identical failure from the same single download.
        assertEquals(r, a.esperar(dos, 20000).toString());
        // Una sola bajada; ni marca ni parte, que no se retoma.
        assertEquals(1, a.salida.stream().filter(o -> o.has("hub")).count());
        // Nothing is left under the id after the hash failure.
        assertEquals(0, dir().list().length);
        // An id that climbs out of the models folder is refused.
        assertFalse(bajar("../x", f).getBoolean("ok"));
        // Una entrada que sale a "m2", hermana de nombre parecido.
        assertFalse(bajar("m", archivo("z", "zip", "v/../m2/x")).getBoolean("ok"));
    }

    @Test public void retomaDeNuevoYLargoMalo() throws Exception {
        String t = "f".repeat(1 << 20);
        JSONObject f = archivo("f", "", t);
        // Cortada a medias: la parte queda y se retoma desde ahí.
        a.linea("{'host':'hub','cortar':524288}");
        assertFalse(bajar("m", f).getBoolean("ok"));
        assertTrue(bajar("m", f).getBoolean("ok"));
        // The retry asked for the file from byte 524288 onward.
        assertTrue(a.salida.toString().contains("\"desde\":524288"));
        // Sin Range, llega todo con 200: de cero, no pegado detrás.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            x.sendResponseHeaders(200, t.length());
            x.getResponseBody().write(t.getBytes());
            x.close();
        });
        s.start();
        // Asking for one byte more than is served makes the length check fail after a fresh 200
        // download.
        f.put("url", "http://127.0.0.1:" + s.getAddress().getPort()).put("bytes", t.length() + 1);
        assertTrue(bajar("m", f).toString().contains("se esperaban"));
        s.stop(0);
        // El largo malo dejó la parte: ya entera, no se pide (no hay servidor).
        assertTrue(bajar("m", f.put("bytes", t.length())).getBoolean("ok"));
    }
}
