package net.lorletix.minions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MetricsTest extends PluginTest {

    /** The shipped config.yml with a bStats id; bStats is relocated only in the shaded jar, so its check is off here. */
    @Override
    protected void prepare() throws IOException {
        System.setProperty("bstats.relocatecheck", "false");
        writeShipped("config.yml", text -> text.replace("bstats-id: 0", "bstats-id: 23456"));
    }

    @Test
    void anIdStartsTheMetrics() throws IOException {
        Path config = dir.resolve("plugins/bStats/config.yml");
        assertTrue(Files.isRegularFile(config));
        String text = Files.readString(config);
        assertTrue(text.contains("enabled: true") && text.contains("serverUuid: "), text);
    }
}
