/*
 * Keeps side-of-line tests in the x-z plane for seven numbered segments and one extra line. Each
 * line is stored as origin and slope, z = originZ + slope·(x − originX), plus the side a reference
 * point lies on, and the crossed methods compare a point's side with it. initEdges fills segments
 * from section corners, and buildWalls from wall coordinates, placing its reference point just off
 * each wall.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Group {
    public static final int[] colors = {0xcccccc};
    public boolean holeVertex = false;
    public Vector3D cup;
    public int id, parent = -1, sectionCount, colorCount, obstacleCount;
    public Section[] sections;
    public Obstacle[] obstacles;
    public int[][] wallVertices, wallColors, wallIndices, wallShades, obstacleWallVerts, obstacleWallColors, obstacleTopVerts;
    public int[] verts, teeMatVerts, obstacleColors, floorColors;
    private int originX, originZ;
    private float slope;
    private boolean side;
    /**
     * Indexed by segment number 0-6, one slot per segment written by setSegment.
     */
    private float[] slopes = new float[7];
    private int[] originXs = new int[7], originZs = new int[7];
    private boolean[] sides = new boolean[7];

    /**
     * Sets segments 0-3 from corners picked by findSharedEdges, on the first section except
     * segment 2, which uses the last; each takes a third corner of the same section as its
     * reference point.
     */
    public final void initEdges() {
        final int[] shared = new int[2];
        final int[] others = new int[2];
        final int[] ends0 = new int[2];
        final int[] ends1 = new int[2];
        sections[0].findSharedEdges(shared, others, ends0, ends1);
        setSegment(0, sections[0].corners[ends0[0]], sections[0].corners[ends0[1]], sections[0].corners[ends1[0]]);
        setSegment(1, sections[0].corners[ends1[0]], sections[0].corners[ends1[1]], sections[0].corners[ends0[0]]);
        setSegment(3, sections[0].corners[others[0]], sections[0].corners[others[1]], sections[0].corners[shared[0]]);
        setSegment(2, sections[sections.length - 1].corners[shared[0]], sections[sections.length - 1].corners[shared[1]], sections[sections.length - 1].corners[others[0]]);
    }

    public final void buildWalls() {
        final Vector3D up = new Vector3D(0, 4096, 0);
        // Assumes wallIndices has at least 7 rows of 12 values; only indices 6, 8, 9 and 11 are
        // read as the wall's start and end x/z.
        for (int i = 0; i < 7; i++) {
            final Vector3D start = new Vector3D(this.wallIndices[i][6], 0, this.wallIndices[i][8]);
            final Vector3D end = new Vector3D(this.wallIndices[i][9], 0, this.wallIndices[i][11]);

            final Vector3D dir = new Vector3D(end.x - start.x, 0, end.z - start.z);
            dir.unit();

            final Vector3D normal = Vector3D.outerProduct(dir, up);
            normal.unit();

            final Vector3D middle = new Vector3D();
            // The normal is fixed point with 4096 as 1, so dividing by 4096.0f and multiplying by
            // 140 puts the reference 140 units beside the wall's midpoint; a wall from (0,0) to
            // (1000,0) gets a point at x 500, 140 units off in z.
            middle.x = (int) (normal.x / 4096.0f * 140) + (start.x + end.x) / 2;
            middle.y = 0;
            middle.z = (int) (normal.z / 4096.0f * 140) + (start.z + end.z) / 2;
            setSegment(i, start, end, middle);
        }

    }

    /**
     * Example: start (0,0), end (100,50) gives slope 0.5; reference (50,100) gives 100 − 0.5·50 =
     * 75, not below 0, so sides is false, and crossedSegment on (10,0) gives −5, the other side,
     * so true.
     */
    private void setSegment(final int segment, final Vector3D start, final Vector3D end, final Vector3D beyondSide) {
        this.originXs[segment] = start.x;
        this.originZs[segment] = start.z;
        this.slopes[segment] = (end.z - start.z) / ((float) end.x - start.x);
        this.sides[segment] = beyondSide.z - this.originZs[segment] - this.slopes[segment] * (beyondSide.x - this.originXs[segment]) < 0;
    }

    public final boolean crossedSegment(final int segment, final int x, final int z) {
        final boolean side = z - this.originZs[segment] - this.slopes[segment] * (x - this.originXs[segment]) < 0;
        if (side != this.sides[segment]) {
            return true;
        }
        return false;
    }

    /**
     * Places the reference 10 units off the midpoint: +z when x rises, −z when it falls, and in x
     * for a vertical line, where the infinite slope makes only the sign of x − originX count.
     * Example: (0,0) to (100,0) gives reference (50,10), 10 is not below 0, so side is false.
     */
    public final void setLine(final Vector3D start, final Vector3D end) {
        this.originX = start.x;
        this.originZ = start.z;
        this.slope = (end.z - start.z) / ((float) end.x - start.x);

        final Vector3D beyondSide = new Vector3D();
        beyondSide.x = (start.x + end.x) / 2;
        beyondSide.z = (start.z + end.z) / 2;

        final int deltaX = end.x - start.x;
        final int deltaZ = end.z - start.z;
        if (deltaX > 0) {
            beyondSide.z += 10;
        } else if (deltaX == 0) {
            if (deltaZ > 0) {
                beyondSide.x -= 10;
            } else {
                beyondSide.x += 10;
            }
        } else if (deltaX < 0) {
            beyondSide.z -= 10;
        }
        this.side = beyondSide.z - this.originZ - this.slope * (beyondSide.x - this.originX) < 0;
    }

    // true when the point lies on the same side of the line as the reference point from setLine
    public final boolean crossedLine(final int x, final int z) {
        final boolean side = z - this.originZ - this.slope * (x - this.originX) < 0;
        if (side == this.side) {
            return true;
        }
        return false;
    }
}
