// Stand-in for the MascotCapsule Micro3D v3 API (the phone's built-in 3D engine): 4096 per turn
// in, 4096 = 1.0 out.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static final int sin(int a) {
        return (int) Math.floor(Math.sin((a & 4095) * Math.PI / 2048.0D) * 4096.0D + 0.5D);
    }

    public static final int cos(int a) {
        return (int) Math.floor(Math.cos((a & 4095) * Math.PI / 2048.0D) * 4096.0D + 0.5D);
    }
}
