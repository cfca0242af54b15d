package app.soldario.minecraft.core;

import java.time.Instant;
import java.util.UUID;

/**
 * Бэкэнд прав, через который плагин выдаёт и снимает группы.
 */
public interface PermissionBackend {
    /** Имя бэкэнда для сообщений. */
    String name();

    /**
     * Идентификатор бэкэнда, который пишется в записи о выдаче.
     */
    String id();

    /**
     * Снимает ли бэкэнд сам группы по истечении срока.
     */
    boolean endsTimedGroups();

    /**
     * Существует ли группа.
     */
    boolean groupExists(String group);

    /**
     * Как эта группа зовётся для вывода игроку.
     */
    String displayName(String group);

    /**
     * Выдаёт {@code days} дней или — при {@code null} — навсегда.
     * {@code null} у {@code expiresAt} значит вечную выдачу, {@code kept} —
     * что группа уже была и её не трогали.
     */
    Grant grant(GamePlayer player, String group, Integer days) throws Exception;

    /**
     * Снимает группу с игрока.
     *
     * {@code false} — снять не удалось.
     */
    boolean remove(UUID uuid, String player, String group);

    /**
     * Когда у игрока кончается группа в бэкэнде, или {@code null}.
     */
    Instant expiry(GamePlayer player, String group);

    /** То, что бэкэнд ответил на выдачу. */
    final class Grant {
        /**
         * True means the call changed nothing; GroupService then writes no record and tells the
         * player the group was kept.
         */
        public final boolean kept;
        /**
         * Null means a permanent grant, or no known expiry when kept is true.
         */
        public final Instant expiresAt;

        public Grant(boolean kept, Instant expiresAt) {
            this.kept = kept;
            this.expiresAt = expiresAt;
        }
    }
}
