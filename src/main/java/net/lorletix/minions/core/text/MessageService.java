package net.lorletix.minions.core.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.minions.core.config.ConfigService;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The player-facing texts, read from the language files as MiniMessage.
 * Placeholders are name/value pairs that fill {@code <name>} tags; every
 * message also knows {@code <label>}, the command label this server answers
 * to. A player sees their own language when it is loaded, else the default.
 * A key missing from the file shows the key itself.
 */
public final class MessageService {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final String[] UNITS = {"day", "hour", "minute", "second"};

    private final ConfigService configs;
    /** Language code to message key to a String or a List of lines. */
    private volatile Map<String, Map<String, Object>> languages = Map.of();
    private volatile String label = "shadowminions";

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /** Reads every language file the config service loaded. */
    public void load() {
        Map<String, Map<String, Object>> loaded = new TreeMap<>();
        for (Map.Entry<String, ConfigurationSection> file : configs.languages().entrySet()) {
            Map<String, Object> texts = new HashMap<>();
            for (String key : file.getValue().getKeys(true)) {
                Object value = file.getValue().get(key);
                if (value instanceof List<?> list) {
                    texts.put(key, list.stream().map(String::valueOf).toList());
                } else if (value != null && !(value instanceof ConfigurationSection)) {
                    // Unquoted words like no or 10 reach here as booleans and numbers.
                    texts.put(key, String.valueOf(value));
                }
            }
            loaded.put(file.getKey(), texts);
        }
        languages = loaded;
    }

    public List<String> languages() {
        return List.copyOf(languages.keySet());
    }

    public String defaultLocale() {
        return ConfigService.DEFAULT_LANGUAGE;
    }

    /** The command label that {@code <label>} shows in every message. */
    public void label(String label) {
        this.label = label;
    }

    public void send(CommandSender sender, String key, Object... placeholders) {
        for (Component line : renderLines(sender, key, placeholders)) {
            sender.sendMessage(line);
        }
    }

    /** The whole message as one component; the lines of a list message are joined by newlines. */
    public Component render(CommandSender viewer, String key, Object... placeholders) {
        return parse(String.join("\n", lines(viewer, key)), placeholders);
    }

    /** One component per line, as item lore needs. */
    public List<Component> renderLines(CommandSender viewer, String key, Object... placeholders) {
        List<Component> result = new ArrayList<>();
        for (String line : lines(viewer, key)) {
            result.add(parse(line, placeholders));
        }
        return result;
    }

    /** The message's plain text in the default language. */
    public String plainOf(String key) {
        return plain(render(null, key));
    }

    public String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** MiniMessage text to a component, with the same placeholders as a message. */
    public Component parse(String text, Object... placeholders) {
        return MINI.deserialize(text == null ? "" : text, resolver(placeholders));
    }

    /** A short time such as {@code 1h 5m} or {@code 30s}: the largest unit and the next one when it is not zero. */
    public String duration(CommandSender viewer, long millis) {
        if (millis > 0 && millis < 1000) {
            return millis + unit(viewer, "millis");
        }
        long seconds = Math.max(0, millis / 1000);
        long[] amounts = {seconds / 86_400, seconds / 3_600 % 24, seconds / 60 % 60, seconds % 60};
        int first = 0;
        while (first < 3 && amounts[first] == 0) {
            first++;
        }
        String result = amounts[first] + unit(viewer, UNITS[first]);
        if (first < 3 && amounts[first + 1] > 0) {
            result += " " + amounts[first + 1] + unit(viewer, UNITS[first + 1]);
        }
        return result;
    }

    private String unit(CommandSender viewer, String unit) {
        return plain(render(viewer, "common.time." + unit));
    }

    /** The viewer's language first, then the default one, then the key itself. */
    @SuppressWarnings("unchecked")
    private List<String> lines(CommandSender viewer, String key) {
        Map<String, Map<String, Object>> all = languages;
        Object value = null;
        if (viewer instanceof Player player) {
            Map<String, Object> own = all.get(player.locale().getLanguage());
            value = own == null ? null : own.get(key);
        }
        if (value == null) {
            value = all.getOrDefault(defaultLocale(), Map.of()).get(key);
        }
        if (value instanceof List<?> list) {
            return (List<String>) list;
        }
        return List.of((value == null ? key : (String) value).split("\n", -1));
    }

    private TagResolver resolver(Object... placeholders) {
        TagResolver.Builder builder = TagResolver.builder().resolver(Placeholder.unparsed("label", label));
        if (placeholders != null) {
            for (int i = 0; i + 1 < placeholders.length; i += 2) {
                String name = String.valueOf(placeholders[i]);
                Object value = placeholders[i + 1];
                // Values are inserted as plain text, so a name or a number can never carry tags.
                builder.resolver(value instanceof ComponentLike component
                        ? Placeholder.component(name, component)
                        : Placeholder.unparsed(name, String.valueOf(value)));
            }
        }
        return builder.build();
    }
}
