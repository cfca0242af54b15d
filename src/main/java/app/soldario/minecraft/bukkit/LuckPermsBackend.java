package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.core.GamePlayer;
import app.soldario.minecraft.core.PermissionBackend;

import java.time.Instant;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The permission backend through LuckPerms' API. LuckPerms ends timed groups itself, so terms are
 * set on its nodes and read back from them.
 */
final class LuckPermsBackend implements PermissionBackend {
    private final LuckPerms api;

    private LuckPermsBackend(LuckPerms api) {
        this.api = api;
    }

    /** Null when LuckPerms' API is not available. */
    static PermissionBackend create() {
        if (!Reflect.hasClass("net.luckperms.api.LuckPerms")) return null;
        RegisteredServiceProvider<LuckPerms> registration = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        LuckPerms api = registration == null ? null : registration.getProvider();
        return api == null ? null : new LuckPermsBackend(api);
    }

    @Override
    public String name() {
        return "LuckPerms";
    }

    @Override
    public String id() {
        return "luckperms";
    }

    @Override
    public boolean endsTimedGroups() {
        return true;
    }

    @Override
    public boolean groupExists(String group) {
        return api.getGroupManager().getGroup(group) != null;
    }

    @Override
    public String displayName(String group) {
        Group found = api.getGroupManager().getGroup(group);
        return found == null ? group : found.getFriendlyName();
    }

    @Override
    public Grant grant(GamePlayer player, String group, Integer days) throws Exception {
        Group found = api.getGroupManager().getGroup(group);
        if (found == null) throw new Exception("there is no group " + group + " in LuckPerms");
        User user = user(player.uuid());
        InheritanceNode permanent = null;
        InheritanceNode timed = null;
        for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
            if (!node.getValue() || !node.getGroupName().equalsIgnoreCase(found.getName())) continue;
            if (!node.hasExpiry()) permanent = node;
            else if (timed == null || node.getExpiry().isAfter(timed.getExpiry())) timed = node;
        }
        // A permanent membership stays as it is.
        if (permanent != null) return new Grant(true, null);

        Instant expiresAt = null;
        if (days != null) {
            // A running term is extended from its end.
            Instant now = Instant.now();
            Instant base = timed != null && timed.getExpiry().isAfter(now) ? timed.getExpiry() : now;
            expiresAt = base.plusSeconds(days * 86_400L);
        }
        if (timed != null) user.data().remove(timed);
        InheritanceNode.Builder node = InheritanceNode.builder(found.getName());
        if (expiresAt != null) node.expiry(expiresAt);
        user.data().add(node.build());
        api.getUserManager().saveUser(user);
        return new Grant(false, expiresAt);
    }

    @Override
    public boolean remove(UUID uuid, String player, String group) {
        if (uuid == null) return false;
        User user = user(uuid);
        for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
            if (node.getGroupName().equalsIgnoreCase(group)) user.data().remove(node);
        }
        api.getUserManager().saveUser(user);
        return true;
    }

    /** When the player's timed membership of the group ends, or null. */
    @Override
    public Instant expiry(GamePlayer player, String group) {
        Instant latest = null;
        for (InheritanceNode node : user(player.uuid()).getNodes(NodeType.INHERITANCE)) {
            if (node.getValue() && node.hasExpiry() && node.getGroupName().equalsIgnoreCase(group)
                    && (latest == null || node.getExpiry().isAfter(latest))) {
                latest = node.getExpiry();
            }
        }
        return latest;
    }

    /** Online players are loaded; anyone else is loaded on demand. */
    private User user(UUID uuid) {
        User user = api.getUserManager().getUser(uuid);
        return user != null ? user : api.getUserManager().loadUser(uuid).join();
    }
}
