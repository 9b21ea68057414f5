#version 330

// Item glint: the glint, scaled by the vertex strength and squared, lights only the icon's opaque texels.
// Added onto the target by the pipeline's blend.

uniform sampler2D Sampler0;  // item atlas page
uniform sampler2D Sampler1;  // glint texture

in vec2 glintUv;
in vec2 atlasUv;
in float strength;

out vec4 fragColor;

void main() {
    vec3 glint = texture(Sampler1, glintUv).rgb * strength;
    fragColor = vec4(glint * glint * texture(Sampler0, atlasUv).a, 0.0);
}
