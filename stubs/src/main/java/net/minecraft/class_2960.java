// Stand-in for Minecraft's resource identifier "namespace:path" (intermediary class_2960), for running the mod
// without the game.
package net.minecraft;

import java.util.Objects;

public final class class_2960 implements Comparable<class_2960> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The identifier [namespace]:[path]; throws when either part has characters identifiers may not hold. */
    public static class_2960 method_60655(String namespace, String path) {
        // Throws IllegalArgumentException for a bad namespace or path, where Minecraft's
        // identifier throws its own invalid-identifier exception type.
        if (!validNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of " + namespace + ":" + path);
        if (!validPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of " + namespace + ":" + path);
        return new class_2960(namespace, path);
    }

    /** [path] in the default namespace. */
    public static class_2960 method_60656(String path) {
        return method_60655(DEFAULT_NAMESPACE, path);
    }

    /** Parses "namespace:path" (or "path" in the default namespace); null when it is not a valid identifier. */
    public static class_2960 method_12829(String text) {
        int colon = text.indexOf(':');
        String namespace = colon >= 0 ? text.substring(0, colon) : DEFAULT_NAMESPACE;
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        if (namespace.isEmpty()) namespace = DEFAULT_NAMESPACE;
        if (!validNamespace(namespace) || !validPath(path)) return null;
        return new class_2960(namespace, path);
    }

    public String method_12836() { return namespace; }

    public String method_12832() { return path; }

    private static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-')) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/')) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, path); }

    @Override
    public String toString() { return namespace + ":" + path; }

    @Override
    public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
