package app.soldario.minecraft.bukkit;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Scheduling that works on both Bukkit and Folia. On Folia the global region scheduler
 * and the entity scheduler are used instead of the Bukkit scheduler; all of that goes
 * through here so nothing in the plugin needs to know which server it is on.
 *
 * The classes are looked up by name once, and only when the server is Folia.
 */
final class Scheduler {
    private final Plugin plugin;
    private final boolean folia;

    // Reflected handles; null on Bukkit.
    private Object global;
    private Method globalExecute, globalRunDelayed, globalRunAtFixedRate, globalCancelTasks,
            isGlobalTickThread, entityScheduler, entityRun;

    Scheduler(Plugin plugin, boolean folia) {
        this.plugin = plugin;
        this.folia = folia;
        if (!folia) return;
        // This calls a static method with a null receiver to get the scheduler instance. Below,
        // `global` is the local Class and the instance lives only in this.global.
        this.global = Reflect.call(Reflect.method(Bukkit.class, "getGlobalRegionScheduler"), null);
        Class<?> global = Reflect.classOrNull("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
        Class<?> entity = Reflect.classOrNull("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
        this.globalExecute = Reflect.method(global, "execute", Plugin.class, Runnable.class);
        this.globalRunDelayed = Reflect.method(global, "runDelayed", Plugin.class, Consumer.class, long.class);
        this.globalRunAtFixedRate = Reflect.method(global, "runAtFixedRate",
                Plugin.class, Consumer.class, long.class, long.class);
        this.globalCancelTasks = Reflect.method(global, "cancelTasks", Plugin.class);
        this.isGlobalTickThread = Reflect.method(Bukkit.class, "isGlobalTickThread");
        this.entityScheduler = Reflect.method(Entity.class, "getScheduler");
        this.entityRun = Reflect.method(entity, "run", Plugin.class, Consumer.class, Runnable.class);
        // Fail fast at startup so a Folia build without these methods never reaches a later call
        // with a null handle.
        if (this.global == null || globalExecute == null || globalRunDelayed == null
                || globalRunAtFixedRate == null || entityScheduler == null || entityRun == null) {
            throw new IllegalStateException(
                    "Folia's schedulers are not where the plugin expects them");
        }
    }

    boolean onMainThread() {
        if (!folia) return Bukkit.isPrimaryThread();
        Object r = Reflect.call(isGlobalTickThread, null);
        // A null or non-Boolean result counts as "not on the main thread", so runMain submits the
        // task instead of running it inline.
        return Boolean.TRUE.equals(r);
    }

    /** Run on the main thread now, or as soon as we get there. */
    void runMain(Runnable task) {
        if (onMainThread()) {
            task.run();
        } else {
            submitMain(task);
        }
    }

    /** Run on the main thread, possibly later. */
    void submitMain(Runnable task) {
        // Once the plugin is disabled, the task is dropped silently, because the Bukkit scheduler
        // refuses tasks from a disabled plugin.
        if (!plugin.isEnabled()) return;
        try {
            if (folia) {
                globalExecute.invoke(global, plugin, task);
            } else {
                Bukkit.getScheduler().runTask(plugin, task);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // the task could not be scheduled
        }
    }

    /** Run on the main thread after a delay. */
    void runLater(Runnable task, long delayTicks) {
        if (!plugin.isEnabled()) return;
        // Both schedulers get at least one tick: a delay of 0 or -5 becomes 1.
        long delay = Math.max(1, delayTicks);
        try {
            if (folia) {
                // Folia hands the scheduled-task object to the consumer; it is ignored and only
                // the runnable runs.
                Consumer<Object> consumer = ignored -> task.run();
                globalRunDelayed.invoke(global, plugin, consumer, delay);
            } else {
                Bukkit.getScheduler().runTaskLater(plugin, task, delay);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // the task could not be scheduled
        }
    }

    /** Run on the main thread repeatedly. */
    void repeat(Runnable task, long everyTicks) {
        // There is no enabled check and no catch here, so a scheduling failure reaches the caller.
        // The first run comes after everyTicks, the same as the period.
        if (folia) {
            Consumer<Object> consumer = ignored -> task.run();
            Reflect.call(globalRunAtFixedRate, global, plugin, consumer, everyTicks, everyTicks);
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin, task, everyTicks, everyTicks);
        }
    }

    /** Run on the thread that owns the player. */
    void runFor(Player player, Runnable task) {
        if (!folia) {
            // Bukkit has no per-entity thread, so this may run the task inline when already on the
            // main thread.
            runMain(task);
            return;
        }
        // On Folia the task is always deferred through the entity scheduler, even on the owning
        // thread.
        nextTickFor(player, task);
    }

    /** Run on a later tick: one tick later on Bukkit, on the player's scheduler on Folia. */
    void nextTickFor(Player player, Runnable task) {
        if (!plugin.isEnabled()) return;
        if (!folia) {
            try {
                Bukkit.getScheduler().runTaskLater(plugin, task, 1L);
            } catch (RuntimeException ignored) {
                // the task could not be scheduled
            }
            return;
        }
        Object scheduler = Reflect.call(entityScheduler, player);
        Consumer<Object> consumer = ignored -> task.run();
        // The retired callback is null. If the player is removed before the task runs, nothing
        // runs at all.
        Reflect.call(entityRun, scheduler, plugin, consumer, null);
    }

    void cancelAll() {
        if (folia) {
            // This cancels only tasks on the global region scheduler; entity-scheduler tasks are
            // not covered.
            Reflect.call(globalCancelTasks, global, plugin);
        } else {
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }
}
