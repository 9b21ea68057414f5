package me.decce.gnetum

/** Gnetum's flags as PolyCompose reads them (by name, reflectively): its cached HUD is drawn while [rendering]. */
object Gnetum {
    @JvmField var rendering = true
    @JvmField var flushing = false
}
