/*
 * Tests how the Lila settings are read from several property sources in order, how the polling
 * interval is corrected, and that a machine id is generated once and stored in the preferences
 * file.
 */
package qz.lila;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qz.common.PropertyHelper;

class ConfiguracionLilaTest {

    /**
     * Builds Properties from alternating key and value arguments; for example, fuente("a", "1",
     * "b", "2") gives a=1 and b=2.
     */
    private static Properties fuente(String... claveValor) {
        Properties p = new Properties();
        for (int i = 0; i < claveValor.length; i += 2) {
            p.setProperty(claveValor[i], claveValor[i + 1]);
        }
        return p;
    }

    @Test
    void cadaClaveSeLeeDeLaPrimeraFuenteQueLaTiene() {
        Properties prefs = fuente(ConfiguracionLila.URL, "http://prefs/", ConfiguracionLila.IMPRESORA, " ");
        Properties programa = fuente(ConfiguracionLila.URL, "http://programa", ConfiguracionLila.TOKEN, "T-programa",
                ConfiguracionLila.IMPRESORA, "Caja");
        // The sources are prefs, programa, then system properties. The token still comes from
        // programa, which has it. The interval of 30 comes from the system property, because
        // neither file sets it.
        System.setProperty(ConfiguracionLila.TOKEN, "T-sistema");
        System.setProperty(ConfiguracionLila.INTERVALO, "30");
        try {
            ConfiguracionLila c = ConfiguracionLila.leer(prefs, programa);
            assertEquals("http://prefs", c.getUrl());
            assertEquals("T-programa", c.getToken());
            assertEquals("Caja", c.getImpresora());
            assertEquals(30, c.getIntervaloS());
        } finally {
            System.clearProperty(ConfiguracionLila.TOKEN);
            System.clearProperty(ConfiguracionLila.INTERVALO);
        }
    }

    @Test
    void unIntervaloIlegibleOMuyCortoSeCorrige() {
        // Text that is not a number falls back to 15, and "2" is raised to 5.
        assertEquals(15, ConfiguracionLila.leer(fuente(ConfiguracionLila.INTERVALO, "cada rato")).getIntervaloS());
        assertEquals(5, ConfiguracionLila.leer(fuente(ConfiguracionLila.INTERVALO, "2")).getIntervaloS());
    }

    @Test
    void asegurarEquipoGuardaUnIdNuevoEnElArchivo(@TempDir Path carpeta) {
        // The folder does not exist yet; PropertyHelper.save creates it with mkdirs.
        File archivo = carpeta.resolve("gpstech/prefs.properties").toFile();
        PropertyHelper prefs = new PropertyHelper(archivo);
        String id = ConfiguracionLila.asegurarEquipo(prefs);

        // Reading the file again shows the id was written. The second asegurarEquipo call returns
        // the stored id instead of making a new one.
        assertEquals(id, new PropertyHelper(archivo).getProperty(ConfiguracionLila.EQUIPO));
        assertEquals(id, ConfiguracionLila.asegurarEquipo(prefs));
    }
}
