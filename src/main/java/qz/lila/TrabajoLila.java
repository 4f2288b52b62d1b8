package qz.lila;

import org.codehaus.jettison.json.JSONObject;

/**
 * Un trabajo pendiente de Lila, tal como viene en la lista de /pendientes.
 */
public class TrabajoLila {

    private final String id;
    private final String clave;
    private final String impresora;
    private final String pdfUrl;
    private final int copias;

    private TrabajoLila(String id, String clave, String impresora, String pdfUrl, int copias) {
        this.id = id;
        this.clave = clave;
        this.impresora = impresora;
        this.pdfUrl = pdfUrl;
        this.copias = copias;
    }

    /** Un texto que falta o está en blanco queda null; sin "copias" es 1. */
    public static TrabajoLila desdeJson(JSONObject j) {
        return new TrabajoLila(texto(j, "id"), texto(j, "clave"), texto(j, "impresora"),
                texto(j, "pdf_url"), j.optInt("copias", 1));
    }

    private static String texto(JSONObject j, String clave) {
        String valor = j.isNull(clave) ? "" : j.optString(clave, "").trim();
        return valor.isEmpty() ? null : valor;
    }

    public String getId() {
        return id;
    }

    public String getClave() {
        return clave;
    }

    public String getImpresora() {
        return impresora;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public int getCopias() {
        return copias;
    }
}
