/*
 * Loads every hole resource through StageParser and checks the results. The tee must lie on a
 * section flagged as a tee, and the cup must lie inside some section. Reusing one parser must give
 * the same result as a fresh parser, and the flyby times must parse despite extra spaces.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class HoleFilesTest {

	@Test
	public void everyHoleParsesWithTeeOnItsPadAndCupOnTheCourse() {
		for (int n = 1; n <= 18; n++) {
			Stage stage = new StageParser().load("/holes/hole" + n + ".txt");
			assertNotNull("hole " + n, stage);
			// sectionAt returns null for a null point, so a missing tee or cup fails here.
			Section tee = sectionAt(stage, stage.teePos);
			assertTrue("tee of hole " + n, tee != null && tee.isTee);
			assertNotNull("cup of hole " + n, sectionAt(stage, stage.holeCup));
		}
	}

	/** GolfCanvas.loadNextHole loads again with the same parser when a hole fails to load. */
	@Test
	public void oneParserLoadsAHoleAsANewOneDoes() {
		StageParser parser = new StageParser();
		// Loading a different hole first exposes any state the parser carries into its next load.
		parser.load("/holes/hole5.txt");
		Stage again = parser.load("/holes/hole1.txt"), fresh = new StageParser().load("/holes/hole1.txt");
		assertEquals(fresh.groups.length, again.groups.length);
		assertArrayEquals(fresh.flybyTimes, again.flybyTimes);
	}

	@Test
	public void flybyTimesMayBeSeparatedByManySpaces() {
		assertArrayEquals(new int[] { 3000, 2500 }, new StageParser().load("/spaced-flyby.txt").flybyTimes);
	}

	private static Section sectionAt(Stage stage, Vector3D point) {
		// Searches every group's sections and returns the first one that contains the point.
		for (int g = 0; point != null && g < stage.groups.length; g++)
			for (int s = 0; s < stage.groups[g].sectionCount; s++)
				if (stage.groups[g].sections[s].contains(point))
					return stage.groups[g].sections[s];
		return null;
	}
}
