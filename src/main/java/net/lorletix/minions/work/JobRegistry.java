/*
 * Loads job definitions from minions.yml onto seven fixed engines and answers lookups by id. The
 * constructor fills the engine map once; each call to load then clears the definitions, the custom
 * fallbacks and the problem list and rebuilds them from the jobs section. For each job, read pulls
 * scalar settings and delegates the produce, fallback, recipe and target lists to helpers, which
 * report bad entries through problem. Lookups normalize ids the same way load does, so callers may
 * pass any case.
 */
package net.lorletix.minions.work;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.minions.core.config.ConfigFile;
import net.lorletix.minions.core.util.Ids;
import net.lorletix.minions.integration.CustomizerBridge;
import net.lorletix.minions.minion.Storage;
import net.lorletix.minions.work.jobs.BreedingJob;
import net.lorletix.minions.work.jobs.CombatJob;
import net.lorletix.minions.work.jobs.DiggingJob;
import net.lorletix.minions.work.jobs.FishingJob;
import net.lorletix.minions.work.jobs.HarvestJob;
import net.lorletix.minions.work.jobs.LumberJob;
import net.lorletix.minions.work.jobs.SmeltingJob;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The engines, and the jobs minions.yml defines on them. A job that cannot be used is skipped
 * and reported; an unknown material in one of its lists is reported and left out.
 */
public final class JobRegistry {
    /**
     * Engine id to engine, in registration order; that order is what the unknown-engine message
     * lists.
     */
    private final Map<String, Job> engines = new LinkedHashMap<>();
    /**
     * Normalized job id to definition, in file order; a second key that normalizes to the same id
     * replaces the first value but keeps its original position.
     */
    private final Map<String, JobDefinition> definitions = new LinkedHashMap<>();
    /** custom: key -> the vanilla material delivered in its place without the customizer. */
    private final Map<String, String> fallbacks = new HashMap<>();
    /**
     * Human-readable lines from the last load only; load clears them before reading.
     */
    private final List<String> problems = new ArrayList<>();

    /**
     * Each engine is stored under its own id, which is what a job's engine setting must match
     * after trimming and lowercasing.
     */
    public JobRegistry() {
        for (Job engine : new Job[]{new DiggingJob(), new LumberJob(), new HarvestJob(),
                new FishingJob(), new CombatJob(), new BreedingJob(), new SmeltingJob()}) {
            engines.put(engine.id(), engine);
        }
    }

    /** Reads every job under {@code jobs}, replacing what was loaded before. */
    public void load(ConfigFile minions) {
        // All three collections are cleared together, so a reload never mixes jobs, fallbacks or
        // problems from an earlier file.
        definitions.clear();
        fallbacks.clear();
        problems.clear();
        // A null file and a missing section both end with exactly one problem and zero jobs.
        ConfigurationSection jobs = minions == null ? null : minions.section("jobs");
        if (jobs == null) {
            problems.add("minions.yml: manca la sezione 'jobs', nessun mestiere caricato");
            return;
        }
        for (String key : jobs.getKeys(false)) {
            String path = "jobs." + key;
            // Read off the section itself, so the line lands here and not in the file's list too.
            if (!(jobs.get(key) instanceof ConfigurationSection)) {
                problem(path, jobs.get(key), "una sezione con il mestiere (saltato)");
                continue;
            }
            // A missing engine reads as an empty string, which matches no engine and so is
            // reported like a misspelled one.
            String engine = minions.getString(path + ".engine", "").trim().toLowerCase(Locale.ROOT);
            if (!engines.containsKey(engine)) {
                problem(path + ".engine", engine, "uno tra " + String.join(", ", engines.keySet())
                        + " (mestiere saltato)");
                continue;
            }
            // The id comes from the section key, not from any field inside it, lowercased before
            // Ids.type.
            JobDefinition job = read(minions, path, normalize(key), engine);
            definitions.put(job.id(), job);
        }
    }

