// Stand-in for the MascotCapsule Micro3D v3 API (the phone's built-in 3D engine). Draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public final void setShadingType(int type) {
    }
}
