// Stand-in for the MascotCapsule Micro3D v3 API (the phone's built-in 3D engine): a 3x4 matrix,
// rotation scaled by 4096, translation (m03, m13, m23) in world units.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public final void setIdentity() {
        this.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    public final void set(AffineTrans a) {
        this.set(a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23);
    }

    public final void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13, int m20, int m21, int m22, int m23) {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    }

    /** Sets the rotation part to a turn about y; the translation is kept. */
    public final void rotationY(int a) {
        int c = Util3D.cos(a);
        int s = Util3D.sin(a);
        this.set(c, 0, s, this.m03, 0, 4096, 0, this.m13, -s, 0, c, this.m23);
    }

    /** this = this * b (b applied first). */
    public final void mul(AffineTrans b) {
        this.set(dot(this.m00, this.m01, this.m02, b.m00, b.m10, b.m20), dot(this.m00, this.m01, this.m02, b.m01, b.m11, b.m21),
                dot(this.m00, this.m01, this.m02, b.m02, b.m12, b.m22), dot(this.m00, this.m01, this.m02, b.m03, b.m13, b.m23) + this.m03,
                dot(this.m10, this.m11, this.m12, b.m00, b.m10, b.m20), dot(this.m10, this.m11, this.m12, b.m01, b.m11, b.m21),
                dot(this.m10, this.m11, this.m12, b.m02, b.m12, b.m22), dot(this.m10, this.m11, this.m12, b.m03, b.m13, b.m23) + this.m13,
                dot(this.m20, this.m21, this.m22, b.m00, b.m10, b.m20), dot(this.m20, this.m21, this.m22, b.m01, b.m11, b.m21),
                dot(this.m20, this.m21, this.m22, b.m02, b.m12, b.m22), dot(this.m20, this.m21, this.m22, b.m03, b.m13, b.m23) + this.m23);
    }

    /** Returns a new vector (R v >> 12) + t. */
    public final Vector3D transform(Vector3D v) {
        return new Vector3D(dot(this.m00, this.m01, this.m02, v.x, v.y, v.z) + this.m03,
                dot(this.m10, this.m11, this.m12, v.x, v.y, v.z) + this.m13,
                dot(this.m20, this.m21, this.m22, v.x, v.y, v.z) + this.m23);
    }

    /** View matrix: x right, y down, z (depth) along look. */
    public final void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
        Vector3D z = new Vector3D(look);
        z.unit();
        Vector3D x = Vector3D.outerProduct(z, up);
        x.unit();
        Vector3D y = Vector3D.outerProduct(z, x);
        y.unit();
        this.set(x.x, x.y, x.z, 0, y.x, y.y, y.z, 0, z.x, z.y, z.z, 0);
        Vector3D t = this.transform(pos);
        this.m03 = -t.x;
        this.m13 = -t.y;
        this.m23 = -t.z;
    }

    private static int dot(int a, int b, int c, int x, int y, int z) {
        return (int) (((long) a * x + (long) b * y + (long) c * z) >> 12);
    }
}
