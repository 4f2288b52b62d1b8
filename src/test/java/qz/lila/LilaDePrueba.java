/*
 * Runs an HTTP server inside the test JVM on the loopback address. Each path answers with the code
 * and body a test set through pendientes or responder. Every request is recorded in recibidas, and
 * the last request's headers are kept in cabeceras. Paths ending in /resultado ignore responder:
 * each one is answered 200 and recorded in confirmaciones, or answered 500 while
 * confirmacionesFallan is true. The server's own threads handle requests, so the shared fields are
 * concurrent lists, a concurrent map or volatile fields, and tests poll for asynchronous results
 * with esperar.
 */
package qz.lila;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Lila de prueba: un HttpServer del JDK en 127.0.0.1 que contesta lo que fija cada prueba. */
public class LilaDePrueba implements AutoCloseable {

    private final HttpServer servidor;
    private final Map<String, Map.Entry<Integer, String>> respuestas = new ConcurrentHashMap<>();
    /** Cada petición recibida, como "GET /ruta". */
    public final List<String> recibidas = new CopyOnWriteArrayList<>();
    /** Cada confirmación aceptada, como "id {cuerpo}". */
    public final List<String> confirmaciones = new CopyOnWriteArrayList<>();
    /** Mientras sea true, cada confirmación se contesta con 500. */
    public volatile boolean confirmacionesFallan;
    /**
     * Only the most recent request's headers are kept, so tests read the headers sent by the last
     * call made.
     */
    public volatile Headers cabeceras;

    public LilaDePrueba() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the chosen port back.
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
        // Sets an empty job list by default, so the pending-jobs path answers 200 with
        // {"trabajos":[]} until a test changes it.
        pendientes();
    }

    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    public void pendientes(String... trabajos) {
        // Joins the raw JSON objects; two jobs a and b give {"trabajos":[a,b]}.
        responder("/sri/impresion/pendientes", 200, "{\"trabajos\":[" + String.join(",", trabajos) + "]}");
    }

    /** Fija la respuesta de una ruta; en un 3xx el cuerpo va como Location. */
    public void responder(String ruta, int codigo, String cuerpo) {
        respuestas.put(ruta, Map.entry(codigo, cuerpo));
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        // The body is read before the response is sent, so a confirmation's JSON can be recorded
        // next to its id.
        String recibido = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        recibidas.add(ex.getRequestMethod() + " " + ruta);
        cabeceras = ex.getRequestHeaders();
        // Any path without a configured response gets 404 with an empty body.
        Map.Entry<Integer, String> r = respuestas.getOrDefault(ruta, Map.entry(404, ""));
        if (ruta.endsWith("/resultado")) {
            r = confirmacionesFallan ? Map.entry(500, "caída") : Map.entry(200, "{}");
            if (r.getKey() == 200) {
                // The id is the third path segment; for example, /a/b/7/resultado gives "7".
                confirmaciones.add(ruta.split("/")[3] + " " + recibido);
            }
        }
        // For a redirect code, the configured body becomes the Location header, and that text is
        // also sent as the body.
        if (r.getKey() / 100 == 3) {
            ex.getResponseHeaders().set("Location", r.getValue());
        }
        byte[] cuerpo = r.getValue().getBytes(UTF_8);
        // A length of -1 tells HttpServer there is no response body; otherwise the exact byte
        // count is sent.
        ex.sendResponseHeaders(r.getKey(), cuerpo.length == 0 ? -1 : cuerpo.length);
        ex.getResponseBody().write(cuerpo);
        ex.close();
    }

    /** Espera hasta 10 s a que se cumpla la condición. */
    public static boolean esperar(BooleanSupplier condicion) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about 10 s. The final check gives the state at the moment
        // the loop ends.
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condicion.getAsBoolean();
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
