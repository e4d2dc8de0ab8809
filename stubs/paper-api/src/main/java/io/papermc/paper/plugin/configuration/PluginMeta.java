// Stand-in for Paper: what a plug-in declares about itself in plugin.yml.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {

    String getName();

    String getMainClass();

    String getVersion();

    String getDescription();

    List<String> getAuthors();

    String getAPIVersion();

    List<String> getPluginDependencies();

    List<String> getPluginSoftDependencies();

    default String getDisplayName() { return getName() + " v" + getVersion(); }
}
