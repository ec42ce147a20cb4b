package com.syviro.hogar;

import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineCanaryModelConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;
import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

// Utilidades para los modelos de sherpa-onnx: reconocimiento, VAD y voz.
final class Sherpa {
    private Sherpa() {}

    // Busca por sufijo, en el orden dado, el primer archivo que aparezca en el árbol.
    static File buscar(File dir, String... sufijos) {
        // Suffix order beats depth: a deep match for the first suffix wins over a shallow match
        // for the second. Returns null if nothing matches or dir cannot be listed.
        for (String s : sufijos) {
            File f = buscarUno(dir, s);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Files of a folder are checked before its subfolders. listFiles gives no fixed order, so
     * among several matches at one level the pick is not fixed.
     */
    private static File buscarUno(File dir, String sufijo) {
        File[] items = dir.listFiles();
        if (items == null) return null;
        for (File f : items) {
            // Matching is by ending only, so "encoder.onnx" also matches "x_encoder.onnx" but not
            // "encoder.int8.onnx".
            if (f.isFile() && f.getName().endsWith(sufijo)) return f;
        }
        for (File f : items) {
            if (f.isDirectory()) {
                File x = buscarUno(f, sufijo);
                if (x != null) return x;
            }
        }
        return null;
    }

    private static String ruta(File dir, String... sufijos) {
        File f = buscar(dir, sufijos);
        // The message names only the first, preferred suffix.
        if (f == null) throw new IllegalArgumentException("Falta " + sufijos[0] + " en " + dir.getName());
        return f.getAbsolutePath();
    }

    // Qué reconocedor trae una carpeta: un transductor (encoder + decoder + joiner)
    // o un Canary (encoder + decoder). Lo identifican los archivos, no el nombre de
    // la carpeta.
    static String tipoOido(File dir) {
        if (buscar(dir, "tokens.txt") == null
            || buscar(dir, "encoder.int8.onnx", "encoder.onnx") == null
            || buscar(dir, "decoder.int8.onnx", "decoder.onnx") == null) return null;
        // A joiner is the only thing that tells a transducer from a Canary. The other three files
        // are required for both.
        if (buscar(dir, "joiner.int8.onnx", "joiner.onnx") != null) return "transductor";
        return "canary";
    }

    // Construye el reconocedor que corresponde a la carpeta.
    static OfflineRecognizer reconocedor(File dir, String idioma, int hilos) {
        String tipo = tipoOido(dir);
        if (tipo == null) throw new IllegalArgumentException("No hay un reconocedor en " + dir.getName());
        OfflineModelConfig m = new OfflineModelConfig();
        m.setTokens(ruta(dir, "tokens.txt"));
        m.setNumThreads(hilos);
        if (tipo.equals("canary")) {
            OfflineCanaryModelConfig c = new OfflineCanaryModelConfig();
            c.setEncoder(ruta(dir, "encoder.int8.onnx", "encoder.onnx"));
            c.setDecoder(ruta(dir, "decoder.int8.onnx", "decoder.onnx"));
            // The same source and target language makes the model transcribe rather than
            // translate.
            c.setSrcLang(idioma);
            c.setTgtLang(idioma);
            // Con puntuación y mayúsculas.
            c.setUsePnc(true);
            m.setCanary(c);
        } else {
            OfflineTransducerModelConfig t = new OfflineTransducerModelConfig();
            t.setEncoder(ruta(dir, "encoder.int8.onnx", "encoder.onnx"));
            t.setDecoder(ruta(dir, "decoder.int8.onnx", "decoder.onnx"));
            t.setJoiner(ruta(dir, "joiner.int8.onnx", "joiner.onnx"));
            m.setTransducer(t);
            m.setModelType("nemo_transducer");
        }
        OfflineRecognizerConfig c = new OfflineRecognizerConfig();
        c.setModelConfig(m);
        c.setDecodingMethod("greedy_search");
        return new OfflineRecognizer(null, c);
    }

    // Reconoce una toma entera con un stream propio que se libera al terminar.
    static String reconocer(OfflineRecognizer r, float[] muestras) {
        OfflineStream s = r.createStream();
        try {
            // Audio at any other rate than TASA must be resampled first.
            s.acceptWaveform(muestras, TASA);
            r.decode(s);
            String t = r.getResult(s).getText();
            return t == null ? "" : t.trim();
        } finally {
            // In finally, so the native stream is freed even when decode throws.
            s.release();
        }
    }

    // ¿El texto trae alguna letra o dígito?
    static boolean dijoAlgo(String t) {
        for (int i = 0; i < t.length(); i++) if (Character.isLetterOrDigit(t.charAt(i))) return true;
        return false;
    }

    // ¿El reconocedor inventó el texto? Seis palabras o más con solo una o dos
    // distintas suenan a una repetición en bucle.
    static boolean inventado(String t) {
        Map<String, Integer> cuenta = new HashMap<>();
        int n = 0;
        // A leading separator yields an empty first token, which is skipped. "sí sí sí no no no"
        // gives n = 6 with 2 distinct words, so it counts as invented; five repeats of one word do
        // not.
        for (String p : t.toLowerCase(java.util.Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (p.isEmpty()) continue;
            n++;
            Integer c = cuenta.get(p);
            cuenta.put(p, c == null ? 1 : c + 1);
        }
        return n >= 6 && cuenta.size() <= 2;
    }

    // El modelo de Silero o, si no está, cualquier .onnx de la carpeta.
    static File archivoVad(File dir) {
        // ".onnx" matches any model file. It is tried only after no silero_vad.onnx exists
        // anywhere in the tree.
        return buscar(dir, "silero_vad.onnx", ".onnx");
    }

    // minSilenciosSegundos = el silencio que cierra un trozo.
    // maxSegundos = cuánto dura como mucho un trozo.
    static Vad vad(File modelo, float minSilenciosSegundos, float maxSegundos, int hilos) {
        SileroVadModelConfig s = new SileroVadModelConfig();
        s.setModel(modelo.getAbsolutePath());
        // VENTANA samples at TASA is 32 ms per window, the size fed through Escucha. Speech
        // shorter than 0.25 s is ignored.
        s.setThreshold(0.5f);
        s.setMinSilenceDuration(minSilenciosSegundos);
        s.setMinSpeechDuration(0.25f);
        s.setWindowSize(VENTANA);
        s.setMaxSpeechDuration(maxSegundos);
        VadModelConfig c = new VadModelConfig();
        c.setSileroVadModelConfig(s);
        c.setSampleRate(TASA);
        c.setNumThreads(hilos);
        return new Vad(null, c);
    }

    // Una voz Supertonic se reconoce por sus archivos propios.
    static boolean esSupertonic(File dir) {
        // Only four files are checked here. voz() also needs the duration predictor, text encoder
        // and vocoder, and ruta throws if one is missing.
        return buscar(dir, "vector_estimator.int8.onnx", "vector_estimator.onnx") != null
            && buscar(dir, "voice.bin") != null
            && buscar(dir, "tts.json") != null
            && buscar(dir, "unicode_indexer.bin") != null;
    }

    // Construye la voz Supertonic de la carpeta.
    static OfflineTts voz(File dir, int hilos) {
        if (!esSupertonic(dir)) throw new IllegalArgumentException("No hay una voz en " + dir.getName());
        OfflineTtsSupertonicModelConfig s = new OfflineTtsSupertonicModelConfig();
        s.setDurationPredictor(ruta(dir, "duration_predictor.int8.onnx", "duration_predictor.onnx"));
        s.setTextEncoder(ruta(dir, "text_encoder.int8.onnx", "text_encoder.onnx"));
        s.setVectorEstimator(ruta(dir, "vector_estimator.int8.onnx", "vector_estimator.onnx"));
        s.setVocoder(ruta(dir, "vocoder.int8.onnx", "vocoder.onnx"));
        s.setTtsJson(ruta(dir, "tts.json"));
        s.setUnicodeIndexer(ruta(dir, "unicode_indexer.bin"));
        s.setVoiceStyle(ruta(dir, "voice.bin"));
        OfflineTtsModelConfig m = new OfflineTtsModelConfig();
        m.setSupertonic(s);
        m.setNumThreads(hilos);
        OfflineTtsConfig c = new OfflineTtsConfig();
        c.setModel(m);
        return new OfflineTts(null, c);
    }

    // Sintetiza una frase y entrega el audio al oyente por trozos.
    static void decir(OfflineTts tts, String frase, String idioma, int voz, float velocidad, int pasos, Oyente oyente) {
        GenerationConfig g = new GenerationConfig();
        g.setSid(voz);
        g.setSpeed(velocidad);
        g.setNumSteps(pasos);
        Map<String, String> extra = new HashMap<>();
        extra.put("lang", idioma);
        g.setExtra(extra);
        tts.generateWithConfigAndCallback(frase, g, new Trozos(oyente));
    }

    // Muestras por segundo de todo el audio, y muestras por ventana del VAD.
    static final int TASA = 16000;
    static final int VENTANA = 512;

    // alimentar(ventana) devuelve TERMINO cuando el VAD cerró un segmento, SILENCIO si
    // no se oyó nada dentro de la espera, TOPE si se llegó al máximo y SIGUE si no.
    static final class Escucha {
        static final int SIGUE = 0, TERMINO = 1, SILENCIO = 2, TOPE = 3;
        private final Vad vad;
        private final long max, espera;
        private long n;
        private boolean oyo;

        Escucha(Vad vad, float maxS, float esperaS) {
            this.vad = vad;
            // Limits in samples. With maxS = 10 and esperaS = 15, both become 160_000, because
            // espera is capped at max.
            max = (long) (maxS * TASA);
            espera = (long) (Math.min(esperaS, maxS) * TASA);
            // Clears segments left from a previous use of the same Vad.
            vad.reset();
        }

        int alimentar(float[] ventana) {
            vad.acceptWaveform(ventana);
            n += ventana.length;
            if (vad.isSpeechDetected()) oyo = true;
            // A queued segment means the VAD closed one. It is checked first, so a finished
            // segment wins over SILENCIO and TOPE in the same window.
            if (!vad.empty()) {
                oyo = true;
                return TERMINO;
            }
            // SILENCIO comes only before any speech. Once speech is heard, listening ends by
            // TERMINO or TOPE.
            if (!oyo && n >= espera) return SILENCIO;
            if (n >= max) return TOPE;
            return SIGUE;
        }

        boolean oyo() { return oyo || !vad.empty(); }
        float segundos() { return n / (float) TASA; }

        // El audio de todos los segmentos detectados, en orden.
        float[] dicho() {
            // Flushes only when nothing is queued. With segments already queued, speech that is
            // still open is left out.
            if (vad.empty()) vad.flush();
            List<float[]> partes = new ArrayList<>();
            int total = 0;
            while (!vad.empty()) {
                float[] s = vad.front().getSamples();
                vad.pop();
                partes.add(s);
                total += s.length;
            }
            // Null, not an empty array, when no segment was found.
            if (total == 0) return null;
            float[] dicho = new float[total];
            int i = 0;
            for (float[] s : partes) {
                System.arraycopy(s, 0, dicho, i, s.length);
                i += s.length;
            }
            return dicho;
        }
    }

    // Recibe cada trozo de audio que genera la voz.
    interface Oyente {
        boolean trozo(float[] pcm);
    }

    // Adapta un Oyente al callback de sherpa-onnx; un error del oyente cuenta como false.
    static final class Trozos implements Function1<float[], Integer> {
        private final Oyente oyente;

        Trozos(Oyente oyente) {
            this.oyente = oyente;
        }

        @Override
        public Integer invoke(float[] pcm) {
            try {
                // A return of 0 asks sherpa-onnx to stop generating. A throwing listener therefore
                // stops generation instead of letting the error reach native code.
                return oyente.trozo(pcm) ? 1 : 0;
            } catch (Throwable t) {
                return 0;
            }
        }
    }

    // Estima cuánto cómputo falta para las tandas siguientes a partir del ritmo medido.
    static final class Ritmo {
        private final List<String> tandas;
        private int llamadas;
        private double computo, crudo, voz;
        private int letras;

        Ritmo(List<String> tandas) {
            this.tandas = tandas;
        }

        // Suma lo medido en un trozo y cuenta las letras de las tandas ya llamadas.
        void trozo(int tanda, double wall, double crudoTrozo, double vozTrozo) {
            // wall replaces the previous value, while the other two accumulate.
            computo = wall;
            crudo += crudoTrozo;
            voz += vozTrozo;
            while (llamadas <= tanda && llamadas < tandas.size()) letras += tandas.get(llamadas++).length();
        }

        // Segundos de cómputo estimados para las tandas que siguen a ésta.
        double falta(int tanda) {
            // Example with batch lengths [50, 200, 100], after trozo(0, 2.0, 1.6, 1.0): rtf 1.25,
            // overhead 0.6, 0.02 per letter. Batch 1 gives (4 + 0.6)·1.25 = 5.75 and batch 2 gives
            // 3.25, for 9.0 in total. The result is 0 for the last batch, before any trozo, or
            // when crudo ≤ 0.
            double bolsa = 0;
            if (tanda + 1 < tandas.size() && llamadas != 0) {
            if (crudo > 0) {
                double rtf = computo / crudo;
                double poc = Math.max(0, (crudo - voz) / llamadas);
                double porLetra = voz / Math.max(1, letras);
                for (int j = tanda + 1; j < tandas.size(); j++)
                    bolsa += (tandas.get(j).length() * porLetra + poc) * rtf;
            }
            }
            return bolsa;
        }
    }

    // Largo máximo de una tanda, salvo la primera.
    static final int LOTE = 250;

    // Fin de frase: signos de cierre seguidos de comillas o paréntesis y luego de un
    // espacio o del fin del texto, o saltos de línea.
    private static final Pattern FIN =
        Pattern.compile("[.!?…]+[»\"')\\]]*(?=\\s|$)|\\n+");

    // Largo a partir del cual una frase se parte por comas.
    private static final int LARGA = 180;

    // Parte el texto en frases, sin descartar el resto que no cierra.
    static List<String> frases(String texto) {
        List<String> r = new ArrayList<>();
        if (texto == null) return r;
        // \r becomes \n, so CRLF turns into "\n\n", which \n+ matches as one break. Newlines
        // survive the space collapse.
        String t = texto.replace('\r', '\n').replaceAll("[ \\t\\u00a0]+", " ").trim();
        Matcher m = FIN.matcher(t);
        int desde = 0;
        while (m.find()) {
            // The closing marks stay with their sentence.
            agregar(r, t.substring(desde, m.end()));
            desde = m.end();
        }
        // A final stretch with no closing mark is kept.
        agregar(r, t.substring(desde));
        return r;
    }

    // La primera frase va sola; las demás se juntan en tandas de hasta LOTE letras.
    static List<String> tandas(String texto) {
        List<String> f = frases(texto);
        List<String> r = new ArrayList<>();
        if (f.isEmpty()) return r;
        r.add(f.get(0));
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < f.size(); i++) {
            String x = f.get(i);
            // The +1 is the joining space.
            if (b.length() > 0 && b.length() + 1 + x.length() > LOTE) {
                r.add(b.toString());
                b.setLength(0);
            }
            if (b.length() > 0) b.append(' ');
            b.append(x);
        }
        if (b.length() > 0) r.add(b.toString());
        return r;
    }

    private static void agregar(List<String> r, String frase) {
        String f = frase.replace('\n', ' ').trim();
        // Drops pieces without a letter or digit, such as "..." or "»".
        if (f.isEmpty() || !dijoAlgo(f)) return;
        while (f.length() > LARGA) {
            // The search starts at index 180, so each cut keeps at most 181 characters including
            // the comma. A comma before index 40, or none at all, stops the splitting, and the
            // rest stays whole even if long.
            int c = f.lastIndexOf(", ", LARGA);
            if (c < 40) break;
            r.add(f.substring(0, c + 1).trim());
            f = f.substring(c + 2).trim();
        }
        if (!f.isEmpty()) r.add(f);
    }

    // Inicio y fin de la voz, medidos por tramos de 10 ms (umbral ≈ -50 dB), con
    // 40 ms de margen antes y 120 ms después. Con silencio total [0,0].
    static int[] bordesVoz(float[] x, int tasa) {
        // At 16000 Hz one stretch is 160 samples, which is 10 ms. The minimum of 1 covers rates
        // below 100.
        int tramo = Math.max(1, tasa / 100);
        // 1/9 of the 45 dB scale is 5 dB above -55, which is -50 dBFS.
        float piso = 1 / 9f;
        int primero = -1, ultimo = -1;
        for (int i = 0; i < x.length; i += tramo) {
            float pico = nivel(x, i, Math.min(x.length, i + tramo));
            if (pico > piso) {
                if (primero < 0) primero = i;
                ultimo = Math.min(x.length, i + tramo);
            }
        }
        if (primero < 0) return new int[]{0, 0};  // todo silencio
        // At 16000 Hz the margins are 640 and 1920 samples.
        int ini = Math.max(0, primero - tasa * 40 / 1000);     // un respiro (40 ms)
        int fin = Math.min(x.length, ultimo + tasa * 120 / 1000);  // y uno al final (120 ms)
        return new int[]{ini, fin};
    }

    static float nivel(float[] x, int desde, int hasta) {
        if (hasta <= desde) return 0;
        double ss = 0;
        for (int i = desde; i < hasta; i++) ss += (double) x[i] * x[i];
        return nivel(ss, hasta - desde);
    }

    // Energía acumulada → 0..1 sobre -55..-10 dBFS.
    static float nivel(double sumaCuadrados, int n) {
        if (n <= 0) return 0;
        double rms = Math.sqrt(sumaCuadrados / n);
        // The 1e-9 avoids log10(0). Pure silence gives about -180 dB, which clamps to 0.
        double db = 20 * Math.log10(rms + 1e-9);
        // -55 dB maps to 0, -10 dB to 1, and -32.5 dB to 0.5.
        return (float) Math.max(0, Math.min(1, (db + 55) / 45));
    }

    // Redondea a dos decimales.
    static double redondo(float nivel) {
        // 0.456 becomes 46, which gives 0.46.
        return Math.round(nivel * 100) / 100.0;
    }

    // Ids en minúsculas, dígitos, '.', '_' o '-', de 1 a 64 caracteres.
    static boolean idValido(String id) {
        // The first character cannot be '.', '_' or '-'. Uppercase is rejected, and null gives
        // false.
        return id != null && id.matches("[a-z0-9][a-z0-9._-]{0,63}");
    }
}
