package com.syviro.hogar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Baja un archivo a su ".parte", retomando lo que dejó un intento anterior,
 * y al final revisa su tamaño y su sha256.
 */
final class Bajada {

    /** Lo que la bajada le va contando a quien la pidió. */
    interface Avisos {
        /** Bytes de este archivo que ya están en la parte. */
        void progreso(long n);

        /** Una línea para el registro. */
        void linea(String s);
    }

    private Bajada() {}

    static void traer(String url, File parte, long bytes, String sha256, Avisos avisos)
            throws IOException {
        String nombre = parte.getName();
        long ya = parte.isFile() ? parte.length() : 0;
        if (bytes > 0 && ya == bytes) {
            // Ya está entera: no se pide de nuevo, pero se revisa igual.
            avisos.linea(nombre + ": ya estaba entera");
            avisos.progreso(ya);
        } else {
            bajar(url, parte, ya, avisos);
        }

        long largo = parte.length();
        if (bytes > 0 && largo != bytes) {
            // La parte queda: si le falta, se retoma la próxima vez.
            throw new IOException(nombre + " tiene " + largo + " bytes y se esperaban " + bytes);
        }
        if (sha256 != null && !sha256.isEmpty()) {
            String h = sha256(parte);
            if (!h.equalsIgnoreCase(sha256)) {
                // Retomar sobre bytes malos no los arregla: se borra.
                parte.delete();
                throw new IOException(nombre + ": sha256 " + h + ", se esperaba " + sha256);
            }
        }
    }

    private static void bajar(String url, File parte, long ya, Avisos avisos) throws IOException {
        String nombre = parte.getName();
        HttpURLConnection h = abrir(url, ya);
        try {
            int code = h.getResponseCode();
            if (code != 200 && code != 206) {
                throw new IOException("HTTP " + code + " al bajar " + url);
            }
            // Se pidió un trozo y llegó el archivo entero (200): se empieza de cero.
            boolean sigue = ya > 0 && code == 206;
            if (ya > 0 && !sigue) {
                avisos.linea(nombre + ": el servidor manda todo, de nuevo desde 0");
                ya = 0;
            }
            avisos.linea(sigue ? nombre + ": retoma desde " + ya : nombre + ": empieza");
            avisos.progreso(ya);
            try (InputStream in = h.getInputStream();
                 OutputStream out = new FileOutputStream(parte, sigue)) {
                byte[] buf = new byte[64 << 10];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Se escribe directo, así un corte deja en disco todo lo recibido.
                    out.write(buf, 0, n);
                    ya += n;
                    avisos.progreso(ya);
                }
            }
            avisos.linea(nombre + ": terminó con " + ya + " bytes");
        } finally {
            h.disconnect();
        }
    }

    private static HttpURLConnection abrir(String url, long desde) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        // Los bytes tienen que ser los del archivo, sin gzip, para retomar por posición.
        h.setRequestProperty("Accept-Encoding", "identity");
        if (desde > 0) h.setRequestProperty("Range", "bytes=" + desde + "-");
        return h;
    }

    private static String sha256(File f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 << 10];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte b : md.digest()) s.append(String.format("%02x", b));
        return s.toString();
    }
}
