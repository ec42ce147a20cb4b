package com.syviro.hogar;

import static com.syviro.hogar.DespertadorServicio.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

// «ok casa»: el plugin por el puente, y las reglas del servicio sobre JSON de Vosk.
@RunWith(Arranque.Corredor.class)
public class DespertadorTest {
    private final Arranque a = new Arranque();
    private int visto;

    @After
    public void cerrar() {
        a.cerrar();
    }

    // Un modelo bajado, el micrófono dado y la página oyendo eventos.
    private void preparar() throws Exception {
        File d = Modelos.dir(RuntimeEnvironment.getApplication(), "vosk-es");
        new File(d, "am").mkdirs();
        new File(d, "am/final.mdl").createNewFile();
        new File(d, ".listo").createNewFile();
        a.linea("{'host':'permiso','permisos':['android.permission.RECORD_AUDIO']}");
        for (String e : new String[]{"escuchando", "pausado", "apagado"}) {
            a.mandar("Despertador", "addListener", new JSONObject().put("eventName", e));
        }
    }

    private void estado(boolean prendido, boolean pausado) throws Exception {
        JSONObject d = a.llamar("Despertador", "estado", "{}").getJSONObject("datos");
        assertEquals(prendido + "/" + pausado, d.getBoolean("prendido") + "/" + d.getBoolean("pausado"));
    }

    // Espera el próximo evento con ese nombre, hasta 5 s.
    private JSONObject evento(String nombre) {
        for (int n = 0; n < 500; n++, a.bombear(), Arranque.dormir(10)) {
            while (visto < a.salida.size()) {
                JSONObject o = a.salida.get(visto++);
                if (o.optString("evento").equals("Despertador." + nombre)) return o.optJSONObject("datos");
            }
        }
        throw new AssertionError("no llegó " + nombre);
    }

    @Test
    public void prenderEscuchaPausaYSigue() throws Exception {
        preparar();
        a.llamar("Despertador", "prender", "{'modelo':'vosk-es','frases':['ok casa']}");
        evento("escuchando");
        assertTrue(a.linea("{'host':'aviso'}").toString().contains("Esperando «ok casa»"));

        // con el micrófono leyendo, pausar contesta cuando queda libre
        ShadowAudioRecord.setSource(new Arranque.Microfono(new short[16000]));
        assertTrue(a.llamar("Despertador", "pausar", "{}").getBoolean("ok"));
        evento("pausado");
        estado(true, true);
        a.llamar("Despertador", "seguir", "{}");
        evento("escuchando");
        estado(true, false);
    }

    @Test
    public void apagarYLaAccionDelAvisoLoParan() throws Exception {
        preparar();
        for (String orden : new String[]{"{'plugin':'Despertador','metodo':'apagar'}",
                "{'host':'aviso','accion':'Dejar de escuchar'}"}) {
            a.llamar("Despertador", "prender", "{'modelo':'vosk-es'}");
            evento("escuchando");
            a.linea(orden);
            assertEquals("aviso", evento("apagado").getString("motivo"));
            estado(false, false);
            assertEquals("[]", a.linea("{'host':'aviso'}").toString());
        }
    }

    @Test
    public void sinPermisoOSinModeloNoPrende() throws Exception {
        // micrófono negado; dado, pero sin el modelo
        for (String codigo : new String[]{"permiso", "sin-modelo"}) {
            String id = a.mandar("Despertador", "prender", Arranque.json("{'modelo':'vosk-es'}"));
            a.bombear();
            a.linea(new JSONObject().put("host", "permiso").put("dar", codigo.equals("sin-modelo")));
            assertEquals(codigo, a.esperar(id, 5000).getJSONObject("error").getString("code"));
        }
    }

    // El JSON de Vosk con estas palabras, de a cuatro: "palabra conf inicio fin".
    private static List<Palabra> oido(String ws) {
        String j = ws.replaceAll("(\\S+) (\\S+) (\\S+) (\\S+) ?", ",{'word':'$1','conf':$2,'start':$3,'end':$4}");
        return palabras("{'result':[" + j.substring(1) + "]}", "result");
    }

