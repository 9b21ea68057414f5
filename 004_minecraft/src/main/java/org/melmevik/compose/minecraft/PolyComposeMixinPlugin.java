package org.melmevik.compose.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Lists the PolyCompose mixins and reports optional hooks that did not take effect.
 *
 * <p>{@link #reportMissedInjections} warns about an optional mixin whose handler was merged into its
 * target but is never called there. {@link #reportMissingPseudoTargets} warns once about expected
 * pseudo mixins that never applied.
 */
public class PolyComposeMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LogManager.getLogger("PolyCompose");
    /**
     * Prefix that turns a short list name into the fully qualified name postApply receives, so
     * entries in EXPECTED_PSEUDO and APPLIED compare equal.
     */
    private static final String MIXIN_PACKAGE = "org.melmevik.compose.minecraft.mixin.";
    /** Every mixin that applied at least once. */
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
    /** The registered pseudo mixins, checked to notice the ones that never applied. */
    private static final Set<String> EXPECTED_PSEUDO = ConcurrentHashMap.newKeySet();
    /** Set once the missing-target check has run, so it fires only once per launch. */
    private static final AtomicBoolean PSEUDO_CHECKED = new AtomicBoolean();

    /** The injector annotations whose handlers are checked for having been merged and called. */
    private static final Set<String> INJECTORS = Set.of(
            "Lorg/spongepowered/asm/mixin/injection/Inject;",
            "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;");

    /** Whether the mixins of this plugin are checked for missed injections after applying. */
    protected boolean isOptional() {
        // Overriding this to return true makes postApply scan each target for injector handlers
        // that were merged but are never called.
        return false;
    }

    @Override
    public void onLoad(final String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        return true;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Names are relative to the mixin package. For example, "host.Mixin_HostKeyboard" resolves
        // to MIXIN_PACKAGE + "host.Mixin_HostKeyboard".
        final List<String> mixins = new ArrayList<>();
        mixins.add("Mixin_HostReload");
        mixins.add("Mixin_HostTick");
        mixins.add("host.Mixin_HostKeyboard");
        mixins.add("host.Mixin_HostMouse");
        mixins.add("render.Mixin_SkiaFrame");
        mixins.add("profile.KeyMappingAccessor");
        mixins.add("render.Mixin_MainTargetRedirect");
        mixins.add("render.Mixin_GlHostPresent");
        return mixins;
    }

    /**
     * Optional mixins; the Controlify compat mixins are listed only when Controlify is loaded.
     */
    protected static List<String> optionalMixins() {
        final List<String> mixins = new ArrayList<>();
        mixins.add("Mixin_HostFrame");
        mixins.add("Mixin_MainMenuFpsUncap");
        mixins.add("profile.Mixin_ProfilerCommand");
        mixins.add("profile.Mixin_ProfilerKeybind");
        mixins.add("render.Mixin_ItemAtlasScissor");
        mixins.add("render.Mixin_DebugOverlayAboveUi");
        mixins.add("render.Mixin_CoveredScreenOrder");
        // Applied only when Controlify is present.
        if (FabricLoader.getInstance().isModLoaded("controlify")) {
            mixins.add("compat.Mixin_ControlifyBack");
        }
        // Applied only when Controlify is present.
        if (FabricLoader.getInstance().isModLoaded("controlify")) {
            mixins.add("compat.Mixin_ControlifyGameplayBindings");
        }
        // Applied only when Controlify is present.
        if (FabricLoader.getInstance().isModLoaded("controlify")) {
            mixins.add("compat.Mixin_ControlifyGameplayKeys");
        }
        return mixins;
    }

    /**
     * Adds a mixin to the list and records it as an expected pseudo mixin, so
     * {@link #reportMissingPseudoTargets} warns if it never applies.
     */
    private static void pseudo(final List<String> mixins, final String name) {
        mixins.add(name);
        // Stored fully qualified because APPLIED holds the names postApply receives. A short name
        // here would never match, so the mixin would be reported as missing even after it applied.
        EXPECTED_PSEUDO.add(MIXIN_PACKAGE + name);
    }

    /**
     * Warns about every expected pseudo mixin that never applied. Called after a successful resource
     * reload (see {@code Mixin_HostReload}); runs once per launch.
     */
    public static void reportMissingPseudoTargets() {
        // compareAndSet lets only the first caller run the scan, even if several reloads complete
        // at once on different threads. Every later call returns here.
        if (!PSEUDO_CHECKED.compareAndSet(false, true)) {
            return;
        }
        for (final String name : EXPECTED_PSEUDO) {
            // A pseudo mixin that applied to at least one target counts as present.
            if (APPLIED.contains(name)) {
                continue;
            }
            LOGGER.warn("Optional hook {} found no target class; the feature it backs stays off. Another mod or game version probably changed that class.", name);
        }
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
        // Recorded before the optional check, so every applied mixin counts for the pseudo-target
        // scan, optional or not.
        APPLIED.add(mixinClassName);
        if (!isOptional()) {
            return;
        }
        try {
            reportMissedInjections(targetClassName, targetClass, mixinClassName, mixinInfo);
        } catch (final RuntimeException | LinkageError e) {
            // A failed check only loses a warning; it must not break the mixin apply.
            LOGGER.debug("Could not check optional hook {} on {}", mixinClassName, targetClassName, e);
        }
    }

    /**
     * Warns about each injector handler of the mixin that was merged into the target class (under its
     * own name or a name ending in {@code $name}) but is never called from it.
     */
    private static void reportMissedInjections(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
        // If no class node is available, the check is skipped without a warning.
        final ClassNode mixin = mixinInfo.getClassNode(0);
        if (mixin == null) {
            return;
        }
        for (final MethodNode handler : mixin.methods) {
            if (!isInjector(handler)) {
                continue;
            }
            // A merged handler may keep its name or be renamed to one ending in "$" plus the
            // handler name. For example, handler "foo" matches both "foo" and "x$foo", and both
            // forms are collected.
            final String suffix = "$" + handler.name;
            final Set<String> merged = new HashSet<>();
            for (final MethodNode method : targetClass.methods) {
                if (method.name.equals(handler.name) || method.name.endsWith(suffix)) {
                    merged.add(method.name);
                }
            }
            // No merged copy found, or a merged copy is called: nothing to report.
            if (merged.isEmpty() || isCalled(targetClass, merged)) {
                continue;
            }
            LOGGER.warn("Optional hook {}.{} did not apply to {}; the feature it backs stays off. Another mod probably changed the same code.", mixinClassName, handler.name, targetClassName);
        }
    }

    private static boolean isInjector(final MethodNode method) {
        return hasInjector(method.visibleAnnotations) || hasInjector(method.invisibleAnnotations);
    }

    private static boolean hasInjector(final List<AnnotationNode> annotations) {
        if (annotations == null) {
            return false;
        }
        for (final AnnotationNode annotation : annotations) {
            if (INJECTORS.contains(annotation.desc)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any method of the class calls, or references through invokedynamic, one of the named methods. */
    private static boolean isCalled(final ClassNode targetClass, final Set<String> names) {
        for (final MethodNode method : targetClass.methods) {
            if (method.instructions == null) {
                continue;
            }
            for (final AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call) {
                    // Only calls owned by the target class count. A call with the same name on
                    // another class is not the merged handler.
                    if (call.owner.equals(targetClass.name) && names.contains(call.name)) {
                        return true;
                    }
                } else if (insn instanceof InvokeDynamicInsnNode indy && indy.bsmArgs != null) {
                    for (final Object arg : indy.bsmArgs) {
                        if (arg instanceof Handle handle
                                && handle.getOwner().equals(targetClass.name)
                                && names.contains(handle.getName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
