/*
 * Runs RecolectorLila against LilaDePrueba with a fake Impresora. The fake records each print and
 * can block on a latch. The tests check that pending jobs are printed and confirmed, that a job
 * listed again is confirmed again without being reprinted, and that a failed confirmation is sent
 * again later. They also check that a blocking printer state produces a failure, that a print held
 * past its limit delays later jobs, how Lila's rejections are explained in the summary, and that
 * the token is not sent to another host. apagar stops any collector started by arrancar after each
 * test.
 */
package qz.lila;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import qz.printer.status.printer.NativePrinterStatus;

class RecolectorLilaTest {

    private static final String PENDIENTES = "/sri/impresion/pendientes";
    /**
     * This job names the printer "Caja" and asks for 2 copies. The second job in the first test
     * names neither, so the expected output shows it going to the configured "Bodega" with 1 copy.
     */
    private static final String TRABAJO_1 = "{\"id\":\"1\",\"clave\":\"A\",\"impresora\":\"Caja\",\"pdf_url\":\"/pdf/1\",\"copias\":2}";

    /** Impresora de prueba: anota cada impresión ("nombre copias trabajo pdf") y espera a {@code suelta}. */
    static class ImpresoraDePrueba implements Impresora {
        /**
         * Entries look like "Caja 2 Lila A PDF-1": printer, copies, job name, then the PDF body
         * the server returned.
         */
        final List<String> impresos = new CopyOnWriteArrayList<>();
        volatile List<NativePrinterStatus> estados = List.of();
        /**
         * With a count of 0, await returns at once. A test that sets a count of 1 holds imprimir
         * until countDown.
         */
        volatile CountDownLatch suelta = new CountDownLatch(0);

        @Override
        public String resolver(String pedida) {
            // Returning the requested name unchanged means no test job fails because its printer
            // is unknown.
            return pedida;
        }

        @Override
        public List<NativePrinterStatus> estado(String nombre) {
            return estados;
        }

        @Override
        public void imprimir(String nombre, byte[] pdf, int copias, String nombreTrabajo) throws Exception {
            impresos.add(nombre + " " + copias + " " + nombreTrabajo + " " + new String(pdf, UTF_8));
            suelta.await();
        }
    }

    private LilaDePrueba lila;
    private final ImpresoraDePrueba impresora = new ImpresoraDePrueba();
    /**
     * The same Memoria is passed to every collector a test builds, so a second collector sees the
     * first one's unfinished jobs. ultimaConsulta holds the summary that the assertions read.
     */
    private final RecolectorLila.Memoria memoria = new RecolectorLila.Memoria();

    @BeforeEach
    void encender() throws Exception {
        lila = new LilaDePrueba();
        lila.responder("/pdf/1", 200, "PDF-1");
        lila.responder("/pdf/2", 200, "PDF-2");
    }

    @AfterEach
    void apagar() {
        RecolectorLila.detenerActual();
        lila.close();
    }

    private RecolectorLila recolector(long limiteMs) {
        // The configuration gives the server URL, token "T", default printer "Bodega", interval 15
        // and machine id "equipo-1". The timeout test passes 100 ms as the limit so that a print
        // held by the latch outlasts it.
        return new RecolectorLila(new ConfiguracionLila(lila.url(), "T", "Bodega", 15, "equipo-1", "Caja · Linux"),
                impresora, memoria, limiteMs);
    }

    @Test
    void imprimeCadaPendienteEnSuImpresoraYLoConfirma() throws Exception {
        lila.pendientes(TRABAJO_1, "{\"id\":\"2\",\"clave\":\"B\",\"pdf_url\":\"/pdf/2\"}");
        recolector(5000).ciclo();

        // The expected job names are "Lila " followed by the job's clave. The assertions after
        // this check the Bearer token and the X-Sri-Equipo header on the last request.
        assertEquals(List.of("Caja 2 Lila A PDF-1", "Bodega 1 Lila B PDF-2"), impresora.impresos);
        assertEquals("Bearer T", lila.cabeceras.getFirst("Authorization"));
        assertEquals("equipo-1", lila.cabeceras.getFirst("X-Sri-Equipo"));
        assertEquals(2, lila.confirmaciones.size());
        assertTrue(lila.confirmaciones.get(0).startsWith("1 {\"estado\":\"impreso\""));
        assertTrue(lila.confirmaciones.get(1).startsWith("2 {\"estado\":\"impreso\""));
    }

    @Test
    void unTrabajoQueLilaVuelveAListarSeReconfirmaSinReimprimir() throws Exception {
        lila.pendientes(TRABAJO_1);
        RecolectorLila r = recolector(5000);
        // The second cycle gets the same list. The test expects no second print, but a second
        // confirmation with a body identical to the first.
        r.ciclo();
        r.ciclo();

        assertEquals(1, impresora.impresos.size());
        assertEquals(2, lila.confirmaciones.size());
        assertEquals(lila.confirmaciones.get(0), lila.confirmaciones.get(1));
    }

    @Test
    void unaConfirmacionFallidaSeReenviaEnElSiguienteCiclo() throws Exception {
        lila.pendientes(TRABAJO_1);
        lila.confirmacionesFallan = true;
        RecolectorLila r = recolector(5000);
        r.ciclo();
        assertTrue(lila.confirmaciones.isEmpty());
        // After the failed confirmation, the summary ends with the count of jobs not yet
        // confirmed. The next cycle gets an empty list but still sends the confirmation, so the
        // resend comes from memoria and not from Lila's list.
        assertTrue(memoria.ultimaConsulta.endsWith("1 sin confirmar a Lila"), memoria.ultimaConsulta);

        lila.confirmacionesFallan = false;
        lila.pendientes();
        r.ciclo();
        assertEquals(1, lila.confirmaciones.size());
        assertTrue(lila.confirmaciones.get(0).contains("\"impreso\""));
    }

