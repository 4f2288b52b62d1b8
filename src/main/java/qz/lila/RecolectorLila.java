package qz.lila;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import qz.printer.status.printer.NativePrinterStatus;

/**
 * Hilo de fondo que consulta a Lila cada {@code lila.intervalo_s} segundos y manda a la impresora los
 * trabajos pendientes. Se arranca con {@code arrancar(...)} y se apaga con {@code detenerActual()}.
 *
 * <p>Por cada pendiente: impresora del trabajo o, si no la trae, la configurada (o la predeterminada
 * del sistema) → si no está en un estado bloqueante, se descarga el PDF → se imprime con las copias
 * pedidas → se confirma a Lila como impreso o fallo, con el detalle. Lo mandado a la impresora se
 * recuerda en memoria y, si Lila lo sigue listando, se le repite la confirmación en vez de
 * reimprimirlo. Las confirmaciones que no se pudieron asentar se reintentan al empezar el siguiente
 * ciclo, antes de consultar lo nuevo, y sólo se olvidan cuando Lila las acepta.</p>
 *
 * <p>Cada impresión corre en un hilo aparte con un plazo. Si la cola de impresión no suelta el
 * trabajo a tiempo, el trabajo queda marcado como trabado: se sigue consultando y confirmando, pero
 * no se manda nada más a la impresora hasta que lo suelte (ver {@code colaTrabada()}). El trabajo
 * trabado nunca se cancela. El resumen de cada ciclo queda en {@code ultimaConsulta}.</p>
 */
public class RecolectorLila {

    private static final Logger log = LogManager.getLogger(RecolectorLila.class);

    public static final String IMPRESO = "impreso";
    public static final String FALLO = "fallo";

    /**
     * Estados de la impresora que impiden imprimir (apagada, desconectada, sin papel, tapa
     * abierta…): ante cualquiera no se manda el trabajo a la cola.
     */
    static final EnumSet<NativePrinterStatus> BLOQUEAN = EnumSet.of(NativePrinterStatus.OFFLINE,
            NativePrinterStatus.NOT_AVAILABLE, NativePrinterStatus.PAPER_OUT, NativePrinterStatus.PAPER_JAM,
            NativePrinterStatus.NO_TONER, NativePrinterStatus.DOOR_OPEN, NativePrinterStatus.ERROR,
            NativePrinterStatus.PAUSED, NativePrinterStatus.PENDING_DELETION);

    /** Tope del texto de error que se reporta a Lila (detalles largos se recortan). */
    private static final int LARGO_DETALLE = 300;

    /**
     * Plazo para que la cola de impresión suelte un trabajo. Pasado el plazo el trabajo queda como
     * trabado y su desenlace se confirma a Lila cuando la cola lo suelte.
     */
    public static final int LIMITE_IMPRESION_S = 180;

    /** Formato de fecha-hora del resumen de cada consulta. */
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Memoria del recolector a nivel de proceso: sobrevive a que el recolector se detenga y se
     * vuelva a crear en cada {@code arrancar}, para no reimprimir lo ya mandado ni mandar nada más
     * a una cola de impresión trabada.
     */
    public static class Memoria {
        /** Lo ya mandado a la impresora: id de trabajo → resultado. No vuelve a imprimirse. */
        final Map<String, Resultado> entregados = new ConcurrentHashMap<>();
        /** Resultados aún sin confirmar a Lila, en orden de entrega. */
        final Map<String, Resultado> porConfirmar = new LinkedHashMap<>();
        /** Fecha-hora de la última consulta y su resultado. Volátil: se lee desde otros hilos. */
        volatile String ultimaConsulta = "todavía no consulta";
        /** Impresión que no se resolvió dentro del plazo, si la hay. */
        Future<Resultado> trabado;
        String trabadoId;
        String trabadoDesde;
    }

    /** Resultado de imprimir un trabajo, listo para confirmarse a Lila. */
    static class Resultado {
        final String estado;
        final String detalle;

