/*
 * Swing dialog for editing the Lila polling settings: server URL, printer token, target printer
 * and poll interval. It also shows the collector's last status. Each time the dialog is shown,
 * cargar fills the fields from ConfiguracionLila and the native printer list. Guardar writes all
 * four values to the shared PropertyHelper, saves it, restarts RecolectorLila on a background
 * thread and hides the dialog. Apagar blanks the token field and then runs the same save path.
 */
package qz.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import qz.App;
import qz.common.PropertyHelper;
import qz.lila.ConfiguracionLila;
import qz.lila.RecolectorLila;
import qz.printer.PrintServiceMatcher;
import qz.printer.info.NativePrinter;
import qz.ui.component.IconCache;

/**
 * Panel de Lila Pro dentro de la bandeja: impresión automática de comprobantes.
 * <p>
 * Se guarda vía {@link PropertyHelper#setProperty(String, String)}. "Apagar" borra el token.
 */
public class LilaDialog extends BasicDialog {
    /**
     * First entry of the printer list; choosing it stores an empty printer name instead of this
     * text.
     */
    private static final String PREDETERMINADA = "(la predeterminada del sistema)";

    private final PropertyHelper prefs;
    private final JTextField url = new JTextField(32);
    // JPasswordField: el token es un secreto, se tapa en pantalla.
    private final JPasswordField token = new JPasswordField(32);
    private final JComboBox<String> impresora = new JComboBox<>();
    /**
     * The spinner starts at the default, takes its lower bound from ConfiguracionLila, stops at
     * 3600 seconds and steps by 5.
     */
    private final JSpinner intervalo = new JSpinner(new SpinnerNumberModel(
            ConfiguracionLila.INTERVALO_POR_OMISION, ConfiguracionLila.INTERVALO_MINIMO, 3600, 5));
    // Estado actual del recolector (última consulta).
    private final JLabel estado = new JLabel();

    public LilaDialog(JMenuItem caller, IconCache iconCache, PropertyHelper prefs) {
        super(caller, iconCache);
        this.prefs = prefs;

        setHeader("<html>Imprime solos los comprobantes que Lila Pro pone en cola.<br>"
                + "Token de la impresora — se genera en Lila, en Impresión de compras.</html>");

        JPanel campos = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        // Rows 0 to 4 run top to bottom; every row reuses the same constraints object through
        // fila.
        fila(campos, c, 0, "Dirección de Lila:", url);
        fila(campos, c, 1, "Token de la impresora:", token);
        fila(campos, c, 2, "Impresora:", impresora);
        fila(campos, c, 3, "Consultar cada (s):", intervalo);
        fila(campos, c, 4, "Última consulta:", estado);
        token.setToolTipText("Se genera en Lila, en Impresión de compras. Se guarda solo en este equipo y nunca se escribe en el registro");

        setContent(campos, true);

        JButton guardar = addPanelButton("Guardar", IconCache.Icon.SAVED_ICON, KeyEvent.VK_G);
        guardar.addActionListener(e -> guardar());
        // "Apagar" borra el token y guarda la configuración.
        JButton apagar = addPanelButton("Apagar", IconCache.Icon.CANCEL_ICON, KeyEvent.VK_A);
        apagar.setToolTipText("Borra el token de este equipo: deja de consultar a Lila");
        // Clearing the field first means guardar stores an empty string under TOKEN.
        apagar.addActionListener(e -> { token.setText(""); guardar(); });
    }

    /**
     * The label goes in column 0 with weightx 0 and the field in column 1 with weightx 1, so only
     * the field column widens. The caller's constraints are changed in place, so gridx, gridy and
     * weightx carry over to the next call.
     */
    private static void fila(JPanel panel, GridBagConstraints c, int y, String etiqueta, JComponent campo) {
        c.gridy = y;
        c.gridx = 0; c.weightx = 0;
        panel.add(new JLabel(etiqueta), c);
        c.gridx = 1; c.weightx = 1;
        panel.add(campo, c);
    }

    @Override
    public void setVisible(boolean b) {
        // Reloading on every show replaces edits that were left unsaved when the dialog was last
        // closed.
        if (b) {
            cargar();
        }
        super.setVisible(b);
    }

    private void cargar() {
        ConfiguracionLila config = ConfiguracionLila.leer(prefs, App.getTrayProperties());
        // A null URL falls back to URL_SUGERIDA, and a null token shows as empty.
        url.setText(config.getUrl() != null ? config.getUrl() : ConfiguracionLila.URL_SUGERIDA);
        token.setText(config.getToken() != null ? config.getToken() : "");
        intervalo.setValue(config.getIntervaloS());

        List<String> nombres = new ArrayList<>();
        nombres.add(PREDETERMINADA);
        // If listing printers throws a RuntimeException, only the placeholder remains, but the
        // editable combo still accepts a typed name.
        try {
            for (NativePrinter p : PrintServiceMatcher.getNativePrinterList(true).values()) {
                nombres.add(p.getName());
            }
        } catch (RuntimeException ignored) {}
        impresora.setModel(new DefaultComboBoxModel<>(nombres.toArray(new String[0])));
        impresora.setEditable(true);  // si ahora no está enchufada, se puede teclear el nombre
        // With no saved printer, the placeholder is selected.
        impresora.setSelectedItem(config.getImpresora() != null ? config.getImpresora() : PREDETERMINADA);
        estado.setText(RecolectorLila.estadoActual());
        // The dialog is resized because the printer names and status text can change its width.
        pack();
    }

    private void guardar() {
        // In an editable combo the selection can be typed text. A null selection becomes "", and
        // any other value is trimmed.
        String elegida = impresora.getSelectedItem() == null ? "" : impresora.getSelectedItem().toString().trim();

        prefs.setProperty(ConfiguracionLila.URL, url.getText().trim());
        prefs.setProperty(ConfiguracionLila.TOKEN, new String(token.getPassword()).trim());
        prefs.setProperty(ConfiguracionLila.IMPRESORA, PREDETERMINADA.equals(elegida) ? "" : elegida);
        // For example, a spinner value of 30 is stored as "30".
        prefs.setProperty(ConfiguracionLila.INTERVALO, String.valueOf(intervalo.getValue()));
        // Saving once after all four setProperty calls persists them together.
        prefs.save();

        // Reinicio del recolector fuera del hilo de la interfaz.
        new Thread(() -> {
            // The collector restarts off the Swing event thread. The status label is then updated
            // back on that thread through invokeLater.
            RecolectorLila.arrancar(prefs, App.getTrayProperties());
            SwingUtilities.invokeLater(() -> estado.setText(RecolectorLila.estadoActual()));
        }, "recolector-lila-reinicio").start();

        setVisible(false);
    }
}