    private JobDefinition read(ConfigFile c, String path, String id, String engine) {
        // Cost is read first because the sellable default below depends on it: a job with cost 0
        // is unsellable unless the file says otherwise.
        double cost = c.getDouble(path + ".price.cost", 0, 0, 1_000_000_000_000D);
        JobBlocks blocks = new JobBlocks(
                c.getBool(path + ".blocks.consume", true),
                c.getBool(path + ".blocks.regenerate", false),
                c.getDuration(path + ".blocks.regenerate-after", Duration.ofSeconds(5)).toMillis(),
                c.getInt(path + ".blocks.vertical", 1, 0, 16),
                c.getBool(path + ".blocks.replant", false));
        // Every number is read with its default followed by the lower and upper bound passed to
        // ConfigFile; the argument order here must match the record's component order exactly.
        return new JobDefinition(id, engine,
                c.getString(path + ".name", id),
                c.getMaterial(path + ".icon", Material.PLAYER_HEAD),
                c.getString(path + ".head-texture", ""),
                c.getString(path + ".model", ""),
                c.getInt(path + ".max-level", 10, 1, 1_000),
                c.getDuration(path + ".interval", Duration.ofSeconds(10)).toMillis(),
                c.getDouble(path + ".speed-per-level", 0.05, 0.0, 0.9),
                c.getInt(path + ".amount", 1, 1, 10_000),
                c.getDouble(path + ".yield-per-level", 0.1, 0.0, 100.0),
                c.getLong(path + ".xp.base", 100L),
                c.getDouble(path + ".xp.growth", 1.5, 1.0, 10.0),
                c.getLong(path + ".xp.per-action", 1L),
                c.getInt(path + ".radius.base", 2, 0, 32),
                c.getDouble(path + ".radius.per-level", 0.0, 0.0, 4.0),
                c.getInt(path + ".storage.base", 64, 1, 1_000_000),
                c.getInt(path + ".storage.per-level", 64, 0, 1_000_000),
                produce(c, path), recipes(c, path), targets(c, path), blocks,
                c.getBool(path + ".fuel", true),
                c.getBool(path + ".offline", true),
                c.getBool(path + ".price.sellable", cost > 0),
                cost,
                c.getString(path + ".price.currency", "money"));
    }

