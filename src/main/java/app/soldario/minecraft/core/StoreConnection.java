/*
 * Keeps the plugin's link to the store API. start() loads connection settings and builds the
 * client, and then each tick() may start a background handshake or heartbeat through
 * core.background. A handshake is accepted only when the API major version, the store game and the
 * target server all check out. Until then, problem holds a message and isReady() stays false.
 * Failures clear the handshake and schedule a retry with backoff. start() and stop() raise
 * generation, and callbacks carrying an older generation return early, so replies from an earlier
 * client cannot change the current state.
 */
package app.soldario.minecraft.core;

import app.soldario.minecraft.api.ApiClient;
import app.soldario.minecraft.api.ApiException;
import app.soldario.minecraft.api.Handshake;
import app.soldario.minecraft.api.ServerRef;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Соединение площадки с магазином: настройки, клиент, handshake,
 * heartbeat и переподключение.
 */
public final class StoreConnection {

    /**
     * Scope names passed to handshake.can. Heartbeats are sent only with SCOPE_SERVERS, and both
     * scopes are checked and reported once on the first connection.
     */
    public static final String SCOPE_DELIVERIES = "deliveries:write";
    public static final String SCOPE_SERVERS = "servers:write";

    /**
     * Once an accepted handshake is older than this, tick starts a renewal while the connection
     * stays ready.
     */
    private static final Duration HANDSHAKE_LIFETIME = Duration.ofMinutes(10);

    private final Soldario core;

    private ConnectionSettings settings;
    private ApiClient api;
    private Handshake handshake;
    private String serverId;
    private String problem;

    /**
     * The EPOCH starting values make any time comparison treat the action as already due.
     */
    private Instant handshakeAt = Instant.EPOCH;
    private Instant nextHandshakeAt = Instant.EPOCH;
    /**
     * Consecutive failures that drive the scheduleHandshake backoff. It is reset by start, by a
     * successful connection and by observe.
     */
    private int handshakeFailures;
    /**
     * While true, tick does not start another handshake. It is cleared only by the callback of the
     * same generation, or by start.
     */
    private boolean handshakeRunning;

    private Instant nextHeartbeatAt = Instant.EPOCH;
    private boolean heartbeatRunning;
    /**
     * The last message written by logOnce. Clearing it on start, on connection and after a
     * heartbeat succeeds lets a repeated problem be logged again.
     */
    private String lastLogged;

    /** Чтобы ответы прежнего подключения не попали в новое. */
    private int generation;

    StoreConnection(Soldario core) {
        this.core = core;
    }

    public ConnectionSettings settings() {
        return settings;
    }

    public ApiClient api() {
        return api;
    }

    public Handshake handshake() {
        return handshake;
    }

    /** Id своей площадки — его и шлем в heartbeat. */
    public String serverId() {
        return serverId;
    }

    /** Запись площадки из ответа handshake. */
    public ServerRef server() {
        return handshake == null || serverId == null ? null : handshake.server(serverId);
    }

    /** Что с подключением; null — все в порядке. */
    public String problem() {
        return problem;
    }

    /** Есть клиент, принятый handshake и своя площадка, проблем нет. */
    public boolean isReady() {
        // problem must be null as well. start sets problem to a "connecting" message, so the
        // connection is not ready until onHandshake clears it.
        return api != null && handshake != null && serverId != null && problem == null;
    }

    public boolean can(String scope) {
        return handshake != null && handshake.can(scope);
    }

    // === Подключение и остановка
    void start(File settingsFile) {
        // Raising generation first makes the callbacks of any request still in flight return
        // early. The running flags are reset here because those callbacks will no longer clear
        // them.
        ++generation;
        api = null;
        handshake = null;
        serverId = null;
        lastLogged = null;
        handshakeFailures = 0;
        handshakeRunning = false;
        heartbeatRunning = false;

        ConnectionSettings.Loaded loaded = ConnectionSettings.read(settingsFile, core.texts());
        if (loaded.warning != null) {
            core.log().warning(loaded.warning);
        }
        settings = loaded.settings;
        // Without settings, api stays null, so tick does nothing until the next start.
        if (settings == null) {
            problem = loaded.problem;
            core.log().error(problem);
            return;
        }

        api = new ApiClient(settings.apiUrl, settings.key,
            "soldaRio-Minecraft/" + core.platform().pluginVersion()
                + " (" + core.platform().serverName() + ")");
        // The connecting message keeps isReady() false until a handshake is accepted.
        problem = core.texts().console("console.connecting", settings.apiUrl);
        // Due now, so the first tick after start begins the handshake at once.
        nextHandshakeAt = Instant.now();
    }

    void stop() {
        // Only the connection state is dropped here. The running flags and counters are left for
        // the next start to reset.
        ++generation;
        api = null;
        handshake = null;
        serverId = null;
    }

