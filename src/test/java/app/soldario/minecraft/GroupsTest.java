/*
 * Grants groups with timed or permanent terms through two permission plugins the test server
 * reports, and reads data.json to check the recorded end of each grant. expiry finds one record by
 * group and source and gives null for a permanent one; assertDaysAhead allows a minute of drift
 * against now. Purchases and console grants add to a running term, a permanent grant is never
 * shortened, and a term in the past is removed after a reload.
 */
package app.soldario.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Jobs 15-17: groups through Vault (the plugin keeps the term) and through LuckPerms. */
class GroupsTest {
    private static final String DATA = "plugins/soldaRio/data.json";

    private static Harness with(String plugin) {
        return Harness.prepare().write("stand-ins.properties", "plugins=" + plugin + "\ngroups=vip,premium")
                .start().awaitConnected();
    }

    /** The group's expiry recorded in data.json for the backend, null when permanent. */
    private static Instant expiry(Harness h, String group, String via) {
        // Matches a record with the group, expiresAt as null or a quoted instant, and via; group 2
        // is empty for null.
        Matcher m = Pattern.compile("\"group\": \"" + group + "\",\\s*\"expiresAt\": (null|\"([^\"]+)\"),\\s*\"via\": \""
                + via + "\"").matcher(h.read(DATA));
        assertTrue(m.find(), "no " + group + " via " + via + " in data.json");
        return m.group(2) == null ? null : Instant.parse(m.group(2));
    }

    private static void assertDaysAhead(long days, Instant end) {
        // Passes when the end is within 60 seconds of now plus the given days, either side.
        long off = Duration.between(Instant.now().plus(Duration.ofDays(days)), end).abs().toSeconds();
        assertTrue(off < 60, end + " is not " + days + " days ahead");
    }

    @Test
    void vaultGrantIsRecordedExtendedByPurchasesAndPermanentIsKept() {
        try (Harness h = with("Vault")) {
            h.run("join steve", "soldario group steve vip 30");
            h.await("[console] You now have vip until ");
            h.await("[chat steve] You now have vip until ");
            Instant first = expiry(h, "vip", "vault");
            assertDaysAhead(30, first);

            // a site purchase whose command is "soldario group steve vip 30" extends the running term
            h.mark();
            h.store.console("give steve vip");
            h.await("[chat steve] You received VIP.");
            h.await("[chat steve] You now have vip until ");
            // The purchase extends from the old end, not from now: exactly 30 days later than the
            // first term.
            assertEquals(first.plus(Duration.ofDays(30)), expiry(h, "vip", "vault"));

            // A permanent grant followed by a timed one keeps the permanent one, so its expiresAt
            // stays null.
            h.run("soldario group steve premium", "soldario group steve premium 30");
            h.await("[chat steve] You now have premium permanently.");
            h.await("[chat steve] You already have premium permanently; it stays that way.");
            assertNull(expiry(h, "premium", "vault"));
        }
    }

    @Test
    void vaultGroupWhoseTermRanOutIsRemovedAndThePlayerTold() {
        try (Harness h = with("Vault")) {
            h.run("join steve", "soldario group steve vip 1");
            h.await("[chat steve] You now have vip until ");
            // the term runs out: the record is moved into the past and read again by a reload
            h.write(DATA, h.read(DATA).replaceFirst("\"expiresAt\": \"[^\"]+\"", "\"expiresAt\": \"2020-01-01T00:00:00Z\""));
            h.run("soldario reload");
            h.await("[chat steve] Your group vip has expired.");
            h.await("[INFO] [soldaRio] Срок группы vip у игрока steve истёк, группа снята.");
            // The expired record is removed from data.json.
            assertFalse(h.read(DATA).contains("\"vip\""));
            // Vault no longer holds him in vip: a new term is granted, not kept as an unrecorded membership
            h.run("soldario group steve vip 30");
            h.await("[chat steve] You now have vip until ");
        }
    }

    @Test
    void luckPermsGrantsEndThemselvesAndPrivilegesShowTheLiveEnd() {
        try (Harness h = with("LuckPerms")) {
            // Two 30-day vip grants add up to 60 days; the privileges list opened by /store shows
            // the live end.
            h.run("join steve", "soldario group steve vip 30", "soldario group steve vip 30",
                    "soldario group steve premium", "soldario group steve premium 30", "steve /store");
            h.await("[chat steve] You already have premium permanently; it stays that way.");
            Instant end = expiry(h, "vip", "luckperms");
            assertDaysAhead(60, end);
            assertNull(expiry(h, "premium", "luckperms"));
            // Some time has passed since the grants, so the display shows a minute short of 60
            // days.
            assertTrue(h.await("[chat steve] vip: until ").endsWith("(59d 23h left)"));
            h.await("[chat steve] premium: permanent");
        }
    }
}
