// Stand-in for the Bukkit API (org.bukkit.World), not the real thing: only a type for Location.
package org.bukkit;

/** A world; the stand-in has nothing to ask of it. */
public interface World {
}
