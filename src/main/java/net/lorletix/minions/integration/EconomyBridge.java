package net.lorletix.minions.integration;

import java.util.Locale;
import java.util.UUID;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.core.text.NumberUtil;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Economia, senza avere ShadowEconomy tra le dipendenze.
 *
 * Da solo, ShadowMinions continua a funzionare: vendita automatica del raccolto
 * e potenziamenti a pagamento restano spenti, e lo si dice nel log una volta
 * sola. Con ShadowEconomy accanto, valgono le SUE monete.
 *
 * E' l'API (ShadowEconomyAPI) a fare i conti: ShadowMinions non li tocca mai.
 */
public final class EconomyBridge {

    private static final String API = "net.lorletix.economy.api.ShadowEconomyAPI";

    private static final Class<?>[] NONE = new Class<?>[0];
    private static final Class<?>[] UUID_STRING = {UUID.class, String.class};
    private static final Class<?>[] UUID_DOUBLE_STRING_STRING = {UUID.class, double.class, String.class, String.class};
    private static final Class<?>[] UUID_ITEM_STRING = {UUID.class, ItemStack.class, String.class};
    private static final Class<?>[] ITEM_ONLY = {ItemStack.class};
    private static final Class<?>[] DOUBLE_STRING = {double.class, String.class};

    /** Causale scritta accanto a ogni vendita e movimento chiesto da qui. */
    private static final String REASON = "ShadowMinions";

    private final MinionsCore core;
    private SuiteApi api;
    private String defaultCurrency = "";
    private String status = "assente";
    private boolean warned;

    public EconomyBridge(MinionsCore core) {
        this.core = core;
    }

    /** Cerca ShadowEconomy e, se c'e', si fida delle sue monete. Ripetibile. */
    public void detect() {
        if (!core.settings().economyEnabled()) {
            api = null;
            status = "spenta da config";
            return;
        }
        api = SuiteApi.attach("ShadowEconomy", API, core.logger());
        if (api == null) {
            status = "assente";
            return;
        }
        defaultCurrency = api.asString("defaultCurrency", NONE);
        status = "ShadowEconomy " + api.version();
        core.logger().info("Economia: collegata a ShadowEconomy"
                + " (valuta predefinita: " + (defaultCurrency.isEmpty() ? "?" : defaultCurrency) + ").");
    }

    public boolean available() {
        return api != null;
    }

    public String status() {
        return status;
    }

    /** Codice della valuta predefinita di ShadowEconomy, string vuota se assente. */
    public String defaultCurrency() {
        return defaultCurrency;
    }

    /**
     * Scritta nel config com'e' il valore. Vuota o una delle solite parole per
     * "la moneta da negozio" (soldi, money, default) vuol dire la predefinita
     * di ShadowEconomy; col nome secco si punta a quella precisa.
     */
    public String resolveCurrency(String configured) {
        if (configured == null || configured.isBlank()) return defaultCurrency;
        String c = configured.trim().toLowerCase(Locale.ROOT);
        if (c.equals("soldi") || c.equals("money") || c.equals("default")) return defaultCurrency;
        return configured.trim();
    }

    public double balance(OfflinePlayer player, String currency) {
        if (api == null || player == null) return 0D;
        return api.asDouble("balance", UUID_STRING, player.getUniqueId(), resolveCurrency(currency));
    }

    public boolean has(Player player, double amount, String currency) {
        if (api == null || player == null) return false;
        if (amount <= 0D) return true;
        return api.asBool("has", new Class<?>[]{UUID.class, double.class, String.class},
                player.getUniqueId(), amount, resolveCurrency(currency));
    }

    /**
     * Toglie dal conto di {@code player}. Senza l'economia accanto e' sempre
     * rifiutato: e' cosi' che un potenziamento a pagamento resta spento di
     * default, e non diventa gratis per omissione.
     */
    public boolean withdraw(Player player, double amount, String currency) {
        if (player == null || amount <= 0D) return amount <= 0D;
        if (api == null) {
            complainOnce();
            return false;
        }
        return api.asBool("withdraw", UUID_DOUBLE_STRING_STRING,
                player.getUniqueId(), amount, resolveCurrency(currency), REASON);
    }

    /** Aggiunge al conto. */
    public boolean deposit(UUID player, double amount, String currency, String reason) {
        if (player == null || amount <= 0D) return amount <= 0D;
        if (api == null) {
            complainOnce();
            return false;
        }
        String causale = (reason == null || reason.isBlank()) ? REASON : REASON + ": " + reason;
        return api.asBool("deposit", UUID_DOUBLE_STRING_STRING, player, amount,
                resolveCurrency(currency), causale);
    }

    /** Prezzo di vendita secondo ShadowEconomy, 0 se l'economia e' assente. */
    public double sellPrice(ItemStack item) {
        return api != null && item != null ? api.asDouble("sellPrice", ITEM_ONLY, item) : 0D;
    }

    /** Vende l'oggetto per conto del giocatore e ne restituisce il ricavo. 0 = niente venduto. */
    public double sellFor(UUID playerId, ItemStack stack, String reason) {
        if (api == null || playerId == null || stack == null || stack.getAmount() <= 0) return 0D;
        String causale = (reason == null || reason.isBlank()) ? REASON : REASON + ": " + reason;
        return api.asDouble("sellFor", UUID_ITEM_STRING, playerId, stack, causale);
    }

    /** Cifra formattata da ShadowEconomy, semplice se non c'e'. */
    public String format(double amount, String currency) {
        if (api == null) return NumberUtil.plain(amount);
        String s = api.asString("format", DOUBLE_STRING, amount, resolveCurrency(currency));
        return s.isEmpty() ? NumberUtil.plain(amount) : s;
    }

    private void complainOnce() {
        if (warned) return;
        warned = true;
        core.logger().warning("Serviva l'economia e non c'e' ShadowEconomy installato:"
                + " la vendita automatica del raccolto e i potenziamenti a pagamento restano spenti."
                + " I minion continuano a produrre e a depositare come sempre.");
    }
}
