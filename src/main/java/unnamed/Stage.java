/*
 * Plain holder for one loaded hole, as StageParser.load returns it: course bounds, tee and cup,
 * section groups, tile and fence vertex arrays with counts, decoration positions and the flyby
 * path.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Stage {

    public int minX;
    public int maxX;
    public int minZ;
    public int maxZ;
    public Vector3D holeCup;
    public Vector3D teePos;
    public Group[] groups;
    public int[] tileVerts;
    public int tileCount;
    public int[] tileUv;
    public int[] fenceVerts;
    public int fenceCount;
    public int[] fenceUv;
    public Vector3D[][] treePositions;
    public Vector3D[][] grassPositions;
    public Vector3D[][] mushroomPositions;
    public Vector3D[][] flowerPositions;
    public Vector3D[] flybyPoints;
    public Vector3D[] flybyTargets;
    public int[] flybyTimes;
}
