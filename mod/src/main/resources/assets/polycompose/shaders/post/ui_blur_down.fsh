#version 330

// UI blur, pass 1: the main target down to a quarter of its size. Each output texel covers a 4x4 block
// of the input, averaged by four bilinear taps; the result is opaque.

uniform sampler2D InSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / InSize;
    vec4 sum = texture(InSampler, texCoord + texel * vec2(-1.0, -1.0))
        + texture(InSampler, texCoord + texel * vec2(1.0, -1.0))
        + texture(InSampler, texCoord + texel * vec2(-1.0, 1.0))
        + texture(InSampler, texCoord + texel * vec2(1.0, 1.0));
    fragColor = vec4(sum.rgb * 0.25, 1.0);
}
