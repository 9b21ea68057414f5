#version 330

// Item glint (pipeline/item_glint): the quad's UV0 is the glint texture coordinate, Position.z the glint
// strength for this vertex, and the colour bytes carry the item atlas UV as two 16-bit values
// (u: red high, green low; v: blue high, alpha low).

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 glintUv;
out vec2 atlasUv;
out float strength;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, 0.0, 1.0);
    glintUv = UV0;
    vec4 bytes = floor(Color * 255.0 + 0.5);
    atlasUv = vec2(bytes.r * 256.0 + bytes.g, bytes.b * 256.0 + bytes.a) / 65535.0;
    strength = Position.z;
}
