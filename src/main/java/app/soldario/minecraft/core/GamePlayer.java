package app.soldario.minecraft.core;

import java.util.UUID;

/**
 * Игрок. Платформы отличаются только этим интерфейсом.
 */
public interface GamePlayer {
    /**
     * Идентификатор игрока, под которым его знает магазин.
     */
    String id();

    /** Ник — для экрана. */
    String name();

    /** Уникальный id игрока в игре. */
    UUID uuid();

    boolean isOnline();

    /**
     * Delivery only notifies a dead player of arrived deliveries and does not give them even in
     * AUTO mode.
     */
    boolean isDead();

    /** Язык клиента. */
    String language();

    /** Можно ли игроку кликать по сообщениям. */
    boolean canClick();

    /** Сообщение в чат. */
    void send(Rich message);

    /**
     * Большая надпись по центру экрана, цвета — в виде #RRGGBB.
     */
    void title(String title, String subtitle, String titleColor, String subtitleColor);

    /** Сыграть звук. Как он звучит — решает платформа. */
    void sound(Cue cue);

    /**
     * Какой это звук: в коде — понятие, а конкретный звук выбирает
     * платформа.
     */
    enum Cue {
        RECEIVED,

        WAITING,
    }
}
