package qz.common;

/**
 * Constantes del programa.
 */
public class Constants {

    /** Versión del programa, la misma del pom.xml. */
    public static final String GPSTECH_VERSION = "1.0.0";
}
