package qz.printer;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import qz.printer.info.NativePrinter;

/**
 * Las impresoras de este equipo, según javax.print.
 */
public class PrintServiceMatcher {

    private static final Logger log = LogManager.getLogger(PrintServiceMatcher.class);

    /**
     * Nombre → impresora, en el orden del sistema.
     *
     * @param silent true para no registrar en la bitácora las impresoras encontradas.
     */
    public static Map<String, NativePrinter> getNativePrinterList(boolean silent) {
        Map<String, NativePrinter> impresoras = new LinkedHashMap<>();
        for (PrintService servicio : PrintServiceLookup.lookupPrintServices(null, null)) {
            impresoras.put(servicio.getName(), new NativePrinter(servicio));
        }
        if (!silent) {
            log.debug("Impresoras del sistema: {}", impresoras.keySet());
        }
        return impresoras;
    }
}
