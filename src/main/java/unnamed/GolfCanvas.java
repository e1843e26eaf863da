/*
 * Runs a minigolf game on a MIDP GameCanvas. tick reads keys, steps the simulation in 50 ms slices
 * plus a remainder, and draws a frame, and the integer state field decides what each step and
 * frame do. A shot passes through aiming, power, accuracy and swing states. moveBall then rolls
 * the ball through the Sections of the loaded Stage, bouncing off edges and obstacles until it
 * stops, drops into the cup or leaves the course. The 3D scene is drawn with Mascot Capsule
 * Graphics3D through one Camera, and a SoftBuffer plus Hud draw the 2D layer and score panels.
 * Scores live in each Player2's holeScores and are exchanged with remote players over the Screen
 * link. start must run before play or loadState because it creates the camera, textures and
 * sounds, and saveState and loadState share one field order.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import com.sonyericsson.app.game3d.minigolf.MinigolfMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The listener callbacks near the end serve the Hud panels, which report actions and closing, and
 * the multiplayer link, which reports failure.
 */
public final class GolfCanvas extends GameCanvas implements MenuListener, ConnectionListener {

    /**
     * Milliseconds the last directly drawn 3D frame took, measured around drawBackdrop and
     * renderScene in render.
     */
    private long renderMillis;
    public Hud hud;

    /**
     * Multiplayer message channel passed to startGame. When it is null, the wait state in tick
     * goes straight on to the leaderboard or final result.
     */
    public Screen link;
    private MinigolfMIDlet midlet;
    /**
     * Set by start and cleared by stop, so a second call to either in a row does nothing.
     */
    private boolean running;
    /**
     * Screen orientation code. setOrientation remaps the direction keys for 0, 3, 5 and 6, and
     * computeCameraTarget swaps the overview offsets for 5.
     */
    public int orientation;
    public boolean vibrateEnabled;
    /**
     * Canvas-sized copy of the last 3D frame. It is drawn under menus so the scene is not rendered
     * again while a Hud panel is open.
     */
    private RotatedImage offscreen;
    /**
     * Set after every live 3D frame in render. The next frame in a non-3D state rebuilds offscreen
     * once and clears the flag.
     */
    private boolean offscreenDirty;
    public Graphics screenGraphics;
    /**
     * 2D drawing surface over the canvas graphics. Its width, height and orientation drive the HUD
     * layout and the label animation.
     */
    public SoftBuffer canvasBuffer;

    /**
     * Mascot Capsule 3D context. renderScene binds it to a Graphics before drawing and releases it
     * in a finally block.
     */
    private Graphics3D renderer;
    /**
     * Shared layout. Before each renderPrimitives or renderFigure call, its affine transform is
     * reset to the camera view, or to the view times an object placement.
     */
    private FigureLayout layout;
    private Effect3D effect;
    /**
     * Scratch transform reused for every draw call. Each user sets it from ballCamera.view first.
     */
    private AffineTrans cameraTrans;

    /**
     * The single camera for every view: behind-ball aiming, overview, rolling follow and the hole
     * flyover.
     */
    private Camera ballCamera;
    /**
     * Takes the camera direction at launch, and while the ball rolls it is overwritten by the
     * per-section target blend. It is saved and loaded with the game.
     */
    private Vector3D cameraTarget = new Vector3D();
    private Vector3D cameraPos = new Vector3D();

    /**
     * While true, updateGame only advances time and updateCamera blends the camera over 300 ms of
     * game time.
     */
    private boolean transitioning;
    private long transitionStart;
    private float transitionProgress;
    /**
     * Camera position classed against the hole bounds: 0 below the minimum, 2 above the maximum, 1
     * inside. renderScene uses these zones to order the 3×3 scenery cells.
     */
    private static int zoneY;
    private static int zoneX;

    private boolean menuToggle = false;
    /**
     * Zero-length array passed wherever renderPrimitives takes an index, normal or colour array
     * that the primitive does not use.
     */
    private static int[] emptyIndices = new int[0];
    public AffineTrans tempTrans = new AffineTrans();

    /**
     * Group indices in back-to-front order for the current frame, rebuilt from scratch in
     * renderSorted.
     */
    private static Vector renderOrder = new Vector();
    /**
     * Per-side flag for the group being drawn. Seven entries cover the octagon case; other groups
     * use the first four.
     */
    private static boolean[] sideVisible = new boolean[7];
    /**
     * Unit direction of the ball in 4096 fixed point with y forced to 0. It is rebuilt each
     * moveBall step and used by every wall and edge test.
     */
    public Vector3D ballVelocity = new Vector3D();

    /**
     * Line through the previous and new ball positions in the x-z plane, z = slope · x +
     * slopeIntercept, handed to Section.intersect.
     */
    public float slope;
    public float slopeIntercept;
    /**
     * Output of the collision tests. bounceBall uses it as the contact point.
     */
    public Vector3D collisionPoint = new Vector3D();

    /**
     * One-element array used as an out parameter by Section.intersect for the index of the crossed
     * edge.
     */
    public int[] collisionIndex = new int[1];
    public int[] screenPos = new int[2];

    /**
     * Ground point ahead of the camera whose projection gives the horizon row for drawBackdrop.
     * shadowScale is its distance in world units.
     */
    public Vector3D shadowPos = new Vector3D(0, 0, 0);
    public int shadowScale = 4000;

    /**
     * Camera-facing rotation used for grass, mushroom and flower sprites. renderScene fills in its
     * rotation, and renderCell sets only its translation.
     */
    private AffineTrans billboardTrans = new AffineTrans();
    /**
     * Rotation about the vertical axis only, used for trees so they stay upright while turning
     * toward the camera.
     */
    private AffineTrans viewTrans = new AffineTrans();
    private Vector3D viewForward = new Vector3D();
    private Vector3D viewUp = new Vector3D();
    private Vector3D viewRight = new Vector3D();

    /**
     * Quad corners as x, y, z triples in the x-y plane, paired with the texel corners in the
     * matching Uv array. Tree quads are 256 units wide, and the other sprites use the same layout
     * at smaller sizes.
     */
    private static final int[] treeVerts = new int[] { -128, 128, 0, 128, 128, 0, 128, -128, 0, -128, -128, 0 };
    private static final int[] treeUv = new int[] { 0, 0, 59, 0, 59, 79, 0, 79 };
    private Texture treeTexture;
    private static final int[] grassVerts = new int[] { -20, 20, 0, 20, 20, 0, 20, -20, 0, -20, -20, 0 };
    private static final int[] grassUv = new int[] { 0, 0, 31, 0, 31, 31, 0, 31 };
    private Texture grassTexture;
    private static final int[] mushroomVerts = new int[] { -26, 26, 0, 26, 26, 0, 26, -26, 0, -26, -26, 0 };
    private static final int[] mushroomUv = new int[] { 0, 0, 31, 0, 31, 31, 0, 31 };
    private Texture mushroomTexture;
    private static final int[] flowerVerts = new int[] { -26, 26, 0, 26, 26, 0, 26, -26, 0, -26, -26, 0 };
    private static final int[] flowerUv = new int[] { 0, 0, 19, 0, 19, 19, 0, 19 };
    private Texture flowerTexture;
    /**
     * One-entry colour array used to fill tunnel-mouth quads.
     */
    public int[] blackColor = new int[] { 0 };
    /**
     * Cup quads. The flat one lies in the x-z plane and the upright one in the x-y plane;
     * renderGroup picks one by the group's holeVertex flag.
     */
    private static final int[] cupFlatVerts = new int[] { -9, 0, 9, 9, 0, 9, 9, 0, -9, -9, 0, -9 };
    private static final int[] cupUpVerts = new int[] { -9, 9, 0, 9, 9, 0, 9, -9, 0, -9, -9, 0 };
    private static final int[] cupUv = new int[] { 0, 0, 16, 0, 16, 16, 0, 16 };
    private Texture holeTexture;
    private Texture holeVertTexture;
    private Texture tilesTexture;
    private Texture fenceTexture;
    /**
     * Stroke count for the current player on this hole. loadHole starts it at 1, and reaching 7
     * ends the hole.
     */
    private int strokes;

    /**
     * True only inside resetBall, so the nested moveBall call cannot record a 7-stroke score.
     */
    private boolean resetting;

    /**
     * Set by resetBall and cleared by updateSection once the ball is on a non-tee section. While
     * it is set, tee sections do not trigger out of bounds, so a ball placed on the tee is not
     * penalised.
     */
    private boolean prevCollided;
    /**
     * True from resetBall until the ball first comes to rest. While true, the player figure is
     * drawn at ballRespawn and the shot waits for the swing animation.
     */
    private boolean ballIdle;

    private int visibleSideCount;

    public boolean gameActive = false;
    private boolean paused = false;

    /**
     * Game phase driving input, update and drawing. In the code: 1 aim, 2 power rising, 3 power
     * falling, 4 accuracy, 5 swing animation, 6 rolling, 7 out-of-bounds message, 8 hole result, 9
     * flyover, 10 scorecard, 11 leaderboard, 12 high-score table, 13 waiting for remote scores, 14
     * final result, 15 connection error, 17 end of camera intro.
     */
    private int state;
    /**
     * Game-time deadline. State 8 moves on to the scorecard once gameTime passes it.
     */
    private long stateDeadline;
    /**
     * Set when the ball enters a tunnel. moveBall then holds the ball, and renderBall hides it,
     * until tunnelPauseTime reaches 1000 ms.
     */
    private boolean tunnelPauseActive;
    private static long tunnelPauseTime = 0;

    /**
     * Aim heading in the 4096-per-turn angle unit. aimBase is the heading prepareShot computed, so
     * aimBase − aimAngle is how far the player has turned.
     */
    private float aimAngle = 512.0f;
    private float aimBase = 0.0f;
    /**
     * Current aim direction x and z in 4096 fixed point, used to place the aim dots.
     */
    private int aimDirX;
    private int aimDirZ;
    /**
     * Unit start direction of the shot from prepareShot. State 1 rotates it to give aimDirX and
     * aimDirZ.
     */
    private Vector3D aimVector;
    /**
     * Camera poses built by computeCameraTarget: the near and high eye and forward vectors, plus
     * their viewHeight blends, which end the behind-ball intro.
     */
    private Vector3D introEyeStart;
    private Vector3D introTargetStart;
    private Vector3D introEye;
    private Vector3D introForward;
    private Vector3D introTarget;
    private Vector3D introFrom;

    /**
     * Blend from 0 to 1 between the near and high behind-ball poses. The view keys change it by 1
     * per second.
     */
    private float viewHeight;
    /**
     * Chooses the fixed overview camera over the behind-ball one; the reset key toggles it while
     * aiming.
     */
    private boolean overheadView;
    private Vector3D overviewEye;
    private Vector3D overviewTarget;
    /**
     * Aim turning speed in angle units per second. It is 40 when no aim key is held and rises by
     * 40 each step after the first 100 ms of holding, up to 2000.
     */
    private int powerRamp;
    private static long powerRampStart;
    /**
     * Shot power from 0 to 250; it becomes the launch speed.
     */
    private float powerPull;
    /**
     * Accuracy marker from −50 to 50. At launch it turns the heading by that many degrees.
     */
    private float swingOffset;
    /**
     * Five aim dots as x, y, z. Each dot's y comes from the plane of the section under it.
     */
    private int[][] sightPoints = new int[5][3];
    /**
     * Group and section index under each aim dot, or −1 when no section contains it.
     */
    private static int[] sightSection = new int[5];
    private static int[] sightIndex = new int[5];
    private static float sightBestDist = 0.0f;
    /**
     * Section under the farthest dot found on the last update. It supplies the height for dots
     * that lie off every section.
     */
    private Section lastSection = null;

    private Texture aimlineTexture;
    private static final int[] aimlineUv = new int[] { 2, 4, 0, 0, 0, 1, 3, 3 };

    /**
     * Group and section the ball is on, kept current by updateSection. Both are saved by index.
     */
    private Group ballGroup;
    private Section ballSection;
    /**
     * Ball position as floats so small per-step moves accumulate. ballPos holds the truncated ints
     * the collision tests use.
     */
    public float ballX;
    public float ballY;
    public float ballZ;
    private Vector3D ballPos;
    private Vector3D ballPrevPos;
    /**
     * Ball velocity in x and z, in world units per second before the 2.5 factor in moveBall.
     */
    public float ballVx;
    public float ballVz;
    private Texture ballTexture;
    /**
     * A single vertex at the origin; renderBall places it with a translation.
     */
    public static final int[] ballVerts = new int[] { 0, 0, 0 };
    private static final int[] ballUv = new int[] { 15, 15, 0, 0, 0, 16, 16, 0 };
    /**
     * Scratch vectors for the section-edge reflection in moveBall.
     */
    private Vector3D tmpVelocity = new Vector3D();
    private Vector3D tmpBounce = new Vector3D();
    private Vector3D tmpReflect = new Vector3D();
    /**
     * The two player figures and their animation tables, indexed by Player2.kind.
     */
    private Figure[] figures;
    private ActionTable[] actionTables;
    /**
     * Animation posture and frame passed to Figure.setPosture. postureFrame advances during the
     * swing state.
     */
    private int postureId;
    private int postureFrame;
    /**
     * Where the ball was placed at the start of the hole; the figure is drawn there.
     */
    private Vector3D ballRespawn;

    /**
     * Extra translation applied after the figure's rotation, set per character kind in
     * renderGroup.
     */
    public AffineTrans characterOffset = new AffineTrans();

    /**
     * Game clock in milliseconds. It advances only inside updateGame, so paused time is not
     * counted.
     */
    private long gameTime;
    private long nowMillis;
    /**
     * Wall-clock time the simulation has reached. tick steps updateGame until it catches up with
     * nowMillis.
     */
    public long lastTickTime;
    /**
     * Earliest wall-clock time for the next frame, 16 ms after the last one.
     */
    private long nextFrameTime;
    /**
     * Length of the current step in seconds: 0.05 for full steps, less for the remainder step.
     */
    private float dt = 0.05f;
    public Stage hole;
    /**
     * Hole on the course, 1 to 18. holeScores is indexed by holeNumber − 1.
     */
    private int holeNumber;
    /**
     * Player counts. Local players come first in players and remote players after them.
     */
    private int totalCount;
    private int localCount;
    private int remoteCount;
    /**
     * Index into players of who is playing now.
     */
    private int currentPlayer;
    public Player2[] players;
    private boolean multiplayer;

    /**
     * GameCanvas key-state bits, read once per step by readKeys.
     */
    public static int keyStates;
    /**
     * Set on the rising edge of either select key and cleared by consumeSelect, so one press acts
     * once.
     */
    private static boolean selectPressed;
    /**
     * Latched by keyReleased and cleared by whichever code acts on them.
     */
    public static boolean backPressed;
    public static boolean menuKeyPressed;
    private static boolean resetPressed;
    /**
     * Held flags for the two select keys, used to detect a new press.
     */
    private static boolean rightHeld;
    private boolean leftHeld;
    private boolean menuHeld;
    /**
     * Key-state bits for the view and aim actions. setOrientation remaps them so the d-pad matches
     * the screen rotation.
     */
    private int viewLowerMask = 2;
    private int viewRaiseMask = 64;
    private int aimLeftMask = 4;
    private int aimRightMask = 32;
    /**
     * HUD images. stop releases them and start loads them again.
     */
    private RotatedImage iconShots;
    private RotatedImage strokeLabel;
    private RotatedImage barImage;
    private RotatedImage shootFill;

    private RotatedImage skyImage;
    private RotatedImage cityImage;
    private RotatedImage sunImage;
    private RotatedImage cloudImage;
    private RotatedImage trophyImage;
    /**
     * HUD x positions, computed in initHud and again in setOrientation.
     */
    private int hudBarX;
    private int powerLabelX;
    private int accuracyLabelX;
    private int hudPowerStartX;
    private int hudPowerEndX;
    private RotatedImage labelPower;
    private RotatedImage labelAccuracy;
    /**
     * Width of the hole-number column in score rows, set in initHud.
     */
    private static int numberColumnWidth;
    /**
     * Pre-rendered scorecard pieces shared across instances: the header, a number tag per hole,
     * and the total tag.
     */
    private static Image scoreHeader = null;
    private static Image[] numberImages = new Image[18];
    private static Image totalHeader = null;
    /**
     * Font for labels and scores, set in the constructor.
     */
    public static Font font;
    /**
     * Text images being animated and their positions. showMessage makes one image per character.
     */
    private RotatedImage[] textLabels;
    private int[] labelX;
    private int[] labelY;
    private int labelCenterY;
    /**
     * Per-label animation start and end times in game time.
     */
    private long[] animStart;
    private long[] animEnd;
    /**
     * Animation length in ms. In phase 2 it instead holds the absolute game time at which the hold
     * ends.
     */
    private float animDuration;
    /**
     * 0 idle, 1 labels dropping in, 2 holding, 3 labels falling out.
     */
    private int animPhase;
    /**
     * Volume step from 0 to 3; 0 also silences playSound.
     */
    public int soundLevel;
    private Player[] sounds;
    /**
     * Per-sound rank. A sound still inside its duration blocks a new one whose rank is higher.
     * Example: a pling (0) that is playing blocks a ball hit (1) for 1400 ms, while a pling may
     * cut a ball hit short.
     */
    private static final int[] soundPriority = new int[] { 1, 0, 0, 0, 2 };
    private int currentSound;
    /**
     * How long each sound counts as playing, in game-time milliseconds.
     */
    private static final int[] soundDurations = new int[] { 200, 1400, 3000, 1000, 4000 };
    private long soundUntil;
    /**
     * Game time at which the current flyover leg ends. fromIndex and toIndex are the leg's start
     * and end points.
     */
    private long roundTimer;
    private int fromIndex;
    private int toIndex;
    private float progress;
    private boolean waiting = false;
    private Vector3D savedPos = new Vector3D();
    private Vector3D savedVel = new Vector3D();