    @Test
    public void guardia() {
        List<String[]> ok = frasesGramatica(Arrays.asList("ok casa"), null);
        Guardia g = new Guardia(ok, 0.4);
        // seis parciales con la frase quieta; si falta o se corre, se vuelve a contar
        for (String parcial : new String[]{"okey casa", "", "okey casa", "eh okey casa"}) {
            for (int i = 0; i < 5; i++) assertNull(g.alOir(parcial));
        }
        assertEquals("okey casa", g.alOir("eh okey casa"));
        assertNull(g.alOir("eh okey casa"));

        // cerrados: cada una falla en confianza, largo de la frase (0.30 a 2.5 s) o de una palabra
        assertNull(g.alTerminar(oido("okey .9 1 1.3 casa .55 1.3 1.8 okey .9 2 2.1 casa .9 2.1 2.25 "
                + "okey .9 3 4 casa .9 4 5.6 okey .9 6 6.04 casa .9 6.04 6.5")));
        // de dos, la más tardía, con la confianza de su palabra más floja; y no dos veces
        Deteccion d = g.alTerminar(oido("okey .9 1 1.3 casa .9 1.3 1.8 okey .8 2 2.3 casa .7 2.3 2.8"));
        assertEquals("okey casa 0.7 2.0", d.frase + " " + d.confianza + " " + d.inicio);
        assertNull(g.alTerminar(oido("okey .9 2 2.3 casa .9 2.3 2.8")));

        // al confirmar, ni un señuelo ni la frase bajo 0.50 (bajo el umbral en el libre, con parecida)
        Deteccion p = new Deteccion("okey casa", 0, 1, 3.5, true);
        d = g.entreSenuelos(p, oido("poca .9 0 0 casa .9 0 0 okey .45 0 0 casa .9 0 0 okey .55 0 0 casa .9 0 0"), ok);
        assertEquals("okey casa 0.55 3.5", d.frase + " " + d.confianza + " " + d.fin);
        assertEquals(0.5, g.confirmar(p, oido("ok .35 0 0 casa .9 0 0 ok .5 0 0 caza .9 0 0")).confianza, 0);
    }

    @Test
    public void frasesVocabularioYSenuelos() throws Exception {
        List<String> dichas = Arrays.asList("O.K. Casa!", "okay  casa", "", "a b c d e f g", "hola mundo");
        assertEquals("[\"okey casa\", \"hola mundo\", \"[unk]\"]", gramatica(frasesGramatica(dichas, null)));

        // con words.txt: el «ok» que el modelo sabe, y fuera la frase con palabras que no sabe
        File d = RuntimeEnvironment.getApplication().getCacheDir();
        File txt = new File(d, "graph/words.txt");
        txt.getParentFile().mkdirs();
        Files.write(txt.toPath(), "<eps> 0\nokay 1\ncasa\ncosa 3\ncaza 4\npoca 5\nhola 6\n".getBytes());
        List<String[]> buenas = frasesGramatica(dichas, conocidas(d, palabrasDe(dichas)));
        // señuelos: a un cambio de «casa» y los fijos de «ok»
        assertEquals("[\"okay casa\", \"cosa\", \"poca\", \"[unk]\"]", senuelos(d, buenas).gramatica());

        // sin words.txt, el Gr.fst de OpenFst (little-endian): cabecera y tabla de entrada
        txt.delete();
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(2125659606).putInt(0).putInt(0).putInt(2).putInt(1).put(new byte[32]);
        b.putInt(2125658996).putInt(0).putLong(0).putLong(3);
        for (String w : new String[]{"okey", "casa", "cosa"}) b.putInt(w.length()).put(w.getBytes()).putLong(0);
        Files.write(new File(d, "graph/Gr.fst").toPath(), b.array());
        buenas = frasesGramatica(dichas, conocidas(d, palabrasDe(dichas)));
        assertEquals("[\"okey casa\", \"cosa\", \"[unk]\"]", senuelos(d, buenas).gramatica());

        // cómo suena una palabra (señuelos) y cuándo se parece a otra (el libre)
        assertEquals("kiçe labe pero oi", suena("quiché llave perro hoy"));
        assertTrue(parecida("casas", "casa") && parecida("casa", "casas") && !parecida("okeh", "ok")
                && !parecida("cosa", "casa"));
        assertEquals("3 4", distancia("", "abc") + " " + distancia("okei", "kasa"));
    }
}
