// Stand-in for a Bukkit/Spigot server (part of it), not the real thing: plugins by name and the event listeners.
package app.soldario.stubs.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * As in Bukkit: a listener registered for an event class hears the events that share that class's
 * handler list, by priority; listeners of disabled plugins are skipped, and what a listener throws
 * is logged, never thrown to whoever fired the event.
 */
final class StandInPluginManager implements PluginManager {
    private record Registration(HandlerList handlers, Listener listener, EventPriority priority,
                                EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) return plugin;
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        requireEnabled(plugin, listener);
        Set<Method> methods = new HashSet<>();
        for (Method method : listener.getClass().getMethods()) methods.add(method);
        for (Method method : listener.getClass().getDeclaredMethods()) methods.add(method);
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new EventException(e);
                }
            };
            registrations.add(new Registration(handlerList(type), listener, handler.priority(), executor, plugin,
                    handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        requireEnabled(plugin, listener);
        registrations.add(new Registration(handlerList(event), listener, priority, executor, plugin, ignoreCancelled));
    }

    /** Calls the event's listeners, from LOWEST to MONITOR, on the main thread only. */
    void fire(Event event) {
        if (!server.isPrimaryThread()) {
            // Every event must come from the main thread in this stub, whereas Bukkit requires an
            // asynchronous event to be fired off the main thread and throws if it is not.
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Registration> listeners = new ArrayList<>();
        for (Registration registration : registrations) {
            if (registration.handlers() == event.getHandlers()) listeners.add(registration);
        }
        listeners.sort(Comparator.comparing(Registration::priority));
        for (Registration registration : listeners) {
            if (!registration.plugin().isEnabled()) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (EventException e) {
                failed(event, registration.plugin(), e.getCause() == null ? e : e.getCause());
            } catch (Throwable e) {
                failed(event, registration.plugin(), e);
            }
        }
    }

    void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    private void failed(Event event, Plugin plugin, Throwable cause) {
        server.logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                + plugin.getDescription().getFullName(), cause);
    }

    private static void requireEnabled(Plugin plugin, Listener listener) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException at this point, while this stub throws
            // IllegalStateException, so a catch for the Bukkit type does not see it.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
    }

    /** The list of the class's static getHandlerList(), or of the nearest superclass declaring one. */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && c != Event.class && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the handler list of " + c.getName(), e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }
}