    /**
     * Not ready: start a handshake once it is due, and send nothing else. Ready: renew a stale
     * handshake, and send a heartbeat when due if the key has the servers scope.
     */
    void tick(Instant now) {
        if (api == null) {
            return; // подключения нет
        }
        if (!isReady()) {
            if (!handshakeRunning && !now.isBefore(nextHandshakeAt)) {
                beginHandshake();
            }
            return;
        }
        // Handshake устаревает — повторяем его.
        if (!handshakeRunning && Duration.between(handshakeAt, now).compareTo(HANDSHAKE_LIFETIME) > 0) {
            beginHandshake();
        }
        if (!heartbeatRunning && !now.isBefore(nextHeartbeatAt) && can(SCOPE_SERVERS)) {
            beginHeartbeat(now);
        }
    }

    /**
     * Ошибка связи при принятом handshake: сбрасываем его и повторяем
     * подключение через 5 секунд.
     */
    void observe(ApiException e) {
        // Only connection problems, and only while a handshake is held, reset the link. Other
        // errors are ignored here. handshakeFailures is zeroed so that backoff after this 5-second
        // retry starts again from 5 seconds.
        if (e.isConnectionProblem() && handshake != null) {
            handshake = null;
            serverId = null;
            problem = explain(e);
            handshakeFailures = 0;
            nextHandshakeAt = Instant.now().plusSeconds(5);
            logOnce(problem, true);
        }
    }

    private void beginHandshake() {
        handshakeRunning = true;
        // The client and generation are captured when the request starts, so the callbacks compare
        // against the generation that was current then.
        ApiClient api = this.api;
        int generation = this.generation;
        core.background(api::handshake,
            handshake -> {
                if (generation != this.generation) {
                    return;
                }
                handshakeRunning = false;
                onHandshake(handshake);
            },
            error -> {
                if (generation != this.generation) {
                    return;
                }
                handshakeRunning = false;
                onHandshakeFailed(error);
            });
    }

    private void onHandshake(Handshake handshake) {
        // Read before accept replaces the handshake, so a renewal can be told apart from a first
        // connection.
        boolean wasReady = isReady();
        String reason = accept(handshake);
        if (reason != null) {
            this.handshake = null;
            serverId = null;
            problem = reason;
            // A rejected handshake backs off like a failure, but without a Retry-After hint.
            scheduleHandshake(null);
            logOnce(reason, true);
            return;
        }

        handshakeAt = Instant.now();
        // On a renewal, the heartbeat schedule, problem and the log state are kept as they are.
        if (wasReady) {
            // Уже подключены — handshake лишь продлен.
            return;
        }

        problem = null;
        handshakeFailures = 0;
        lastLogged = null;
        // The first heartbeat is due at once; later ones follow the handshake or store interval.
        nextHeartbeatAt = Instant.now(); // первое сердцебиение сразу
        core.deliveries().pollSoon();
    }

    private void onHandshakeFailed(Exception e) {
        ApiException error = e instanceof ApiException ? (ApiException) e : null;

        // Уже подключены, и ошибка не связана с соединением: повторить handshake через минуту.
        if (isReady() && (error == null || !error.isConnectionProblem())) {
            // handshakeAt is moved back so that the age passes HANDSHAKE_LIFETIME in about 60
            // seconds: now minus 10 minutes plus 60 seconds. Meanwhile the old handshake stays in
            // use.
            handshakeAt = Instant.now().minus(HANDSHAKE_LIFETIME).plusSeconds(60);
            return;
        }

        handshake = null;
        serverId = null;
        problem = error != null ? explain(error)
            : core.texts().console("console.handshake_failed", String.valueOf(e.getMessage()));
        // retryAfterSeconds may be null; scheduleHandshake then uses plain backoff.
        scheduleHandshake(error == null ? null : error.retryAfterSeconds());
        // A transient ApiException is logged as a warning. Any other error, including one that is
        // not an ApiException, is logged as an error.
        logOnce(core.texts().console("console.retrying", problem),
            error == null || !error.isTransient());
    }

    /** null — подключились; иначе проблема одной строкой. */
    private String accept(Handshake handshake) {
        Texts texts = core.texts();

        // Поддерживается только основная версия API 2.
        if (!handshake.apiVersion.split("\\.")[0].equals("2")) {
            return texts.console("console.api_version", handshake.apiVersion);
        }
        if (!handshake.storeGame.equalsIgnoreCase("minecraft")) {
            return texts.console("console.wrong_game", handshake.storeGame);
        }

        String configured = settings.server;
        Handshake previous = this.handshake;

        String id;
        // A server bound to the key takes precedence over the configured one. The mismatch warning
        // appears only when previous is null, so renewals do not repeat it.
        if (handshake.keyServer != null) {
            // Ключ привязан к площадке — настройка не действует.
            String forced = handshake.keyServer.id;
            if (configured != null && !configured.equals(forced) && previous == null) {
                core.log().warning(texts.console("console.key_bound_ignored", forced, configured));
            }
            id = forced;
        } else if (configured == null) {
            return texts.console("console.key_unbound", ConnectionSettings.FILE_NAME, handshake.serverList());
        } else if (handshake.server(configured) == null) {
            return texts.console("console.unknown_server", configured, handshake.serverList());
        } else {
            id = configured;
        }

        // Fields are set only after every check passes. On rejection they are left as they were,
        // and onHandshake then clears them.
        this.handshake = handshake;
        serverId = id;

        // The connection report is written on the first accepted handshake, not on renewals.
        if (previous == null) {
            report(handshake);
        }
        return null;
    }

