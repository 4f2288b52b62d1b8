package qz.lila;

import java.util.List;

import qz.printer.status.printer.NativePrinterStatus;

/**
 * Las impresoras por las que imprime el recolector.
 */
public interface Impresora {

    /**
     * El nombre en este equipo de la impresora pedida, el de la predeterminada del sistema si
     * {@code pedida} es null, o null si no la hay.
     */
    String resolver(String pedida);

    /** Los estados actuales de la impresora; vacío si nada anda mal. */
    List<NativePrinterStatus> estado(String nombre);

    /** Manda el PDF a la impresora; vuelve cuando la cola del sistema lo tomó y lanza si lo rechaza. */
    void imprimir(String nombre, byte[] pdf, int copias, String nombreTrabajo) throws Exception;
}
