// Stand-in for AuthMe's API (fr.xephi.authme.api.v3.AuthMeApi), not the real thing.
package fr.xephi.authme.api.v3;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Who has logged in; the stand-in server logs players in and out through it. */
public class AuthMeApi {
    private static final AuthMeApi singleton = new AuthMeApi();
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();

    private AuthMeApi() {
    }

    public static AuthMeApi getInstance() {
        return singleton;
    }

    public boolean isAuthenticated(Player player) {
        return authenticated.contains(player.getUniqueId());
    }

    public void forceLogin(Player player) {
        authenticated.add(player.getUniqueId());
    }

    public void forceLogout(Player player) {
        authenticated.remove(player.getUniqueId());
    }
}
