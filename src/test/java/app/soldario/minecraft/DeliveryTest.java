/*
 * Checks how purchases made on the store reach a player: given at once by default, kept for
 * claiming in box mode, held while the player is dead, and reported back to the store as delivered
 * or failed. box() prepares a connected harness with box delivery, and deliveryStatus asks the
 * store what it recorded for a delivery id.
 */
package app.soldario.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 4 and 5: purchases fetched, kept, handed out or announced, and closed on the store. */
class DeliveryTest {
    /** Connected, with config.yml set to box delivery. */
    static Harness box() {
        return Harness.prepare().write("plugins/soldaRio/config.yml", "delivery: box\n").start().awaitConnected();
    }

    @Test
    void anOnlinePlayersPurchaseIsHandedOutAtOnce() {
        // The default configuration gives purchases to an online player at once.
        try (Harness h = Harness.connected()) {
            h.run("join steve");
            String id = h.store.console("give steve starter");
            // The starter product's commands show up as two give lines and a server message, then
            // chat, title and sound.
            h.await("[give] steve received 16 x BREAD");
            h.await("[give] steve received 1 x STONE_SWORD");
            h.await("[Server] steve took the starter kit");
            h.await("[chat steve] You received Starter kit.");
            h.await("[title steve] Purchase received! | Starter kit");
            h.await("[sound steve] entity.player.levelup");
            Harness.await("delivered " + id + " to steve", h.store);
            assertEquals("delivered", h.store.deliveryStatus(id));
        }
    }

    @Test
    void boxDeliveryOffersAClaimAndAProductWithoutCommandsFails() {
        try (Harness h = box()) {
            h.run("join steve");
            String kit = h.store.console("give steve starter");
            String coins = h.store.console("give steve coins");
            h.await("[chat steve] New purchase: Starter kit! [Claim][run: /store claim " + kit + "]");
            // The coins product has no commands, so the player is told and the store records the
            // delivery as failed.
            h.await("[chat steve] 1000 coins can't be given yet: it is not set up. Please tell the staff.");
            // Box mode keeps the waiting purchase in data.json under its delivery id.
            assertTrue(h.read("plugins/soldaRio/data.json").contains("\"deliveryId\": \"" + kit + "\""));
            // Zero wait: the earlier awaits already saw the messages, and nothing since the join
            // may be a give.
            assertTrue(h.absent("[give]", 0));
            Harness.await("delivered " + kit + " to steve", h.store);
            Harness.await("failed " + coins, h.store);
            assertEquals("failed", h.store.deliveryStatus(coins));
        }
    }

    @Test
    void joiningAndRespawningHandOutWhatWaits() {
        try (Harness h = Harness.connected()) {
            h.store.console("give steve starter");
            h.run("join steve").await("[chat steve] You received Starter kit.");
            // A dead player is told of the purchase, but the items wait until the respawn.
            h.run("die steve");
            h.store.console("give steve daily");
            h.await("[chat steve] New purchase: Daily bonus!");
            assertTrue(h.absent("[give] steve received 1 x EMERALD", 0));
            h.run("respawn steve").await("[give] steve received 1 x EMERALD");
        }
    }

    @Test
    void inBoxModeAJoiningPlayerIsReminded() {
        try (Harness h = box()) {
            h.store.console("give steve starter");
            h.run("join steve").await("[chat steve] New purchase: Starter kit!");
            // Leaving and joining again brings a reminder with the number waiting and links to
            // claim them all or open the menu.
            h.run("quit steve", "join steve")
                    .await("[chat steve] Purchases waiting for you: 1. [Claim all][run: /store claim all] [Open][run: /store]");
        }
    }
}
