/*
 * Sustituto del servidor de Lila, para probar GPSTech Printer en este equipo: no es Lila. Sólo JDK.
 *
 *   java stubs/ServidorLila.java PUERTO TOKEN ARCHIVO.pdf[:copias[:impresora]]...
 *
 * Escucha sólo en 127.0.0.1. Lista como pendiente cada PDF dado (id y clave: el nombre del archivo
 * sin .pdf) hasta que el programa le confirma su resultado, que imprime en una línea.
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorLila {

    private static final String RAIZ = "/sri/impresion/";

    /** id → [archivo, copias, impresora], en el orden dado. */
    private static final Map<String, String[]> trabajos = new LinkedHashMap<>();
    /** Los ids cuyo resultado ya llegó: dejan de estar pendientes. */
    private static final Set<String> confirmados = ConcurrentHashMap.newKeySet();
    private static String token;

    public static void main(String[] args) throws IOException {
        int puerto = Integer.parseInt(args[0]);
        token = args[1];
        for (int i = 2; i < args.length; i++) {
            String[] partes = args[i].split(":", 3);
            String id = Path.of(partes[0]).getFileName().toString().replaceFirst("(?i)\\.pdf$", "");
            trabajos.put(id, partes);
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", ex -> {
            try {
                atender(ex);
            } finally {
                ex.close();
            }
        });
        servidor.start();
        System.out.println("Lila (sustituto) en http://127.0.0.1:" + puerto + " con " + trabajos.size() + " trabajo(s)");
    }

    private static void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        byte[] recibido = ex.getRequestBody().readAllBytes();
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            responder(ex, 401, "application/json", "{\"error\":\"token inválido\"}".getBytes(StandardCharsets.UTF_8));
        } else if (ruta.equals(RAIZ + "pendientes")) {
            List<String> lista = new ArrayList<>();
            for (Map.Entry<String, String[]> e : trabajos.entrySet()) {
                String id = e.getKey();
                String[] t = e.getValue();
                if (!confirmados.contains(id)) {
                    lista.add("{\"id\":" + json(id) + ",\"clave\":" + json(id)
                            + (t.length > 1 ? ",\"copias\":" + Integer.parseInt(t[1]) : "")
                            + (t.length > 2 ? ",\"impresora\":" + json(t[2]) : "")
                            + ",\"pdf_url\":" + json("http://" + ex.getRequestHeaders().getFirst("Host") + RAIZ
                                    + URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20") + "/pdf")
                            + "}");
                }
            }
            responder(ex, 200, "application/json",
                    ("{\"trabajos\":[" + String.join(",", lista) + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (ruta.startsWith(RAIZ) && ruta.endsWith("/pdf") && trabajos.containsKey(id(ruta, "/pdf"))) {
            responder(ex, 200, "application/pdf", Files.readAllBytes(Path.of(trabajos.get(id(ruta, "/pdf"))[0])));
        } else if (ruta.startsWith(RAIZ) && ruta.endsWith("/resultado") && "POST".equals(ex.getRequestMethod())) {
            String id = id(ruta, "/resultado");
            String nombre = ex.getRequestHeaders().getFirst("X-Sri-Equipo-Nombre");
            System.out.println("resultado de " + id + ": " + new String(recibido, StandardCharsets.UTF_8)
                    + " (equipo " + ex.getRequestHeaders().getFirst("X-Sri-Equipo") + ", «"
                    + (nombre == null ? "" : URLDecoder.decode(nombre, StandardCharsets.UTF_8)) + "»)");
            confirmados.add(id);
            responder(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else {
            responder(ex, 404, "application/json", "{\"error\":\"no existe\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String id(String ruta, String fin) {
        return ruta.substring(RAIZ.length(), ruta.length() - fin.length());
    }

    private static String json(String texto) {
        return "\"" + texto.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        ex.getResponseBody().write(cuerpo);
    }
}
