// Stand-in for Paper: the console's main class - java -jar paper-api-...-server.jar <plug-in jars...>
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.logging.Level;

public final class Main {

    private Main() {}

    /** Starts the server in the current folder, loads and enables the jars named, then runs stdin lines until stop or end of input. */
    public static void main(String[] args) throws Exception {
        Console console = Console.start(Path.of("").toAbsolutePath());
        for (String jar : args) {
            try {
                console.loadJar(new File(jar));
            } catch (Exception e) {
                console.server().getLogger().log(Level.SEVERE, jar + " did not load", e);
            }
        }
        console.enableAll();
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) console.server().print("> " + line);
            if (line.trim().equalsIgnoreCase("stop")) break;
            console.execute(line);
        }
        console.stop();
        System.exit(0);
    }
}
