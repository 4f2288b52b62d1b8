package qz.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import qz.ui.component.IconCache;

/**
 * Ventana básica de la bandeja: encabezado arriba, contenido al centro y una fila de botones abajo.
 * Cerrarla sólo la oculta (lo que JDialog hace por omisión); se puede volver a abrir.
 */
public class BasicDialog extends JDialog {

    private final IconCache iconCache;
    private final JLabel encabezado = new JLabel();
    private final JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    public BasicDialog(JMenuItem caller, IconCache iconCache) {
        super((Frame) null, caller.getText());
        this.iconCache = iconCache;
        encabezado.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(encabezado, BorderLayout.NORTH);
        add(botones, BorderLayout.SOUTH);
    }

    public void setHeader(String texto) {
        encabezado.setText(texto);
    }

    /** Pone el contenido al centro; {@code resizable} deja o no cambiar el tamaño de la ventana. */
    public void setContent(JComponent contenido, boolean resizable) {
        add(contenido, BorderLayout.CENTER);
        setResizable(resizable);
    }

    public JButton addPanelButton(String texto, IconCache.Icon icono, int mnemonic) {
        JButton boton = new JButton(texto, iconCache.getIcon(icono));
        boton.setMnemonic(mnemonic);
        botones.add(boton);
        return boton;
    }
}
