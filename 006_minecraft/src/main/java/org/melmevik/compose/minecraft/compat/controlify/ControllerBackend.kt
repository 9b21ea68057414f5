package org.melmevik.compose.minecraft.compat.controlify

/** The control scheme button-down state goes through: Controlify when it is loaded. */
interface ControllerBackend {
    /**
     * A throw here is caught by ControllerActions.register and leaves that action inert.
     */
    fun register(id: String, name: String, category: String, button: ControllerButton): ActionState
}
