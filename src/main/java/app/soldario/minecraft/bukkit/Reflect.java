package app.soldario.minecraft.bukkit;

import java.lang.reflect.Method;

/**
 * Reflection that never throws: what a server version lacks comes back as null.
 */
final class Reflect {
    private Reflect() {
    }

    /** The public method, or null when it or the type is missing. */
    static Method method(Class<?> type, String name, Class<?>... parameterTypes) {
        if (type == null) return null;
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | RuntimeException | LinkageError missing) {
            return null;
        }
    }

    /** The result of the call, or null when the method is null or the call throws. */
    static Object call(Method method, Object target, Object... args) {
        if (method == null) return null;
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            return null;
        }
    }

    static Class<?> classOrNull(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError missing) {
            return null;
        }
    }

    static boolean hasClass(String name) {
        return classOrNull(name) != null;
    }
}
