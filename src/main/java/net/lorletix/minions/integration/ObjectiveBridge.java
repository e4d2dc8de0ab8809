/*
 * Passes minion progress events (placing, levelling, producing) to a quests plugin and a
 * battle-pass plugin that are found at runtime through SuiteApi, so neither is needed to compile.
 * detect attaches both APIs, or clears them when objectives are off in settings, registers the
 * three objective types on the quests side and logs one announcement. fire then sends each event
 * to whichever APIs are attached. detect can run again, but the registration and announcement
 * flags are never reset.
 */
package net.lorletix.minions.integration;

import net.lorletix.minions.MinionsCore;

import org.bukkit.entity.Player;

/**
 * Missioni e sfide, senza dipendenze.
 *
 * ShadowQuests riceve i progressi con fireNamed; ShadowBattlePass con
 * fireCustom. Si spara a entrambi, ciascuno resta muto se manca.
 */
public final class ObjectiveBridge {

    private static final String QUESTS = "net.lorletix.quests.api.ShadowQuestsAPI";
    private static final String BATTLEPASS = "net.lorletix.battlepass.api.ShadowBattlePassAPI";

    /**
     * These arrays describe the exact signatures handed to SuiteApi.call; the amount is the
     * primitive long.class, matching the long passed by fire.
     */
    private static final Class<?>[] PLAYER_STRING_LONG_STRING = {Player.class, String.class, long.class, String.class};
    private static final Class<?>[] PLAYER_STRING_LONG = {Player.class, String.class, long.class};
    private static final Class<?>[] REGISTER = {String.class, String.class, String.class, String.class};

    /**
     * Each constant is both an objective type registered on ShadowQuests and the type value
     * callers pass to fire.
     */
    public static final String PLACED = "minion_place";
    public static final String LEVELLED = "minion_level";
    public static final String PRODUCED = "minion_produce";

    private final MinionsCore core;
    private SuiteApi quests;
    private SuiteApi battlePass;
    private boolean typesRegistered;
    private boolean announced;

    public ObjectiveBridge(MinionsCore core) {
        this.core = core;
    }

    public void detect() {
        if (!core.settings().objectivesEnabled()) {
            quests = null;
            battlePass = null;
            return;
        }
        quests = SuiteApi.attach("ShadowQuests", QUESTS, core.logger());
        battlePass = SuiteApi.attach("ShadowBattlePass", BATTLEPASS, core.logger());
        // Only ShadowQuests gets types registered; ShadowBattlePass receives its keys in fire with
        // no prior registration.
        if (quests != null) registerTypes();
        if (quests != null || battlePass != null) {
            if (!announced) {
                announced = true;
                core.logger().info("Obiettivi: collegato a "
                        + (quests != null ? "ShadowQuests" : "")
                        + (quests != null && battlePass != null ? " e " : "")
                        + (battlePass != null ? "ShadowBattlePass" : "")
                        + ". I minion fanno avanzare missioni e sfide.");
            }
        }
    }

    public boolean available() {
        return quests != null || battlePass != null;
    }

    public String status() {
        if (!core.settings().objectivesEnabled()) return "spenti da config";
        if (quests == null && battlePass == null) return "assenti";
        // trim drops the trailing space when only quests is attached: "Quests " becomes "Quests",
        // while both attached gives "Quests BattlePass".
        return ((quests != null ? "Quests " : "")
                + (battlePass != null ? "BattlePass" : "")).trim();
    }

    /** Registra i tipi di obiettivo su ShadowQuests, una volta sola. */
    private void registerTypes() {
        if (typesRegistered || quests == null) return;
        // The flag is set before the calls, so a later detect skips registration even if quests
        // was detached and attached again in between.
        typesRegistered = true;
        quests.call("registerObjectiveType", REGISTER, PLACED, "NAME", "minions", "minions");
        quests.call("registerObjectiveType", REGISTER, LEVELLED, "NAME", "levels", "minions");
        quests.call("registerObjectiveType", REGISTER, PRODUCED, "NAME", "items", "minions");
    }

    /**
     * Fa avanzare un obiettivo: tipo "minion_place|minion_level|minion_produce",
     * quantita', e un nome che discrimina l'obiettivo. Per ShadowBattlePass il
     * nome, se c'e', si aggiunge al tipo dopo i due punti.
     */
    public void fire(Player player, String type, long amount, String category) {
        // Zero or negative amounts never reach either API.
        if (player == null || amount <= 0) return;
        if (quests != null) {
            quests.call("fireNamed", PLAYER_STRING_LONG_STRING, player, type, amount, category);
        }
        if (battlePass != null) {
            // For example, type minion_produce with category WHEAT gives the key
            // "minion_produce:WHEAT"; a null or blank category leaves just the type.
            String key = category == null || category.isBlank() ? type : type + ":" + category;
            battlePass.call("fireCustom", PLAYER_STRING_LONG, player, key, amount);
        }
    }
}
