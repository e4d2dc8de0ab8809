// Stand-in for Paper: what a plug-in declares about itself in plugin.yml.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getName();

    String getVersion();
}
