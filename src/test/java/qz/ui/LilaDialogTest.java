/*
 * Drives the Lila settings dialog on the Swing event thread. The test fills in the URL and token
 * fields and presses Guardar. It checks the values written to the preferences file and waits until
 * the collector has polled LilaDePrueba. It then presses Apagar and checks that the token is saved
 * empty and the collector reports it is off.
 */
package qz.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qz.common.PropertyHelper;
import qz.lila.LilaDePrueba;
import qz.lila.RecolectorLila;
import qz.ui.component.IconCache;

class LilaDialogTest {

    /**
     * Depth-first search that tests each component before looking inside it and returns the first
     * match, or null if nothing matches.
     */
    private static Component buscar(Container raiz, Predicate<Component> cual) {
        for (Component c : raiz.getComponents()) {
            Component hallado = cual.test(c) ? c : c instanceof Container ? buscar((Container) c, cual) : null;
            if (hallado != null) {
                return hallado;
            }
        }
        return null;
    }

    /**
     * Finds a button by its exact text and clicks it on the calling thread, which here is the
     * event thread.
     */
    private static void pulsar(LilaDialog dialogo, String boton) {
        ((AbstractButton) buscar(dialogo, c -> c instanceof AbstractButton
                && boton.equals(((AbstractButton) c).getText()))).doClick();
    }

    @Test
    void guardarEscribeLosAjustesYReiniciaElRecolectorYApagarLoDetiene(@TempDir Path carpeta) throws Exception {
        File archivo = carpeta.resolve("prefs.properties").toFile();
        try (LilaDePrueba lila = new LilaDePrueba()) {
            // A one-element array lets the lambda passed to invokeAndWait hand the dialog back to
            // the test thread.
            LilaDialog[] dialogo = new LilaDialog[1];
            SwingUtilities.invokeAndWait(() -> {
                // BasicDialog calls the JDialog constructor that makes a non-modal dialog, so
                // setVisible returns and the lambda goes on to fill the fields.
                dialogo[0] = new LilaDialog(new JMenuItem("Lila Pro…"), new IconCache(), new PropertyHelper(archivo));
                dialogo[0].setVisible(true);
                ((JTextField) buscar(dialogo[0], c -> c.getClass() == JTextField.class)).setText(lila.url());
                ((JTextField) buscar(dialogo[0], c -> c instanceof JPasswordField)).setText("T");
                // The URL field is found with getClass() == JTextField.class because
                // JPasswordField extends JTextField; instanceof would also match the token field.
                pulsar(dialogo[0], "Guardar");
            });
            Properties guardadas = new PropertyHelper(archivo);
            assertEquals(lila.url(), guardadas.getProperty("lila.url"));
            assertEquals("T", guardadas.getProperty("lila.token"));
            // The printer, left empty in the dialog, is saved as an empty string, and the interval
            // is saved as its default of 15.
            assertEquals("", guardadas.getProperty("lila.impresora"));
            assertEquals("15", guardadas.getProperty("lila.intervalo_s"));
            // The collector polls on other threads, so the test waits until the summary reports an
            // empty pending list.
            assertTrue(LilaDePrueba.esperar(() -> RecolectorLila.estadoActual().contains("0 pendiente(s)")));
            assertTrue(lila.recibidas.contains("GET /sri/impresion/pendientes"));

            SwingUtilities.invokeAndWait(() -> {
                dialogo[0].setVisible(true);
                pulsar(dialogo[0], "Apagar");
            });
            // Apagar keeps the token key in the file but sets it to an empty string.
            assertEquals("", new PropertyHelper(archivo).getProperty("lila.token"));
            assertTrue(LilaDePrueba.esperar(() -> RecolectorLila.estadoActual().startsWith("apagado")));
        }
    }
}