    /**
     * Builds the canvas in full-screen mode with its 2D buffer and 3D context. Images, textures
     * and sounds wait for start.
     */
    public GolfCanvas(MinigolfMIDlet midlet) {
        super(false);
        new Vector3D();
        this.aimVector = new Vector3D();
        this.introEyeStart = new Vector3D();
        this.introTargetStart = new Vector3D();
        this.introEye = new Vector3D();
        this.introForward = new Vector3D();
        this.introTarget = new Vector3D();
        this.introFrom = new Vector3D();
        this.overviewEye = new Vector3D();
        this.overviewTarget = new Vector3D();
        // Starting ball position, replaced by the tee position when a hole is loaded.
        this.ballX = 50;
        this.ballY = 150;
        this.ballZ = 200;
        this.ballPos = new Vector3D();
        this.ballPrevPos = new Vector3D();
        this.ballRespawn = new Vector3D();

        this.midlet = midlet;
        this.running = false;
        // Full-screen mode is set before reading the graphics and size, so canvasBuffer is created
        // at the full-screen dimensions.
        this.setFullScreenMode(true);
        this.screenGraphics = this.getGraphics();
        this.renderer = new Graphics3D();
        this.canvasBuffer = new SoftBuffer(this.screenGraphics, this.getWidth(), this.getHeight());

        // Proportional, bold, medium-size font (Font constants 64, 1 and 0).
        font = Font.getFont(64, 1, 0);
        this.orientation = 0;
        this.characterOffset.setIdentity();
    }

    /**
     * Loads the HUD images, textures, figures and camera, then the sounds, and applies the stored
     * volume. A second call while running does nothing.
     */
    public final void start() {
        if (this.running) {
            return;
        }
        initResources();
        loadSounds();
        setVolume(this.soundLevel);
        this.running = true;
    }

    /**
     * Stops and closes every sound player, drops the HUD images, and disposes the textures and
     * figures so start can load them again.
     */
    public final void stop() {
        if (!this.running) {
            return;
        }
        this.running = false;
        for (int i = 0; i < this.sounds.length; ++i) {
            // Stopping a player may throw; the error is ignored so deallocate and close still run.
            try {
                this.sounds[i].stop();
            }
            catch (Exception ex) {}
            this.sounds[i].deallocate();
            this.sounds[i].close();
        }
        this.barImage = null;
        this.shootFill = null;
        this.iconShots = null;
        this.trophyImage = null;
        this.skyImage = null;
        this.sunImage = null;
        this.cloudImage = null;
        this.cityImage = null;
        this.labelPower = null;
        this.labelAccuracy = null;
        // aimlineTexture is the last texture loadTextures assigns, so a non-null value marks the
        // whole set as loaded.
        if (this.aimlineTexture != null) {
            this.ballTexture.dispose();
            this.ballTexture = null;
            this.treeTexture.dispose();
            this.treeTexture = null;
            this.holeTexture.dispose();
            this.holeTexture = null;
            this.holeVertTexture.dispose();
            this.holeVertTexture = null;
            this.tilesTexture.dispose();
            this.tilesTexture = null;
            this.grassTexture.dispose();
            this.grassTexture = null;
            this.mushroomTexture.dispose();
            this.mushroomTexture = null;
            this.flowerTexture.dispose();
            this.flowerTexture = null;
            this.fenceTexture.dispose();
            this.fenceTexture = null;
            this.aimlineTexture.dispose();
            this.aimlineTexture = null;
        }
        for (int i = 0; i < 2; ++i) {
            if (this.figures[i] != null) {
                this.figures[i].dispose();
                this.figures[i] = null;
            }
            if (this.actionTables[i] != null) {
                this.actionTables[i].dispose();
                this.actionTables[i] = null;
            }
        }
        // Asks the VM to collect the released images and textures.
        System.gc();
    }

    /**
     * One frame: input, a fixed-step catch-up of the simulation, drawing, then a sleep that holds
     * about 16 ms per frame.
     */
    public final void tick() {
        // In the menu states 10, 11, 12 and 15 the Hud handles input, so key polling and
        // updateState are skipped.
        if (this.state != 10 && this.state != 12 && this.state != 11 && this.state != 15) {
            GolfCanvas.selectPressed = false;
            this.readKeys();
            this.updateState();
        }
        // Reading the key states clears GameCanvas's latched presses, so presses made in a menu
        // state do not carry over.
        this.getKeyStates();
        // While paused, no simulation or drawing runs; onResume clears the flag.
        if (this.paused) {
            return;
        }
        // Waiting for the remote players' scores for this hole.
        if (this.state == 13) {
            if (this.link == null) {
                if (this.holeNumber == 18) {
                    this.showResult();
                }
                else {
                    this.showLeaderboard();
                }
            }
            // Message layout: one leading int, then one score per remote player, in players order
            // after the locals. Each score is stored for the current hole and that player's total
            // is recalculated.
            if (this.link.hasMessage()) {
                this.link.readInt();
                for (int i = 0; i < this.remoteCount; ++i) {
                    final int state2 = this.link.readInt();
                    this.players[i + this.localCount].holeScores[this.holeNumber - 1] = state2;
                    recalcTotal(this.players[i + this.localCount]);
                }
                if (this.holeNumber == 18) {
                    this.showResult();
                }
                else {
                    this.showLeaderboard();
                }
            }
        }
        this.nowMillis = System.currentTimeMillis();
        // After a gap longer than 500 ms, such as a pause, the backlog is dropped rather than
        // simulated.
        if (this.nowMillis - this.lastTickTime > 500L) {
            this.lastTickTime = this.nowMillis;
        }
        // fixed 50 ms steps, then one step for the remainder
        this.dt = 0.05f;
        // Example: lastTickTime 1000 and nowMillis 1130. Steps run at 1000 and 1050, leaving
        // lastTickTime at 1100, then one 30 ms step runs with dt 0.03. updateGame advances
        // lastTickTime itself, which is what ends this loop.
        while (this.lastTickTime + 50L < this.nowMillis) {
            this.updateGame(50L);
        }
        this.dt = (this.nowMillis - this.lastTickTime) / 1000.0f;
        this.updateGame(this.nowMillis - this.lastTickTime);
        this.render();
        // The frame deadline is measured after drawing, so a slow frame does not also sleep.
        this.nowMillis = System.currentTimeMillis();
        if (this.nowMillis < this.nextFrameTime) {
            try {
                Thread.sleep(this.nextFrameTime - this.nowMillis);
            }
            catch (InterruptedException ex) {}
        }
        this.nextFrameTime = this.nowMillis + 16L;
    }

    /**
     * Copies the key states into keyStates. A new press of the fire bit (0x100) or the game-A bit
     * (0x200) becomes a one-shot selectPressed.
     */
    public final void readKeys() {
        GolfCanvas.keyStates = this.getKeyStates();
        if ((GolfCanvas.keyStates & 0x100) != 0x0) {
            if (!this.leftHeld) {
                GolfCanvas.selectPressed = true;
            }
            this.leftHeld = true;
        }
        else {
            this.leftHeld = false;
        }
        if ((GolfCanvas.keyStates & 0x200) != 0x0) {
            if (!GolfCanvas.rightHeld) {
                GolfCanvas.selectPressed = true;
            }
            GolfCanvas.rightHeld = true;
        }
        else {
            GolfCanvas.rightHeld = false;
        }
    }

    /**
     * Handles per-state key actions outside the fixed-step loop: the view toggle, back to menu,
     * skipping messages, and the menu-toggle key.
     */
    private void updateState() {
        switch (this.state) {
            case 1: {
                // The reset key switches between the overview and behind-ball cameras. It starts
                // the matching intro, but clearing transitioning skips the 300 ms blend.
                if (GolfCanvas.resetPressed) {
                    this.overheadView = !this.overheadView;
                    this.startCameraIntro();
                    this.transitioning = false;
                    GolfCanvas.resetPressed = false;
                }
                // falls through to the back-key check
            }
            // Back pauses the game and returns to the main menu. The flag is cleared first so it
            // acts once.
            default: {
                if (GolfCanvas.backPressed) {
                    GolfCanvas.backPressed = false;
                    this.paused = true;
                    this.midlet.resetToMenu();
                }
                break;
            }
            // Select during the out-of-bounds message jumps to the exit phase with the last
            // letter's end set to 0. The next updateLabelAnim then finishes at once, counts the
            // penalty stroke and resets the ball.
            case 7: {
                if (consumeSelect()) {
                    this.animPhase = 3;
                    this.animEnd[this.textLabels.length - 1] = 0L;
                }
                break;
            }
            // Menu states; the Hud handles them.
            case 10:
            case 11:
            case 12: {
                break;
            }
            // On the final result, both back and select go to the leaderboard; select also clears
            // the Hud first.
            case 14: {
                if (GolfCanvas.backPressed) {
                    GolfCanvas.backPressed = false;
                    this.showLeaderboard();
                    break;
                }
                if (consumeSelect()) {
                    this.hud.clear();
                    this.showLeaderboard();
                }
                break;
            }
        }
        // Bit 0x800 (game C) flips menuToggle once per press. The aiming branch of updateGame
        // clears it when the shot starts.
        if ((GolfCanvas.keyStates & 0x800) != 0x0) {
            if (!this.menuHeld) {
                this.menuHeld = true;
                if (this.menuToggle) {
                    this.menuToggle = false;
                }
                else {
                    this.menuToggle = true;
                }
            }
        }
        else {
            this.menuHeld = false;
        }
    }

    /**
     * Clears every latched key flag, so a press that opened or closed a screen does nothing more.
     */
    public final void resetInput() {
        this.menuHeld = false;
        this.leftHeld = false;
        GolfCanvas.backPressed = false;
        GolfCanvas.menuKeyPressed = false;
        GolfCanvas.selectPressed = false;
        GolfCanvas.resetPressed = false;
    }

    /**
     * One simulation step of n ms: input, camera, the state's action, label animation, then the
     * clocks. The clocks advance by n even while the camera is blending.
     */
    private void updateGame(final long n) {
        this.readKeys();
        this.updateCamera();
        // During a camera blend the step only advances time, so no aim or ball update runs until
        // the blend ends.
        if (this.transitioning) {
            this.lastTickTime += n;
            this.gameTime += n;
            return;
        }
        switch (this.state) {
            case 1: {
                // Aim and view keys, read through the orientation-dependent masks.
                final boolean b = (GolfCanvas.keyStates & this.aimLeftMask) != 0x0;
                final boolean b2 = (GolfCanvas.keyStates & this.aimRightMask) != 0x0;
                final boolean b3 = (GolfCanvas.keyStates & this.viewLowerMask) != 0x0;
                final boolean b4 = (GolfCanvas.keyStates & this.viewRaiseMask) != 0x0;
                if (!b && !b2) {
                    this.powerRamp = 40;
                    GolfCanvas.powerRampStart = 0L;
                }
                else {
                    // turning speeds up while an aim key is held
                    if (GolfCanvas.powerRampStart == 0L) {
                        // Example with 0.05 s steps: for the first 100 ms the aim turns 2 units a
                        // step (40 × 0.05). The rate then climbs by 40 each step and reaches 2000,
                        // or 100 units a step, after 49 more steps.
                        GolfCanvas.powerRampStart = this.gameTime + 100L;
                    }
                    if (GolfCanvas.powerRampStart < this.gameTime && this.powerRamp < 2000) {
                        this.powerRamp += 40;
                        this.powerRamp = Math.min(this.powerRamp, 2000);
                    }
                }
                // The overview camera is fixed. The behind-ball camera follows viewHeight, which
                // is clamped to 0..1.
                if (this.overheadView) {
                    this.ballCamera.setPosition(this.overviewEye);
                    this.ballCamera.aimAt(this.overviewTarget);
                }
                else {
                    if (b3) {
                        this.viewHeight = (float)(this.viewHeight - 1.0 * this.dt);
                        if (this.viewHeight < 0.0f) {
                            this.viewHeight = 0.0f;
                        }
                    }
                    else if (b4) {
                        this.viewHeight = (float)(this.viewHeight + 1.0 * this.dt);
                        if (this.viewHeight > 1.0f) {
                            this.viewHeight = 1.0f;
                        }
                    }
                    this.ballCamera.interpolate(this.viewHeight);
                }
                // The (int) cast drops fractional turns, so a short remainder step, such as 40 ×
                // 0.01 = 0.4, does not turn at all.
                if (b) {
                    this.aimAngle -= (int)(this.powerRamp * this.dt);
                }
                if (b2) {
                    this.aimAngle += (int)(this.powerRamp * this.dt);
                }
                // Rotates the start direction by how far the player has turned. Right after
                // prepareShot, aimAngle equals aimBase, so the rotation is 0.
                final AffineTrans trans = new AffineTrans();
                trans.setIdentity();
                trans.rotationY((int)(this.aimBase - this.aimAngle));
                final Vector3D transform = trans.transform(this.aimVector);
                this.aimDirX = transform.x;
                this.aimDirZ = transform.z;
                // The behind-ball camera orbits the ball by the same angle.
                if (!this.overheadView) {
                    this.ballCamera.rotateAround((int)(this.aimBase - this.aimAngle), this.ballPos);
                }
                // Select ends aiming and starts the power meter.
                if (consumeSelect()) {
                    this.menuToggle = false;
                    this.state = 2;
                }
                break;
            }
            // Power rises 50 per second. From 0 it reaches the 250 cap in 5 s and then falls in
            // state 3. Select fixes the power and starts the accuracy marker at −50.
            case 2: {
                if (consumeSelect()) {
                    this.state = 4;
                    this.swingOffset = -50.0f;
                }
                this.powerPull += this.dt * 50.0f;
                if (this.powerPull > 250.0f) {
                    this.powerPull = 250.0f;
                    this.state = 3;
                }
                break;
            }
            case 3: {
                if (consumeSelect()) {
                    this.state = 4;
                    this.swingOffset = -50.0f;
                }
                // If the player waits until the power drains, the shot still goes with power 5.
                this.powerPull -= this.dt * 50.0f;
                if (this.powerPull <= 0.0f) {
                    this.powerPull = 5.0f;
                    this.state = 4;
                    this.swingOffset = -50.0f;
                }
                break;
            }
            // The accuracy marker moves 50 per second from −50 to 50, taking 2 s. Select, or
            // reaching the end, launches with the marker's value.
            case 4: {
                if (consumeSelect()) {
                    this.launchBall();
                }
                this.swingOffset += this.dt * 50.0f;
                if (this.swingOffset > 50.0f) {
                    this.swingOffset = 50.0f;
                    this.launchBall();
                }
                break;
            }
            case 5: {
                // The swing animation advances 3,000,000 frame units per second, 150,000 per 0.05
                // s step. renderGroup compares it with the animation length to release the ball.
                this.postureFrame = (int)(this.postureFrame + 3.0E6f * this.dt * 1.0f);
                break;
            }
            // The ball keeps rolling during the out-of-bounds message.
            case 6:
            case 7: {
                this.moveBall(n);
                break;
            }
            case 8: {
                // The hole result shows for 2 s or until select.
                if (this.gameTime > this.stateDeadline || consumeSelect()) {
                    this.showScorecard();
                }
                break;
            }
            case 9: {
                // Select skips the flyover.
                if (consumeSelect()) {
                    this.prepareShot();
                }
                break;
            }
            default: {
                break;
            }
        }
        // The label animation runs in any state once showMessage starts it.
        if (this.animPhase != 0) {
            this.updateLabelAnim();
        }
        this.lastTickTime += n;
        this.gameTime += n;
    }

