package app.soldario.minecraft.core;

/**
 * Журнал площадки: куда ядро пишет сообщения для консоли.
 */
public interface Log {

    void info(String message);

    void warning(String message);

    void error(String message);

    void error(String message, Throwable cause);
}
