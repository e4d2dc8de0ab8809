package net.lorletix.minions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Base of the tests: the stand-in server in a temporary folder with the plug-in loaded as Paper
 * loads it. Subclasses may write files into {@link #data()} in {@link #prepare()}, before the start.
 */
public abstract class PluginTest {

    @TempDir
    protected Path dir;
    protected Console console;
    protected MinionsCore core;

    /** Runs before the plug-in starts: the place to write config files. */
    protected void prepare() throws IOException { }

    @BeforeEach
    void startServer() throws IOException {
        Files.createDirectories(data());
        prepare();
        start();
    }

    @AfterEach
    void stopServer() {
        if (console != null) console.stop();
    }

    /** Starts the server on {@link #dir} and enables the plug-in. */
    protected void start() {
        console = Console.start(dir);
        console.server().setOutput(new PrintStream(OutputStream.nullOutputStream()));
        core = ((ShadowMinionsPlugin) console.load(ShadowMinionsPlugin.class)).core();
    }

    /** Stops the server and starts it again on the same folder. */
    protected void restart() {
        console.stop();
        start();
    }

    /** The plug-in's data folder. */
    protected Path data() {
        return dir.resolve("plugins/ShadowMinions");
    }

    /** Writes the shipped file (config.yml, minions.yml) into the data folder, edited. */
    protected void writeShipped(String name, UnaryOperator<String> edit) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/" + name)) {
            Files.writeString(data().resolve(name), edit.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** Runs console verbs, one a line, and gives back what they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(console.run(line));
        return out.toString();
    }

    /** Runs code on the server's main thread, as events and world changes need. */
    protected <T> T onMain(java.util.concurrent.Callable<T> job) {
        return console.server().call(job);
    }
}
