#version 330

// Backdrop composite (pipeline/poly_backdrop): draws one surface over the target from the processed
// backdrop in Source, as a full-target triangle clipped to PolyTarget's clip rect.

#define PE_UNIFORM_BLOCK

uniform sampler2D Source;

layout(std140) uniform PolyTarget {
    vec4 ptSize;   // target size in pixels
    vec4 ptMap;    // target pixel of texCoord 0 (xy), pixels per target pixel and direction (zw)
    vec4 ptClamp;  // valid source UV area
    vec4 ptClip;   // clip rect in target pixels
};

in vec2 texCoord;

out vec4 fragColor;

vec2 ptFrag() {
    return ptMap.xy + texCoord * ptSize.xy * ptMap.zw;
}

#define PE_SOURCE Source
#define PE_TEX(uv) texture(Source, clamp(uv, ptClamp.xy, ptClamp.zw))
#define PE_FRAG ptFrag()

#moj_import <polycompose:poly_effect.glsl>
#moj_import <polycompose:poly_liquid.glsl>

void main() {
    vec2 frag = PE_FRAG;
    if (any(lessThan(frag, ptClip.xy)) || any(greaterThan(frag, ptClip.zw))) {
        discard;
    }
    fragColor = peMode.y > 2.5 ? peLiquid() : peComposite();
}
