// Stand-in for the LuckPerms plugin, not the real thing: it answers the real API (net.luckperms:api) with a few groups and in-memory users.
package app.soldario.stubs.plugins;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * The LuckPerms API as the plugin uses it: named groups, users kept in memory by UUID, and group
 * memberships (inheritance nodes) that may run out. Everything is a {@link Proxy} over the real API
 * interfaces; a method the plugin does not call throws {@link UnsupportedOperationException}.
 */
public final class LuckPermsStandIn {

    /** Marks a method a handler does not answer. */
    private static final Object NONE = new Object();

    private LuckPermsStandIn() {
    }

    /** Builds the API over these group names and registers it with {@link LuckPermsProvider}. */
    public static LuckPerms create(Collection<String> groups) {
        Map<String, Group> byName = new ConcurrentHashMap<>();
        for (String name : groups) {
            String key = lower(name);
            byName.put(key, proxy(Group.class, (Handler) (p, m, a) -> switch (m) {
                case "getName", "getFriendlyName" -> key; // no display names here: the name is the friendly one
                case "getDisplayName" -> a.length == 0 ? null : NONE;
                case "toString" -> "Group " + key;
                default -> NONE;
            }));
        }
        GroupManager groupManager = proxy(GroupManager.class, (Handler) (p, m, a) ->
                m.equals("getGroup") ? byName.get(lower((String) a[0])) : NONE);

        Map<UUID, User> users = new ConcurrentHashMap<>();
        UserManager userManager = proxy(UserManager.class, (Handler) (p, m, a) -> switch (m) {
            case "getUser" -> a[0] instanceof UUID id ? users.computeIfAbsent(id, UserKind::create) : NONE;
            case "loadUser" -> CompletableFuture.completedFuture(users.computeIfAbsent((UUID) a[0], UserKind::create));
            case "saveUser" -> CompletableFuture.completedFuture(null);
            default -> NONE;
        });

        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (Handler) (p, m, a) ->
                m.equals("forInheritance") ? proxy(InheritanceNode.Builder.class, new BuilderKind()) : NONE);

