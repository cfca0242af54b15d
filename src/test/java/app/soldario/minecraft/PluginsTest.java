package app.soldario.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 18-20: votes (NuVotifier), the login wait (AuthMe), Bedrock players (floodgate). */
class PluginsTest {
    private static Harness with(String plugins, String config) {
        return Harness.prepare().write("stand-ins.properties", "plugins=" + plugins)
                .write("plugins/soldaRio/config.yml", config).start().awaitConnected();
    }

    @Test
    void voteIsToldToTheStoreAndThePlayerThanked() {
        try (Harness h = with("NuVotifier", "")) {
            // A console line that makes the server report a vote by steve on the site topg.
            h.run("join steve", "vote steve topg");
            h.await("[chat steve] Thanks for voting on topg! You got 10 ₽.");
            Harness.await("credited 10 to steve for topg", h.store);
        }
    }

    @Test
    void playerNotLoggedInGetsNothingUntilHeLogsIn() {
        try (Harness h = with("AuthMe", "")) {
            // The startup summary names AuthMe as the login plugin.
            h.await("вход: AuthMe.");
            h.run("join steve", "join alex", "login alex", "steve /store buy", "steve /store login ABC123");
            // Both of steve's store commands are refused before his login, while alex has already
            // logged in.
            assertEquals(2, h.since().stream().filter(l -> l.equals("[chat steve] Log in to the server first.")).count(),
                    String.join("\n", h.since()));
            String steve = h.store.console("give steve starter");
            h.store.console("give alex starter");
            // alex's purchase comes in a poll that would have taken steve's too
            h.await("[give] alex received 16 x BREAD");
            // The store still lists steve's purchase as waiting after alex's was handed out.
            assertEquals("waiting", h.store.deliveryStatus(steve));
            assertTrue(h.since().stream().noneMatch(l -> l.contains("steve received")));

            h.run("login steve", "steve /store login ABC123");
            h.await("[chat steve] Done, you are signed in to Demo Craft Store.");
            // Once steve logs in, his held purchase is handed out with no further action.
            h.await("[give] steve received 16 x BREAD");
        }
    }

    @Test
    void bedrockPlayerSeesCommandsAsText() {
        try (Harness h = with("floodgate", "delivery: box\n")) {
            // Joins steve with a locale and as a Bedrock player, which floodgate reports.
            h.run("join steve en_us bedrock");
            h.store.console("give steve starter");
            h.await("[chat steve] New purchase: Starter kit! /store claim dlv_1");
            h.run("steve /store claim 5");
            h.await("[chat steve] There is no purchase \"5\". /store");
            h.run("steve /store claim 1", "steve /store");
            h.await("[chat steve] You have no purchases waiting. https://store.example.com");
            // No line in the whole output may carry a run or open link marker.
            assertTrue(h.server.output().stream().noneMatch(l -> l.contains("[run: ") || l.contains("[open: ")));
        }
    }
}
