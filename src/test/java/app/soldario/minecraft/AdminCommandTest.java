/*
 * Drives the admin console command end to end through the Harness: each test starts the plugin
 * against the local store server, types console lines, then waits for exact lines in the server's
 * output or the store's log. The check test turns on box delivery and a Vault with two groups so
 * that purchases stay waiting and one of them carries a problem. The reload test edits config.yml
 * while the server runs. The key test compares soldario.json before and after each key command.
 */
package app.soldario.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 12-14: {@code /soldario check}, {@code reload} and {@code key}. */
class AdminCommandTest {
    /**
     * Path relative to the harness folder; the key test reads it as text to show that a refused
     * key leaves the file byte for byte the same.
     */
    private static final String SETTINGS = "plugins/soldaRio/soldario.json";

    @Test
    void checkListsWaitingPurchasesWithProblemsAndGroups() {
        // Box delivery keeps purchases waiting instead of handing them out, so check has something
        // to list; the properties file reports Vault with only vip and premium, which is why the
        // legend purchase's group command fails.
        try (Harness h = Harness.prepare().write("plugins/soldaRio/config.yml", "delivery: box\n")
                .write("stand-ins.properties", "plugins=Vault\ngroups=vip,premium").start().awaitConnected()) {
            h.run("join steve", "soldario group steve vip 30", "soldario check alex");
            h.await("[console] У игрока alex нет ожидающих покупок.");
            h.store.console("give steve starter");
            h.store.console("give steve legend");
            // Waits on the store's log, not the server's, until it records dlv_2, so the plugin
            // holds that purchase before check runs.
            Harness.await("delivered dlv_2", h.store);
            // the name is matched in lower case
            h.run("soldario check Steve");
            h.await("[console] Покупки игрока steve (2):");
            assertEquals("[console]   Starter kit — доставка dlv_1, заказ ord_1",
                    h.await("Starter kit — "));
            assertEquals("[console]   Legend — доставка dlv_2, заказ ord_2 - команда «soldario group steve legend»: "
                    + "Группы legend нет в Vault (Stand-in).", h.await("Legend — "));
            // The end date depends on today, so it is matched by pattern: a year beginning with 20
            // and an instant ending in Z.
            assertTrue(h.await("группа vip").matches("\\[console]   группа vip, до 20\\d\\d-.+Z, через vault"));
        }
    }

    @Test
    void reloadTakesChangedConfig() {
        try (Harness h = Harness.connected()) {
            // Written after startup, so only the reload can bring in box delivery and English
            // texts; the console lines seen before this are in Russian.
            h.write("plugins/soldaRio/config.yml", "delivery: box\nlanguage: en\n");
            h.run("soldario reload", "join steve");
            h.await("[console] Settings and texts reloaded.");
            h.await("[INFO] [soldaRio] soldaRio 1.0.0 started on Stand-in 1.20.4. Delivery: through /store; "
                    + "permissions: none; login: none.");
            h.store.console("give steve starter");
            // A claim link instead of an immediate give shows that the reloaded box setting is in
            // force.
            h.await("[chat steve] New purchase: Starter kit! [Claim][run: /store claim dlv_1]");
        }
    }

    @Test
    void keyIsSetFromTheConsoleOnly() {
        try (Harness h = Harness.connected()) {
            String before = h.read(SETTINGS);
            // players are not operators: the server refuses /soldario before the plugin sees it
            h.run("join steve", "steve /soldario key " + h.store.key() + " lobby");
            h.await("[chat steve] You do not have permission to perform this command.");
            // A malformed key is refused with a console message, and the file must keep its
            // earlier text.
            h.run("soldario key adk_live_short");
            h.await("[console] Неверный ключ: скопируйте его из панели магазина целиком.");
            assertEquals(before, h.read(SETTINGS));

            h.run("soldario key " + h.store.key() + " lobby");
            h.await("[console] Ключ сохранён в ");
            h.await("ключ Game servers (adk_122b1ed2cc3f151a_...), сервер Lobby.");
            // The store logging a heartbeat for lobby shows that the plugin reconnected with the
            // new key and server name.
            Harness.await("heartbeat -> 200 lobby", h.store);
            assertTrue(h.read(SETTINGS).contains("\"server\": \"lobby\""));
        }
    }
}
