// Stand-in for the game's grey-scale text fragment shader: a plain placeholder, the glyph's red (Sampler0) as
// alpha, times colour.
#version 330

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = vec4(1.0, 1.0, 1.0, texture(Sampler0, texCoord0).r) * vertexColor;
    if (color.a < 0.1) discard;
    fragColor = color;
}
