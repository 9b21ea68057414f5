// Stand-in for the game's per-draw transforms shader include: a plain placeholder declaring the DynamicTransforms
// block.
layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
};
