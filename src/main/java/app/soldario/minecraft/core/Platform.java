package app.soldario.minecraft.core;

import java.io.File;
import java.util.List;

/**
 * Площадка, на которой работает плагин: сервер, потоки, игроки, команды и права.
 */
public interface Platform {

    String serverName();

    String pluginVersion();

    File dataFolder();
    Log log();

    /** Выполнить в главном потоке. */
    void runMain(Runnable task);
    /** Выполнить позже с задержкой. */
    void runLater(Runnable task, long delay);

    /** Выполнить вне главного потока. */
    void runAsync(Runnable task);

    List<GamePlayer> readyPlayers();

    GamePlayer player(String name);

    /** Зарегистрирована ли команда на площадке. */
    CommandCheck checkCommand(String command);

    /**
     * Three answers rather than a boolean, so a platform that cannot check a command is not
     * reported as lacking it.
     */
    enum CommandCheck {
        KNOWN,      // команда точно есть
        UNKNOWN,    // команды точно нет
        UNSURE      // площадка не может ответить
    }

    /** {@code true}, если команда выполнена. */
    boolean dispatch(String command);

    int onlineCount();

    int maxPlayers();

    PermissionBackend permissions();
}
