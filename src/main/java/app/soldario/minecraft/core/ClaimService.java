package app.soldario.minecraft.core;

import app.soldario.minecraft.api.Delivery;
import app.soldario.minecraft.storage.StashEntry;
import app.soldario.minecraft.storage.StorageException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Handing out purchases from the stash.
 *
 * A purchase is checked before it is handed out: it needs commands, and each command has to be a known
 * command or a valid group grant. It is then removed from the stash before its commands run; commands that
 * fail are logged and reported to the player, the rest still run.
 */
public final class ClaimService {

    /** Length at which the rewards line is wrapped. */
    private static final int REWARD_LINE_LENGTH = 200;

    public enum Outcome {
        /** removed from the stash and handed out. */
        GIVEN,
        /** gone from the stash already, or not configured: nothing happened. */
        SKIPPED,
        /** not handed out, and the following purchases would not be either. */
        STOPPED
    }

    private final Soldario core;

    ClaimService(Soldario core) {
        this.core = core;
    }

    /** A purchase's name in plain text, with variant and quantity. */
    public String describe(StashEntry entry) {
        return name(entry, entry.productName);
    }

    /** A purchase's name as rich text, the product name in the highlight color. */
    public Rich label(StashEntry entry) {
        Settings settings = core.settings();
        Rich name = Rich.text(entry.productName, settings.highlightColor);
        String suffix = suffix(entry);
        return suffix.isEmpty() ? name : name.append(Rich.text(suffix, null));
    }

    /** Why a purchase cannot be handed out, or null if it can. Touches neither the stash nor the player. */
    public String diagnose(StashEntry entry) {
        List<String> problems = problems(entry);
        return problems.isEmpty() ? null : String.join("; ", problems);
    }

    /** Hands out the entries in order; returns how many were given. */
    public int claimAll(GamePlayer player, List<StashEntry> entries) {
        List<StashEntry> claimed = new ArrayList<>();
        for (StashEntry entry : entries) {
            // SKIPPED moves on to the next purchase; STOPPED (dead player or a failed save) ends
            // the loop.
            Outcome outcome = hand(player, entry);
            if (outcome == Outcome.GIVEN) claimed.add(entry);
            else if (outcome == Outcome.STOPPED) break; // the rest would go the same way.
        }
        // One title and sound for everything given; celebrate() does nothing when the list is
        // empty.
        celebrate(player, claimed);
        return claimed.size();
    }

    /** Hands out a single purchase. */
    public Outcome claim(GamePlayer player, StashEntry entry) {
        Outcome outcome = hand(player, entry);
        if (outcome == Outcome.GIVEN) {
            List<StashEntry> given = new ArrayList<>();
            given.add(entry);
            celebrate(player, given);
        }
        return outcome;
    }

    /** Removes one purchase from the stash and runs its commands for the player. */
    private Outcome hand(GamePlayer player, StashEntry entry) {
        Texts texts = core.texts();
        Settings settings = core.settings();

        // Looked up by id in storage, not in the passed list, which may be older than the stash.
        if (core.storage().find(entry.deliveryId) == null) return Outcome.SKIPPED; // already gone.

        // A purchase that cannot be handed out stays in the stash.
        List<String> problems = problems(entry);
        if (!problems.isEmpty()) {
            core.log().warning(texts.console("console.claim_problem",
                    entry.deliveryId, entry.productId, entry.playerId,
                    String.join("; ", problems)));
            player.send(texts.say(player, settings.errorColor, "claim.not_configured", label(entry)));
            return Outcome.SKIPPED;
        }

        // Checked after the configuration, so a misconfigured purchase is reported even to a dead
        // player.
        if (player.isDead()) {
            player.send(texts.say(player, settings.errorColor, "claim.dead"));
            return Outcome.STOPPED;
        }

        Instant now = Instant.now();

        // Removed from the stash before the commands run: if anything fails afterwards, another click
        // gives nothing instead of giving twice. If the removal cannot be saved, nothing is handed out.
        try {
            core.storage().commit(data -> {
                // Removes every stash entry with this delivery id, not only this object.
                data.stash.removeIf(candidate -> candidate.deliveryId.equals(entry.deliveryId));
                // Removing before putting re-inserts the id, so in an insertion-ordered map it
                // moves to the end with the new time.
                data.received.remove(entry.deliveryId);
                data.received.put(entry.deliveryId, now);
            });
        } catch (StorageException e) {
            core.log().error(e.getMessage());
            player.send(texts.say(player, settings.errorColor, "error.storage"));
            return Outcome.STOPPED;
        }

        List<String> problemList = new ArrayList<>();
        List<Rich> groupAnnouncements = new ArrayList<>();
        // Commands run in their listed order; a failing one is collected in problemList and the
        // rest still run.
        for (String command : entry.commands) run(command, problemList, groupAnnouncements);

        player.send(texts.say(player, settings.successColor, "claim.received", label(entry)));

        for (Rich rewardLine : rewardLines(entry.rewards)) {
            player.send(texts.say(player, settings.textColor,
                    "claim.rewards", rewardLine));
        }
        for (Rich announcement : groupAnnouncements) player.send(announcement);

        // Logged as claimed even when some commands failed; the partial report follows.
        core.log().info(texts.console("console.claimed",
                player.name(), describe(entry), entry.deliveryId, entry.orderId));

        if (!problemList.isEmpty()) {
            core.log().error(texts.console("console.claim_partial",
                    entry.deliveryId, entry.playerId, String.join("; ", problemList)));
            player.send(texts.say(player, settings.errorColor, "claim.partial", label(entry)));
        }

        return Outcome.GIVEN;
    }

