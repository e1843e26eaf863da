// Stand-in for the MascotCapsule Micro3D v3 API (the phone's built-in 3D engine). Draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public final void setAffineTrans(AffineTrans trans) {
    }

    public final void setCenter(int x, int y) {
    }

    public final void setPerspective(int near, int far, int angle) {
    }
}
