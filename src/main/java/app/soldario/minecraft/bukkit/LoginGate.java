package app.soldario.minecraft.bukkit;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The wait for a login plugin: AuthMe, asked through its v3 API by reflection, so AuthMe is not
 * needed at compile time.
 */
final class LoginGate {
    private static final String API = "fr.xephi.authme.api.v3.AuthMeApi";

    /** The AuthMe API, or null when nothing gates. */
    private final Object api;
    private final Method isAuthenticated;
    private final String problem;

    LoginGate(boolean waitForLogin) {
        Plugin authMe = waitForLogin ? Bukkit.getPluginManager().getPlugin("AuthMe") : null;
        Class<?> type = authMe == null ? null : Reflect.classOrNull(API);
        Object instance = Reflect.call(Reflect.method(type, "getInstance"), null);
        Method check = Reflect.method(type, "isAuthenticated", Player.class);
        boolean usable = instance != null && check != null;
        this.api = usable ? instance : null;
        this.isAuthenticated = usable ? check : null;
        // Only an installed AuthMe that cannot be asked is a problem.
        this.problem = authMe != null && !usable
                ? "AuthMe " + authMe.getDescription().getVersion() + " has no " + API : null;
    }

    /** "AuthMe" while it gates, else null. */
    String name() {
        return api == null ? null : "AuthMe";
    }

    /** Why an installed AuthMe cannot be asked, or null. */
    String problem() {
        return problem;
    }

    /** True when nothing gates. */
    boolean isLoggedIn(Player player) {
        return api == null || Boolean.TRUE.equals(Reflect.call(isAuthenticated, api, player));
    }
}
