/*
 * Supplies the Mixin framework with the mixin class names to load and checks afterwards whether
 * hooks really took effect. getMixins lists the fixed set, and optionalMixins builds a second list
 * that adds some entries only when another mod is loaded and records the ones passed through
 * pseudo in EXPECTED_PSEUDO. postApply records every applied mixin in APPLIED and, when isOptional
 * is true, scans the rewritten target class for injector handlers that were merged in but are
 * never called. reportMissingPseudoTargets later compares EXPECTED_PSEUDO with APPLIED once and
 * warns about expected names that never applied.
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

public class PolyComposeMixinPlugin implements IMixinConfigPlugin {
   private static final Logger LOGGER = LogManager.getLogger("PolyCompose");
   private static final String MIXIN_PACKAGE = "org.melmevik.compose.minecraft.mixin.";
   /**
    * Fully qualified names of every mixin that reached postApply. It is a concurrent set because
    * classes, and so postApply calls, can happen on more than one thread.
    */
   private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
   /**
    * Fully qualified names added by pseudo, checked against APPLIED by reportMissingPseudoTargets.
    */
   private static final Set<String> EXPECTED_PSEUDO = ConcurrentHashMap.newKeySet();
   /**
    * Guards reportMissingPseudoTargets so that its warnings are logged at most once per run.
    */
   private static final AtomicBoolean PSEUDO_CHECKED = new AtomicBoolean();
   /**
    * Annotation descriptors, in JVM internal form, that mark a mixin method as an injector handler
    * for hasInjector.
    */
   private static final Set<String> INJECTORS = Set.of(
      "Lorg/spongepowered/asm/mixin/injection/Inject;",
      "Lorg/spongepowered/asm/mixin/injection/Redirect;",
      "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
      "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
      "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
      "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;"
   );

   /**
    * Gates the post-apply injection check; with false here, postApply only records the mixin, so
    * the check runs only for an instance whose isOptional returns true.
    */
   protected boolean isOptional() {
      return false;
   }

   public void onLoad(String mixinPackage) {
   }

   public String getRefMapperConfig() {
      return null;
   }

   public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
      return true;
   }

   public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
   }

   /**
    * Names are relative to the mixin package and are built fresh on each call.
    */
   public List<String> getMixins() {
      List<String> mixins = new ArrayList<>();
      mixins.add("Mixin_HostReload");
      mixins.add("Mixin_HostTick");
      mixins.add("host.Mixin_HostKeyboard");
      mixins.add("host.Mixin_HostMouse");
      mixins.add("render.Mixin_GlHostPresent");
      mixins.add("render.Mixin_FramePresentHooks");
      mixins.add("render.GameRendererAccessor");
      mixins.add("render.GuiRendererAccessor");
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
    * Builds the conditional list on each call; the two isModLoaded checks mean the result depends
    * on which mods the loader has loaded.
    */
   protected static List<String> optionalMixins() {
      List<String> mixins = new ArrayList<>();
      mixins.add("Mixin_HostFrame");
      mixins.add("Mixin_MainMenuFpsUncap");
      mixins.add("profile.Mixin_ProfilerCommand");
      mixins.add("profile.Mixin_ProfilerKeybind");
      mixins.add("render.Mixin_ItemAtlasScissor");
      if (FabricLoader.getInstance().isModLoaded("controlify")) {
         mixins.add("compat.Mixin_ControlifyBack");
      }

      mixins.add("render.Mixin_OverlayPass");
      mixins.add("render.Mixin_UiBlur");
      mixins.add("render.Mixin_GuiRenderStateSharedBlur");
      // Unlike plain add, this also registers the name so that reportMissingPseudoTargets can warn
      // if it never applied.
      pseudo(mixins, "render.Mixin_EffectShaderSource");
      if (FabricLoader.getInstance().isModLoaded("gnetum")) {
         mixins.add("compat.Mixin_GnetumOffscreenState");
      }

      return mixins;
   }

   /**
    * The name is relative to the mixin package. For example, "render.Mixin_EffectShaderSource" is
    * stored as "org.melmevik.compose.minecraft.mixin.render.Mixin_EffectShaderSource", so it can
    * match APPLIED.
    */
   private static void pseudo(List<String> mixins, String name) {
      mixins.add(name);
      EXPECTED_PSEUDO.add("org.melmevik.compose.minecraft.mixin." + name);
   }

   public static void reportMissingPseudoTargets() {
      // compareAndSet lets only the first caller through, even with concurrent callers. Since
      // APPLIED only grows as target classes get transformed, calling this before those classes
      // load would warn wrongly, and later calls would not re-check.
      if (PSEUDO_CHECKED.compareAndSet(false, true)) {
         Iterator<String> expected = EXPECTED_PSEUDO.iterator();

         while (expected.hasNext()) {
            String mixin = expected.next();
            if (!APPLIED.contains(mixin)) {
               LOGGER.warn(
                  "Optional hook {} found no target class; the feature it backs stays off. Another mod or game version probably changed that class.", mixin
               );
            }
         }
      }
   }

   public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
   }

   public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
      // Recorded before the optional check so a failing check still leaves the mixin counted as
      // applied.
      APPLIED.add(mixinClassName);
      if (this.isOptional()) {
         try {
            reportMissedInjections(targetClassName, targetClass, mixinClassName, mixinInfo);
         } catch (RuntimeException | LinkageError e) {
            LOGGER.debug("Could not check optional hook {} on {}", mixinClassName, targetClassName, e);
         }
      }
   }

   /**
    * For each injector handler in the mixin's class node, collects the target methods whose name
    * is the handler's own or ends in "$" plus that name; handlers with no such method are skipped,
    * and handlers whose methods are never called inside the target class get a warning. For
    * example, a handler named routeKey matches a target method named handler$x$routeKey.
    */
   private static void reportMissedInjections(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
      // With no class node available, nothing is checked and no warning is logged.
      ClassNode mixin = mixinInfo.getClassNode(0);
      if (mixin != null) {
         Iterator<MethodNode> handlers = mixin.methods.iterator();

         while (true) {
            MethodNode handler;
            String suffix;
            Set<String> merged;
            do {
               do {
                  if (!handlers.hasNext()) {
                     return;
                  }

                  handler = handlers.next();
               } while (!isInjector(handler));

               // Merged handlers keep their name or get a prefix ending in "$" + name
               suffix = "$" + handler.name;
               merged = new HashSet<>();
               Iterator<MethodNode> methods = targetClass.methods.iterator();

               while (methods.hasNext()) {
                  MethodNode method = methods.next();
                  if (method.name.equals(handler.name) || method.name.endsWith(suffix)) {
                     merged.add(method.name);
                  }
               }
            } while (merged.isEmpty());

            // A merged handler that nothing in the class invokes means the injection point was not
            // found, so the hook never runs.
            if (!isCalled(targetClass, merged)) {
               LOGGER.warn(
                  "Optional hook {}.{} did not apply to {}; the feature it backs stays off. Another mod probably changed the same code.",
                  mixinClassName,
                  handler.name,
                  targetClassName
               );
            }
         }
      }
   }

   private static boolean isInjector(MethodNode method) {
      // Both retained-visible and invisible annotations are checked, since either list may be null
      // or hold the injector annotation.
      return hasInjector(method.visibleAnnotations) || hasInjector(method.invisibleAnnotations);
   }

   private static boolean hasInjector(List<AnnotationNode> annotations) {
      if (annotations == null) {
         return false;
      } else {
         Iterator<AnnotationNode> iterator = annotations.iterator();

         AnnotationNode annotation;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            annotation = iterator.next();
         } while (!INJECTORS.contains(annotation.desc));

         return true;
      }
   }

   /**
    * Returns true at the first call to any of the names with the target class as owner, either as
    * a direct method instruction or as a method handle among an invokedynamic bootstrap's
    * arguments, which is how lambdas and method references point at methods.
    */
   private static boolean isCalled(ClassNode targetClass, Set<String> names) {
      Iterator<MethodNode> methods = targetClass.methods.iterator();

      while (methods.hasNext()) {
         MethodNode method = methods.next();
         if (method.instructions != null) {
            Iterator instructions = method.instructions.iterator();

            while (instructions.hasNext()) {
               AbstractInsnNode insn = (AbstractInsnNode)instructions.next();
               if (insn instanceof MethodInsnNode call) {
                  // The owner check ignores calls to same-named methods in other classes.
                  if (call.owner.equals(targetClass.name) && names.contains(call.name)) {
                     return true;
                  }
               } else if (insn instanceof InvokeDynamicInsnNode indy && indy.bsmArgs != null) {
                  Object[] bsmArgs = indy.bsmArgs;
                  int count = bsmArgs.length;

                  for (int i = 0; i < count; i++) {
                     Object arg = bsmArgs[i];
                     if (arg instanceof Handle handle && handle.getOwner().equals(targetClass.name) && names.contains(handle.getName())) {
                        return true;
                     }
                  }
               }
            }
         }
      }

      return false;
   }
}
