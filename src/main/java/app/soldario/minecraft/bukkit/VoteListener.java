package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.core.Rich;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Passes Votifier votes on to the store.
 *
 * <p>
 * The event is registered and read by reflection, so Votifier is not needed at compile
 * time.
 */
final class VoteListener implements Listener
{
    private static final String EVENT = "com.vexsoftware.votifier.model.VotifierEvent";

    private VoteListener()
    {
    }

    /**
     * Registers the listener if Votifier or NuVotifier is present and its event class can
     * be loaded.
     */
    static boolean register(final SoldarioBukkit plugin)
    {
        // Either plugin name is accepted; both are looked up through the same event class.
        if (Bukkit.getPluginManager().getPlugin("Votifier") == null &&
                Bukkit.getPluginManager().getPlugin("NuVotifier") == null)
        {
            return false;
        }

        final Class<? extends Event> type;

        try
        {
            type = Class.forName(EVENT).asSubclass(Event.class);
        } catch (final ClassNotFoundException | ClassCastException ignored)
        {
            /*
             * The plugin is there, but without the expected event.
             */
            return false;
        }

        // MONITOR runs after every other listener, and with ignoreCancelled set, cancelled votes
        // are not passed on.
        Bukkit.getPluginManager().registerEvent(type,
                new VoteListener(),
                EventPriority.MONITOR,
                (listener,
                 event) -> heard(plugin, event),
                plugin,
                true);

        return true;
    }

    /**
     * Reads the vote and reports it to the store; the player is thanked if the vote paid
     * out.
     */
    private static void heard(final SoldarioBukkit plugin, final Event event)
    {
        final var soldario = plugin.core();

        // Votes that arrive while the connection is not ready are dropped, not queued.
        if (soldario == null || !soldario.connection().isReady())
        {
            return;
        }

        final String username;
        final String service;

        try
        {
            final var vote = event.getClass().getMethod("getVote").invoke(event);

            username = String.valueOf(vote.getClass().getMethod("getUsername").invoke(vote)).trim();

            service = String.valueOf(vote.getClass()
                                         .getMethod("getServiceName")
                                         .invoke(vote)).trim();
        } catch (final ReflectiveOperationException | RuntimeException ignored)
        {
            /*
             * An unknown Votifier version: the vote cannot be read.
             */
            return;
        }

        if (username.isEmpty())
        {
            return;
        }

        /*
         * Used when the vote names no site.
         */
        final String site = service.isEmpty() ? "?" : service;

        // The store call runs in the background; the callbacks report the amount paid out or the
        // error.
        soldario.background(() -> soldario.connection().api().vote(username, site),
                votes ->
                {
                    /*
                     * Nothing was paid out for this vote.
                     */
                    if (votes <= 0)
                    {
                        return;
                    }

                    // Only an online player whose name matches exactly is thanked; an offline
                    // voter still gets the payout but no message.
                    final var target = Bukkit.getPlayerExact(username);

                    if (target == null)
                    {
                        return;
                    }

                    final var player = plugin.platform().wrap(target);
                    final var settings = soldario.settings();

                    player.send(soldario.texts().say(player,
                            settings.textColor,
                            "vote.thanks",
                            Rich.text(site, settings.accentColor),
                            Rich.text(votes + " ₽", settings.accentColor)));
                },
                error -> soldario.log()
                                  .warning("Vote of " + username + " on " + site +
                                                   " was not told to the store: " + error.getMessage()));
    }
}
