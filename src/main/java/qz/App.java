package qz;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import qz.common.PropertyHelper;
import qz.lila.RecolectorLila;
import qz.ui.LilaDialog;
import qz.ui.component.IconCache;

/**
 * Arranque de GPSTech Printer: enciende el recolector de Lila y pone el icono en la bandeja.
 */
public class App {

    private static final Logger log = LogManager.getLogger(App.class);

    private static Properties trayProperties;

    /**
     * Las propiedades del programa: gpstech-printer.properties en la carpeta donde corre, leídas una
     * vez (si no existe, vacías).
     */
    public static synchronized Properties getTrayProperties() {
        if (trayProperties == null) {
            trayProperties = new PropertyHelper(new File("gpstech-printer.properties"));
        }
        return trayProperties;
    }

    public static void main(String[] args) throws InterruptedException {
        PropertyHelper prefs = new PropertyHelper(
                new File(System.getProperty("user.home"), ".gpstech-printer/prefs.properties"));
        RecolectorLila.arrancar(prefs, getTrayProperties());
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
            log.warn("Lila: este escritorio no tiene bandeja del sistema; el recolector sigue solo");
        } else {
            SwingUtilities.invokeLater(() -> ponerEnBandeja(prefs));
        }
        // Los hilos del recolector son demonios: main mantiene vivo el proceso.
        Thread.currentThread().join();
    }

    private static void ponerEnBandeja(PropertyHelper prefs) {
        IconCache iconCache = new IconCache();
        JMenuItem lila = new JMenuItem("Lila Pro…");
        LilaDialog dialogo = new LilaDialog(lila, iconCache, prefs);
        lila.addActionListener(e -> dialogo.setVisible(true));
        JPopupMenu menu = new JPopupMenu();
        menu.add(lila);

        TrayIcon icono = new TrayIcon(iconCache.getImage(IconCache.Icon.TRAY_ICON), "GPSTech Printer");
        icono.setImageAutoSize(true);
        icono.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // TrayIcon sólo acepta un PopupMenu de AWT: el menú de Swing se muestra a mano.
                menu.setLocation(e.getX(), e.getY());
                menu.setInvoker(menu);
                menu.setVisible(true);
            }
        });
        try {
            SystemTray.getSystemTray().add(icono);
        } catch (AWTException e) {
            log.warn("Lila: no se pudo poner el icono en la bandeja ({}); el recolector sigue solo", e.getMessage());
        }
    }
}
