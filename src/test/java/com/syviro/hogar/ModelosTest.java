package com.syviro.hogar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

// Modelos y Bajada, con los archivos de tmp servidos por la casa del arranque (8764).
@RunWith(Arranque.Corredor.class)
public class ModelosTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Arranque a = new Arranque();
    @After public void cerrar() { a.cerrar(); }

    private void hub(long cortar) throws Exception {
        a.linea("{\"host\":\"hub\",\"puerto\":8764,\"carpeta\":\"" + tmp.getRoot() + "\",\"cortar\":" + cortar + "}");
    }

    private static byte[] datos(int n) {
        byte[] d = new byte[n];
        new Random(n).nextBytes(d);
        return d;
    }

    private static String sha(byte[] d) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(d));
    }

    // Un tar.bz2 o un zip con una entrada, que lleva su nombre adentro.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private byte[] empacar(boolean tar, String n) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        File x = tmp.newFile();
        Files.write(x.toPath(), n.getBytes());
        try (ArchiveOutputStream o = tar ? new TarArchiveOutputStream(new BZip2CompressorOutputStream(b))
                : new ZipArchiveOutputStream(b)) {
            o.putArchiveEntry(o.createArchiveEntry(x, n));
            o.write(n.getBytes());
            o.closeArchiveEntry();
        }
        return b.toByteArray();
    }

    private JSONObject archivo(String nombre, byte[] d, String como) throws Exception {
        Files.write(new File(tmp.getRoot(), nombre).toPath(), d);
        return new JSONObject().put("nombre", nombre).put("url", "http://127.0.0.1:8764/" + nombre)
                .put("bytes", d.length).put("sha256", sha(d)).put("descomprimir", como);
    }

    private static JSONObject pedido(String id, JSONObject... archivos) throws Exception {
        return new JSONObject().put("id", id).put("archivos", new JSONArray(Arrays.asList(archivos)));
    }

    private JSONObject bajar(String id, JSONObject... archivos) throws Exception {
        return a.llamar("Modelos", "bajar", pedido(id, archivos), 40000);
    }

    private File dir() {
        return Modelos.dir(a.actividad(), "m");
    }

    @Test public void bajaEstadoYBorrar() throws Exception {
        hub(0);
        a.linea("{\"plugin\":\"Modelos\",\"metodo\":\"addListener\",\"opciones\":{\"eventName\":\"progreso\"}}");
        assertTrue(bajar("m", archivo("t", datos(9), ""), archivo("a", empacar(true, "v1/sub/a"), "tar.bz2"),
                archivo("z", empacar(false, "v2/z"), "zip")).getJSONObject("datos").getBoolean("listo"));
        JSONObject p = null;
        for (JSONObject o : a.salida) if (o.has("evento")) p = o.getJSONObject("datos");
        assertEquals(p.get("total"), p.get("hechos"));
        // Sin la carpeta de arriba de cada comprimido, y sin partes.
        String[] l = dir().list();
        Arrays.sort(l);
        assertEquals("[.listo, sub, t, z]", Arrays.toString(l));
        // estado: listo, 9 + 8 + 4 bytes (cada entrada lleva su nombre); borrar lo quita.
        assertEquals("{\"m\":{\"listo\":true,\"bytes\":21}}",
                a.llamar("Modelos", "estado", "{}").getJSONObject("datos").get("modelos").toString());
        assertTrue(a.llamar("Modelos", "borrar", "{\"id\":\"m\"}").getBoolean("ok"));
        assertFalse(dir().exists());
    }

    @Test public void hashMaloDosPedidosYIdMalo() throws Exception {
        hub(0);
        JSONObject f = archivo("f", datos(1 << 20), "").put("sha256", "00");
        String uno = a.mandar("Modelos", "bajar", pedido("m", f)), dos = a.mandar("Modelos", "bajar", pedido("m", f));
        String r = a.esperar(uno, 20000).toString();
        assertTrue(r, r.contains("sha256"));
        assertEquals(r, a.esperar(dos, 20000).toString());
        // Una sola bajada, y ni marca ni parte (con otro hash no sirve para retomar).
        assertEquals(1, a.salida.stream().filter(o -> o.has("hub")).count());
        assertEquals(0, dir().list().length);
        assertFalse(bajar("../x", f).getBoolean("ok"));
    }

    @Test public void retomaTrasUnCorte() throws Exception {
        byte[] d = datos(1 << 20);
        JSONObject f = archivo("f", d, "");
        hub(d.length / 2);
        // La red se cae a medias: vence el tope de lectura; la parte queda y se retoma.
        assertFalse(bajar("m", f).getBoolean("ok"));
        assertTrue(bajar("m", f).getBoolean("ok"));
        assertTrue(a.salida.toString().contains("\"desde\":" + d.length / 2));
        assertArrayEquals(d, Files.readAllBytes(new File(dir(), "f").toPath()));
    }

    @Test public void entradaQueSaleDeLaCarpeta() throws Exception {
        hub(0);
        // Sale a una hermana cuyo nombre empieza como el del modelo ("m2" junto a "m").
        String r = bajar("m", archivo("z", empacar(false, "v/../m2/x"), "zip")).toString();
        assertTrue(r, r.contains("Ruta inválida"));
        assertEquals("[m]", Arrays.toString(Modelos.raiz(a.actividad()).list()));
    }

    @Test public void deNuevoSiLlegaTodoYLargoMalo() throws Exception {
        byte[] d = datos(100000);
        int[] pedidos = {0};
        // Un servidor que no sabe de Range: manda todo con 200.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            pedidos[0]++;
            x.sendResponseHeaders(200, d.length);
            x.getResponseBody().write(d);
            x.close();
        });
        s.start();
        String url = "http://127.0.0.1:" + s.getAddress().getPort();
        Bajada.Avisos nada = new Bajada.Avisos() {
            @Override public void progreso(long n) {}
            @Override public void linea(String l) {}
        };
        File p = tmp.newFile();
        Files.write(p.toPath(), new byte[500]);
        // Se pide desde 500 y llega todo: de cero, no pegado detrás.
        Bajada.traer(url, p, d.length, sha(d), nada);
        // Ya entera: no se pide otra vez.
        Bajada.traer(url, p, d.length, sha(d), nada);
        assertEquals(1, pedidos[0]);
        IOException e = assertThrows(IOException.class, () -> Bajada.traer(url, p, d.length + 1, "", nada));
        s.stop(0);
        assertTrue(e.getMessage(), e.getMessage().contains("se esperaban " + (d.length + 1)));
        // Un largo malo deja la parte, para retomarla.
        assertArrayEquals(d, Files.readAllBytes(p.toPath()));
    }
}
