package net.lorletix.minions.license;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.license.LicenseKey.Result;
import net.lorletix.minions.license.LicenseKey.Status;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * La licenza di questo server.
 *
 * <p>La chiave sta in {@code license.key} nella cartella del plugin e vale
 * solo se il server delle licenze ({@code license.server} in config.yml) la
 * accetta. Ogni richiesta e' un POST con un corpo
 * {@code application/x-www-form-urlencoded} ({@code key} o {@code token},
 * {@code fingerprint}, {@code version}); la risposta e' testo a righe
 * {@code nome=valore}: {@code status=OK} con {@code holder}, {@code tier},
 * {@code expires} (millisecondi, 0 se non scade) e, per il claim,
 * {@code key}. Qualunque altra risposta e' un rifiuto.
 *
 * <p>Senza chiave, o con una chiave rifiutata, valgono {@link Limits#FREE}.
 */
public final class LicenseService {

    /** Il livello della licenza. */
    public enum Tier { CREATOR, PREMIUM, FREE }

    /**
     * NONE: nessuna chiave; VALID: accettata; GRACE: accettata prima, ora il
     * server non risponde; REFUSED, EXPIRED, UNREACHABLE: versione gratuita.
     */
    public enum State { NONE, VALID, GRACE, REFUSED, EXPIRED, UNREACHABLE }

    public static final String DEFAULT_SERVER = "http://127.0.0.1:8765";
    /** Quanto resta valida una licenza accettata se il server non risponde piu'. */
    private static final long GRACE_MILLIS = Duration.ofDays(3).toMillis();
    private static final long DAY_MILLIS = Duration.ofDays(1).toMillis();
    private static final Duration TIMEOUT = Duration.ofSeconds(2);

    private final MinionsCore core;
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private final Set<UUID> branded = ConcurrentHashMap.newKeySet();

    private Runnable onUpgrade = () -> { };
    private HttpClient http;
    private String fingerprint;
    private volatile State state = State.NONE;
    private volatile License license;
    private volatile String key;
    /** Quando il server ha accettato la licenza l'ultima volta; da qui parte la tolleranza. */
    private volatile long acceptedAt;

    public LicenseService(MinionsCore core) {
        this.core = core;
    }

    /** @param action cosa fare quando si passa a un livello a pagamento */
    public void onUpgrade(Runnable action) {
        this.onUpgrade = action;
    }

    /** Legge la chiave salvata e la fa verificare; senza chiave non chiama nessuno. */
    public void start() {
        verify();
    }

    /** Come {@link #start()}, per {@code license refresh}. */
    public void reload() {
        Tier before = tier();
        verify();
        upgraded(before);
    }

    private void verify() {
        String stored = read(file("license.key"));
        key = stored == null ? null : LicenseKey.normalize(stored);
        if (key == null || key.isEmpty()) {
            key = null;
            set(State.NONE, null);
        } else {
            Result result = LicenseKey.wellFormed(key)
                    ? reply(post("/check", "key", key)) : new Result(Status.MALFORMED, null);
            switch (result.status()) {
                case OK -> accept(result.license());
                // Only a licence this run saw accepted keeps its tier while the server is away.
                case UNREACHABLE -> {
                    if (license != null && System.currentTimeMillis() - acceptedAt < GRACE_MILLIS) {
                        state = State.GRACE;
                    } else {
                        set(State.UNREACHABLE, null);
                    }
                }
                case EXPIRED -> set(State.EXPIRED, null);
                default -> set(State.REFUSED, null);
            }
        }
        core.logger().info("Licenza " + tier().name() + ": " + core.messages().plainOf(reasonKey()));
    }

    /**
     * Attiva una chiave: malformata e' rifiutata subito, altrimenti decide il
     * server. Solo se l'accetta la chiave viene salvata.
     */
    public Result activate(String raw) {
        String candidate = LicenseKey.normalize(raw);
        if (!LicenseKey.wellFormed(candidate)) {
            return new Result(Status.MALFORMED, null);
        }
        Result result = reply(post("/check", "key", candidate));
        if (result.ok()) {
            store(candidate, result.license());
        }
        return result;
    }

    /** Chiede al server di trasformare un codice d'acquisto in una chiave per questo server. */
    public void claim(CommandSender sender, String token) {
        Map<String, String> answer = post("/claim", "token", token == null ? "" : token.trim());
        Result result = reply(answer);
        String claimed = answer == null ? null : LicenseKey.normalize(answer.get("key"));
        if (result.ok() && !LicenseKey.wellFormed(claimed)) {
            result = new Result(Status.REFUSED, null);
        }
        if (result.ok()) {
            store(claimed, result.license());
            core.messages().send(sender, "license.claim-ok", "licence", result.license().describe());
        } else {
            core.messages().send(sender, "license.claim-failed", "reason", result.status().name());
        }
    }

    private void store(String acceptedKey, License accepted) {
        Tier before = tier();
        try {
            Files.createDirectories(core.plugin().getDataFolder().toPath());
            Files.writeString(file("license.key"), acceptedKey + System.lineSeparator());
        } catch (IOException e) {
            core.logger().warning("Non si e' potuta salvare la chiave di licenza: " + e.getMessage());
        }
        key = acceptedKey;
        accept(accepted);
        upgraded(before);
    }

    private void accept(License accepted) {
        acceptedAt = System.currentTimeMillis();
        set(State.VALID, accepted);
    }

    private void set(State newState, License newLicense) {
        license = newLicense;
        state = newState;
    }

    private void upgraded(Tier before) {
        if (before == Tier.FREE && tier() != Tier.FREE) {
            onUpgrade.run();
        }
    }

    // --------------------------------------------------------- STATO

    /** @return la licenza in vigore, oppure null */
    public License license() {
        License current = license;
        long now = System.currentTimeMillis();
        if (current == null || current.expired(now)) return null;
        if (state == State.GRACE && now - acceptedAt >= GRACE_MILLIS) return null;
        return current;
    }

    public State state() {
        // A licence that lapsed since the last check shows why it no longer counts.
        if (license != null && license() == null) {
            return state == State.GRACE ? State.UNREACHABLE : State.EXPIRED;
        }
        return state;
    }

    public Tier tier() {
        License current = license();
        return current == null ? Tier.FREE : current.tier();
    }

    public Limits limits() {
        return license() == null ? Limits.FREE : Limits.FULL;
    }

    public boolean isPremium() {
        return tier() != Tier.FREE;
    }

    /** @return la chiave del messaggio che spiega lo stato */
    public String reasonKey() {
        return "license.reason." + state().name().toLowerCase(Locale.ROOT);
    }

    public String maskedKey() {
        return LicenseKey.mask(key);
    }

    /** @return i giorni di tolleranza rimasti, arrotondati per eccesso; 0 fuori da GRACE */
    public int graceDaysLeft() {
        if (state() != State.GRACE) return 0;
        long left = acceptedAt + GRACE_MILLIS - System.currentTimeMillis();
        return (int) Math.max(0, (left + DAY_MILLIS - 1) / DAY_MILLIS);
    }

    /** Un id di questa installazione, creato una volta e tenuto in {@code fingerprint.txt}. */
    public synchronized String fingerprint() {
        if (fingerprint == null) {
            Path path = file("fingerprint.txt");
            String value = read(path);
            if (value == null || value.isBlank()) {
                value = UUID.randomUUID().toString();
                try {
                    Files.createDirectories(path.getParent());
                    Files.writeString(path, value + System.lineSeparator());
                } catch (IOException e) {
                    core.logger().warning("Non si e' potuta salvare l'impronta del server: " + e.getMessage());
                }
            }
            fingerprint = value.trim();
        }
        return fingerprint;
    }

    // --------------------------------------------------------- FUNZIONI

    /** @return {@code allowed}; se e' false lo scrive nel log una volta per funzione */
    public boolean feature(String name, boolean allowed) {
        if (!allowed && warned.add(name)) {
            core.logger().info(name + ": fa parte della versione Premium, su questo server resta spenta.");
        }
        return allowed;
    }

    /** Finche' restano i riferimenti al marchio, avvisa il player una volta sola. */
    public void brand(Player player) {
        if (limits().branding() && branded.add(player.getUniqueId())) {
            core.messages().send(player, "license.brand");
        }
    }

    // --------------------------------------------------------- SERVER

    /** Trasforma la risposta del server in un esito; null vuol dire nessuna risposta. */
    private static Result reply(Map<String, String> answer) {
        if (answer == null) return new Result(Status.UNREACHABLE, null);
        if (!"OK".equals(answer.get("status"))) return new Result(Status.REFUSED, null);
        try {
            Tier tier = Tier.valueOf(answer.getOrDefault("tier", ""));
            License accepted = new License(answer.getOrDefault("holder", "?"), tier,
                    Long.parseLong(answer.getOrDefault("expires", "0")));
            if (tier == Tier.FREE) return new Result(Status.REFUSED, null);
            if (accepted.expired(System.currentTimeMillis())) return new Result(Status.EXPIRED, null);
            return new Result(Status.OK, accepted);
        } catch (IllegalArgumentException malformed) {
            return new Result(Status.REFUSED, null);
        }
    }

    /** Un POST al server delle licenze; null se non risponde. */
    private Map<String, String> post(String path, String field, String value) {
        String body = form(field, value) + "&" + form("fingerprint", fingerprint())
                + "&" + form("version", core.version());
        String server = core.configs().main().getString("license.server", DEFAULT_SERVER);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(server.replaceAll("/+$", "") + path))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> response = client().send(request, HttpResponse.BodyHandlers.ofString());
            // A server error says nothing about the key, so it counts as no answer.
            if (response.statusCode() >= 500) return null;
            Map<String, String> answer = new HashMap<>();
            for (String line : response.body().split("\r?\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) answer.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            return answer;
        } catch (IOException | IllegalArgumentException e) {
            core.logger().warning("Il server delle licenze non risponde (" + server + "): " + e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private synchronized HttpClient client() {
        if (http == null) {
            http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        }
        return http;
    }

    private static String form(String name, String value) {
        return name + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private Path file(String name) {
        return core.plugin().getDataFolder().toPath().resolve(name);
    }

    private static String read(Path path) {
        try {
            return Files.isRegularFile(path) ? Files.readString(path).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
