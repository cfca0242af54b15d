/*
 * Drives the core Soldario directly on a TestPlatform in a temporary folder. The claim tests write
 * a data.json stash for steve before start, then claim entries. They read what the player was
 * told, which commands the platform ran, what it logged and what storage kept. The group tests go
 * through GroupService: parse turns words into a Request, grant applies it and records terms, and
 * expireDue removes lapsed memberships. The platform fields members, stuck, timed and sure steer
 * how the platform answers.
 */
package app.soldario.minecraft.core;

import static org.junit.jupiter.api.Assertions.*;

import app.soldario.minecraft.api.Json;
import app.soldario.minecraft.core.ClaimService.Outcome;
import app.soldario.minecraft.core.GroupService.Request;
import app.soldario.minecraft.storage.GroupGrant;
import app.soldario.minecraft.storage.StashEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Handing out stashed purchases, and group commands with Vault-like terms and their expiry. */
class ClaimAndGroupTest {
    @TempDir
    Path dir;
    TestPlatform platform;
    Soldario core;
    TestPlatform.Player steve;
    /**
     * Holds the plain text of every message grant reported, across all grant calls in one test.
     */
    final List<String> report = new ArrayList<>();

    @BeforeEach
    void setUp() {
        platform = new TestPlatform(dir.toFile());
        core = platform.core();
    }

    /** Starts the core with one purchase for steve per list of commands. */
    List<StashEntry> stash(List<?>... purchases) throws IOException {
        List<Object> entries = new ArrayList<>();
        for (List<?> commands : purchases) {
            // Ids are d1, d2 and so on by position, and each also serves as the product id.
            String id = "d" + (entries.size() + 1);
            entries.add(Map.of("deliveryId", id, "player", "steve", "productId", id, "commands", commands));
        }
        // The file is written before start so that the core loads the stash from it.
        Files.writeString(dir.resolve("data.json"), Json.write(Map.of("stash", entries)));
        steve = platform.join("steve");
        core.start();
        return core.storage().stashOf("steve");
    }

    @Test
    void aPurchaseWithAnUnknownCommandStaysAndThePlayerIsTold() throws IOException {
        StashEntry entry = stash(List.of("give steve dirt 1", "frob steve", "soldario group steve nosuch")).get(0);
        // Two of the three commands are problems, an unknown command and a group that does not
        // exist, so diagnose lists two; the valid give is not mentioned.
        assertEquals("console.problem_command; console.problem_command", core.claims().diagnose(entry));
        // One problem command skips the whole purchase: nothing runs, the entry stays, the player
        // is told and the console is warned.
        assertEquals(Outcome.SKIPPED, core.claims().claim(steve, entry));
        assertEquals(List.of("claim.not_configured"), steve.got);
        assertTrue(platform.log.contains("WARN console.claim_problem"));
        assertEquals(1, core.storage().stashOf("steve").size());
        assertEquals(List.of(), platform.calls);
    }

    @Test
    void aDeadPlayerStopsClaimAll() throws IOException {
        List<StashEntry> entries = stash(List.of("frob"), List.of("give steve dirt 1"), List.of("say hi"));
        steve.dead = true;
        // claimAll returns the number given, here 0.
        assertEquals(0, core.claims().claimAll(steve, entries));
        // a misconfigured one is reported even when dead; the first good one stops the rest
        assertEquals(List.of("claim.not_configured", "claim.dead"), steve.got);
        // Nothing was removed, so all three entries stay for a later claim.
        assertEquals(3, core.storage().stashOf("steve").size());
        assertEquals(List.of(), platform.calls);
    }

    @Test
    void commandsRunInOrderAfterTheRemovalAndFailuresArePartial() throws IOException {
        StashEntry entry = stash(List.of("/give steve dirt 1", "frob steve", "crash now", "say done")).get(0);
        // With sure false, the same unknown command no longer blocks the claim, so the whole list
        // runs.
        platform.sure = false;
        assertEquals(Outcome.GIVEN, core.claims().claim(steve, entry));
        // The leading slash is stripped, and every command runs in order even after earlier ones
        // fail.
        assertEquals(List.of("give steve dirt 1", "frob steve", "crash now", "say done"), platform.calls);
        // The failures leave the delivery given but partial: claim.partial follows claim.received,
        // then the title and the sound.
        assertEquals(List.of("claim.received", "claim.partial", "title title.received", "sound RECEIVED"), steve.got);
        // Only the last three log lines are checked: the second failure, then the claim, then the
        // partial report.
        assertEquals(List.of("ERROR console.command_failed", "INFO console.claimed", "ERROR console.claim_partial"),
                platform.log.subList(platform.log.size() - 3, platform.log.size()));

        // Reloading from disk shows that the removal and the received mark were saved, not only
        // held in memory.
        core.storage().load(Instant.now());
        assertEquals(List.of(), core.storage().stashOf("steve"));
        assertTrue(core.storage().wasReceived("d1"));
        // Claiming the same entry again is skipped because d1 is marked received, and no further
        // command runs.
        assertEquals(Outcome.SKIPPED, core.claims().claim(steve, entry));
        assertEquals(4, platform.calls.size());
    }

    static String[] words(String line) {
        // An empty line gives no words, whereas split would return one empty word.
        return line.isEmpty() ? new String[0] : line.split(" ");
    }

    /**
     * On success parse returns null and fills request[0]; on failure it returns a text key.
     */
    String parse(String line, Request[] request) {
        return core.groups().parse(words(line), request);
    }

