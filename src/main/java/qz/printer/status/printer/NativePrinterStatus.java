package qz.printer.status.printer;

/**
 * Estados de una impresora del sistema.
 */
public enum NativePrinterStatus {
    OFFLINE,
    NOT_AVAILABLE,
    PAPER_OUT,
    PAPER_JAM,
    NO_TONER,
    DOOR_OPEN,
    ERROR,
    PAUSED,
    PENDING_DELETION
}
