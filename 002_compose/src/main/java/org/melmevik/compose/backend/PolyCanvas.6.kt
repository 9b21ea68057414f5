package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint
import kotlin.math.abs
import kotlin.math.min

class PolyCanvas : PolyDrawCanvas {

    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        val w = right - left
        val h = bottom - top
        // Only a (near) circle is drawn with the rounded quad; any other oval goes through the path.
        if (abs(w - h) < 0.5f) {
            val kind = kindOf(paint)
            // Only near-circles are cast, so here a paint that is not a PolyPaint throws. Other
            // ovals reach drawPath with the paint uncast.
            val p = paint as PolyPaint
            // Anti-aliasing is switched off for the whole blend dispatch. The finally block always
            // sets it back to true, even if a shape call throws.
            if (!p.isAntiAlias) {
                r.antiAlias(false)
                try {
                    when (p.blendMode) {
                        // The radius is half the shorter side, so a 10 by 10.4 box gets radius 5.
                        BlendMode.SrcOver -> shape(left, top, w, h, min(w, h) / 2f, p)
                        BlendMode.Dst -> {}
                        BlendMode.Clear -> {
                            // Nothing is drawn when blend(2) returns false. When it succeeds, the
                            // finally block sets blend back to 0 even if shape throws.
                            val cleared = solid(p, 1f)
                            if (r.blend(2)) {
                                try {
                                    shape(left, top, w, h, min(w, h) / 2f, cleared)
                                } finally {
                                    r.blend(0)
                                }
                            }
                        }
                        BlendMode.Src -> {
                            // opaque pass under mode 2, then the paint itself under mode 4
                            if (kind == 2 && r.blend(4) && r.blend(2)) {
                                // Both blend calls must return true before anything is drawn.
                                // Because blend(4) is evaluated first, mode 2 is the one active
                                // for the opaque pass.
                                try {
                                    shape(left, top, w, h, min(w, h) / 2f, solid(p, 1f))
                                    r.blend(4)
                                    shape(left, top, w, h, min(w, h) / 2f, p)
                                } finally {
                                    r.blend(0)
                                }
                            } else {
                                val b = blendOf(p.blendMode)
                                if (b >= 0 && r.blend(b)) {
                                    if (r.blend(b)) {
                                        try {
                                            shape(left, top, w, h, min(w, h) / 2f, p)
                                        } finally {
                                            r.blend(0)
                                        }
                                    }
                                } else {
                                    // This is reached when blendOf gives a negative value or
                                    // blend(b) returns false. The mode is set back to 0, and the
                                    // shape is drawn only when masks(paint) returns false.
                                    r.blend(0)
                                    if (!masks(paint)) {
                                        shape(left, top, w, h, min(w, h) / 2f, p)
                                    }
                                }
                            }
                        }
                        BlendMode.DstIn -> {
                            if (kind != 0 && p.shader == null) {
                                // ushr keeps the alpha byte positive even when the top bit is set.
                                // For example, alpha 0x80 gives 128 / 255 ≈ 0.502.
                                val srcA = (p.argb() ushr 24) / 255f
                                // The opaque-alpha pass is scaled by the inverse of the source
                                // alpha, so alpha 0x80 draws at about 0.498.
                                val faded = solid(p, 1f - srcA)
                                if (r.blend(2)) {
                                    try {
                                        shape(left, top, w, h, min(w, h) / 2f, faded)
                                    } finally {
                                        r.blend(0)
                                    }
                                }
                            } else {
                                val b = blendOf(p.blendMode)
                                if (b >= 0 && r.blend(b)) {
                                    if (r.blend(b)) {
                                        try {
                                            shape(left, top, w, h, min(w, h) / 2f, p)
                                        } finally {
                                            r.blend(0)
                                        }
                                    }
                                } else {
                                    r.blend(0)
                                    if (!masks(paint)) {
                                        shape(left, top, w, h, min(w, h) / 2f, p)
                                    }
                                }
                            }
                        }
                        else -> {
                            // renderer blend mode if there is one, else the mask fallback
                            val b = blendOf(p.blendMode)
                            if (b >= 0 && r.blend(b)) {
                                if (r.blend(b)) {
                                    try {
                                        shape(left, top, w, h, min(w, h) / 2f, p)
                                    } finally {
                                        r.blend(0)
                                    }
                                }
                            } else {
                                r.blend(0)
                                if (!masks(paint)) {
                                    shape(left, top, w, h, min(w, h) / 2f, p)
                                }
                            }
                        }
                    }
                } finally {
                    r.antiAlias(true)
                }
                // Returning here stops the anti-aliased dispatch below from drawing the same
                // circle a second time.
                return
            }
            // This is the same blend dispatch with anti-aliasing left as it is.
            when (val mode = p.blendMode) {
                BlendMode.SrcOver -> shape(left, top, w, h, min(w, h) / 2f, p)
                // painting the destination onto itself draws nothing
                BlendMode.Dst -> {}

                BlendMode.Clear -> {
                    val cleared = solid(p, 1f)
                    if (r.blend(2)) {
                        try {
                            shape(left, top, w, h, min(w, h) / 2f, cleared)
                        } finally {
                            r.blend(0)
                        }
                    }
                }

                BlendMode.Src -> {
                    // opaque pass under mode 2, then the paint itself under mode 4
                    if (kind == 2 && r.blend(4) && r.blend(2)) {
                        try {
                        shape(left, top, w, h, min(w, h) / 2f, solid(p, 1f))
                        r.blend(4)
                        shape(left, top, w, h, min(w, h) / 2f, p)
                    } finally {
                            r.blend(0)
                        }
                    } else {
                        val b = blendOf(mode); if (b >= 0 && r.blend(b)) {
                            if (r.blend(b)) {
                                try {
                                    shape(left, top, w, h, min(w, h) / 2f, p)
                                } finally {
                                    r.blend(0)
                                }
                            }
                        } else {
                            r.blend(0); if (!masks(paint)) shape(left, top, w, h, min(w, h) / 2f, p)
                        }
                    }
                }

                BlendMode.DstIn -> {
                    // This only applies to a shaderless paint with a nonzero kind. Shader paints
                    // fall through to the generic blend path.
                    if (kind != 0 && p.shader == null) {
                        val srcA = (p.argb() ushr 24) / 255f
                        val faded = solid(p, 1f - srcA)
                        if (r.blend(2)) {
                            try {
                                shape(left, top, w, h, min(w, h) / 2f, faded)
                            } finally {
                                r.blend(0)
                            }
                        }
                    } else {
                        val b = blendOf(p.blendMode)
                        if (b >= 0 && r.blend(b)) {
                                if (r.blend(b)) {
                                    try {
                                        shape(left, top, w, h, min(w, h) / 2f, p)
                                    } finally {
                                        r.blend(0)
                                    }
                                }
                            } else {
                                r.blend(0)
                                if (!masks(paint)) shape(left, top, w, h, min(w, h) / 2f, p)
                            }
                    }
                }
                else -> {
                    val b = blendOf(mode); if (b >= 0 && r.blend(b)) {
                        if (r.blend(b)) {
                            try {
                                shape(left, top, w, h, min(w, h) / 2f, p)
                            } finally {
                                r.blend(0)
                            }
                        }
                    } else {
                        r.blend(0); if (!masks(paint)) shape(left, top, w, h, min(w, h) / 2f, p)
                    }
                }
            }
            return
        }
        // Non-circular ovals are handed over with the original paint, so blend handling there is
        // left to drawPath.
        drawPath(ovalPath(left, top, right, bottom), paint)
    }

}
