/*
 * Runs the plugin through the Harness with files written before start: a config.yml with invalid
 * values and a partial German language file, then a data.json that does not parse. The first test
 * checks that bad values are replaced and reported, and that each player gets help in their client
 * language, falling back key by key to the server language. The second checks that the broken data
 * file is reported and that claims are refused. It also checks that no deliveries are fetched and
 * that the file is left exactly as written.
 */
package app.soldario.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 21-22: languages and bad config values; an unreadable data.json. */
class TextsAndStorageTest {
    @Test
    void clientLanguagesExtraLangFilesAndBadConfigValues() {
        try (Harness h = Harness.prepare()
                .write("plugins/soldaRio/config.yml", "delivery: later\ncolors:\n  text: red\n")
                .write("plugins/soldaRio/lang/de.yml", "help:\n  header: 'Shop-Befehle'\n")
                .start().awaitConnected()) {
            h.await("[WARNING] [soldaRio] Неверные значения в config.yml заменены: delivery: later -> auto; "
                    + "colors.text: red -> #E9EEF5;");
            h.await("Выдача: сразу; права: нет; вход: нет.");
            h.run("join ivan ru_ru", "join hans de_de", "join steve", "join pierre fr_fr",
                    "ivan /store help", "hans /store help", "steve /store help", "pierre /store help");
            h.await("[chat ivan] Команды магазина");
            h.await("[chat steve] Store commands");
            // de.yml has only the header; other keys come in the server's language, as for French
            h.await("[chat hans] Shop-Befehle");
            h.await("[chat hans] /store — меню покупок");
            h.await("[chat pierre] Команды магазина");
        }
    }

    @Test
    void unreadableDataFileIsReportedAndLeftUntouched() {
        String garbage = "{\"stash\": [oops";
        try (Harness h = Harness.prepare().write("plugins/soldaRio/data.json", garbage).start().awaitConnected()) {
            h.await("[SEVERE] [soldaRio] Не удалось прочитать ");
            String id = h.store.console("give steve starter");
            h.run("soldario status", "join steve", "steve /store claim");
            assertTrue(h.await("[console] Не удалось прочитать ").endsWith("Покупки не сохраняются, пока файл не исправлен."));
            h.await("[chat steve] Purchase storage is unavailable. Please tell the staff.");
            // purchases are not fetched while they cannot be kept (a poll is due 2 s after the join)
            assertTrue(h.absent("steve received", 4000));
            assertEquals("waiting", h.store.deliveryStatus(id));
            // The file is compared with the text written before start, to show that it was neither
            // rewritten nor cleared.
            assertEquals(garbage, h.read("plugins/soldaRio/data.json"));
        }
    }
}
