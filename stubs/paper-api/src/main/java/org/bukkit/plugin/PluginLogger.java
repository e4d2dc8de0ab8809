// Stand-in for Paper: a logger printing "[LEVEL] [Name] message" lines to the stand-in console.
package org.bukkit.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;

public class PluginLogger extends Logger {

    public PluginLogger(Server server, String name) {
        super(name == null ? "Server" : name, null);
        // Bukkit's PluginLogger passes records up to the server logger at level ALL; this stub
        // prints them itself and drops anything below INFO.
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        String prefix = name == null ? "" : "[" + name + "] ";
        SimpleFormatter formatter = new SimpleFormatter();
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.print("[" + record.getLevel().getName() + "] " + prefix + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    server.print(trace.toString().stripTrailing());
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }
}
