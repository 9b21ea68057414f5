// Stand-in for the game's projection shader include: a plain placeholder declaring the Projection block.
layout(std140) uniform Projection {
    mat4 ProjMat;
};