    /**
     * Parses a line that must be valid, grants it, collects the plain text of each message into
     * report, and returns grant's problem key or null.
     */
    String grant(String line) {
        Request[] request = new Request[1];
        assertNull(parse(line, request));
        List<Rich> told = new ArrayList<>();
        String problem = core.groups().grant(request[0], told);
        told.forEach(rich -> report.add(rich.plain()));
        return problem;
    }

    List<String> records(String player) {
        List<String> out = new ArrayList<>();
        for (GroupGrant g : core.storage().grantsOf(player)) out.add(g.group + " " + g.expiresAt + " " + g.via);
        return out;
    }

    @Test
    void parseErrorsAndCommandForms() {
        Request[] request = new Request[1];
        // Two or three words are needed, player and group names are checked for characters, and
        // days must be a whole number not below 0.
        assertEquals("console.group_usage", parse("steve", request));
        assertEquals("console.group_usage", parse("steve vip 1 2", request));
        assertEquals("console.group_bad_player", parse("st-eve vip", request));
        assertEquals("console.group_bad_group", parse("steve v/ip", request));
        assertEquals("console.group_bad_days", parse("steve vip x", request));
        assertEquals("console.group_bad_days", parse("steve vip -1", request));
        assertNull(request[0]);
        // The player name is lowercased while the group keeps its case, and 0 days reads as null,
        // the same as giving no days.
        assertNull(parse("Steve VIP 0", request));
        assertEquals("steve VIP null", request[0].player + " " + request[0].group + " " + request[0].days);
        assertNull(parse("steve vip 30", request));
        assertEquals(30, request[0].days);

        // groupArguments matches the group command in any case, with a slash or a namespaced
        // prefix, and returns the words after it; anything else gives null.
        assertArrayEquals(words("steve vip 30"), GroupService.groupArguments(words("/SOLDARIO Group steve vip 30")));
        assertArrayEquals(words("steve vip"), GroupService.groupArguments(words("soldario:soldario.group steve vip")));
        for (String other : new String[] {"", "soldario", "soldario status", "give steve vip"})
            assertNull(GroupService.groupArguments(words(other)), other);
    }

    @Test
    void vaultTermsExtendFromTheirEndKeepPermanentAndLeaveUnrecordedMemberships() {
        core.start();
        platform.join("steve");
        Instant before = Instant.now();
        assertNull(grant("steve vip 30"));
        Instant end = core.storage().grantsOf("steve").get(0).expiresAt;
        // The first term ends 30 days after the grant, checked to the minute.
        assertEquals(Duration.ofDays(30).toMinutes(), Duration.between(before, end).toMinutes());
        // Granting the same group again in another case extends the recorded term from its old
        // end, not from now, and keeps one record under the newer case.
        assertNull(grant("steve VIP 10"));
        String vip = "VIP " + end.plus(Duration.ofDays(10)) + " vault";
        assertEquals(List.of(vip), records("steve"));

        assertNull(grant("steve legend"));
        // legend is already permanent, so a timed grant keeps it permanent and makes no backend
        // call.
        assertNull(grant("steve legend 30"));
        platform.members.add("steve builder");
        // steve already holds builder without a record, so that membership is left alone and
        // nothing is recorded.
        assertNull(grant("steve builder 30"));
        assertEquals(List.of("grant steve vip 30", "grant steve VIP 10", "grant steve legend null"), platform.calls);
        assertEquals(List.of(vip, "legend null vault"), records("steve"));
        // The five grants give five messages: two with an end, one permanent and two kept.
        assertEquals(List.of("claim.group_until", "claim.group_until", "claim.group_permanent", "claim.group_kept",
                "claim.group_kept"), report);

        // An unknown group and an offline player are refused, each with its own key.
        assertEquals("console.group_missing", grant("steve nosuch 30"));
        assertEquals("console.group_offline", grant("alex vip 30"));
    }

    @Test
    void expiryRemovesLapsedRecordsOnlyWhenTheBackendRemovedThem() throws Exception {
        Instant now = Instant.now();
        core.start();
        core.storage().commit(data -> {
            // Each row holds the player, the group, the days from now (0 for no end) and the via
            // value.
            for (String row : new String[] {"steve vip -1 vault", "alex vip -1 vault", "steve legend 0 vault",
                    "bob vip 50 luckperms", "carl vip 70 vault"}) {
                String[] f = row.split(" ");
                Instant end = f[2].equals("0") ? null : now.plus(Duration.ofDays(Long.parseLong(f[2])));
                data.groups.add(new GroupGrant(f[0], null, f[0], f[1], end, f[3]));
            }
        });
        steve = platform.join("steve");
        // With alex stuck, the removal call for alex is made but does not take, so his record must
        // stay.
        platform.stuck = "alex";

        // At day 60 only the two vault records that ended at day -1 get a backend call: legend has
        // no end, bob's lapsed term has another via value, and carl's day-70 term is not due.
        core.groups().expireDue(now.plus(Duration.ofDays(60)));
        assertEquals(List.of("remove steve vip", "remove alex vip"), platform.calls);
        assertEquals(List.of("privileges.expired"), steve.got);
        assertEquals(List.of("legend null vault"), records("steve"));
        // alex, bob and carl keep one record each.
        assertEquals(3, records("alex").size() + records("bob").size() + records("carl").size());
        assertEquals(List.of("WARN console.group_remove_failed", "INFO console.group_expired"),
                platform.log.subList(platform.log.size() - 2, platform.log.size()));

        // With timed true, alex's remaining lapsed record causes no new backend call.
        platform.timed = true;
        core.groups().expireDue(now.plus(Duration.ofDays(60)));
        assertEquals(2, platform.calls.size());
    }
}