    private void celebrate(GamePlayer player, List<StashEntry> claimed) {
        if (claimed.isEmpty()) return;

        Texts texts = core.texts();
        Settings settings = core.settings();
        if (settings.titles) {
            String title = texts.plain(player, claimed.size() == 1 ? "title.received" : "title.received_many");
            String subtitle = claimed.size() == 1
                    ? describe(claimed.get(0))
                    : texts.plain(player, "title.received_many_subtitle", claimed.size());
            player.title(title, subtitle, settings.successColor, settings.highlightColor);
        }
        if (settings.sounds) player.sound(GamePlayer.Cue.RECEIVED);
    }

    // ===== product names ==========================================================================

    private static String name(StashEntry entry, String shown) {
        return shown + suffix(entry);
    }

    /** Variant and quantity as they follow the product name, or "" when there are none. */
    private static String suffix(StashEntry entry) {
        String variant = entry.variantLabel != null && !entry.variantLabel.isEmpty()
                ? " (" + entry.variantLabel + ")" : "";
        String amount = entry.quantity > 1 ? " x" + entry.quantity : "";
        return variant + amount;
    }

    /**
     * Joins the rewards into lines of about {@link #REWARD_LINE_LENGTH} characters, so that a product with
     * many items does not produce one overly long line.
     */
    private List<Rich> rewardLines(List<Delivery.Reward> rewards) {
        List<Rich> lines = new ArrayList<>();
        List<Rich> current = new ArrayList<>();
        int width = 0;

        for (Delivery.Reward reward : rewards) {
            String part = reward.label + " x" + reward.quantity;
            // Two extra characters for the ", " separator, except for the first part of a line.
            int add = part.length() + (current.isEmpty() ? 0 : 2);
            // With the limit at 200, a line at width 190 plus "Diamond x64" (11 + 2 = 13) would
            // reach 203, so a new line starts with width 11. A part longer than 200 still gets a
            // line of its own and is never split.
            if (!current.isEmpty() && width + add > REWARD_LINE_LENGTH) {
                lines.add(Rich.join(current, ", "));
                current = new ArrayList<>();
                width = 0;
                add = part.length();
            }
            // Width is measured on the plain text; colors do not count.
            current.add(Rich.text(reward.label, core.settings().highlightColor).append(Rich.text(" x" + reward.quantity, null)));
            width += add;
        }
        // No rewards give no lines.
        if (!current.isEmpty()) lines.add(Rich.join(current, ", "));
        return lines;
    }

    private List<String> problems(StashEntry entry) {
        List<String> problems = new ArrayList<>();
        Texts texts = core.texts();

        // Every problem is collected rather than stopping at the first, so one log line lists them
        // all.
        if (entry.commands.isEmpty()) {
            problems.add(texts.console("console.problem_no_commands", entry.productName));
        }
        for (String command : entry.commands) {
            String problem = commandProblem(command);
            if (problem != null) {
                // Long commands are clipped to 80 characters in the message.
                problems.add(texts.console("console.problem_command", Format.clip(command, 80), problem));
            }
        }
        return problems;
    }

    private String commandProblem(String command) {
        String[] words = words(command);
        if (words.length == 0) return core.texts().console("console.problem_empty");

        String[] group = GroupService.groupArguments(words);
        if (group != null) {
            // A one-element array used as an out-parameter for the parsed request.
            GroupService.Request[] request = new GroupService.Request[1];
            String invalid = core.groups().parse(group, request);
            // A parse error wins; check() only sees a request that parsed.
            return invalid != null ? invalid : core.groups().check(request[0]);
        }

        // A leading slash is ignored. Only UNKNOWN is a problem, so any other check result lets
        // the command through.
        String name = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        if (core.platform().checkCommand(name) == Platform.CommandCheck.UNKNOWN) {
            return core.texts().console("console.problem_unknown_command", name);
        }
        return null;
    }

    /** Runs one command; failures go to {@code problems}, group messages to {@code announcements}. */
    private void run(String command, List<String> problems, List<Rich> announcements) {
        String line = command.trim();
        if (line.startsWith("/")) line = line.substring(1);
        // Blank commands are skipped here. hand() has already refused purchases containing them,
        // through problems().
        if (line.isEmpty()) return;

        String[] group = GroupService.groupArguments(words(line));
        if (group != null) {
            GroupService.Request[] request = new GroupService.Request[1];
            String problem = core.groups().parse(group, request);
            // grant() is only tried when parsing succeeded.
            if (problem == null) problem = core.groups().grant(request[0], announcements);
            if (problem != null) problems.add("\""+line+"\" (" + problem + ")");
            return;
        }

        boolean accepted;
        try {
            accepted = core.platform().dispatch(line);
        } catch (RuntimeException e) {
            // a failing command is logged and reported; the remaining commands still run.
            core.log().error(core.texts().console("console.command_failed", line), e);
            problems.add("\""+line+"\"");
            return;
        }
        if (!accepted) {
            // A dispatch that returns false is reported as an unknown command. line is not empty
            // here, so words(line)[0] exists.
            problems.add("\""+line+"\" (" + core.texts().console("console.problem_unknown_command", words(line)[0]) + ")");
        }
    }

    private static String[] words(String text) {
        String trimmed = text.trim();
        // Splits on runs of whitespace. A blank text gives an empty array rather than one empty
        // word.
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }
}
