// Stand-in for the MascotCapsule Micro3D v3 API (the phone's built-in 3D engine): a fixed-point
// vector, 4096 = 1.0.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        this.set(x, y, z);
    }

    public Vector3D(Vector3D v) {
        this.set(v.x, v.y, v.z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3D v) {
        this.set(v.x, v.y, v.z);
    }

    /** Rescales to length 4096, rounding; a zero vector stays zero. */
    public final void unit() {
        double len = Math.sqrt((double) this.x * this.x + (double) this.y * this.y + (double) this.z * this.z);
        if (len == 0.0D) {
            return;
        }
        double f = 4096.0D / len;
        this.set((int) Math.floor(this.x * f + 0.5D), (int) Math.floor(this.y * f + 0.5D), (int) Math.floor(this.z * f + 0.5D));
    }

    public final int innerProduct(Vector3D v) {
        return this.x * v.x + this.y * v.y + this.z * v.z;
    }

    public static final int innerProduct(Vector3D a, Vector3D b) {
        return a.innerProduct(b);
    }

    /** this = this x v, not shifted. */
    public final void outerProduct(Vector3D v) {
        this.set(this.y * v.z - this.z * v.y, this.z * v.x - this.x * v.z, this.x * v.y - this.y * v.x);
    }

    public static final Vector3D outerProduct(Vector3D a, Vector3D b) {
        Vector3D r = new Vector3D(a);
        r.outerProduct(b);
        return r;
    }
}
