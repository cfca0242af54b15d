// Stand-in for NuVotifier's event (com.vexsoftware.votifier.model.VotifierEvent), not the real thing.
package com.vexsoftware.votifier.model;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired on the main thread when a vote arrives. */
public class VotifierEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Vote vote;

    public VotifierEvent(Vote vote) {
        this.vote = vote;
    }

    public Vote getVote() {
        return vote;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
