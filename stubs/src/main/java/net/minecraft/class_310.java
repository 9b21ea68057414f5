// Stand-in for Minecraft's client singleton (intermediary class_310), for running the mod without the game: the
// screen, options, window (a GLFW handle of 0 where no window exists), HUD with chat, mouse and keyboard
// handlers, font, GPU device, resources, textures and the frame loop (method_1523) the host drives. Tasks handed
// to it from other threads run at the start of the next frame.
package net.minecraft;

import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.systems.RenderSystem;
import java.net.Proxy;
import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public class class_310 implements Executor {
    private static volatile class_310 instance;

    /** The open screen, or null. */
    public class_437 field_1755;
    /** The level shown, or null outside a world. */
    public class_99010 field_1687;
    /** The local player, or null outside a world. */
    public class_99012 field_1724;
    public final class_315 field_1690;
    public final class_99015 field_1705 = new class_99015();
    public final class_312 field_1729 = new class_312(this);
    public final class_327 field_1772;
    public final class_757 field_1773;

    private final Thread renderThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path gameDir;
    private final class_1041 window;
    private final class_309 keyboardHandler = new class_309(this);
    private final class_10865 device;
    private final class_3304 resourceManager;
    private final class_10151 shaderManager;
    private final class_99018 textureManager;
    private final class_99021 entityRenderDispatcher = new class_99021();
    private final class_99023 renderBuffers = new class_99023();
    private final class_99020 deltaTracker = new class_99020();
    private final class_99026 itemModelResolver = new class_99026();
    private final class_99009 textInputManager = new class_99009();
    private final FramerateLimitTracker framerateLimitTracker;
    private final class_276 mainRenderTarget;
    private class_99019 user;
    private class_99001 connection;
    private Proxy proxy = Proxy.NO_PROXY;
    private long ticks;

    /**
     * Starts the client on this thread (it becomes the render thread) for a window of [width] x [height] pixels
     * with GLFW handle [windowHandle] (0 without a window), the game directory [gameDir] and the key mappings
     * the game starts with.
     */
    public class_310(Path gameDir, long windowHandle, int width, int height, class_304... keyMappings) {
        this.renderThread = Thread.currentThread();
        this.gameDir = gameDir;
        instance = this;
        this.window = new class_1041(windowHandle, width, height, width, height);
        this.resourceManager = new class_3304(Thread.currentThread().getContextClassLoader() != null
            ? Thread.currentThread().getContextClassLoader() : class_310.class.getClassLoader());
        this.shaderManager = new class_10151(resourceManager);
        this.device = new class_10865((id, type) -> shaderManager.method_68496(id, type), 16384);
        RenderSystem.initRenderer(device);
        this.textureManager = new class_99018(resourceManager);
        this.field_1690 = new class_315(gameDir, keyMappings);
        this.framerateLimitTracker = new FramerateLimitTracker(this, field_1690.framerateLimit().method_41753());
        window.setGuiScale(window.calculateScale(field_1690.guiScale().method_41753()));
        this.mainRenderTarget = new class_6367("Main", width, height, true);
        this.field_1772 = new class_327();
        this.field_1773 = new class_757(this);
        this.user = new class_99019("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
        window.onResize(this::onResize);
        resourceManager.registerReloadListener(resources -> {
            shaderManager.reload();
            device.clearPipelineCache();
        });
    }

    /** The client, or null before one started. */
    public static class_310 method_1551() { return instance; }

    public Path gameDir() { return gameDir; }

    public class_1041 method_22683() { return window; }

    public class_309 keyboardHandler() { return keyboardHandler; }

    public class_10865 device() { return device; }

    public class_3300 method_1478() { return resourceManager; }

    public class_3304 resourceManager() { return resourceManager; }

    public class_10151 method_62887() { return shaderManager; }

    public class_99018 method_1531() { return textureManager; }

    public class_99021 method_1561() { return entityRenderDispatcher; }

    public class_99023 method_22940() { return renderBuffers; }

    public class_99020 method_61966() { return deltaTracker; }

    public class_99026 method_65386() { return itemModelResolver; }

    public class_276 method_1522() { return mainRenderTarget; }

    /** Who wants text input (the game's intermediary name is not in the parts; method_99008 is the stand-in's). */
    public class_99009 method_99008() { return textInputManager; }

    public FramerateLimitTracker framerateLimitTracker() { return framerateLimitTracker; }

    public class_99019 method_1548() { return user; }

    public void setUser(class_99019 user) { this.user = user; }

    public Proxy method_1487() { return proxy; }

    public void setProxy(Proxy proxy) { this.proxy = proxy; }

    /** The connection to a server, or null outside one. */
    public class_99001 method_1562() { return connection; }

    /** Joins a world: the level, the local player and the server connection (any may be null to leave). */
    public void setWorld(class_99010 level, class_99012 player, class_99001 connection) {
        this.field_1687 = level;
        this.field_1724 = player;
        this.connection = connection;
    }

    /** Whether the game window has focus. */
    public boolean method_1569() { return window.isFocused(); }

    /** Whether the game is paused: a pausing screen is open. */
    public boolean method_1493() { return field_1755 != null && field_1755.method_25421(); }

    /** Whether this is the render thread. */
    public boolean method_18854() { return Thread.currentThread() == renderThread; }

    /** Runs [task] now on the render thread, or at the start of the next frame from another thread. */
    @Override
    public void execute(Runnable task) {
        if (method_18854()) task.run();
        else tasks.add(task);
    }

    /** Runs [task] at the start of the next frame. */
    public void method_63588(Runnable task) { tasks.add(task); }

    /** Shows [screen] (null for none): the old one is removed, the new one opened at the GUI size. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) old.method_25432();
        field_1755 = screen;
        deltaTracker.setPaused(method_1493());
        if (screen != null) screen.openScreen(window.method_4486(), window.method_4502());
    }

    /** Starts a resource reload; listeners run on a background pool and complete on the render thread. */
    public class_4011 reloadResources() {
        return resourceManager.method_18232(ForkJoinPool.commonPool(), this::method_63588);
    }

    /** One frame: queued tasks, a client tick when [tick], the frame render, the blit to the window, the swap. */
    public void method_1523(boolean tick) {
        runTasks();
        if (tick) {
            deltaTracker.tick();
            method_99005();
        }
        field_1773.method_99006(deltaTracker, true);
        mainRenderTarget.method_1237();
        window.method_15998();
    }

    /** Runs the tasks handed to the render thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /**
     * One client tick (20 a second): the local player's input and cooldowns advance. The game's intermediary name
     * of this method is not in the parts; method_99005 is the stand-in's own.
     */
    public void method_99005() {
        ticks++;
        if (field_1724 != null) field_1724.tick();
    }

    public long ticks() { return ticks; }

    private void onResize() {
        window.setGuiScale(window.calculateScale(field_1690.guiScale().method_41753()));
        mainRenderTarget.resize(window.method_4489(), window.method_4506());
        if (field_1755 != null) field_1755.method_25410(window.method_4486(), window.method_4502());
    }
}
