/*
 * Each image is drawn on first request and kept in a per-enum-value map, so later calls return the
 * same BufferedImage. getIcon wraps that image in a new ImageIcon on every call.
 */
package qz.ui.component;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Los iconos del programa. No hay arte: cada icono es un marcador en blanco dibujado aquí.
 */
public class IconCache {

    public enum Icon {
        SAVED_ICON,
        CANCEL_ICON,
        TRAY_ICON
    }

    private static final int LADO = 16;

    private final Map<Icon, BufferedImage> imagenes = new EnumMap<>(Icon.class);

    /**
     * synchronized protects the EnumMap, which is not thread-safe, and ensures two concurrent
     * first calls draw only one image.
     */
    public synchronized BufferedImage getImage(Icon icon) {
        return imagenes.computeIfAbsent(icon, i -> {
            // Every value gets the same drawing: a 16×16 white square. drawRect uses LADO - 1 so
            // its one-pixel gray border stays inside the 16 pixels.
            BufferedImage imagen = new BufferedImage(LADO, LADO, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = imagen.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, LADO, LADO);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, LADO - 1, LADO - 1);
            g.dispose();
            return imagen;
        });
    }

    public ImageIcon getIcon(Icon icon) {
        return new ImageIcon(getImage(icon));
    }
}
