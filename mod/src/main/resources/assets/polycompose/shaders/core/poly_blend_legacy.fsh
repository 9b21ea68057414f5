#version 330

// Image blend (pipeline/polycompose_gui_blend_*): the textured GUI quad; the pipeline's blend function
// does the blending, so a zero alpha is kept (it masks or erases in some modes).

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, texCoord0) * vertexColor;
}
