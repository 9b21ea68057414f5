#version 330

// UI blur, pass 2: a horizontal gaussian (sigma 3 texels) at the reduced size.

uniform sampler2D InSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 step = vec2(1.0 / InSize.x, 0.0);
    vec4 sum = texture(InSampler, texCoord);
    float total = 1.0;
    for (int i = 1; i <= 8; i++) {
        float k = float(i);
        float w = exp(-k * k / 18.0);
        sum += (texture(InSampler, texCoord + step * k) + texture(InSampler, texCoord - step * k)) * w;
        total += 2.0 * w;
    }
    fragColor = sum / total;
}
