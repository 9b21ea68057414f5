/*
 * Checks that the mod's fabric.mod.json and the mixin configs it names agree with the compiled
 * classes on the test class path. The test reads the mod's JSON and resolves the client entry
 * point field and the controlify entry classes by reflection. For each mixin config it builds the
 * plugin, calls onLoad, and compares what getMixins returns with the string constants pluginNames
 * finds in the plugin's bytecode. All listed names are then matched against the mixin classes on
 * disk. Each mixin's @Mixin targets, method selectors, accessors and invokers are looked up in
 * target class nodes read with ASM through the one test class loader.
 */
package org.melmevik.compose.minecraft

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.Paths
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint
import net.fabricmc.api.ClientModInitializer
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** fabric.mod.json and the mixin configs, read as the loader reads them, against the build and the stand-ins. */
class MixinConfigTest {
    /**
     * All resources and classes here are read through the test's own class loader, so the test
     * sees exactly what the test class path holds.
     */
    private val loader = javaClass.classLoader

    /**
     * Parses the whole resource as one JSON object; asJsonObject throws if the top level is an
     * array or a primitive, and use closes the reader.
     */
    private fun json(url: java.net.URL): JsonObject = url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }

    /**
     * Takes an internal name (slashes, no .class) and returns null when no such resource exists,
     * so a missing target is reported instead of thrown. SKIP_CODE leaves method bodies out, which
     * is enough here because only names, descriptors, fields and annotations are read.
     */
    private fun classNode(internalName: String): ClassNode? =
        loader.getResourceAsStream("$internalName.class")?.use { ClassNode().also { node -> ClassReader(it).accept(node, ClassReader.SKIP_CODE) } }

    /**
     * ASM keeps runtime-visible and invisible annotations in separate lists, each null when empty;
     * merging them finds an annotation whatever its retention.
     */
    private fun ClassNode.annotations() = (visibleAnnotations.orEmpty() + invisibleAnnotations.orEmpty())

    /**
     * ASM stores an annotation's values as one flat list of alternating names and values, such as
     * [value, [T], remap, false]. chunked(2) pairs them up, so the value after the matching name
     * is returned, or null when the name or the whole list is absent.
     */
    private fun AnnotationNode.value(name: String): Any? = values?.chunked(2)?.firstOrNull { it[0] == name }?.get(1)

    /**
     * The mixin names a plugin's getMixins can return under any set of loaded mods: the strings its
     * body (and the list methods it calls) adds, less the mod ids passed to isModLoaded.
     */
    private fun pluginNames(plugin: Class<*>, method: String = "getMixins"): List<String> {
        // Walks up from the plugin class to the first class that declares the method, so an
        // inherited getMixins is read from the superclass's bytes; first throws if no class in the
        // chain declares it.
        val owner = generateSequence(plugin) { it.superclass }.first { c -> c.declaredMethods.any { it.name == method } }
        // Flags 0 this time, because the method's instructions are what is inspected.
        val node = ClassNode().also { n -> loader.getResourceAsStream(Type.getInternalName(owner) + ".class")!!.use { ClassReader(it).accept(n, 0) } }
        // single needs exactly one method of that name; an overloaded name fails here.
        val insns = node.methods.single { it.name == method }.instructions.toList()
        // Every string constant loaded in the body counts as a possible mixin name, except one
        // followed directly by an isModLoaded call, which is a mod id. With ldc "someid" then
        // invoke isModLoaded, the string is dropped; with ldc "FooMixin" then invoke add, it is
        // kept.
        val strings = insns.filterIsInstance<LdcInsnNode>().filter { ldc ->
            ldc.cst is String && (ldc.next as? MethodInsnNode)?.name != "isModLoaded"
        }.map { it.cst as String }
        // Calls to methods in the mod's own packages that return a List are followed as well, so
        // names that helper list methods add are included.
        val calls = insns.filterIsInstance<MethodInsnNode>().filter { it.owner.startsWith("org/melmevik/compose/minecraft/") && it.desc.endsWith(")Ljava/util/List;") }
        // Each helper is looked up by name in the plugin's class chain, not in the call's owner.
        return strings + calls.flatMap { pluginNames(plugin, it.name) }
    }

    @Test
    fun modJsonEntrypointsAndMixinConfigsMatchTheBuild() {
        // Several jars may carry a fabric.mod.json; single fails unless exactly one has the id
        // polycompose.
        val mod = loader.getResources("fabric.mod.json").toList().map(::json).single { it["id"].asString == "polycompose" }
        // "Class::field" names a static field, as the loader's default adapter reads it.
        val client = mod["entrypoints"].asJsonObject["client"].asJsonArray.single().asString.split("::")
        // initialize = false loads the class without running its static initialisers; getField
        // finds public fields only.
        val field = Class.forName(client[0], false, loader).getField(client[1])
        assertTrue(Modifier.isStatic(field.modifiers) && ClientModInitializer::class.java.isAssignableFrom(field.type))
        for (name in mod["entrypoints"].asJsonObject["controlify"].asJsonArray) {
            // getConstructor throws unless each controlify entry class has a public no-arg
            // constructor, and its declaringClass is the class itself.
            assertTrue(ControlifyEntrypoint::class.java.isAssignableFrom(Class.forName(name.asString, false, loader).getConstructor().declaringClass))
        }

        // Duplicates are kept here so the later distinct check can catch them.
        val listed = ArrayList<String>()
        for (config in mod["mixins"].asJsonArray) {
            // A mixins entry is either a plain config file name or an object holding it under
            // config.
            val name = if (config.isJsonObject) config.asJsonObject["config"].asString else config.asString
            // assertNotNull fails with the config name as its message when the resource is
            // missing.
            val cfg = json(assertNotNull(loader.getResource(name), name))
            val pkg = cfg["package"].asString
            // The mixins, client and server lists are merged; a key the config lacks adds nothing.
            val names = listOf("mixins", "client", "server").flatMap { key -> cfg[key]?.asJsonArray?.map { it.asString }.orEmpty() }
            val pluginClass = Class.forName(cfg["plugin"].asString)
            // The plugin is built with its no-arg constructor, and onLoad gets the package before
            // getMixins is asked.
            val plugin = pluginClass.getDeclaredConstructor().newInstance() as IMixinConfigPlugin
            plugin.onLoad(pkg)
            val possible = pluginNames(pluginClass)
            // What getMixins returns with the mods loaded now must be among the names found in the
            // bytecode.
            assertTrue(possible.containsAll(plugin.mixins), "${plugin.mixins} within $possible")
            // The static names and every name the plugin could add are both counted, so a
            // plugin-only mixin must still exist in the build, and a name given in both places
            // appears twice.
            listed += (names + possible).map { "$pkg.$it" }
        }
        // distinct keeps order, so it equals the list only when no name repeats.
        assertEquals(listed.distinct(), listed, "a mixin is listed once")

        // The build's classes (test classes come first on the class path and are not searched).
        val root = Paths.get(PolyComposeMixinPlugin::class.java.protectionDomain.codeSource.location.toURI())
            .resolve("org/melmevik/compose/minecraft").resolve("mixin")
        // Classes with '$' in the file name (nested and anonymous) are left out, and each relative
        // path becomes a dotted name, e.g. client/FooMixin.class becomes
        // org.melmevik.compose.minecraft.mixin.client.FooMixin.
        val built = Files.walk(root).use { paths ->
            paths.filter { it.toString().endsWith(".class") && '$' !in it.fileName.toString() }
                .map { "org.melmevik.compose.minecraft.mixin." + root.relativize(it).toString().removeSuffix(".class").replace('/', '.') }
                .toList()
        }
        // Comparing sorted lists checks both directions at once, and a duplicate also makes them
        // differ.
        assertEquals(built.sorted(), listed.sorted(), "every built mixin is listed and every listed one is built")

        for (mixin in listed) {
            val node = classNode(mixin.replace('.', '/'))!!
            // Each mixin class needs exactly one @Mixin annotation.
            val annotation = node.annotations().single { it.desc == "Lorg/spongepowered/asm/mixin/Mixin;" }
            // Class literals in value arrive from ASM as Type objects; string targets are turned
            // into internal form, e.g. "a.b.C" becomes a/b/C.
            val targets = (annotation.value("value") as List<*>?).orEmpty().map { (it as Type).internalName } +
                (annotation.value("targets") as List<*>?).orEmpty().map { (it as String).replace('.', '/') }
            assertTrue(targets.isNotEmpty(), mixin)
            for (target in targets) {
                val targetNode = classNode(target) ?: fail("$mixin targets $target, which is missing")
                // Every annotation on every mixin method is examined; the checks below pass over
                // those without a method list or a string value.
                for (method in node.methods) for (a in method.visibleAnnotations.orEmpty() + method.invisibleAnnotations.orEmpty()) {
                    // A "*" selector matches any method and is not checked.
                    for (selector in (a.value("method") as List<*>?).orEmpty().map { it as String }.filter { it != "*" }) {
                        // The selector splits at the first '(', e.g. "render(IIF)V" gives render
                        // and (IIF)V. A bare name gives an empty descriptor, which matches any
                        // overload.
                        val name = selector.substringBefore('(')
                        val desc = selector.substring(name.length)
                        assertTrue(targetNode.methods.any { it.name == name && (desc.isEmpty() || it.desc == desc) }, "$mixin: $target.$selector")
                    }
                    // Without a string value there is no accessor or invoker name, so this
                    // annotation's checks end.
                    val member = a.value("value") as? String ?: continue
                    // An accessor's name must be a field of the target, and an invoker's name a
                    // method of it.
                    if (a.desc.endsWith("/Accessor;")) assertTrue(targetNode.fields.any { it.name == member }, "$mixin: $target.$member")
                    if (a.desc.endsWith("/Invoker;")) assertTrue(targetNode.methods.any { it.name == member }, "$mixin: $target.$member")
                }
            }
        }
    }
}
