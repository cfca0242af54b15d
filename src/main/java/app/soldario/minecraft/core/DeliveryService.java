/*
 * Runs the periodic pickup of store deliveries for players on the server. tick checks whether a
 * poll is due and gathers eligible names; claim runs the network requests through core.background
 * and returns a Batch; accept, the success callback, saves new deliveries to storage and then
 * passes them to announce. report then tells the site which deliveries are completed and which
 * failed. The polling flag allows only one poll at a time, from tick until accept or the crash
 * handler clears it. nextPollAt paces polls using the handshake interval, or a five-second retry
 * while the connection or storage is not ready.
 */
package app.soldario.minecraft.core;

import app.soldario.minecraft.api.ApiClient;
import app.soldario.minecraft.api.ApiException;
import app.soldario.minecraft.api.ClaimResult;
import app.soldario.minecraft.api.Delivery;
import app.soldario.minecraft.api.Handshake;
import app.soldario.minecraft.storage.StashEntry;
import app.soldario.minecraft.storage.StorageException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Забирает с сайта доставки для игроков на сервере, сохраняет их
 * в хранилище и закрывает на сайте.
 *
 * Пока соединение не готово, {@link #tick} опрос не начинает.
 */
public final class DeliveryService {
    /** Сколько раз подряд дочерпывать очередь для одной пачки игроков. */
    private static final int MAX_ROUNDS_PER_CHUNK = 5;

    /** Какие ники принимает магазин. */
    private static final Pattern STORE_NAME = Pattern.compile("^[a-z0-9_]{3,16}$");

    /**
     * Every other service used here is reached through this object: connection, storage, platform,
     * texts, settings, claims and logging.
     */
    private final Soldario core;

    /**
     * Starting at EPOCH makes the first tick poll at once, as soon as connection and storage are
     * ready.
     */
    private Instant nextPollAt = Instant.EPOCH;
    /**
     * Set just before the background claim starts and cleared in accept or in the crash handler;
     * while true, tick returns at once.
     */
    private boolean polling;
    /**
     * Stays null until the first accept runs.
     */
    private Instant lastPollAt;
    /**
     * A non-null value marks a run of failed polls: accept logs the failure warning only when this
     * is still null, and logs a recovery line when a later poll succeeds.
     */
    private String lastPollError;

    /** Неподходящие ники — не гудеть о них каждые несколько секунд. */
    private final Set<String> namesReported = new HashSet<>();

    DeliveryService(Soldario core) {
        this.core = core;
    }

    /** Момент завершения последнего опроса. */
    public Instant lastPollAt() {
        return lastPollAt;
    }

    /** Ошибка последней попытки, без неё — {@code null}. */
    public String lastPollError() {
        return lastPollError;
    }

    /**
     * Проверить доставки через пару секунд, не дожидаясь графика.
     * Опрос, назначенный раньше, не откладывается.
     */
    public void pollSoon() {
        final Instant soon = Instant.now().plusSeconds(2);

        // Only pulls the poll earlier, never pushes it later. For example, a poll due in 60 s
        // moves to now+2 s, while one due in 1 s, or already overdue, is left alone.
        if (nextPollAt.isAfter(soon)) {
            nextPollAt = soon;
        }
    }

    void tick(Instant now) {
        // A poll in flight, or a time not yet reached, returns without touching nextPollAt.
        if (polling || now.isBefore(nextPollAt)) {
            return;
        }

        final StoreConnection connection = core.connection();

        if (!connection.isReady() || !connection.can(StoreConnection.SCOPE_DELIVERIES)
                || !core.storage().isAvailable()) {
            // Retries in five seconds rather than a full handshake interval when the connection is
            // not ready, lacks the deliveries scope, or storage is unavailable.
            nextPollAt = now.plusSeconds(5);

            return;
        }

        // Интервал берётся из рукопожатия.
        final Handshake handshake = connection.handshake();
        // The next poll is scheduled before players are checked, so an empty server also waits the
        // full interval. For example, deliveriesSeconds 30 puts the next attempt 30 s after now.
        nextPollAt = now.plusSeconds(handshake.deliveriesSeconds);

        final List<String> claimable = claimable();

        // With no eligible players, polling is never set and no request is made.
        if (claimable.isEmpty()) {
            return;
        }

        // Set before the task is launched, so a tick that runs before the callback sees a poll
        // already in progress.
        polling = true;

        // These values are read on the calling side and handed into the lambda, so the static
        // claim method never touches core or this object's fields.
        final ApiClient client = connection.api();
        final String serverId = connection.serverId();
        final int claimPlayers = handshake.claimPlayers;
        final int claimBatch = handshake.claimBatch;

        core.background(
                () -> claim(client, serverId, claimable, claimPlayers, claimBatch),
                this::accept,
                crash -> {
                    // Флаг надо снять, иначе опрос больше не запустится.
                    polling = false;
                    // String.valueOf gives the text "null" for a message-less throwable.
                    // lastPollError therefore stays non-null, and the next successful accept logs
                    // recovery.
                    lastPollError = String.valueOf(crash.getMessage());

                    core.log().error(core.texts().console("console.poll_crashed"), crash);
                }
        );
    }

    // ----- опрос -----

    /**
     * Ники игроков, для которых можно забирать доставки: только те,
     * что принимает магазин, и только не повторяющиеся.
     */
    private List<String> claimable() {
        // A LinkedHashMap keeps the platform's player order while counting how many ready players
        // share each id.
        final Map<String, Integer> counts = new LinkedHashMap<>();

        for (GamePlayer player : core.platform().readyPlayers()) {
            final String id = player.id();

            // Ids must be lowercase letters, digits or underscore, 3 to 16 characters.
            // namesReported.add returns true only the first time, so each rejected id is warned
            // about once for the life of this service.
            if (!STORE_NAME.matcher(id).matches()) {
                if (namesReported.add(id)) {
                    core.log().warning(core.texts().console("console.name_not_accepted", player.name()));
                }

                continue;
            }

            counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
        }

        final List<String> kept = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Only ids held by exactly one ready player are kept. An id shared by two players is
            // dropped entirely, so neither of them gets deliveries. The "twice:" prefix keeps this
            // warning apart from bad-name entries in the same set.
            if (entry.getValue() == 1) {
                kept.add(entry.getKey());
            } else if (namesReported.add("twice:" + entry.getKey())) {
                core.log().warning(core.texts().console("console.name_twice", entry.getKey()));
            }
        }

        return kept;
    }

    /** Сетевые запросы; выполняется вне главного потока. */
    private static Batch claim(
            ApiClient client,
            String serverId,
            List<String> players,
            int claimPlayers,
            int claimBatch
    ) {
        // Gathers every non-empty ClaimResult. If an ApiException ends the loop, the results
        // gathered so far stay in the batch and are still processed by accept.
        final Batch batch = new Batch();

        try {
            // Игроков отправляем пачками по claimPlayers.
            for (int from = 0; from < players.size(); from += claimPlayers) {
                final List<String> chunk = players.subList(
                        from,
                        Math.min(players.size(), from + claimPlayers)
                );

                // Дочерпываем очередь, но не больше MAX_ROUNDS_PER_CHUNK раз.
                for (int round = 0; round < MAX_ROUNDS_PER_CHUNK; round++) {
                    // The subList view is copied into a new list before it is passed to the
                    // client. With up to five rounds, a chunk can be asked at most five times in
                    // one poll; whatever is left waits for the next poll.
                    final ClaimResult result = client.claim(serverId, new ArrayList<>(chunk), claimBatch);

                    // Забирать нечего.
                    if (result.claimToken == null || result.items.isEmpty()) {
                        break;
                    }

                    batch.results.add(result);

                    // Покупок меньше, чем позволено, — значит, очередь
                    // для этой пачки исчерпана.
                    if (result.items.size() < claimBatch) {
                        // For example, with claimBatch 10, a reply of 10 items asks again, while a
                        // reply of 4 ends this chunk.
                        break;
                    }
                }
            }
        } catch (ApiException fail) {
            // The exception stops the whole poll, including chunks not yet sent, not just the
            // current round.
            batch.error = fail;
        }

        return batch;
    }

    private void accept(Batch batch) {
        // Cleared first, so the next due tick can start a poll whatever happens below.
        polling = false;
        lastPollAt = Instant.now();

        // One timestamp is shared by every stash entry and received mark in this batch.
        final Instant now = Instant.now();

        // completed are closed on the site through complete and refused through fail. kept are new
        // deliveries still to be saved; they join completed only after the save succeeds.
        final List<Handover> completed = new ArrayList<>();
        final List<Handover> refused = new ArrayList<>();
        final List<Handover> kept = new ArrayList<>();

        // Одна доставка может прийти в нескольких ответах.
        final Set<String> seen = new HashSet<>();

        final Texts texts = core.texts();

        for (ClaimResult result : batch.results) {
            for (Delivery delivery : result.items) {
                // The seen set keeps only the first copy of a delivery, and the claim token of the
                // response that carried that copy.
                if (!seen.add(delivery.id)) {
                    continue;
                }

                // Эту доставку уже получили, её надо лишь закрыть на сайте.
                if (core.storage().wasReceived(delivery.id)) {
                    completed.add(new Handover(delivery.id, result.claimToken, null));

                    continue;
                }

                final StashEntry entry = StashEntry.fromDelivery(delivery, now);

                // У продукта нет команд доставки: выдать нечего.
                // Доставка уходит на сайт как проваленная, без повтора.
                if (entry.commands.isEmpty()) {
                    final Handover halted = new Handover(delivery.id, result.claimToken, null);
                    halted.reason = "The product has no delivery commands. Set them in the product's Delivery tab and give the product to the player again.";
                    halted.retry = false;

                    refused.add(halted);

                    core.log().warning(texts.console(
                            "console.delivery_no_commands",
                            delivery.id,
                            entry.productId,
                            entry.playerId,
                            entry.productName
                    ));

                    // The warning is logged either way; only a player who is online also gets a
                    // chat message.
                    final GamePlayer about = core.platform().player(entry.playerId);

                    if (about != null) {
                        about.send(texts.say(
                                about,
                                core.settings().errorColor,
                                "claim.not_configured",
                                core.claims().label(entry)
                        ));
                    }

                    continue;
                }

                kept.add(new Handover(delivery.id, result.claimToken, entry));
            }
        }

        if (!kept.isEmpty()) {
            try {
                // Сначала сохраняем доставки, потом закрываем их на сайте.
                core.storage().commit(data -> {
                    for (Handover handover : kept) {
                        data.stash.add(handover.entry);
                        data.received.put(handover.deliveryId, now);
                    }
                });

                // Reached only when commit returned without throwing.
                completed.addAll(kept);

                final List<StashEntry> stashed = new ArrayList<>();

                for (Handover handover : kept) {
                    stashed.add(handover.entry);
                }

                announce(stashed);
            } catch (StorageException cannotSave) {
                // Не сохранили — покупка не принята, сайт вернёт её в очередь.
                core.log().error(texts.console(
                        "console.delivery_cannot_save",
                        cannotSave.getMessage(),
                        kept.size()
                ));

                for (Handover handover : kept) {
                    // These refusals keep the default retry of true, unlike the no-commands case
                    // above, and carry the storage error text as the reason.
                    final Handover undone = new Handover(handover.deliveryId, handover.claimToken, null);
                    undone.reason = "The game server could not save the purchase: " + cannotSave.getMessage();

                    refused.add(undone);
                }
            }
        }

        // Reporting runs even when the poll ended with an error, so claims gathered before the
        // failure are still closed or failed.
        report(completed, refused);

        // For example, three failing polls in a row log one warning; the first successful poll
        // after them clears the error and logs the recovery line once.
        if (batch.error != null) {
            core.connection().observe(batch.error);

            // Предупреждение пишется только при первой ошибке подряд.
            if (lastPollError == null) {
                core.log().warning(texts.console("console.poll_failed", batch.error.describe()));
            }

            lastPollError = batch.error.describe();
        } else if (lastPollError != null) {
            lastPollError = null;
            core.log().info(texts.console("console.poll_works"));
        }
    }

    private void announce(List<StashEntry> entries) {
        // Если доставку пока нельзя выдать, причина уходит в лог.
        for (StashEntry entry : entries) {
            // diagnose returns null when nothing is wrong. Otherwise its text is logged for the
            // entry, whether the player is online or not.
            final String problem = core.claims().diagnose(entry);

            if (problem != null) {
                core.log().warning(core.texts().console(
                        "console.delivery_waiting_problem",
                        entry.deliveryId,
                        entry.productId,
                        entry.playerId,
                        problem
                ));
            }
        }

        // Groups entries by player id in arrival order, so each player gets a single notify or
        // claimAll call covering all of their items.
        final Map<String, List<StashEntry>> byPlayer = new LinkedHashMap<>();

        for (StashEntry entry : entries) {
            List<StashEntry> own = byPlayer.get(entry.playerId);

            if (own == null) {
                own = new ArrayList<>();
                byPlayer.put(entry.playerId, own);
            }

            own.add(entry);
        }

        for (Map.Entry<String, List<StashEntry>> part : byPlayer.entrySet()) {
            final GamePlayer player = core.platform().player(part.getKey());

            if (player == null) {
                // Игрока нет на сервере: доставка подождёт в хранилище.
                continue;
            }

            // Доставка пришла — напоминание при входе больше не нужно.
            core.cancelJoinReminder(part.getKey());

            // Items are claimed automatically only in AUTO mode and only for a living player;
            // otherwise the player is just told the items arrived.
            if (core.settings().delivery != Settings.Delivery.AUTO || player.isDead()) {
                core.notifyArrived(player, part.getValue());
                continue;
            }

            core.claims().claimAll(player, part.getValue());
        }
    }

    /** Сообщить сайту, какие доставки закрыты, а какие провалены. */
    private void report(List<Handover> completed, List<Handover> refused) {
        // Nothing to send means no background task is started.
        if (completed.isEmpty() && refused.isEmpty()) {
            return;
        }

        final ApiClient client = core.connection().api();

        // Without an API client, the site is not told about these deliveries in this poll.
        if (client == null) {
            return;
        }

        core.background(
                () -> {
                    // Each handover is its own request, so one failed call does not stop the rest.
                    // Failures are collected as text and logged in the callback.
                    final List<String> problems = new ArrayList<>();

                    for (Handover handover : completed) {
                        try {
                            client.complete(handover.deliveryId, handover.claimToken);
                        } catch (ApiException fail) {
                            // Потерянный claim проблемой не считаем.
                            if (!"claim_lost".equals(fail.code())) {
                                problems.add("complete " + handover.deliveryId + ": " + fail.describe());
                            }
                        }
                    }

                    for (Handover handover : refused) {
                        try {
                            client.fail(handover.deliveryId, handover.claimToken, handover.reason, handover.retry);
                        } catch (ApiException fail) {
                            // Refusals also ignore "delivery_closed", on top of "claim_lost".
                            if (!"claim_lost".equals(fail.code()) && !"delivery_closed".equals(fail.code())) {
                                problems.add("fail " + handover.deliveryId + ": " + fail.describe());
                            }
                        }
                    }

                    return problems;
                },
                problems -> {
                    for (String problem : problems) {
                        core.log().warning(core.texts().console("console.settle_failed", problem));
                    }
                },
                crash -> core.log().error(core.texts().console("console.settle_crashed"), crash)
        );
    }

    /** Результат опроса сайта. */
    private static final class Batch {
        final List<ClaimResult> results = new ArrayList<>();
        /**
         * Set when a request threw; results then hold only what arrived before the failure.
         */
        ApiException error;
    }

    /**
     * Покупка на руках у плагина. Если {@code entry} не {@code null}, её
     * сохраняют в хранилище, а сайту остаётся лишь узнать об этом; иначе
     * плагин отдаёт её сайту как проваленную — с {@link #reason}.
     */
    private static final class Handover {
        final String deliveryId;
        final String claimToken;
        final StashEntry entry;
        String reason;
        /**
         * Defaults to true; only the refusal for a product with no delivery commands sets it to
         * false.
         */
        boolean retry = true;

        Handover(String deliveryId, String claimToken, StashEntry entry) {
            this.deliveryId = deliveryId;
            this.claimToken = claimToken;
            this.entry = entry;
        }
    }
}
