/*
 * Grants permission groups to online players from a command and tracks grant terms in plugin
 * storage. groupArguments strips the command name, parse checks the arguments and builds a
 * Request, and check confirms that a backend exists and has the group. grant then calls the
 * backend directly when the backend ends groups itself, or otherwise goes through vaultGrant,
 * which records the end date in storage; either way it adds a chat line to the caller's report.
 * expireDue, used only for backends that do not end groups themselves, removes groups whose term
 * has passed and deletes their records. grantsOf lists a player's still-active grants. Records are
 * matched by player id and by group name compared without regard to case.
 */
package app.soldario.minecraft.core;

import app.soldario.minecraft.storage.GroupGrant;
import app.soldario.minecraft.storage.StorageException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Сервис выдачи групп — общий для всех платформ.
 *
 * Если бэкэнд прав сам не снимает группы по сроку, срок ведёт
 * хранилище плагина, и группы снимает {@link #expireDue}.
 */
public final class GroupService {
    /** Как это читается в подсказке. */
    public static final String USAGE = "soldario group <player> <group> [days]";

    /**
     * Allows upper-case letters and dots, 1 to 17 characters; parse lowercases the accepted name
     * before building the Request.
     */
    private static final Pattern PLAYER = Pattern.compile("^[A-Za-z0-9_.]{1,17}$");
    private static final Pattern GROUP = Pattern.compile("^[A-Za-z0-9_.-]{1,40}$");

    private final Soldario core;

    GroupService(Soldario core) {
        this.core = core;
    }

    /** Разобранная команда выдачи группы. */
    public static final class Request {
        /**
         * player is the lowercased name; days is null for a permanent grant and otherwise at least
         * 1.
         */
        public final String player;
        public final String group;
        public final Integer days;

        Request(String player, String group, Integer days) {
            this.player = player;
            this.group = group;
            this.days = days;
        }
    }

    /**
     * Бэкэнд, который умеет сказать, состоит ли игрок в группе.
     */
    public interface Membership {
        /**
         * An optional capability: a backend may implement it, and memberWithoutRecord checks it
         * with instanceof.
         */
        boolean isMember(GamePlayer player, String group);
    }

    /**
     * Снимает из строки имя команды, оставляя лишь аргументы выдачи группы.
     *
     * @return аргументы группы, либо {@code null}, если это другая команда
     */
    public static String[] groupArguments(String[] args) {
        // Accepts "soldario.group", "soldario:soldario.group" and "soldario group", any case, with or
        // without "/": ["/SOLDARIO", "Group", "steve", "vip", "30"] gives ["steve", "vip", "30"].
        if (args.length == 0) {
            return null;
        }

        String name = args[0].toLowerCase(Locale.ROOT);

        if (name.startsWith("/")) {
            name = name.substring(1);
        }

        if (name.equals("soldario.group") || name.equals("soldario:soldario.group")) {
            return slice(args, 1);
        }

        // The two-word form needs "group" as its second word; anything else returns null, meaning
        // a different command.
        if ((name.equals("soldario") || name.equals("soldario:soldario"))
                && args.length > 1
                && args[1].equalsIgnoreCase("group")) {
            return slice(args, 2);
        }

        return null;
    }

    /**
     * Returns a console error text, or null on success, in which case the Request is stored in
     * request[0]; callers must pass an array of length at least 1. Examples: ["steve","vip","0"]
     * gives a permanent grant, "-3" or "abc" as days gives the bad-days message, and four
     * arguments give the usage text.
     */
    public String parse(String[] args, Request[] request) {
        final Texts texts = core.texts();

        if (args.length < 2 || args.length > 3) {
            return texts.console("console.group_usage", USAGE);
        }

        if (!PLAYER.matcher(args[0]).matches()) {
            return texts.console("console.group_bad_player", args[0]);
        }

        if (!GROUP.matcher(args[1]).matches()) {
            return texts.console("console.group_bad_group", args[1]);
        }

        Integer days = null;

        if (args.length == 3) {
            try {
                final int parsed = Integer.parseInt(args[2]);

                if (parsed < 0) {
                    // Throwing here sends negative numbers to the same bad-days message as text
                    // that is not a number.
                    throw new NumberFormatException();
                }

                // Ноль дней — навсегда.
                days = parsed == 0 ? null : parsed;
            } catch (NumberFormatException bad) {
                return texts.console("console.group_bad_days", args[2]);
            }
        }

        // The player name is lowercased; the group is kept exactly as typed.
        request[0] = new Request(args[0].toLowerCase(Locale.ROOT), args[1], days);

        return null;
    }

    /** Проверяет, что бэкэнд прав есть и группа в нём существует. */
    public String check(Request request) {
        final PermissionBackend backend = core.platform().permissions();

        if (backend == null) {
            return core.texts().console("console.group_no_backend");
        }

        if (!backend.groupExists(request.group)) {
            return core.texts().console("console.group_missing", request.group, backend.name());
        }

        return null;
    }

    /**
     * Выдаёт группу. Возвращает текст ошибки или {@code null}; сообщение
     * для игрока добавляет в {@code report}.
     */
    public String grant(Request request, List<Rich> report) {
        // check runs first, so a missing backend or group is reported before any player lookup.
        final String missing = check(request);

        if (missing != null) {
            return missing;
        }

        final GamePlayer player = core.platform().player(request.player);

        if (player == null) {
            // An offline player is refused; nothing is granted or recorded.
            return core.texts().console("console.group_offline", request.player);
        }

        final PermissionBackend backend = core.platform().permissions();
        final Instant now = Instant.now();

        final PermissionBackend.Grant grant;

        try {
            // Backends that end timed groups themselves get the grant call directly; the others go
            // through vaultGrant, which writes storage itself.
            grant = backend.endsTimedGroups()
                    ? backend.grant(player, request.group, request.days)
                    : vaultGrant(backend, player, request, now);
        } catch (Exception failed) {
            // Any failure, from the backend or from vaultGrant's storage commits, is returned as
            // text, using the exception's simple class name when it has no message.
            return failed.getMessage() == null ? failed.getClass().getSimpleName() : failed.getMessage();
        }

        // For backends that end groups themselves, the plugin still replaces any older record with
        // the new grant so that grantsOf can list it. A kept grant changes nothing, and a save
        // failure is only logged because the group is already granted.
        if (backend.endsTimedGroups() && !grant.kept) {
            try {
                core.storage().commit(data -> {
                    removeRecord(data.groups, player.id(), request.group);
                    data.groups.add(new GroupGrant(
                            player.id(),
                            player.uuid(),
                            player.name(),
                            request.group,
                            grant.expiresAt,
                            backend.id()
                    ));
                });
            } catch (StorageException failed) {
                core.log().warning(failed.getMessage());
            }
        }

        final Texts texts = core.texts();
        final String language = texts.languageOf(player);
        final Rich title = Rich.text(backend.displayName(request.group), core.settings().highlightColor);

        // kept gives group_kept, no end date gives group_permanent, and otherwise group_until
        // shows the date formatted in the player's language.
        report.add(grant.kept
                ? texts.say(player, core.settings().textColor, "claim.group_kept", title)
                : grant.expiresAt == null
                ? texts.say(player, core.settings().textColor, "claim.group_permanent", title)
                : texts.say(
                        player,
                        core.settings().textColor,
                        "claim.group_until",
                        title,
                        Format.date(texts, language, grant.expiresAt)
                ));

        core.log().info(texts.console(
                "console.group_granted",
                player.name(),
                request.group,
                grant.expiresAt == null ? "-" : grant.expiresAt.toString()
        ));

        return null;
    }

    /**
     * Выдача через бэкэнд, который сам сроки не ведёт: срок записывается
     * в хранилище плагина, своя действующая выдача продлевается от даты
     * окончания.
     */
    private PermissionBackend.Grant vaultGrant(
            PermissionBackend backend,
            GamePlayer player,
            Request request,
            Instant now
    ) throws Exception {
        // Scans every stored record; if several match, the last one wins.
        GroupGrant present = null;

        for (GroupGrant record : core.storage().data().groups) {
            if (record.playerId.equals(player.id()) && record.group.equalsIgnoreCase(request.group)) {
                present = record;
            }
        }

        // A permanent request always grants, replaces any old record with one that has no end
        // date, and reports a grant that was not kept.
        if (request.days == null) {
            backend.grant(player, request.group, null);

            // Copied to a final local because present is reassigned in the loop above and so
            // cannot be read inside the lambda.
            final GroupGrant forgotten = present;

            core.storage().commit(data -> {
                if (forgotten != null) {
                    removeRecord(data.groups, player.id(), request.group);
                }

                data.groups.add(new GroupGrant(
                        player.id(),
                        player.uuid(),
                        player.name(),
                        request.group,
                        null,
                        backend.id()
                ));
            });

            return new PermissionBackend.Grant(false, null);
        }

        // Постоянную группу сроком не заменяем.
        if (present != null && present.expiresAt == null) {
            return new PermissionBackend.Grant(true, null);
        }

        // Игрок уже в группе без записи плагина и без срока в бэкэнде —
        // группу не трогаем.
        if (present == null
                && backend.expiry(player, request.group) == null
                && memberWithoutRecord(backend, player, request.group)) {
            // A backend that does not implement Membership never takes this branch and always
            // receives the timed grant below.
            return new PermissionBackend.Grant(true, null);
        }

        // Действующую выдачу продлеваем от даты окончания, иначе — от текущего момента.
        final Instant base = present != null && present.expiresAt.isAfter(now)
                ? present.expiresAt
                : now;

        // Example: a record ending in 10 days plus a 30-day request gives an end 40 days from now;
        // an expired record, or no record, starts counting from now.
        final Instant expiresAt = extend(base, request.days);

        // The backend receives the plain day count, while storage keeps the plugin's computed end,
        // which can lie later than now plus days when a grant is extended.
        backend.grant(player, request.group, request.days);

        core.storage().commit(data -> {
            removeRecord(data.groups, player.id(), request.group);
            data.groups.add(new GroupGrant(
                    player.id(),
                    player.uuid(),
                    player.name(),
                    request.group,
                    expiresAt,
                    backend.id()
            ));
        });

        return new PermissionBackend.Grant(false, expiresAt);
    }

    /**
     * Состоит ли игрок в группе, если бэкэнд умеет это сказать.
     */
    private static boolean memberWithoutRecord(
            PermissionBackend backend,
            GamePlayer player,
            String group
    ) {
        // False for any backend that does not implement Membership.
        return backend instanceof Membership && ((Membership) backend).isMember(player, group);
    }

    /**
     * Снимает группы, срок которых вышел, и сообщает об этом игрокам.
     */
    void expireDue(Instant now) {
        if (!core.storage().isAvailable()) {
            return;
        }

        final PermissionBackend backend = core.platform().permissions();
        final List<GroupGrant> lapsed = new ArrayList<>();

        // Выдачи через LuckPerms снимает сам LuckPerms.
        for (GroupGrant record : core.storage().data().groups) {
            // A record is due when expiresAt is at or before now; permanent records, whose
            // expiresAt is null, never lapse.
            if (!"luckperms".equals(record.via) && record.expiresAt != null && !record.expiresAt.isAfter(now)) {
                lapsed.add(record);
            }
        }

        // Nothing is removed when there is no backend, or when the current backend ends groups
        // itself.
        if (lapsed.isEmpty() || backend == null || backend.endsTimedGroups()) {
            return;
        }

        final List<GroupGrant> expired = new ArrayList<>();

        for (GroupGrant record : lapsed) {
            // A failed removal keeps its record, so a later call finds it due again and warns
            // again.
            if (backend.remove(record.uuid, record.name, record.group)) {
                expired.add(record);
            } else {
                core.log().warning(core.texts().console(
                        "console.group_remove_failed",
                        record.name,
                        record.group
                ));
            }
        }

        if (expired.isEmpty()) {
            return;
        }

        try {
            core.storage().commit(data -> {
                // The due condition is checked again inside the commit, so a record for the same
                // player and group that was replaced by a grant with a later end is not removed.
                data.groups.removeIf(record -> {
                    for (GroupGrant done : expired) {
                        if (done.playerId.equals(record.playerId)
                                && done.group.equalsIgnoreCase(record.group)
                                && record.expiresAt != null
                                && !record.expiresAt.isAfter(now)) {
                            return true;
                        }
                    }

                    return false;
                });
            });
        } catch (StorageException failed) {
            // On a save failure nobody is notified and the records stay, so a later call finds
            // them due again.
            core.log().error(failed.getMessage());

            return;
        }

        for (GroupGrant record : expired) {
            core.log().info(core.texts().console("console.group_expired", record.name, record.group));

            // The log line is written for every expired grant; only online players also get a chat
            // message.
            final GamePlayer player = core.platform().player(record.playerId);

            if (player != null) {
                player.send(core.texts().say(
                        player,
                        core.settings().textColor,
                        "privileges.expired",
                        Rich.text(backend.displayName(record.group), core.settings().highlightColor)
                ));
            }
        }
    }

    /**
     * Действующие назначения игрока. Для выдач через LuckPerms срок
     * берётся у бэкэнда.
     */
    public List<GroupGrant> grantsOf(GamePlayer player) {
        final List<GroupGrant> records = core.storage().grantsOf(player.id());
        final PermissionBackend backend = core.platform().permissions();
        final Instant now = Instant.now();
        final List<GroupGrant> live = new ArrayList<>();

        for (GroupGrant record : records) {
            GroupGrant actual = record;

            // For records whose via is "luckperms" and that have an end date, the backend's
            // current expiry replaces the stored one. A null expiry from the backend means the
            // group is gone, and the record is left out.
            if (backend != null
                    && backend.endsTimedGroups()
                    && "luckperms".equals(record.via)
                    && record.expiresAt != null) {
                final Instant left = backend.expiry(player, record.group);

                if (left == null) {
                    continue;
                }

                actual = new GroupGrant(record.playerId, record.uuid, record.name, record.group, left, record.via);
            }

            // Records already past their end are left out, whether or not expireDue has removed
            // them yet.
            if (actual.expiresAt != null && !actual.expiresAt.isAfter(now)) {
                continue;
            }

            live.add(actual);
        }

        return live;
    }

    /** Имя, которое игрок видит. */
    public String displayName(String group) {
        final PermissionBackend backend = core.platform().permissions();

        // Falls back to the raw group name when no backend is present.
        return backend == null ? group : backend.displayName(group);
    }

    /**
     * Removes every record matching the player id and the group, ignoring case in the group name.
     */
    private static void removeRecord(List<GroupGrant> holdings, String playerId, String group) {
        final Iterator<GroupGrant> iterator = holdings.iterator();

        while (iterator.hasNext()) {
            final GroupGrant held = iterator.next();

            if (held.playerId.equals(playerId) && held.group.equalsIgnoreCase(group)) {
                iterator.remove();
            }
        }
    }

    /** Предел срока выдачи. */
    private static final Instant LATEST = Instant.parse("9000-01-01T00:00:00Z");

    private static Instant extend(Instant base, long days) {
        // Example: 30 days adds 2,592,000 seconds to base; any result later than LATEST is clamped
        // to LATEST.
        final Instant extended = base.plusSeconds(days * 86_400L);

        return extended.isAfter(LATEST) ? LATEST : extended;
    }

    private static String[] slice(String[] args, int from) {
        // Math.max keeps the length at zero if from is past the end. For example, five arguments
        // sliced from 2 give three.
        final String[] rest = new String[Math.max(0, args.length - from)];
        System.arraycopy(args, from, rest, 0, rest.length);

        return rest;
    }
}
