package qz.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Propiedades guardadas en un archivo: se cargan al crearse (un archivo que no existe queda vacío)
 * y {@link #save()} las vuelve a escribir.
 */
public class PropertyHelper extends Properties {

    private static final Logger log = LogManager.getLogger(PropertyHelper.class);

    private final File archivo;

    public PropertyHelper(File archivo) {
        this.archivo = archivo;
        if (archivo.isFile()) {
            try (InputStream in = new FileInputStream(archivo)) {
                load(in);
            } catch (IOException e) {
                log.error("No se pudo leer {} ({})", archivo, e.getMessage());
            }
        }
    }

    /** Escribe las propiedades en su archivo, creando su carpeta; un fallo sólo se registra. */
    public void save() {
        archivo.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(archivo)) {
            store(out, null);
        } catch (IOException e) {
            log.error("No se pudo guardar {} ({})", archivo, e.getMessage());
        }
    }
}