    @Test
    void unEstadoBloqueanteDaFalloSinImprimir() throws Exception {
        lila.pendientes(TRABAJO_1);
        // PAPER_OUT makes the job fail without calling imprimir, and the failure detail shows the
        // status with its Spanish explanation.
        impresora.estados = List.of(NativePrinterStatus.PAPER_OUT);
        recolector(5000).ciclo();

        assertTrue(impresora.impresos.isEmpty());
        assertTrue(lila.confirmaciones.get(0).contains("\"fallo\""));
        assertTrue(lila.confirmaciones.get(0).contains("PAPER_OUT (sin papel)"));
    }

    @Test
    void unaImpresionFueraDePlazoEsperaYSeConfirmaCuandoLaColaLaSuelta() throws Exception {
        lila.pendientes(TRABAJO_1);
        impresora.suelta = new CountDownLatch(1);
        // The latch keeps the first print open past the 100 ms limit, so this cycle ends with job
        // 1 still held by the printer.
        recolector(100).ciclo();
        // se reinicia como lo hace arrancar: un recolector nuevo con la misma memoria
        RecolectorLila r = recolector(100);
        lila.pendientes(TRABAJO_1, "{\"id\":\"2\",\"pdf_url\":\"/pdf/2\"}");
        // The second collector shares memoria, sees job 1 still held, and does not start job 2.
        // The summary says 2 jobs are waiting for the queue to release job 1, and nothing is
        // confirmed yet.
        r.ciclo();
        assertTrue(lila.confirmaciones.isEmpty());
        assertEquals(1, impresora.impresos.size());
        assertTrue(memoria.ultimaConsulta.contains("2 esperando: la cola de impresión no suelta el trabajo 1"),
                memoria.ultimaConsulta);

        impresora.suelta.countDown();
        // After the latch is released, cycles repeat until both jobs are confirmed. Job 1's
        // confirmation is expected first, and job 2 is printed once.
        assertTrue(LilaDePrueba.esperar(() -> {
            try {
                r.ciclo();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return lila.confirmaciones.size() >= 2;
        }));
        assertEquals(2, impresora.impresos.size());
        assertTrue(lila.confirmaciones.get(0).startsWith("1 {\"estado\":\"impreso\""));
    }

    @Test
    void losRechazosDeLilaSeExplicanEnElResumen() throws Exception {
        RecolectorLila r = recolector(5000);
        // A 403 with licencia_vencida should turn into a renewal message, with the date from the
        // body rewritten in day/month/year order.
        lila.responder(PENDIENTES, 403, "{\"motivo\":\"licencia_vencida\",\"vencio\":\"2026-03-01\"}");
        r.ciclo();
        assertTrue(memoria.ultimaConsulta.endsWith(" — El token de la impresora venció el 01/03/2026. "
                + "Pídele a tu proveedor que lo renueve."), memoria.ultimaConsulta);

        lila.responder(PENDIENTES, 401, "");
        r.ciclo();
        assertTrue(memoria.ultimaConsulta.endsWith("GET /sri/impresion/pendientes → 401: "
                + "Lila rechazó el token (¿lo regeneraron en la consola?)"), memoria.ultimaConsulta);
    }

    @Test
    void elTokenNoSaleDelServidorDeLila() throws Exception {
        // pdf_url points to another host. The job fails without printing, and the JSON detail
        // shows that host with its slashes escaped as \/.
        lila.pendientes("{\"id\":\"1\",\"pdf_url\":\"http://otro.example/1.pdf\"}");
        RecolectorLila r = recolector(5000);
        r.ciclo();
        assertTrue(impresora.impresos.isEmpty());
        assertTrue(lila.confirmaciones.get(0).contains("se negó a mandar el token a otro servidor: http:\\/\\/otro.example"),
                lila.confirmaciones.get(0));

        // A 302 to a path on the same server is not followed: the summary shows "→ 302" and /otra
        // is never requested.
        lila.responder(PENDIENTES, 302, lila.url() + "/otra");
        r.ciclo();
        assertTrue(memoria.ultimaConsulta.contains("→ 302"), memoria.ultimaConsulta);
        assertFalse(lila.recibidas.contains("GET /otra"));
    }

    @Test
    void elArranqueDelProgramaImprimePorLasImpresorasDelSistema() throws Exception {
        Properties prefs = new Properties();
        // With no URL or token, arrancar leaves the collector off.
        RecolectorLila.arrancar(prefs);
        assertTrue(RecolectorLila.estadoActual().startsWith("apagado"));

        lila.pendientes("{\"id\":\"arranque-1\",\"pdf_url\":\"/pdf/1\"}");
        prefs.setProperty(ConfiguracionLila.URL, lila.url());
        prefs.setProperty(ConfiguracionLila.TOKEN, "T");
        prefs.setProperty(ConfiguracionLila.IMPRESORA, "Impresora que no existe");
        // This run uses the machine's real printers. The job is expected to fail with the same
        // message ImpresoraDelSistema throws for a name it cannot find.
        RecolectorLila.arrancar(prefs);

        assertTrue(LilaDePrueba.esperar(() -> !lila.confirmaciones.isEmpty()));
        assertTrue(lila.confirmaciones.get(0).startsWith("arranque-1 {\"estado\":\"fallo\""));
        assertTrue(lila.confirmaciones.get(0).contains("\"detalle\":\"no existe la impresora «Impresora que no existe»"));
    }
}