        LuckPerms api = proxy(LuckPerms.class, (Handler) (p, m, a) -> switch (m) {
            case "getGroupManager" -> groupManager;
            case "getUserManager" -> userManager;
            case "getNodeBuilderRegistry" -> builders;
            default -> NONE;
        });
        callProvider("register", api);
        return api;
    }

    /** Unregisters the API from {@link LuckPermsProvider}, as the plugin does when it stops. */
    public static void close() {
        callProvider("unregister", null);
    }

    private static void callProvider(String name, LuckPerms api) {
        try {
            Method method = api == null ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, api == null ? new Object[0] : new Object[] {api});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot " + name + " the LuckPerms stand-in", e);
        }
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** One object kind: answers its methods by name, or {@link #NONE}. */
    private interface Handler extends InvocationHandler {
        Object answer(Object proxy, String method, Object[] args) throws Exception;

        @Override
        default Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object[] a = args == null ? new Object[0] : args;
            Object answer = answer(proxy, method.getName(), a);
            if (answer != NONE) {
                return answer;
            }
            String name = method.getName();
            if (name.equals("equals") && a.length == 1) {
                return a[0] != null && Proxy.isProxyClass(a[0].getClass()) && Proxy.getInvocationHandler(a[0]).equals(this);
            } else if (name.equals("hashCode")) {
                return hashCode();
            } else if (name.equals("toString")) {
                return "LuckPerms stand-in " + proxy.getClass().getInterfaces()[0].getSimpleName();
            }
            throw new UnsupportedOperationException("not in the stand-in: " + method.getName());
        }
    }

    /** A membership of a group, until its expiry (whole seconds, as LuckPerms keeps it) or for good. */
    private record NodeKind(String group, boolean value, Instant expiry) implements Handler {
        @Override
        public Object answer(Object proxy, String method, Object[] a) {
            return switch (method) {
                case "getGroupName" -> group;
                case "getKey" -> "group." + group;
                case "getValue" -> value;
                case "getType" -> NodeType.INHERITANCE;
                case "hasExpiry" -> expiry != null;
                case "getExpiry" -> expiry;
                case "hasExpired" -> expiry != null && !expiry.isAfter(Instant.now());
                case "getExpiryDuration" -> expiry == null ? null : Duration.between(Instant.now(), expiry);
                case "toString" -> "group." + group + "=" + value + (expiry == null ? "" : " until " + expiry);
                default -> NONE;
            };
        }
    }

    /** InheritanceNode.Builder: collects the group, value and expiry. */
    private static final class BuilderKind implements Handler {
        private String group;
        private boolean value = true;
        private Instant expiry;

        @Override
        public Object answer(Object proxy, String method, Object[] a) {
            switch (method) {
                case "group" -> {
                    if (!(a[0] instanceof String name)) {
                        return NONE;
                    }
                    group = lower(name);
                }
                case "value" -> value = (Boolean) a[0];
                case "clearExpiry" -> expiry = null;
                case "expiry" -> {
                    if (a.length != 1 || !(a[0] instanceof Long || a[0] instanceof TemporalAccessor)) {
                        return NONE;
                    }
                    long seconds = a[0] instanceof Long s ? s : Instant.from((TemporalAccessor) a[0]).getEpochSecond();
                    expiry = Instant.ofEpochSecond(seconds);
                }
                case "build" -> {
                    if (group == null) {
                        throw new IllegalStateException("no group set");
                    }
                    return proxy(InheritanceNode.class, new NodeKind(group, value, expiry));
                }
                default -> {
                    return NONE;
                }
            }
            return proxy;
        }
    }

    /** A user and his own nodes; nodes whose expiry has passed are dropped whenever they are read. */
    private static final class UserKind implements Handler {
        private final UUID id;
        private final List<Node> nodes = new ArrayList<>();
        private final NodeMap data = proxy(NodeMap.class, (Handler) (p, m, a) -> switch (m) {
            case "toCollection" -> current();
            case "add" -> a.length == 1 ? add((Node) a[0]) : NONE;
            case "remove" -> a.length == 1 ? remove((Node) a[0]) : NONE;
            default -> NONE;
        });

        private UserKind(UUID id) {
            this.id = id;
        }

        static User create(UUID id) {
            return proxy(User.class, new UserKind(id));
        }

        @Override
        public Object answer(Object proxy, String method, Object[] a) {
            return switch (method) {
                case "getUniqueId" -> id;
                case "data" -> data;
                case "getNodes" -> a.length == 0 ? current()
                        : current().stream().filter(((NodeType<?>) a[0])::matches).map(((NodeType<?>) a[0])::cast).toList();
                case "toString" -> "User " + id;
                default -> NONE;
            };
        }

        private List<Node> current() {
            synchronized (nodes) {
                nodes.removeIf(Node::hasExpired);
                return List.copyOf(nodes);
            }
        }

        /** LuckPerms' rule: the same key, value and kind (timed or not) is already there, whatever its expiry. */
        private DataMutateResult add(Node node) {
            synchronized (nodes) {
                nodes.removeIf(Node::hasExpired);
                if (nodes.stream().anyMatch(o -> sameSlot(o, node) && o.getValue() == node.getValue())) {
                    return DataMutateResult.FAIL_ALREADY_HAS;
                }
                nodes.removeIf(o -> sameSlot(o, node));
                nodes.add(node);
                return DataMutateResult.SUCCESS;
            }
        }

        /** LuckPerms' rule: removes the node of that key and kind (timed or not), whatever its value and expiry. */
        private DataMutateResult remove(Node node) {
            synchronized (nodes) {
                nodes.removeIf(Node::hasExpired);
                return nodes.removeIf(o -> sameSlot(o, node)) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
            }
        }

        private static boolean sameSlot(Node a, Node b) {
            return a.getKey().equals(b.getKey()) && a.hasExpiry() == b.hasExpiry();
        }
    }
}
