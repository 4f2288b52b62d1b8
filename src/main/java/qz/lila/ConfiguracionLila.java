package qz.lila;

import java.net.InetAddress;
import java.util.Properties;
import java.util.UUID;

import qz.common.Constants;
import qz.common.PropertyHelper;

/**
 * Credenciales y parámetros del agente Lila.
 */
public class ConfiguracionLila {

    public static final String URL = "lila.url";
    public static final String TOKEN = "lila.token";
    public static final String IMPRESORA = "lila.impresora";
    public static final String INTERVALO = "lila.intervalo_s";
    /** Identidad estable de este equipo ante Lila (UUID generado la primera vez por asegurarEquipo). */
    public static final String EQUIPO = "lila.equipo_id";

    /** URL sugerida para el servidor de Lila. */
    public static final String URL_SUGERIDA = "https://servidor.example";
    public static final int INTERVALO_POR_OMISION = 15;
    public static final int INTERVALO_MINIMO = 5;

    private final String url;
    private final String token;
    private final String impresora;
    private final int intervaloS;
    private final String equipoId;
    private final String equipoNombre;

    public ConfiguracionLila(String url, String token, String impresora, int intervaloS) {
        this(url, token, impresora, intervaloS, null, null);
    }

    public ConfiguracionLila(String url, String token, String impresora, int intervaloS,
                             String equipoId, String equipoNombre) {
        this.url = limpiarUrl(url);
        this.token = vacioANull(token);
        this.impresora = vacioANull(impresora);
        // The interval is clamped from below, so 2 or -1 becomes 5. There is no upper bound.
        this.intervaloS = Math.max(INTERVALO_MINIMO, intervaloS);
        this.equipoId = vacioANull(equipoId);
        this.equipoNombre = vacioANull(equipoNombre);
    }

    /**
     * Identidad estable de este equipo: el UUID guardado, o uno recién creado y guardado en
     * {@code prefs}. Si {@code prefs} es null, el UUID nuevo solo se devuelve.
     */
    public static String asegurarEquipo(Properties prefs) {
        // A blank stored value counts as missing and is replaced by a new UUID.
        String actual = prefs == null ? null : vacioANull(prefs.getProperty(EQUIPO));
        if (actual != null) {
            return actual;
        }
        String nuevo = UUID.randomUUID().toString();
        if (prefs != null) {
            prefs.setProperty(EQUIPO, nuevo);
            // Only a PropertyHelper is written to disk. Any other Properties keeps the UUID in
            // memory only.
            if (prefs instanceof PropertyHelper) {
                ((PropertyHelper) prefs).save();
            }
        }
        return nuevo;
    }

    /**
     * Nombre legible de este equipo: "host · SO · programa" y la impresora configurada o, si no hay,
     * la predeterminada del sistema.
     *
     * @param impresoraConfigurada lo que tenga guardado lila.impresora; null o vacío cuenta como vacío.
     */
    public static String nombreDelEquipo(String impresoraConfigurada) {
        String impresora = vacioANull(impresoraConfigurada);
        if (impresora == null) {
            String predeterminada = null;
            try {
                // Throwable is caught so that a missing or failing system print service still
                // yields a name.
                predeterminada = new ImpresoraDelSistema().resolver(null);
            } catch (Throwable e) {
                // Impresoras del sistema no disponibles: queda como "(ninguna)".
            }
            impresora = "impresora predeterminada: "
                    + (vacioANull(predeterminada) == null ? "(ninguna)" : predeterminada.trim());
        }
        return armarNombre(nombreBase(), impresora);
    }

    /** Nombre del equipo sin contexto de impresora. */
    public static String nombreDelEquipo() {
        return armarNombre(nombreBase(), null);
    }

    /** Ensamble puro: "base · programa" o "base · programa · impresora". */
    static String armarNombre(String base, String impresora) {
        String programa = "GPSTech Printer " + Constants.GPSTECH_VERSION;
        // A blank base leaves just the program name, with no leading separator.
        String nombre = base.trim().isEmpty() ? programa : base.trim() + " · " + programa;
        return impresora == null ? nombre : nombre + " · " + impresora;
    }

    private static String nombreBase() {
        String host = null;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception ignorado) {
            // Sin nombre de red: se prueba con las variables de entorno.
        }
        if (vacioANull(host) == null) {
            host = System.getenv("COMPUTERNAME");     // Windows
        }
        if (vacioANull(host) == null) {
            host = System.getenv("HOSTNAME");         // Linux/macOS
        }
        String sistema = System.getProperty("os.name", "");
        host = vacioANull(host);
        // If every host lookup fails, the base is just the OS name, and it may be empty.
        return host == null ? sistema : host + " · " + sistema;
    }

    /**
     * Lee cada clave de la primera fuente que la tenga; las propiedades de sistema (-Dlila.*)
     * quedan como respaldo.
     */
    public static ConfiguracionLila leer(Properties... fuentes) {
        int intervalo = INTERVALO_POR_OMISION;
        String crudo = buscar(INTERVALO, fuentes);
        if (crudo != null) {
            try {
                // An unreadable value falls back to 15, while a readable but small one is clamped
                // by the constructor.
                intervalo = Integer.parseInt(crudo.trim());
            } catch (NumberFormatException ignorado) {
                // Un valor ilegible cae al intervalo por omisión.
            }
        }
        return new ConfiguracionLila(
                buscar(URL, fuentes), buscar(TOKEN, fuentes), buscar(IMPRESORA, fuentes), intervalo,
                // El nombre se calcula del host, no se lee de ninguna fuente.
                buscar(EQUIPO, fuentes), nombreDelEquipo(buscar(IMPRESORA, fuentes)));
    }

    private static String buscar(String clave, Properties... fuentes) {
        if (fuentes != null) {
            // Sources are checked in the order given. A null or blank value moves on to the next
            // source, and system properties are consulted only when no source has the key.
            for (Properties p : fuentes) {
                if (p != null) {
                    String valor = vacioANull(p.getProperty(clave));
                    if (valor != null) {
                        return valor;
                    }
                }
            }
        }
        return vacioANull(System.getProperty(clave));
    }

    private static String vacioANull(String s) {
        // Non-empty values come back trimmed, so the stored text never carries surrounding spaces.
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static String limpiarUrl(String s) {
        s = vacioANull(s);
        // Every trailing slash is removed, and ClienteLila adds exactly one back when it builds
        // its base.
        while (s != null && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public boolean activa() {
        // The printer is optional, but without a URL and a token the agent is considered off.
        return url != null && token != null;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public String getImpresora() {
        return impresora;
    }

    public int getIntervaloS() {
        return intervaloS;
    }

    public String getEquipoId() {
        return equipoId;
    }

    public String getEquipoNombre() {
        return equipoNombre;
    }

    /** Resumen para la bitácora sin mostrar el token. */
    @Override
    public String toString() {
        return String.format("url=%s, token=%s, impresora=%s, intervalo=%ss, equipo=%s", url,
                token == null ? "(falta)" : "(puesto)",
                impresora == null ? "(la predeterminada)" : impresora,
                intervaloS, equipoId == null ? "(sin identificar)" : equipoId);
    }
}
