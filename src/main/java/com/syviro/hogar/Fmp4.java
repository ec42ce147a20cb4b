package com.syviro.hogar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Empaquetado de video H.264 bruto (un NAL tras otro, en forma Annex B) llevado a
 * MP4 fragmentado: una caja "inicio" una sola vez, y después un "fragmento" por
 * cada grupo de cuadros que arranca en un cuadro clave. No trae audio.
 */
final class Fmp4 {

    /**
     * This is 90 kHz. mvhd uses its own scale of 1000.
     */
    static final int ESCALA = 90000; // base de tiempo de todo el archivo
    private static final int TRACK = 1;

    private Fmp4() {}

    // --- separar el flujo crudo en NALs ------------------------------------

    /** Parte un trozo de flujo Annex B en sus NALs, sin el marcador de inicio. */
    static List<byte[]> nals(byte[] b, int off, int len) {
        List<byte[]> out = new ArrayList<>();
        int end = off + len;
        int i = off;
        int start = -1;
        while (i + 2 < end) {
            // Both 3-byte and 4-byte start codes are recognized. For example, 00 00 00 01 AA BB 00
            // 00 01 CC DD gives [AA BB] and [CC DD].
            if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] == 1 || (i + 3 < end && b[i + 2] == 0 && b[i + 3] == 1))) {
                int prefijo = (b[i + 2] == 1) ? 3 : 4;
                if (start >= 0) out.add(copia(b, start, trailing(b, start, i)));
                start = i + prefijo;
                i += prefijo;
            } else {
                i++;
            }
        }
        // A chunk with no start code is one whole NAL. An empty chunk gives an empty list. A start
        // code at the very end adds nothing.
        if (start >= 0 && start < end) out.add(copia(b, start, end));
        else if (start < 0 && len > 0) out.add(copia(b, off, end));
        return out;
    }

    // Los ceros antes del próximo marcador de inicio no forman parte del NAL
    // anterior: se quitan de su final.
    private static int trailing(byte[] b, int start, int next) {
        int fin = next;
        while (fin > start && b[fin - 1] == 0) fin--;
        return fin;
    }

    private static byte[] copia(byte[] b, int from, int to) {
        byte[] out = new byte[Math.max(0, to - from)];
        System.arraycopy(b, from, out, 0, out.length);
        return out;
    }

    static int tipo(byte[] nal) {
        // This is the low five bits of the first byte, or -1 for an empty NAL.
        return nal.length == 0 ? -1 : nal[0] & 0x1F;
    }

    // --- muestra: los NALs de video de una foto, en la forma que pide mp4 --

    /**
     * NALs de una sola foto, con el tamaño de cada uno por delante en vez del
     * marcador de inicio. Sin SPS/PPS/AUD: eso va una sola vez en la caja de inicio.
     * Null si la foto no trae video.
     */
    static byte[] muestra(List<byte[]> nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] n : nals) {
            int t = tipo(n);
            // The 4-byte big-endian length matches the length size declared in avcC.
            if (t == 7 || t == 8 || t == 9 || n.length == 0) continue;
            u32(out, n.length);
            out.write(n, 0, n.length);
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    // --- caja de inicio ------------------------------------------------------

    static byte[] inicio(byte[] sps, byte[] pps, int ancho, int alto, int rotacion) {
        byte[] ftyp = caja("ftyp",
            ascii("isom"), be32(0x200), ascii("isom"), ascii("iso6"), ascii("iso2"), ascii("avc1"), ascii("mp41"));

        byte[] mvhd = full("mvhd", 0, 0,
            be32(0), be32(0), be32(1000), be32(0), be32(0x00010000), be16(0x100), new byte[10],
            matriz(0), new byte[24], be32(2));

        // Width and height go as 16.16 fixed point, hence the shift: 1280 becomes 0x05000000.
        byte[] tkhd = full("tkhd", 0, 3, // habilitada, en reproducción
            be32(0), be32(0), be32(TRACK), be32(0), be32(0), new byte[8],
            be16(0), be16(0), be16(0), be16(0),
            matriz(rotacion), be32(ancho << 16), be32(alto << 16));

        byte[] mdhd = full("mdhd", 0, 0,
            be32(0), be32(0), be32(ESCALA), be32(0), be16(0x55C4), be16(0));

        byte[] hdlr = full("hdlr", 0, 0,
            be32(0), ascii("vide"), new byte[12], "Hogar\0".getBytes(StandardCharsets.US_ASCII));

        byte[] vmhd = full("vmhd", 0, 1, be16(0), new byte[6]);

        byte[] url = full("url ", 0, 1); // los datos están en este mismo archivo
        byte[] dinf = caja("dinf", full("dref", 0, 0, be32(1), url));

        byte[] avcc = avcC(sps, pps);
        byte[] avc1 = caja("avc1",
            new byte[6], be16(1),
            be16(0), be16(0), new byte[12],
            be16(ancho), be16(alto), be32(0x00480000), be32(0x00480000), be32(0),
            be16(1), new byte[32], be16(0x18), be16(0xFFFF),
            avcc);
        byte[] stsd = full("stsd", 0, 0, be32(1), avc1);
        // The sample tables are empty but still present, because all samples come in fragments.
        byte[] stts = full("stts", 0, 0, be32(0));
        byte[] stsc = full("stsc", 0, 0, be32(0));
        byte[] stsz = full("stsz", 0, 0, be32(0), be32(0));
        byte[] stco = full("stco", 0, 0, be32(0));

        byte[] stbl = caja("stbl", stsd, stts, stsc, stsz, stco);
        byte[] minf = caja("minf", vmhd, dinf, stbl);
        byte[] mdia = caja("mdia", mdhd, hdlr, minf);
        byte[] trak = caja("trak", tkhd, mdia);

        // Sin esto, el navegador no sabe que va a haber fragmentos.
        byte[] trex = full("trex", 0, 0, be32(TRACK), be32(1), be32(0), be32(0), be32(0));
        // The trex defaults are all zero. Each trun entry states its own duration, size and flags.
        byte[] mvex = caja("mvex", trex);

        byte[] moov = caja("moov", mvhd, trak, mvex);
        return junta(ftyp, moov);
    }

    /** Lo que la caja avc1 necesita para entender qué perfil de H.264 llega. */
    static byte[] avcC(byte[] sps, byte[] pps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1); // versión de la configuración
        out.write(sps.length > 1 ? sps[1] & 0xFF : 0x4D); // perfil
        out.write(sps.length > 2 ? sps[2] & 0xFF : 0x00); // compatibilidad
        out.write(sps.length > 3 ? sps[3] & 0xFF : 0x1F); // nivel
        // Low two bits set to 3 mean 4-byte lengths. In 0xE1 the low five bits count one SPS.
        out.write(0xFF); // 4 bytes de prefijo de largo por NAL
        out.write(0xE1); // 1 SPS
        u16(out, sps.length);
        out.write(sps, 0, sps.length);
        out.write(1); // 1 PPS
        u16(out, pps.length);
        out.write(pps, 0, pps.length);
        if (sps.length > 1) {
            int p = sps[1] & 0xFF;
            // For these High profiles avcC carries extra fields. They are written as fixed values
            // (4:2:0 chroma, 8-bit luma and chroma, no SPS extensions), not read from the SPS.
            if (p == 100 || p == 110 || p == 122 || p == 144) {
                out.write(0xFD); out.write(0xF8); out.write(0xF8); out.write(0);
            }
        }
        return caja("avcC", out.toByteArray());
    }

    /**
     * Los 9 números de la matriz de transformación, con la rotación de la imagen.
     */
    private static byte[] matriz(int grados) {
        int[] m;
        // Negative angles are normalized, so -90 acts as 270. Angles that are not a multiple of 90
        // give no rotation.
        switch (((grados % 360) + 360) % 360) {
            // Entries are 16.16 fixed point, where 65536 is 1.0, except the last, which is 2.30,
            // where 0x40000000 is 1.0.
            case 90  -> m = new int[]{ 0, 65536, 0, -65536, 0, 0,  0, 0, 0x40000000 };
            case 180 -> m = new int[]{ -65536, 0, 0,  0, -65536, 0,  0, 0, 0x40000000 };
            case 270 -> m = new int[]{ 0, -65536, 0,  65536, 0, 0,  0, 0, 0x40000000 };
            default  -> m = new int[]{ 65536, 0, 0,  0, 65536, 0,  0, 0, 0x40000000 };
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : m) u32(out, v);
        return out.toByteArray();
    }

    // --- un fragmento -------------------------------------------------------

    static byte[] fragmento(int numero, long desde, List<byte[]> muestras, int[] duracion, boolean[] clave) {
        int n = muestras.size();

        byte[] sin = moof(numero, desde, muestras, duracion, clave, 0);
        // The moof length does not depend on the data_offset value, so a first pass with 0
        // measures it. The real offset is that length plus the 8-byte mdat header, because tfhd
        // counts from the start of the moof. A 100-byte moof gives 108.
        byte[] con = moof(numero, desde, muestras, duracion, clave, sin.length + 8);

        int datos = 0;
        for (byte[] m : muestras) datos += m.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(con.length + 8 + datos);
        out.write(con, 0, con.length);
        u32(out, datos + 8);
        out.write('m'); out.write('d'); out.write('a'); out.write('t');
        for (int i = 0; i < n; i++) out.write(muestras.get(i), 0, muestras.get(i).length);
        return out.toByteArray();
    }

    private static byte[] moof(int numero, long desde, List<byte[]> muestras, int[] duracion, boolean[] clave, int offset) {
        int n = muestras.size();
        // 0x000001 data_offset, 0x000100 duraciones, 0x000200 tamaños, 0x000400
        // banderas; sin 0x800 (tiempos de composición).
        int banderas = 0x000701;
        ByteArrayOutputStream entradas = new ByteArrayOutputStream();
        u32(entradas, n);
        u32(entradas, offset); // data_offset: desde el inicio de este moof
        for (int i = 0; i < n; i++) {
            u32(entradas, duracion[i]);
            u32(entradas, muestras.get(i).length);
            // Key frames are marked as not depending on other samples. The rest are marked as
            // depending and non-sync.
            u32(entradas, clave[i] ? 0x02000000 : 0x01010000);
        }
        byte[] trun = full("trun", 0, banderas, entradas.toByteArray());
        byte[] tfhd = full("tfhd", 0, 0x020000, be32(TRACK)); // default-base-is-moof
        // Version 1 stores the decode time in 64 bits.
        byte[] tfdt = full("tfdt", 1, 0, be64(desde));
        byte[] traf = caja("traf", tfhd, tfdt, trun);
        byte[] mfhd = full("mfhd", 0, 0, be32(numero));
        return caja("moof", mfhd, traf);
    }

    // --- armado de pedazos ---------------------------------------------------

    /** Va guardando los cuadros que llegan y, al cerrar un fragmento, lo entrega armado. */
    static final class Armador {
        private final int ancho, alto, rotacion;
        private final List<byte[]> muestras = new ArrayList<>();
        private final List<Long> tiempos = new ArrayList<>(); // en microsegundos
        private final List<Boolean> claves = new ArrayList<>();

        private byte[] sps, pps;
        private byte[] inicio;
        private int numero;
        private long desde; // en unidades de ESCALA

        Armador(int ancho, int alto, int rotacion) {
            this.ancho = ancho; this.alto = alto; this.rotacion = rotacion;
        }

        /** La config que llega aparte de los cuadros. */
        void config(byte[] b, int off, int len) {
            for (byte[] n : Fmp4.nals(b, off, len)) parametro(n);
        }

        private void parametro(byte[] n) {
            // Only the first SPS and PPS are kept. inicio() caches its box, so later parameter
            // sets never change it.
            if (Fmp4.tipo(n) == 7 && sps == null) sps = n;
            else if (Fmp4.tipo(n) == 8 && pps == null) pps = n;
        }

        /** Cuando ya se tienen SPS y PPS, la caja para arrancar. Si no, null. */
        byte[] inicio() {
            if (inicio == null && sps != null && pps != null) {
                inicio = Fmp4.inicio(sps, pps, ancho, alto, rotacion);
            }
            return inicio;
        }

        /**
         * Agrega un cuadro. Devuelve un fragmento si el cuadro cerró el anterior,
         * null si todavía se está acumulando.
         */
        byte[] cuadro(byte[] b, int off, int len, long us, boolean clave) {
            List<byte[]> ns = Fmp4.nals(b, off, len);

            // Los parámetros pueden colarse hasta en el medio del flujo.
            for (byte[] n : ns) parametro(n);

            byte[] muestra = Fmp4.muestra(ns);
            // A frame with only parameter sets or delimiters gives no sample and changes nothing.
            if (muestra == null) return null;

            // Un fragmento arranca siempre en un cuadro clave.
            if (muestras.isEmpty() && !clave) return null;

            byte[] fragmento = null;
            // A key frame closes the previous group before it is added, so it becomes the first
            // sample of the next group.
            if (clave && !muestras.isEmpty()) fragmento = cerrar(us);

            muestras.add(muestra);
            tiempos.add(us);
            claves.add(clave);
            return fragmento;
        }

        /** Cierra lo acumulado en un fragmento y empieza de nuevo. */
        private byte[] cerrar(long hasta) {
            int n = muestras.size();
            int[] dur = new int[n];
            boolean[] cl = new boolean[n];
            long total = 0;
            for (int i = 0; i < n; i++) {
                // The last sample ends at the time of the key frame that closes the group.
                long fin = (i + 1 < n) ? tiempos.get(i + 1) : hasta;
                // Microseconds become 90 kHz ticks, so 33,333 µs becomes 3,000. A zero or
                // backwards step still gets 1 tick, so no sample has zero duration.
                long delta = Math.max(1, Math.round((fin - tiempos.get(i)) * (ESCALA / 1_000_000.0)));
                dur[i] = (int) delta;
                cl[i] = claves.get(i);
                total += dur[i];
            }
            // Sequence numbers start at 1 and grow by one per fragment.
            byte[] f = Fmp4.fragmento(++numero, desde, new ArrayList<>(muestras), dur, cl);
            // The next fragment's tfdt starts where this one ended, so decode times stay
            // continuous.
            desde += total;
            muestras.clear(); tiempos.clear(); claves.clear();
            return f;
        }
    }

    // --- las cajas, que todo es lo mismo: tamaño, nombre, cuerpo ------------

    static byte[] caja(String tipo, byte[]... partes) {
        int n = 8;
        for (byte[] p : partes) n += p.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(n);
        u32(out, n);
        byte[] t = ascii(tipo);
        out.write(t, 0, 4);
        for (byte[] p : partes) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] full(String tipo, int version, int banderas, byte[]... partes) {
        byte[][] todo = new byte[partes.length + 1][];
        // The version takes the top byte and the flags take the low 24 bits.
        todo[0] = be32((version << 24) | (banderas & 0xFFFFFF));
        System.arraycopy(partes, 0, todo, 1, partes.length);
        return caja(tipo, todo);
    }

    private static byte[] junta(byte[]... partes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : partes) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static byte[] be16(int v) { return new byte[]{ (byte) (v >> 8), (byte) v }; }

    private static byte[] be32(int v) {
        return new byte[]{ (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    private static byte[] be64(long v) { return junta(be32((int) (v >>> 32)), be32((int) v)); }

    private static void u16(ByteArrayOutputStream out, int v) { out.write(v >> 8); out.write(v); }

    private static void u32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24); out.write(v >>> 16); out.write(v >>> 8); out.write(v);
    }
}