    /** Entries {@code KEY: n} or {@code KEY: min-max}; unusable ones are kept but reported. */
    private List<Produce> produce(ConfigFile c, String path) {
        List<Produce> out = new ArrayList<>();
        ConfigurationSection section = c.section(path + ".produce");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Object value = section.get(key);
                // Splits on the first dash with optional spaces: "2 - 5" gives min 2 and max 5,
                // "3" gives min and max 3. A negative "-3" splits into an empty string and "3", so
                // min becomes 0 and the entry is invalid.
                String[] range = String.valueOf(value).trim().split("\\s*-\\s*", 2);
                int min = number(range[0]);
                Produce produce = new Produce(Storage.normalize(key), min,
                        range.length > 1 ? number(range[1]) : min);
                // Invalid entries are still added to the list; harvest skips them, so a bad line
                // yields nothing instead of shifting the other entries.
                if (!produce.valid()) {
                    problem(path + ".produce." + key, value, "un oggetto di Minecraft o custom:<id>"
                            + " con quantita' n oppure min-max, 0 < min <= max");
                }
                out.add(produce);
            }
        }
        // Fallbacks live in one registry-wide map, so when two jobs name the same custom key, the
        // job loaded later wins.
        ConfigurationSection fallback = c.section(path + ".fallback");
        if (fallback != null) {
            for (String key : fallback.getKeys(false)) {
                String name = fallback.getString(key, "");
                Material material = Material.matchMaterial(name);
                // Only a custom key mapped to a real item material is kept; the material is stored
                // by its enum name.
                if (material == null || !material.isItem()
                        || !CustomizerBridge.isCustom(Storage.normalize(key))) {
                    problem(path + ".fallback." + key, name,
                            "una chiave custom:<id> con un oggetto di Minecraft");
                    continue;
                }
                fallbacks.put(Storage.normalize(key), material.name());
            }
        }
        // The list is returned as an immutable copy, so a definition's produce list cannot change
        // after loading.
        return List.copyOf(out);
    }

    /** Input -> output pairs, each a material or a custom: key. */
    private Map<String, String> recipes(ConfigFile c, String path) {
        Map<String, String> out = new LinkedHashMap<>();
        ConfigurationSection section = c.section(path + ".recipes");
        // No section gives an empty immutable map; otherwise the result is an unmodifiable view of
        // the map built below.
        if (section == null) return Map.of();
        for (String key : section.getKeys(false)) {
            String output = section.getString(key, "");
            // Both sides go through the same validity test as a one-per-cycle produce entry, so
            // AIR and non-item materials are rejected as either input or output.
            if (!item(key) || !item(output)) {
                problem(path + ".recipes." + key, output, "due oggetti di Minecraft o custom:<id>");
                continue;
            }
            out.put(Storage.normalize(key), Storage.normalize(output));
        }
        return Collections.unmodifiableMap(out);
    }

    private Set<Material> targets(ConfigFile c, String path) {
        // Duplicate target names collapse in the set, and every entry must be a placeable block
        // type.
        Set<Material> out = EnumSet.noneOf(Material.class);
        for (String name : c.getStringList(path + ".targets")) {
            Material material = Material.matchMaterial(name);
            if (material == null || !material.isBlock()) {
                problem(path + ".targets", name, "un blocco di Minecraft");
                continue;
            }
            out.add(material);
        }
        return Collections.unmodifiableSet(out);
    }

    private static boolean item(String key) {
        // Builds a throwaway 1..1 entry only to reuse Produce's rule for what counts as an item
        // key.
        return new Produce(Storage.normalize(key), 1, 1).valid();
    }

    private static int number(String text) {
        try {
            // Any unreadable amount becomes 0, and 0 always fails the 0 < min check in Produce.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            // Unreadable amounts make the entry invalid, which is then reported.
            return 0;
        }
    }

    private void problem(String path, Object value, String expected) {
        // Strings are quoted in the message; other values, including null, are shown through
        // String.valueOf.
        String shown = value instanceof String ? "'" + value + "'" : String.valueOf(value);
        problems.add("minions.yml: " + path + " = " + shown + ", atteso " + expected);
    }

    private static String normalize(String id) {
        // Lowercasing happens before Ids.type, at both load and lookup, so "Minatore" and
        // "minatore" find the same job.
        return Ids.type(id.toLowerCase(Locale.ROOT));
    }

    /** The job with this id, or null for null or an unknown id. */
    public JobDefinition definition(String id) {
        return id == null ? null : definitions.get(normalize(id));
    }

    /** The engine a job runs on, or null. */
    public Job engineOf(JobDefinition definition) {
        // Returns null when the definition is null; the engine itself comes from the map filled in
        // the constructor.
        return definition == null ? null : engines.get(definition.engine());
    }

    public boolean has(String id) {
        return definition(id) != null;
    }

    public Set<String> ids() {
        // A read-only live view: it shows whatever the latest load left in the map.
        return Collections.unmodifiableSet(definitions.keySet());
    }

    public Collection<JobDefinition> all() {
        return Collections.unmodifiableCollection(definitions.values());
    }

    public int size() {
        return definitions.size();
    }

    /** The engines the loaded jobs run on. */
    public Set<String> engineIds() {
        // Builds a fresh set on each call holding only the engines that loaded jobs use, in
        // first-use order, so its size can be smaller than the engine count.
        Set<String> used = new LinkedHashSet<>();
        for (JobDefinition job : definitions.values()) used.add(job.engine());
        return used;
    }

    /** The vanilla material a custom: produce key is delivered as without the customizer. */
    public String fallbackFor(String key) {
        return fallbacks.get(Storage.normalize(key));
    }

    /** One line per problem found by the last load. */
    public List<String> problems() {
        // A read-only view of the list that the next load clears and refills.
        return Collections.unmodifiableList(problems);
    }
}
