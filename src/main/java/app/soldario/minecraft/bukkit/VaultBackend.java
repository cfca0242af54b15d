/*
 * Adapts Vault's permission service, found at runtime, to the plugin's permission backend and
 * group membership interfaces. create() looks up the registered provider and resolves its methods
 * through Reflect; each later call first turns the requested group into the provider's own
 * spelling through getGroups, then checks, adds or removes membership for the player looked up by
 * UUID as an OfflinePlayer. Groups carry no expiry here: grant returns Grant(false, null) whenever
 * it does not throw, and expiry returns null.
 */
package app.soldario.minecraft.bukkit;

import app.soldario.minecraft.core.GamePlayer;
import app.soldario.minecraft.core.GroupService;
import app.soldario.minecraft.core.PermissionBackend;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The permission backend through Vault's permission service, called by reflection.
 *
 * <p>
 * Vault knows no expiry of groups: groups are added without one and none is reported.
 */
final class VaultBackend implements PermissionBackend, GroupService.Membership
{
    /**
     * The Vault provider instance on which every reflected method below is invoked.
     */
    private final Object permission;

    private final String pluginName;

    private final Method addGroup;

    private final Method removeGroup;

    private final Method inGroup;

    private final Method groups;

    private VaultBackend(final Object permission,
                         final String pluginName,
                         final Class<?> type)
    {
        this.permission = permission;
        this.pluginName = pluginName;

        /*
         * The methods taking an OfflinePlayer, so offline players can be handled too.
         */
        this.addGroup = Reflect.method(type, "playerAddGroup", String.class, OfflinePlayer.class, String.class);
        this.removeGroup = Reflect.method(type, "playerRemoveGroup", String.class, OfflinePlayer.class, String.class);
        this.inGroup = Reflect.method(type, "playerInGroup", String.class, OfflinePlayer.class, String.class);
        // getGroups takes no arguments and lists the groups the provider knows; exact() depends on
        // it.
        this.groups = Reflect.method(type, "getGroups");
    }

    /**
     * The backend through Vault, if Vault is present, a permission provider is registered
     * and it supports groups.
     */
    static PermissionBackend create()
    {
        final var type = Reflect.classOrNull("net.milkbowl.vault.permission.Permission");

        if (type == null || Bukkit.getPluginManager().getPlugin("Vault") == null)
        {
            return null;
        }

        /*
         * The provider is looked up and called by reflection, so Vault is not needed at
         * compile time.
         */
        final RegisteredServiceProvider<?> registration =
                Bukkit.getServicesManager().getRegistration(type);

        final Object permission = registration == null ? null : registration.getProvider();

        if (permission == null)
        {
            return null;
        }

        // Only a result equal to Boolean.TRUE keeps the provider; false or a null result makes
        // create() return null.
        if (!Boolean.TRUE.equals(Reflect.call(Reflect.method(type, "hasGroupSupport"), permission)))
        {
            return null;
        }

        // A null name is shown as "?" in name() and in error messages.
        final var name = Reflect.call(Reflect.method(type, "getName"), permission);

        final var vault = new VaultBackend(permission,
                name == null ? "?" : name.toString(),
                type);

        // Without these three handles the backend cannot add, remove or resolve groups, so
        // create() returns null, the same as when Vault is absent.
        if (vault.addGroup == null || vault.removeGroup == null || vault.groups == null)
        {
            return null;
        }

        return vault;
    }

    @Override
    public String name()
    {
        return "Vault (" + this.pluginName + ")";
    }

    @Override
    public String id()
    {
        return "vault";
    }

    @Override
    public boolean endsTimedGroups()
    {
        /*
         * Vault does not end groups by time.
         */
        return false;
    }

    @Override
    public boolean groupExists(final String group)
    {
        return exact(group) != null;
    }

    /**
     * The name of the group as the permission plugin lists it, or null if it is not
     * listed.
     */
    private String exact(final String group)
    {
        final var groups = Reflect.call(this.groups, this.permission);

        // Any other result, null included, is treated as no groups, so every lookup returns null.
        if (groups instanceof String[] names)
        {
            for (final var name : names)
            {
                // Matching ignores case and returns the listed spelling: a request for "vip"
                // against a listed "VIP" returns "VIP", and the first match in list order wins.
                if (name.equalsIgnoreCase(group))
                {
                    return name;
                }
            }
        }

        return null;
    }

    @Override
    public String displayName(final String group)
    {
        final var exact = exact(group);

        return exact == null ? group : exact;
    }

    @Override
    public Grant grant(final GamePlayer player, final String group, final Integer days)
            throws Exception
    {
        final var exact = exact(group);

        if (exact == null)
        {
            throw new Exception("there is no group " + group + " in " + this.pluginName);
        }

        // The null argument passed to the reflected calls fills the first String parameter of the
        // (String, OfflinePlayer, String) signatures, the world in Vault's methods.
        final var offline = Bukkit.getOfflinePlayer(player.uuid());

        /*
         * Already in the group: nothing to add.
         */
        if (Boolean.TRUE.equals(Reflect.call(this.inGroup, this.permission, null, offline, exact)))
        {
            return new Grant(false, null);
        }

        // Anything other than Boolean.TRUE, including false or null, is reported as a failure
        // naming the provider, player and group.
        if (!Boolean.TRUE.equals(Reflect.call(this.addGroup,
                this.permission,
                null,
                offline,
                exact)))
        {
            throw new Exception(this.pluginName + " did not add " + player.name() + " to " + exact);
        }

        // The days argument is not used, since Vault adds groups without an end time.
        return new Grant(false, null);
    }

    @Override
    public boolean remove(final UUID player, final String playerName, final String group)
    {
        if (player == null)
        {
            /*
             * Players are found by their UUID only.
             */
            return false;
        }

        final var exact = exact(group);

        if (exact == null)
        {
            // A group the provider does not list counts as already removed, so removal reports
            // success.
            return true;
        }

        final var offline = Bukkit.getOfflinePlayer(player);

        if (!Boolean.TRUE.equals(Reflect.call(this.inGroup, this.permission, null, offline, exact)))
        {
            // A player who is not in the group also counts as removed, so repeating a removal
            // still returns true.
            return true;
        }

        // True only when the provider confirms the removal with Boolean.TRUE.
        return Boolean.TRUE.equals(Reflect.call(this.removeGroup,
                this.permission,
                null,
                offline,
                exact));
    }

    @Override
    public Instant expiry(final GamePlayer player, final String group)
    {
        // No end time is known to Vault, so none is reported.
        return null;
    }

    @Override
    public boolean isMember(final GamePlayer player, final String group)
    {
        final var exact = exact(group);

        // An unknown group yields false without asking the provider about membership.
        return exact != null && Boolean.TRUE.equals(Reflect.call(this.inGroup,
                this.permission,
                null,
                Bukkit.getOfflinePlayer(player.uuid()),
                exact));
    }
}
