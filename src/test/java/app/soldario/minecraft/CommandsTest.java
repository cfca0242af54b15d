/*
 * Exercises the player's /store command and the console's /soldario status. Purchases are created
 * on the store side with store.console("give ..."), which returns the delivery id. Lines beginning
 * with a player name run as that player, "click steve N" clicks inventory slot N, and a trailing
 * tab asks for completions. Each await looks only at output printed since the last run, so every
 * check belongs to the command just typed.
 */
package app.soldario.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 6 to 11: /store (menu, claim, buy, login, help, completion) and /soldario status. */
class CommandsTest {
    @Test
    void storeMenuPagesClaimsAndLinksToTheStore() {
        try (Harness h = DeliveryTest.box()) {
            h.store.console("give steve starter");
            // With the starter kit this makes 37 waiting purchases, more than one menu page holds,
            // so slot 44 carries a Next page arrow.
            for (int i = 0; i < 36; i++) h.store.console("give steve daily");
            h.run("join steve").await("[chat steve] New purchases: 37.");
            h.run("steve /store").await("[inventory steve]   44: ARROW x1 \"Next page\"");
            h.await("[inventory steve]   39: CLOCK x1 \"Privileges\" | No active privileges");
            // Page two has Previous page in slot 9 and puts Daily bonus in slot 4, so the click in
            // the next step claims a purchase from the second page.
            h.run("click steve 44").await("[inventory steve]   9: ARROW x1 \"Previous page\"");
            h.await("[inventory steve]   4: GOLD_INGOT x1 \"Daily bonus\"");
            h.run("click steve 4").await("[chat steve] You received Daily bonus.");
            // One claim leaves 36 of the 37, the count shown on the Claim all button.
            h.await("\"Claim all\" | Purchases: 36");
            h.run("click steve 41").await("[chat steve] Store: [Store][open: https://store.example.com]");
            h.run("steve /store").await("\"Claim all\" | Purchases: 36");
            // Claim all in slot 40 gives all 36 at once, shows a title and closes the menu.
            h.run("click steve 40").await("[title steve] Purchases received! | Purchases given: 36");
            h.await("[inventory steve] closed");
            // With nothing left, /store answers in chat with a link to the store instead of
            // opening the menu.
            h.run("steve /store").await("[chat steve] You have no purchases waiting. [Store][open: https://store.example.com]");
        }
    }

    @Test
    void storeClaimTakesAllANumberOrAnId() {
        try (Harness h = DeliveryTest.box()) {
            // The returned delivery id is used below to claim by id and then to claim the same id
            // again.
            String starter = h.store.console("give steve starter");
            h.store.console("give steve kit:small");
            h.store.console("give steve daily");
            h.run("join steve").await("[chat steve] New purchases: 3.");
            // A bare claim lists waiting purchases by number, each with a link that claims by
            // delivery id.
            h.run("steve /store claim").await("[chat steve] 1. Starter kit [Claim][run: /store claim " + starter + "]");
            // Only three purchases wait, so number 9 is reported as unknown with a link back to
            // the menu.
            h.run("steve /store claim 9").await("[chat steve] There is no purchase \"9\". [Open][run: /store]");
            // Number 2 is the second listed purchase, the kit:small product, reported under its
            // display name.
            h.run("steve /store claim 2").await("[chat steve] You received Diamond kit (32 diamonds).");
            h.run("steve /store claim " + starter).await("[chat steve] You received Starter kit.");
            h.run("steve /store claim " + starter).await("[chat steve] This purchase was already claimed.");
            // After the two single claims only the daily bonus is left for all to take.
            h.run("steve /store claim all").await("[chat steve] You received Daily bonus.");
            h.run("steve /store claim").await("[chat steve] You have no purchases waiting.");
        }
    }

    @Test
    void storeBuyListsTakesLinksToPaymentAndKeepsLimits() {
        try (Harness h = Harness.connected()) {
            // buy lists each product with its price and limit; a free product gets a Take link
            // instead of Buy.
            h.run("join steve", "steve /store buy").await("[chat steve] Starter kit - free, once only [Take][run: /store buy starter]");
            h.await("[chat steve] Diamond kit (32 diamonds) - 119 ₽, once every 12 hours [Buy][run: /store buy kit:small]");
            // The free product is ordered and handed out in the same step, since steve is online
            // and delivery is not box.
            h.run("steve /store buy starter").await("[chat steve] Order \"Starter kit\" placed; it arrives in a few seconds.");
            h.await("[chat steve] You received Starter kit.");
            h.run("steve /store buy starter").await("[chat steve] This product can be bought only once.");
            String pay = "[Pay][open: https://store.example.com/pay/ord_2]";
            h.run("steve /store buy kit:small").await("[chat steve] Order created. Pay here: " + pay);
            // A second attempt at an unpaid product points to the same payment link instead of
            // creating another order.
            h.run("steve /store buy kit:small").await("[chat steve] You already have an unpaid order for this product. " + pay);
            h.run("steve /store buy daily").await("[chat steve] Order \"Daily bonus\" placed");
            // The daily product has a repeat limit, reported as the time left.
            h.run("steve /store buy daily").await("[chat steve] You can buy this product again in 1d.");
            // With payments switched off on the store side, buying a paid product gives a message
            // instead of a link.
            h.store.setPaymentsEnabled(false);
            h.run("steve /store buy vip").await("[chat steve] Payment is unavailable right now.");
        }
    }

    @Test
    void storeLoginSignsInWithACodeOnce() {
        try (Harness h = Harness.connected()) {
            h.run("join steve", "steve /store login ABC123").await("[chat steve] Done, you are signed in to Demo Craft Store.");
            // A login code works once; using it again is refused.
            h.run("steve /store login ABC123").await("[chat steve] Unknown or already used code.");
        }
    }

    @Test
    void storeHelpAndTabCompletion() {
        try (Harness h = Harness.connected()) {
            h.run("join steve", "steve /store help").await("[chat steve] /store claim all - claim all your purchases");
            h.await("[chat steve] /store login <code> - sign in to the store website with a code");
            // The reply line starts with [tab steve], so awaiting that prefix returns the whole
            // completion line for comparison.
            assertEquals("[tab steve] claim", h.run("steve /store cl\t").await("[tab steve]"));
            assertEquals("[tab steve] all", h.run("steve /store claim \t").await("[tab steve]"));
            assertEquals("[tab CONSOLE] status", h.run("soldario st\t").await("[tab CONSOLE]"));
        }
    }

    @Test
    void soldarioStatusShowsStoreKeyAndWaitingPurchases() {
        try (Harness h = DeliveryTest.box()) {
            h.store.console("give steve starter");
            h.run("join steve").await("[chat steve] New purchase: Starter kit!");
            h.run("soldario status").await("[console] Магазин: Demo Craft Store (st_demo); сервер: Survival (survival)");
            h.await("[console] Ключ: Game servers (adk_122b1ed2cc3f151a_...)");
            h.await("[console] Ожидают выдачи: 1 (игроков: 1)");
            // No line printed since status may contain the key's tail from index 26 on, so status
            // shows only a shortened key.
            assertTrue(h.since().stream().noneMatch(line -> line.contains(h.store.key().substring(26))));
        }
    }
}
