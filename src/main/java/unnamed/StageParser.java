/*
 * Reads a line-based stage description from a class-path resource and turns it into a Stage with
 * ready-to-draw geometry. load passes each normalized line to handleLine, which handles block
 * keywords, braces and item or flyby lines; any other line goes to parseProperty, whose accepted
 * keys depend on the innermost open block on blockStack. Parsing fills the parser's fields with
 * groups and their sections, per-group obstacles, and lists of decorations, tiles, fences and
 * flyby data. Once the input is read, finish turns that state into floor vertices, mitred wall
 * strips with shades and pick normals, octagon and tee geometry, tile and fence quads, and
 * nine-region decoration buckets on the Stage.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class StageParser {
  /**
   * Stage being filled; each load call replaces it and returns it at the end.
   */
  private Stage stage;
  /**
   * Text of the most recent line: readLine sets it raw, then load lowercases it, strips comments
   * and trims it.
   */
  private String line;
  private boolean firstRead;
  private StringBuffer lineBuffer = new StringBuffer();
  private int charsRead;
  private char[] charBuf = new char[1];
  private boolean lineEnded;
  private InputStreamReader reader;
  private InputStream input;
  private int lineNumber;
  /**
   * True when the line just handled was neither a keyword nor a brace, so a following "{" opens a
   * generic block; every line that handleLine fully handles clears it.
   */
  private boolean pendingBlock;
  /**
   * Open blocks as Integer codes, innermost last: 1 generic brace, 2 group, 3 section, 4 pathhole.
   * load creates it and drops it after finish.
   */
  private Vector blockStack;
  /**
   * Code of the innermost open block, or 0 when none is open; parseProperty uses it to choose
   * which keys it accepts.
   */
  private int blockType;
  /**
   * Every group in file order; finish copies it to the Stage, and addWall and countMatchingCorners
   * scan it for touching sections.
   */
  private Vector groups = new Vector();
  /**
   * Group being filled while parsing, and the loop cursor inside finish.
   */
  private Group currentGroup;
  /**
   * Sections of the group being parsed, in file order; copied into the group when its block
   * closes.
   */
  private Vector currentSections = new Vector();
  /**
   * Last section created; section and pathhole keys write into it, and it stays set after the
   * section's "}" until a group line or the group's close. finish reuses it as a cursor.
   */
  private Section currentSection;
  /**
   * Obstacles from every section of the open group; buildObstacles moves them into the group when
   * it closes, then empties the list.
   */
  private Vector obstacles = new Vector();
  /**
   * Tree positions with y already raised; finish buckets them by region and empties the list, and
   * does the same with the grass, mushroom and flower lists.
   */
  private Vector trees = new Vector();
  private Vector grasses = new Vector();
  private Vector mushrooms = new Vector();
  private Vector flowers = new Vector();
  /**
   * Start and end points in pairs, two per tiles line; buildTiles reads them two at a time. fences
   * holds pairs the same way for buildFences.
   */
  private Vector tiles = new Vector();
  private Vector fences = new Vector();
  /**
   * Flyby points, targets and times in parse order, copied by finish into Stage arrays of the same
   * length; the three lists fill independently, so their lengths can differ.
   */
  private Vector flybyPoints = new Vector();
  private Vector flybyTargets = new Vector();
  private Vector flybyTimes = new Vector();

  /**
   * Parses the resource at path line by line and returns the built Stage; geometry is built only
   * after the last line is read. Malformed numbers or missing brackets surface as unchecked
   * exceptions from Integer.parseInt or substring.
   */
  public final Stage load(final String path) {
    this.stage = new Stage();

    // Only these three lists are cleared here; the other accumulators are emptied by finish,
    // buildTiles, buildFences or buildObstacles once their contents are copied.
    this.currentSections.removeAllElements();
    this.groups.removeAllElements();
    this.flybyTimes.removeAllElements();
    this.blockStack = new Vector();
    // Resolved relative to this class's package unless path starts with '/'. A missing resource
    // gives null, and building the reader on null throws NullPointerException.
    this.input = this.getClass().getResourceAsStream(path);

    // A reader left open by an earlier load that threw is closed before it is replaced; after a
    // normal load the field is null.
    if (this.reader != null) {
      try {
        this.reader.close();
      } catch (final IOException ex) {
        ex.printStackTrace();
      }
    }

    this.reader = new InputStreamReader(this.input);
    this.blockType = 0;
    this.lineNumber = 0;
    this.pendingBlock = false;

    while (this.readLine()) {
      ++this.lineNumber;
      // Lowercasing first makes every keyword and value case-insensitive; the comment cut then
      // works on the lowercased text.
      this.line = this.line.toLowerCase();
      this.line = stripComment(this.line);
      this.line = this.line.trim();

      // handleLine returns false only for lines it does not recognise. Those lines are tried as
      // properties of the current block, and a line that matches nothing is ignored.
      if (!this.handleLine(this.line)) {
        this.parseProperty(this.line);
      }
    }

    try {
      this.reader.close();
    } catch (final IOException ex) {
      ex.printStackTrace();
    }

    this.reader = null;
    System.gc();
    // finish needs every group and section parsed, because wall corners look at touching sections
    // across all groups.
    this.finish();
    this.blockStack.removeAllElements();
    this.blockStack.trimToSize();
    this.blockStack = null;
    System.gc();
    return this.stage;
  }

  /**
   * Builds all derived geometry in a fixed order: tiles and fences; a first pass over groups for
   * floor vertices, section directions and lengths, and the xz bounds; a second pass for octagon
   * expansion and walls; then decoration regions and flyby arrays.
   */
  private void finish() {
    this.buildTiles();
    this.buildFences();
    this.stage.groups = new Group[this.groups.size()];
    this.groups.copyInto(this.stage.groups);

    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minZ = Integer.MAX_VALUE;
    int maxZ = Integer.MIN_VALUE;

    // First pass: packs each section's four corners into the group's floor array and tracks the xz
    // bounds over all of them.
    for (int group = 0; group < this.groups.size(); ++group) {
      this.currentGroup = this.stage.groups[group];
      new Vector();
      final int sectionCount = this.currentGroup.sectionCount;
      // Twelve ints per quad section. A group whose first section is an octagon gets 36, room for
      // the three quads that fillGroupVertices writes in the second pass.
      final int[] verts = new int[this.currentGroup.sections[0].isOctagon ? 4 * 3 * 3 : sectionCount * 4 * 3];
      final int[] colors = new int[sectionCount];

      for (int section = 0; section < sectionCount; ++section) {
        this.currentSection = this.currentGroup.sections[section];

        // The loop counts down from corner 3 but writes each corner to its own slot, so the array
        // keeps the order 0 to 3.
        for (int corner = 3; corner >= 0; --corner) {
          verts[section * 4 * 3 + corner * 3 + 0] = this.currentSection.corners[corner].x;
          verts[section * 4 * 3 + corner * 3 + 1] = this.currentSection.corners[corner].y;
          verts[section * 4 * 3 + corner * 3 + 2] = this.currentSection.corners[corner].z;
          minX = this.currentSection.corners[corner].x < minX ? this.currentSection.corners[corner].x : minX;
          maxX = this.currentSection.corners[corner].x > maxX ? this.currentSection.corners[corner].x : maxX;
          minZ = this.currentSection.corners[corner].z < minZ ? this.currentSection.corners[corner].z : minZ;
          maxZ = this.currentSection.corners[corner].z > maxZ ? this.currentSection.corners[corner].z : maxZ;
        }

        colors[section] = this.currentSection.color;
        Section neighbour;
        // The direction is measured against the next section when there is one, otherwise against
        // the previous one; a section alone in its group has neither.
        if ((neighbour = this.currentSection.next) == null) {
          neighbour = this.currentSection.previous;
        }

        int[] shared;
        if (neighbour != null) {
          shared = sharedVertexIndices(this.currentSection, neighbour);
        } else {
          // Without a neighbour, the edge from corner 2 to 3 is treated as the shared edge, or the
          // edge from 0 to 1 for an octagon.
          shared = new int[2];
          if (this.currentSection.isOctagon) {
            shared[0] = 0;
            shared[1] = 1;
          } else {
            shared[0] = 2;
            shared[1] = 3;
          }
        }

        int[] startMid = new int[]{(this.currentSection.corners[shared[1]].x + this.currentSection.corners[shared[0]].x) / 2, (this.currentSection.corners[shared[1]].z + this.currentSection.corners[shared[0]].z) / 2};
        // sideCorner is the first corner that is neither shared nor opposite shared[0], so it is
        // the corner next to shared[0] along a side. Example: with shared {2,3}, corner 0 is
        // skipped as opposite 2, so sideCorner is 1, otherCorner below is 0, and endMid is the
        // midpoint of edge 1-0, across from the shared edge.
        int sideCorner = -1;

        for (int i = 0; i < 4; ++i) {
          if (i != shared[0] && (shared[0] + 2) % 4 != i && i != shared[1]) {
            sideCorner = i;
            break;
          }
        }

        int otherCorner = -1;

        for (int i = 0; i < 4; ++i) {
          if (i != sideCorner && i != shared[0] && i != shared[1]) {
            otherCorner = i;
            break;
          }
        }

        int[] endMid = new int[]{(this.currentSection.corners[sideCorner].x + this.currentSection.corners[otherCorner].x) / 2, (this.currentSection.corners[sideCorner].z + this.currentSection.corners[otherCorner].z) / 2};
        // Start and end midpoints are swapped when measuring from the previous section, so
        // endMid is always the far end in the direction of travel.
        if (neighbour == this.currentSection.previous) {
          final int[] swap = startMid;
          startMid = endMid;
          endMid = swap;
        }

        this.currentSection.endMid = endMid;
        // dir runs from sideCorner to shared[0] along the section's side and is normalized to
        // length 4096. Example with next as neighbour: xz corners 0 (50,0), 1 (0,0), 2 (0,100), 3
        // (50,100) and shared {2,3} give startMid (25,100), endMid (25,0) and dir (0,4096), so
        // length is 100 * 4096 = 409600.
        final Vector3D dir;
        (dir = new Vector3D()).x = this.currentSection.corners[shared[0]].x - this.currentSection.corners[sideCorner].x;
        dir.z = this.currentSection.corners[shared[0]].z - this.currentSection.corners[sideCorner].z;
        dir.unit();
        this.currentSection.dir = dir;
        // length is the start-to-end midpoint displacement projected on dir, whose length is 4096,
        // so it is the section length scaled by 4096.
        this.currentSection.length = (startMid[0] - endMid[0]) * dir.x + (startMid[1] - endMid[1]) * dir.z;
        // The tee rectangle is built now, while currentSection still points at this section.
        if (this.currentSection.isTee) {
          this.buildTeeMat(this.currentSection, this.currentGroup);
        }
      }

      // verts and floorColors are assigned before initEdges is called on the group.
      this.currentGroup.verts = verts;
      this.currentGroup.floorColors = colors;
      this.currentGroup.initEdges();
    }

    // These bounds cover the four quad corners of every section; the second pass may widen the
    // Stage copy for octagons.
    this.stage.minX = minX;
    this.stage.maxX = maxX;
    this.stage.minZ = minZ;
    this.stage.maxZ = maxZ;

    // Second pass: expands lone octagon sections, then builds wall strips per side, with four side
    // lists for quad sections and eight for a lone octagon.
    for (int group = 0; group < this.groups.size(); ++group) {
      this.currentGroup = this.stage.groups[group];
      int wallCount = 4;
      // Only a group whose single section is an octagon gets eight corners and a refilled floor of
      // three quads, each colored with the section color.
      if (this.currentGroup.sectionCount == 1 && this.currentGroup.sections[0].isOctagon) {
        makeOctagon(this.currentGroup.sections[0]);
        this.currentSection = this.currentGroup.sections[0];
        fillGroupVertices(this.currentGroup, this.currentSection);

        // The Stage bounds widen to the new corners; the local bounds later used for decoration
        // regions keep their first-pass values.
        for (int corner = 0; corner < 8; ++corner) {
          this.stage.minX = this.currentSection.corners[corner].x < this.stage.minX ? this.currentSection.corners[corner].x : this.stage.minX;
          this.stage.maxX = this.currentSection.corners[corner].x > this.stage.maxX ? this.currentSection.corners[corner].x : this.stage.maxX;
          this.stage.minZ = this.currentSection.corners[corner].z < this.stage.minZ ? this.currentSection.corners[corner].z : this.stage.minZ;
          this.stage.maxZ = this.currentSection.corners[corner].z > this.stage.maxZ ? this.currentSection.corners[corner].z : this.stage.maxZ;
        }

        wallCount = 8;
      }

      // Per-side accumulators: wall vertices at 12 ints per quad, one color per quad, top-cap
      // vertices, and one shade per wall segment.
      final Vector[] wallVerts = new Vector[wallCount];
      for (int i = 0; i < wallCount; ++i) {
        wallVerts[i] = new Vector();
      }

      final Vector[] wallColors = new Vector[wallCount];
      for (int i = 0; i < wallCount; ++i) {
        wallColors[i] = new Vector();
      }

      this.currentGroup.wallVertices = new int[wallCount][];
      this.currentGroup.wallColors = new int[wallCount][];
      this.currentGroup.wallIndices = new int[wallCount][];
      final Vector[] wallIndices = new Vector[wallCount];
      for (int i = 0; i < wallCount; ++i) {
        wallIndices[i] = new Vector();
      }

      this.currentGroup.wallShades = new int[wallCount][];
      final Vector[] wallShades = new Vector[wallCount];
      for (int i = 0; i < wallCount; ++i) {
        wallShades[i] = new Vector();
      }

      final int sectionCount = this.currentGroup.sectionCount;
      for (int section = 0; section < sectionCount; ++section) {
        // Each section gets one pick-normal slot per side, filled as its walls are built.
        this.currentGroup.sections[section].pickNormals = new Vector3D[wallCount];
        this.currentSection = this.currentGroup.sections[section];
        this.currentSection.computePlane();
        // An octagon section takes the octagon wall path whatever its group size; other sections
        // build up to four mitred walls.
        if (!this.currentSection.isOctagon) {
          this.buildWalls(this.currentSection, wallVerts, wallColors, wallIndices, wallShades);
        } else {
          this.buildOctagonWalls(this.currentSection, 0, 1, wallVerts, wallColors, wallIndices, wallShades);
        }
      }

      for (int wall = 0; wall < wallCount; ++wall) {
        this.currentGroup.wallVertices[wall] = new int[wallVerts[wall].size()];
        // One color per 12 ints, since addQuad writes one color for each four-vertex quad.
        this.currentGroup.wallColors[wall] = new int[wallVerts[wall].size() / 12];

        for (int i = 0; i < wallVerts[wall].size(); ++i) {
          this.currentGroup.wallVertices[wall][i] = (Integer) wallVerts[wall].elementAt(i);
        }

        for (int i = 0; i < wallColors[wall].size(); ++i) {
          this.currentGroup.wallColors[wall][i] = (Integer) wallColors[wall].elementAt(i);
        }

        this.currentGroup.wallIndices[wall] = new int[wallIndices[wall].size()];

        for (int i = 0; i < wallIndices[wall].size(); ++i) {
          this.currentGroup.wallIndices[wall][i] = (Integer) wallIndices[wall].elementAt(i);
        }

        this.currentGroup.wallShades[wall] = new int[wallShades[wall].size()];

        for (int i = 0; i < wallShades[wall].size(); ++i) {
          this.currentGroup.wallShades[wall][i] = (Integer) wallShades[wall].elementAt(i);
        }
      }

      // Lone octagon groups also get the group's own buildWalls call once their side arrays are
      // filled.
      if (this.currentGroup.sectionCount == 1 && this.currentGroup.sections[0].isOctagon) {
        this.currentGroup.buildWalls();
      }
    }

    // The nine regions form a 3 by 3 grid around the first-pass floor bounds; see splitByRegion.
    this.stage.treePositions = new Vector3D[9][];
    splitByRegion(this.trees, this.stage.treePositions, minX, maxX, minZ, maxZ);
    this.trees.removeAllElements();
    this.stage.grassPositions = new Vector3D[9][];
    splitByRegion(this.grasses, this.stage.grassPositions, minX, maxX, minZ, maxZ);
    this.grasses.removeAllElements();
    this.stage.mushroomPositions = new Vector3D[9][];
    splitByRegion(this.mushrooms, this.stage.mushroomPositions, minX, maxX, minZ, maxZ);
    this.mushrooms.removeAllElements();
    this.stage.flowerPositions = new Vector3D[9][];
    splitByRegion(this.flowers, this.stage.flowerPositions, minX, maxX, minZ, maxZ);
    this.flowers.removeAllElements();
    // Flyby points and targets are copied in parse order and their lists emptied; times are
    // unboxed below.
    this.stage.flybyPoints = new Vector3D[this.flybyPoints.size()];
    this.flybyPoints.copyInto(this.stage.flybyPoints);
    this.flybyPoints.removeAllElements();
    this.stage.flybyTargets = new Vector3D[this.flybyTargets.size()];
    this.flybyTargets.copyInto(this.stage.flybyTargets);
    this.flybyTargets.removeAllElements();
    this.stage.flybyTimes = new int[this.flybyTimes.size()];

    for (int time = 0; time < this.stage.flybyTimes.length; ++time) {
      this.stage.flybyTimes[time] = (Integer) this.flybyTimes.elementAt(time);
    }
  }

  /**
   * Builds a 14-wide, 100-deep rectangle in front of a tee section: centred on the midpoint of
   * edge others, running along edge shared, and extended along the horizontal perpendicular to it.
   */
  private void buildTeeMat(final Section section, final Group group) {
    final int[] shared = new int[2];
    final int[] others = new int[2];
    section.findSharedEdges(shared, others, new int[2], new int[2]);
    // The edge direction from shared[1] to shared[0] in xz, normalized to a unit float vector n.
    final float dx = section.corners[shared[0]].x - section.corners[shared[1]].x;
    final float dz = section.corners[shared[0]].z - section.corners[shared[1]].z;
    final float len = (float) Math.sqrt(dx * dx + dz * dz);
    final float nx = dx / len;
    final float nz = dz / len;
    // n is scaled to 4096, crossed with straight up and normalized, giving the horizontal
    // direction perpendicular to the edge; ux and uz bring it back to unit floats.
    final Vector3D across;
    (across = Vector3D.outerProduct(new Vector3D((int) (nx * 4096.0F), 0, (int) (nz * 4096.0F)), new Vector3D(0, 4096, 0))).unit();
    final float ux = across.x / 4096.0F;
    final float uz = across.z / 4096.0F;
    final int cx = (section.corners[others[0]].x + section.corners[others[1]].x) / 2;
    final int cz = (section.corners[others[0]].z + section.corners[others[1]].z) / 2;
    // Four corners of three ints each: p0 is 7 back from the centre along n, p1 is 14 further
    // along n, p2 is p1 moved 100 along across, and p3 is p2 moved 14 back. Example with n (1,0),
    // centre (50,0) and across (0,1): (43,0), (57,0), (57,100), (43,100).
    final int[] pts = new int[12];
    pts[0] = (int) (cx - 7 * nx);
    // y is read from currentSection, which finish sets to this same section before calling; all
    // four corners share that y.
    pts[1] = this.currentSection.corners[shared[0]].y;
    pts[2] = (int) (cz - 7 * nz);
    pts[3] = pts[0] + (int) (14 * nx);
    pts[4] = pts[1];
    pts[5] = pts[2] + (int) (14 * nz);
    pts[6] = pts[3] + (int) (100 * ux);
    pts[7] = pts[1];
    pts[8] = pts[5] + (int) (100 * uz);
    pts[9] = pts[6] - (int) (14 * nx);
    pts[10] = pts[1];
    pts[11] = pts[8] - (int) (14 * nz);
    group.teeMatVerts = pts;
  }

  /**
   * Turns each tiles pair into a grid of 100 by 100 floor quads at the first point's height, with
   * the same UV square on every quad.
   */
  private void buildTiles() {
    int count = 0;
    final Vector vertices = new Vector();

    for (int tile = 0; tile < this.tiles.size(); tile += 2) {
      final Vector3D from = (Vector3D) this.tiles.elementAt(tile);
      final Vector3D to;
      // Counts are the truncated quotients made positive, and quads always step toward +x and +z
      // from the first point. Example: (0,5,0) to (250,5,-200) gives nx 2 and nz 2, so four quads
      // cover x 0..200 and z 0..200 at y 5, and the extra 50 in x is dropped.
      final int nx = Math.abs(((to = (Vector3D) this.tiles.elementAt(tile + 1)).x - from.x) / 100);
      final int nz = Math.abs((to.z - from.z) / 100);
      count += nx * nz;

      // Each quad's corners go (x,z), (x+1,z), (x+1,z+1), (x,z+1) in 100-unit steps, the order the
      // UVs below follow.
      for (int ix = 0; ix < nx; ++ix) {
        for (int iz = 0; iz < nz; ++iz) {
          vertices.addElement(new Integer(from.x + ix * 100));
          vertices.addElement(new Integer(from.y));
          vertices.addElement(new Integer(from.z + iz * 100));
          vertices.addElement(new Integer(from.x + (ix + 1) * 100));
          vertices.addElement(new Integer(from.y));
          vertices.addElement(new Integer(from.z + iz * 100));
          vertices.addElement(new Integer(from.x + (ix + 1) * 100));
          vertices.addElement(new Integer(from.y));
          vertices.addElement(new Integer(from.z + (iz + 1) * 100));
          vertices.addElement(new Integer(from.x + ix * 100));
          vertices.addElement(new Integer(from.y));
          vertices.addElement(new Integer(from.z + (iz + 1) * 100));
        }
      }
    }

    this.stage.tileCount = count;
    this.stage.tileVerts = new int[vertices.size()];

    for (int i = 0; i < vertices.size(); ++i) {
      this.stage.tileVerts[i] = (Integer) vertices.elementAt(i);
    }

    this.stage.tileUv = new int[count * 4 * 2];

    for (int i = 0; i < count; ++i) {
      this.stage.tileUv[i * 4 * 2 + 0] = 0;
      this.stage.tileUv[i * 4 * 2 + 1] = 0;
      this.stage.tileUv[i * 4 * 2 + 2] = 48;
      this.stage.tileUv[i * 4 * 2 + 3] = 0;
      this.stage.tileUv[i * 4 * 2 + 4] = 48;
      this.stage.tileUv[i * 4 * 2 + 5] = 48;
      this.stage.tileUv[i * 4 * 2 + 6] = 0;
      this.stage.tileUv[i * 4 * 2 + 7] = 48;
    }

    this.tiles.removeAllElements();
  }

  /**
   * Turns each fence pair into 150-wide vertical panels along x at the first point's z, from the
   * first point's y up to the second's.
   */
  private void buildFences() {
    int count = 0;
    final Vector vertices = new Vector();

    for (int fence = 0; fence < this.fences.size(); fence += 2) {
      final Vector3D from = (Vector3D) this.fences.elementAt(fence);
      final Vector3D to;
      // The panel count uses only the truncated x distance. Example: (0,0,30) to (400,60,30) gives
      // 2 panels over x 0..300 and y 0..60, and the last 100 in x is dropped.
      final int panels = Math.abs(((to = (Vector3D) this.fences.elementAt(fence + 1)).x - from.x) / 150);
      count += panels;

      for (int ix = 0; ix < panels; ++ix) {
        vertices.addElement(new Integer(from.x + ix * 150));
        vertices.addElement(new Integer(from.y));
        vertices.addElement(new Integer(from.z));
        vertices.addElement(new Integer(from.x + (ix + 1) * 150));
        vertices.addElement(new Integer(from.y));
        vertices.addElement(new Integer(from.z));
        vertices.addElement(new Integer(from.x + (ix + 1) * 150));
        // Top corners take the second point's y, so a pair with equal y gives zero-height panels.
        vertices.addElement(new Integer(to.y));
        vertices.addElement(new Integer(from.z));
        vertices.addElement(new Integer(from.x + ix * 150));
        vertices.addElement(new Integer(to.y));
        vertices.addElement(new Integer(from.z));
      }
    }

    this.stage.fenceCount = count;
    this.stage.fenceVerts = new int[vertices.size()];

    for (int i = 0; i < vertices.size(); ++i) {
      this.stage.fenceVerts[i] = (Integer) vertices.elementAt(i);
    }

    // The UV order matches the corner order: the bottom corners get v 40 and the top corners v 0.
    this.stage.fenceUv = new int[count * 4 * 2];

    for (int i = 0; i < count; ++i) {
      this.stage.fenceUv[i * 4 * 2 + 0] = 0;
      this.stage.fenceUv[i * 4 * 2 + 1] = 40;
      this.stage.fenceUv[i * 4 * 2 + 2] = 32;
      this.stage.fenceUv[i * 4 * 2 + 3] = 40;
      this.stage.fenceUv[i * 4 * 2 + 4] = 32;
      this.stage.fenceUv[i * 4 * 2 + 5] = 0;
      this.stage.fenceUv[i * 4 * 2 + 6] = 0;
      this.stage.fenceUv[i * 4 * 2 + 7] = 0;
    }

    this.fences.removeAllElements();
  }

  /**
   * Writes a lone octagon's floor as three quads from corners 1-2-3-4, 1-4-5-0 and 5-6-7-0.
   * group.verts must already hold 36 ints, which finish allocates when the first section is an
   * octagon.
   */
  private static void fillGroupVertices(final Group group, final Section section) {
    group.colorCount = 3;
    group.floorColors = new int[group.colorCount];

    for (int i = 0; i < group.colorCount; ++i) {
      group.floorColors[i] = section.color;
    }

    for (int i = 0; i < 4; ++i) {
      group.verts[0 + i * 3 + 0] = section.corners[i + 1].x;
      group.verts[0 + i * 3 + 1] = section.corners[i + 1].y;
      group.verts[0 + i * 3 + 2] = section.corners[i + 1].z;
    }

    group.verts[12] = section.corners[1].x;
    group.verts[13] = section.corners[1].y;
    group.verts[14] = section.corners[1].z;
    group.verts[15] = section.corners[4].x;
    group.verts[16] = section.corners[4].y;
    group.verts[17] = section.corners[4].z;
    group.verts[18] = section.corners[5].x;
    group.verts[19] = section.corners[5].y;
    group.verts[20] = section.corners[5].z;
    group.verts[21] = section.corners[0].x;
    group.verts[22] = section.corners[0].y;
    group.verts[23] = section.corners[0].z;

    // i % 8 wraps index 8 back to corner 0, closing the third quad.
    for (int i = 5; i < 9; ++i) {
      group.verts[24 + (i - 5) * 3 + 0] = section.corners[i % 8].x;
      group.verts[24 + (i - 5) * 3 + 1] = section.corners[i % 8].y;
      group.verts[24 + (i - 5) * 3 + 2] = section.corners[i % 8].z;
    }
  }

  /**
   * Replaces the section's corners with the eight points of an octagon whose first edge runs from
   * corner 0 to corner 1. That edge is treated as running along x when the z values match, and
   * along z otherwise.
   */
  private static void makeOctagon(final Section section) {
    int side;
    // side is the first edge's length, and diag is side divided by the square root of 2, so a
    // diagonal step of diag in both axes is about side long. Example: side 100 gives the square
    // root of 5000, truncated to 70.
    final int diag = (int) Math.sqrt((side = Math.max(Math.abs(section.corners[0].x - section.corners[1].x), Math.abs(section.corners[0].z - section.corners[1].z))) * side / 2);
    int dirX;
    int dirZ;
    int perpX;
    int perpZ;
    // dir points from corner 0 to 1, and perp is dir turned a quarter turn: (1,0) pairs with
    // (0,1), (-1,0) with (0,-1), (0,1) with (-1,0) and (0,-1) with (1,0).
    if (section.corners[0].z == section.corners[1].z) {
      if (section.corners[0].x < section.corners[1].x) {
        dirX = 1;
        dirZ = 0;
        perpX = 0;
        perpZ = 1;
      } else {
        dirX = -1;
        dirZ = 0;
        perpX = 0;
        perpZ = -1;
      }
    } else {
      if (section.corners[0].z < section.corners[1].z) {
        dirX = 0;
        dirZ = 1;
        perpX = -1;
      } else {
        dirX = 0;
        dirZ = -1;
        perpX = 1;
      }

      perpZ = 0;
    }

    final Vector3D[] points = new Vector3D[8];

    for (int i = 0; i < 8; ++i) {
      points[i] = new Vector3D();
    }

    // The outline goes diagonal, side along perp, diagonal, side back along dir, diagonal, side
    // back along perp, and the edge from 7 back to 0 closes it with the last diagonal; points 2 to
    // 7 take corner 1's y. Example from (0,0) and (100,0): (170,70), (170,170), (100,240),
    // (0,240), (-70,170), (-70,70).
    points[0].set(section.corners[0]);
    points[1].set(section.corners[1]);
    points[2].set(points[1]);
    points[2].x += diag * dirX + diag * perpX;
    points[2].z += diag * dirZ + diag * perpZ;
    points[3].set(points[2]);
    points[3].x += side * perpX;
    points[3].z += side * perpZ;
    points[4].set(points[3]);
    points[4].x += -diag * dirX + diag * perpX;
    points[4].z += -diag * dirZ + diag * perpZ;
    points[5].set(points[4]);
    points[5].x += -side * dirX;
    points[5].z += -side * dirZ;
    points[6].set(points[5]);
    points[6].x += -diag * dirX - diag * perpX;
    points[6].z += -diag * dirZ - diag * perpZ;
    points[7].set(points[6]);
    points[7].x += -side * perpX;
    points[7].z += -side * perpZ;
    section.corners = points;
  }

  /**
   * Adds one wall for each of the four quad edges, into the side list that edgeIndex gives for
   * that edge; tee sections get no walls.
   */
  private void buildWalls(final Section section, final Vector[] verts, final Vector[] colors, final Vector[] indices, final Vector[] shades) {
    if (section.isTee) {
      return;
    }

    for (int corner = 0; corner < 4; ++corner) {
      final int side = section.edgeIndex(corner, (corner + 1) % 4);
      this.addWall(section, corner, (corner + 1) % 4, verts[side], colors[side], indices[side], shades[side]);
    }
  }

  /**
   * Builds seven wall faces, each 10 units thick, along the octagon outline that makeOctagon
   * derives from corners i0 and i1, starting at i1. The edge from i0 to i1 gets no face; the faces
   * go to lists 0 to 6 and pick-normal slots 1 to 7.
   */
  private void buildOctagonWalls(final Section section, final int i0, final int i1, final Vector[] verts, final Vector[] colors, final Vector[] indices, final Vector[] shades) {
    int side;
    // side, diag, dir and perp are computed as in makeOctagon, so with 0 and 1 the faces meet the
    // expanded corners.
    final int diag = (int) Math.sqrt((side = Math.max(Math.abs(section.corners[i0].x - section.corners[i1].x), Math.abs(section.corners[i0].z - section.corners[i1].z))) * side / 2);
    int dirX;
    int dirZ;
    int perpX;
    int perpZ;
    if (section.corners[i0].z == section.corners[i1].z) {
      if (section.corners[i0].x < section.corners[i1].x) {
        dirX = 1;
        dirZ = 0;
        perpX = 0;
        perpZ = 1;
      } else {
        dirX = -1;
        dirZ = 0;
        perpX = 0;
        perpZ = -1;
      }
    } else {
      if (section.corners[i0].z < section.corners[i1].z) {
        dirX = 0;
        dirZ = 1;
        perpX = -1;
      } else {
        dirX = 0;
        dirZ = -1;
        perpX = 1;
      }

      perpZ = 0;
    }

    final Vector3D start = new Vector3D(section.corners[i1]);
    final Vector3D[] quad = new Vector3D[4];

    for (int i = 0; i < 4; ++i) {
      quad[i] = new Vector3D();
    }

    // In each quad, points 2 and 3 form the inner edge on the outline and points 1 and 0 the outer
    // edge, offset 10 along dir or perp. Example with c1 (100,0), dir (1,0), perp (0,1) and diag
    // 70: 2 (100,0), 1 (110,0), 3 (170,70), 0 (180,70).
    quad[2].set(start);
    quad[1].set(start);
    quad[1].x += 10 * dirX;
    quad[1].z += 10 * dirZ;
    quad[3].set(start);
    quad[3].x += diag * dirX + diag * perpX;
    quad[3].z += diag * dirZ + diag * perpZ;
    quad[0].set(start);
    quad[0].x += diag * dirX + diag * perpX + 10 * dirX;
    quad[0].z += diag * dirZ + diag * perpZ + 10 * dirZ;
    this.addOctagonFace(1, section, quad, verts[0], colors[0], indices[0], shades[0]);
    // Each face starts where the last one ended: its inner start is the old inner end and its
    // outer start is the old outer end.
    quad[2].set(quad[3]);
    quad[1].set(quad[0]);
    quad[3].x += side * perpX;
    quad[3].z += side * perpZ;
    quad[0].x += side * perpX;
    quad[0].z += side * perpZ;
    this.addOctagonFace(2, section, quad, verts[1], colors[1], indices[1], shades[1]);
    quad[2].set(quad[3]);
    quad[1].set(quad[0]);
    quad[3].x += -diag * dirX + diag * perpX;
    quad[3].z += -diag * dirZ + diag * perpZ;
    quad[0].set(quad[3]);
    quad[0].x += 10 * perpX;
    quad[0].z += 10 * perpZ;
    this.addOctagonFace(3, section, quad, verts[2], colors[2], indices[2], shades[2]);
    quad[2].set(quad[3]);
    quad[1].set(quad[0]);
    quad[3].x += -side * dirX;
    quad[3].z += -side * dirZ;
    quad[0].set(quad[3]);
    quad[0].x += 10 * perpX;
    quad[0].z += 10 * perpZ;
    this.addOctagonFace(4, section, quad, verts[3], colors[3], indices[3], shades[3]);
    quad[2].set(quad[3]);
    quad[1].set(quad[0]);
    quad[3].x += -diag * dirX - diag * perpX;
    quad[3].z += -diag * dirZ - diag * perpZ;
    quad[0].set(quad[3]);
    quad[0].x += -10 * dirX;
    quad[0].z += -10 * dirZ;
    this.addOctagonFace(5, section, quad, verts[4], colors[4], indices[4], shades[4]);
    quad[2].set(quad[3]);
    quad[1].set(quad[0]);
    quad[3].x += -side * perpX;
    quad[3].z += -side * perpZ;
    quad[0].set(quad[3]);
    quad[0].x += -10 * dirX;
    quad[0].z += -10 * dirZ;
    this.addOctagonFace(6, section, quad, verts[5], colors[5], indices[5], shades[5]);
    quad[2].set(quad[3]);
    quad[1].set(quad[0]);
    quad[3].x += diag * dirX - diag * perpX;
    quad[3].z += diag * dirZ - diag * perpZ;
    quad[0].set(quad[3]);
    quad[0].x += -10 * dirX;
    quad[0].z += -10 * dirZ;
    this.addOctagonFace(7, section, quad, verts[6], colors[6], indices[6], shades[6]);
  }

  /**
   * Adds one octagon face to the given lists: an outer and an inner wall 10 high, a top cap, and a
   * shade.
   */
  private void addOctagonFace(final int wallIndex, final Section section, final Vector3D[] pts, final Vector verts, final Vector colors, final Vector indices, final Vector shades) {
    final Vector3D edge;
    (edge = new Vector3D()).x = pts[3].x - pts[2].x;
    edge.y = pts[3].y - pts[2].y;
    edge.z = pts[3].z - pts[2].z;
    // The normal is the inner edge direction crossed with straight up, normalized, and stored at
    // wallIndex for picking.
    final Vector3D normal;
    (normal = Vector3D.outerProduct(edge, new Vector3D(0, 4096, 0))).unit();
    section.pickNormals[wallIndex] = normal;
    // The outer wall runs from pts 0 to 1 and the inner wall from 2 to 3, both with bottoms
    // flattened to y 0.
    this.addQuad(verts, colors, pts[0], pts[1], normal, 10, true);
    this.addQuad(verts, colors, pts[2], pts[3], normal, 10, true);
    // The cap is the four points raised by 10, the top of the walls.
    addQuadVertices(indices, pts, 10);
    // The shade moves a fixed base color by the section color's average channel minus 56. Example:
    // an average of 56 gives tint 0 and channels 221, 211, 63. The channels are summed into one
    // int unclamped, so they stay within 0..255 only for averages up to 90.
    final int brightness = ((section.color >> 16) + (section.color >> 8 & 255) + (section.color >> 0 & 255)) / 3;
    final int tint = brightness - 56;
    shades.addElement(new Integer((221 + tint << 16) + (211 + tint << 8) + (63 + tint)));
  }

  /**
   * Adds the wall for edge i0 to i1 of a quad section: an outer face offset 10 from the edge, the
   * inner face on the edge, a top cap, and a shade, all into one side's lists.
   */
  private void addWall(final Section section, final int i0, final int i1, final Vector verts, final Vector colors, final Vector indices, final Vector shades) {
    final Vector3D start = new Vector3D();
    final Vector3D end = new Vector3D();

    // an edge shared with another section gets no wall
    for (int i = 0; i < this.groups.size(); ++i) {
      final Group group = (Group) this.groups.elementAt(i);

      for (int secIdx = 0; secIdx < group.sectionCount; ++secIdx) {
        if (group.sections[secIdx] != section) {
          int matches = 0;
          for (int c = 0; c < 4; ++c) {
            // Corners match only on exact x, y and z; matches reaches 2 when the other section
            // holds both ends of the edge.
            if (group.sections[secIdx].corners[c].x == section.corners[i0].x && group.sections[secIdx].corners[c].y == section.corners[i0].y && group.sections[secIdx].corners[c].z == section.corners[i0].z) {
              ++matches;
            }

            if (group.sections[secIdx].corners[c].x == section.corners[i1].x && group.sections[secIdx].corners[c].y == section.corners[i1].y && group.sections[secIdx].corners[c].z == section.corners[i1].z) {
              ++matches;
            }
          }

          if (matches == 2) {
            return;
          }
        }
      }
    }

    // The outer face ends at the mitred corners computed at each end of the edge. computeCorner
    // returns null when it rejects the point, and the edge then gets no wall.
    final Vector3D startCorner;
    if ((startCorner = this.computeCorner(section, i0, i1, false)) == null) {
      return;
    }

    start.set(startCorner);
    final Vector3D endCorner;
    if ((endCorner = this.computeCorner(section, i1, i0, true)) == null) {
      return;
    }

    end.set(endCorner);
    // quad runs outer start, outer end, inner end, inner start, so the inner face is written in
    // the reverse direction.
    final Vector3D[] quad = new Vector3D[]{start, end, section.corners[i1], section.corners[i0]};
    final int side = section.edgeIndex(i0, i1);
    final Vector3D edge;
    (edge = new Vector3D()).x = section.corners[i1].x - section.corners[i0].x;
    edge.y = section.corners[i1].y - section.corners[i0].y;
    edge.z = section.corners[i1].z - section.corners[i0].z;
    final Vector3D normal;
    (normal = Vector3D.outerProduct(edge, new Vector3D(0, 4096, 0))).unit();
    // The normal goes into the slot given by edgeIndex, the same index buildWalls used to choose
    // these lists.
    section.pickNormals[side] = normal;
    this.addQuad(verts, colors, quad[0], quad[1], normal, 10, true);
    // After a tee section, the two end faces joining the inner and outer walls are added as well,
    // giving this wall four colors instead of two.
    if (section.previous != null && section.previous.isTee) {
      this.addQuad(verts, colors, quad[1], quad[2], normal, 10, true);
      this.addQuad(verts, colors, quad[3], quad[0], normal, 10, true);
    }

    this.addQuad(verts, colors, quad[2], quad[3], normal, 10, true);
    // The top cap joins both faces 10 above their corners; the shade below follows the same rule
    // as in addOctagonFace.
    addQuadVertices(indices, quad, 10);
    final int brightness = ((section.color >> 16) + (section.color >> 8 & 255) + (section.color >> 0 & 255)) / 3;
    final int tint = brightness - 56;
    shades.addElement(new Integer((221 + tint << 16) + (211 + tint << 8) + (63 + tint)));
  }

  /**
   * Returns the outer end of the wall along curIdx to nextIdx at corner curIdx, where the offset
   * wall line meets the offset line of the next open edge at that point, on this section or on a
   * touching one. reversed flips the up vector to match the wall line running backward, so the
   * offset stays on the same side.
   */
  private Vector3D computeCorner(final Section section, final int curIdx, final int nextIdx, final boolean reversed) {
    Section neighbour = null;
    int corner = -1;
    final Vector touching = new Vector();
    final Vector touchingCorners = new Vector();
    final int count;
    // Cases by how many corners of other sections sit at this point. None: the other edge is this
    // section's own edge there. Example: curIdx 0 with nextIdx 1 gives corner 3 and edge 3-0;
    // curIdx 1 with nextIdx 0 gives corner 1 and edge 1-2.
    if ((count = this.countMatchingCorners(section, section.corners[curIdx], touching, touchingCorners)) == 0) {
      neighbour = section;
      if ((curIdx + 1) % 4 != nextIdx) {
        corner = curIdx;
      } else {
        corner = (curIdx + 3) % 4;
      }
    } else if (count == 1) {
      neighbour = (Section) touching.firstElement();
      corner = (Integer) touchingCorners.firstElement();
    } else if (count == 2) {
      if (sharedVertexIndices(section, (Section) touching.elementAt(0)) != null) {
        if (sharedVertexIndices(section, (Section) touching.elementAt(1)) != null) {
          return null;
        }

        neighbour = (Section) touching.elementAt(1);
        corner = (Integer) touchingCorners.elementAt(1);
      } else {
        neighbour = (Section) touching.elementAt(0);
        corner = (Integer) touchingCorners.elementAt(0);
      }
    } else if (count == 3) {
      int pick = -1;
      int sharing = 0;

      for (int i = 0; i < count; ++i) {
        if (sharedVertexIndices(section, (Section) touching.elementAt(i)) != null) {
          ++sharing;
          pick = i;
        }
      }

      if (sharing > 1) {
        return null;
      }

      final int first = pick;
      for (int i = 0; i < count; ++i) {
        if (i != pick && sharedVertexIndices((Section) touching.elementAt(pick), (Section) touching.elementAt(i)) != null) {
          pick = i;
          break;
        }
      }

      for (int i = 0; i < count; ++i) {
        if (i != pick && i != first) {
          pick = i;
          break;
        }
      }

      neighbour = (Section) touching.elementAt(pick);
      corner = (Integer) touchingCorners.elementAt(pick);
    }

    // next starts as the following corner of neighbour. It is blocked when that corner is on an
    // edge neighbour shares with another touching section or with this section, and then the
    // preceding corner is used instead, so the chosen edge lies on the outline.
    int next = (corner + 1) % 4;
    boolean blocked = false;

    for (int i = 0; i < touching.size(); ++i) {
      if (touching.elementAt(i) != neighbour) {
        final int[] shared;
        if ((shared = sharedVertexIndices(neighbour, (Section) touching.elementAt(i))) != null) {
          for (int j = 0; j < 2; ++j) {
            if (shared[j] == next) {
              blocked = true;
            }
          }
        }

        if (blocked) {
          break;
        }
      }
    }

    final int[] shared;
    if ((shared = sharedVertexIndices(neighbour, section)) != null && section != neighbour) {
      for (int j = 0; j < 2; ++j) {
        if (shared[j] == next) {
          blocked = true;
        }
      }
    }

    if (blocked) {
      next = (corner + 3) % 4;
    }

    // The last argument is true exactly when next is corner + 1 mod 4, telling intersectLines
    // which way the neighbour edge runs. Example: corner 3 with next 0 gives true; corner 0 with
    // next 3 gives false.
    return intersectLines(section.corners[curIdx], section.corners[nextIdx], reversed, neighbour.corners[corner], neighbour.corners[next], (corner < next || next == 0 && corner == 3) && (next != 3 || corner != 0));
  }

  // both lines are moved 10 units along their normals before they are intersected in the xz plane
  private static Vector3D intersectLines(final Vector3D from, final Vector3D to, final boolean upward, final Vector3D otherFrom, final Vector3D otherTo, final boolean otherUpward) {
    final Vector3D start = new Vector3D(from);
    final Vector3D end = new Vector3D(to);
    final Vector3D otherStart = new Vector3D(otherFrom);
    final Vector3D otherEnd = new Vector3D(otherTo);
    final Vector3D dir = new Vector3D(end.x - start.x, 0, end.z - start.z);
    final Vector3D up = new Vector3D(0, 4096, 0);
    // The sign of up sets which side the normal, and so the 10-unit offset, falls on.
    up.y = upward ? 4096 : -4096;
    final Vector3D normal;
    (normal = Vector3D.outerProduct(dir, up)).unit();
    // The second line's direction is taken end to start, the reverse of the first.
    final Vector3D otherDir = new Vector3D(otherStart.x - otherEnd.x, 0, otherStart.z - otherEnd.z);
    up.y = otherUpward ? 4096 : -4096;
    final Vector3D otherNormal;
    (otherNormal = Vector3D.outerProduct(otherDir, up)).unit();
    // Offsets are truncated to whole units, so a diagonal normal of about 2896 moves each
    // coordinate by 7 rather than 7.07.
    otherStart.x += (int) (10 * otherNormal.x / 4096.0F);
    otherStart.z += (int) (10 * otherNormal.z / 4096.0F);
    otherEnd.x += (int) (10 * otherNormal.x / 4096.0F);
    otherEnd.z += (int) (10 * otherNormal.z / 4096.0F);
    boolean otherVertical = false;
    float otherSlope;
    // Lines are held as z = slope * x + intercept in xz; a line of constant x is flagged vertical
    // and given slope 0.
    if (otherStart.x != otherEnd.x) {
      otherSlope = ((float) otherStart.z - otherEnd.z) / (otherStart.x - otherEnd.x);
    } else {
      otherSlope = 0.0F;
      otherVertical = true;
    }

    // When slope is 0 or x is 0, the intercept is simply the line's z, the same value the general
    // formula would give.
    final float otherIntercept = otherStart.x != 0 && otherSlope != 0.0F ? otherStart.z - otherSlope * otherStart.x : otherStart.z;
    start.x += (int) (10 * normal.x / 4096.0F);
    start.z += (int) (10 * normal.z / 4096.0F);
    end.x += (int) (10 * normal.x / 4096.0F);
    end.z += (int) (10 * normal.z / 4096.0F);
    boolean vertical = false;
    float slope;
    if (start.x != end.x) {
      slope = ((float) start.z - end.z) / (start.x - end.x);
    } else {
      slope = 0.0F;
      vertical = true;
    }

    final float intercept = start.x != 0 && slope != 0.0F ? start.z - slope * start.x : start.z;
    int x;
    int z;
    // Both slopes 0 means each line is flat or vertical. Two of the same kind take a coordinate
    // their endpoints share; one of each takes x from the vertical line and z from the flat one.
    // Example: flat z = 10 and vertical x = 10 meet at (10,10).
    if (slope == 0.0F && otherSlope == 0.0F) {
      if (vertical == otherVertical) {
        x = (start.x == otherStart.x ? start : end.x == otherStart.x ? end : otherEnd).x;
        z = start.z == otherStart.z ? start.z : end.z == otherStart.z ? end.z : otherEnd.z;
      } else if (vertical) {
        x = start.x;
        z = otherEnd.z;
      } else {
        x = otherEnd.x;
        z = start.z;
      }
    } else if (vertical) {
      x = start.x;
      z = (int) (otherSlope * x + otherIntercept);
    } else {
      // Otherwise x solves slope * x + intercept = otherSlope * x + otherIntercept, or is the
      // other line's x when that line is vertical. Example: z = x and z = 50 give x = 50 and z =
      // 50.
      x = otherVertical ? otherEnd.x : (int) ((intercept - otherIntercept) / (otherSlope - slope));
      z = (int) (slope * x + intercept);
    }

    // The corner keeps the y of the first line's start.
    return new Vector3D(x, start.y, z);
  }

  /**
   * Collects every other section in any group that has one of its first four corners exactly at
   * point, adding the section and the corner index in step, and returns how many were added.
   */
  private int countMatchingCorners(final Section section, final Vector3D point, final Vector sections, final Vector cornerIndices) {
    int count = 0;

    for (int i = 0; i < this.groups.size(); ++i) {
      final Group group = (Group) this.groups.elementAt(i);

      for (int secIdx = 0; secIdx < group.sectionCount; ++secIdx) {
        final Section other;
        if ((other = group.sections[secIdx]) != section) {
          for (int c = 0; c < 4; ++c) {
            if (other.corners[c].x == point.x && other.corners[c].y == point.y && other.corners[c].z == point.z) {
              sections.addElement(other);
              cornerIndices.addElement(new Integer(c));
              ++count;
            }
          }
        }
      }
    }

    return count;
  }

  /**
   * Returns the indices in first of the first two corners whose x and z match a corner of second,
   * in the order found, or null if fewer than two match; y is ignored.
   */
  public static int[] sharedVertexIndices(final Section first, final Section second) {
    final int[] shared = new int[2];
    int count = 0;

    search:
    for (int i = 0; i < 4; ++i) {
      for (int j = 0; j < 4; ++j) {
        if (first.corners[i].x == second.corners[j].x && first.corners[i].z == second.corners[j].z) {
          shared[count] = i;
          if (++count == 2) {
            break search;
          }
        }
      }
    }

    if (count == 2) {
      return shared;
    }

    return null;
  }

  /**
   * Moves the obstacles collected for the closing group into it. Each gets a 10-high wall quad, a
   * color and a normal per edge, plus a top of fan triangles 10 above its outline.
   */
  private void buildObstacles(final Group group) {
    // With no obstacles, the group's obstacle arrays stay unset.
    group.obstacleCount = this.obstacles.size();
    if (group.obstacleCount == 0) {
      return;
    }

    group.obstacleWallVerts = new int[group.obstacleCount][];
    group.obstacleWallColors = new int[group.obstacleCount][];
    group.obstacleTopVerts = new int[group.obstacleCount][];
    group.obstacleColors = new int[group.obstacleCount];

    for (int i = 0; i < group.obstacleCount; ++i) {
      final Obstacle obstacle = (Obstacle) this.obstacles.elementAt(i);
      // Array sizes come from the obstacle's count and lastIndex, at three ints per vertex.
      group.obstacleWallVerts[i] = new int[obstacle.count * 4 * 3];
      group.obstacleWallColors[i] = new int[obstacle.count];
      group.obstacleTopVerts[i] = new int[obstacle.lastIndex * 3 * 3];

      for (int edge = 0; edge < obstacle.count; ++edge) {
        // The walls keep the points' own y at the bottom, since flatBottom is false.
        this.writeWallVertices(group.obstacleWallVerts[i], edge * 4 * 3, group.obstacleWallColors[i], edge, obstacle.points, edge, 10, false);
        final Vector3D dir;
        (dir = new Vector3D(obstacle.points[(edge + 1) % obstacle.points.length].x - obstacle.points[edge].x,
            obstacle.points[(edge + 1) % obstacle.points.length].y - obstacle.points[edge].y,
            obstacle.points[(edge + 1) % obstacle.points.length].z - obstacle.points[edge].z)).unit();
        final Vector3D normal;
        (normal = Vector3D.outerProduct(dir, new Vector3D(0, 4096, 0))).unit();
        obstacle.normals[edge] = normal;
      }

      writeTriangles(group.obstacleTopVerts[i], obstacle.points, 10);
      // Every obstacle gets the same fixed packed color.
      group.obstacleColors[i] = 14537535;
    }

    group.obstacles = new Obstacle[this.obstacles.size()];
    this.obstacles.copyInto(group.obstacles);
    this.obstacles.removeAllElements();
  }

  // brightness factor from how much the normal faces along z
  private static float shade(final Vector3D normal) {
    final Vector3D unitNormal;
    (unitNormal = new Vector3D(normal)).unit();
    final Vector3D forward;
    (forward = new Vector3D(0, 0, 4096)).unit();
    // With both vectors 4096 long, the dot product ranges over plus or minus 4096 squared, so dot
    // >> 12 lies in -4096..4096 and the result in 0..1: 0 for a normal along +z, 0.5 across z, 1
    // along -z.
    final int dot = forward.innerProduct(unitNormal);
    return 1.0F - ((dot >> 12) + 4096) / 8192.0F;
  }

  /**
   * Appends one four-vertex quad rising height above the segment from from to to, in the order
   * bottom from, bottom to, top to, top from; the bottom sits at y 0 when flatBottom is set. Also
   * appends one color from the normal's shade.
   */
  private void addQuad(final Vector verts, final Vector colors, final Vector3D from, final Vector3D to, final Vector3D normal, final int height, final boolean flatBottom) {
    verts.addElement(new Integer(from.x));
    verts.addElement(flatBottom ? new Integer(0) : new Integer(from.y));
    verts.addElement(new Integer(from.z));
    verts.addElement(new Integer(to.x));
    verts.addElement(flatBottom ? new Integer(0) : new Integer(to.y));
    verts.addElement(new Integer(to.z));
    verts.addElement(new Integer(to.x));
    verts.addElement(new Integer(to.y + height));
    verts.addElement(new Integer(to.z));
    verts.addElement(new Integer(from.x));
    verts.addElement(new Integer(from.y + height));
    verts.addElement(new Integer(from.z));
    final Vector3D unitNormal;
    (unitNormal = new Vector3D(normal)).unit();
    final float shade = shade(unitNormal);
    // For shade s the channels are 144s + 84, 72s and 44s; s 0.5 gives 156, 36, 22.
    colors.addElement(new Integer(((int) (144 * shade + 84) << 16) + ((int) (72 * shade + 0.0F) << 8)
        + (int) (44 * shade + 0.0F)));
  }

  /**
   * Appends the four quad points in order, each raised by yOffset.
   */
  private static void addQuadVertices(final Vector vertices, final Vector3D[] quad, final int yOffset) {
    vertices.addElement(new Integer(quad[0].x));
    vertices.addElement(new Integer(quad[0].y + yOffset));
    vertices.addElement(new Integer(quad[0].z));
    vertices.addElement(new Integer(quad[1].x));
    vertices.addElement(new Integer(quad[1].y + yOffset));
    vertices.addElement(new Integer(quad[1].z));
    vertices.addElement(new Integer(quad[2].x));
    vertices.addElement(new Integer(quad[2].y + yOffset));
    vertices.addElement(new Integer(quad[2].z));
    vertices.addElement(new Integer(quad[3].x));
    vertices.addElement(new Integer(quad[3].y + yOffset));
    vertices.addElement(new Integer(quad[3].z));
  }

  /**
   * Writes one wall quad along outline edge wallIndex to the next point, wrapping to the start;
   * flatBottom flattens the bottom to y=0.
   */
  private void writeWallVertices(final int[] verts, final int offset, final int[] colors, final int colorIndex, final Vector3D[] quad, final int wallIndex, final int height, final boolean flatBottom) {
    verts[offset + 0] = quad[wallIndex].x;
    verts[offset + 1] = quad[wallIndex].y;
    verts[offset + 2] = quad[wallIndex].z;
    verts[offset + 3] = quad[(wallIndex + 1) % quad.length].x;
    verts[offset + 4] = quad[(wallIndex + 1) % quad.length].y;
    verts[offset + 5] = quad[(wallIndex + 1) % quad.length].z;
    verts[offset + 6] = quad[(wallIndex + 1) % quad.length].x;
    verts[offset + 7] = quad[(wallIndex + 1) % quad.length].y + height;
    verts[offset + 8] = quad[(wallIndex + 1) % quad.length].z;
    verts[offset + 9] = quad[wallIndex].x;
    verts[offset + 10] = quad[wallIndex].y + height;
    verts[offset + 11] = quad[wallIndex].z;
    // The bottom is flattened after the top is written, so the top still uses the points' own y.
    if (flatBottom) {
      verts[offset + 1] = 0;
      verts[offset + 4] = 0;
    }

    // The normal keeps its raw cross-product length; shade normalizes its own copy.
    final Vector3D normal;
    final float shade;
    normal = Vector3D.outerProduct(
            new Vector3D(quad[(wallIndex + 1) % quad.length].x - quad[wallIndex].x, quad[(wallIndex + 1) % quad.length].y - quad[wallIndex].y, quad[(wallIndex + 1) % quad.length].z - quad[wallIndex].z), new Vector3D(0, 4096, 0));
    shade = shade(normal);
    colors[colorIndex] = ((int) (shade * 144.0F + 84.0F) << 16) + ((int) (shade * 72.0F + 0.0F) << 8) + ((int) (shade * 44.0F + 0.0F) << 0);
  }

  // fan triangulation around the first point
  private static void writeTriangles(final int[] verts, final Vector3D[] quad, final int yOffset) {
    final Vector3D v0 = new Vector3D(quad[0]);
    int v1Idx = 1;
    int v2Idx = 2;

    // Writes quad.length - 2 triangles (0,1,2), (0,2,3) and so on at nine ints each; a five-point
    // outline writes 27 ints, so verts must be at least that long.
    for (int tri = 0; tri < quad.length - 2; ++tri) {
      verts[tri * 3 * 3 + 0] = v0.x;
      verts[tri * 3 * 3 + 1] = v0.y + yOffset;
      verts[tri * 3 * 3 + 2] = v0.z;
      verts[tri * 3 * 3 + 3] = quad[v1Idx].x;
      verts[tri * 3 * 3 + 4] = quad[v1Idx].y + yOffset;
      verts[tri * 3 * 3 + 5] = quad[v1Idx].z;
      verts[tri * 3 * 3 + 6] = quad[v2Idx].x;
      verts[tri * 3 * 3 + 7] = quad[v2Idx].y + yOffset;
      verts[tri * 3 * 3 + 8] = quad[v2Idx].z;
      ++v1Idx;
      ++v2Idx;
    }
  }

  /**
   * Sorts points into nine buckets by where they fall against the given bounds and stores each
   * bucket as an array in regions.
   */
  private static void splitByRegion(final Vector points, final Vector3D[][] regions, final int minX, final int maxX, final int minZ, final int maxZ) {
    final Vector[] buckets = new Vector[9];

    for (int k = 8; k >= 0; --k) {
      buckets[k] = new Vector();
    }

    // Points are taken last to first, so each bucket holds them in reverse input order.
    for (int k = points.size() - 1; k >= 0; --k) {
      final Vector3D p;
      // Column 0 is left of minX, 2 is right of maxX, and 1 is within, bounds included; rows test
      // z the same way. The index is row * 3 + col, so 4 is inside the bounds, and a point with x
      // below minX and z within goes to 3.
      final int col = (p = (Vector3D) points.elementAt(k)).x < minX ? 0 : p.x > maxX ? 2 : 1;
      final int row = p.z < minZ ? 0 : p.z > maxZ ? 2 : 1;
      buckets[row * 3 + col].addElement(p);
    }

    for (int k = 8; k >= 0; --k) {
      regions[k] = new Vector3D[buckets[k].size()];
      buckets[k].copyInto(regions[k]);
    }
  }

  /**
   * Handles structural lines and item lines and returns true for them. Any other line except "}"
   * returns false, sets pendingBlock, and leaves blockType as it was.
   */
  private boolean handleLine(final String line) {
    // Exact matches work because load has already lowercased and trimmed the line.
    if (line.equals("section")) {
      this.blockStack.addElement(new Integer(3));
      final Section section = new Section();
      // Consecutive sections are linked both ways; a group line resets currentSection to null, so
      // links do not cross it.
      if (this.currentSection != null) {
        this.currentSection.next = section;
        section.previous = this.currentSection;
      }

      this.currentSection = section;
      this.currentSections.addElement(this.currentSection);
    } else if (line.startsWith("tree ")) {
      final Vector3D p = parsePoint(line);
      p.y += 128;
      this.trees.addElement(p);
    } else if (line.startsWith("grass ")) {
      final Vector3D p = parsePoint(line);
      p.y += 20;
      this.grasses.addElement(p);
    } else if (line.startsWith("mushroom ")) {
      final Vector3D p = parsePoint(line);
      p.y += 26;
      this.mushrooms.addElement(p);
    } else if (line.startsWith("flower ")) {
      final Vector3D p = parsePoint(line);
      p.y += 26;
      this.flowers.addElement(p);
    } else if (line.startsWith("flyby ")) {
      // Each bracketed point on the line becomes a point, with the text cut after each closing
      // bracket. Example: flyby (0,0,0) (10,0,5) adds two points.
      for (String rest = line; rest.indexOf(40) >= 0; rest = rest.substring(rest.indexOf(41) + 1)) {
        final Vector3D p = parsePoint(rest);
        this.flybyPoints.addElement(p);
      }
    } else if (line.startsWith("flybytarget ")) {
      for (String rest = line; rest.indexOf(40) >= 0; rest = rest.substring(rest.indexOf(41) + 1)) {
        final Vector3D p = parsePoint(rest);
        this.flybyTargets.addElement(p);
      }
    } else if (line.startsWith("flybytime ")) {
      // Example: flybytime 10  20 30 adds 10, 20 and 30.
      String rest = line.substring("flybytime ".length());
      // The text is trimmed before each number, so any run of spaces separates two numbers.
      rest = rest.trim();

      while (rest.length() > 0) {
        int time;
        // rest is trimmed, so a space cannot be at index 0, and a positive index means another
        // number follows.
        if (rest.indexOf(32) > 0) {
          time = Integer.parseInt(rest.substring(0, rest.indexOf(32)));
          rest = rest.substring(rest.indexOf(32) + 1).trim();
        } else {
          time = Integer.parseInt(rest);
          rest = "";
        }

        this.flybyTimes.addElement(new Integer(time));
      }
    } else if (line.equals("group")) {
      this.blockStack.addElement(new Integer(2));
      final Group group = new Group();
      this.currentSection = null;
      this.currentSections.removeAllElements();
      this.currentGroup = group;
      this.groups.addElement(this.currentGroup);
    } else if (line.startsWith("tiles")) {
      String rest = line;
      for (int i = 0; i < 2; ++i) {
        this.tiles.addElement(parsePoint(rest));
        rest = rest.substring(rest.indexOf(41) + 1);
      }
    } else if (line.startsWith("fence ")) {
      String rest = line;
      for (int i = 0; i < 2; ++i) {
        this.fences.addElement(parsePoint(rest));
        rest = rest.substring(rest.indexOf(41) + 1);
      }
    } else if (line.equals("pathhole")) {
      this.blockStack.addElement(new Integer(4));
    } else if (line.equals("{")) {
      if (this.pendingBlock) {
        this.blockStack.addElement(new Integer(1));
      }
    } else {
      // Blank lines also end up here, so a blank line between a keyword and "{" makes that brace
      // open an extra generic block.
      if (!line.equals("}")) {
        this.pendingBlock = true;
        return false;
      }

      // A "}" with no open block is ignored.
      if (this.blockStack.size() > 0) {
        this.closeBlock();
      }
    }

    this.pendingBlock = false;
    this.blockType = this.blockStack.size() > 0 ? (Integer) this.blockStack.lastElement() : 0;
    return true;
  }

  /**
   * Closes the innermost block. Only a group does work here: its sections become the group's
   * array, its color count is set to its section count, and its obstacles are built. Sections and
   * pathholes are only popped.
   */
  private void closeBlock() {
    switch (this.blockType) {
      case 2:
        this.currentGroup.sectionCount = this.currentSections.size();
        this.currentGroup.colorCount = this.currentSections.size();
        this.currentGroup.sections = new Section[this.currentSections.size()];
        this.currentSections.copyInto(this.currentGroup.sections);
        this.buildObstacles(this.currentGroup);
        this.currentSection = null;
        break;
      default:
        break;
    }

    this.blockStack.removeElementAt(this.blockStack.size() - 1);
  }

  /**
   * Reads one key for the innermost block: group keys for code 2, section keys for 3 and pathhole
   * keys for 4; other lines are ignored. Returns true only for consumed group and section keys,
   * and load does not use the result.
   */
  private boolean parseProperty(String line) {
    switch (this.blockType) {
      case 2:
        // This is a prefix test, so any line beginning with id matches, and the rest must be a
        // plain integer.
        if (line.startsWith("id")) {
          final String value = line.substring("id".length()).trim();
          this.currentGroup.id = Integer.parseInt(value);
          return true;
        }

        if (line.startsWith("connectedto")) {
          final String value = line.substring("connectedto".length()).trim();
          this.currentGroup.parent = Integer.parseInt(value);
          return true;
        }

        if (line.startsWith("connectionline")) {
          String rest = line.substring("connectionline".length()).trim();
          final Vector3D[] ends = new Vector3D[2];

          for (int i = 0; i < 2; ++i) {
            ends[i] = parsePoint(rest);
            rest = rest.substring(rest.indexOf(41) + 1);
          }

          this.currentGroup.setLine(ends[0], ends[1]);
          return true;
        }

        // hole and holevert both set the cup on the group and on the Stage, so the Stage keeps the
        // last one in the file; holeVertex records which form was used.
        if (line.startsWith("hole ")) {
          final Vector3D p = parsePoint(line);
          this.stage.holeCup = p;
          this.currentGroup.cup = p;
          this.currentGroup.holeVertex = false;
          return true;
        }

        if (line.startsWith("holevert ")) {
          final Vector3D p = parsePoint(line);
          this.stage.holeCup = p;
          this.currentGroup.cup = p;
          this.currentGroup.holeVertex = true;
          return true;
        }
        break;
      case 3:
        // The four points become corners 0 to 3 in line order, and that order defines the edges
        // from each corner to the next that walls and directions use.
        if (line.startsWith("quad")) {
          final Vector3D[] corners = new Vector3D[4];

          for (int i = 0; i < 4; ++i) {
            corners[i] = parsePoint(line);
            line = line.substring(line.indexOf(41) + 1);
          }

          this.currentSection.corners = corners;
          return true;
        }

        // Components are packed as 0xRRGGBB without masking, so each must be within 0..255.
        // Example: color (255,128,0) gives 0xFF8000.
        if (line.startsWith("color")) {
          final Vector3D p = parsePoint(line);
          this.currentSection.color = p.x << 16 | p.y << 8 | p.z;
          return true;
        }

        // Every point on the line joins the outline; the obstacle belongs to the group, not to
        // this section.
        if (line.startsWith("obstacle")) {
          final Vector points = new Vector();

          for (; line.indexOf(41) >= 0; line = line.substring(line.indexOf(41) + 1)) {
            points.addElement(parsePoint(line));
          }

          final Vector3D[] outline = new Vector3D[points.size()];
          points.copyInto(outline);
          final Obstacle obstacle = new Obstacle(outline);
          this.obstacles.addElement(obstacle);
          return true;
        }

        // The trailing space keeps cameratarget lines out of this branch; both keys take two
        // points.
        if (line.startsWith("camera ")) {
          final Vector3D[] positions = new Vector3D[2];

          for (int i = 0; i < 2; ++i) {
            positions[i] = parsePoint(line);
            line = line.substring(line.indexOf(41) + 1);
          }

          this.currentSection.cameraPositions = positions;
          return true;
        }

        if (line.startsWith("cameratarget")) {
          final Vector3D[] targets = new Vector3D[2];

          for (int i = 0; i < 2; ++i) {
            targets[i] = parsePoint(line);
            line = line.substring(line.indexOf(41) + 1);
          }

          this.currentSection.cameraTargets = targets;
          return true;
        }

        if (line.startsWith("camerayrotationlimit ")) {
          final String rest = line.substring(line.indexOf("(") + 1).trim();
          Integer.parseInt(rest.substring(0, rest.indexOf(",")));
          Integer.parseInt(rest.substring(rest.indexOf(",") + 1, rest.indexOf(")")).trim());
          return true;
        }

        // This only sets the flag; finish decides the shape from the group's size.
        if (line.startsWith("octagon")) {
          this.currentSection.isOctagon = true;
          return true;
        }

        // The tee point goes to the Stage, so the last tee line wins.
        if (line.startsWith("tee ")) {
          this.stage.teePos = parsePoint(line);
          this.currentSection.isTee = true;
          return true;
        }
        break;
      // Pathhole keys write into currentSection, the section created last.
      case 4:
        // The points are flattened into x, y, z triples.
        if (line.startsWith("coords ")) {
          final Vector points = new Vector();

          for (; line.indexOf(41) >= 0; line = line.substring(line.indexOf(41) + 1)) {
            points.addElement(parsePoint(line));
          }

          final Vector3D[] coords = new Vector3D[points.size()];
          points.copyInto(coords);
          this.currentSection.coords = new int[coords.length * 3];

          for (int i = 0; i < coords.length; ++i) {
            this.currentSection.coords[i * 3 + 0] = coords[i].x;
            this.currentSection.coords[i * 3 + 1] = coords[i].y;
            this.currentSection.coords[i * 3 + 2] = coords[i].z;
          }
          break;
        }

        if (line.startsWith("exitcoords ")) {
          final Vector points = new Vector();

          for (; line.indexOf(41) >= 0; line = line.substring(line.indexOf(41) + 1)) {
            points.addElement(parsePoint(line));
          }

          final Vector3D[] coords = new Vector3D[points.size()];
          points.copyInto(coords);
          this.currentSection.exitCoords = new int[coords.length * 3];

          for (int i = 0; i < coords.length; ++i) {
            this.currentSection.exitCoords[i * 3 + 0] = coords[i].x;
            this.currentSection.exitCoords[i * 3 + 1] = coords[i].y;
            this.currentSection.exitCoords[i * 3 + 2] = coords[i].z;
          }
          break;
        }

        // Each component is parsed on its own, and a non-integer leaves 0 and marks that component
        // invalid. Example: exitpos (5,x,7) gives (5,0,7) with validity true, false, true.
        if (line.startsWith("exitpos ")) {
          this.currentSection.exitPos = new int[3];
          this.currentSection.exitPosValid = new boolean[3];
          line = line.substring(line.indexOf("(") + 1);

          try {
            this.currentSection.exitPosValid[0] = true;
            this.currentSection.exitPos[0] = Integer.parseInt(line.substring(0, line.indexOf(",")));
          } catch (final NumberFormatException ex) {
            this.currentSection.exitPosValid[0] = false;
          }

          line = line.substring(line.indexOf(",") + 1);

          try {
            this.currentSection.exitPosValid[1] = true;
            this.currentSection.exitPos[1] = Integer.parseInt(line.substring(0, line.indexOf(",")));
          } catch (final NumberFormatException ex) {
            this.currentSection.exitPosValid[1] = false;
          }

          line = line.substring(line.indexOf(",") + 1);

          try {
            this.currentSection.exitPosValid[2] = true;
            this.currentSection.exitPos[2] = Integer.parseInt(line.substring(0, line.indexOf(")")));
          } catch (final NumberFormatException ex) {
            this.currentSection.exitPosValid[2] = false;
          }
          break;
        }

        // Two integers with no validity flags; a bad value throws.
        if (line.startsWith("exitspeed ")) {
          this.currentSection.exitSpeed = new int[2];
          line = line.substring(line.indexOf("(") + 1);
          this.currentSection.exitSpeed[0] = Integer.parseInt(line.substring(0, line.indexOf(",")));
          line = line.substring(line.indexOf(",") + 1);
          this.currentSection.exitSpeed[1] = Integer.parseInt(line.substring(0, line.indexOf(")")));
        }
        break;
      default:
        break;
    }

    return false;
  }

  /**
   * Reads the first (x,y,z) after the first opening bracket in line. Integer.parseInt does not
   * skip spaces, so (10,0,-5) works and (10, 0, -5) throws NumberFormatException.
   */
  private static Vector3D parsePoint(final String line) {
    final Vector3D point = new Vector3D();
    String rest = line.substring(line.indexOf("(") + 1);
    point.x = Integer.parseInt(rest.substring(0, rest.indexOf(",")));
    rest = rest.substring(rest.indexOf(",") + 1);
    point.y = Integer.parseInt(rest.substring(0, rest.indexOf(",")));
    rest = rest.substring(rest.indexOf(",") + 1);
    point.z = Integer.parseInt(rest.substring(0, rest.indexOf(")")));
    return point;
  }

  /**
   * Cuts at the first // wherever it appears, including inside values.
   */
  private static String stripComment(final String line) {
    return line.indexOf("//") == -1 ? line : line.substring(0, line.indexOf("//"));
  }

  /**
   * Reads the next line one character at a time into lineBuffer and stores it in line; returns
   * false only at end of input with nothing read.
   */
  private boolean readLine() {
    this.lineBuffer.delete(0, this.lineBuffer.length());
    this.charsRead = 0;
    this.lineEnded = false;
    if (this.firstRead) {
      try {
        this.charsRead = this.reader.read(this.charBuf, 0, 1);
      } catch (final IOException ex) {
        ex.printStackTrace();
      }

      this.firstRead = false;
    }

    while (this.charsRead != -1 && !this.lineEnded) {
      this.charsRead = 0;

      try {
        this.charsRead = this.reader.read(this.charBuf, 0, 1);
      } catch (final IOException ex) {
        ex.printStackTrace();
      }

      // The newline itself is dropped; a carriage return before it stays in the text until load
      // trims it.
      if (this.charBuf[0] != '\n' && this.charsRead != -1) {
        this.lineBuffer.append(this.charBuf[0]);
      } else {
        this.lineEnded = true;
      }
    }

    this.line = unescapeNewlines(this.lineBuffer.toString());
    // A last line with no trailing newline is still returned, and a blank line returns true with
    // empty text.
    return this.charsRead == -1 && this.lineBuffer.length() <= 0 ? false : true;
  }

  /**
   * Replaces every backslash followed by n with a real newline, leftmost first. Example: a,
   * backslash, n, b becomes a, newline, b.
   */
  private static String unescapeNewlines(String text) {
    while (text.indexOf("\\n") != -1) {
      text = (new StringBuffer()).append(text.substring(0, text.indexOf("\\n"))).append('\n').append(text.substring(text.indexOf("\\n") + 2)).toString();
    }

    return text;
  }
}
