package com.syviro.hogar;

import static com.syviro.hogar.DespertadorServicio.conocidas;
import static com.syviro.hogar.DespertadorServicio.distancia;
import static com.syviro.hogar.DespertadorServicio.frasesGramatica;
import static com.syviro.hogar.DespertadorServicio.gramatica;
import static com.syviro.hogar.DespertadorServicio.palabras;
import static com.syviro.hogar.DespertadorServicio.palabrasDe;
import static com.syviro.hogar.DespertadorServicio.parecida;
import static com.syviro.hogar.DespertadorServicio.senuelos;
import static com.syviro.hogar.DespertadorServicio.suena;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syviro.hogar.DespertadorServicio.Deteccion;
import com.syviro.hogar.DespertadorServicio.Guardia;
import com.syviro.hogar.DespertadorServicio.Palabra;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

// «ok casa»: el plugin Despertador llamado como lo llama la página, y las reglas del servicio
// que deciden qué cuenta como la frase (el Vosk de reemplazo no oye palabras).
@RunWith(Arranque.Corredor.class)
public class DespertadorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Arranque a = new Arranque();
    private int visto;

    @After
    public void cerrar() {
        a.cerrar();
    }

    // --- Por el puente -----------------------------------------------

    // El modelo como lo deja una bajada: la carpeta con am/final.mdl y la marca .listo.
    private static void modelo() throws Exception {
        File d = Modelos.dir(RuntimeEnvironment.getApplication(), "vosk-es");
        assertTrue(new File(d, "vosk-es/am").mkdirs());
        new File(d, "vosk-es/am/final.mdl").createNewFile();
        new File(d, ".listo").createNewFile();
    }

    private void oir(String... eventos) {
        for (String e : eventos) a.mandar("Despertador", "addListener", Arranque.json("{\"eventName\":\"" + e + "\"}"));
    }

    private JSONObject llamar(String metodo, String opciones) {
        return a.llamar("Despertador", metodo, opciones);
    }

    // prender como la página; dar contesta el pedido del micrófono (null: ya estaba dado)
    private JSONObject prender(String opciones, Boolean dar) throws Exception {
        String id = a.mandar("Despertador", "prender", Arranque.json(opciones));
        a.bombear();
        if (dar != null) a.linea(new JSONObject().put("host", "permiso").put("dar", dar));
        return a.esperar(id, 5000);
    }

    private static String codigo(JSONObject r) throws Exception {
        return r.getJSONObject("error").getString("code");
    }

    private void estado(boolean prendido, boolean pausado) throws Exception {
        JSONObject d = llamar("estado", "{}").getJSONObject("datos");
        assertEquals(prendido + "/" + pausado, d.getBoolean("prendido") + "/" + d.getBoolean("pausado"));
    }

    // Los títulos de las notificaciones que están a la vista.
    private List<String> avisos(String accion) throws Exception {
        List<String> t = new ArrayList<>();
        for (JSONObject o : a.linea(new JSONObject().put("host", "aviso").put("accion", accion))) {
            if (o.has("aviso")) t.add(o.getJSONObject("aviso").getString("titulo"));
        }
        return t;
    }

    // Espera el próximo evento con ese nombre; falla si no llega en 5 s.
    private JSONObject evento(String nombre) throws Exception {
        long fin = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < fin) {
            for (; visto < a.salida.size(); visto++) {
                JSONObject o = a.salida.get(visto);
                if (o.optString("evento").equals("Despertador." + nombre)) {
                    visto++;
                    return o.getJSONObject("datos");
                }
            }
            a.bombear();
            Arranque.dormir(10);
        }
        throw new AssertionError("no llegó " + nombre);
    }

    @Test
    public void prenderEscuchaPausaYSigue() throws Exception {
        modelo();
        oir("escuchando", "pausado");
        assertTrue(prender("{\"modelo\":\"vosk-es\",\"frases\":[\"ok casa\"],\"umbral\":0.5}", true).getBoolean("ok"));
        evento("escuchando");
        assertEquals(Arrays.asList("Esperando «ok casa»"), avisos(null));
        estado(true, false);

        // pausar contesta cuando el micrófono, que está leyendo, queda libre
        ShadowAudioRecord.setSource(new Arranque.Microfono(new short[16000]));
        assertTrue(llamar("pausar", "{}").getBoolean("ok"));
        evento("pausado");
        estado(true, true);
        llamar("seguir", "{}");
        evento("escuchando");
        estado(true, false);
    }

    @Test
    public void apagarYLaAccionDelAvisoLoParan() throws Exception {
        modelo();
        a.linea("{\"host\":\"permiso\",\"permisos\":[\"android.permission.RECORD_AUDIO\"]}");
        oir("escuchando", "apagado");
        for (boolean porAviso : new boolean[]{false, true}) {
            assertTrue(prender("{\"modelo\":\"vosk-es\"}", null).getBoolean("ok"));
            evento("escuchando");
            if (porAviso) avisos("Dejar de escuchar");
            else llamar("apagar", "{}");
            assertEquals("aviso", evento("apagado").getString("motivo"));
            estado(false, false);
            assertEquals(Collections.emptyList(), avisos(null));
        }
    }

    @Test
    public void sinPermisoOSinModeloNoPrende() throws Exception {
        assertEquals("permiso", codigo(prender("{\"modelo\":\"vosk-es\"}", false)));
        a.linea("{\"host\":\"permiso\",\"permisos\":[\"android.permission.RECORD_AUDIO\"]}");
        assertEquals("sin-modelo", codigo(prender("{\"modelo\":\"vosk-es\"}", null)));
        estado(false, false);
    }

    // --- Las reglas ----------------------------------------------------

    // Palabras como las da Vosk: "palabra conf inicio fin" cada una.
    private static List<Palabra> oido(String... ws) throws Exception {
        JSONArray r = new JSONArray();
        for (String w : ws) {
            String[] p = w.split(" ");
            r.put(new JSONObject().put("word", p[0]).put("conf", Double.parseDouble(p[1]))
                    .put("start", Double.parseDouble(p[2])).put("end", Double.parseDouble(p[3])));
        }
        return palabras(new JSONObject().put("result", r).toString(), "result");
    }

    private static final List<String[]> OK_CASA = frasesGramatica(Collections.singletonList("ok casa"), null);

    private static Set<String> set(String... ws) {
        return new HashSet<>(Arrays.asList(ws));
    }

    @Test
    public void guardiaPideSeisParcialesQuietas() {
        Guardia g = new Guardia(OK_CASA, 0.4);
        for (int i = 0; i < 5; i++) assertNull(g.alOir("okey casa"));
        // la frase se corrió de lugar: la cuenta vuelve a empezar
        for (int i = 0; i < 5; i++) assertNull(g.alOir("eh okey casa"));
        assertEquals("okey casa", g.alOir("eh okey casa"));
        assertNull(g.alOir("eh okey casa"));
        g.alOir("");
        for (int i = 0; i < 5; i++) assertNull(g.alOir("eh okey casa"));
    }

    @Test
    public void guardiaCierraConConfianzaYLargo() throws Exception {
        Guardia g = new Guardia(OK_CASA, 0.4);
        assertNull(g.alTerminar(oido("okey .9 1 1.3", "casa .55 1.3 1.8")));
        assertNull(g.alTerminar(oido("okey .9 1 1.1", "casa .9 1.1 1.25")));
        assertNull(g.alTerminar(oido("okey .9 1 2", "casa .9 2 3.6")));
        assertNull(g.alTerminar(oido("okey .9 1 1.04", "casa .9 1.04 1.5")));
        // de dos, la más cercana al final, con la confianza de su palabra más floja
        Deteccion d = g.alTerminar(oido("okey .9 1 1.3", "casa .9 1.3 1.8", "okey .8 2 2.3", "casa .7 2.3 2.8"));
        assertEquals("okey casa 0.7 2.0", d.frase + " " + d.confianza + " " + d.inicio);
        // ya respondida: el mismo audio en otro resultado no despierta de nuevo
        assertNull(g.alTerminar(oido("okey .9 2 2.3", "casa .9 2.3 2.8")));
    }

    @Test
    public void senuelosYReconocedorLibreConfirman() throws Exception {
        Guardia g = new Guardia(OK_CASA, 0.4);
        Deteccion p = new Deteccion("okey casa", 0, 1, 3.5, true);
        assertNull(g.entreSenuelos(p, oido("poca .9 1 1.3", "casa .9 1.3 1.8"), OK_CASA));
        assertNull(g.entreSenuelos(p, oido("okey .45 1 1.3", "casa .9 1.3 1.8"), OK_CASA));
        Deteccion d = g.entreSenuelos(p, oido("okey .55 1 1.3", "casa .9 1.3 1.8"), OK_CASA);
        assertEquals("okey casa 0.55 3.5 true", d.frase + " " + d.confianza + " " + d.fin + " " + d.adelantada);
        // el libre se lee suelto (parecida), sobre el umbral
        assertEquals(0.5, g.confirmar(p, oido("ok .5 1 1.3", "caza .9 1.3 1.8")).confianza, 0);
        assertNull(g.confirmar(p, oido("ok .35 1 1.3", "casa .9 1.3 1.8")));
        assertNull(g.confirmar(p, oido("poca .9 1 1.3", "casa .9 1.3 1.8")));
    }

    @Test
    public void frasesYGramatica() {
        List<String> dichas = Arrays.asList("O.K. Casa!", "okay  casa", "", "uno dos tres cuatro cinco seis siete", "hola mundo");
        assertEquals("[\"okey casa\", \"hola mundo\", \"[unk]\"]", gramatica(frasesGramatica(dichas, null)));
        // con vocabulario: el «ok» que el modelo sabe, y fuera la frase con palabras que no sabe
        assertEquals("[\"ok casa\", \"[unk]\"]", gramatica(frasesGramatica(dichas, set("ok", "casa", "hola"))));
        assertEquals("[\"di\\\"jo\\\\ ab\", \"[unk]\"]",
                gramatica(Collections.singletonList(new String[]{"di\"jo\\", "a\u0001b"})));
    }

    @Test
    public void suenaParecidaYDistancia() {
        assertEquals("kasa kasa labe pero oi kiçe", String.join(" ", suena("casa"), suena("caza"),
                suena("llave"), suena("perro"), suena("hoy"), suena("quiché")));
        assertTrue(parecida("casas", "casa") && parecida("casa", "casas") && parecida("oquei", "okey")
                && parecida("vaca", "baca"));
        assertTrue(!parecida("okeh", "ok") && !parecida("poca", "okey") && !parecida("cosa", "casa"));
        assertEquals("1 3 0 4", distancia("kasa", "kosa") + " " + distancia("", "abc")
                + " " + distancia("abc", "abc") + " " + distancia("okei", "kasa"));
    }

    // Un Gr.fst de OpenFst (little-endian): cabecera, y la tabla de entrada si la trae.
    private File fst(boolean tabla, String... palabras) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(2125659606).putInt(0).putInt(0).putInt(2).putInt(tabla ? 1 : 0).put(new byte[32]);
        b.putInt(2125658996).putInt(0).putLong(palabras.length).putLong(palabras.length);
        for (int i = 0; i < palabras.length; i++) {
            byte[] w = palabras[i].getBytes(StandardCharsets.UTF_8);
            b.putInt(w.length).put(w).putLong(i);
        }
        return grafo("Gr.fst", Arrays.copyOf(b.array(), b.position()));
    }

    private File grafo(String nombre, byte[] datos) throws Exception {
        File d = tmp.newFolder();
        new File(d, "graph").mkdir();
        Files.write(new File(d, "graph/" + nombre).toPath(), datos);
        return d;
    }

    @Test
    public void vocabularioDeWordsTxtYDeGrFst() throws Exception {
        File d = grafo("words.txt", "<eps> 0\nokey 1\ncasa\ncosa 3\nmasa 4\ncaza 5\npoca 6\no 7\nokeycasa 8\n"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(set("okey", "casa"), conocidas(d, palabrasDe(Collections.singletonList("ok casa"))));
        // señuelos: a un cambio de «casa» y los fijos de «okey»; no lo que suena igual a la frase
        assertEquals("[\"okey casa\", \"cosa\", \"masa\", \"o\", \"poca\", \"[unk]\"]", senuelos(d, OK_CASA).gramatica());

        File g = fst(true, "<eps>", "okey", "casa", "cosa");
        assertEquals(set("okey", "casa"), conocidas(g, set("okey", "casa", "hola")));
        assertEquals(Collections.singletonList("cosa"), senuelos(g, OK_CASA).malas);
        // sin tabla no se sabe: ni filtro ni señuelos
        File sin = fst(false);
        assertNull(conocidas(sin, set("okey")));
        assertNull(senuelos(sin, OK_CASA));
    }
}
