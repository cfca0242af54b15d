// Stand-in for Vault's permission service (net.milkbowl.vault.permission.Permission), not the real thing.
package net.milkbowl.vault.permission;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

/** Group memberships kept in memory, for a fixed set of known groups; worlds are ignored. */
public class Permission {
    private final List<String> groups;
    private final Map<UUID, Set<String>> members = new ConcurrentHashMap<>();

    public Permission(Collection<String> groups) {
        this.groups = List.copyOf(groups);
    }

    public String getName() {
        return "Stand-in";
    }

    public boolean hasGroupSupport() {
        return true;
    }

    public String[] getGroups() {
        return groups.toArray(new String[0]);
    }

    public boolean playerInGroup(String world, OfflinePlayer player, String group) {
        String known = known(group);
        return known != null && membership(player).contains(known);
    }

    /** False for a group that does not exist. */
    public boolean playerAddGroup(String world, OfflinePlayer player, String group) {
        String known = known(group);
        if (known == null) return false;
        membership(player).add(known);
        return true;
    }

    /** False when the player was not in the group. */
    public boolean playerRemoveGroup(String world, OfflinePlayer player, String group) {
        String known = known(group);
        return known != null && membership(player).remove(known);
    }

    private Set<String> membership(OfflinePlayer player) {
        return members.computeIfAbsent(player.getUniqueId(), id -> ConcurrentHashMap.newKeySet());
    }

    private String known(String group) {
        for (String name : groups) {
            if (name.equalsIgnoreCase(group)) return name;
        }
        return null;
    }
}
