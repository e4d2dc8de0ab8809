// Test fake: the API type the economy bridge loads by name, implemented by the tests' provider.
package net.lorletix.economy.api;

public interface ShadowEconomyAPI {
    String defaultCurrency();

    String format(double amount, String currency);
}