        Resultado(String estado, String detalle) {
            this.estado = estado;
            this.detalle = detalle;
        }
    }

    /** Memoria del proceso, compartida por los recolectores que se van creando. */
    private static final Memoria MEMORIA_DEL_PROCESO = new Memoria();

    /** El recolector encendido (null si está apagado). {@code arrancar} reemplaza al anterior. */
    private static RecolectorLila actual;

    private final ConfiguracionLila config;
    private final ClienteLila cliente;
    private final Impresora impresora;
    private final Memoria memoria;
    private final long limiteImpresionMs;

    /** Reloj del ciclo: un solo hilo demonio, se apaga con el recolector. */
    private ScheduledExecutorService reloj;

    /**
     * Hilos de impresión, aparte del ciclo: {@code impresora.imprimir} puede quedarse esperando a la
     * cola de impresión y no debe frenar las consultas ni las confirmaciones.
     */
    private final ExecutorService impresiones = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "recolector-lila-impresion");
        t.setDaemon(true);
        return t;
    });

    public RecolectorLila(ConfiguracionLila config, Impresora impresora, Memoria memoria) {
        // 180 s becomes 180000 ms.
        this(config, impresora, memoria, TimeUnit.SECONDS.toMillis(LIMITE_IMPRESION_S));
    }

    /** El plazo de la impresión, aparte para poder probarse en milisegundos. */
    RecolectorLila(ConfiguracionLila config, Impresora impresora, Memoria memoria, long limiteImpresionMs) {
        this.config = config;
        this.cliente = new ClienteLila(config.getUrl(), config.getToken(),
                config.getEquipoId(), config.getEquipoNombre());
        this.impresora = impresora;
        this.memoria = memoria;
        this.limiteImpresionMs = limiteImpresionMs;
    }

    /**
     * Punto único de encendido. Detiene el recolector anterior, registra el aviso de zona horaria si
     * lo hay, asegura el ID de equipo en la primera fuente y arranca el recolector si la
     * configuración trae URL y token; si no, sólo lo registra.
     */
    public static synchronized void arrancar(Properties... fuentes) {
        // Stopped before reading the configuration, so even when the new configuration is
        // inactive, no earlier collector keeps running.
        detenerActual(); // la memoria de lo mandado se comparte: nunca dos recolectores a la vez
        String zona = HoraLocal.tomarAviso();
        if (zona != null) {
            log.warn("Lila: {}", zona);
        }
        if (fuentes != null && fuentes.length > 0) {
            // The team ID is ensured only in the first source, and only when at least one source
            // is given.
            ConfiguracionLila.asegurarEquipo(fuentes[0]);
        }
        ConfiguracionLila config = ConfiguracionLila.leer(fuentes);
        if (!config.activa()) {
            log.info("Lila: recolector apagado (falta {} o {})", ConfiguracionLila.URL, ConfiguracionLila.TOKEN);
            MEMORIA_DEL_PROCESO.ultimaConsulta = "apagado: falta la dirección o el token";
            return;
        }
        try {
            // All collectors share the same process memory, so a restart keeps what was already
            // sent and what is still unconfirmed.
            actual = new RecolectorLila(config, new ImpresoraDelSistema(), MEMORIA_DEL_PROCESO);
            actual.iniciar();
        } catch (RuntimeException e) {
            // un fallo al arrancar no tumba QZ, sólo se informa
            log.error("Lila: no se pudo arrancar el recolector ({})", e.getMessage());
            MEMORIA_DEL_PROCESO.ultimaConsulta = "no arrancó: " + e.getMessage();
            actual = null;
        }
    }

    /** Apaga el recolector encendido, si lo hay. */
    public static synchronized void detenerActual() {
        if (actual != null) {
            actual.detener();
            actual = null;
        }
    }

    /** La última consulta y su resultado, en una línea legible. */
    public static String estadoActual() {
        return MEMORIA_DEL_PROCESO.ultimaConsulta;
    }

    /** Arranca recolectando: primera consulta a los 2 s y luego cada intervalo. */
    public void iniciar() {
        log.info("Lila: recolector encendido ({})", config);
        reloj = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "recolector-lila");
            t.setDaemon(true); // no debe impedir que QZ se cierre
            return t;
        });
        // Fixed delay is counted from the end of the previous cycle, so cycles never overlap. A
        // cycle held up to the print timeout pushes the next one back by that much.
        reloj.scheduleWithFixedDelay(this::cicloSeguro, 2, config.getIntervaloS(), TimeUnit.SECONDS);
    }

    /** Detiene el reloj del ciclo. */
    public void detener() {
        if (reloj != null) {
            // shutdown lets a running cycle finish but schedules no more. The printing pool is
            // left untouched, so a stuck job keeps its thread.
            reloj.shutdown();
            log.info("Lila: recolector detenido");
        }
    }

    /**
     * Un ciclo no debe matar al scheduler: cualquier {@code Throwable} se registra y se espera al
     * siguiente ciclo.
     */
    private void cicloSeguro() {
        try {
            ciclo();
        } catch (Throwable t) {
            // Logging or building the summary can itself fail. Letting any Throwable escape would
            // cancel every future run of the scheduler.
            try {
                log.error("Lila: el ciclo falló sin control; se reintenta en el siguiente", t);
                memoria.ultimaConsulta = ahora() + " — error: " + t;
            } catch (Throwable e) {
                // ni siquiera se pudo registrar: se deja pasar para no cancelar el scheduler
            }
        }
    }

    /**
     * Una consulta y el procesado de lo que llegó. Público y síncrono para las pruebas: consulta,
     * imprime o falla y confirma cada trabajo, tolerando la caída de red (se reintenta en el
     * siguiente ciclo).
     */
    public void ciclo() throws InterruptedException {
        // Everything runs under the shared memory's lock: porConfirmar is a plain LinkedHashMap,
        // and ciclo is public, so two callers could otherwise iterate and modify it at once.
        // entregados is concurrent because procesar writes it from the printing thread, outside
        // this lock.
        synchronized (memoria) {
        // primero lo que quedó sin confirmar de ciclos anteriores
        reintentarConfirmaciones();

        List<TrabajoLila> trabajos;
        try {
            trabajos = cliente.pendientes();
        } catch (ClienteLila.ErrorLila e) {
            log.warn("Lila: rechazó la consulta ({}); se reintenta en {} s", e.getMessage(), config.getIntervaloS());
            memoria.ultimaConsulta = ahora() + " — " + e.getMessage();
            return;
        } catch (IOException e) {
            log.warn("Lila: sin respuesta de {} ({}); se reintenta en {} s", config.getUrl(), e.getMessage(), config.getIntervaloS());
            memoria.ultimaConsulta = ahora() + " — sin conexión: " + e.getMessage();
            return;
        }

        int impresos = 0;
        int fallidos = 0;
        int esperando = 0; // trabajos que no se mandaron porque la cola de impresión sigue trabada
        String esperaA = null; // el trabajo trabado por el que esperaron
        String trabadoAqui = null; // el que se trabó en este ciclo, mientras la cola no lo suelte
        for (TrabajoLila t : trabajos) {
            if (t.getId() == null) {
                log.warn("Lila: trabajo sin id (clave {}), se ignora", t.getClave());
                continue;
            }
            // Checked before every job, not once per cycle, so when the stuck job is released
            // mid-loop the remaining jobs go out in the same cycle. It also comes before the
            // entregados lookup, so while the queue is stuck even relisted jobs only count as
            // waiting.
            if (colaTrabada()) {
                esperando++;
                esperaA = memoria.trabadoId;
                continue;
            }
            if (trabadoAqui != null) { // la cola soltó en este mismo ciclo el que se trabó en él
                esperando--;
                if (IMPRESO.equals(memoria.entregados.get(trabadoAqui).estado)) {
                    impresos++;
                } else {
                    fallidos++;
                }
                trabadoAqui = null;
            }
            Resultado previo = memoria.entregados.get(t.getId());
            if (previo != null) {
                // ya se mandó a la impresora y sigue en la lista: se repite la confirmación, no la impresión
                if (!memoria.porConfirmar.containsKey(t.getId())) {
                    log.warn("Lila: el trabajo {} (clave {}) ya se mandó a la impresora y Lila lo sigue listando; "
                                    + "se repite la confirmación «{}» sin reimprimir",
                            t.getId(), t.getClave(), previo.estado);
                    memoria.porConfirmar.put(t.getId(), previo);
                }
                continue;
            }
            Resultado r = procesarConLimite(t);
            // The job is already in entregados but not in porConfirmar, so nothing is confirmed to
            // Lila until the queue releases it.
            if (r == null) { // la cola no lo soltó dentro del plazo
                esperando++;
                trabadoAqui = t.getId();
                continue;
            }
            if (IMPRESO.equals(r.estado)) {
                impresos++;
            } else {
                fallidos++;
            }
            memoria.porConfirmar.put(t.getId(), r);

            // se confirma tras cada trabajo para no dejar lo ya impreso sin reportar
            reintentarConfirmaciones();
        }
        // Confirms what colaTrabada or the relisted jobs added without a later per-job pass. It
        // also handles the case where no job was processed at all.
        reintentarConfirmaciones();
        // The waiting note names the stuck job and the time it was marked stuck, or the one the
        // queue released during this cycle. The last part counts confirmations that will be
        // retried next cycle.
        memoria.ultimaConsulta = String.format("%s — %d pendiente(s): %d impreso(s), %d fallo(s)%s%s",
                ahora(), trabajos.size(), impresos, fallidos,
                esperando == 0 ? "" : "; " + esperando + " esperando: la cola de impresión " + (memoria.trabado != null
                        ? "no suelta el trabajo " + memoria.trabadoId + " desde las " + memoria.trabadoDesde
                        : "soltó a media consulta el trabajo " + esperaA),
                memoria.porConfirmar.isEmpty() ? "" : "; " + memoria.porConfirmar.size() + " sin confirmar a Lila");
        } // synchronized (memoria)
    }

    /**
     * ¿Sigue la cola ocupada con el trabajo trabado? En cuanto lo suelta, su desenlace se guarda y
     * queda listo para confirmar (nunca se reimprime), y el ciclo puede seguir mandando trabajos.
     */
    private boolean colaTrabada() {
        if (memoria.trabado == null) {
            return false;
        }
        if (!memoria.trabado.isDone()) {
            return true;
        }
        Resultado r;
        try {
            // isDone() was true, so get() does not block. Catching Throwable also covers an
            // ExecutionException from procesar and a cancellation.
            r = memoria.trabado.get();
        } catch (Throwable e) {
            r = new Resultado(FALLO, recortar("la impresión falló: " + causa(e)));
        }
        log.info("Lila: la cola soltó el trabajo {} → {}", memoria.trabadoId, r.estado);
        // The outcome is stored in both maps, so it is confirmed but never printed again.
        memoria.entregados.put(memoria.trabadoId, r);
        memoria.porConfirmar.put(memoria.trabadoId, r);
        memoria.trabado = null;
        memoria.trabadoId = null;
        return false;
    }

    /**
     * {@link #procesar} fuera del hilo del ciclo, con el plazo {@code limiteImpresionMs}: si no se
     * resuelve a tiempo el trabajo sigue en su hilo y queda guardado en {@link Memoria#trabado}; su
     * desenlace se confirma cuando la cola lo suelte. {@code null} = todavía no se resolvió.
     */
    private Resultado procesarConLimite(TrabajoLila t) throws InterruptedException {
        Future<Resultado> f;
        try {
            f = impresiones.submit(() -> procesar(t));
        } catch (RejectedExecutionException e) {
            // The pool refused the task, so the job was never sent to the printer and is reported
            // as a failure.
            return fallo(t, "el recolector se está deteniendo");
        }
        try {
            // On timeout the future is not cancelled: the printing thread keeps running and its
            // result is collected later by colaTrabada. An InterruptedException propagates out of
            // ciclo and is caught by cicloSeguro.
            return f.get(limiteImpresionMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            log.error("Lila: el trabajo {} (clave {}) lleva más de {} s en la cola de impresión; se sigue "
                            + "consultando y no se le manda nada más a la impresora hasta que lo suelte",
                    t.getId(), t.getClave(), limiteImpresionMs / 1000);
            memoria.trabado = f;
            memoria.trabadoId = t.getId();
            memoria.trabadoDesde = ahora();
            // se marca como entregado para no relanzarlo; el desenlace real lo reemplaza al soltarse
            memoria.entregados.put(t.getId(),
                    new Resultado(FALLO, "la cola de impresión no lo soltó en " + (limiteImpresionMs / 1000) + " s"));
            return null;
        } catch (ExecutionException e) {
            // procesar catches everything around imprimir, but resolver, estado outside
            // RuntimeException, and descargar can still throw a RuntimeException, which arrives
            // here wrapped.
            return fallo(t, "la impresión falló: " + causa(e));
        }
    }

    private static String causa(Throwable e) {
        // Unwraps the cause thrown inside the printing thread. For example, an IOException with
        // message "x" gives "IOException: x", and a null message falls back to toString().
        Throwable c = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
        return c.getMessage() == null ? c.toString() : c.getClass().getSimpleName() + ": " + c.getMessage();
    }

    /** Imprime UN trabajo y devuelve el resultado a confirmar. Los errores se traducen a un reporte. */
    private Resultado procesar(TrabajoLila t) {
        // The job's printer takes precedence over the configured one. When both are null, resolver
        // is passed null, which the failure message below treats as the system default.
        String pedida = t.getImpresora() != null ? t.getImpresora() : config.getImpresora();
        String nombre = impresora.resolver(pedida);
        if (nombre == null) {
            return fallo(t, pedida == null
                    ? "no hay impresora predeterminada en este equipo y no se configuró lila.impresora"
                    : "no existe la impresora «" + pedida + "» en este equipo");
        }

        // si el estado de la impresora no se puede leer, se imprime igual
        List<NativePrinterStatus> estados;
        try {
            estados = impresora.estado(nombre);
        } catch (RuntimeException e) {
            // An unreadable status must not block printing, so it is treated as an empty list with
            // no blocking states.
            log.warn("Lila: no se pudo leer el estado de «{}» ({}); se imprime igual", nombre, e.toString());
            estados = Collections.emptyList();
        }
        List<String> problemas = new ArrayList<>();
        // States outside BLOQUEAN, such as warnings, are ignored and do not stop the job.
        for (NativePrinterStatus s : estados) {
            if (BLOQUEAN.contains(s)) {
                problemas.add(s.name());
            }
        }
        if (!problemas.isEmpty()) {
            return fallo(t, "la impresora «" + nombre + "» está " + String.join(", ", problemas)
                    + " (" + explicar(problemas) + "); no se mandó a imprimir");
        }

        byte[] pdf;
        try {
            pdf = cliente.descargar(t.getPdfUrl());
        } catch (IOException e) {
            return fallo(t, "no se pudo descargar el PDF: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the printing thread's owner can still see it.
            Thread.currentThread().interrupt();
            return fallo(t, "se interrumpió la descarga del PDF");
        }

        // The name visible in the system queue uses the clave if present, otherwise the id.
        String nombreTrabajo = "Lila " + (t.getClave() != null ? t.getClave() : t.getId());
        Resultado r;
        try {
            impresora.imprimir(nombre, pdf, t.getCopias(), nombreTrabajo);
            r = new Resultado(IMPRESO, "enviado a «" + nombre + "», " + t.getCopias() + " copia(s)");
            log.info("Lila: trabajo {} (clave {}) → impreso en «{}», {} copia(s)",
                    t.getId(), t.getClave(), nombre, t.getCopias());
        } catch (Throwable e) {
            // cualquier error, también un Error, se reporta a Lila como fallo con su motivo
            r = new Resultado(FALLO, recortar("la impresora «" + nombre + "» rechazó el trabajo: " + causa(e)));
            log.error("Lila: trabajo {} (clave {}) → fallo: {}", t.getId(), t.getClave(), r.detalle, e);
        }
        // Only outcomes that reached imprimir are remembered here. Failures before that (no
        // printer, blocking state, download error) are reported, but if Lila relists the job it is
        // tried again.
        memoria.entregados.put(t.getId(), r); // por si Lila lo repite en un ciclo futuro
        return r;
    }

    private Resultado fallo(TrabajoLila t, String motivo) {
        log.warn("Lila: trabajo {} (clave {}) → fallo: {}", t.getId(), t.getClave(), motivo);
        return new Resultado(FALLO, recortar(motivo));
    }

    /**
     * Intenta confirmar cada resultado pendiente, en orden; se olvida sólo el que Lila acepta. Un
     * fallo de red termina el intento; un rechazo de Lila ({@code ErrorLila}) sigue con el
     * siguiente.
     */
    private void reintentarConfirmaciones() throws InterruptedException {
        // Insertion order, so results are confirmed in the order they were delivered. Removal goes
        // through the iterator to avoid a ConcurrentModificationException.
        Iterator<Map.Entry<String, Resultado>> it = memoria.porConfirmar.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Resultado> e = it.next();
            try {
                cliente.confirmar(e.getKey(), e.getValue().estado, e.getValue().detalle);
                log.info("Lila: confirmado «{}» del trabajo {}", e.getValue().estado, e.getKey());
                it.remove();
            } catch (IOException ex) {
                log.warn("Lila: no se pudo confirmar el trabajo {} ({}); se reintenta en el siguiente ciclo",
                        e.getKey(), ex.getMessage());
                // ErrorLila is an IOException too. A network failure stops the pass, since later
                // items would fail the same way. A rejection leaves that item in place for the
                // next cycle and moves on.
                if (!(ex instanceof ClienteLila.ErrorLila)) {
                    return;
                }
            }
        }
    }

    /** El porqué legible de los estados bloqueantes, para el detalle que se reporta. */
    private static String explicar(List<String> problemas) {
        // First match wins, in this order. For example, ["PAPER_OUT", "OFFLINE"] gives "apagada o
        // desconectada".
        if (problemas.contains("OFFLINE") || problemas.contains("NOT_AVAILABLE")) {
            return "apagada o desconectada";
        }
        if (problemas.contains("PAPER_OUT")) {
            return "sin papel";
        }
        if (problemas.contains("PAPER_JAM")) {
            return "papel atascado";
        }
        if (problemas.contains("PAUSED")) {
            return "la cola está en pausa";
        }
        return "no puede imprimir";
    }

    /** Recorta mensajes largos a {@link #LARGO_DETALLE} caracteres. */
    private static String recortar(String s) {
        if (s == null) {
            return "";
        }
        // For example, a 350-character detail becomes its first 300 characters plus "…", 301 in
        // total.
        return s.length() > LARGO_DETALLE ? s.substring(0, LARGO_DETALLE) + "…" : s;
    }

    /** Hora local del equipo para el resumen de la consulta. */
    private static String ahora() {
        return HoraLocal.ahora().format(HORA);
    }
}
