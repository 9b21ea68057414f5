// PolyCompose effect library: the backdrop/layer composite, the separable blur and custom stages.
//
// Defined by the including shader, ahead of this file:
//   PE_TEX(uv)  the source texture at a source UV, kept inside the source's valid area
//   PE_SOURCE   the source sampler
//   PE_FRAG     the fragment's position in target pixels, y down
// and optionally
//   PE_UNIFORM_BLOCK  the uniforms come in the std140 block PolyEffect (else as plain uniforms)
//   PE_CUSTOM         a custom stage: vec4 polyEffect(vec2 uv, vec2 px) follows this file
//
// Colours are premultiplied. Modes (peMode.y): 0 backdrop, 1 fallback fill, 2 layer, 3 liquid glass
// (poly_liquid.glsl).

#ifdef PE_UNIFORM_BLOCK
layout(std140) uniform PolyEffect {
    vec4 peRect;           // x0, y0, x1, y1 of the surface in target pixels
    vec4 peShape;          // corner radius, refraction band (px), refraction strength, dispersion
    vec4 peSource;         // source origin in target pixels (xy), source UV per target pixel (zw)
    vec4 peMode;           // alpha, mode, frost (px), unused
    mat4 peMatrix;         // colour matrix, applied to straight colour
    vec4 peMatrixOffset;   // colour matrix offset, 0..1
    vec4 peHighlightColor; // premultiplied
    vec4 peHighlight;      // width (px), light direction x, y
    vec4 peNoise;          // amount, grain size (px)
    vec4 peFallback;       // premultiplied fill when there is no source
    vec4 peParams[4];      // custom stage parameters 0..15
};
#else
uniform vec4 peRect;
uniform vec4 peShape;
uniform vec4 peSource;
uniform vec4 peMode;
uniform mat4 peMatrix;
uniform vec4 peMatrixOffset;
uniform vec4 peHighlightColor;
uniform vec4 peHighlight;
uniform vec4 peNoise;
uniform vec4 peFallback;
uniform vec4 peParams[4];
#endif

// Source UV of a target pixel.
vec2 peUv(vec2 frag) {
    return (frag - peSource.xy) * peSource.zw;
}

vec4 peSample(vec2 uv) {
    return PE_TEX(uv);
}

// Custom stage parameter i (0..15).
float peParam(int i) {
    int v = i / 4;
    return peParams[v][i - v * 4];
}

