// Stand-in for the host (Minecraft): the drawing transform stack; drawing keeps only text, so it does nothing.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    /**
     * All no-ops here; Minecraft's keeps and transforms a matrix stack.
     */
    public void pushPose() {}
    public void popPose() {}
    public void translate(float x, float y, float z) {}
}