    /**
     * Moves showMessage labels through drop-in, hold and fall-out. After the fall-out it applies
     * the out-of-bounds penalty.
     */
    private void updateLabelAnim() {
        switch (this.animPhase) {
            case 1: {
                for (int i = 0; i < this.textLabels.length; ++i) {
                    // y = (1 − r²) · labelCenterY, where r = time left / animDuration. Before a
                    // label's start r exceeds 1, so the label sits above the screen. Example: a
                    // 300 ms drop with 150 ms left gives r = 0.5 and y = 0.75 · labelCenterY.
                    if (this.gameTime < this.animEnd[i]) {
                        this.labelY[i] = (int)((1.0f - (this.animEnd[i] - this.gameTime) / this.animDuration * (this.animEnd[i] - this.gameTime) / this.animDuration) * this.labelCenterY);
                    }
                }
                // Once the last label lands, animDuration is reused to hold the end time of a 1.5
                // s hold.
                if (this.gameTime >= this.animEnd[this.textLabels.length - 1]) {
                    this.animDuration = this.gameTime + 1500L;
                    this.animPhase = 2;
                    return;
                }
                break;
            }
            case 2: {
                if (this.gameTime > this.animDuration) {
                    this.animPhase = 3;
                    // Fall-out timing: each label starts 50 ms after the one before and falls for
                    // 500 ms.
                    for (int j = 0; j < this.textLabels.length; ++j) {
                        this.animStart[j] = this.gameTime + j * 50;
                        this.animEnd[j] = this.animStart[j] + 500L;
                    }
                    this.animDuration = (float)this.animEnd[0] - this.animStart[0];
                    return;
                }
                break;
            }
            case 3: {
                for (int k = 0; k < this.textLabels.length; ++k) {
                    if (this.gameTime >= this.animStart[k] && this.gameTime <= this.animEnd[k]) {
                        // s = (gameTime − end) / animDuration runs from −1 to 0. y therefore goes
                        // from labelCenterY at the start to the bottom edge at the end, fast at
                        // first and easing in.
                        this.labelY[k] = this.labelCenterY + (int)((1.0f - (this.gameTime - this.animEnd[k]) / this.animDuration * (this.gameTime - this.animEnd[k]) / this.animDuration) * (this.canvasBuffer.height - this.labelCenterY));
                    }
                }
                // After the last label leaves, the out-of-bounds shot counts one stroke. On the
                // 7th stroke the hole ends with that score; otherwise the ball goes back to the
                // tee.
                if (this.gameTime > this.animEnd[this.textLabels.length - 1]) {
                    this.animPhase = 0;
                    ++this.strokes;
                    final boolean textStyles = MinigolfMIDlet.textStyles;
                    this.strokeLabel = new RotatedImage(ImageUtil.drawTextImage(String.valueOf(this.strokes), GolfCanvas.font, 16773632, 0, textStyles ? 1 : 0));
                    if (this.strokes == 7 && !this.resetting) {
                        this.players[this.currentPlayer].holeScores[this.holeNumber - 1] = this.strokes;
                        recalcTotal(this.players[this.currentPlayer]);
                        this.showScorecard();
                        return;
                    }
                    // Clears latched keys and a pending select, so the key that skipped the
                    // message does not also start the next shot.
                    this.getKeyStates();
                    GolfCanvas.selectPressed = false;
                    this.resetBall();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Applies the accuracy error to the heading, turns power into velocity, and starts the swing
     * state.
     */
    private void launchBall() {
        // The marker is taken as degrees: 50 becomes 50 / 360 · 4096 ≈ 569 angle units, and 0
        // leaves the heading unchanged. The result is wrapped into 0..4096.
        this.aimAngle += this.swingOffset / 360.0f * 4096.0f;
        this.aimAngle %= 4096.0f;
        while (this.aimAngle < 0.0f) {
            this.aimAngle += 4096.0f;
        }
        // Util3D.cos and sin return values scaled by 4096, so dividing by 4096 leaves a speed
        // equal to powerPull. Example: heading 0 and power 100 give ballVx 100 and ballVz 0.
        this.ballVx = Util3D.cos((int)this.aimAngle) * this.powerPull / 4096.0f;
        this.ballVz = Util3D.sin((int)this.aimAngle) * this.powerPull / 4096.0f;
        this.state = 5;
        // In the behind-ball view the camera's current direction is passed as its target.
        // prepareShot removes it again through clearCameraTarget.
        if (!this.overheadView) {
            this.cameraTarget.set(this.ballCamera.direction);
            this.ballCamera.setTarget(this.cameraTarget);
        }
        // Starts the swing animation from its first frame.
        this.postureId = 0;
        this.postureFrame = 0;
    }

    /**
     * Advances the rolling ball one step: friction, stop test, integration, slope pull, edge and
     * wall collisions, height from the section plane, cup capture and tunnel transfer. A rest on
     * flat ground ends the shot through prepareShot.
     */
    private void moveBall(final long n) {
        if (this.tunnelPauseActive) {
            GolfCanvas.tunnelPauseTime += n;
            if (GolfCanvas.tunnelPauseTime < 1000L) {
                return;
            }
            this.tunnelPauseActive = false;
        }
        // Friction multiplies the speed by 1 − 0.35 · dt: 0.9825 per 0.05 s step, about 0.70 per
        // second.
        final float n2 = 1.0f - 0.35f * this.dt;
        this.ballVx *= n2;
        this.ballVz *= n2;
        // Squared speed after friction but before this step's slope pull. It drives the stop test,
        // the bounce speeds and the cup test.
        final float n3 = this.ballVx * this.ballVx + this.ballVz * this.ballVz;
        // The ball stops only on a flat section (a normal with zero x and z) at speed 5.5 or less,
        // since 5.5² = 30.25. On a slope it keeps rolling.
        if (this.ballSection != null && this.ballSection.normal[0] == 0.0f && this.ballSection.normal[2] == 0.0f && n3 <= 30.25f) {
            this.ballVx = 0.0f;
            this.ballVz = 0.0f;
            // Outside the out-of-bounds and aim states, a stop ends the shot: the next shot is set
            // up and the stroke count rises.
            if (this.state != 7 && this.state != 1) {
                this.prepareShot();
                this.ballIdle = false;
                ++this.strokes;
                this.strokeLabel = new RotatedImage(ImageUtil.drawTextImage(String.valueOf(this.strokes), GolfCanvas.font, 16773632, 0, 1));
            }
            // Seven strokes end the hole with a score of 7, except during resetBall.
            if (this.strokes == 7 && !this.resetting) {
                this.players[this.currentPlayer].holeScores[this.holeNumber - 1] = this.strokes;
                recalcTotal(this.players[this.currentPlayer]);
                this.showScorecard();
            }
            return;
        }
        // Example: vx 100 and dt 0.05 move the ball 2.5 · 0.05 · 100 = 12.5 units in x.
        this.ballPrevPos.set(this.ballPos);
        if (this.ballSection != null) {
            // scaleX and scaleZ scale the horizontal step on a tilted section. On a flat section
            // they are presumably 1.
            this.ballX += 2.5f * this.dt * this.ballVx * this.ballSection.scaleX;
            this.ballZ += 2.5f * this.dt * this.ballVz * this.ballSection.scaleZ;
        }
        else {
            this.ballX += 2.5f * this.dt * this.ballVx;
            this.ballZ += 2.5f * this.dt * this.ballVz;
        }
        this.ballPos.set((int)this.ballX, (int)this.ballY, (int)this.ballZ);
        // The section must be current before its normal is used for the slope pull.
        this.updateSection();
        // The slope pulls the ball along the horizontal part of the section normal, at 100 per
        // second per unit of normal.
        this.ballVx += this.dt * 100.0f * this.ballSection.normal[0];
        this.ballVz += this.dt * 100.0f * this.ballSection.normal[2];
        this.slope = ((float)this.ballPos.z - this.ballPrevPos.z) / (this.ballPos.x - this.ballPrevPos.x);
        this.slopeIntercept = this.ballPrevPos.z - this.slope * this.ballPrevPos.x;
        // The direction is taken after the slope pull, so the collision tests see the new heading.
        this.ballVelocity.x = (int)(this.ballVx * 4096.0f);
        this.ballVelocity.y = 0;
        this.ballVelocity.z = (int)(this.ballVz * 4096.0f);
        this.ballVelocity.unit();
        // halve the step until the ball no longer crosses a blocking edge
        while (this.ballSection.intersect(this.ballPrevPos, this.ballPos, this.slope, this.slopeIntercept, this.collisionPoint, this.collisionIndex) && this.ballSection.pickNormals[this.collisionIndex[0]] != null && this.ballSection.pickNormals[this.collisionIndex[0]].innerProduct(this.ballVelocity) <= 0) {
            // Midpoint of the step. y is set to 0 here and recomputed from the plane at the end of
            // moveBall.
            this.ballX = (this.ballPos.x + this.ballPrevPos.x) / 2.0f;
            this.ballZ = (this.ballPos.z + this.ballPrevPos.z) / 2.0f;
            this.ballPos.set((int)this.ballX, 0, (int)this.ballZ);
            // Once the step is under 2 units on both axes, the ball stays at its previous position
            // and the loop ends.
            if (Math.abs(this.ballPos.x - this.ballPrevPos.x) < 2 && Math.abs(this.ballPos.z - this.ballPrevPos.z) < 2) {
                this.ballPos.set(this.ballPrevPos);
                this.ballX = this.ballPos.x;
                this.ballZ = this.ballPos.z;
                this.updateSection();
                break;
            }
            this.slope = ((float)this.ballPos.z - this.ballPrevPos.z) / (this.ballPos.x - this.ballPrevPos.x);
            this.slopeIntercept = this.ballPrevPos.z - this.slope * this.ballPrevPos.x;
            this.updateSection();
        }
        // Obstacle walls use the same halving. The loop ends when no wall is crossed (hitEdge < 0)
        // or when the crossed wall's normal points along the motion (inner product > 0).
        if (this.ballGroup != null && this.ballGroup.obstacles != null) {
            for (int i = 0; i < this.ballGroup.obstacles.length; ++i) {
                int hitEdge;
                while ((hitEdge = this.ballGroup.obstacles[i].sweepWall(this.ballPrevPos, this.ballPos, this.collisionPoint)) < 0 || this.ballGroup.obstacles[i].normals[hitEdge].innerProduct(this.ballVelocity) <= 0) {
                    if (hitEdge < 0) {
                        break;
                    }
                    this.ballX = (this.ballPos.x + this.ballPrevPos.x) / 2.0f;
                    this.ballZ = (this.ballPos.z + this.ballPrevPos.z) / 2.0f;
                    this.ballPos.set((int)this.ballX, 0, (int)this.ballZ);
                    if (Math.abs(this.ballPos.x - this.ballPrevPos.x) < 2 && Math.abs(this.ballPos.z - this.ballPrevPos.z) < 2) {
                        this.ballPos.set(this.ballPrevPos);
                        this.ballX = this.ballPos.x;
                        this.ballZ = this.ballPos.z;
                        this.updateSection();
                        break;
                    }
                    this.updateSection();
                }
            }
        }
        if (this.ballGroup != null && this.ballGroup.obstacles != null) {
            for (int j = 0; j < this.ballGroup.obstacles.length; ++j) {
                final int hitEdge2;
                // An obstacle touching the final position bounces the ball with 70% of its
                // pre-step speed.
                if ((hitEdge2 = this.ballGroup.obstacles[j].hitWall(this.ballPos, this.ballVelocity, this.collisionPoint)) >= 0) {
                    this.bounceBall(this.collisionPoint, this.ballGroup.obstacles[j].normals[hitEdge2], this.ballVelocity, 0.7f * (float)Math.sqrt(n3));
                }
            }
        }
        // Every section of every group is checked for a pick edge at the ball. ballSection serves
        // as the loop variable; the section saved here is restored below if no section contains
        // the ball.
        final Section ballSection = this.ballSection;
        for (int k = 0; k < this.hole.groups.length; ++k) {
            for (int l = 0; l < this.hole.groups[k].sectionCount; ++l) {
                this.ballSection = this.hole.groups[k].sections[l];
                final int hitEdge3;
                if ((hitEdge3 = this.ballSection.pickIndex(this.ballPos)) >= 0 && this.ballSection.pickNormals[hitEdge3] != null && this.ballSection.pickNormals[hitEdge3].innerProduct(this.ballVelocity) < 0) {
                    // The ball goes back to its previous x and z, and the velocity is mirrored as
                    // r = v − 2(v·n)n in 4096 fixed point. Example: v = (4096, 0, 0) and n =
                    // (−4096, 0, 0) give v·n = −4096, so r = (−4096, 0, 0), straight back. The
                    // speed becomes 70% of the pre-step speed.
                    this.ballX = this.ballPrevPos.x;
                    this.ballZ = this.ballPrevPos.z;
                    this.collisionPoint.x = (int)this.ballX;
                    this.collisionPoint.z = (int)this.ballZ;
                    this.tmpVelocity.set((int)(this.ballVx * 4096.0f), 0, (int)(this.ballVz * 4096.0f));
                    this.tmpVelocity.unit();
                    final int n4 = Vector3D.innerProduct(this.tmpVelocity, this.ballSection.pickNormals[hitEdge3]) >> 12;
                    this.tmpBounce.set(this.ballSection.pickNormals[hitEdge3].x * n4 >> 12, this.ballSection.pickNormals[hitEdge3].y * n4 >> 12, this.ballSection.pickNormals[hitEdge3].z * n4 >> 12);
                    this.tmpReflect.set(this.tmpVelocity.x - 2 * this.tmpBounce.x, 0, this.tmpVelocity.z - 2 * this.tmpBounce.z);
                    this.tmpReflect.unit();
                    this.ballVelocity.set(this.tmpReflect);
                    final float n6 = 0.7f * (float)Math.sqrt(n3);
                    this.ballVx = this.tmpReflect.x * n6 / 4096.0f;
                    this.ballVz = this.tmpReflect.z * n6 / 4096.0f;
                    this.playSound(0);
                }
            }
        }
        if (!this.updateSection()) {
            this.ballSection = ballSection;
        }
        // Height from the plane nx·x + ny·y + nz·z + planeOffset = 0, solved for y and then raised
        // 4 units.
        this.ballY = -(this.ballSection.normal[0] * this.ballX + this.ballSection.normal[2] * this.ballZ + this.ballSection.planeOffset) / this.ballSection.normal[1];
        this.ballY += 4.0f;
        this.ballPos.set((int)this.ballX, (int)this.ballY, (int)this.ballZ);
        float n7;
        // The cup captures the ball within 10 units (squared distance under 100). Below a speed of
        // about 44.7 (squared 2000) the hole ends; faster balls are pulled toward the cup.
        if (this.ballGroup.cup != null && (n7 = (this.ballGroup.cup.x - this.ballPos.x) * (this.ballGroup.cup.x - this.ballPos.x) + (this.ballGroup.cup.z - this.ballPos.z) * (this.ballGroup.cup.z - this.ballPos.z)) < 100.0f) {
            if (n3 < 2000.0f) {
                this.showHoleResult();
            }
            else {
                this.pullTowardCup(n7, n3);
            }
        }
        // A section with coords has a tunnel-mouth quad. The sign test on each edge's cross
        // product is positive for all four edges only when the ball lies inside a quad whose
        // corners run in the winding this test expects.
        if (this.ballSection.coords != null) {
            boolean b = true;
            for (int n8 = 0; n8 < 4; ++n8) {
                final int n9 = (n8 + 1) % 4;
                b = (b && this.ballSection.coords[n9 * 3 + 0] * this.ballPos.z - this.ballSection.coords[n9 * 3 + 2] * this.ballPos.x - this.ballSection.coords[n8 * 3 + 0] * this.ballPos.z + this.ballSection.coords[n8 * 3 + 2] * this.ballPos.x + this.ballSection.coords[n8 * 3 + 0] * this.ballSection.coords[n9 * 3 + 2] - this.ballSection.coords[n8 * 3 + 2] * this.ballSection.coords[n9 * 3 + 0] > 0);
            }
            // A slow ball inside the mouth jumps to the exit. Each exit coordinate replaces the
            // current one only when its exitPosValid flag is set, the speed comes from exitSpeed,
            // and the ball is held for 1 s.
            if (b && n3 < 2000.0f) {
                this.tunnelPauseActive = true;
                GolfCanvas.tunnelPauseTime = 0L;
                if (this.ballSection.exitPosValid[0]) {
                    this.ballX = this.ballSection.exitPos[0];
                }
                if (this.ballSection.exitPosValid[1]) {
                    this.ballY = this.ballSection.exitPos[1];
                }
                if (this.ballSection.exitPosValid[2]) {
                    this.ballZ = this.ballSection.exitPos[2];
                }
                this.ballPos.set((int)this.ballX, (int)this.ballY, (int)this.ballZ);
                // The previous position moves too, so the next sweep does not span the jump.
                this.ballPrevPos.set(this.ballPos);
                this.ballVx = this.ballSection.exitSpeed[0];
                this.ballVz = this.ballSection.exitSpeed[1];
                this.updateSection();
            }
        }
    }

    /**
     * n is the squared distance to the cup and n2 the squared speed before the step.
     */
    private void pullTowardCup(final float n, final float n2) {
        final float n3 = (float)Math.sqrt(n);
        final float n4 = (this.ballGroup.cup.x - this.ballPos.x) / n3;
        final float n5 = (this.ballGroup.cup.z - this.ballPos.z) / n3;
        // 0.866 is cos 30°. The pull toward the cup applies only when the ball is heading more
        // than 30° away from it. ballVelocity is in 4096 fixed point, so cos 30° is scaled too.
        if (this.ballVelocity.x * n4 + this.ballVelocity.z * n5 < 0.866f * 4096.0f) {
            float n6;
            if (n < 36.0f) {
                n6 = 36.0f;
            }
            else {
                n6 = n;
            }
            final float n7 = n2;
            // The pull is 30000 / d² per second, with d² floored at 36 (6 units). Example: d² = 64
            // at dt 0.05 adds about 23.4 toward the cup.
            this.ballVx += n4 * 30000.0f * (1.0f / n6) * this.dt;
            this.ballVz += n5 * 30000.0f * (1.0f / n6) * this.dt;
            // the pull never makes the ball faster than before
            final float n8 = this.ballVx * this.ballVx + this.ballVz * this.ballVz;
            // If the ball is now faster, both components are scaled by sqrt(n7 / n8), which
            // restores the earlier squared speed.
            if (n8 > n7) {
                final float sqrt = (float)Math.sqrt(n7 / n8);
                this.ballVx *= sqrt;
                this.ballVz *= sqrt;
            }
        }
    }

    /**
     * Reflects the direction vector3D3 off the wall normal vector3D2 and moves the ball off the
     * contact point. Both vectors are in 4096 fixed point, so their inner product carries 4096²
     * and is shifted down 12 bits before scaling the normal. The new speed is 0.8 · n; moveBall
     * passes 0.7 · speed, so a wall hit leaves 56%. The ball is placed 5.6 units (4 · 1.4) out
     * along the normal, and y is unchanged.
     */
    private void bounceBall(final Vector3D vector3D, final Vector3D vector3D2, final Vector3D vector3D3, final float n) {
        final int innerProduct = Vector3D.innerProduct(vector3D3, vector3D2);
        final Vector3D vector3D4 = new Vector3D(vector3D2.x * (innerProduct >> 12) >> 12, vector3D2.y * (innerProduct >> 12) >> 12, vector3D2.z * (innerProduct >> 12) >> 12);
        final Vector3D vector3D5 = new Vector3D(vector3D3.x - 2 * vector3D4.x, 0, vector3D3.z - 2 * vector3D4.z);
        vector3D5.unit();
        this.ballVx = 0.8f * (vector3D5.x * n) / 4096.0f;
        this.ballVz = 0.8f * (vector3D5.z * n) / 4096.0f;
        this.ballX = vector3D.x + vector3D2.x * 4 * 1.4f / 4096.0f;
        this.ballZ = vector3D.z + vector3D2.z * 4 * 1.4f / 4096.0f;
        this.ballPos.set((int)this.ballX, (int)this.ballY, (int)this.ballZ);
        this.playSound(0);
    }

    /**
     * Finds the group and section containing ballPos and returns whether one was found; if none is
     * found, ballGroup and ballSection keep their old values. Groups are scanned from last to
     * first and the break leaves only the inner loop. A match at a lower group index therefore
     * replaces an earlier one, so the lowest-index group wins, and within it the first section.
     */
    private boolean updateSection() {
        boolean b = false;
        for (int i = this.hole.groups.length - 1; i >= 0; --i) {
            for (int j = 0; j < this.hole.groups[i].sectionCount; ++j) {
                if (this.hole.groups[i].sections[j].contains(this.ballPos)) {
                    this.ballGroup = this.hole.groups[i];
                    this.ballSection = this.hole.groups[i].sections[j];
                    b = true;
                    break;
                }
            }
        }
        // Tee sections end the play area. Out of bounds is reported only when the ball was not
        // already colliding and no other section lies within 4 units on either axis, which stops a
        // ball skimming a seam from being penalised.
        if (this.ballSection.isTee) {
            if (!this.prevCollided && this.state != 7) {
                // out of bounds only if no neighbouring point lies in another section
                boolean b2 = true;
                // Probes 4 units either way on x and on z. findSectionAt returns the first
                // containing section in group order.
                final Vector3D set = new Vector3D();
                set.set(this.ballPos);
                set.x += 4;
                final Section sectionAt = this.findSectionAt(null, set);
                if (sectionAt != null && sectionAt != this.ballSection) {
                    b2 = false;
                }
                set.set(this.ballPos);
                set.x -= 4;
                final Section sectionAt2 = this.findSectionAt(null, set);
                if (sectionAt2 != null && sectionAt2 != this.ballSection) {
                    b2 = false;
                }
                set.set(this.ballPos);
                set.z += 4;
                final Section sectionAt3 = this.findSectionAt(null, set);
                if (sectionAt3 != null && sectionAt3 != this.ballSection) {
                    b2 = false;
                }
                set.set(this.ballPos);
                set.z -= 4;
                final Section sectionAt4 = this.findSectionAt(null, set);
                if (sectionAt4 != null && sectionAt4 != this.ballSection) {
                    b2 = false;
                }
                if (b2) {
                    this.showOutOfBounds();
                }
            }
        }
        else {
            // Leaving the tee area re-arms the out-of-bounds test.
            this.prevCollided = false;
        }
        return b;
    }

    /**
     * Moves the camera for the current step. A running blend takes priority; otherwise the state
     * picks rolling follow, the flyover, or the end of the intro.
     */
    private void updateCamera() {
        if (this.transitioning) {
            // The blend lasts 300 ms of game time; at 150 ms the progress is 0.5.
            this.transitionProgress = (this.gameTime - this.transitionStart) / 300.0f;
            if (this.transitionProgress < 1.0f) {
                this.ballCamera.interpolate(this.transitionProgress);
                return;
            }
            this.ballCamera.interpolate(1.0f);
            this.transitioning = false;
            return;
        }
        switch (this.state) {
            case 6:
            case 7: {
                if (this.overheadView) {
                    return;
                }
                // Fraction along the section: the ball's offset from endMid projected on the
                // section direction, divided by the length. It blends the section's two camera
                // positions and targets.
                final float n = (this.ballSection.dir.x * (this.ballX - this.ballSection.endMid[0]) + this.ballSection.dir.z * (this.ballZ - this.ballSection.endMid[1])) / this.ballSection.length;
                if (this.ballSection.cameraPositions != null) {
                    Camera.lerp(this.cameraPos, this.ballSection.cameraPositions[0], this.ballSection.cameraPositions[1], n);
                    this.ballCamera.setPosition(this.cameraPos);
                    Camera.lerp(this.cameraTarget, this.ballSection.cameraTargets[0], this.ballSection.cameraTargets[1], n);
                }
                break;
            }
            case 9: {
                this.updateFlyover();
                return;
            }
            case 17: {
                // End of the behind-ball intro: the camera takes the near and high poses, and
                // pauseBriefly returns to aiming.
                this.ballCamera.setFromTo(this.introEye, this.introForward);
                this.ballCamera.setEndState(this.introTarget, this.introFrom);
                this.pauseBriefly();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Progress of the current leg runs from 0 to 1 by game time against its duration,
     * flybyTimes[min(from, to)]. Example: leg 0→1 with flybyTimes[0] = 2000 and roundTimer = 2000
     * (loadHole starts gameTime at 0) is at 0.5 when gameTime is 1000.
     */
    private void updateFlyover() {
        final int min = Math.min(this.fromIndex, this.toIndex);
        this.progress = 1.0f - (float)(this.roundTimer - this.gameTime) / this.hole.flybyTimes[min];
        if (this.progress > 1.0f) {
            // Both indices move by their difference, one point along the path. Past the last point
            // the camera settles on the final pose and prepareShot ends the flyover.
            final int n = this.toIndex - this.fromIndex;
            this.fromIndex += n;
            this.toIndex += n;
            if (this.toIndex < 0) {
                this.toIndex = 1;
                this.fromIndex = 0;
            }
            else if (this.toIndex >= this.hole.flybyPoints.length) {
                this.ballCamera.setPosition(this.hole.flybyPoints[this.hole.flybyPoints.length - 1]);
                this.ballCamera.aimAt(this.hole.flybyTargets[this.hole.flybyPoints.length - 1]);
                this.prepareShot();
                return;
            }
            // The next leg blends from the camera's current state to the next point and target.
            this.ballCamera.snapshotState();
            this.ballCamera.setEndState(this.hole.flybyPoints[this.toIndex], this.hole.flybyTargets[this.toIndex]);
            final int min2 = Math.min(this.fromIndex, this.toIndex);
            this.roundTimer = this.gameTime + this.hole.flybyTimes[min2];
            this.progress = 0.0f;
        }
        this.ballCamera.interpolate(this.progress);
    }

    /**
     * Draws a frame: live 3D in the play states, otherwise the cached 3D frame, then the 2D layer.
     * Both 2D paths end with flushGraphics.
     */
    private void render() {
        this.ballCamera.update();
        switch (this.state) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 9:
            case 17: {
                this.renderMillis = System.currentTimeMillis();
                this.drawBackdrop(this.canvasBuffer);
                this.renderScene(this.screenGraphics);
                this.renderMillis = System.currentTimeMillis() - this.renderMillis;
                this.offscreenDirty = true;
                break;
            }
            default: {
                // menus draw over a cached copy of the last 3D frame
                if (this.offscreenDirty) {
                    // The cache is redrawn once per entry into a non-3D state, at canvas size. The
                    // buffer's orientation is copied so the backdrop matches.
                    this.offscreen = new RotatedImage(Image.createImage(this.getWidth(), this.getHeight()));
                    final SoftBuffer buffer = new SoftBuffer(this.offscreen.getGraphics(), this.offscreen.width, this.offscreen.height);
                    buffer.setOrientation(this.canvasBuffer.orientation);
                    this.drawBackdrop(buffer);
                    this.renderScene(this.offscreen.getGraphics());
                    this.offscreenDirty = false;
                }
                this.screenGraphics.drawImage(this.offscreen.getRotatedImage(0), 0, 0, 0);
                break;
            }
        }
        switch (this.state) {
            case 14: {
                this.drawTrophy();
                return;
            }
            default: {
                this.drawPlaying();
                return;
            }
        }
    }

    /**
     * Paints the ground colour, the sky above the horizon, and a panorama of sun, clouds and city
     * that scrolls with the camera heading.
     */
    private void drawBackdrop(final SoftBuffer softBuffer) {
        this.shadowPos.y = 0;
        // Ground point shadowScale units ahead of the camera on y = 0. Its projected row is the
        // horizon.
        final int n = this.ballCamera.direction.x * this.shadowScale / 4096;
        final int n2 = this.ballCamera.direction.z * this.shadowScale / 4096;
        this.shadowPos.x = this.ballCamera.getX() + n;
        this.shadowPos.z = this.ballCamera.getZ() + n2;
        this.projectPoint(this.screenPos, this.shadowPos, this.ballCamera.view);
        this.screenPos = softBuffer.project(this.screenPos[0], this.screenPos[1]);
        softBuffer.setColor(40960);
        // The ground colour fills the screen, then the sky fills everything above the horizon row,
        // with the gradient tiled along the horizon.
        softBuffer.fillRect(0, 0, softBuffer.width, softBuffer.height);
        softBuffer.setColor(8570111);
        softBuffer.fillRect(0, 0, softBuffer.width, this.screenPos[1]);
        for (int i = 0; i < softBuffer.width; i += this.skyImage.width) {
            softBuffer.drawImage(this.skyImage, i, this.screenPos[1] - this.skyImage.height);
        }
        // Camera heading in degrees, from the arc cosine of the horizontal direction. For z > 0 it
        // is mirrored so headings run 0..359.
        int n4 = (int)ImageUtil.arcCosDegrees(n / (float)Math.sqrt(n * n + n2 * n2));
        if (n2 > 0) {
            n4 = 359 - n4;
        }
        // The panorama is 8 screen widths, and n6 is the heading's position on it. Example: width
        // 176 gives 1408, heading 90 gives 352, and the sun at 352 + 1281 = 1633 wraps to 225.
        final int n5 = (int)(softBuffer.width / 0.125f);
        final int n6 = (int)(n4 / 360.0f * n5);
        int n7 = n6 + (int)(n5 * 0.91f);
        if (n7 > n5) {
            n7 -= n5;
        }
        softBuffer.drawImage(this.sunImage, n7 - this.sunImage.width, this.screenPos[1] - this.sunImage.height - 8);
        int n8 = n6 + (int)(n5 * 0.4f);
        if (n8 > n5) {
            n8 -= n5;
        }
        softBuffer.drawImage(this.cloudImage, n8 - this.cloudImage.width, this.screenPos[1] - this.cloudImage.height - 10);
        int n9 = n6 + (int)(n5 * 0.86f);
        if (n9 > n5) {
            n9 -= n5;
        }
        softBuffer.drawImage(this.cloudImage, n9 - this.cloudImage.width, this.screenPos[1] - this.cloudImage.height - 10);
        // City tiles start between −width and 0, shifted by the heading offset, and repeat to the
        // right edge. Example: n6 = 352 with tile width 100 starts at −48.
        int n11 = n6 - this.cityImage.width * (n6 / this.cityImage.width + 1);
        while (n11 < softBuffer.width) {
            softBuffer.drawImage(this.cityImage, n11, this.screenPos[1] - this.cityImage.height);
            n11 += this.cityImage.width;
        }
    }

    /**
     * Draws the 3D scene into graphics: fence, tiles, then the 3×3 scenery cells, whose centre
     * cell is the course itself. The aim dots are placed first so the course pass can draw them.
     */
    private void renderScene(final Graphics graphics) {
        this.updateSightPoints();
        this.renderer.bind(graphics);
        try {
            if (this.hole.fenceCount > 0) {
                this.cameraTrans.set(this.ballCamera.view);
                this.layout.setAffineTrans(this.cameraTrans);
                this.renderer.renderPrimitives(this.fenceTexture, 0, 0, this.layout, this.effect, 67121168, this.hole.fenceCount, this.hole.fenceVerts, GolfCanvas.emptyIndices, this.hole.fenceUv, GolfCanvas.emptyIndices);
                this.renderer.flush();
            }
            // Full billboard basis. Forward is the negated camera direction, the second vector is
            // world up crossed with it, and the third is forward crossed with the second. The
            // three vectors become the transform's columns.
            this.viewForward.set(-this.ballCamera.direction.x, -this.ballCamera.direction.y, -this.ballCamera.direction.z);
            this.viewForward.unit();
            this.viewUp.set(0, 4096, 0);
            this.viewUp.outerProduct(this.viewForward);
            this.viewUp.unit();
            this.viewRight.set(this.viewForward);
            this.viewRight.outerProduct(this.viewUp);
            this.viewRight.unit();
            this.billboardTrans.set(this.viewUp.x, this.viewRight.x, this.viewForward.x, 0, this.viewUp.y, this.viewRight.y, this.viewForward.y, 0, this.viewUp.z, this.viewRight.z, this.viewForward.z, 0);
            // Upright basis for trees: the same horizontal vector, world up as the second column,
            // and a third vector from their cross product, so the quad turns only about y.
            this.viewForward.set(-this.ballCamera.direction.x, -this.ballCamera.direction.y, -this.ballCamera.direction.z);
            this.viewForward.unit();
            this.viewUp.set(0, 4096, 0);
            this.viewUp.outerProduct(this.viewForward);
            this.viewUp.unit();
            this.viewRight.set(0, 4096, 0);
            this.viewForward.set(this.viewUp);
            this.viewForward.outerProduct(this.viewRight);
            this.viewForward.unit();
            this.viewTrans.set(this.viewUp.x, this.viewRight.x, this.viewForward.x, 0, this.viewUp.y, this.viewRight.y, this.viewForward.y, 0, this.viewUp.z, this.viewRight.z, this.viewForward.z, 0);
            this.cameraTrans.set(this.ballCamera.view);
            this.layout.setAffineTrans(this.cameraTrans);
            this.renderer.renderPrimitives(this.tilesTexture, 0, 0, this.layout, this.effect, 67121152, this.hole.tileCount, this.hole.tileVerts, GolfCanvas.emptyIndices, this.hole.tileUv, GolfCanvas.emptyIndices);
            this.renderer.flush();
            GolfCanvas.zoneX = ((this.ballCamera.getX() < this.hole.minX) ? 0 : ((this.ballCamera.getX() > this.hole.maxX) ? 2 : 1));
            GolfCanvas.zoneY = ((this.ballCamera.getZ() < this.hole.minZ) ? 0 : ((this.ballCamera.getZ() > this.hole.maxZ) ? 2 : 1));
            // draw the 3x3 cells back to front as seen from the camera zone
            switch (GolfCanvas.zoneY) {
                // A camera on the low-z side draws rows 2, 1, 0 and one on the high-z side draws
                // 0, 1, 2. Inside the z range the outer rows come first and the course row last.
                case 0: {
                    this.renderFaceGroup(2, GolfCanvas.zoneX);
                    this.renderFaceGroup(1, GolfCanvas.zoneX);
                    this.renderFaceGroup(0, GolfCanvas.zoneX);
                    break;
                }
                case 1: {
                    this.renderFaceGroup(2, GolfCanvas.zoneX);
                    this.renderFaceGroup(0, GolfCanvas.zoneX);
                    this.renderFaceGroup(1, GolfCanvas.zoneX);
                    break;
                }
                case 2: {
                    this.renderFaceGroup(0, GolfCanvas.zoneX);
                    this.renderFaceGroup(1, GolfCanvas.zoneX);
                    this.renderFaceGroup(2, GolfCanvas.zoneX);
                    break;
                }
                default: {
                    break;
                }
            }
            this.renderer.flush();
        }
        catch (Exception ex) {
            // Any exception ends the frame's 3D drawing with a log line, and the finally block
            // still unbinds the graphics.
            System.err.println(ex);
        }
        finally {
            this.renderer.release(graphics);
        }
    }

    /**
     * Perspective projection: view-space x and y are divided by z, scaled by the buffer size less
     * 5, and offset to the canvas centre. Returns whether z is negative; drawBackdrop ignores the
     * result.
     */
    private boolean projectPoint(final int[] array, final Vector3D vector3D, final AffineTrans affineTrans) {
        final int n = this.getWidth() / 2;
        final int n2 = this.getHeight() / 2;
        final Vector3D transform = affineTrans.transform(vector3D);
        array[0] = (int)(transform.x * (this.canvasBuffer.width - 5.0f) / transform.z + n);
        array[1] = (int)(transform.y * (this.canvasBuffer.height - 5.0f) / transform.z + n2);
        return transform.z < 0;
    }

    /**
     * Final-result screen: background fill, bands above and below the centred trophy, the trophy,
     * and the result label.
     */
    private void drawTrophy() {
        this.canvasBuffer.setColor(40960);
        this.canvasBuffer.fillRect(0, 0, this.canvasBuffer.width, this.canvasBuffer.height);
        final int n = this.canvasBuffer.height / 2 - this.trophyImage.height / 2;
        this.canvasBuffer.setColor(14540253);
        this.canvasBuffer.fillRect(0, 0, this.canvasBuffer.width, n + 10);
        this.canvasBuffer.fillRect(0, n + this.trophyImage.height - 10, this.canvasBuffer.width, this.canvasBuffer.height - n + this.trophyImage.height - 10 + 1);
        this.canvasBuffer.setColor(27136);
        this.canvasBuffer.fillRect(0, 0, this.canvasBuffer.width, n + 10 - 1);
        this.canvasBuffer.fillRect(0, n + this.trophyImage.height - 10 + 1, this.canvasBuffer.width, this.canvasBuffer.height - n + this.trophyImage.height - 10 + 1);
        this.canvasBuffer.drawImage(this.trophyImage, this.canvasBuffer.width / 2 - this.trophyImage.width / 2, n);
        this.canvasBuffer.drawImage(this.textLabels[0], this.labelX[0], this.labelY[0]);
        this.flushGraphics();
    }

    /**
     * Draws the HUD over the scene: power and accuracy bars, pause icon, player name and stroke
     * count, then state overlays and the footer.
     */
    private void drawPlaying() {
        this.canvasBuffer.drawImage(this.barImage, this.hudBarX, this.canvasBuffer.height - this.barImage.height);
        this.canvasBuffer.drawImage(this.labelPower, this.powerLabelX, this.canvasBuffer.height - this.barImage.height - this.labelPower.height);
        this.canvasBuffer.drawImage(this.labelAccuracy, this.accuracyLabelX, this.canvasBuffer.height - this.barImage.height - this.labelAccuracy.height);
        // The power bar grows left from hudPowerStartX, one image per pixel, 57 at full power.
        // Example: power 125 gives 28.5, so 29 images are drawn. The accuracy bar grows right from
        // hudPowerEndX by the same 57 over −50..50.
        for (int i = 0; i < this.powerPull / 250.0f * 57.0f; ++i) {
            this.canvasBuffer.drawImage(this.shootFill, this.hudPowerStartX - i, this.canvasBuffer.height - this.barImage.height + 5);
        }
        for (int j = 0; j < (this.swingOffset + 50.0f) / 100.0f * 57.0f; ++j) {
            this.canvasBuffer.drawImage(this.shootFill, this.hudPowerEndX + j, this.canvasBuffer.height - this.barImage.height + 5);
        }
        this.canvasBuffer.drawImage(this.hud.pauseImage, 2, 2);
        this.canvasBuffer.drawImage(this.players[this.currentPlayer].nameImage, 10, 5);
        this.canvasBuffer.drawImage(this.iconShots, this.canvasBuffer.width - this.iconShots.width - 2, 0);
        this.canvasBuffer.drawImage(this.strokeLabel, this.canvasBuffer.width - this.strokeLabel.width - 5, 7);
        // Draws the out-of-bounds letters, the single hole label, or a Hud panel in the menu
        // states.
        switch (this.state) {
            case 7: {
                for (int k = 0; k < this.textLabels.length; ++k) {
                    this.canvasBuffer.drawImage(this.textLabels[k], this.labelX[k], this.labelY[k]);
                }
                break;
            }
            case 8:
            case 9: {
                this.canvasBuffer.drawImage(this.textLabels[0], this.labelX[0], this.labelY[0]);
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 15: {
                this.hud.beginFrame(this);
                this.hud.draw();
                break;
            }
            default: {
                break;
            }
        }
        // The footer is left out in the message and score states.
        switch (this.state) {
            case 7:
            case 8:
            case 10:
            case 11:
            case 12: {
                break;
            }
            default: {
                this.hud.drawFooter();
                break;
            }
        }
        this.flushGraphics();
    }

    /**
     * Draws the three cells of one row in the order that suits the camera's x zone, far cells
     * first.
     */
    private void renderFaceGroup(final int row, final int column) {
        switch (column) {
            case 0: {
                this.renderCell(2, row);
                this.renderCell(1, row);
                this.renderCell(0, row);
                break;
            }
            case 1: {
                this.renderCell(2, row);
                this.renderCell(0, row);
                this.renderCell(1, row);
                break;
            }
            case 2: {
                this.renderCell(0, row);
                this.renderCell(1, row);
                this.renderCell(2, row);
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Draws the trees, grass, mushrooms and flowers placed in one outer cell, each a textured quad
     * moved to its position.
     */
    private void renderCell(final int column, final int row) {
        // the centre cell holds the course itself
        if (column == 1 && row == 1) {
            this.renderSorted();
            return;
        }
        // Cells are numbered row · 3 + column, from 0 to 8.
        final int cell = row * 3 + column;
        for (int i = this.hole.treePositions[cell].length - 1; i >= 0; --i) {
            this.cameraTrans.set(this.ballCamera.view);
            // Only the translation of the shared rotation changes; the result is then composed
            // onto the camera view.
            this.viewTrans.m03 = this.hole.treePositions[cell][i].x;
            this.viewTrans.m13 = this.hole.treePositions[cell][i].y;
            this.viewTrans.m23 = this.hole.treePositions[cell][i].z;
            this.cameraTrans.mul(this.viewTrans);
            this.layout.setAffineTrans(this.cameraTrans);
            this.renderer.renderPrimitives(this.treeTexture, 0, 0, this.layout, this.effect, 67121168, 1, GolfCanvas.treeVerts, GolfCanvas.emptyIndices, GolfCanvas.treeUv, GolfCanvas.emptyIndices);
        }
        for (int i = this.hole.grassPositions[cell].length - 1; i >= 0; --i) {
            this.cameraTrans.set(this.ballCamera.view);
            this.billboardTrans.m03 = this.hole.grassPositions[cell][i].x;
            this.billboardTrans.m13 = this.hole.grassPositions[cell][i].y;
            this.billboardTrans.m23 = this.hole.grassPositions[cell][i].z;
            this.cameraTrans.mul(this.billboardTrans);
            this.layout.setAffineTrans(this.cameraTrans);
            this.renderer.renderPrimitives(this.grassTexture, 0, 0, this.layout, this.effect, 67121168, 1, GolfCanvas.grassVerts, GolfCanvas.emptyIndices, GolfCanvas.grassUv, GolfCanvas.emptyIndices);
        }
        for (int i = this.hole.mushroomPositions[cell].length - 1; i >= 0; --i) {
            this.cameraTrans.set(this.ballCamera.view);
            this.billboardTrans.m03 = this.hole.mushroomPositions[cell][i].x;
            this.billboardTrans.m13 = this.hole.mushroomPositions[cell][i].y;
            this.billboardTrans.m23 = this.hole.mushroomPositions[cell][i].z;
            this.cameraTrans.mul(this.billboardTrans);
            this.layout.setAffineTrans(this.cameraTrans);
            this.renderer.renderPrimitives(this.mushroomTexture, 0, 0, this.layout, this.effect, 67121168, 1, GolfCanvas.mushroomVerts, GolfCanvas.emptyIndices, GolfCanvas.mushroomUv, GolfCanvas.emptyIndices);
        }
        for (int i = this.hole.flowerPositions[cell].length - 1; i >= 0; --i) {
            this.cameraTrans.set(this.ballCamera.view);
            this.billboardTrans.m03 = this.hole.flowerPositions[cell][i].x;
            this.billboardTrans.m13 = this.hole.flowerPositions[cell][i].y;
            this.billboardTrans.m23 = this.hole.flowerPositions[cell][i].z;
            this.cameraTrans.mul(this.billboardTrans);
            this.layout.setAffineTrans(this.cameraTrans);
            this.renderer.renderPrimitives(this.flowerTexture, 0, 0, this.layout, this.effect, 67121168, 1, GolfCanvas.flowerVerts, GolfCanvas.emptyIndices, GolfCanvas.flowerUv, GolfCanvas.emptyIndices);
        }
    }

    /**
     * Places five aim dots 25 units apart along the aim. They start 8 units ahead plus an offset
     * that runs 0..24 every 500 ms, so the dots creep forward. Example: nowMillis % 500 = 250
     * gives offset 12, so the first dot is 20 units ahead.
     */
    private void updateSightPoints() {
        final Vector3D set = new Vector3D();
        final int n = (int)(this.nowMillis % 500L / 500.0f * 25.0f);
        final int n2 = (int)this.ballX + ((8 + n) * this.aimDirX >> 12);
        final int n3 = (int)this.ballZ + ((8 + n) * this.aimDirZ >> 12);
        GolfCanvas.sightBestDist = -1.0f;
        for (int i = 0; i < 5; ++i) {
            this.sightPoints[i][0] = n2 + (25 * i * this.aimDirX >> 12);
            this.sightPoints[i][2] = n3 + (25 * i * this.aimDirZ >> 12);
            // The containment test uses the dot's y from the previous update.
            set.set(this.sightPoints[i][0], this.sightPoints[i][1], this.sightPoints[i][2]);
            GolfCanvas.sightSection[i] = -1;
            GolfCanvas.sightIndex[i] = -1;
            // Same scan as updateSection: a match at a lower group index replaces an earlier one.
            for (int j = this.hole.groups.length - 1; j >= 0; --j) {
                for (int k = 0; k < this.hole.groups[j].sectionCount; ++k) {
                    if (this.hole.groups[j].sections[k].contains(set)) {
                        GolfCanvas.sightSection[i] = j;
                        GolfCanvas.sightIndex[i] = k;
                        final float n4 = 25 * i * this.aimDirX >> 12;
                        final float n5 = 25 * i * this.aimDirZ >> 12;
                        final float n7 = n4 * n4 + n5 * n5;
                        // sightBestDist is reset each call, so lastSection follows the farthest dot
                        // found over a section this time. A dot outside every section then takes
                        // its height from that section.
                        if (n7 > GolfCanvas.sightBestDist) {
                            GolfCanvas.sightBestDist = n7;
                            this.lastSection = this.hole.groups[GolfCanvas.sightSection[i]].sections[GolfCanvas.sightIndex[i]];
                        }
                        break;
                    }
                }
            }
            final Section section;
            if (GolfCanvas.sightSection[i] == -1) {
                section = this.lastSection;
            }
            else {
                section = this.hole.groups[GolfCanvas.sightSection[i]].sections[GolfCanvas.sightIndex[i]];
            }
            // With no section found at all, the remaining dots keep their old heights.
            if (section == null) {
                return;
            }
            this.sightPoints[i][1] = (int)(-(section.normal[0] * this.sightPoints[i][0] + section.normal[2] * this.sightPoints[i][2] + section.planeOffset) / section.normal[1] + 4.0f);
        }
    }

    /**
     * Draws dot n, using its three coordinates as the single vertex.
     */
    private void renderAimline(final int n) {
        this.cameraTrans.set(this.ballCamera.view);
        this.layout.setAffineTrans(this.cameraTrans);
        this.renderer.renderPrimitives(this.aimlineTexture, 0, 0, this.layout, this.effect, 83890192, 1, this.sightPoints[n], GolfCanvas.emptyIndices, GolfCanvas.aimlineUv, GolfCanvas.emptyIndices);
    }

    /**
     * Draws the course groups back to front, with each group's walls split around its floor.
     */
    private void renderSorted() {
        GolfCanvas.renderOrder.removeAllElements();
        // order groups so a child group is drawn on the correct side of its parent
        for (int i = 0; i < this.hole.groups.length; ++i) {
            int indexOf;
            if ((indexOf = GolfCanvas.renderOrder.indexOf(new Integer(i))) == -1) {
                GolfCanvas.renderOrder.addElement(new Integer(i));
                indexOf = GolfCanvas.renderOrder.size() - 1;
            }
            // A child group's parent is placed just before or just after it, depending on
            // crossedLine for the camera position. If the parent was already placed, the child is
            // moved next to it instead.
            if (this.hole.groups[i].parent >= 0) {
                int n = -1;
                for (int n2 = this.hole.groups.length - 1; n2 >= 0; --n2) {
                    if (this.hole.groups[n2].id == this.hole.groups[i].parent) {
                        n = n2;
                        break;
                    }
                }
                if (GolfCanvas.renderOrder.indexOf(new Integer(n)) == -1) {
                    if (!this.hole.groups[i].crossedLine(this.ballCamera.getX(), this.ballCamera.getZ())) {
                        GolfCanvas.renderOrder.insertElementAt(new Integer(n), indexOf);
                    }
                    else {
                        GolfCanvas.renderOrder.insertElementAt(new Integer(n), indexOf + 1);
                    }
                }
                else {
                    GolfCanvas.renderOrder.removeElementAt(indexOf);
                    final int indexOf3 = GolfCanvas.renderOrder.indexOf(new Integer(n));
                    if (!this.hole.groups[i].crossedLine(this.ballCamera.getX(), this.ballCamera.getZ())) {
                        GolfCanvas.renderOrder.insertElementAt(new Integer(i), indexOf3 + 1);
                    }
                    else {
                        GolfCanvas.renderOrder.insertElementAt(new Integer(i), indexOf3);
                    }
                }
            }
        }
        // renderOrder is walked from the end, so its last entry is drawn first.
        for (int j = GolfCanvas.renderOrder.size() - 1; j >= 0; --j) {
            final int n3 = ((Integer)GolfCanvas.renderOrder.elementAt(j)).intValue();
            // A group made of one octagon section has seven sides; other groups have four.
            this.visibleSideCount = 4;
            if (this.hole.groups[n3].sectionCount == 1 && this.hole.groups[n3].sections[0].isOctagon) {
                this.visibleSideCount = 7;
            }
            for (int k = 0; k < this.visibleSideCount; ++k) {
                GolfCanvas.sideVisible[k] = this.hole.groups[n3].crossedSegment(k, this.ballCamera.getX(), this.ballCamera.getZ());
            }
            // Aim dots over no section are drawn here, before each non-octagon group.
            if (this.isAiming()) {
                for (int l = 4; l >= 0; --l) {
                    if (GolfCanvas.sightSection[l] == -1 && !this.hole.groups[n3].sections[0].isOctagon) {
                        this.renderAimline(l);
                    }
                }
            }
            // Sides whose crossedSegment test is false are drawn before the floor and the others
            // after it, so those later walls overlap the floor.
            for (int n4 = 0; n4 < this.visibleSideCount; ++n4) {
                if (!GolfCanvas.sideVisible[n4]) {
                    this.renderGroupSide(n3, n4);
                }
            }
            this.renderer.flush();
            this.renderGroup(n3);
            this.renderer.flush();
            for (int n5 = 0; n5 < this.visibleSideCount; ++n5) {
                if (GolfCanvas.sideVisible[n5]) {
                    this.renderGroupSide(n3, n5);
                }
            }
            this.renderer.flush();
        }
    }

    /**
     * True in the aim, power and accuracy states, 1 to 4.
     */
    private boolean isAiming() {
        switch (this.state) {
            case 1:
            case 2:
            case 3:
            case 4: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Ends the intro: back to aiming with cleared input, then a 100 ms sleep on the game thread
     * that also stalls tick.
     */
    private void pauseBriefly() {
        this.getKeyStates();
        this.state = 1;
        this.resetInput();
        try {
            Thread.sleep(100L);
        }
        catch (Exception ex) {}
    }

    /**
     * Sets up the next shot from where the ball lies. It zeroes the meters, aims along the tee
     * section's direction or toward the cup, and starts the camera intro.
     */
    private void prepareShot() {
        clearCameraTarget();
        this.powerPull = 0.0f;
        this.swingOffset = -50.0f;
        this.powerRamp = 40;
        if (this.ballSection.isTee) {
            this.aimVector.x = this.ballSection.dir.x;
            this.aimVector.z = this.ballSection.dir.z;
        }
        else {
            this.aimVector.set(this.hole.holeCup);
            this.aimVector.x -= this.ballPos.x;
            this.aimVector.z -= this.ballPos.z;
        }
        this.aimVector.y = 0;
        this.aimVector.unit();
        final float sqrt = (float)Math.sqrt(this.aimVector.x * this.aimVector.x + this.aimVector.z * this.aimVector.z);
        // degrees to the 4096-step angle unit
        this.aimAngle = (int)(ImageUtil.arcCosDegrees(this.aimVector.x / sqrt) * 11.377778f);
        // Example: aimVector (0, 0, 4096) gives acos 0 = 90°, or 1024 units. For (0, 0, −4096) the
        // z test turns that into 4096 − 1024 = 3072.
        if (this.aimVector.z < 0) {
            this.aimAngle = 4096.0f - this.aimAngle;
        }
        this.aimDirX = this.aimVector.x;
        this.aimDirZ = this.aimVector.z;
        // aimBase matches aimAngle, so aiming starts with no turn.
        this.aimBase = this.aimAngle;
        this.viewHeight = 0.5f;
        this.computeCameraTarget();
        this.startCameraIntro();
    }

    /**
     * Starts a 300 ms blend from the camera's current state to the overview pose (state 1) or the
     * behind-ball pose (state 17).
     */
    private void startCameraIntro() {
        this.ballCamera.snapshotState();
        if (this.overheadView) {
            this.ballCamera.setEndState(this.overviewEye, this.overviewTarget);
            this.state = 1;
        }
        else {
            // The behind-ball view blends from the current camera to the pose given by viewHeight.
            // State 17 then sets the final camera once and returns to aiming (state 1).
            this.ballCamera.setEndState(this.introEyeStart, this.introTargetStart);
            this.state = 17;
        }
        this.transitionStart = this.gameTime;
        this.transitioning = true;
    }

    /**
     * Builds the behind-ball camera poses and the overview camera for the current hole.
     */
    private void computeCameraTarget() {
        final float n = 0.038f;
        // aimVector is 4096 long, so 0.038 puts the near eye about 155 units behind the ball and
        // 50 above. Likewise 0.05 puts the high point about 205 behind and 320 above.
        this.introEye.x = this.ballPos.x - (int)(n * this.aimVector.x);
        this.introEye.y = this.ballPos.y + 50;
        this.introEye.z = this.ballPos.z - (int)(n * this.aimVector.z);
        this.introForward.set(this.aimVector);
        this.introForward.unit();
        final float n2 = 0.05f;
        this.introTarget.x = this.ballPos.x - (int)(n2 * this.aimVector.x);
        this.introTarget.y = this.ballPos.y + 320;
        this.introTarget.z = this.ballPos.z - (int)(n2 * this.aimVector.z);
        // Unit direction from the high point down to the ball.
        this.introFrom.set(this.ballPos.x - this.introTarget.x, this.ballPos.y - this.introTarget.y, this.ballPos.z - this.introTarget.z);
        this.introFrom.unit();
        // The near and high poses are blended by viewHeight (0..1). That is the same blend the power
        // keys drive in state 1.
        Camera.lerp(this.introFrom, this.introForward, this.introFrom, 0.98f);
        Camera.lerp(this.introEyeStart, this.introEye, this.introTarget, this.viewHeight);
        Camera.lerp(this.introTargetStart, this.introForward, this.introFrom, this.viewHeight);
        // The overview target is the midpoint of tee and cup. The eye is offset from it by (−270,
        // 800, −360) by default, with other offsets for holes 7, 14 and 13.
        this.overviewTarget.x = (this.hole.teePos.x + this.hole.holeCup.x) / 2;
        this.overviewTarget.y = (this.hole.teePos.y + this.hole.holeCup.y) / 2;
        this.overviewTarget.z = (this.hole.teePos.z + this.hole.holeCup.z) / 2;
        int n3 = -270;
        int n4 = 800;
        int n5 = -360;
        if (this.holeNumber == 7 || this.holeNumber == 14) {
            n3 = 20;
            n4 = 970;
        }
        else if (this.holeNumber == 13) {
            n3 = -70;
            this.overviewTarget.z += 70;
        }
        // In orientation 5 the x and z offsets trade places; for example, the default becomes
        // (−360, 800, −270).
        if (this.orientation == 5) {
            final int n6 = n3;
            n3 = -360;
            n5 = n6;
        }
        this.overviewEye.set(this.overviewTarget);
        this.overviewEye.x += n3;
        this.overviewEye.y += n4;
        this.overviewEye.z += n5;
    }

    /**
     * Draws wall side n2 of group n: quads from wallVertices at 12 ints per quad (four x, y, z
     * corners), then a second pass from wallIndices with one shade per primitive.
     */
    private void renderGroupSide(final int n, final int n2) {
        if (this.hole.groups[n].wallVertices[n2].length == 0) {
            return;
        }
        this.cameraTrans.set(this.ballCamera.view);
        this.layout.setAffineTrans(this.cameraTrans);
        this.renderer.renderPrimitives(null, 0, 0, this.layout, this.effect, 67110912, this.hole.groups[n].wallVertices[n2].length / 12, this.hole.groups[n].wallVertices[n2], GolfCanvas.emptyIndices, GolfCanvas.emptyIndices, this.hole.groups[n].wallColors[n2]);
        this.renderer.flush();
        this.renderer.renderPrimitives(null, 0, 0, this.layout, this.effect, 67110912, this.hole.groups[n].wallShades[n2].length, this.hole.groups[n].wallIndices[n2], GolfCanvas.emptyIndices, GolfCanvas.emptyIndices, this.hole.groups[n].wallShades[n2]);
    }

    /**
     * Draws one group in layers: floor, tunnel mouths, cup, tee mat, obstacle walls, ball, aim
     * dots, obstacle tops, and, while the ball waits at its start, the player figure.
     */
    private void renderGroup(final int groupIndex) {
        this.cameraTrans.set(this.ballCamera.view);
        this.layout.setAffineTrans(this.cameraTrans);
        this.renderer.renderPrimitives(null, 0, 0, this.layout, this.effect, 67110912, this.hole.groups[groupIndex].colorCount, this.hole.groups[groupIndex].verts, GolfCanvas.emptyIndices, GolfCanvas.emptyIndices, this.hole.groups[groupIndex].floorColors);
        this.renderer.flush();
        for (int i = 0; i < this.hole.groups[groupIndex].sectionCount; ++i) {
            if (this.hole.groups[groupIndex].sections[i].coords != null) {
                // Tunnel entry and exit quads are filled black.
                this.renderer.renderPrimitives(null, 0, 0, this.layout, this.effect, 67109888, 1, this.hole.groups[groupIndex].sections[i].coords, GolfCanvas.emptyIndices, GolfCanvas.emptyIndices, this.blackColor);
            }
            if (this.hole.groups[groupIndex].sections[i].exitCoords != null) {
                this.renderer.renderPrimitives(null, 0, 0, this.layout, this.effect, 67109888, 1, this.hole.groups[groupIndex].sections[i].exitCoords, GolfCanvas.emptyIndices, GolfCanvas.emptyIndices, this.blackColor);
            }
        }
        // The cup quad is placed at the cup position, upright or flat according to holeVertex.
        if (this.hole.groups[groupIndex].cup != null) {
            this.tempTrans.setIdentity();
            this.tempTrans.m03 = this.hole.groups[groupIndex].cup.x;
            this.tempTrans.m13 = this.hole.groups[groupIndex].cup.y;
            this.tempTrans.m23 = this.hole.groups[groupIndex].cup.z;
            this.cameraTrans.set(this.ballCamera.view);
            this.cameraTrans.mul(this.tempTrans);
            this.layout.setAffineTrans(this.cameraTrans);
            Texture texture;
            int[] array;
            if (this.hole.groups[groupIndex].holeVertex) {
                texture = this.holeVertTexture;
                array = GolfCanvas.cupUpVerts;
            }
            else {
                texture = this.holeTexture;
                array = GolfCanvas.cupFlatVerts;
            }
            this.renderer.renderPrimitives(texture, 0, 0, this.layout, this.effect, 67121168, 1, array, GolfCanvas.emptyIndices, GolfCanvas.cupUv, GolfCanvas.emptyIndices);
        }
        if (this.hole.groups[groupIndex].teeMatVerts != null) {
            this.cameraTrans.set(this.ballCamera.view);
            this.layout.setAffineTrans(this.cameraTrans);
            this.renderer.renderPrimitives(null, 0, 0, this.layout, this.effect, 67110912, 1, this.hole.groups[groupIndex].teeMatVerts, GolfCanvas.emptyIndices, GolfCanvas.emptyIndices, Group.colors);
        }
        this.renderer.flush();
        this.cameraTrans.set(this.ballCamera.view);
        this.layout.setAffineTrans(this.cameraTrans);
        for (int j = 0; j < this.hole.groups[groupIndex].obstacleCount; ++j) {
            this.renderer.renderPrimitives(null, 0, 0, this.layout, this.effect, 67110912, this.hole.groups[groupIndex].obstacles[j].count, this.hole.groups[groupIndex].obstacleWallVerts[j], GolfCanvas.emptyIndices, GolfCanvas.emptyIndices, this.hole.groups[groupIndex].obstacleWallColors[j]);
        }
        if (this.ballGroup == this.hole.groups[groupIndex]) {
            this.renderBall();
            this.cameraTrans.set(this.ballCamera.view);
            this.layout.setAffineTrans(this.cameraTrans);
        }
        if (this.isAiming()) {
            for (int k = 4; k >= 0; --k) {
                if (GolfCanvas.sightSection[k] == groupIndex) {
                    this.renderAimline(k);
                }
            }
        }
        this.renderer.flush();
        for (int l = 0; l < this.hole.groups[groupIndex].obstacleCount; ++l) {
            this.renderer.renderPrimitives(null, 0, 0, this.layout, this.effect, 50332672, this.hole.groups[groupIndex].obstacles[l].lastIndex, this.hole.groups[groupIndex].obstacleTopVerts[l], GolfCanvas.emptyIndices, GolfCanvas.emptyIndices, this.hole.groups[groupIndex].obstacleColors);
        }
        // The figure and the swing release apply only to the group holding the ball.
        if (this.ballGroup == this.hole.groups[groupIndex]) {
            switch (this.state) {
                case 5: {
                    // The hit frame is the posture's frame count, minus 2,750,000 for character
                    // kind 0. Only a ball still at its start (ballIdle) waits for it; a later shot
                    // leaves state 5 on the next draw of the ball's group.
                    int n2 = this.actionTables[this.players[this.currentPlayer].kind].getNumFrames(this.postureId);
                    switch (this.players[this.currentPlayer].kind) {
                        case 0: {
                            n2 -= 2750000;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // the ball leaves once the swing animation reaches the hit frame
                    if (!this.ballIdle || this.postureFrame > n2) {
                        this.state = 6;
                        this.playSound(0);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            if (this.ballIdle) {
                this.figures[this.players[this.currentPlayer].kind].setPosture(this.actionTables[this.players[this.currentPlayer].kind], this.postureId, this.postureFrame);
                // The figure stands 25 or 30 units from the ball along its local z, turned by
                // −aimAngle about the respawn point.
                if (this.players[this.currentPlayer].kind == 0) {
                    this.characterOffset.m23 = -25;
                }
                else if (this.players[this.currentPlayer].kind == 1) {
                    this.characterOffset.m23 = -30;
                }
                this.tempTrans.setIdentity();
                this.tempTrans.rotationY(-(int)this.aimAngle);
                this.tempTrans.m03 = this.ballRespawn.x;
                this.tempTrans.m13 = this.ballRespawn.y;
                this.tempTrans.m23 = this.ballRespawn.z;
                this.tempTrans.mul(this.characterOffset);
                this.cameraTrans.set(this.ballCamera.view);
                this.cameraTrans.mul(this.tempTrans);
                this.layout.setAffineTrans(this.cameraTrans);
                this.renderer.renderFigure(this.figures[this.players[this.currentPlayer].kind], 0, 0, this.layout, this.effect);
            }
            this.renderBall();
        }
    }

    /**
     * Draws the ball as one textured point at its truncated float position. It is hidden in the
     * result, score and wait states and while in a tunnel.
     */
    private void renderBall() {
        if (this.state == 8 || this.state == 12 || this.state == 11 || this.state == 10 || this.state == 13 || this.tunnelPauseActive) {
            return;
        }
        this.tempTrans.setIdentity();
        this.tempTrans.m03 = (int)this.ballX;
        this.tempTrans.m13 = (int)this.ballY;
        this.tempTrans.m23 = (int)this.ballZ;
        this.cameraTrans.set(this.ballCamera.view);
        this.cameraTrans.mul(this.tempTrans);
        this.layout.setAffineTrans(this.cameraTrans);
        this.renderer.renderPrimitives(this.ballTexture, 0, 0, this.layout, this.effect, 83890192, 1, GolfCanvas.ballVerts, GolfCanvas.emptyIndices, GolfCanvas.ballUv, GolfCanvas.emptyIndices);
    }

    /**
     * Returns the hint section if it contains the point. Otherwise returns the first containing
     * section, scanning groups and sections in order, or null if there is none.
     */
    private Section findSectionAt(final Section section, final Vector3D vector3D) {
        if (section != null && section.contains(vector3D)) {
            return section;
        }
        for (int i = 0; i < this.hole.groups.length; ++i) {
            for (int j = 0; j < this.hole.groups[i].sections.length; ++j) {
                if (this.hole.groups[i].sections[j].contains(vector3D)) {
                    return this.hole.groups[i].sections[j];
                }
            }
        }
        return null;
    }

    /**
     * Records the strokes for this hole, vibrates for 250 ms, and shows a centred label: one text
     * and sound for a hole in one, another otherwise. State 8 holds it for 2 s.
     */
    private void showHoleResult() {
        this.players[this.currentPlayer].holeScores[this.holeNumber - 1] = this.strokes;
        recalcTotal(this.players[this.currentPlayer]);
        this.vibrate(250);
        this.textLabels = new RotatedImage[1];
        this.labelX = new int[1];
        this.labelY = new int[1];
        final boolean textStyles = MinigolfMIDlet.textStyles;
        if (this.strokes == 1) {
            this.playSound(2);
            this.textLabels[0] = new RotatedImage(ImageUtil.drawTextImage(MenuScreen.strings[44], GolfCanvas.font, 16777215, 0, textStyles ? 1 : 0));
        }
        else {
            this.playSound(1);
            this.textLabels[0] = new RotatedImage(ImageUtil.drawTextImage(MenuScreen.strings[71], GolfCanvas.font, 16777215, 0, textStyles ? 1 : 0));
        }
        this.labelX[0] = this.canvasBuffer.width / 2 - this.textLabels[0].width / 2;
        this.labelY[0] = this.canvasBuffer.height / 2 - this.textLabels[0].height;
        this.state = 8;
        this.stateDeadline = this.gameTime + 2000L;
    }

    /**
     * Advances to the next hole, wrapping from 18 to 1, and tries the following number whenever
     * loading throws. The first player then starts the hole.
     */
    private void loadNextHole() {
        final StageParser parser = new StageParser();
        this.hole = null;
        do {
            if (++this.holeNumber > 18) {
                this.holeNumber = 1;
            }
            try {
                this.hole = parser.load("/holes/hole" + this.holeNumber + ".txt");
            }
            catch (Exception ex) {
                System.err.println("EXCEPTION WHILE LOADING HOLE! " + ex);
            }
        } while (this.hole == null);
        this.currentPlayer = 0;
        this.loadHole(this.hole);
    }

    /**
     * Builds the Hud scorecard for the current player: a row per hole with its score, or '-' for
     * holes after the current one, plus a total row. The score column is as wide as the widest
     * score, total or heading.
     */
    private void showScorecard() {
        this.state = 10;
        this.hud.clear();
        int max = GolfCanvas.font.stringWidth(MenuScreen.strings[25]);
        for (int i = 0; i < 18; ++i) {
            max = Math.max(max, GolfCanvas.font.stringWidth("" + this.players[this.currentPlayer].holeScores[i]));
        }
        final int max2 = Math.max(max, GolfCanvas.font.stringWidth("" + this.players[this.currentPlayer].totalScore));
        // The panel width is the number column, a 10-pixel gap, and the score column.
        final int n = GolfCanvas.numberColumnWidth + 10 + max2;
        this.hud.setPanel(n + Hud.margin(), 0, 0);
        this.hud.setTitle(MenuScreen.strings[25], GolfCanvas.font);
        this.hud.setHeader(GolfCanvas.scoreHeader);
        for (int j = 1; j <= 18; ++j) {
            final String s = (j <= this.holeNumber) ? ("" + this.players[this.currentPlayer].holeScores[j - 1]) : "-";
            final Image image = ImageUtil.createStyledTextImage(s, GolfCanvas.font, 16777215, 2236962, 1, max2, 24);
            final Image row = ImageUtil.overlayImage(image, GolfCanvas.numberImages[j - 1], GolfCanvas.numberColumnWidth, 0);
            this.hud.setItemImage(j, row);
        }
        final Image image2 = ImageUtil.createStyledTextImage("" + this.players[this.currentPlayer].totalScore, GolfCanvas.font, 16773632, 0, 1, max2, 24);
        final Image total = ImageUtil.overlayImage(image2, GolfCanvas.totalHeader, GolfCanvas.numberColumnWidth, 0);
        this.hud.setTotal(total);
        this.hud.mode = 2;
        this.hud.listener = this;
        this.hud.show(this.holeNumber);
    }

    /**
     * Sends message 3, then each local player's score for this hole.
     */
    private void sendHoleScores() {
        boolean sent = this.link.sendInt(3);
        for (int i = 0; i < this.localCount; ++i) {
            // The wait menu opens only when message 3 and every local player's score for this
            // hole were sent. Otherwise the remote players are dropped and play goes
            // on alone.
            sent &= this.link.sendInt(this.players[i].holeScores[this.holeNumber - 1]);
        }
        if (sent) {
            this.showWaitMenu();
            return;
        }
        // players keeps only its first localCount entries, which are the local players in the
        // order startGame placed them.
        this.multiplayer = false;
        final Player2[] array = new Player2[this.localCount];
        System.arraycopy(this.players, 0, array, 0, this.localCount);
        this.players = new Player2[this.localCount];
        System.arraycopy(array, 0, this.players, 0, this.localCount);
        this.showConnectionError();
        this.state = 15;
    }

    /**
     * Opens the waiting panel at four fifths of the screen width and enters state 13, where tick
     * polls the link.
     */
    private void showWaitMenu() {
        this.hud.setPanel(this.getWidth() * 4 / 5, 0, 0);
        this.hud.mode = 1;
        this.hud.setTitle(MenuScreen.strings[37], GolfCanvas.font);
        this.hud.setBackground(ImageUtil.loadImage("/menu/background_image.png"));
        this.hud.setFooter(MenuScreen.strings[70]);
        this.hud.listener = this;
        this.hud.show(0);
        this.state = 13;
    }

    /**
     * Shows the connection-error panel. The callers set state 15, and closing the panel continues
     * the game offline.
     */
    private void showConnectionError() {
        this.hud.setPanel(this.getWidth() * 4 / 5, 0, 0);
        this.hud.mode = 1;
        this.hud.setTitle(MenuScreen.strings[12], GolfCanvas.font);
        this.hud.setBackground(ImageUtil.loadImage("/menu/background_image.png"));
        this.hud.setFooter(MenuScreen.strings[6]);
        this.hud.listener = this;
        this.hud.show(0);
    }

    /**
     * Builds the leaderboard sorted by total score, lowest first. Ties keep players-array order
     * because a player is inserted before the first strictly higher total; totals 30, 25, 30 sort
     * as 25, first 30, second 30.
     */
    private void showLeaderboard() {
        this.state = 11;
        final Vector vector = new Vector();
        vector.addElement(this.players[0]);
        // insertion sort by total score, lowest first
        for (int i = 1; i < this.players.length; ++i) {
            int n = 0;
            for (int j = 0; j < vector.size(); ++j) {
                if (((Player2)vector.elementAt(j)).totalScore > this.players[i].totalScore) {
                    vector.insertElementAt(this.players[i], j);
                    n = 1;
                    break;
                }
            }
            if (n == 0) {
                vector.addElement(this.players[i]);
            }
        }
        // Row height fits the larger of the pause image and the font. The widths fit the widest
        // name and the widest total.
        final int n2 = Math.max(this.hud.pauseImage.height, GolfCanvas.font.getHeight()) + 3;
        int max = 0;
        for (int k = 0; k < this.players.length; ++k) {
            max = Math.max(max, this.players[k].nameImage.width);
        }
        int max2 = 0;
        for (int l = 0; l < this.players.length; ++l) {
            max2 = Math.max(max2, GolfCanvas.font.stringWidth("" + this.players[l].totalScore));
        }
        final int n3 = 4 * GolfCanvas.font.charWidth(' ');
        final int n4 = GolfCanvas.font.stringWidth("2.") + 6 + this.hud.pauseImage.width + max + n3 + max2;
        this.hud.clear();
        this.hud.setTitle(MenuScreen.strings[34], GolfCanvas.font);
        for (int n5 = 0; n5 < this.players.length; ++n5) {
            final Player2 player2 = (Player2)vector.elementAt(n5);
            final Image image = this.hud.playerRow(player2, n5 + 1);
            // Each row is the Hud's player image on a transparent canvas n4 wide, with the total
            // drawn to the right of the name column.
            final Image row = ImageUtil.overlayImage(ImageUtil.createStyledTextImage("" + player2.totalScore, GolfCanvas.font, 16777215, 0, 2, max2, 24), ImageUtil.overlayImage(image, Image.createRGBImage(new int[n4 * n2], n4, n2, true), 0, 0), GolfCanvas.font.stringWidth("2.") + 3 + this.hud.pauseImage.width + 3 + max + n3, 0);
            this.hud.setItemImage(n5 + 1, row);
        }
        this.hud.mode = 2;
        this.hud.listener = this;
        this.hud.show(0);
    }

    /**
     * Sorts the players by total as showLeaderboard does. Shows the winner's text in their colour,
     * or a draw text when the two lowest totals match, and enters state 14.
     */
    private void showResult() {
        final Vector vector = new Vector();
        vector.addElement(this.players[0]);
        for (int i = 1; i < this.players.length; ++i) {
            int n = 0;
            for (int j = 0; j < vector.size(); ++j) {
                if (((Player2)vector.elementAt(j)).totalScore > this.players[i].totalScore) {
                    vector.insertElementAt(this.players[i], j);
                    n = 1;
                    break;
                }
            }
            if (n == 0) {
                vector.addElement(this.players[i]);
            }
        }
        String s;
        int n3;
        if (((Player2)vector.elementAt(0)).totalScore == ((Player2)vector.elementAt(1)).totalScore) {
            s = MenuScreen.strings[79];
            n3 = 16777215;
        }
        else {
            final Player2 player2 = (Player2)vector.elementAt(0);
            // The <<ply>> placeholder in the string is replaced by the winner's name.
            s = ImageUtil.replaceSubstring(MenuScreen.strings[75], "<<ply>>", player2.name);
            n3 = Player2.COLORS[player2.colorIndex];
        }
        final int n4 = n3;
        this.textLabels[0] = new RotatedImage(ImageUtil.drawTextImage(s, GolfCanvas.font, n4, 0, 1));
        this.labelX[0] = this.canvasBuffer.width / 2 - this.textLabels[0].width / 2;
        this.labelY[0] = this.canvasBuffer.height / 2 - this.textLabels[0].height;
        this.state = 14;
        this.stateDeadline = this.gameTime + 5000L;
    }

    /**
     * Enters state 12 and passes course − 1 to showScoreTable, with this canvas as the Hud
     * listener.
     */
    private void showHighScores(final int course) {
        this.state = 12;
        this.midlet.controller.showScoreTable(course - 1);
        this.hud.listener = this;
    }

    /**
     * Enters state 7 once, plays sound 3, and starts the letter animation with a 300 ms drop.
     */
    private void showOutOfBounds() {
        if (this.state == 7) {
            return;
        }
        this.state = 7;
        this.playSound(3);
        this.showMessage(MenuScreen.strings[54], 16777215, 0, 300);
    }

    /**
     * Splits s into one image per character in colour n and lays them out centred on one row. Each
     * letter drops from the top after 1.5 s, 50 ms after the one before, taking n3 ms. Example:
     * three 10-pixel letters start at width/2 − 15.
     */
    private void showMessage(final String s, final int n, final int n2, final int n3) {
        final boolean textStyles = MinigolfMIDlet.textStyles;
        this.textLabels = new RotatedImage[s.length()];
        int n4 = 0;
        for (int i = 0; i < s.length(); ++i) {
            this.textLabels[i] = new RotatedImage(ImageUtil.drawTextImage(s.substring(i, i + 1), GolfCanvas.font, n, n2, textStyles ? 2 : 0));
            n4 += this.textLabels[i].width;
        }
        this.labelX = new int[s.length()];
        this.labelY = new int[s.length()];
        this.animStart = new long[s.length()];
        this.animEnd = new long[s.length()];
        for (int j = 0; j < s.length(); ++j) {
            if (j == 0) {
                this.labelX[j] = this.canvasBuffer.width / 2 - n4 / 2;
            }
            else {
                this.labelX[j] = this.labelX[j - 1] + this.textLabels[j - 1].width;
            }
            this.labelY[j] = 0;
            this.animStart[j] = this.gameTime + j * 50 + 1500L;
            this.animEnd[j] = this.animStart[j] + n3;
        }
        this.labelCenterY = this.canvasBuffer.height / 2 - GolfCanvas.font.getHeight();
        this.animDuration = (float)this.animEnd[0] - this.animStart[0];
        this.animPhase = 1;
    }

    /**
     * Puts the ball back on the tee and sets up the shot.
     */
    private void resetBall() {
        this.resetting = true;
        // Both flags are set first. resetting keeps the nested moveBall from recording a 7-stroke
        // score, and prevCollided keeps the tee from counting as out of bounds.
        this.prevCollided = true;
        this.ballPos.set(this.hole.teePos);
        this.ballPrevPos.set(this.hole.teePos);
        this.ballX = this.hole.teePos.x;
        this.ballY = this.hole.teePos.y;
        this.ballZ = this.hole.teePos.z;
        this.updateSection();
        this.ballVx = 0.0f;
        this.ballVz = 0.0f;
        // With zero velocity on a flat section, moveBall takes its stopped branch, which outside
        // states 1 and 7 clears ballIdle. That is why ballIdle is set after the call.
        this.moveBall(0L);
        this.ballIdle = true;
        this.postureFrame = 0;
        // prepareShot then aims from the tee.
        this.prepareShot();
        this.resetting = false;
    }

    /**
     * Starts the current player on the hole: clears their score for it, resets the ball, and
     * starts the flyover with the hole-number label.
     */
    private void loadHole(final Stage hole) {
        this.players[this.currentPlayer].holeScores[this.holeNumber - 1] = 0;
        this.hole = hole;
        // The select that closed the scorecard must not also skip the next flyover.
        this.leftHeld = true;
        // gameTime restarts at 0, so roundTimer = flybyTimes[0] ends the first flyover leg after
        // that many milliseconds.
        this.gameTime = 0L;
        this.resetBall();
        final boolean textStyles = MinigolfMIDlet.textStyles;
        // The respawn point is taken after resetBall has placed the ball.
        this.ballRespawn.set(this.ballPos);
        this.strokes = 1;
        this.strokeLabel = new RotatedImage(ImageUtil.drawTextImage(String.valueOf(this.strokes), GolfCanvas.font, 16773632, 0, textStyles ? 1 : 0));
        this.animPhase = 0;
        this.state = 9;
        this.roundTimer = hole.flybyTimes[0];
        this.fromIndex = 0;
        this.toIndex = 1;
        this.textLabels = new RotatedImage[1];
        this.labelX = new int[1];
        this.labelY = new int[1];
        this.textLabels[0] = new RotatedImage(ImageUtil.drawTextImage(ImageUtil.replaceSubstring(MenuScreen.strings[43], "<<nbr>>", "" + this.holeNumber), GolfCanvas.font, 16777215, 0, textStyles ? 1 : 0));
        this.labelX[0] = this.canvasBuffer.width / 2 - this.textLabels[0].width / 2;
        this.labelY[0] = this.canvasBuffer.height / 2 - this.textLabels[0].height;
        this.transitioning = false;
        this.ballCamera.setFromTo(hole.flybyPoints[this.fromIndex], hole.flybyTargets[this.fromIndex]);
        this.ballCamera.setEndState(hole.flybyPoints[this.toIndex], hole.flybyTargets[this.toIndex]);
        this.updateFlyover();
        this.soundUntil = 0L;
        // The tick clock starts now, so loading time is not simulated.
        this.lastTickTime = (this.nowMillis = System.currentTimeMillis());
    }

    /**
     * Starts a new round. Local players come first, then remote players marked inactive so
     * onFinish passes over them; all scores are zeroed, hole 1 is loaded, and the start sound
     * plays. start runs here, so the textures and camera exist before loadHole.
     */
    public final void startGame(final Vector vector, final Vector vector2, final Screen screen) {
        this.midlet.clearSavedGame();
        this.link = screen;
        this.start();
        this.localCount = vector.size();
        this.remoteCount = vector2.size();
        this.totalCount = this.localCount + this.remoteCount;
        this.players = new Player2[this.totalCount];
        vector.copyInto(this.players);
        for (int i = 0; i < this.remoteCount; ++i) {
            this.players[i + vector.size()] = (Player2)vector2.elementAt(i);
            this.players[i + vector.size()].active = false;
        }
        for (int j = 0; j < this.players.length; ++j) {
            this.players[j].totalScore = 0;
            for (int k = 0; k < 18; ++k) {
                this.players[j].holeScores[k] = 0;
            }
        }
        // With remote players present, the canvas becomes the link's listener.
        if (vector2.size() > 0) {
            this.multiplayer = true;
            screen.setListener(this);
        }
        else {
            this.multiplayer = false;
        }
        this.currentPlayer = 0;
        this.holeNumber = 1;
        this.loadHole(new StageParser().load("/holes/hole" + this.holeNumber + ".txt"));
        this.leftHeld = true;
        this.playSound(4);
        this.paused = false;
        this.gameActive = true;
    }

    private void initResources() {
        initHud();
        initRenderer();
    }

    /**
     * Loads the HUD images, renders the bar labels and the reusable scorecard pieces, and lays out
     * the bar.
     */
    private void initHud() {
        this.barImage = new RotatedImage(ImageUtil.loadImage("/gamegui/shootbar.png"));
        this.shootFill = new RotatedImage(ImageUtil.loadImage("/gamegui/shootfill.png"));
        this.iconShots = new RotatedImage(ImageUtil.loadImage("/gamegui/icon_shots.png"));
        this.trophyImage = new RotatedImage(ImageUtil.loadImage("/trophy.png"));
        this.skyImage = new RotatedImage(ImageUtil.loadImage("/skygradient.png"));
        this.sunImage = new RotatedImage(ImageUtil.loadImage("/sun.png"));
        this.cloudImage = new RotatedImage(ImageUtil.loadImage("/cloud.png"));
        this.cityImage = new RotatedImage(ImageUtil.loadImage("/city.png"));
        // System face, bold, small (Font constants 0, 1 and 8).
        final Font font = Font.getFont(0, 1, 8);
        this.labelPower = new RotatedImage(ImageUtil.drawTextImage(MenuScreen.strings[57], font, 16777215, 0, 1));
        this.labelAccuracy = new RotatedImage(ImageUtil.drawTextImage(MenuScreen.strings[0], font, 16777215, 0, 1));
        // The bar is centred. The power label starts at the bar's left edge but not past the
        // centre, and the accuracy label ends at its right edge but not before the centre.
        this.hudBarX = (this.canvasBuffer.width - this.barImage.width) / 2;
        this.powerLabelX = this.hudBarX;
        if (this.powerLabelX + this.labelPower.width > this.canvasBuffer.width / 2) {
            this.powerLabelX = this.canvasBuffer.width / 2 - this.labelPower.width;
        }
        this.accuracyLabelX = this.hudBarX + this.barImage.width - this.labelAccuracy.width;
        if (this.accuracyLabelX < this.canvasBuffer.width / 2) {
            this.accuracyLabelX = this.canvasBuffer.width / 2;
        }
        // The power fill starts 59 pixels into the bar and runs left; the accuracy fill starts at
        // 63 and runs right.
        this.hudPowerStartX = this.hudBarX + 2 + 57;
        this.hudPowerEndX = this.hudBarX + 63;
        // Number-column width: the widest of the two header texts and the labels "1." to "18.".
        int max = Math.max(GolfCanvas.font.stringWidth(MenuScreen.strings[16]) + 2, GolfCanvas.font.stringWidth(MenuScreen.strings[67]) + 2);
        for (int i = 1; i <= 18; ++i) {
            max = Math.max(max, GolfCanvas.font.stringWidth(i + "."));
        }
        GolfCanvas.numberColumnWidth = max;
        // Header width: the number column, 10 pixels, then the wider of the score heading and
        // "126".
        final int n = max + 10 + Math.max(GolfCanvas.font.stringWidth(MenuScreen.strings[25]) + 2, GolfCanvas.font.stringWidth("126") + 2);
        final Image drawTextImage = ImageUtil.drawTextImage(MenuScreen.strings[16], GolfCanvas.font, 16773632, 0, 1);
        final Image drawTextImage2 = ImageUtil.drawTextImage(MenuScreen.strings[25], GolfCanvas.font, 16773632, 0, 1);
        final int max2 = Math.max(drawTextImage.getHeight(), drawTextImage2.getHeight());
        // createRGBImage with an all-zero ARGB array and alpha enabled gives a transparent canvas,
        // and the header texts are drawn onto it.
        GolfCanvas.scoreHeader = Image.createRGBImage(new int[n * max2], n, max2, true);
        GolfCanvas.scoreHeader = ImageUtil.overlayImage(drawTextImage, GolfCanvas.scoreHeader, 0, 0);
        GolfCanvas.scoreHeader = ImageUtil.overlayImage(drawTextImage2, GolfCanvas.scoreHeader, max + 10, 0);
        final int max3 = Math.max(drawTextImage.getWidth(), GolfCanvas.font.stringWidth("00."));
        for (int j = 1; j <= 18; ++j) {
            // Each hole tag is padded onto a header-sized transparent canvas so all rows line up.
            GolfCanvas.numberImages[j - 1] = ImageUtil.createStyledTextImage(j + ".", GolfCanvas.font, 16777215, 2236962, 1, max3, 17);
            GolfCanvas.numberImages[j - 1] = ImageUtil.overlayImage(GolfCanvas.numberImages[j - 1], Image.createRGBImage(new int[n * max2], n, max2, true), 0, 0);
        }
        GolfCanvas.totalHeader = ImageUtil.drawTextImage(MenuScreen.strings[67], GolfCanvas.font, 16773632, 0, 1);
        GolfCanvas.totalHeader = ImageUtil.overlayImage(GolfCanvas.totalHeader, Image.createRGBImage(new int[n * max2], n, max2, true), 0, 0);
    }

    /**
     * Textures load on every start because stop disposes them. The camera, layout, effect and
     * transform are created only the first time.
     */
    private void initRenderer() {
        this.loadTextures();
        if (this.ballCamera != null) {
            return;
        }
        this.ballCamera = new Camera();
        this.layout = new FigureLayout();
        // The layout centre is the canvas centre, the same point projectPoint uses.
        this.layout.setPerspective(1, 16384, 512);
        this.layout.setCenter(this.getWidth() / 2, this.getHeight() / 2);
        this.ballCamera.setUpMode(this.orientation);
        this.effect = new Effect3D();
        this.effect.setShadingType(0);
        this.cameraTrans = new AffineTrans();
    }

    /**
     * Loads every texture, then the two characters' figures, textures and action tables. The
     * character textures are held only by their figures.
     */
    private void loadTextures() {
        this.ballTexture = ImageUtil.loadTexture("/texture_ball.bmp");
        this.treeTexture = ImageUtil.loadTexture("/texture_tree.bmp");
        this.holeTexture = ImageUtil.loadTexture("/texture_hole.bmp");
        this.holeVertTexture = ImageUtil.loadTexture("/texture_hole_vert.bmp");
        this.tilesTexture = ImageUtil.loadTexture("/texture_tiles.bmp");
        this.grassTexture = ImageUtil.loadTexture("/texture_grass01.bmp");
        this.mushroomTexture = ImageUtil.loadTexture("/texture_mushroom.bmp");
        this.flowerTexture = ImageUtil.loadTexture("/texture_flower.bmp");
        this.fenceTexture = ImageUtil.loadTexture("/texture_fence.bmp");
        this.aimlineTexture = ImageUtil.loadTexture("/texture_aimline.bmp");
        this.figures = new Figure[2];
        this.actionTables = new ActionTable[2];
        for (int i = 0; i < 2; ++i) {
            this.figures[i] = ImageUtil.loadFigure("/character" + (i + 1) + ".mbac");
            this.figures[i].setTexture(ImageUtil.loadTexture("/texture_character" + (i + 1) + ".bmp"));
            this.actionTables[i] = ImageUtil.loadActionTable("/character" + (i + 1) + ".mtra");
        }
    }

    /**
     * Applies a screen orientation to the buffer, HUD x positions, key masks, camera up mode and
     * overview camera.
     */
    public final void setOrientation(final int n) {
        this.canvasBuffer.setOrientation(n);
        if (this.barImage != null && this.canvasBuffer != null) {
            this.hudBarX = (this.canvasBuffer.width - this.barImage.width) / 2;
            this.hudPowerStartX = this.hudBarX + 2 + 57;
            this.hudPowerEndX = this.hudBarX + 63;
            this.powerLabelX = this.hudBarX;
            if (this.powerLabelX + this.labelPower.width > this.canvasBuffer.width / 2) {
                this.powerLabelX = this.canvasBuffer.width / 2 - this.labelPower.width;
            }
            this.accuracyLabelX = this.hudBarX + this.barImage.width - this.labelAccuracy.width;
            if (this.accuracyLabelX < this.canvasBuffer.width / 2) {
                this.accuracyLabelX = this.canvasBuffer.width / 2;
            }
            this.hudPowerStartX = this.hudBarX + 2 + 57;
            this.hudPowerEndX = this.hudBarX + 63;
        }
        this.orientation = n;
        // remap the direction keys to the screen orientation
        switch (this.orientation) {
            // Orientation 0: up lowers the view, down raises it, and left and right turn the aim
            // (GameCanvas bits 2, 64, 4, 32). The other cases rotate or mirror this map.
            case 0: {
                this.viewLowerMask = 2;
                this.viewRaiseMask = 64;
                this.aimLeftMask = 4;
                this.aimRightMask = 32;
                break;
            }
            case 3: {
                this.viewLowerMask = 64;
                this.viewRaiseMask = 2;
                this.aimLeftMask = 32;
                this.aimRightMask = 4;
                break;
            }
            case 5: {
                this.viewLowerMask = 4;
                this.viewRaiseMask = 32;
                this.aimLeftMask = 64;
                this.aimRightMask = 2;
                break;
            }
            case 6: {
                this.viewLowerMask = 32;
                this.viewRaiseMask = 4;
                this.aimLeftMask = 2;
                this.aimRightMask = 64;
                break;
            }
            default: {
                break;
            }
        }
        // Before the camera exists, only the masks and the layout change.
        if (this.ballCamera == null) {
            return;
        }
        this.ballCamera.setUpMode(this.orientation);
        this.computeCameraTarget();
    }

    /**
     * Creates and prefetches the five MIDI players in the order playSound's indices use: hit,
     * pling, in the hole, out of bounds, chord. An I/O or media error stops loading, and the
     * players after the failing one stay null.
     */
    private void loadSounds() {
        this.sounds = new Player[5];
        try {
            this.sounds[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/ballhit.mid"), "audio/midi");
            this.sounds[0].setLoopCount(1);
            this.sounds[0].prefetch();
            this.sounds[0].getControl("VolumeControl");
            this.sounds[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/pling.mid"), "audio/midi");
            this.sounds[1].setLoopCount(1);
            this.sounds[1].prefetch();
            this.sounds[2] = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/ballinhole.mid"), "audio/midi");
            this.sounds[2].setLoopCount(1);
            this.sounds[2].prefetch();
            this.sounds[3] = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/outofbounds.mid"), "audio/midi");
            this.sounds[3].setLoopCount(1);
            this.sounds[3].prefetch();
            this.sounds[4] = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/chord.mid"), "audio/midi");
            this.sounds[4].setLoopCount(1);
            this.sounds[4].prefetch();
        }
        catch (IOException ex) {
            System.out.println(ex);
        }
        catch (MediaException ex2) {
            System.out.println(ex2);
        }
    }

    /**
     * Maps levels 0 to 3 to VolumeControl levels 0, 33, 67 and 100. Other levels are stored but
     * change no volume.
     */
    public final void setVolume(final int soundLevel) {
        this.soundLevel = soundLevel;
        switch (soundLevel) {
            case 0: {
                this.applyVolume(0);
                break;
            }
            case 1: {
                this.applyVolume(33);
                break;
            }
            case 2: {
                this.applyVolume(67);
                break;
            }
            case 3: {
                this.applyVolume(100);
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Sets the level on each player that offers a VolumeControl. Does nothing before the sounds
     * exist.
     */
    private void applyVolume(final int level) {
        if (this.sounds == null) {
            return;
        }
        for (int i = 4; i >= 0; --i) {
            if ((VolumeControl)this.sounds[i].getControl("VolumeControl") != null) {
                ((VolumeControl)this.sounds[i].getControl("VolumeControl")).setLevel(level);
            }
        }
    }

    /**
     * Plays sound n unless sound is off, or the current sound is still playing and outranks it.
     * The previous player is rewound and stopped first, and the new one counts as playing for its
     * duration.
     */
    private void playSound(final int n) {
        if (this.soundLevel == 0) {
            return;
        }
        try {
            // a lower-priority sound does not cut off one still playing
            if (this.gameTime < this.soundUntil && GolfCanvas.soundPriority[this.currentSound] < GolfCanvas.soundPriority[n]) {
                return;
            }
            try {
                // Errors from rewinding or stopping the old player are ignored, so the new one
                // still starts.
                this.sounds[this.currentSound].setMediaTime(0L);
                this.sounds[this.currentSound].stop();
            }
            catch (Exception ex) {}
            this.currentSound = n;
            this.soundUntil = this.gameTime + GolfCanvas.soundDurations[n];
            this.sounds[n].start();
        }
        catch (MediaException ex2) {
            System.err.println(ex2);
        }
    }

    /**
     * Vibrates for n ms through the MIDlet's display when vibration is enabled.
     */
    public final void vibrate(final int n) {
        if (this.vibrateEnabled) {
            MinigolfMIDlet.display.vibrate(n);
        }
    }

    /**
     * Sums all 18 hole scores; unplayed holes hold 0.
     */
    private static void recalcTotal(final Player2 player2) {
        player2.totalScore = 0;
        for (int i = 0; i < 18; ++i) {
            player2.totalScore += player2.holeScores[i];
        }
    }

    /**
     * Updates the camera, then removes its target.
     */
    private void clearCameraTarget() {
        this.ballCamera.update();
        this.ballCamera.setTarget(null);
    }

    public final void keyPressed(final int n) {
    }

    /**
     * Back, menu and reset are latched on key release. 48 is Canvas.KEY_NUM0, which toggles the
     * overview while aiming.
     */
    public final void keyReleased(final int n) {
        if (n == -11 || n == -7) {
            GolfCanvas.backPressed = true;
        }
        else if (n == -8) {
            GolfCanvas.menuKeyPressed = true;
        }
        else if (n == 48) {
            GolfCanvas.resetPressed = true;
        }
    }

    /**
     * Hud actions, including back, are passed to hud.select.
     */
    public final void onAction(final int n, final int n2) {
        this.hud.select();
    }

    public final void onBack() {
        this.hud.select();
    }

    public final void onChoice(final int n, final int n2) {
    }

    /**
     * Runs when a Hud panel closes and picks the next screen from the state. After the scorecard
     * (10) on hole 18, the save is cleared and a high score opens the table. Otherwise the next
     * active player plays this hole, a multiplayer game sends scores, several local players see
     * the leaderboard or result, and a single player goes to the menu after hole 18. States 12, 11
     * and 15 have their own branches; paths that do not return load the next hole.
     */
    public final void onFinish() {
        if (this.state == 10) {
            if (this.holeNumber == 18) {
                this.midlet.clearSavedGame();
                this.gameActive = false;
                if (this.midlet.isHighScore(this.players[this.currentPlayer].totalScore)) {
                    this.showHighScores(this.midlet.addHighScore(this.players[this.currentPlayer]));
                    return;
                }
            }
            // Remote players are marked inactive in startGame, so the turn passes only to a
            // following player who is active.
            if (this.players.length - 1 > this.currentPlayer && this.players[this.currentPlayer + 1].active) {
                ++this.currentPlayer;
                this.loadHole(this.hole);
                return;
            }
            if (this.players.length > 1 || this.multiplayer) {
                if (this.multiplayer) {
                    this.sendHoleScores();
                    return;
                }
                if (this.holeNumber == 18) {
                    this.showResult();
                    return;
                }
                this.showLeaderboard();
                return;
            }
            if (this.holeNumber >= 18) {
                this.midlet.resetToMenu();
                return;
            }
        }
        else if (this.state == 12) {
            if (this.players.length - 1 > this.currentPlayer && this.players[this.currentPlayer + 1].active) {
                ++this.currentPlayer;
                this.loadHole(this.hole);
                return;
            }
            if (this.players.length <= 1) {
                this.midlet.resetToMenu();
                return;
            }
            if (this.multiplayer) {
                this.sendHoleScores();
                return;
            }
            this.showResult();
            return;
        }
        else if (this.state == 11) {
            // After the final leaderboard the link is closed and the game returns to the menu.
            // Earlier holes fall through to loading the next hole.
            if (this.holeNumber == 18) {
                if (this.link != null) {
                    this.link.setListener(null);
                    this.link.close();
                }
                this.midlet.resetToMenu();
                return;
            }
        }
        else {
            if (this.state != 15) {
                return;
            }
            if (this.players.length > 1) {
                this.showLeaderboard();
                return;
            }
        }
        this.loadNextHole();
    }

    public final void onName(final String s) {
    }

    /**
     * The MIDlet is paused while the canvas is hidden and resumed when it is shown.
     */
    public final void hideNotify() {
        this.midlet.setPaused(true);
    }

    public final void showNotify() {
        this.midlet.setPaused(false);
    }

    /**
     * Resumes play. In state 13 it reopens the wait panel, and when no game is running it loads
     * the saved game; then it clears input.
     */
    public final void onResume() {
        this.paused = false;
        if (this.gameActive) {
            switch (this.state) {
                case 13: {
                    this.showWaitMenu();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else {
            this.midlet.loadGame(this);
        }
        this.resetInput();
        // The select press that chose Continue must not also start the swing.
        this.leftHeld = true;
        // The tick clock restarts now, so the paused time is not simulated.
        this.lastTickTime = System.currentTimeMillis();
        this.gameActive = true;
    }

    /**
     * Reads a saved game in exactly the order saveState writes it, rebuilds the hole from its
     * file, and puts the game into a state that can continue. The camera must already exist, so
     * start has to run first.
     */
    public final void loadState(final DataInputStream dataInputStream) throws IOException {
        this.readCommonState(dataInputStream);
        this.holeNumber = dataInputStream.readInt();
        // Only the hole number is saved; the hole data comes back from its file.
        this.hole = new StageParser().load("/holes/hole" + this.holeNumber + ".txt");
        this.players = new Player2[dataInputStream.readInt()];
        for (int i = 0; i < this.players.length; ++i) {
            this.players[i] = new Player2("LOAD");
            this.players[i].readFrom(dataInputStream);
        }
        final boolean textStyles = MinigolfMIDlet.textStyles;
        this.currentPlayer = dataInputStream.readInt();
        this.strokes = dataInputStream.readInt();
        this.strokeLabel = new RotatedImage(ImageUtil.drawTextImage(String.valueOf(this.strokes), GolfCanvas.font, 16773632, 0, textStyles ? 1 : 0));
        // The power is held here because prepareShot zeroes powerPull; it is restored afterwards.
        final float float1 = dataInputStream.readFloat();
        this.swingOffset = dataInputStream.readFloat();
        this.postureId = dataInputStream.readInt();
        this.postureFrame = dataInputStream.readInt();
        this.ballRespawn.x = dataInputStream.readInt();
        this.ballRespawn.y = dataInputStream.readInt();
        this.ballRespawn.z = dataInputStream.readInt();
        this.ballX = dataInputStream.readFloat();
        this.ballY = dataInputStream.readFloat();
        this.ballZ = dataInputStream.readFloat();
        this.ballPos.x = (int)this.ballX;
        this.ballPos.y = (int)this.ballY;
        this.ballPos.z = (int)this.ballZ;
        this.ballPrevPos.x = dataInputStream.readInt();
        this.ballPrevPos.y = dataInputStream.readInt();
        this.ballPrevPos.z = dataInputStream.readInt();
        this.ballVx = dataInputStream.readFloat();
        this.ballVz = dataInputStream.readFloat();
        this.prevCollided = dataInputStream.readBoolean();
        this.ballIdle = dataInputStream.readBoolean();
        final int int1 = dataInputStream.readInt();
        final int int2 = dataInputStream.readInt();
        // The ball's group and section come back as the indices saveState wrote.
        this.ballSection = this.hole.groups[int1].sections[int2];
        this.ballGroup = this.hole.groups[int1];
        this.ballCamera.load(dataInputStream);
        this.cameraTarget.x = dataInputStream.readInt();
        this.cameraTarget.y = dataInputStream.readInt();
        this.cameraTarget.z = dataInputStream.readInt();
        if (this.ballCamera.hasTarget) {
            this.ballCamera.setTarget(this.cameraTarget);
        }
        this.overheadView = dataInputStream.readBoolean();
        // Aiming states restart the shot with the saved power, state 7 puts the ball on the tee,
        // state 8 opens the scorecard, and state 9 skips to the flyover's last pose and the shot.
        switch (this.state) {
            case 1:
            case 2:
            case 3:
            case 4: {
                this.prepareShot();
                this.powerPull = float1;
                return;
            }
            case 7: {
                this.resetBall();
                break;
            }
            case 8: {
                this.showScorecard();
                return;
            }
            case 9: {
                this.ballCamera.setPosition(this.hole.flybyPoints[this.hole.flybyPoints.length - 1]);
                this.ballCamera.aimAt(this.hole.flybyTargets[this.hole.flybyPoints.length - 1]);
                this.prepareShot();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * First block of the save, read field for field in writeCommonState's order.
     */
    private void readCommonState(final DataInputStream dataInputStream) throws IOException {
        this.gameTime = dataInputStream.readLong();
        this.state = dataInputStream.readInt();
        this.stateDeadline = dataInputStream.readLong();
        this.fromIndex = dataInputStream.readInt();
        this.toIndex = dataInputStream.readInt();
        this.progress = dataInputStream.readFloat();
        this.waiting = dataInputStream.readBoolean();
        this.savedPos.x = dataInputStream.readInt();
        this.savedPos.y = dataInputStream.readInt();
        this.savedPos.z = dataInputStream.readInt();
        this.savedVel.x = dataInputStream.readInt();
        this.savedVel.y = dataInputStream.readInt();
        this.savedVel.z = dataInputStream.readInt();
        this.roundTimer = dataInputStream.readLong();
    }

    /**
     * Writes the game in the order loadState reads it; the two must change together when fields
     * are added.
     */
    public final void saveState(final DataOutputStream dataOutputStream) throws IOException {
        this.writeCommonState(dataOutputStream);
        dataOutputStream.writeInt(this.holeNumber);
        dataOutputStream.writeInt(this.players.length);
        for (int i = 0; i < this.players.length; ++i) {
            this.players[i].writeTo(dataOutputStream);
        }
        dataOutputStream.writeInt(this.currentPlayer);
        dataOutputStream.writeInt(this.strokes);
        dataOutputStream.writeFloat(this.powerPull);
        dataOutputStream.writeFloat(this.swingOffset);
        dataOutputStream.writeInt(this.postureId);
        dataOutputStream.writeInt(this.postureFrame);
        dataOutputStream.writeInt(this.ballRespawn.x);
        dataOutputStream.writeInt(this.ballRespawn.y);
        dataOutputStream.writeInt(this.ballRespawn.z);
        dataOutputStream.writeFloat(this.ballX);
        dataOutputStream.writeFloat(this.ballY);
        dataOutputStream.writeFloat(this.ballZ);
        dataOutputStream.writeInt(this.ballPrevPos.x);
        dataOutputStream.writeInt(this.ballPrevPos.y);
        dataOutputStream.writeInt(this.ballPrevPos.z);
        dataOutputStream.writeFloat(this.ballVx);
        dataOutputStream.writeFloat(this.ballVz);
        dataOutputStream.writeBoolean(this.prevCollided);
        dataOutputStream.writeBoolean(this.ballIdle);
        if (this.ballSection == null) {
            System.out.println("************ WARNING! BALL IS NOT IN A SECTION WHEN SAVING *****");
        }
        // The ball's section is stored as its group index and section index.
        for (int j = 0; j < this.hole.groups.length; ++j) {
            for (int k = 0; k < this.hole.groups[j].sections.length; ++k) {
                if (this.ballSection == this.hole.groups[j].sections[k]) {
                    dataOutputStream.writeInt(j);
                    dataOutputStream.writeInt(k);
                }
            }
        }
        this.ballCamera.save(dataOutputStream);
        dataOutputStream.writeInt(this.cameraTarget.x);
        dataOutputStream.writeInt(this.cameraTarget.y);
        dataOutputStream.writeInt(this.cameraTarget.z);
        dataOutputStream.writeBoolean(this.overheadView);
    }

    private void writeCommonState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeLong(this.gameTime);
        dataOutputStream.writeInt(this.state);
        dataOutputStream.writeLong(this.stateDeadline);
        dataOutputStream.writeInt(this.fromIndex);
        dataOutputStream.writeInt(this.toIndex);
        dataOutputStream.writeFloat(this.progress);
        dataOutputStream.writeBoolean(this.waiting);
        dataOutputStream.writeInt(this.savedPos.x);
        dataOutputStream.writeInt(this.savedPos.y);
        dataOutputStream.writeInt(this.savedPos.z);
        dataOutputStream.writeInt(this.savedVel.x);
        dataOutputStream.writeInt(this.savedVel.y);
        dataOutputStream.writeInt(this.savedVel.z);
        dataOutputStream.writeLong(this.roundTimer);
    }

    /**
     * Returns a pending select once and clears it.
     */
    public static boolean consumeSelect() {
        if (GolfCanvas.selectPressed) {
            GolfCanvas.selectPressed = false;
            return true;
        }
        return false;
    }

    /**
     * Link failure closes the link. On the final leaderboard nothing else happens; while waiting
     * for scores, the game shows the error and continues offline in state 15.
     */
    public final void failed(final int n) {
        this.link.close();
        if (this.state == 11 && this.holeNumber == 18) {
            return;
        }
        if (this.state == 13) {
            this.showConnectionError();
            this.multiplayer = false;
            this.state = 15;
        }
    }

    public final void devicesFound(final Caption[] array) {
    }

    public final void connected() {
    }
}