// Signed distance to a rounded rect (negative inside).
float peRoundRect(vec2 p, vec4 rect, float radius) {
    vec2 ext = (rect.zw - rect.xy) * 0.5;
    float r = clamp(radius, 0.0, min(ext.x, ext.y));
    vec2 q = abs(p - (rect.xy + rect.zw) * 0.5) - ext + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

// Outward normal of the rounded rect's distance field.
vec2 peRoundRectNormal(vec2 p, vec4 rect, float radius) {
    vec2 e = vec2(0.5, 0.0);
    vec2 g = vec2(
        peRoundRect(p + e.xy, rect, radius) - peRoundRect(p - e.xy, rect, radius),
        peRoundRect(p + e.yx, rect, radius) - peRoundRect(p - e.yx, rect, radius));
    float len = length(g);
    return len > 0.0 ? g / len : vec2(0.0);
}

// The source at uv, softened by a small blur of `frost` target pixels.
vec4 peFrosted(vec2 uv, float frost) {
    if (frost <= 0.0) {
        return PE_TEX(uv);
    }
    vec2 s = abs(peSource.zw) * frost * 0.5;
    vec2 d = s * 0.7071;
    vec4 sum = PE_TEX(uv) * 0.25;
    sum += (PE_TEX(uv + vec2(s.x, 0.0)) + PE_TEX(uv - vec2(s.x, 0.0))
        + PE_TEX(uv + vec2(0.0, s.y)) + PE_TEX(uv - vec2(0.0, s.y))) * 0.125;
    sum += (PE_TEX(uv + d) + PE_TEX(uv - d)
        + PE_TEX(uv + vec2(d.x, -d.y)) + PE_TEX(uv - vec2(d.x, -d.y))) * 0.0625;
    return sum;
}

// Gaussian along `step` (source UV per tap); the taps are half a sigma apart. A zero step resamples.
vec4 peBlur(vec2 uv, vec2 step) {
    if (step.x == 0.0 && step.y == 0.0) {
        return PE_TEX(uv);
    }
    vec4 sum = PE_TEX(uv);
    float total = 1.0;
    for (int i = 1; i <= 6; i++) {
        float k = float(i);
        float w = exp(-k * k / 8.0);
        sum += (PE_TEX(uv + step * k) + PE_TEX(uv - step * k)) * w;
        total += 2.0 * w;
    }
    return sum / total;
}

vec4 peColorMatrix(vec4 c) {
    vec3 straight = c.a > 0.0 ? c.rgb / c.a : vec3(0.0);
    vec4 m = clamp(peMatrix * vec4(straight, c.a) + peMatrixOffset, 0.0, 1.0);
    return vec4(m.rgb * m.a, m.a);
}

// Rim light along the edges that face the highlight direction, `width` pixels deep.
vec4 peApplyHighlight(vec4 c, float dist, vec2 n) {
    float width = peHighlight.x;
    if (width <= 0.0 || peHighlightColor.a <= 0.0) {
        return c;
    }
    float rim = 1.0 - smoothstep(0.0, width, -dist);
    float k = rim * abs(dot(n, peHighlight.yz));
    return peHighlightColor * k + c * (1.0 - peHighlightColor.a * k);
}

float peHash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

// Grain of `size` pixels, `amount` strong.
vec4 peApplyNoise(vec4 c, vec2 frag) {
    if (peNoise.x <= 0.0) {
        return c;
    }
    float g = (peHash(floor(frag / max(peNoise.y, 1.0))) - 0.5) * peNoise.x;
    return vec4(clamp(c.rgb + g * c.a, 0.0, c.a), c.a);
}

// Refraction: inside the band along the edge the source is read further in, strongest at the edge.
vec2 peRefractShift(float dist, vec2 n) {
    float band = peShape.y;
    if (band <= 0.0 || peShape.z == 0.0) {
        return vec2(0.0);
    }
    float t = clamp(1.0 + dist / band, 0.0, 1.0);
    return -n * (t * t * band * peShape.z);
}

// The surface for modes 0 (backdrop), 1 (fallback fill) and 2 (layer), premultiplied, scaled by alpha.
vec4 peComposite() {
    vec2 frag = PE_FRAG;
    float dist = peRoundRect(frag, peRect, peShape.x);
    float cover = clamp(0.5 - dist, 0.0, 1.0);
    if (cover <= 0.0) {
        return vec4(0.0);
    }
    vec2 n = peRoundRectNormal(frag, peRect, peShape.x);
    vec4 color;
    if (peMode.y > 0.5 && peMode.y < 1.5) {
        color = peFallback;
    } else {
        vec2 shift = peRefractShift(dist, n);
        float disp = peShape.w;
        color = peFrosted(peUv(frag + shift), peMode.z);
        if (disp != 0.0 && (shift.x != 0.0 || shift.y != 0.0)) {
            color.r = peFrosted(peUv(frag + shift * (1.0 + disp)), peMode.z).r;
            color.b = peFrosted(peUv(frag + shift * (1.0 - disp)), peMode.z).b;
        }
        color = peColorMatrix(color);
    }
    color = peApplyHighlight(color, dist, n);
    color = peApplyNoise(color, frag);
    return color * (cover * peMode.x);
}

#ifdef PE_CUSTOM
vec4 polyEffect(vec2 uv, vec2 px);

// A custom stage: the user's polyEffect at this fragment's source UV and target pixel.
vec4 peCustom() {
    vec2 px = PE_FRAG;
    return polyEffect(peUv(px), px);
}
#endif
