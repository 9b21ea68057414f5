// Stand-in for Controlify's screen processor registry, for running the mod without the game.
package dev.isxander.controlify.screenop;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.class_437;

public final class ScreenProcessorProvider {
    private static final Map<Class<?>, Function<class_437, ScreenProcessor<?>>> PROVIDERS = new ConcurrentHashMap<>();
    private static final Map<class_437, ScreenProcessor<?>> PROCESSORS = new WeakHashMap<>();

    private ScreenProcessorProvider() {}

    /** Screens of [type] (and subclasses) get their processor from [provider]. */
    @SuppressWarnings("unchecked")
    public static <T extends class_437> void registerProvider(Class<T> type, Function<T, ? extends ScreenProcessor<T>> provider) {
        PROVIDERS.put(type, screen -> provider.apply((T) screen));
    }

    /** The processor of [screen]: from the nearest registered type, else the default one. Made once a screen. */
    public static synchronized ScreenProcessor<?> provide(class_437 screen) {
        return PROCESSORS.computeIfAbsent(screen, s -> {
            for (Class<?> c = s.getClass(); c != null; c = c.getSuperclass()) {
                Function<class_437, ScreenProcessor<?>> provider = PROVIDERS.get(c);
                if (provider != null) return provider.apply(s);
            }
            return new ScreenProcessor<>(s);
        });
    }

    public static boolean hasProvider(Class<?> type) { return PROVIDERS.containsKey(type); }
}
