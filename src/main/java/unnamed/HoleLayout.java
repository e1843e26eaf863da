package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Plain data holder with no behaviour. The counts are separate fields, and nothing here keeps them
 * in step with the array lengths.
 */
public final class HoleLayout {

    public int vertexCount;
    public int faceCount;
    public int edgeCount;
    public int normalCount;
    public Vector3D center;
    public Vector3D bounds;
    public Group[] faces;
    public int[] faceTextures;
    public int frameCount;
    public int[] frameIndices;
    public int[] frameDurations;
    public int currentFrame;
    public int[] frameOffsets;
    public Vector3D[][] frameVertices;
    public Vector3D[][] frameNormals;
    public Vector3D[][] frameMinBounds;
    public Vector3D[][] frameMaxBounds;
    public Vector3D[] keyVertices;
    public Vector3D[] keyNormals;
    public int[] keyIndices;
}