    private void report(Handshake handshake) {
        Texts t = core.texts();
        ServerRef mine = handshake.server(serverId);
        core.log().info(t.console("console.connected",
            handshake.storeName, handshake.storeId, handshake.keyName, settings.maskedKey(),
            mine == null ? serverId : mine.name));

        List<String> missing = new ArrayList<>();
        if (!can(SCOPE_DELIVERIES)) {
            missing.add("deliveries:write (" + t.console("console.scope_deliveries") + ")");
        }
        if (!can(SCOPE_SERVERS)) {
            missing.add("servers:write (" + t.console("console.scope_servers") + ")");
        }
        if (!missing.isEmpty()) {
            core.log().warning(t.console("console.key_lacks", String.join("; ", missing)));
        }

        // Предупреждаем, если часы расходятся с магазином больше чем на минуту.
        if (handshake.serverTime != null) {
            // The absolute gap in whole seconds between the store's time and the local clock. For
            // example, a store 90 seconds ahead gives 90, which is above 60 and triggers the
            // warning.
            long skew = Math.abs(Duration.between(handshake.serverTime, Instant.now()).getSeconds());
            if (skew > 60) {
                core.log().warning(t.console("console.clock_skew", skew));
            }
        }

        if (!handshake.paymentsEnabled) {
            core.log().info(t.console("console.payments_disabled"));
        }
    }

    /** Понятное объяснение ошибки API. */
    private String explain(ApiException e) {
        Texts t = core.texts();
        // network_error and timeout reuse the exception message with a period added. Unknown codes
        // fall back to the generic handshake_failed text.
        switch (e.code()) {
            case "unauthorized":
                return t.console("console.key_rejected", settings.maskedKey(), ConnectionSettings.FILE_NAME);
            case "domain_mismatch":
                return t.console("console.domain_mismatch", settings.apiUrl, ConnectionSettings.DEFAULT_API_URL);
            case "store_not_found":
                return t.console("console.store_not_found", settings.apiUrl, ConnectionSettings.FILE_NAME);
            case "network_error":
            case "timeout":
                return e.getMessage() + '.';
            default:
                return t.console("console.handshake_failed", e.describe());
        }
    }

    /** Отсрочка 5, 10, 20, 40, 60 сек; Retry-After — нижняя граница. */
    private void scheduleHandshake(Integer retryAfter) {
        ++handshakeFailures;
        // The shift is min(failures-1, 4), so failures 1 to 5 give 5, 10, 20, 40 and 80, and 80 is
        // capped to 60. With Retry-After 120 the delay becomes 120.
        long delay = Math.min(60, 5L << Math.min(handshakeFailures - 1, 4));
        if (retryAfter != null) {
            delay = Math.max(delay, retryAfter);
        }
        nextHandshakeAt = Instant.now().plusSeconds(delay);
    }

    // === Сердцебиение ========================================================

    private void beginHeartbeat(Instant now) {
        heartbeatRunning = true;
        // The next heartbeat is scheduled before the request, so ticks in between do not resend
        // it. A valid suggested interval from the reply replaces this.
        nextHeartbeatAt = now.plusSeconds(handshake.heartbeatSeconds);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("server", serverId);
        // Player counts are clamped to 0..100000 before sending.
        body.put("online", Math.max(0, Math.min(100_000, core.platform().onlineCount())));
        body.put("maxPlayers", Math.max(0, Math.min(100_000, core.platform().maxPlayers())));
        body.put("gameVersion", Format.clip(core.platform().serverName(), 40));
        body.put("pluginVersion", Format.clip(core.platform().pluginVersion(), 40));

        ApiClient api = this.api;
        int generation = this.generation;
        core.background(() -> api.heartbeat(body),
            suggested -> {
                if (generation != this.generation) {
                    return;
                }
                heartbeatRunning = false;
                // A successful heartbeat clears lastLogged, so the next failure is logged even if
                // it has the same text.
                lastLogged = null;
                // Магазин может задать свой интервал, не меньше 15 секунд.
                if (suggested != null && suggested >= 15) {
                    nextHeartbeatAt = Instant.now().plusSeconds(suggested);
                }
            },
            error -> {
                if (generation != this.generation) {
                    return;
                }
                heartbeatRunning = false;
                if (error instanceof ApiException) {
                    // observe may drop the handshake and log its own error. The heartbeat warning
                    // below is still logged, because its text is different.
                    observe((ApiException) error);
                }
                logOnce(core.texts().console("console.heartbeat_failed",
                        error instanceof ApiException
                                ? ((ApiException) error).describe() : String.valueOf(error.getMessage())),
                    false);
            });
    }

    /** Одна и та же причина пишется в журнал один раз подряд. */
    private void logOnce(String message, boolean error) {
        // Only the most recent message is compared, so two alternating messages are both logged
        // every time.
        if (message.equals(lastLogged)) {
            return;
        }
        lastLogged = message;
        if (error) {
            core.log().error(message);
        } else {
            core.log().warning(message);
        }
    }
}
