// Stand-in for Paper: how a YamlConfiguration is saved - its header, and whether the defaults are copied in.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Stand-in: the header, or null. */
    String header() { return header; }

    /** Stand-in: whether saving copies in the defaults that are not set. */
    boolean copyDefaults() { return copyDefaults; }
}
