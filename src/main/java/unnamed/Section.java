/*
 * Models a flat four-corner or eight-corner patch, linked to neighbouring sections, and answers 2D
 * questions about it in the x/z plane. computePlane must run after corners, isOctagon and the
 * neighbour links are set. It stores an upward-facing plane normal and offset, fills the per-edge
 * bounding boxes, slopes and axis flags through findSharedEdges and setEdgeRange, and, for four
 * corners, derives scale factors and horizontal edge normals. intersect and pickIndex read those
 * per-edge arrays. contains and containsOctagon test the corners directly with 2D cross products.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Section {

    public boolean isTee = false;
    public boolean isOctagon;
    /**
     * The octagon code reads corners 0 to 7, so an octagon needs an eight-entry array here.
     */
    public Vector3D[] corners = new Vector3D[4];
    public int color = 0xCC00;
    /**
     * findSharedEdges reads these links to decide which corner pair becomes edge slot 2 and which
     * becomes slot 3.
     */
    public Section previous = null;
    public Section next = null;
    public int[] coords;
    public int[] exitCoords;
    public int[] exitPos;
    public boolean[] exitPosValid;
    public int[] exitSpeed;
    /**
     * A unit plane normal as floats, with y never negative after computePlane.
     */
    public float[] normal = new float[3];
    public Vector3D[] octagonEdges;
    public float scaleX = 1.0F;
    public float scaleZ = 1.0F;
    /**
     * Chosen so that normal · p + planeOffset is 0 for every point p on the plane through
     * corners[0].
     */
    public float planeOffset;
    /**
     * Per-edge data indexed by edge slot and filled by setEdgeRange: four slots, replaced by
     * eight-slot arrays in initOctagon.
     */
    private float[] slope = new float[4];
    private int[] originX = new int[4];
    private int[] originZ = new int[4];
    /**
     * True when the reference point passed to setEdgeRange lies on the smaller-z side of the
     * edge's line.
     */
    private boolean[] below = new boolean[4];
    private int[] minX = new int[4];
    private int[] maxX = new int[4];
    private int[] minZ = new int[4];
    private int[] maxZ = new int[4];
    /**
     * vertical marks an edge of constant z and horizontal an edge of constant x, as setEdgeRange
     * sets them.
     */
    private boolean[] vertical = new boolean[4];
    private boolean[] horizontal = new boolean[4];
    /**
     * Fixed-point normals at scale 4096, one per edge slot; null entries are skipped by pickIndex.
     */
    public Vector3D[] pickNormals;
    /**
     * Scratch vector reused by every pickIndex call.
     */
    private Vector3D pickOffset = new Vector3D();
    public int length;
    public Vector3D dir;
    public int[] endMid;
    public Vector3D[] cameraPositions;
    public Vector3D[] cameraTargets;

    /**
     * Tests edges in slot order and reports only the first hit, so a segment crossing two edges
     * returns the lower slot.
     */
    public final boolean intersect(Vector3D start, Vector3D end, float lineSlope, float lineOffset, Vector3D hit, int[] index) {
        for (int i = 0; i < this.corners.length; ++i) {
            if (this.intersectEdge(i, start, end, lineSlope, lineOffset, hit)) {
                index[0] = i;
                return true;
            }
        }

        return false;
    }

    /**
     * The segment a to b lies on z = lineSlope * x + lineOffset. Each branch solves for the
     * crossing with edge i's line, then both bounding boxes filter the result.
     */
    private boolean intersectEdge(int i, Vector3D a, Vector3D b, float lineSlope, float lineOffset, Vector3D result) {
        float x = 0.0F;
        float z = 0.0F;
        boolean lineVertical = a.z == b.z;
        boolean lineHorizontal = a.x == b.x;
        // The edge has constant z, so a segment that also has constant z is parallel to it.
        if (this.vertical[i]) {
            z = (float) this.minZ[i];
            if (lineVertical) {
                return false;
            }

            if (lineHorizontal) {
                x = (float) a.x;
            } else {
                x = (z - lineOffset) / lineSlope;
            }
        } else if (this.horizontal[i]) {
            x = (float) this.minX[i];
            if (lineHorizontal) {
                if (a.x != x) {
                    return false;
                } else {
                    return false;
                }
            }

            if (lineVertical) {
                z = (float) a.z;
            } else {
                z = lineSlope * x + lineOffset;
            }
        } else if (lineVertical) {
            z = (float) a.z;
            if (lineHorizontal) {
                x = this.slope[i] * z + (float) this.originZ[i] - this.slope[i] * (float) this.originX[i];
            } else {
                x = ((float) this.originZ[i] - this.slope[i] * (float) this.originX[i] - lineOffset) / (lineSlope - this.slope[i]);
            }
        } else if (lineHorizontal) {
            x = (float) a.x;
            z = this.slope[i] * x + (float) this.originZ[i] - this.slope[i] * (float) this.originX[i];
        } else {
            // Example: edge slope 1 through the origin, and line slope -1 with offset 4, gives x =
            // (0 - 0 - 4) / (-1 - 1) = 2 and z = 2.
            x = ((float) this.originZ[i] - this.slope[i] * (float) this.originX[i] - lineOffset) / (lineSlope - this.slope[i]);
            z = lineSlope * x + lineOffset;
        }

        // The point must lie inside the edge's box and the segment's box, with boundaries counting
        // as inside.
        if (!(x < (float) this.minX[i]) && !(x > (float) this.maxX[i])) {
            if (!(z < (float) this.minZ[i]) && !(z > (float) this.maxZ[i])) {
                if (!(x < (float) Math.min(a.x, b.x)) && !(x > (float) Math.max(a.x, b.x))) {
                    if (!(z < (float) Math.min(a.z, b.z)) && !(z > (float) Math.max(a.z, b.z))) {
                        // Coordinates are truncated toward zero, and result.y is left unchanged.
                        result.x = (int) x;
                        result.z = (int) z;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final void computePlane() {
        Vector3D cross = new Vector3D();
        cross.set(this.corners[0].x - this.corners[1].x, this.corners[0].y - this.corners[1].y, this.corners[0].z - this.corners[1].z);
        Vector3D v1 = new Vector3D();
        v1.set(this.corners[2].x - this.corners[1].x, this.corners[2].y - this.corners[1].y, this.corners[2].z - this.corners[1].z);
        // The cross product of (c0 - c1) and (c2 - c1), made unit length at fixed-point scale
        // 4096, is flipped when needed so the normal points toward +y.
        cross.outerProduct(v1);
        cross.unit();
        if (cross.y < 0) {
            cross.x = -cross.x;
            cross.y = -cross.y;
            cross.z = -cross.z;
        }

        this.normal[0] = (float) cross.x / 4096.0F;
        this.normal[1] = (float) cross.y / 4096.0F;
        this.normal[2] = (float) cross.z / 4096.0F;
        this.planeOffset = -(this.normal[0] * (float) this.corners[0].x + this.normal[1] * (float) this.corners[0].y + this.normal[2] * (float) this.corners[0].z);
        // Octagons return right after their edge data is built, so scaleX, scaleZ and octagonEdges
        // are not set for them here.
        if (this.isOctagon) {
            this.initOctagon();
            return;
        } else {
            int[] shared = new int[2];
            int[] others = new int[2];
            int[] ends0 = new int[2];
            int[] ends1 = new int[2];
            this.findSharedEdges(shared, others, ends0, ends1);
            // The slots match edgeIndex: ends0 is 0, ends1 is 1, the shared pair is 2 and the
            // other pair is 3. Each passes a corner from the opposite edge as the reference point.
            this.setEdgeRange(0, this.corners[ends0[0]], this.corners[ends0[1]], this.corners[ends1[0]]);
            this.setEdgeRange(1, this.corners[ends1[0]], this.corners[ends1[1]], this.corners[ends0[0]]);
            this.setEdgeRange(2, this.corners[shared[0]], this.corners[shared[1]], this.corners[others[0]]);
            this.setEdgeRange(3, this.corners[others[0]], this.corners[others[1]], this.corners[shared[0]]);
            int ref = 1;

            // Looks for the first corner whose x differs from corner 0. If none does, ref stays 1.
            for (int j = 1; j < 4; ++j) {
                if (this.corners[0].x != this.corners[j].x) {
                    ref = j;
                    break;
                }
            }

            // dir has z = 0, so its dot with zAxis is 0, proj is zero and perp equals dir. scaleX is
            // then |cos| of the x-y slope. Example: rise 3 over run 4 gives dir (3277, 2458) and
            // scaleX 0.8.
            Vector3D dir = new Vector3D(this.corners[ref].x - this.corners[0].x, this.corners[ref].y - this.corners[0].y, 0);
            dir.unit();
            Vector3D zAxis = new Vector3D(0, 0, 4096);
            int dot = Vector3D.innerProduct(dir, zAxis);
            Vector3D proj = new Vector3D(dot * zAxis.x, dot * zAxis.y, dot * zAxis.z);
            Vector3D perp = new Vector3D(dir.x - proj.x, dir.y - proj.y, dir.z - proj.z);
            Vector3D planeX = new Vector3D(4096, 0, 0);
            this.scaleX = (float) (Vector3D.innerProduct(perp, planeX) / Math.sqrt(perp.x * perp.x + perp.y * perp.y + perp.z * perp.z) / 4096.0D);
            this.scaleX = Math.abs(this.scaleX);

            // When every corner shares corner 0's z, ref keeps the value from the x search.
            for (int j = 1; j < 4; ++j) {
                if (this.corners[0].z != this.corners[j].z) {
                    ref = j;
                    break;
                }
            }

            // dirz has x = 0, so projz is zero and scaleZ is |cos| of the z-y slope. Example: rise
            // 3 over run 4 gives dirz (0, 2458, 3277) and scaleZ 0.8.
            Vector3D dirz = new Vector3D(0, this.corners[ref].y - this.corners[0].y, this.corners[ref].z - this.corners[0].z);
            dirz.unit();
            Vector3D axisX = new Vector3D(4096, 0, 0);
            dot = Vector3D.innerProduct(dirz, axisX);
            dot >>= 12;
            Vector3D projz = new Vector3D(dot * axisX.x >> 12, dot * axisX.y >> 12, dot * axisX.z >> 12);
            Vector3D perpz = new Vector3D(dirz.x - projz.x, dirz.y - projz.y, dirz.z - projz.z);
            Vector3D axisZ = new Vector3D(0, 0, 4096);
            this.scaleZ = (float) (Vector3D.innerProduct(perpz, axisZ) / Math.sqrt(perpz.x * perpz.x + perpz.y * perpz.y + perpz.z * perpz.z) / 4096.0D);
            this.scaleZ = Math.abs(this.scaleZ);
        }

        if (this.isOctagon) {
            this.octagonEdges = new Vector3D[8];
            this.octagonEdges[0] = this.edgeNormal(0, 1);
            this.octagonEdges[1] = this.edgeNormal(1, 2);
            this.octagonEdges[2] = this.edgeNormal(2, 3);
            this.octagonEdges[3] = this.edgeNormal(3, 4);
            this.octagonEdges[4] = this.edgeNormal(4, 5);
            this.octagonEdges[5] = this.edgeNormal(5, 6);
            this.octagonEdges[6] = this.edgeNormal(6, 7);
            this.octagonEdges[7] = this.edgeNormal(7, 0);
        } else {
            // Entry i holds the horizontal normal of the edge from corner i to corner i + 1,
            // wrapping to corner 0.
            this.octagonEdges = new Vector3D[4];
            this.octagonEdges[0] = this.edgeNormal(0, 1);
            this.octagonEdges[1] = this.edgeNormal(1, 2);
            this.octagonEdges[2] = this.edgeNormal(2, 3);
            this.octagonEdges[3] = this.edgeNormal(3, 0);
        }
    }

    /**
     * For edge (ex, ey, ez), edge × up is (-ez, 0, ex) before unit(). Example: edge (4, 0, 0)
     * gives (0, 0, 4096).
     */
    private Vector3D edgeNormal(int from, int to) {
        this.edgeIndex(from, to);
        Vector3D edge = new Vector3D();
        edge.x = this.corners[to].x - this.corners[from].x;
        edge.y = this.corners[to].y - this.corners[from].y;
        edge.z = this.corners[to].z - this.corners[from].z;
        Vector3D up = new Vector3D(0, 4096, 0);
        Vector3D normal = Vector3D.outerProduct(edge, up);
        normal.unit();
        return normal;
    }

    /**
     * Replaces every per-edge array with eight slots, so later calls index the octagon edges i to
     * (i + 1) % 8.
     */
    private void initOctagon() {
        this.slope = new float[8];
        this.originX = new int[8];
        this.originZ = new int[8];
        this.below = new boolean[8];
        this.minX = new int[8];
        this.maxX = new int[8];
        this.minZ = new int[8];
        this.maxZ = new int[8];
        this.vertical = new boolean[8];
        this.horizontal = new boolean[8];
        Vector3D centroid = new Vector3D();
        // The average of corners 0, 1 and 4 in x and z, with y left at 0, serves as the reference
        // point for all eight edges.
        centroid.x = (this.corners[0].x + this.corners[1].x + this.corners[4].x) / 3;
        centroid.z = (this.corners[0].z + this.corners[1].z + this.corners[4].z) / 3;

        for (int i = 0; i < 8; ++i) {
            this.setEdgeRange(i, this.corners[i], this.corners[(i + 1) % 8], centroid);
        }
    }

    /**
     * Stores the edge's bounding box. For an edge that runs along neither axis, it also stores the
     * line z = slope * (x - originX) + originZ and which side the reference point lies on.
     */
    private void setEdgeRange(int index, Vector3D a, Vector3D b, Vector3D inside) {
        this.minX[index] = Math.min(a.x, b.x);
        this.maxX[index] = Math.max(a.x, b.x);
        this.minZ[index] = Math.min(a.z, b.z);
        this.maxZ[index] = Math.max(a.z, b.z);
        // These flags are only ever set here and never reset, so a true value stays across later
        // calls for the same slot.
        if (a.x == b.x) {
            this.horizontal[index] = true;
        }

        if (a.z == b.z) {
            this.vertical[index] = true;
        }

        if (!this.vertical[index] && !this.horizontal[index]) {
            this.originX[index] = a.x;
            this.originZ[index] = a.z;
            this.slope[index] = (float) (b.z - a.z) / ((float) b.x - (float) a.x);
            // Example: edge (0,0) to (4,4) gives slope 1. Reference point (4,0) gives side 0 - 1 *
            // 4 = -4, so below is true.
            float side = (float) (inside.z - this.originZ[index]) - this.slope[index] * (float) (inside.x - this.originX[index]);
            this.below[index] = side < 0.0F;
        }
    }

    /**
     * next takes priority: the first two indices from sharedVertexIndices go in shared. With
     * only previous, they go in others instead. With no neighbour the split is 0,1 and 2,3. ends0
     * pairs the lower shared index with the vertex before it, and ends1 pairs the higher with the
     * vertex after it. Example: shared {1,2} gives others {0,3}, ends0 (1,0) and ends1 (2,3).
     */
    public final void findSharedEdges(int[] shared, int[] others, int[] ends0, int[] ends1) {
        int i;
        int[] common;
        if (this.next != null) {
            common = StageParser.sharedVertexIndices(this, this.next);
            shared[0] = common[0];
            shared[1] = common[1];
            i = 0;

            // The two remaining corners are filled in ascending order. Example using previous with
            // common {0,1}: shared becomes {2,3}, ends0 (2,1) and ends1 (3,0).
            for (int j = 0; j < 4; ++j) {
                if (j != shared[0] && j != shared[1]) {
                    others[i] = j;
                    ++i;
                }
            }
        } else if (this.previous != null) {
            common = StageParser.sharedVertexIndices(this, this.previous);
            others[0] = common[0];
            others[1] = common[1];
            i = 0;

            for (int j = 0; j < 4; ++j) {
                if (j != others[0] && j != others[1]) {
                    shared[i] = j;
                    ++i;
                }
            }
        } else {
            shared[0] = 0;
            shared[1] = 1;
            others[0] = 2;
            others[1] = 3;
        }

        // (k + 3) % 4 is the corner before k and (k + 1) % 4 the corner after it. Example: k = 0
        // gives corner 3.
        if (shared[0] < shared[1]) {
            ends0[0] = shared[0];
            ends0[1] = (shared[0] + 3) % 4;
            ends1[0] = shared[1];
            ends1[1] = (shared[1] + 1) % 4;
        } else {
            ends0[0] = shared[1];
            ends0[1] = (shared[1] + 3) % 4;
            ends1[0] = shared[0];
            ends1[1] = (shared[0] + 1) % 4;
        }
    }

    /**
     * Maps an unordered corner pair to its edge slot. It calls findSharedEdges, and so
     * sharedVertexIndices, on every call. Example: with shared {1,2}, the pair (0,1) gives 0,
     * (2,3) gives 1 and (0,3) gives 3.
     */
    public final int edgeIndex(int a, int b) {
        int[] shared = new int[2];
        int[] others = new int[2];
        int[] ends0 = new int[2];
        int[] ends1 = new int[2];
        this.findSharedEdges(shared, others, ends0, ends1);
        if ((shared[0] != a || shared[1] != b) && (shared[0] != b || shared[1] != a)) {
            if ((others[0] == a && others[1] == b) || (others[0] == b && others[1] == a)) {
                return 3;
            }

            if ((ends0[0] == a && ends0[1] == b) || (ends0[0] == b && ends0[1] == a)) {
                return 0;
            }

            if ((ends1[0] == a && ends1[1] == b) || (ends1[0] == b && ends1[1] == a)) {
                return 1;
            }

            // Any pair in none of the groups, such as the diagonal (0,2), also yields 0.
            return 0;
        }

        return 2;
    }

    /**
     * A point counts as inside unless some edge value is negative, so points on an edge count as
     * inside. The interior must lie on the non-negative side of each edge. Example: x/z corners
     * (0,0), (4,0), (4,4), (0,4) and point (2,2) give a first edge value of 4*2 - 0*2 = 8.
     */
    public final boolean contains(Vector3D point) {
        if (this.isOctagon) {
            return this.containsOctagon(point);
        } else {
            // Each edge test is a 2D cross product on x/z; a negative value means the point is outside.
            int v0 = this.corners[1].x * point.z - this.corners[1].z * point.x - this.corners[0].x * point.z
                    + this.corners[0].z * point.x + this.corners[0].x * this.corners[1].z
                    - this.corners[0].z * this.corners[1].x;
            if (v0 < 0) {
                return false;
            } else {
                int v1 = this.corners[2].x * point.z - this.corners[2].z * point.x - this.corners[1].x * point.z
                        + this.corners[1].z * point.x + this.corners[1].x * this.corners[2].z
                        - this.corners[1].z * this.corners[2].x;
                if (v1 < 0) {
                    return false;
                } else {
                    int v2 = this.corners[3].x * point.z - this.corners[3].z * point.x - this.corners[2].x * point.z
                            + this.corners[2].z * point.x + this.corners[2].x * this.corners[3].z
                            - this.corners[2].z * this.corners[3].x;
                    if (v2 < 0) {
                        return false;
                    } else {
                        int v3 = this.corners[0].x * point.z - this.corners[0].z * point.x - this.corners[3].x * point.z
                                + this.corners[3].z * point.x + this.corners[3].x * this.corners[0].z
                                - this.corners[3].z * this.corners[0].x;
                        return v3 >= 0;
                    }
                }
            }
        }
    }

    /**
     * Runs the same signed x/z cross test over edges i to (i + 1) % 8, rejecting on the first
     * negative value.
     */
    private boolean containsOctagon(Vector3D point) {
        for (int i = 0; i < 8; ++i) {
            int a = (i + 1) % 8;
            int v = this.corners[a].x * point.z - this.corners[a].z * point.x + this.corners[i].x
                    * -point.z + this.corners[i].z * point.x + this.corners[i].x * this.corners[a].z
                    - this.corners[i].z * this.corners[a].x;
            if (v < 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the slot of an edge the point lies within 4 units of, measured along that edge's
     * pick normal, or -1 if there is none. Later slots overwrite earlier ones, so the highest
     * qualifying slot wins.
     */
    public final int pickIndex(Vector3D point) {
        int best = -1;
        int count = 4;
        if (this.isOctagon) {
            count = 8;
        }

        for (int edge = 0; edge < count; ++edge) {
            // Only edges whose bounding box, grown by 4 on each side, holds the point are
            // measured.
            if (this.pickNormals[edge] != null && point.x >= this.minX[edge] - 4
                    && point.x <= this.maxX[edge] + 4 && point.z >= this.minZ[edge] - 4
                    && point.z <= this.maxZ[edge] + 4) {
                this.pickOffset.set(point.x - (this.minX[edge] + this.maxX[edge]) / 2, 0, point.z - (this.minZ[edge] + this.maxZ[edge]) / 2);
                int dot = Vector3D.innerProduct(this.pickNormals[edge], this.pickOffset);
                // The first shift turns the 4096-scale dot product into a distance. The next two
                // turn it back into a vector. Example: normal (0,0,4096), box centre (10,10) and
                // point (12,13) give dot 3 and distSq 9, so the edge qualifies.
                dot >>= 12;
                this.pickOffset.x = this.pickNormals[edge].x * dot >> 12;
                this.pickOffset.z = this.pickNormals[edge].z * dot >> 12;
                int distSq = this.pickOffset.x * this.pickOffset.x + this.pickOffset.z * this.pickOffset.z;
                if (distSq < 16) {
                    best = edge;
                }
            }
        }

        return best;
    }
}
