/*
 * Feeds Mixin the list of mixin classes to load and tracks which of them actually applied.
 * getMixins returns names relative to the mixin package. postApply records each applied mixin's
 * full class name in APPLIED, and reportMissingPseudoTargets compares that set with the pseudo
 * hooks registered through optionalMixins. When isOptional returns true, postApply also scans the
 * rewritten target for injector handlers that were merged but never called, and logs a warning for
 * each. The shared sets are concurrent, and the report is guarded so it runs at most once.
 */
package org.melmevik.compose.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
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
 * Lists the mixins and reports optional hooks that did not apply.
 */
public class PolyComposeMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LogManager.getLogger("PolyCompose");

    private static final String MIXIN_PACKAGE = "org.melmevik.compose.minecraft.mixin.";

    /**
     * Full dotted names of the mixins that postApply saw applied; entries are only ever added,
     * never removed.
     */
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
    /**
     * Filled by pseudo with MIXIN_PACKAGE prefixed, so its entries compare equal to the names
     * stored in APPLIED.
     */
    private static final Set<String> EXPECTED_PSEUDO = ConcurrentHashMap.newKeySet();
    /**
     * Flips to true on the first reportMissingPseudoTargets call, so every later call returns
     * without logging.
     */
    private static final AtomicBoolean PSEUDO_CHECKED = new AtomicBoolean();

    /**
     * Descriptors of the injector annotations the missed-injection check recognises; a handler
     * carrying any other annotation is not checked.
     */
    private static final Set<String> INJECTORS = Set.of(
            "Lorg/spongepowered/asm/mixin/injection/Inject;",
            "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;");

    /**
     * Returning false makes postApply stop after recording the applied name, so the
     * missed-injection check is skipped for this plugin.
     */
    protected boolean isOptional() {
        return false;
    }

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // No filtering happens here: every listed mixin is applied to every one of its targets.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Names are relative to the mixin package, the same form pseudo extends with
        // MIXIN_PACKAGE; a fresh list is built on each call.
        List<String> mixins = new ArrayList<>();
        mixins.add("Mixin_HostReload");
        mixins.add("Mixin_HostTick");
        mixins.add("host.Mixin_HostKeyboard");
        mixins.add("host.Mixin_HostMouse");
        mixins.add("render.Mixin_SkiaFrame");
        mixins.add("profile.KeyMappingAccessor");
        mixins.add("render.GameRendererAccessor");
        mixins.add("render.Mixin_GuiRendererLegacyTarget");
        mixins.add("render.BufferBuilderAccessor");
        mixins.add("render.RenderPipelinesAccessor");
        mixins.add("render.PostChainAccessor");
        mixins.add("render.PostPassAccessor");
        mixins.add("render.Mixin_GuiRendererKeptMeshes");
        mixins.add("render.Mixin_GuiRenderStateStacking");
        mixins.add("render.GuiRenderStateBlurAccessor");
        return mixins;
    }

    /**
     * Compat hooks are added only when their mod is loaded, so with neither controlify nor gnetum
     * present the list holds fifteen entries, and with both it holds nineteen.
     */
    protected static List<String> optionalMixins() {
        List<String> mixins = new ArrayList<>();
        mixins.add("Mixin_HostFrame");
        mixins.add("Mixin_MainMenuFpsUncap");
        mixins.add("profile.Mixin_ProfilerCommand");
        mixins.add("profile.Mixin_ProfilerKeybind");
        mixins.add("render.Mixin_ItemAtlasScissor");
        // The same loaded-mod check guards all three controlify hooks, so they are added together
        // or not at all.
        if (FabricLoader.getInstance().isModLoaded("controlify"))
            mixins.add("compat.Mixin_ControlifyBack");
        if (FabricLoader.getInstance().isModLoaded("controlify"))
            mixins.add("compat.Mixin_ControlifyGameplayBindings");
        if (FabricLoader.getInstance().isModLoaded("controlify"))
            mixins.add("compat.Mixin_ControlifyGameplayKeys");
        mixins.add("render.Mixin_GuiItemAtlasPasses");
        mixins.add("render.Mixin_GuiItemAtlasPassIdentities");
        mixins.add("render.Mixin_GuiItemRenderStateTint");
        mixins.add("render.Mixin_GuiItemBlitTint");
        mixins.add("render.Mixin_OversizedItemBlitTint");
        mixins.add("render.Mixin_BlitRenderStateWarp");
        mixins.add("render.Mixin_OverlayPass");
        mixins.add("render.Mixin_UiBlur");
        mixins.add("render.Mixin_GuiRenderStateSharedBlur");
        // @Pseudo: absence means the class is simply not present.
        pseudo(mixins, "render.Mixin_EffectShaderSource");
        if (FabricLoader.getInstance().isModLoaded("gnetum"))
            mixins.add("compat.Mixin_GnetumOffscreenState");
        return mixins;
    }

    /** Registers a {@code @Pseudo} hook so a missing target can be reported later. */
    private static void pseudo(List<String> mixins, String name) {
        mixins.add(name);
        // Stored with the full prefix, so render.Mixin_EffectShaderSource becomes
        // org.melmevik.compose.minecraft.mixin.render.Mixin_EffectShaderSource, the form postApply
        // receives.
        EXPECTED_PSEUDO.add(MIXIN_PACKAGE + name);
    }

    /**
     * Warns, once, about every expected pseudo hook that never applied.
     */
    public static void reportMissingPseudoTargets() {
        // compareAndSet lets exactly one caller through, even under concurrent calls; a hook that
        // applies after this point is never re-checked.
        if (!PSEUDO_CHECKED.compareAndSet(false, true))
            return;
        for (String name : EXPECTED_PSEUDO) {
            // A pseudo hook present in APPLIED found its target, so nothing is logged for it.
            if (APPLIED.contains(name))
                continue;
            LOGGER.warn("Optional hook {} found no target class; the feature it backs stays off. "
                    + "Another mod or game version probably changed that class.", name);
        }
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Recorded before the isOptional check, so pseudo tracking works whether or not the
        // injection check runs.
        APPLIED.add(mixinClassName);
        if (!isOptional())
            return;
        // Any failure while inspecting bytecode is logged at debug level and swallowed, so the
        // check never stops the mixin from applying.
        try {
            reportMissedInjections(targetClassName, targetClass, mixinClassName, mixinInfo);
        } catch (RuntimeException | LinkageError error) {
            LOGGER.debug("Could not check optional hook {} on {}", mixinClassName, targetClassName, error);
        }
    }

    /**
     * Checks, after the target is rewritten, that each injector handler merged
     * into it is actually called from somewhere in the target.
     */
    private static void reportMissedInjections(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        // The mixin's own class node supplies the handler names and annotations; without it there
        // is nothing to compare, so the check ends silently.
        ClassNode mixin = mixinInfo.getClassNode(0);
        if (mixin == null)
            return;
        for (MethodNode handler : mixin.methods) {
            if (!isInjector(handler))
                continue;
            // A merged handler may keep its name or gain a prefix ending in $, so handler onTick
            // matches both onTick and x$onTick; if no target method matches, no warning can be
            // given.
            String suffix = "$" + handler.name;
            Set<String> merged = new HashSet<>();
            for (MethodNode method : targetClass.methods) {
                if (method.name.equals(handler.name) || method.name.endsWith(suffix))
                    merged.add(method.name);
            }
            // A merged handler that nothing calls means its injection point was not found.
            if (!merged.isEmpty() && !isCalled(targetClass, merged))
                LOGGER.warn("Optional hook {}.{} did not apply to {}; the feature it backs stays off. "
                        + "Another mod probably changed the same code.", mixinClassName, handler.name, targetClassName);
        }
    }

    private static boolean isInjector(MethodNode method) {
        // Both the visible and the invisible annotation lists are checked, since either may hold
        // the injector annotation.
        return hasInjector(method.visibleAnnotations) || hasInjector(method.invisibleAnnotations);
    }

    private static boolean hasInjector(List<AnnotationNode> annotations) {
        // ASM leaves the list null when a method has no annotations of that kind.
        if (annotations == null)
            return false;
        for (AnnotationNode annotation : annotations) {
            if (INJECTORS.contains(annotation.desc))
                return true;
        }
        return false;
    }

    /**
     * Returns true at the first call or method-handle reference, from any method of the target, to
     * one of the given names; the owner must equal the target's slash-separated internal name.
     */
    private static boolean isCalled(ClassNode targetClass, Set<String> names) {
        for (MethodNode method : targetClass.methods) {
            if (method.instructions == null)
                continue;
            Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
            while (iterator.hasNext()) {
                AbstractInsnNode insn = iterator.next();
                if (insn instanceof MethodInsnNode call) {
                    // A merged handler is invoked on the target class itself.
                    if (call.owner.equals(targetClass.name) && names.contains(call.name))
                        return true;
                } else if (insn instanceof InvokeDynamicInsnNode indy && indy.bsmArgs != null) {
                    // Handlers may also be referenced through method handles.
                    for (Object arg : indy.bsmArgs) {
                        // Covers lambdas and method references whose bootstrap arguments point at
                        // a merged handler.
                        if (arg instanceof Handle handle && handle.getOwner().equals(targetClass.name)
                                && names.contains(handle.getName()))
                            return true;
                    }
                }
            }
        }
        return false;
    }
}
