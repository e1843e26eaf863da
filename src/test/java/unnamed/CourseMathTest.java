/*
 * Checks course geometry without the emulator: a sloped section's plane and height, the new
 * camera's pitch, and wall blocking on hole 1's fairway.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class CourseMathTest {

	@Test
	public void slopeOfRise3OverRun4() {
		Section section = new Section();
		section.corners = new Vector3D[] { new Vector3D(0, 0, 0), new Vector3D(400, 300, 0), new Vector3D(400, 300, 400),
				new Vector3D(0, 0, 400) };
		section.computePlane();
		// The plane rises 300 over a run of 400 in x, so its unit normal is (-3/5, 4/5, 0), or
		// -2458 and 3277 in 4096ths.
		assertEquals(-2458 / 4096.0F, section.normal[0], 0);
		assertEquals(3277 / 4096.0F, section.normal[1], 0);
		assertEquals(0, section.normal[2], 0);
		assertEquals(0.8F, section.scaleX, 0.001F);
		// The ball's height on the plane, as GolfCanvas.moveBall computes it.
		assertEquals(150, -(section.normal[0] * 200 + section.planeOffset) / section.normal[1], 0.1F);
	}

	@Test
	public void newCameraLooksDownByItsPitchOf300() {
		Vector3D direction = new Camera().direction;
		// A pitch of 300 in 4096ths of a turn is about 26.4 degrees downward.
		assertEquals(-300 * 360 / 4096.0, Math.toDegrees(Math.atan2(direction.y, direction.z)), 0.5);
	}

	@Test
	public void sideWallBlocksAndSharedEdgeLetsThrough() {
		Section fairway = new StageParser().load("/holes/hole1.txt").groups[0].sections[1];
		assertTrue(blocks(fairway, 60, 250, 130, 260));
		assertFalse(blocks(fairway, 60, 350, 62, 450));
	}

	// The test GolfCanvas.moveBall makes before it halves a step.
	private static boolean blocks(Section section, int x0, int z0, int x1, int z1) {
		Vector3D from = new Vector3D(x0, 0, z0), to = new Vector3D(x1, 0, z1), velocity = new Vector3D(x1 - x0, 0, z1 - z0);
		velocity.unit();
		// The step's line is z = slope·x + intercept; both calls keep x1 and x0 different.
		float slope = (float) (z1 - z0) / (x1 - x0);
		int[] index = new int[1];
		// A step counts as blocked only if it hits an edge whose normal is non-null and faces
		// against the motion (dot product ≤ 0).
		return section.intersect(from, to, slope, (int) (z0 - slope * x0), new Vector3D(), index)
				&& section.pickNormals[index[0]] != null && section.pickNormals[index[0]].innerProduct(velocity) <= 0;
	}
}
