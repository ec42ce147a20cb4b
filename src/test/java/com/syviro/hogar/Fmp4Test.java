/*
 * Checks Fmp4's conversion of H.264 Annex B frames into fragmented MP4. Frames go through an
 * Armador, which holds them until the next key frame and then returns a moof/mdat fragment.
 * inicio() gives the ftyp/moov header once both parameter sets are known. The static helpers nals
 * and avcC are tested on their own.
 */
package com.syviro.hogar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// El paso de H.264 Annex B a MP4 fragmentado que hace Fmp4 para la cámara del panel.
public class Fmp4Test {
    private static final byte[] SPS = {0x67, 0x4D, 0x00, 0x1F, (byte) 0xAA}, PPS = {0x68, (byte) 0xEE, 0x3C},
        AUD = {0x09, (byte) 0xF0}, IDR = {0x65, (byte) 0x88, (byte) 0x84}, P = {0x41, (byte) 0x9A};

    // Los NALs con marcador de 4 bytes por delante, como llegan del codificador.
    private static byte[] flujo(byte[]... nals) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Every NAL gets a 4-byte start code, so later each 4-byte slot can be rewritten as a
        // length prefix.
        for (byte[] n : nals) { o.write(new byte[]{0, 0, 0, 1}, 0, 4); o.write(n, 0, n.length); }
        return o.toByteArray();
    }

    private static byte[] cuadro(Fmp4.Armador a, long us, boolean clave, byte[]... nals) {
        byte[] b = flujo(nals);
        return a.cuadro(b, 0, b.length, us, clave);
    }

    // Recorre las cajas desde i por su ruta y devuelve dónde empieza el cuerpo de la última.
    private static int caja(ByteBuffer b, int i, String... ruta) {
        for (String t : ruta) {
            while (!t.equals(new String(b.array(), i + 4, 4, StandardCharsets.US_ASCII))) i += b.getInt(i);
            i += 8;
        }
        return i;
    }

    @Test public void armaInicioYFragmento() {
        Fmp4.Armador a = new Fmp4.Armador(640, 480, 0);
        a.config(SPS, 0, SPS.length);
        // Only the SPS is known at this point, so there is no init segment yet; the PPS arrives
        // inside the first key frame.
        assertNull(a.inicio());
        assertNull(cuadro(a, 0, false, P)); // antes del primer cuadro clave: se tira
        assertNull(cuadro(a, 40_000, true, AUD, PPS, IDR));
        assertNull(cuadro(a, 80_000, false, P));
        assertNull(cuadro(a, 106_667, false, P));
        // The second key frame closes the fragment that holds the three frames from 40_000 to
        // 106_667 µs, and returns it.
        byte[] f = cuadro(a, 140_000, true, IDR);

        ByteBuffer ini = ByteBuffer.wrap(a.inicio());
        assertEquals("ftyp", new String(ini.array(), 4, 4, StandardCharsets.US_ASCII));
        // The body of stsd starts with 8 bytes of version, flags and entry count before the first
        // sample entry.
        int avc1 = caja(ini, caja(ini, 0, "moov", "trak", "mdia", "minf", "stbl", "stsd") + 8, "avc1");
        byte[] avcc = Fmp4.avcC(SPS, PPS);
        // The 78 bytes are the fixed visual sample-entry fields that come before the avcC child
        // box.
        assertArrayEquals(avcc, Arrays.copyOfRange(ini.array(), avc1 + 78, avc1 + 78 + avcc.length));

        ByteBuffer b = ByteBuffer.wrap(f);
        assertEquals(1, b.getInt(caja(b, 0, "moof", "mfhd") + 4));
        int tfdt = caja(b, 0, "moof", "traf", "tfdt");
        // Version 1 with zero flags, so the decode time that follows is 64 bits; it is 0 because
        // the first kept frame starts the timeline.
        assertEquals(1 << 24, b.getInt(tfdt));
        assertEquals(0, b.getLong(tfdt + 4));
        int trun = caja(b, 0, "moof", "traf", "trun");
        int mdat = caja(b, 0, "mdat");
        // Flags for a data offset plus per-sample duration, size and flags, which is why each
        // sample below takes three ints.
        assertEquals(0x701, b.getInt(trun));
        assertEquals(3, b.getInt(trun + 4));
        assertEquals(mdat, b.getInt(trun + 8));
        // Durations are in 90 kHz ticks: 80_000−40_000 µs = 40 ms = 3600, then 26.667 ms = 2400
        // and 33.333 ms = 3000. The first size shows that the AUD and PPS were left out of the
        // sample. The first sample's flags differ from those of the two P frames.
        int[] esperado = {3600, 4 + IDR.length, 0x02000000, 2400, 4 + P.length, 0x01010000,
            3000, 4 + P.length, 0x01010000};
        for (int k = 0; k < esperado.length; k++) assertEquals(esperado[k], b.getInt(trun + 12 + 4 * k));
        byte[] datos = flujo(IDR, P, P);
        // Lengths replace the start codes at offsets 0, 7 (4+3) and 13 (7+4+2); only the low byte
        // changes, since every NAL is shorter than 256 bytes.
        for (int k : new int[]{0, 7, 13}) datos[k + 3] = (byte) (k == 0 ? IDR.length : P.length);
        assertArrayEquals(datos, Arrays.copyOfRange(f, mdat, f.length));
    }

    @Test public void nalsConMarcadoresDe3y4BytesYCerosDeMas() {
        // The extra zeros before the second start code must not end up as trailing bytes of the
        // first NAL.
        byte[] b = {0, 0, 0, 1, (byte) 0xAA, (byte) 0xBB, 0, 0, 0, 0, 0, 1, (byte) 0xCC, 0, 0, 1, (byte) 0xDD};
        List<byte[]> n = Fmp4.nals(b, 0, b.length);
        assertEquals(3, n.size());
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB}, n.get(0));
        assertArrayEquals(new byte[]{(byte) 0xCC}, n.get(1));
        assertArrayEquals(new byte[]{(byte) 0xDD}, n.get(2));
    }

    @Test public void avcCDePerfilHigh() {
        byte[] sps = {0x67, 100, 0x00, 0x28, (byte) 0xAC}, pps = {0x68, (byte) 0xEE};
        assertArrayEquals(new byte[]{0, 0, 0, 30, 'a', 'v', 'c', 'C', 1, 100, 0, 0x28, (byte) 0xFF, (byte) 0xE1,
            0, 5, 0x67, 100, 0, 0x28, (byte) 0xAC, 1, 0, 2, 0x68, (byte) 0xEE,
            (byte) 0xFD, (byte) 0xF8, (byte) 0xF8, 0}, Fmp4.avcC(sps, pps));
    }
}
