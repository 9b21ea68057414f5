/*
 * Remembers a GUI render state object from a graphics context, along with the identities of its
 * bounds and node fields read by reflection, so a later call can tell whether all three are still
 * the same objects. `take` records, `unchanged` compares and `clear` forgets. `stateOf` sets
 * `probedType` before `StateFields` is first touched, so the field search runs on the live runtime
 * class. After any failure the marker stays disabled for good.
 */
package org.melmevik.compose.minecraft.hud

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.reflect.Field
import net.minecraft.class_11246
import net.minecraft.class_332
import net.minecraft.class_8030

/**
 * Probes Minecraft's GUI render state to tell whether the state, its bounds and its node are
 * still the ones recorded by the last `take`. Any probe failure disables the marker, so shared
 * HUD layers fall back to painting one surface each.
 */
object GuiDrawMarker {

    /**
     * Initialised on first access. If `probedType` were still null here, both handles would stay
     * null and every probe would return null.
     */
    private object StateFields {
        val bounds: MethodHandle?
        val node: MethodHandle?

        init {
            val owner = probedType
            // Walks up the superclasses until one declares a field whose type is exactly
            // `class_8030`.
            val boundsField = owner?.let { findField(it) { candidate -> candidate.type == class_8030::class.java } }
            val state = boundsField?.declaringClass
            // The node field is the one whose type is nested in the state class itself.
            val nodeField = state?.declaredFields
                ?.firstOrNull { it.type.enclosingClass == state }
                ?.also { it.isAccessible = true }
            if (boundsField != null && nodeField == null) {
                HudSceneBase.LOGGER.debug("GUI render state layout not recognised; shared HUD layers paint one surface each")
            }
            // Null handles make `stateOf` return null, so `take` records nothing and `unchanged`
            // answers false.
            bounds = boundsField?.let(::getter)
            node = nodeField?.let(::getter)
        }
    }

    private var disabled = false
    private var probedType: Class<*>? = null
    private var state: Any? = null
    private var bounds: Any? = null
    private var node: Any? = null

    fun take(graphics: class_332) {
        // Cleared first so that a missing or failed probe leaves `unchanged` returning false.
        state = null
        val current = stateOf(graphics) ?: return
        try {
            bounds = StateFields.bounds!!.invokeExact(current)
            node = StateFields.node!!.invokeExact(current)
            state = current
        } catch (cause: Throwable) {
            disable(cause)
        }
    }

    fun unchanged(graphics: class_332): Boolean {
        val marked = state ?: return false
        val current = stateOf(graphics) ?: return false
        // All three checks compare references with `===`, so an equal but newly built bounds or
        // node still counts as changed.
        return current === marked && try {
            StateFields.bounds!!.invokeExact(current) === bounds && StateFields.node!!.invokeExact(current) === node
        } catch (cause: Throwable) {
            disable(cause)
            false
        }
    }

    fun clear() {
        state = null
        bounds = null
        node = null
    }

    private fun stateOf(graphics: class_332): Any? {
        if (disabled) return null
        return try {
            val current: class_11246 = graphics.field_59826
            if (probedType == null) probedType = current.javaClass
            // Yields null unless both handles were found.
            current.takeIf { StateFields.bounds != null && StateFields.node != null }
        } catch (cause: Throwable) {
            disable(cause)
            null
        }
    }

    /**
     * `invokeExact` needs the handle type to be exactly (Object)Object to match its Any-typed call
     * sites.
     */
    private fun getter(field: Field): MethodHandle =
        MethodHandles.lookup().unreflectGetter(field)
            .asType(MethodType.methodType(Any::class.java, Any::class.java))

    private fun findField(start: Class<*>, match: (Field) -> Boolean): Field? {
        var type: Class<*>? = start
        while (type != null && type != Any::class.java) {
            val field = type.declaredFields.firstOrNull(match)
            if (field != null) {
                field.isAccessible = true
                return field
            }
            type = type.superclass
        }
        return null
    }

    private fun disable(cause: Throwable) {
        disabled = true
        clear()
        HudSceneBase.LOGGER.debug("GUI render state probe failed; shared HUD layers paint one surface each", cause)
    }
}
