#version 330

// Liquid glass marker mesh (pipeline/liquid_glass): the glass itself is drawn by the backdrop pass run
// at this mesh's place in the draw order; the mesh carries zero colours and leaves the target as it is.

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color;
}
