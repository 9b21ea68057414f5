#version 330

// Backdrop resample and blur (pipeline/poly_blur): each output texel reads Source along pbStep with a
// gaussian of 1.94 taps sigma; a zero step is a plain (bilinear) resample.

uniform sampler2D Source;

layout(std140) uniform PolyBlur {
    vec4 pbSize;   // output size in texels
    vec4 pbMap;    // source UV per output texel (xy), source UV of the output's origin (zw)
    vec4 pbStep;   // tap spacing in source UV (xy)
    vec4 pbClamp;  // valid source UV area
};

in vec2 texCoord;

out vec4 fragColor;

vec4 pbTap(vec2 uv) {
    return texture(Source, clamp(uv, pbClamp.xy, pbClamp.zw));
}

void main() {
    vec2 uv = pbMap.zw + texCoord * pbSize.xy * pbMap.xy;
    vec2 step = pbStep.xy;
    if (step.x == 0.0 && step.y == 0.0) {
        fragColor = pbTap(uv);
        return;
    }
    vec4 sum = pbTap(uv);
    float total = 1.0;
    for (int i = 1; i <= 5; i++) {
        float k = float(i);
        float w = exp(-k * k / (2.0 * 1.94 * 1.94));
        sum += (pbTap(uv + step * k) + pbTap(uv - step * k)) * w;
        total += 2.0 * w;
    }
    fragColor = sum / total;
}
