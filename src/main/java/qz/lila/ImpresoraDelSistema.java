/*
 * Connects the Impresora interface to this machine's printers through javax.print. Names are
 * checked against the map from PrintServiceMatcher, and status is read from the print service's
 * attributes and translated into NativePrinterStatus values. Printing parses the bytes with PDFBox
 * and hands the pages to a PrinterJob bound to the chosen service. estado and imprimir both go
 * through servicio, which lists the printers again on every call and throws
 * IllegalArgumentException for a name it does not find, instead of falling back to the default
 * printer.
 */
package qz.lila;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterState;
import javax.print.attribute.standard.PrinterStateReason;
import javax.print.attribute.standard.PrinterStateReasons;
import javax.print.attribute.standard.Severity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

import qz.printer.PrintServiceMatcher;
import qz.printer.info.NativePrinter;
import qz.printer.status.printer.NativePrinterStatus;

/**
 * Las impresoras de este equipo, por javax.print.
 */
public class ImpresoraDelSistema implements Impresora {

    @Override
    public String resolver(String pedida) {
        // A null request means the system default; when the system has no default, the result is
        // null too.
        if (pedida == null) {
            PrintService predeterminada = PrintServiceLookup.lookupDefaultPrintService();
            return predeterminada == null ? null : predeterminada.getName();
        }
        // This is an exact key lookup on service names. For example, "Caja" comes back unchanged
        // only if a service has exactly that name; otherwise the result is null.
        return PrintServiceMatcher.getNativePrinterList(false).containsKey(pedida) ? pedida : null;
    }

    @Override
    public List<NativePrinterStatus> estado(String nombre) {
        PrintService servicio = servicio(nombre);
        // The EnumSet drops duplicates, so a STOPPED service that also reports the PAUSED reason
        // yields PAUSED once. The returned list follows the enum's declaration order.
        Set<NativePrinterStatus> estados = EnumSet.noneOf(NativePrinterStatus.class);
        // If a service does not report this attribute, getAttribute gives null and this check adds
        // nothing.
        if (servicio.getAttribute(PrinterIsAcceptingJobs.class) == PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS) {
            estados.add(NativePrinterStatus.NOT_AVAILABLE);
        }
        if (servicio.getAttribute(PrinterState.class) == PrinterState.STOPPED) {
            estados.add(NativePrinterStatus.PAUSED);
        }
        PrinterStateReasons razones = servicio.getAttribute(PrinterStateReasons.class);
        if (razones != null) {
            // A reason with a direct equivalent is always used. A reason without one counts as
            // ERROR only at ERROR severity. For example, an unmapped reason at REPORT or WARNING
            // severity adds nothing.
            for (Map.Entry<PrinterStateReason, Severity> r : razones.entrySet()) {
                NativePrinterStatus estado = equivalente(r.getKey());
                if (estado == null && r.getValue() == Severity.ERROR) {
                    estado = NativePrinterStatus.ERROR;
                }
                if (estado != null) {
                    estados.add(estado);
                }
            }
        }
        return new ArrayList<>(estados);
    }

    /**
     * Returns null for any reason not listed here, so estado can fall back on the reason's
     * severity.
     */
    private static NativePrinterStatus equivalente(PrinterStateReason razon) {
        if (razon == PrinterStateReason.MEDIA_EMPTY || razon == PrinterStateReason.MEDIA_NEEDED) {
            return NativePrinterStatus.PAPER_OUT;
        }
        if (razon == PrinterStateReason.MEDIA_JAM) {
            return NativePrinterStatus.PAPER_JAM;
        }
        if (razon == PrinterStateReason.TONER_EMPTY) {
            return NativePrinterStatus.NO_TONER;
        }
        if (razon == PrinterStateReason.DOOR_OPEN || razon == PrinterStateReason.COVER_OPEN) {
            return NativePrinterStatus.DOOR_OPEN;
        }
        if (razon == PrinterStateReason.PAUSED) {
            return NativePrinterStatus.PAUSED;
        }
        if (razon == PrinterStateReason.SHUTDOWN || razon == PrinterStateReason.TIMED_OUT) {
            return NativePrinterStatus.OFFLINE;
        }
        return null;
    }

    @Override
    public void imprimir(String nombre, byte[] pdf, int copias, String nombreTrabajo) throws Exception {
        // The document stays open until print() returns, because PDFPageable renders pages from it
        // while the job runs. Bytes that PDFBox cannot parse throw here, before any job exists.
        try (PDDocument documento = Loader.loadPDF(pdf)) {
            PrinterJob trabajo = PrinterJob.getPrinterJob();
            // An unknown name throws IllegalArgumentException here, so nothing reaches the queue.
            trabajo.setPrintService(servicio(nombre));
            trabajo.setPageable(new PDFPageable(documento));
            trabajo.setCopies(copias);
            trabajo.setJobName(nombreTrabajo);
            trabajo.print();
        }
    }

    private static PrintService servicio(String nombre) {
        // Passing false makes every lookup log the printer list at debug level.
        NativePrinter impresora = PrintServiceMatcher.getNativePrinterList(false).get(nombre);
        if (impresora == null) {
            throw new IllegalArgumentException("no existe la impresora «" + nombre + "» en este equipo");
        }
        return impresora.getPrintService();
    }
}
