// Test fake: the service type the suite bridge loads by name, implemented by the tests' provider.
package net.lorletix.control.api;

import java.util.List;

public interface SuiteControl {
    String controlVersion();

    String versionOf(String id);

    String latestOf(String id);

    boolean updateAvailable(String id);

    List<String> installedIds();
}
