package qz.lila;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Cliente del endpoint de impresión remota de Lila.
 *
 * <p>Dos reglas que este cliente hace cumplir:
 * <ul>
 *   <li>sin redirecciones: el Bearer no debe viajar a otro host.</li>
 *   <li>cada URL que pide el servidor (p.ej. pdf_url) se resuelve contra esta base; una URL de
 *       otro origen aborta antes de mandar nada.</li>
 * </ul>
 */
public class ClienteLila {

    private static final Duration ESPERA_CONEXION = Duration.ofSeconds(10);
    private static final Duration ESPERA_RESPUESTA = Duration.ofSeconds(60);

    private final URI base;
    private final String token;
    private final String equipoId;
    private final String equipoNombre;
    private final HttpClient http;

    public ClienteLila(String url, String token) {
        this(url, token, null, null);
    }

    public ClienteLila(String url, String token, String equipoId, String equipoNombre) {
        this.base = URI.create(url.endsWith("/") ? url : url + "/");
        this.token = token;
        this.equipoId = equipoId;
        this.equipoNombre = equipoNombre;
        // Redirects are never followed, so a 3xx comes back as an ordinary response and enviar
        // raises it as an ErrorLila.
        this.http = HttpClient.newBuilder()
                .connectTimeout(ESPERA_CONEXION)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Error junto con el código HTTP de la respuesta y, si lo hay, el motivo del rechazo.
     */
    public static class ErrorLila extends IOException {
        private final int codigo;
        private final String motivo;
        public ErrorLila(int codigo, String mensaje) {
            this(codigo, null, mensaje);
        }
        /**
         * Con el motivo del 403 ("licencia_vencida", "limite_equipos", "token_de_extension",
         * "token_de_impresora").
         */
        public ErrorLila(int codigo, String motivo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
            this.motivo = motivo;
        }
        public int getCodigo() {
            return codigo;
        }
        public String getMotivo() {
            return motivo;
        }
    }

    /**
     * Traduce el motivo de un 403 del endpoint a un mensaje entendible que dice qué pasó y qué hacer.
     * Devuelve null cuando el motivo no se reconoce.
     */
    static String explicarRechazo(String motivo, JSONObject cuerpo) {
        if (motivo == null) {
            return null;
        }
        switch (motivo) {
            case "licencia_vencida":
                // Only a date of the form "AAAA-MM-DD" is reshaped. A missing "vencio" leaves the
                // sentence without a date.
                String vencio = fechaCorta(cuerpo.optString("vencio", ""));
                return "El token de la impresora venció"
                        + (vencio.isEmpty() ? "" : " el " + vencio)
                        + ". Pídele a tu proveedor que lo renueve.";
            case "limite_equipos":
                // A missing "maximo" counts as 1, which gives the singular "equipo".
                int maximo = cuerpo.optInt("maximo", 1);
                return "Lila no deja usar este token en otro equipo: ya se usa en " + maximo
                        + " equipo" + (maximo == 1 ? "" : "s") + ", el máximo. "
                        + "En Lila, Impresión de compras → Token de la impresora, libera el equipo anterior.";
            case "token_de_extension":
                return "Este token es el de la Extensión SRI y la empresa ya tiene token de impresora. "
                        + "Pega el que se genera en Lila, en Impresión de compras.";
            case "token_de_impresora":
                return "Este token es de la impresora y Lila no lo acepta aquí.";
            default:
                return null;
        }
    }

    /** "AAAA-MM-DD" → "DD/MM/AAAA". Si no encaja, se devuelve tal cual. */
    private static String fechaCorta(String iso) {
        String[] p = iso.split("-");
        // Any text with exactly three hyphen-separated parts is reordered, so "a-b-c" becomes
        // "c/b/a". Anything else is returned as is.
        return p.length == 3 ? (p[2] + "/" + p[1] + "/" + p[0]) : iso;
    }

    /**
     * GET /pendientes: los trabajos que faltan por imprimir.
     */
    public List<TrabajoLila> pendientes() throws IOException, InterruptedException {
        HttpResponse<byte[]> respuesta = enviar(peticion(resolver("sri/impresion/pendientes"))
                .GET().build());
        try {
            JSONObject cuerpo = new JSONObject(new String(respuesta.body(), StandardCharsets.UTF_8));
            // A missing "trabajos" array yields an empty list rather than an error, and entries
            // that are not objects are skipped.
            JSONArray trabajos = cuerpo.optJSONArray("trabajos");
            List<TrabajoLila> lista = new ArrayList<>();
            if (trabajos != null) {
                for (int i = 0; i < trabajos.length(); i++) {
                    JSONObject t = trabajos.optJSONObject(i);
                    if (t != null) {
                        lista.add(TrabajoLila.desdeJson(t));
                    }
                }
            }
            return lista;
        } catch (JSONException e) {
            throw new IOException("Lila contestó algo que no es JSON en /pendientes: " + e.getMessage(), e);
        }
    }

    /** GET de pdf_url: los bytes crudos de la respuesta. */
    public byte[] descargar(String pdfUrl) throws IOException, InterruptedException {
        if (pdfUrl == null) {
            throw new IOException("el trabajo no trae pdf_url");
        }
        // pdf_url goes through the same origin check, so a link to another host fails before the
        // token is sent.
        return enviar(peticion(resolver(pdfUrl)).GET().build()).body();
    }

    /**
     * POST /{id}/resultado con el estado y el detalle del trabajo.
     */
    public void confirmar(String id, String estado, String detalle) throws IOException, InterruptedException {
        JSONObject cuerpo = new JSONObject();
        try {
            cuerpo.put("estado", estado);
            cuerpo.put("detalle", detalle == null ? "" : detalle);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // URLEncoder turns spaces into "+", which is rewritten as "%20" for a path. "/" becomes
        // "%2F", so the id stays a single path segment.
        HttpRequest req = peticion(resolver("sri/impresion/" + URLEncoder.encode(id, StandardCharsets.UTF_8)
                        .replace("+", "%20") + "/resultado"))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(cuerpo.toString(), StandardCharsets.UTF_8))
                .build();
        enviar(req);
    }

    private HttpRequest.Builder peticion(URI destino) {
        HttpRequest.Builder b = HttpRequest.newBuilder(destino)
                .timeout(ESPERA_RESPUESTA)
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json, application/pdf");
        // Identifica a este equipo ante Lila.
        if (equipoId != null) {
            b.header("X-Sri-Equipo", equipoId);
            if (equipoNombre != null) {
                // The name is percent-encoded so non-ASCII characters such as "·" stay out of the
                // raw header value.
                b.header("X-Sri-Equipo-Nombre",
                        URLEncoder.encode(equipoNombre, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return b;
    }

    /**
     * Resuelve una ruta o URL absoluta contra la base y se niega a seguir si el origen no coincide:
     * el Bearer solo se manda al servidor configurado.
     */
    URI resolver(String ruta) throws IOException {
        URI destino = ruta.startsWith("/")
                ? base.resolve(ruta.substring(1))
                : base.resolve(ruta);
        if (!mismoOrigen(base, destino)) {
            throw new IOException("se negó a mandar el token a otro servidor: "
                    + destino.getScheme() + "://" + destino.getAuthority());
        }
        return destino;
    }

    private static boolean mismoOrigen(URI a, URI b) {
        // A base without a scheme or host matches nothing, so every request is refused.
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && puerto(a) == puerto(b);
    }

    private static int puerto(URI u) {
        if (u.getPort() != -1) {
            return u.getPort();
        }
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    private HttpResponse<byte[]> enviar(HttpRequest req) throws IOException, InterruptedException {
        HttpResponse<byte[]> r = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        int codigo = r.statusCode();
        if (codigo >= 200 && codigo < 300) {
            return r;
        }
        // The body is collapsed to single spaces and cut at 200 characters so the error message
        // stays one readable line.
        String cuerpo = new String(r.body(), StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
        if (cuerpo.length() > 200) {
            cuerpo = cuerpo.substring(0, 200) + "…";
        }
        String que = req.method() + " " + req.uri().getPath();
        if (codigo == 403) {
            // Algunos 403 traen un motivo reconocible en un cuerpo JSON.
            try {
                JSONObject j = new JSONObject(new String(r.body(), StandardCharsets.UTF_8));
                String motivo = j.optString("motivo", null);
                String amigable = explicarRechazo(motivo, j);
                if (amigable != null) {
                    // This ErrorLila is not a JSONException, so it escapes the catch below and
                    // takes precedence over the generic 401/403 message.
                    throw new ErrorLila(codigo, motivo, amigable);
                }
            } catch (JSONException e) {
                // 403 sin cuerpo JSON: se reporta por código, abajo.
            }
        }
        if (codigo == 401 || codigo == 403) {
            throw new ErrorLila(codigo, que + " → " + codigo
                    + ": Lila rechazó el token (¿lo regeneraron en la consola?)");
        }
        throw new ErrorLila(codigo, que + " → " + codigo + (cuerpo.isEmpty() ? "" : ": " + cuerpo));
    }
}
