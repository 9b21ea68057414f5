// PolyCompose liquid glass (mode 3), after poly_effect.glsl: up to eight rounded rects merged into one
// lens that bends, splits and lights the source behind it, with an optional drop shadow around it.

#ifdef PE_UNIFORM_BLOCK
layout(std140) uniform PolyLiquid {
    vec4 peLiquidA;          // thickness (px), refraction, dispersion, specular
    vec4 peLiquidB;          // spacing (px), shape count, size factor, clear
    vec4 peLiquidRect[8];    // x0, y0, x1, y1 of each shape in target pixels
    vec4 peLiquidRadius[8];  // corner radii: top-left, top-right, bottom-right, bottom-left
    vec4 peLiquidGlow;       // centre x, y, radius (px), strength
    vec4 peLiquidC;          // appear, style (>= 0.5 dark), shadow, dim
};
#else
uniform vec4 peLiquidA;
uniform vec4 peLiquidB;
uniform vec4 peLiquidRect[8];
uniform vec4 peLiquidRadius[8];
uniform vec4 peLiquidGlow;
uniform vec4 peLiquidC;
#endif

// Rounded rect with its own radius per corner (y down: top corners have p.y above the centre).
float plShape(vec2 p, vec4 rect, vec4 radii) {
    vec2 ext = (rect.zw - rect.xy) * 0.5;
    vec2 q = p - (rect.xy + rect.zw) * 0.5;
    float r = q.y < 0.0 ? (q.x < 0.0 ? radii.x : radii.y) : (q.x < 0.0 ? radii.w : radii.z);
    r = clamp(r, 0.0, min(ext.x, ext.y));
    vec2 a = abs(q) - ext + r;
    return length(max(a, 0.0)) + min(max(a.x, a.y), 0.0) - r;
}

// Smooth union: shapes closer than k pixels flow into each other.
float plUnion(float a, float b, float k) {
    if (k <= 0.0) {
        return min(a, b);
    }
    float h = clamp(0.5 + 0.5 * (b - a) / k, 0.0, 1.0);
    return mix(b, a, h) - k * h * (1.0 - h);
}

float plField(vec2 p) {
    int count = int(peLiquidB.y + 0.5);
    float d = 1.0e6;
    for (int i = 0; i < 8; i++) {
        if (i >= count) {
            break;
        }
        d = plUnion(d, plShape(p, peLiquidRect[i], peLiquidRadius[i]), peLiquidB.x);
    }
    return d;
}

vec4 peLiquid() {
    vec2 frag = PE_FRAG;
    float dist = plField(frag);
    float thickness = max(peLiquidA.x, 1.0);
    vec4 result = vec4(0.0);

    // Drop shadow outside the glass, reaching further on larger surfaces.
    float shadow = peLiquidC.z;
    if (shadow > 0.0) {
        float reach = thickness * (0.58 + 0.82 * clamp(peLiquidB.z, 0.0, 1.0));
        float a = shadow * 0.35 * (1.0 - smoothstep(0.0, reach, dist));
        result = vec4(0.0, 0.0, 0.0, clamp(a, 0.0, 1.0));
    }

    float cover = clamp(0.5 - dist, 0.0, 1.0);
    if (cover > 0.0) {
        vec2 e = vec2(0.5, 0.0);
        vec2 g = vec2(plField(frag + e.xy) - plField(frag - e.xy), plField(frag + e.yx) - plField(frag - e.yx));
        float len = length(g);
        vec2 n = len > 0.0 ? g / len : vec2(0.0);

        // The lens: near the rim the backdrop is read from further inside.
        float edge = 1.0 - clamp(-dist / thickness, 0.0, 1.0);
        vec2 shift = -n * (edge * edge * thickness * peLiquidA.y);
        float disp = peLiquidA.z;
        vec4 glass = PE_TEX(peUv(frag + shift));
        glass.r = PE_TEX(peUv(frag + shift * (1.0 + disp))).r;
        glass.b = PE_TEX(peUv(frag + shift * (1.0 - disp))).b;
        glass.rgb *= 1.0 - clamp(peLiquidC.w, 0.0, 1.0);

        // Rim specular lit from the top left, softer on the dark material, plus the glow around its centre.
        float facing = 0.5 + 0.5 * dot(n, vec2(-0.7071, -0.7071));
        float spec = peLiquidA.w * pow(edge, 4.0) * facing * (peLiquidC.y >= 0.5 ? 0.5 : 1.0);
        float glow = peLiquidGlow.w * (1.0 - smoothstep(0.0, max(peLiquidGlow.z, 1.0), length(frag - peLiquidGlow.xy)));
        float light = clamp(0.5 * (spec + glow), 0.0, 1.0);
        glass.rgb = min(glass.rgb + light * glass.a, vec3(glass.a));

        result = glass * cover + result * (1.0 - cover);
    }
    return result * (clamp(peLiquidC.x, 0.0, 1.0) * peMode.x);
}
