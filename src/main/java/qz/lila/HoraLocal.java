package qz.lila;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * La hora local del equipo y el aviso de zona horaria.
 */
public class HoraLocal {

    private static final AtomicBoolean avisoEntregado = new AtomicBoolean();

    public static LocalDateTime ahora() {
        return LocalDateTime.now();
    }

    /**
     * El aviso de zona horaria, una sola vez: lo hay cuando la zona de Java es UTC/GMT, como queda
     * cuando Java no puede leer la del equipo. null después y cuando no lo hay.
     */
    public static String tomarAviso() {
        ZoneId zona = ZoneId.systemDefault();
        if (!zona.normalized().equals(ZoneOffset.UTC) || avisoEntregado.getAndSet(true)) {
            return null;
        }
        return "la zona horaria de Java es " + zona.getId()
                + "; si el equipo está en otra, las horas del resumen no son las locales";
    }
}
