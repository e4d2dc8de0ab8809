package net.lorletix.minions.core.config;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One YAML file with typed, validated reads. A missing key gives the default
 * silently; a value of the wrong kind gives the default and a number out of
 * range is clamped, and both are reported as one line naming the file, the
 * path, the value and what was expected.
 */
public final class ConfigFile {

    /** A whole number with an optional unit: 500ms, 30s, 5m, 2h, 1d, or bare seconds. */
    private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");

    private final String name;
    private final ConfigurationSection data;
    private final Consumer<String> problems;

    public ConfigFile(String name, ConfigurationSection data, Consumer<String> problems) {
        this.name = name;
        this.data = data;
        this.problems = problems;
    }

    public Duration getDuration(String path, Duration def) {
        Object value = data.get(path);
        if (value == null) {
            return def;
        }
        try {
            if (value instanceof Integer || value instanceof Long) {
                long seconds = ((Number) value).longValue();
                if (seconds >= 0) {
                    return Duration.ofSeconds(seconds);
                }
            } else if (value instanceof Number number && number.doubleValue() >= 0) {
                return Duration.ofMillis(Math.round(number.doubleValue() * 1000));
            } else if (value instanceof String text) {
                Matcher matcher = DURATION.matcher(text.trim().toLowerCase(Locale.ROOT));
                if (matcher.matches()) {
                    long amount = Long.parseLong(matcher.group(1));
                    String unit = matcher.group(2) == null ? "s" : matcher.group(2);
                    return Duration.of(amount, switch (unit) {
                        case "ms" -> ChronoUnit.MILLIS;
                        case "m" -> ChronoUnit.MINUTES;
                        case "h" -> ChronoUnit.HOURS;
                        case "d" -> ChronoUnit.DAYS;
                        default -> ChronoUnit.SECONDS;
                    });
                }
            }
        } catch (ArithmeticException | NumberFormatException tooLarge) {
            // Falls through to the report below.
        }
        report(path, value, "una durata come 500ms, 30s, 5m, 2h o 1d");
        return def;
    }

    public int getInt(String path, int def, int min, int max) {
        return (int) whole(path, def, min, max);
    }

    /** Read without a range of its own, only the int one. */
    public int getInt(String path, int def) {
        return getInt(path, def, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** Read without a range. */
    public long getLong(String path, long def) {
        return whole(path, def, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public double getDouble(String path, double def, double min, double max) {
        Object value = data.get(path);
        if (value == null) {
            return def;
        }
        String expected = "un numero tra " + min + " e " + max;
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            report(path, value, expected);
            return def;
        }
        double read = number.doubleValue();
        if (read < min || read > max) {
            report(path, value, expected);
            return Math.max(min, Math.min(max, read));
        }
        return read;
    }

    public boolean getBool(String path, boolean def) {
        Object value = data.get(path);
        if (value == null) {
            return def;
        }
        if (value instanceof Boolean bool) {
            return bool;
        }
        report(path, value, "true o false");
        return def;
    }

    /** Numbers and booleans are read as their text, so a prefix like 123 still works. */
    public String getString(String path, String def) {
        Object value = data.get(path);
        if (value == null) {
            return def;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        report(path, value, "un testo");
        return def;
    }

    /** An empty list when the key is missing or is not a list. */
    public List<String> getStringList(String path) {
        Object value = data.get(path);
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object entry : list) {
                if (entry != null) {
                    result.add(entry.toString());
                }
            }
        } else if (value != null) {
            report(path, value, "una lista");
        }
        return result;
    }

    public Material getMaterial(String path, Material def) {
        Object value = data.get(path);
        if (value == null) {
            return def;
        }
        Material material = value instanceof String text ? Material.matchMaterial(text.trim()) : null;
        if (material == null) {
            report(path, value, "un materiale di Minecraft");
            return def;
        }
        return material;
    }

    /** The section at the path, or null when it is missing or is not a section. */
    public ConfigurationSection section(String path) {
        Object value = data.get(path);
        if (value instanceof ConfigurationSection section) {
            return section;
        }
        if (value != null) {
            report(path, value, "una sezione");
        }
        return null;
    }

    /** Records one problem line for this file. */
    public void report(String path, Object value, String expected) {
        String shown = value instanceof String ? "'" + value + "'" : String.valueOf(value);
        problems.accept(name + ": " + path + " = " + shown + ", atteso " + expected);
    }

    /** Whole numbers only; 2.0 counts as whole, 2.5 and text do not. */
    private long whole(String path, long def, long min, long max) {
        Object value = data.get(path);
        if (value == null) {
            return def;
        }
        String expected = min <= Integer.MIN_VALUE ? "un numero intero" : "un numero intero tra " + min + " e " + max;
        if (!(value instanceof Number number) || number.doubleValue() != Math.rint(number.doubleValue())) {
            report(path, value, expected);
            return def;
        }
        // A cast from double saturates, so an enormous value still clamps to the bound.
        long read = value instanceof Integer || value instanceof Long ? number.longValue() : (long) number.doubleValue();
        if (read < min || read > max) {
            report(path, value, expected);
            return Math.max(min, Math.min(max, read));
        }
        return read;
    }
}
