/*
 * Wraps one javax.print PrintService so the printer map can hand out both its name and the service
 * itself.
 */
package qz.printer.info;

import javax.print.PrintService;

/**
 * Una impresora de este equipo.
 */
public class NativePrinter {

    private final PrintService printService;

    public NativePrinter(PrintService printService) {
        this.printService = printService;
    }

    public String getName() {
        return printService.getName();
    }

    public PrintService getPrintService() {
        return printService;
    }
}
