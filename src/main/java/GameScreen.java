/*
 * Runs a tennis match screen as one static state machine: the loader builds sprites, players and a
 * pre-rendered court buffer step by step, and update() is then called once per frame to scroll the
 * view, advance entities, react to keys and draw. Ball callbacks (onBallServed, onPlayerStrike,
 * onStrikeTrajectory, onBallBounce, checkNet) judge each event against the court lines, with the
 * net plane at z 18300 and the current target zone, and set rallyEndFlags. endRally turns those
 * flags into a point through awardPoint, which updates gamePoints, gamesWon and setsWon. Between
 * points updateRally steps a phase counter through fades, reactions, changes of ends and player
 * placement before startPoint returns to the serve state. Nearly all data lives in shared static
 * fields, so call order decides the result: for example, endRally resets the boards before
 * registerOut sets its own board.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
	/**
	 * Indexed [column][row] by registerBounce when a landing is within 500 of both a side line and
	 * a cross line; the value becomes hitCode, which drawBounceGauge draws as crossing or half-bar
	 * line pieces for codes 3 to 7.
	 */
	public static int[][] lineShapes;
	/**
	 * Cross lines in depth order, indexed by zone rows 0 to 4. Index 2 (18300) is the net plane
	 * used by checkNetContact, onBallBounce and the draw order; the home team plays at z above it
	 * and the away team below it.
	 */
	public static final int[] courtLinesZ = {6415, 11900, 18300, 24700, 30185};
	/**
	 * Side lines indexed by zone columns 0 to 4. Columns 0 and 4 bound the doubles zone and 1 and
	 * 3 the singles zone. Column 2 (9085) is the centre, which splits the service boxes and the
	 * left and right halves of the screen.
	 */
	public static final int[] courtLinesX = {3660, 4970, 9085, 13200, 14510};
	/**
	 * Indexed directly by a point count from 0 to 3; callers cap the index at 3 once a side has 4
	 * or more points.
	 */
	public static final String[] pointLabels = {"0", "15", "30", "40"};
	/**
	 * Screen-buffer rectangles {x, y, width, height}. Entries 0 to 2 lie under the three board
	 * animations and 3 to 6 under ball kids 0 to 3 (slot = kid index + boardAnims.length).
	 * captureBackdrops saves these regions so that a frame baked into the buffer can be erased
	 * later.
	 */
	public static final int[][] backdropRects = {{73, 30, 31, 24}, {106, 30, 48, 24}, {156, 30, 31, 24}, {42, 23, 12, 29},
			{206, 23, 12, 29}, {9, 137, 21, 16}, {224, 116, 21, 16}};
	/**
	 * Three values per court, read by loadCourt at courtId*3 into surfaceRoll, surfaceBounce and
	 * surfacePace.
	 */
	static int[] surfaceData;
	private static int lastMessageId;
	private static int[] menuSlots;
	/**
	 * One colour per court index; paletteFor writes it into palette entry 11 of the player
	 * palettes, and loadStep writes it into entry 10 of the ball-kid palette.
	 */
	public static final int[] teamColors = {-5618136, -13018773, -11372243};
	/**
	 * 15 is the match mode set by the constructor; 16 changes the vertical scroll limit, a
	 * pause-menu label and the quit path.
	 */
	public static int mode;
	protected static Entity[] entities;
	public static Animation btnLeftPanel;
	public static Animation btnRightPanel;
	public static Animation btnRightAlt;
	public static Animation btnLeftAlt;
	public static int viewDistance;
	public static int viewScale;
	/**
	 * Used by project as values scaled by 128: each product is rounded with +64 and shifted right
	 * by 7.
	 */
	private static long camCos;
	private static long camSin;
	/**
	 * When true, updateScroll calls autoScrollStep every frame. setScroll turns it off for fixed
	 * camera shots, and resetScroll turns it back on.
	 */
	protected static boolean autoScroll;
	protected static int baseScrollX;
	protected static int baseScrollY;
	/**
	 * Offset of the 176-pixel-wide view into the 258-pixel screenBuffer, kept within 0..82.
	 * scrollY is the vertical offset, capped at 45 in mode 15 and 35 in mode 16 by updateScroll.
	 */
	protected static int scrollX;
	protected static int scrollY;
	protected static int scrollYStep;
	protected static int scrollXStep;
	private static int scrollAnchorX;
	/**
	 * Position that autoScrollStep moves scrollX toward; focusOn sets it from the followed
	 * player's buffer x.
	 */
	private static int scrollTargetX;
	private static int[] focusPoint = new int[2];
	/**
	 * Projected near-baseline reference values filled by initView; mapToScreen scales every
	 * projected point from them.
	 */
	static int mapMinX;
	static int mapMinY;
	static int mapMaxX;
	/**
	 * 258x239 pre-rendered court. The speed readout, the clock and finished board and ball-kid
	 * frames are painted into it, so they persist until restoreBackdrops or a court reload
	 * repaints it.
	 */
	protected static Image screenBuffer;
	static Entity gameBall;
	static Player userPlayer;
	/**
	 * Non-null when a stored match is resumed. startMatchSetup then uses it as the server, skips
	 * the intro and clears it afterwards.
	 */
	static Player savedServer;
	protected static boolean doublesMatch;
	public static Sprite[] homeSprites;
	public static Sprite ballSprite;
	public static Sprite iconSheet;
	public static int courtIndex;
	public static int surfaceBounce;
	public static int surfacePace;
	public static int surfaceRoll;
	static Player opponentPlayer;
	private static Player[] allPlayers;
	private static int playerCount;
	/**
	 * homeSide value of the team that must play the ball next. onPlayerStrike sets it to the
	 * striker's opposite and prepareServeSide to the server's side; true means the ball has to
	 * land at z above 18300.
	 */
	static boolean activeSide;
	private static Player partnerPlayer;
	private static Player opponentPartner;
	private static Player userTeamStriker;
	private static Player rivalTeamStriker;
	/**
	 * 0 or 1 in doubles. prepareServeSide flips it after each point and switchServer resets it; at
	 * 1, getOpponent returns the rival's teammate, so the receiver alternates together with the
	 * serve court.
	 */
	static int sideToggle;
	static Player servingPlayer;
	/**
	 * Screen state: 1 intro walk-in, 2 waiting for the serve, 5 rally and between-point sequence,
	 * 7 statistics, 8 match-end prompt, 10 paused, 11 tutorial message.
	 */
	public static int state;
	private static int previousState;
	static Sprite turnSprite;
	private static Sprite[] awaySprites;
	private static Sprite umpireSheet;
	private static Sprite bounceGaugeSprite;
	private static Sprite lowerHudSprite;
	private static Sprite ballKidSheet;
	private static Sprite walkInSprite;
	static Animation hintAnim;
	private static Animation turnAnim;
	/**
	 * classifyBounce fills nearestCol, nearestRow, offsetY and offsetX: the zone lines nearest to
	 * the landing and the signed distances to them (offsetX along x, offsetY along z).
	 */
	static int nearestCol;
	static int nearestRow;
	static int zoneResult;
	static int offsetY;
	static int offsetX;
	/**
	 * Line shape for drawBounceGauge: 0 none, 1 cross line only, 2 side line only, other values
	 * from lineShapes.
	 */
	static int hitCode;
	static int bounceVx;
	static int bounceVz;
	/**
	 * Strokes in the current point including the serve. onPlayerStrike increments it after its
	 * checks, so a value of 1 there means the return of serve.
	 */
	static int shotCount;
	/**
	 * Raised by one per stroke in onPlayerStrike and shown by drawClock.
	 */
	static int elapsedTicks;
	/**
	 * Bits set by the register* methods: 0x1 net, 0x2 out, 0x4 landed on the striker's own half,
	 * 0x8 illegal return, 0x10 second bounce; endRally also tests 0x20. Zero while the rally is
	 * live.
	 */
	static int rallyEndFlags;
	/**
	 * frameTick at which the rally ended; onBallServed sets it to 0, and drawBounceGauge and the
	 * between-point delays measure from it.
	 */
	static int lastEventTime;
	/**
	 * Target rectangle of the current shot, held as column and row indexes into courtLinesX and
	 * courtLinesZ; setZone writes all four.
	 */
	static int zoneColLo;
	static int zoneRowHi;
	static int zoneColHi;
	static int zoneRowLo;
	private static int outBounceX;
	private static int outBounceZ;
	private static Animation[] boardAnims;
	private static Animation umpireAnim;
	private static int inCallBoard;
	/**
	 * frameTick at which an in-call board animation started; updateRally reverts that board after
	 * 12 frames. 0 means none is pending.
	 */
	private static long inCallSince;
	private static final int[] scratchPoint = new int[8];
	/**
	 * Games needed to win a set; 6 is the only value with a 6-all tie-break.
	 */
	private static int winTarget;
	private static int setCount;
	/**
	 * Point counts indexed [set][game][side], where side 0 is the user's team; there are 13 game
	 * slots per set and 3 sets.
	 */
	static byte[][][] gamePoints;
	static byte[][] gamesWon;
	static byte[] setsWon;
	static int gameIndex;
	static int setIndex;
	/**
	 * Serve faults in the current point: 0 on the first serve, 1 on the second.
	 */
	public static int retryCount;
	public static boolean matchOver;
	/**
	 * Negative while the user's team wins points in a row, positive while the rivals do;
	 * awardPoint restarts it at ±1 when the winner changes.
	 */
	private static int pointStreak;
	/**
	 * Sound cue played by playPendingCue once the players are idle: 2 plays sound 19, 1 or -1 play
	 * sound 18, 0 plays nothing.
	 */
	private static int pendingCue;
	static String hintText;
	/**
	 * messageId is a string shown first after a rally ends (16 draws an out bubble). messageType
	 * is -2 for a score call, 1 for a game, set or match announcement and -1 for none.
	 */
	static int messageId;
	static int messageType;
	static String announceText;
	static int messageTimer;
	private static Image panelImageA;
	private static Image panelImageB;
	private static Image topStrip;
	private static boolean panelDirty;
	/**
	 * softKeyB 31 enables pausing and softKeyA 8 enables skipping, as checked at the end of
	 * update; -1 hides a key.
	 */
	private static int softKeyB;
	private static int softKeyA;
	/**
	 * Set at the end of update and therefore read by the next frame's logic, after which it is
	 * cleared again.
	 */
	private static boolean skipRequested;
	/**
	 * Score-panel slide: 1..5 sliding in, -5..-1 sliding out, 0 about to open, -118850 hidden.
	 */
	private static int panelSlide;
	private static int lastStamp;
	/**
	 * Reaction codes given to Player.react at rally end: 0 none, 1 or 2 from the winners, 3 from
	 * losers after a long rally or streak, 18 or 19 for a match win, -1 in the tutorial.
	 */
	private static int userTeamAction;
	private static int rivalTeamAction;
	/**
	 * Between-point step used by updateRally: 0 waiting, 1 staging after a fade, 2 waiting for the
	 * staged animations, 3 fading into the next point, 4 between-point animations, 5 walking back
	 * after a change of ends.
	 */
	private static int phase;
	/**
	 * Counts 2, 1, 0 across points. At 0, startBetweenPoints gives the server animation 6 or 7 and
	 * endRally may animate the far ball kids.
	 */
	private static int cycleCounter;
	/**
	 * Indexes 0 and 1 are the far kids, 2 and 3 the net kids and 4 the near kid; only indexes 0 to
	 * 3 are baked into the buffer.
	 */
	private static Animation[] ballKidAnims;
	private static Entity leftNetKid;
	private static Entity rightNetKid;
	/**
	 * 1 when the buffer region holds a baked animation frame and its saved backdrop must be
	 * repainted before the animation is drawn live again.
	 */
	private static int[] backdropDirty;
	private static Image[] backdrops;
	/**
	 * Action code (11 or 12) for a disputed-call reaction, set by setTurnCode; -1 means none.
	 */
	private static int playerTurnCode;
	private static int opponentTurnCode;
	/**
	 * Counters indexed [stat][side], with the side given by serverSideIndex. Row 0/4: serves on
	 * first/second serve; 1/5: points counted; 3/7: won by the server; 2/6: serves that bounced
	 * twice untouched; 8: double faults; 9: strokes of shotType 1.
	 */
	static int[][] statCounts;
	/**
	 * 1 or 2: which court layout loadCourt draws and where the umpire, clock and readout sit.
	 * swapCourtSides toggles it.
	 */
	static int sideIndex;
	public static boolean sidePending;
	/**
	 * True while the ball still has to be drawn this frame; drawBallIfBehind clears it the first
	 * time a depth beyond the ball is reached.
	 */
	private static boolean ballPending;
	/**
	 * Side-change message step: 0 none; 1 shows one message and performs the swap after 10 frames;
	 * 2 shows the other message with the umpire icon.
	 */
	private static int swapStep;
	/**
	 * Hold court x/z before projectHint and buffer pixels after it; the intro reuses them as
	 * random screen positions. A hintX of 0 means no hint.
	 */
	private static int hintX;
	private static int hintY;
	/**
	 * Message-box state: text, icon flag, answer kind, slide state, wrapped layout and timeout,
	 * all set by openMessage and read by drawMessage.
	 */
	private static String menuLabel;
	private static boolean menuWithIcon;
	private static int menuKind;
	private static int menuState;
	private static int menuHeight;
	private static int[][] menuLayout;
	private static int menuLineCount;
	private static int menuOpenTime;
	private static int menuTimeout;
	private static boolean isFirstGame;
	/**
	 * -1 outside the tutorial; otherwise the index, 43 to 49, of the tutorial message last opened.
	 */
	static int tutorialStep;
	/**
	 * frameTick when a tutorial step was reached; update shows that step 6 frames later.
	 */
	private static int actionTime;
	private static int firstHitTime;
	private static int promptCount;
	/**
	 * Counts serves during the tutorial.
	 */
	private static int msgStage;
	/**
	 * Counts demo-ball first landings in step 46 and landings on the rival half in step 47.
	 */
	private static int tutorialLandings;
	private static Entity demoBall;
	/**
	 * Pause sub-state: 1 grid, 2 options, 3 confirmation, 4 resume message, 5 or 6 two-choice
	 * confirmation, 7 that menu.
	 */
	private static int pauseState;
	/**
	 * The speed readout animates while this is true; rollStep picks the digit being rolled.
	 */
	private static boolean speedRolling;
	private static int rollStep;
	private static int serveSpeed;
	private static int rolledSpeed;
	private static int digitStepTicks;
	private static int digitTick;
	/**
	 * Digits of the rolling readout: [0] hundreds, [1] tens, [2] units.
	 */
	private static int[] digits;

	/**
	 * Puts the screen in match mode 15 and clears the intro, speed-readout and tutorial
	 * bookkeeping. resetView also sets up the camera, so construction has to come before any
	 * projection.
	 */
	public GameScreen() {
		mode = 15;
		playerCount = 0;
		resetView();
		clearHint();
		speedRolling = false;
		rollStep = 1;
		isFirstGame = false;
		tutorialStep = -1;
		actionTime = 0;
		firstHitTime = 0;
		promptCount = 0;
		msgStage = 0;
		tutorialLandings = 0;
	}

	/**
	 * Derives the match length from the options: matchOptions[2] = 4 gives winTarget 6, and
	 * matchOptions[3] = 1 gives setCount 3, so two sets win. A fresh match (no savedServer) starts
	 * on side 1.
	 */
	private static void initMatchSettings() {
		sideToggle = 0;
		doublesMatch = GameCanvas.isDoubles();
		winTarget = GameCanvas.matchOptions[2] + 2;
		setCount = 2 * GameCanvas.matchOptions[3] + 1;
		if (savedServer == null)
			sideIndex = 1;
		sidePending = false;
	}

	/**
	 * Places the two net kids 2000 either side of the net plane (z 16300 and 20300) at opposite
	 * side lines; the pair swaps depth when sideIndex is 1.
	 */
	private static void placeNetKids() {
		int leftKidZ = 16300, rightKidZ = 20300;
		if (sideIndex == 1) {
			leftKidZ = 20300;
			rightKidZ = 16300;
		}
		leftNetKid.setPosition(new int[] { 1660, 0, leftKidZ }, null, null);
		rightNetKid.setPosition(new int[] { 16510, 0, rightKidZ }, null, null);
	}

	/**
	 * Allocates the per-match arrays, counts the play and stores record 1, then creates the net
	 * kids and places them using the current sideIndex.
	 */
	protected static void init() {
		allocSprites();
		allPlayers = new Player[4];
		menuSlots = new int[]{-1, -1, -1};
		backdropDirty = new int[7];
		backdrops = new Image[7];
		statCounts = new int[10][2];
		digits = new int[3];
		GameCanvas.playCount++;
		GameCanvas.saveOrLoadRecord(true, 1);
		gamePoints = new byte[3][13][2];
		gamesWon = new byte[3][2];
		setsWon = new byte[2];
		awaySprites = new Sprite[3];
		leftNetKid = new Entity(GameCanvas.matchScreen, 8);
		rightNetKid = new Entity(GameCanvas.matchScreen, 8);
		placeNetKids();
		initMatchSettings();
	}

	protected static void followFocusedPlayer() {
		if (mode == 15) {
			followPlayer(focusedPlayer());
		}
	}

	/**
	 * In state 2 the camera target is left unchanged.
	 */
	protected static void followPlayer(Player courtPlayer) {
		if (state != 2)
			focusOn(courtPlayer);
	}

	/**
	 * Frees pooled entities, strings, sprite caches and images, then nulls the match's references
	 * in releaseResources; the scratch size goes back to 4096 for the next screen.
	 */
	public static void release() {
		GameCanvas.clearPool();
		GameCanvas.releaseStrings(2);
		Sprite.releaseShared();
		GameCanvas.freeImage();
		GameCanvas.iconSprite.release(true);
		GameCanvas.hudSprite.release(true);
		releaseResources();
		Sprite.setScratchSize(4096);
	}

	/**
	 * 0 when the user's team serves, otherwise 1; used as the statCounts column.
	 */
	private static int serverSideIndex() {
		if (userPlayer.homeSide == servingPlayer.homeSide)
			return 0;
		return 1;
	}

	/**
	 * Called once the serve is struck. Records the serve in statCounts row 0 or 4, converts the
	 * launch speed for the readout, and runs the same bookkeeping as any other stroke
	 * (onPlayerStrike, then onStrikeTrajectory) before clearing messages and entering rally state
	 * 5.
	 */
	public void onBallServed() {
		if (doublesMatch) {
			userTeamStriker = userPlayer;
			rivalTeamStriker = opponentPlayer;
		}
		if (retryCount == 0)
			statCounts[0][serverSideIndex()]++;
		else
			statCounts[4][serverSideIndex()]++;
		lastEventTime = 0;
		rallyEndFlags = 0;
		servingPlayer.prepareServe();
		// Worked values for flightSpeed 25000: the first branch gives 25000/1000 = 25, then *36/10
		// = 90, then *13/8 = 146; the second gives 25000/1609 = 15, then 54, then 87. The early
		// integer division drops fractions, so the readout moves in coarse steps.
		int flightSpeed = Entity.magnitude(gameBall.vx, gameBall.vy, gameBall.vz, 12);
		// ball speed shown in km/h or mph
		if (GameCanvas.userOptions[4] == 1) {
			serveSpeed = flightSpeed / 1000 * 36 / 10 * 13 / 8;
		} else {
			serveSpeed = flightSpeed / 1609 * 36 / 10 * 13 / 8;
		}
		// Restarts rollSpeedReadout at step 1, with every digit starting from 0.
		rolledSpeed = 0;
		speedRolling = true;
		rollStep = 1;
		digits[0] = 0;
		digits[1] = 0;
		digits[2] = 0;
		// onPlayerStrike must run first: it sets the serve zone and flips activeSide, which
		// onStrikeTrajectory reads to choose which players plan their moves.
		onPlayerStrike(servingPlayer);
		onStrikeTrajectory(servingPlayer);
		gameBall.resetBounces();
		// The ball joins the entity pool only here, so updateEntities starts updating it from now
		// on.
		GameCanvas.addToPool(entities, gameBall);
		outBounceX = 0;
		outBounceZ = 0;
		messageId = -1;
		messageType = -1;
		messageTimer = 0;
		state = 5;
		// In the tutorial, msgStage counts serves and firstHitTime keeps the frame of the first
		// serve by a controller-1 player.
		if (tutorialStep != -1) {
			msgStage++;
			if (firstHitTime == 0 && servingPlayer.controller == 1)
				firstHitTime = GameCanvas.frameTick;
		}
	}

	/**
	 * Called during ball flight. Code 1 (the ball brushed over the net) only plays the turn and
	 * umpire animations. Code 2 also parks the ball just short of the net, keeps a fifth of its
	 * sideways speed and ends the rally as a net hit.
	 */
	public static void checkNet() {
		int code;
		if (mode == 15 && ((code = checkNetContact()) == 2 || code == 1)) {
			turnAnim.setAnimation(turnSprite, 0, -1);
			umpireAnim.setAnimation(umpireSheet, sideIndex == 1 ? 2 : 10, -1);
			if (code == 2) {
				// vz > 0 means travelling toward higher z, so the ball is put 200 before the plane
				// on the side it came from (18100), and 18500 for the other direction.
				if (gameBall.vz > 0)
					gameBall.setZ(18100);
				else
					gameBall.setZ(18500);
				gameBall.vx = gameBall.vx / 5;
				gameBall.vy = 0;
				gameBall.vz = 0;
				registerNetHit();
			}
		}
	}

	/**
	 * Judges a bounce only while the rally is live. The wrong-half test comes first and the
	 * second-bounce test next, so a first landing on the striker's own half counts as wrong side.
	 * Only a ball that is still moving is judged in or out.
	 */
	public void onBallBounce(Entity bouncedBall, int landX, int landY, int landZ) {
		if (state == 5 && rallyEndFlags == 0) {
			if (!activeSide && landZ > 18300 || activeSide && landZ < 18300) {
				registerWrongSide();
				return;
			}
			// bounces counts landings since resetBounces; more than one means the receiving side
			// missed the ball.
			if (bouncedBall.bounces > 1) {
				registerDoubleBounce();
				return;
			}
			if ((bouncedBall.vx != 0 || bouncedBall.vz != 0) && state == 5) {
				if (isBounceOut(landX, landZ)) {
					registerOut();
					outBounceX = landX;
					outBounceZ = landZ;
				} else
					registerInBounce();
				// Runs after registerOut, which already stamped lastEventTime through endRally;
				// drawBounceGauge needs both that time and hitCode.
				registerBounce(landX, landZ);
			}
			return;
		}
		// Outside a live rally, only the tutorial's demo ball is counted, once on its first
		// landing.
		if (bouncedBall == demoBall && bouncedBall.bounces == 1)
			tutorialLandings++;
	}

	// decides which of the two team mates goes for the ball
	private static void assignReceiver(Player courtPlayer) {
		// netMate ends up as the partner nearer the net. Home players stand at z above 18300, so
		// the smaller z is nearer the net there; on the away side it is the larger z.
		Player mate = getTeammate(courtPlayer);
		Player netMate = courtPlayer;
		Player backMate = mate;
		if (courtPlayer.homeSide && courtPlayer.posZ > mate.posZ || !courtPlayer.homeSide && courtPlayer.posZ < mate.posZ) {
			netMate = mate;
			backMate = courtPlayer;
		}
		// Past the return of serve only; on the serve and the return the back player always takes
		// the ball.
		if (shotCount > 1) {
			int netZ = netMate.posZ;
			int backZ = backMate.posZ;
			int ballZ = gameBall.posZ;
			int landZ = gameBall.trajectory[gameBall.trajectory.length - 1][1];
			// Once the ball has passed the net player's depth, that player can no longer intercept
			// it.
			if (courtPlayer.homeSide && netZ < ballZ || !courtPlayer.homeSide && netZ > ballZ) {
				netMate.takesBall = false;
			} else if (courtPlayer.homeSide && landZ < backZ || !courtPlayer.homeSide && landZ > backZ) {
				// Ball lands in front of the back player: compare squared distances, with ties
				// going to the net player. The net player's distance is to the landing spot if the
				// ball also lands in front of him, otherwise only sideways to where it crosses his
				// depth. Example: 600 sideways (360000) against 500 sideways and 800 deep (890000)
				// gives the net player the ball.
				int landX = gameBall.trajectory[gameBall.trajectory.length - 1][0];
				int xF = netMate.posX - gameBall.xAtZ(netZ);
				int xE = 0;
				if (netMate.homeSide && landZ < netZ || !netMate.homeSide && landZ > netZ) {
					xF = netMate.posX - landX;
					xE = netZ - landZ;
				}
				int xD = backMate.posX - landX;
				int xC = backZ - landZ;
				if (xF * xF + xE * xE <= xD * xD + xC * xC)
					netMate.takesBall = true;
				else
					netMate.takesBall = false;
			} else {
				// Ball lands behind both players: take each player's crossing x at his own depth.
				// The net player's sideways run beyond 1600 of reach becomes a run time.
				netMate.interceptX = gameBall.xAtZ(netZ);
				backMate.interceptX = gameBall.xAtZ(backZ);
				int xE;
				if ((xE = Math.abs(netMate.interceptX - netMate.posX) - 1600) < 0)
					xE = 0;
				int runTime = xE / Player.runSpeeds[0];
				int xD;
				// If the ball's time to reach the net depth exceeds that run time by at least 1
				// after scaling by 12/1000, the net player takes it. Otherwise the
				// cross-multiplied test gives it to him when backLateral/backDepth exceeds
				// netLateral/netDepth, that is when he needs less sideways movement per unit of
				// ball distance.
				if (((xD = (ballZ - netZ) / gameBall.vz) - runTime) * 12 / 1000 >= 1)
					netMate.takesBall = true;
				else if (Math.abs(netZ - ballZ) * Math.abs(backMate.interceptX - backMate.posX)
						> Math.abs(backZ - ballZ) * Math.abs(netMate.interceptX - netMate.posX))
					netMate.takesBall = true;
				else
					netMate.takesBall = false;
			}
		} else
			netMate.takesBall = false;
		// Exactly one of the pair is marked to take the ball.
		backMate.takesBall = !netMate.takesBall;
	}

	/**
	 * Rally hints are dropped during the tutorial, which shows its own messages.
	 */
	private static void setHint(String hint) {
		if (tutorialStep == -1)
			hintText = hint;
	}

	/**
	 * Runs after each strike, once the ball's velocity is set. Predicts the flight and lets the
	 * receiving team's main player plan its move; outside the tutorial it also places the bounce
	 * hint. In doubles it records the striker and splits the ball between the receiving pair.
	 */
	public void onStrikeTrajectory(Player courtPlayer) {
		predictBall();
		if (activeSide == userPlayer.homeSide)
			userPlayer.planMove();
		else
			opponentPlayer.planMove();
		if (tutorialStep == -1)
			predictBounceHint();
		if (doublesMatch) {
			if (courtPlayer.homeSide == userPlayer.homeSide)
				userTeamStriker = courtPlayer;
			else
				rivalTeamStriker = courtPlayer;
			// mate is the receiving team's second player; assignReceiver then chooses between it
			// and its teammate.
			Player mate = partnerPlayer;
			if (activeSide != userPlayer.homeSide)
				mate = opponentPartner;
			mate.planMove();
			assignReceiver(mate);
		}
	}

	/**
	 * Called for every stroke including the serve, before activeSide is flipped, so the zone
	 * chosen here is where this ball must land, picked from the striker's side and whether the
	 * point is still at the serve.
	 */
	public void onPlayerStrike(Player courtPlayer) {
		if (courtPlayer.shotType == 1)
			statCounts[9][courtPlayer.homeSide == userPlayer.homeSide ? 0 : 1]++;
		// Before the rally starts this is the serve: the diagonal service box chosen from the
		// server's side and serveRight. Example: a home server on the right gets columns 1..2 and
		// rows 1..2, which is x 4970..9085 and z 11900..18300.
		if (state != 5 && (tutorialStep == -1 || courtPlayer.controller != 1)) {
			if (servingPlayer.homeSide) {
				if (servingPlayer.serveRight)
					setZone(1, 1, 2, 2);
				else
					setZone(2, 1, 3, 2);
			} else if (servingPlayer.serveRight)
				setZone(2, 2, 3, 3);
			else
				setZone(1, 2, 2, 3);
		} else if (doublesMatch) {
			// Rally shots use the whole opposite half: columns 0..4 in doubles and 1..3 in
			// singles.
			if (activeSide)
				setZone(0, 0, 4, 2);
			else
				setZone(0, 2, 4, 4);
		} else if (activeSide)
			setZone(1, 0, 3, 2);
		else
			setZone(1, 2, 3, 4);
		// From here on activeSide is the team that must return this ball.
		activeSide = !courtPlayer.homeSide;
		// Entity.NONE marks the offsets as unknown until classifyBounce measures a landing.
		offsetX = Entity.NONE;
		offsetY = Entity.NONE;
		hitCode = 0;
		playerTurnCode = -1;
		opponentTurnCode = -1;
		// shotCount 1 is the return of serve. An illegal hit, or in doubles a return by anyone
		// other than the designated receiver, is a fault.
		if (shotCount == 1) {
			if (courtPlayer.illegalHit || doublesMatch && courtPlayer != getOpponent(servingPlayer))
				registerHitFault();
			if (!courtPlayer.homeSide)
				boardAnims[1].setAnimation(umpireSheet, 7, -2);
			umpireAnim.setAnimation(umpireSheet, sideIndex == 1 ? 0 : 8, -1, true);
		}
		// The striker's partner repositions after each stroke.
		if (doublesMatch)
			getTeammate(courtPlayer).followUp();
		shotCount++;
		elapsedTicks++;
		clearHint();
	}

	public static Sprite getTeamSprite(boolean homeTeam, int index) {
		if (homeTeam)
			return homeSprites[index];
		return awaySprites[index];
	}

	/**
	 * Maps a player to the rival facing it diagonally for the current point. In doubles,
	 * sideToggle 1 switches to that rival's teammate, so the pairing changes every point together
	 * with serveRight.
	 */
	public static Player getOpponent(Player courtPlayer) {
		Player rival = null;
		if (courtPlayer == userPlayer)
			rival = opponentPlayer;
		else if (courtPlayer == opponentPlayer)
			rival = userPlayer;
		else if (doublesMatch) {
			if (courtPlayer == partnerPlayer)
				rival = opponentPartner;
			else
				rival = partnerPlayer;
		}
		if (doublesMatch && sideToggle == 1)
			rival = getTeammate(rival);
		return rival;
	}

	/**
	 * Pairs are fixed: userPlayer with partnerPlayer, and opponentPlayer with opponentPartner. In
	 * singles the partner fields are never filled.
	 */
	public static Player getTeammate(Player courtPlayer) {
		if (courtPlayer.homeSide == userPlayer.homeSide) {
			if (courtPlayer == userPlayer)
				return partnerPlayer;
			return userPlayer;
		}
		if (courtPlayer == opponentPlayer)
			return opponentPartner;
		return opponentPlayer;
	}

	/**
	 * Called before each new point. After the first point of a game the server changes service
	 * court, except on a second serve (retryCount > 0), which repeats from the same court. In a
	 * tie-break, switchTieBreakServer may also hand over the serve.
	 */
	private static void prepareServeSide() {
		activeSide = servingPlayer.homeSide;
		if (tutorialStep == -1 && retryCount == 0
				&& (gamePoints[setIndex][gameIndex][0] != 0 || gamePoints[setIndex][gameIndex][1] != 0)) {
			servingPlayer.serveRight = !servingPlayer.serveRight;
			if (doublesMatch)
				sideToggle = 1 - sideToggle;
			if (isTieBreak())
				switchTieBreakServer();
		}
		resetBoards();
	}

	/**
	 * Returns the net kids to their idle animations (5 and 6) and positions and takes them out of
	 * the entity pool so they stop moving. It is skipped when they are already idle, unless a
	 * change of ends is pending.
	 */
	private static void resetNetKids() {
		int current = ballKidAnims[2].animId;
		if (sidePending || current != 5 && current != 6) {
			ballKidAnims[2].setAnimation(ballKidSheet, 5, -2);
			ballKidAnims[3].setAnimation(ballKidSheet, 6, -2);
			placeNetKids();
			GameCanvas.removeFromPool(entities, leftNetKid);
			GameCanvas.removeFromPool(entities, rightNetKid);
		}
	}

	/**
	 * Performs a pending change of ends: toggles sideIndex, drops the old backdrops and caches,
	 * redraws the court for the new side into screenBuffer and recaptures the backdrops from it.
	 * The clock and speed readout are repainted because they live in that buffer; then players and
	 * umpire reset and the match is saved.
	 */
	private static void swapCourtSides() {
		if (sidePending) {
			if (sideIndex == 1)
				sideIndex = 2;
			else
				sideIndex = 1;
			for (int i = 0; i < 7; i++)
				backdrops[i] = null;
			Sprite.releaseCaches(-1);
			GameCanvas.clearPool();
			GameCanvas.collectGarbage();
			loadCourt(courtIndex, sideIndex);
			Sprite.setScratchSize(1536);
			GameCanvas.markPool();
			captureBackdrops(-1);
			resetNetKids();
			leftNetKid.updateIdle();
			rightNetKid.updateIdle();
			drawClock();
			drawSpeed(0);
			resetPlayers();
			resetUmpire();
			sidePending = false;
			saveOrLoadMatch(true);
		}
	}

	private static void resetBoards() {
		for (int i = 0; i < boardAnims.length; i++)
			boardAnims[i].setAnimation(umpireSheet, 7, -2);
	}

	/**
	 * Match mode only: restores every ball kid, board, the umpire and the player poses, recentres
	 * the view and repaints the clock.
	 */
	public static void resetHud() {
		if (mode == 15) {
			for (int i = 0; i < 2; i++)
				ballKidAnims[i].setAnimation(ballKidSheet, 0, -2);
			resetNetKids();
			ballKidAnims[4].setAnimation(ballKidSheet, 0, -2);
			resetBoards();
			umpireAnim.setAnimation(umpireSheet, sideIndex == 1 ? 1 : 9, -2);
			userPlayer.resetPose();
			opponentPlayer.resetPose();
			if (doublesMatch) {
				partnerPlayer.resetPose();
				opponentPartner.resetPose();
			}
			resetScroll();
			drawClock();
		}
	}

	/**
	 * Answers, before the game is counted, whether winning the current game would take the set.
	 * With winTarget 6 the side needs 5 games and a lead: 5-4 wins the set, 5-5 does not, 6-5
	 * does. Other targets need only winTarget-1 games, and in a tie-break the next game always
	 * decides.
	 */
	static boolean hasWonSet(int side) {
		if (isTieBreak())
			return true;
		boolean won = gamesWon[setIndex][side] >= winTarget - 1;
		if (winTarget == 6)
			won = won && gamesWon[setIndex][side] - gamesWon[setIndex][1 - side] >= 1;
		return won;
	}

	/**
	 * Chooses the pre-serve hint. String 62 shows at the start of a tie-break. 20 or 21 show when
	 * the leading side would take the set with this game, 21 when that set also wins the match.
	 * Otherwise 19 shows when the receiving team leads, e.g. the user's team serving at 3-4 gives
	 * lead -1.
	 */
	private static void updatePointHint() {
		if (isTieBreak() && retryCount == 0 && gamePoints[setIndex][gameIndex][0] == 0
				&& gamePoints[setIndex][gameIndex][1] == 0) {
			hintText = GameCanvas.getString(2, 62);
			return;
		}
		int lead;
		if ((lead = pointLead()) != 0) {
			int hint = -1;
			if (lead > 0 && hasWonSet(0) || lead < 0 && hasWonSet(1)) {
				if ((setCount + 1) / 2 - setsWon[lead > 0 ? 0 : 1] != 1)
					hint = 20;
				else
					hint = 21;
			} else {
				int server;
				if ((server = serverIndex()) == 0 && lead < 0 || server == 1 && lead > 0)
					hint = 19;
			}
			if (hint != -1)
				hintText = GameCanvas.getString(2, hint);
		}
	}

	/**
	 * Resets input and per-point counters, then places the players. Tutorial serves by the human
	 * use their own placement; everything else uses placeForServe/placeForReturn for both pairs.
	 * Ends in state 2 with the play soft keys, waiting for the serve.
	 */
	private static void startPoint() {
		GameCanvas.clearHeldKeys();
		GameCanvas.resetInput();
		swapStep = 0;
		pendingCue = 0;
		// cycleCounter runs 2, 1, 0, 2 and so on, one step per point.
		if (cycleCounter == 0)
			cycleCounter = 2;
		else
			cycleCounter--;
		phase = 0;
		shotCount = 0;
		inCallSince = 0L;
		panelSlide = 0;
		resetHud();
		if (tutorialStep != -1 && servingPlayer.controller == 1) {
			servingPlayer.prepareTutorialServe();
			getOpponent(servingPlayer).prepareTutorialReturn();
		} else {
			updatePointHint();
			servingPlayer.placeForServe(servingPlayer.serveRight, 0);
			getOpponent(servingPlayer).placeForReturn(servingPlayer.serveRight, 0);
			if (doublesMatch) {
				Player mate = getTeammate(servingPlayer);
				mate.placeForServe(servingPlayer.serveRight, 1);
				getOpponent(mate).placeForReturn(servingPlayer.serveRight, 1);
			}
			lastStamp = GameCanvas.frameTick;
		}
		state = 2;
		setPlaySoftKeys();
	}

	// 2 = ball hit the net, 1 = ball just cleared it
	private static int checkNetContact() {
		// A ball that did not move in z this frame cannot cross the net.
		if (gameBall.prevZ == gameBall.posZ)
			return 0;
		int h = gameBall.vz;
		int a = gameBall.prevZ;
		int b = gameBall.posZ;
		int c;
		// Only between the net posts (x 4315..13855), and only when this frame's move crossed z
		// 18300 in the direction of travel.
		if ((c = gameBall.posX) >= 4315 && c <= 13855
				&& (h > 0 && a < 18300 && b > 18300 || h < 0 && a > 18300 && b < 18300)) {
			int height;
			// Interpolates the height at the net plane between the previous and current positions.
			// Example: z going from 18000 to 18600 with y from 800 to 1000 gives
			// (-300)*(-200)/(-600)+1000 = 900, below 950, so the ball hits the net. With y from
			// 900 to 1200 the height is 1050, which clears it.
			if ((height = Math.abs((18300 - b) * (gameBall.prevY - gameBall.posY) / (a - b) + gameBall.posY)) < 950)
				return 2;
			if (height < 1000)
				return 1;
			return 0;
		}
		return 0;
	}

	private static void setZone(int colLo, int rowLo, int colHi, int rowHi) {
		zoneColLo = colLo;
		zoneRowLo = rowLo;
		zoneColHi = colHi;
		zoneRowHi = rowHi;
	}

	/**
	 * Records a line shape for the bounce gauge. This happens when the landing lies within the
	 * zone ±500 along one axis and within 500 of a line on the other. The ball's horizontal
	 * velocity is kept for drawing the flight direction.
	 */
	static void registerBounce(int landX, int landZ) {
		if (landX >= courtLinesX[zoneColLo] - 500 && landX <= courtLinesX[zoneColHi] + 500 && Math.abs(offsetY) <= 500
				|| landZ >= courtLinesZ[zoneRowLo] - 500 && landZ <= courtLinesZ[zoneRowHi] + 500 && Math.abs(offsetX) <= 500) {
			int k = -1;
			int l = -1;
			if (Math.abs(offsetY) <= 500)
				k = nearestRow;
			if (k != -1) {
				if (Math.abs(offsetX) <= 500)
					l = nearestCol;
				if (l != -1)
					hitCode = lineShapes[l][k];
				else
					hitCode = 1;
			} else
				hitCode = 2;
			bounceVx = gameBall.vx;
			bounceVz = gameBall.vz;
		}
	}

	/**
	 * Measures a landing against the current zone: picks the nearer side line and cross line and
	 * their signed offsets. Returns 0 inside the zone (lines count as in), 1 when wide of a side
	 * line but within 1000 of the zone's depth, and -1 otherwise. Example with zone 1..3 by 0..2:
	 * x 13400, z 10000 gives nearestCol 3, offsetX 200, nearestRow 0, offsetY 3585, result 1.
	 */
	public static int classifyBounce(int landX, int landZ) {
		int k = landX - courtLinesX[zoneColLo];
		int l = landX - courtLinesX[zoneColHi];
		if (Math.abs(k) < Math.abs(l)) {
			nearestCol = zoneColLo;
			offsetX = k;
		} else {
			nearestCol = zoneColHi;
			offsetX = l;
		}
		k = landZ - courtLinesZ[zoneRowLo];
		l = landZ - courtLinesZ[zoneRowHi];
		if (Math.abs(k) < Math.abs(l)) {
			nearestRow = zoneRowLo;
			offsetY = k;
		} else {
			nearestRow = zoneRowHi;
			offsetY = l;
		}
		int k1 = -1;
		if (landX >= courtLinesX[zoneColLo]
				&& landX <= courtLinesX[zoneColHi]
				&& landZ >= courtLinesZ[zoneRowLo]
				&& landZ <= courtLinesZ[zoneRowHi])
			k1 = 0;
		else if ((landX < courtLinesX[zoneColLo] || landX > courtLinesX[zoneColHi])
				&& landZ >= courtLinesZ[zoneRowLo] - 1000
				&& landZ <= courtLinesZ[zoneRowHi] + 1000)
			k1 = 1;
		return k1;
	}

	/**
	 * Gives the disputed-call reaction to the team the call went against: a ball called in on the
	 * user's receiving half, or called out on the rival's half, sets playerTurnCode; otherwise
	 * opponentTurnCode. The code is 11 or 12 depending on the view side.
	 */
	private static void setTurnCode(boolean calledOut) {
		if (!calledOut && activeSide == userPlayer.homeSide || calledOut && activeSide != userPlayer.homeSide) {
			playerTurnCode = sideIndex == 1 ? 11 : 12;
			return;
		}
		opponentTurnCode = sideIndex == 1 ? 11 : 12;
	}

	// close calls are occasionally judged the other way
	private static boolean isBounceOut(int landX, int landZ) {
		int zone;
		boolean calledOut = (zone = classifyBounce(landX, landZ)) != 0;
		zoneResult = zone;
		int k;
		// Only landings within 200 of a line can be judged differently, and the chance grows with
		// the distance: randomInt(0,99) must fall below 5*k/200. At k = 100 that means below 2; at
		// k = 0 a flip never happens. A flip turns any out result into in, and in into out.
		if ((k = Math.min(Math.abs(offsetX), Math.abs(offsetY))) < 200) {
			if (GameCanvas.randomInt(0, 99) < 5 * k / 200) {
				calledOut = zone == 0;
				// After a flip, the losing side reacts unless this draw is at most 50*k/200 (25 at
				// k = 100). Without a flip, a separate small draw can still trigger the reaction.
				if (GameCanvas.randomInt(0, 99) > 50 * k / 200)
					setTurnCode(calledOut);
			} else if (GameCanvas.randomInt(0, 99) < 5 * k / 200)
				setTurnCode(calledOut);
		}
		return calledOut;
	}

	private static boolean isTieBreak() {
		return winTarget == 6
				&& gamesWon[setIndex][0] == 6
				&& gamesWon[setIndex][1] == 6;
	}

	/**
	 * In a tie-break the serve passes when the point total is odd: after the first point and then
	 * every two. In doubles, totals of 3 and 5 (i becomes 4 or 6, so i%8 > 3) move it on to that
	 * player's teammate, while 1 and 7 do not. The new server keeps the old server's court.
	 */
	private static boolean switchTieBreakServer() {
		int i;
		if (((i = gamePoints[setIndex][gameIndex][0] + gamePoints[setIndex][gameIndex][1]) & 1) == 1) {
			Player oldServer = servingPlayer;
			switchServer();
			if (doublesMatch) {
				i++;
				if (i % 8 > 3)
					servingPlayer = getTeammate(servingPlayer);
			}
			servingPlayer.serveRight = oldServer.serveRight;
			activeSide = servingPlayer.homeSide;
			return true;
		}
		return false;
	}

	/**
	 * Raises the winner's points until it has at least 4 and a 2-point lead; awardPoint then adds
	 * one more. From 0-0 this gives 4-0 here and 5-0 after awardPoint, so the game ends at once.
	 */
	private static void forceGameWin(boolean userTeamWon) {
		int winnerSide = userTeamWon ? 0 : 1;
		while (gamePoints[setIndex][gameIndex][winnerSide]
						- gamePoints[setIndex][gameIndex][1 - winnerSide] <= 1
				|| gamePoints[setIndex][gameIndex][winnerSide] <= 3)
			gamePoints[setIndex][gameIndex][winnerSide]++;
	}

	/**
	 * Raises the winner's sets until it is ahead, then marks the match over.
	 */
	private static void forceMatchWin(boolean userTeamWon) {
		int winnerSide = userTeamWon ? 0 : 1;
		while (setsWon[winnerSide] <= setsWon[1 - winnerSide])
			setsWon[winnerSide]++;
		matchOver = true;
		hintText = null;
	}

	/**
	 * Scores one point and handles what follows from it: streak and sound cue, serve statistics, a
	 * finishing-shot hint, game, set or match completion with the announcement text, requests to
	 * change ends, and the end-of-point reactions. Nothing is scored in the tutorial.
	 */
	private static void awardPoint(boolean userTeamWon) {
		if (tutorialStep != -1)
			return;
		// Keys 54..57 pressed in the pause menu set cheatKey: 54 and 55 complete the current game
		// for the user or the rival, while 56 and 57 (handled after scoring) end the match. Values
		// 8 and 9 choose the point winner and leave the key set.
		switch (GameCanvas.cheatKey) {
		case 54:
			userTeamWon = true;
			forceGameWin(true);
			GameCanvas.cheatKey = 0;
			break;
		case 55:
			userTeamWon = false;
			forceGameWin(false);
			GameCanvas.cheatKey = 0;
			break;
		default:
			if (GameCanvas.cheatKey >= 8 && GameCanvas.cheatKey <= 9)
				userTeamWon = GameCanvas.cheatKey == 8;
			break;
		}

		if (userTeamWon) {
			pendingCue = 1;
			if (pointStreak > 0)
				pointStreak = -1;
			else
				pointStreak--;
		} else {
			pendingCue = -1;
			if (pointStreak < 0)
				pointStreak = 1;
			else
				pointStreak++;
		}
		messageType = -2;
		boolean serverWon = userTeamWon && userPlayer.homeSide == servingPlayer.homeSide
				|| !userTeamWon && userPlayer.homeSide != servingPlayer.homeSide;
		// Serve statistics count only points that reached a return (shotCount > 1) or that the
		// server won: rows 1 and 3 on a first serve, 5 and 7 on a second.
		if (shotCount > 1 || serverWon) {
			if (retryCount == 0) {
				statCounts[1][serverSideIndex()]++;
				if (serverWon)
					statCounts[3][serverSideIndex()]++;
			} else {
				statCounts[5][serverSideIndex()]++;
				if (serverWon)
					statCounts[7][serverSideIndex()]++;
			}
		}
		// A user winner that bounced twice earns a hint: string 30 for a user shot of lastShotKind
		// 1. Otherwise 28 or 29 when the rival was behind his service line (28 at hitSpeed 20000
		// or more), or 27 for a fast ball otherwise.
		if (userTeamWon && (rallyEndFlags & 0x10) != 0 && (doublesMatch && userTeamStriker == userPlayer || !doublesMatch)) {
			if (userPlayer.lastShotKind == 1) {
				setHint(GameCanvas.getString(2, 30));
				pendingCue = 2;
			} else {
				Player opp = opponentPlayer;
				if (doublesMatch && opponentPlayer.takesBall)
					opp = opponentPartner;
				int msg = -1;
				if (opp.homeSide && opp.posZ > 24700 || !opp.homeSide && opp.posZ < 11900) {
					if (gameBall.hitSpeed >= 20000) {
						msg = 28;
						pendingCue = 2;
					} else
						msg = 29;
				} else if (gameBall.hitSpeed >= 20000)
					msg = 27;
				if (msg >= 0)
					setHint(GameCanvas.getString(2, msg));
			}
		}
		int winnerSide = 0;
		if (!userTeamWon)
			winnerSide = 1;
		int winnerAction = 1;
		int loserAction = 0;
		byte[] scores = gamePoints[setIndex][gameIndex];
		// The point is added in place in the shared gamePoints row.
		byte winnerPoints = (byte) (scores[winnerSide] + 1);
		scores[winnerSide] = winnerPoints;
		int scoreDiff = winnerPoints - gamePoints[setIndex][gameIndex][1 - winnerSide];
		boolean tieBreak;
		// A normal game needs 4 points and a tie-break 7, both with a 2-point margin: 4-2 ends the
		// game, 4-3 does not. A point that leaves the game open resets retryCount for the next
		// serve.
		if ((!(tieBreak = isTieBreak()) && winnerPoints >= 4 || tieBreak && winnerPoints >= 7) && scoreDiff >= 2) {
			// val2 selects a string by which team leads the game after the point: 12 when side 0
			// leads, 11 otherwise.
			int val2 = 11;
			if (gamePoints[setIndex][gameIndex][0] > gamePoints[setIndex][gameIndex][1])
				val2 = 12;
			int val = 15;
			if (hasWonSet(winnerSide)) {
				gamesWon[setIndex][winnerSide]++;
				// Sets needed are (setCount+1)/2. With setCount 3, a side already holding one set
				// wins the match with this one.
				if ((setCount + 1) / 2 - setsWon[winnerSide] == 1) {
					setsWon[winnerSide]++;
					winnerAction = 2;
					matchOver = true;
					hintText = null;
					val = 17;
				} else {
					setsWon[winnerSide]++;
					nextSet();
					val = 16;
				}
			} else {
				gamesWon[setIndex][winnerSide]++;
				// gameIndex is the 0-based game just finished, so ends change after the 1st, 3rd,
				// 5th game of a set, and so on.
				if ((gameIndex + 1 & 1) != 0)
					requestSideSwap();
				nextGame();
			}
			messageType = 1;
			announceText = new StringBuffer().append(GameCanvas.getString(0, val)).append(" ").append(GameCanvas.getString(0, val2)).toString();
			lastMessageId = val;
		} else
			retryCount = 0;
		// Reactions escalate: a rally of more than 5 shots makes the winners' action 2 and the
		// losers' 3, and a streak longer than 2 also gives the losers 3.
		if (shotCount > 5)
			winnerAction = 2;
		if (shotCount > 5 || Math.abs(pointStreak) > 2)
			loserAction = 3;
		if (userTeamWon) {
			userTeamAction = winnerAction;
			rivalTeamAction = loserAction;
		} else {
			userTeamAction = loserAction;
			rivalTeamAction = winnerAction;
		}
		switch (GameCanvas.cheatKey) {
		case 56:
			forceMatchWin(true);
			GameCanvas.cheatKey = 0;
			break;
		case 57:
			forceMatchWin(false);
			GameCanvas.cheatKey = 0;
			break;
		default:
			break;
		}
		panelDirty = true;
	}

	/**
	 * Outside the tutorial, starts both net kids running toward the middle with opposite vx and
	 * adds them to the pool so that updateEntities moves them.
	 */
	private static void sendNetKids() {
		if (tutorialStep == -1) {
			ballKidAnims[3].setAnimation(ballKidSheet, 8, 2);
			rightNetKid.vx = -3500;
			ballKidAnims[2].setAnimation(ballKidSheet, 7, 2);
			leftNetKid.vx = 3500;
			GameCanvas.addToPool(entities, rightNetKid);
			GameCanvas.addToPool(entities, leftNetKid);
		}
	}

	/**
	 * True when randomInt(0,5) returns 0 or 1.
	 */
	private static boolean randomChance() {
		if (GameCanvas.randomInt(0, 5) <= 1)
			return true;
		return false;
	}

	/**
	 * Teammate reaction derived from the team action: 1 after actions 1 or 2, otherwise 0.
	 */
	private static int reactionFor(int teamAction) {
		if (teamAction != 2 && teamAction != 1)
			return 0;
		return 1;
	}

	/**
	 * Runs when the rally ends. The flag bits are tested in a fixed order and only the first match
	 * is scored: illegal return, second bounce, wrong half, 0x20, then on a serve-only point a
	 * fault, then net or out. It then chooses who reacts and how, resets the boards and shows the
	 * skip key.
	 */
	private static void endRally() {
		clearHint();
		gameBall.speedLevel = 0;
		lastEventTime = GameCanvas.frameTick;
		userTeamAction = 0;
		rivalTeamAction = 0;
		if ((rallyEndFlags & 8) != 0) {
			// Illegal return: the serving team wins.
			messageId = 17;
			awardPoint(userPlayer.homeSide == servingPlayer.homeSide);
		} else if ((rallyEndFlags & 0x10) != 0) {
			boolean userAce = false;
			// A serve that bounced twice untouched counts in row 2 (first serve) or row 6 (second
			// serve), and if the user served it, the user gets a hint.
			if (shotCount == 1) {
				userAce = servingPlayer == userPlayer;
				statCounts[retryCount == 0 ? 2 : 6][serverSideIndex()]++;
			}
			// Second bounce: the side that is not activeSide (the striker's side) wins. A
			// wrong-half landing gives the point to the receiving side, and 0x20 gives it to the
			// striker's side.
			awardPoint(activeSide != userPlayer.homeSide);
			if (userAce) {
				setHint(GameCanvas.getString(2, 26));
				pendingCue = 2;
			}
		} else if ((rallyEndFlags & 4) != 0)
			awardPoint(activeSide == userPlayer.homeSide);
		else if ((rallyEndFlags & 0x20) != 0)
			awardPoint(activeSide != userPlayer.homeSide);
		else if (shotCount <= 1) {
			// With only the serve struck, net or out is a fault. The first fault sets retryCount
			// to 1 and shows message 17; the second is a double fault, given to the receiver with
			// message 18 and no sound cue.
			if (retryCount++ == 0)
				messageId = 17;
			else {
				statCounts[8][serverSideIndex()]++;
				messageId = 18;
				awardPoint(userPlayer.homeSide != servingPlayer.homeSide);
				pendingCue = 0;
			}
		} else if ((rallyEndFlags & 7) != 0) {
			// Out or net in a rally: the receiving side wins, and message 16 marks an out landing.
			awardPoint(activeSide == userPlayer.homeSide);
			if ((rallyEndFlags & 2) != 0)
				messageId = 16;
		}
		// In doubles, the user-team reactor is the last striker when its action is 2, otherwise
		// either player with even odds.
		Player courtPlayer = userPlayer;
		if (doublesMatch) {
			if (userTeamStriker != null && userTeamAction == 2)
				courtPlayer = userTeamStriker;
			else if (GameCanvas.randomInt(0, 100) < 50)
				courtPlayer = partnerPlayer;
		}
		// A singles match won by the user picks a special action: always 19 in game mode 6 at
		// roundsWon 3, otherwise 19 by chance, else 18 when the user's team served, else 2.
		if (matchOver && setsWon[0] > setsWon[1] && !doublesMatch) {
			if (GameCanvas.gameMode == 6 && GameCanvas.roundsWon == 3)
				userTeamAction = 19;
			else if (randomChance())
				userTeamAction = 19;
			else if (servingPlayer.homeSide == userPlayer.homeSide)
				userTeamAction = 18;
			else
				userTeamAction = 2;
		}
		Player opp = opponentPlayer;
		if (doublesMatch) {
			if (opp != null && rivalTeamAction == 2)
				opp = rivalTeamStriker;
			else if (GameCanvas.randomInt(0, 100) < 50)
				opp = opponentPartner;
		}
		if (tutorialStep != -1) {
			promptCount = 0;
			switch (tutorialStep) {
			case 49:
				if (servingPlayer == opponentPlayer && msgStage % 4 == 0) {
					actionTime = GameCanvas.frameTick;
					tutorialStep = 49;
				}
				break;
			default:
				break;
			}
			userTeamAction = -1;
			rivalTeamAction = -1;
		}
		// Main reactors get mode 0. Teammates get mode 4 and copy an action of 2 or 3 about one
		// time in three; otherwise they get reactionFor's milder value.
		courtPlayer.react(userTeamAction, 0);
		opp.react(rivalTeamAction, 0);
		if (doublesMatch) {
			int mateAction = userTeamAction;
			if (userTeamAction != 2 && userTeamAction != 3 || GameCanvas.randomInt(0, 99) >= 33)
				mateAction = reactionFor(userTeamAction);
			getTeammate(courtPlayer).react(mateAction, 4);
			int oppMateAction = rivalTeamAction;
			if (rivalTeamAction != 2 && rivalTeamAction != 3 || GameCanvas.randomInt(0, 99) >= 33)
				oppMateAction = reactionFor(rivalTeamAction);
			getTeammate(opp).react(oppMateAction, 4);
		}
		resetBoards();
		int rivalActionA = -1;
		int rivalActionB = -1;
		// On cycle 0 with the rival team serving, the far kids (0 and 1) play animation 1.
		if (cycleCounter == 0 && servingPlayer.homeSide == opponentPlayer.homeSide) {
			rivalActionA = 1;
			rivalActionB = 1;
		}
		if (rivalActionA != -1)
			ballKidAnims[0].setAnimation(ballKidSheet, rivalActionA, -2);
		if (rivalActionB != -1)
			ballKidAnims[1].setAnimation(ballKidSheet, rivalActionB, -2);
		// A net ball sends the net kids out to collect it.
		if ((rallyEndFlags & 1) != 0)
			sendNetKids();
		setRallyEndSoftKeys();
	}

	/**
	 * During a rally, the first end event ends the rally. A net contact after the rally has
	 * already ended only adds the flag and sends the net kids.
	 */
	private static void registerNetHit() {
		if (state == 5) {
			if (rallyEndFlags == 0) {
				rallyEndFlags |= 0x1;
				endRally();
				return;
			}
			rallyEndFlags |= 0x1;
			sendNetKids();
		}
	}

	/**
	 * endRally runs first because it resets the boards, so the out board set afterwards survives.
	 * Boards show only for far-half landings wide of a side line (zoneResult 1): board 0 for the
	 * left columns, board 1 for the centre (animation 5 or 4 by the sign of the offset), board 2
	 * for the right columns.
	 */
	private static void registerOut() {
		rallyEndFlags |= 0x2;
		endRally();
		if (!activeSide && zoneResult > 0) {
			if (nearestCol == 0 || nearestCol == 1) {
				boardAnims[0].setAnimation(umpireSheet, 4, -2);
				return;
			}
			if (nearestCol == 2) {
				if (offsetX > 0) {
					boardAnims[1].setAnimation(umpireSheet, 5, -2);
					return;
				}
				boardAnims[1].setAnimation(umpireSheet, 4, -2);
				return;
			}
			if (nearestCol == 3 || nearestCol == 4)
				boardAnims[2].setAnimation(umpireSheet, 5, -2);
		}
	}

	/**
	 * Each register* method sets its bit before calling endRally, which reads the bits.
	 */
	private static void registerWrongSide() {
		rallyEndFlags |= 0x4;
		endRally();
	}

	private static void registerDoubleBounce() {
		rallyEndFlags |= 0x10;
		endRally();
	}

	private static void registerHitFault() {
		rallyEndFlags |= 0x8;
		endRally();
	}

	/**
	 * An in landing on the far half within 500 of a side line shows animation 6 on the nearest
	 * board. inCallSince is stamped so updateRally can revert that board 12 frames later. In
	 * tutorial step 47, a landing on the rival half advances to step 48.
	 */
	private static void registerInBounce() {
		if (!activeSide && Math.abs(offsetX) <= 500) {
			if (nearestCol != 0 && nearestCol != 1) {
				if (nearestCol == 2)
					inCallBoard = 1;
				else if (nearestCol == 3 || nearestCol == 4)
					inCallBoard = 2;
			} else
				inCallBoard = 0;
			boardAnims[inCallBoard].setAnimation(umpireSheet, 6, -2);
			inCallSince = GameCanvas.frameTick;
		}
		if (tutorialStep != -1 && actionTime == 0) {
			switch (tutorialStep) {
			case 47:
				if (activeSide == opponentPlayer.homeSide) {
					tutorialLandings++;
					actionTime = GameCanvas.frameTick;
					tutorialStep = 48;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the net kid for the requested half; which Entity that is depends on sideIndex. When
	 * drawBallKid reports that the kid's animation has ended, the ball leaves the pool and the kid
	 * switches to the animation id sendNetKids uses for it, with setMode 1.
	 */
	private static void drawNetKid(boolean farSide) {
		Entity gauge = leftNetKid;
		int idx = 2, slot = 7;
		if (sideIndex == 1 && farSide || sideIndex == 2 && !farSide) {
			gauge = rightNetKid;
			idx = 3;
			slot = 8;
		}
		projectToScreen(gauge.screenPos, gauge.posX, gauge.posY, gauge.posZ);
		if (drawBallKid(idx, gauge.screenPos[0], gauge.screenPos[1]) == -1) {
			GameCanvas.removeFromPool(entities, gameBall);
			ballKidAnims[idx].setAnimation(ballKidSheet, slot, 2);
			ballKidAnims[idx].setMode(1, false);
		}
	}

	/**
	 * Draws at buffer point (129,141) shifted by the scroll: the turn animation while it runs,
	 * clearing it once it ends, else the static frame 0.
	 */
	static void drawTurnIndicator() {
		scratchPoint[0] = 129;
		scratchPoint[1] = 141;
		applyScroll(scratchPoint);
		if (turnAnim != null && turnAnim.sprite != null) {
			if (turnAnim.draw(scratchPoint[0], scratchPoint[1]) == -1) {
				turnAnim.setAnimation(null, 0, 0);
				return;
			}
		} else {
			turnSprite.drawFrame(GameCanvas.graphics, 0, 0, scratchPoint[0], scratchPoint[1]);
		}
	}

	// draws the ball once the depth it sits behind has been passed
	private static void drawBallIfBehind(int z, int limit) {
		// Called with increasing depth limits while drawing back to front. The first limit beyond
		// the ball's z draws it, and the 36600 call at the end of drawScene catches whatever
		// remains.
		if (ballPending && z < limit) {
			ballPending = false;
			gameBall.draw();
		}
	}

	/**
	 * In the serve state while the score panel slides in, draws the player's icon 22 pixels toward
	 * the court centre and above the player.
	 */
	private static void drawPlayerMarker(Player courtPlayer) {
		if (tutorialStep == -1 && state == 2 && panelSlide > 0) {
			int dx = 22;
			int dy = -18;
			if (!courtPlayer.homeSide)
				dy = -10;
			if (courtPlayer.posX > 9085)
				dx = -22;
			GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, courtPlayer.getIconFrame(), 0, courtPlayer.screenPos[0] + dx, courtPlayer.screenPos[1] + dy);
		}
	}

	/**
	 * Draws one player at the right depth relative to the ball and the ball kids. A player in
	 * animations 4..7, or a forced one, also handles the ball kids of its half. A kid in animation
	 * 2 pins the player to a fixed spot beside it, and kids in 3 or 4 are drawn after the player.
	 * Returns whether that kid handling ran.
	 */
	private static boolean drawPlayer(Player courtPlayer, boolean force) {
		int ballZ = gameBall.posZ;
		int animId = courtPlayer.anim.animId;
		boolean handled = false;
		if (animId >= 4 && animId <= 7 || force) {
			if (courtPlayer.homeSide) {
				int kidAnim;
				if ((kidAnim = ballKidAnims[4].animId) != 4 && kidAnim != 3) {
					if (kidAnim == 2) {
						scratchPoint[0] = (courtPlayer.anim.animId == 6 ? 91 : 163) - scrollX;
						scratchPoint[1] = 225 - scrollY;
						drawBallIfBehind(ballZ, 30685);
						courtPlayer.drawAt(scratchPoint[0], scratchPoint[1]);
					} else {
						drawBallIfBehind(ballZ, courtPlayer.posZ);
						// In phase 5, or in phase 2 while a change of ends is pending, the player
						// is drawn at targetScreenPos instead of its court projection.
						if (phase != 5 && (phase != 2 || !sidePending)) {
							courtPlayer.draw();
						} else {
							courtPlayer.drawAt(courtPlayer.targetScreenPos[0] - scrollX, courtPlayer.targetScreenPos[1] - scrollY);
						}
					}
				} else {
					courtPlayer.draw();
					drawBallKid(4, courtPlayer.screenPos[0], courtPlayer.screenPos[1]);
				}
			} else {
				int drawn = 0;
				// Away half: far kids 0 and 1 sit at fixed buffer spots. The player is drawn at
				// most once, either beside a kid in animation 2 or, after the second kid, at its
				// own position.
				for (int k = 0; k < 2; k++) {
					scratchPoint[0] = (k == 0 ? 46 : 210) - scrollX;
					scratchPoint[1] = 50 - scrollY;
					int kidAnim;
					if ((kidAnim = ballKidAnims[k].animId) != 4 && kidAnim != 3) {
						if (kidAnim == 2) {
							drawBallIfBehind(ballZ, 5915);
							courtPlayer.drawAt(scratchPoint[0], scratchPoint[1]);
							drawn = 1;
						} else if (k == 1 && drawn == 0) {
							drawBallIfBehind(ballZ, courtPlayer.posZ);
							if (phase != 5 && (phase != 2 || !sidePending)) {
								courtPlayer.draw();
							} else {
								courtPlayer.drawAt(courtPlayer.targetScreenPos[0] - scrollX, courtPlayer.targetScreenPos[1] - scrollY);
							}
						}
					} else {
						courtPlayer.draw();
						drawn = 1;
						scratchPoint[0] = courtPlayer.screenPos[0];
						scratchPoint[1] = courtPlayer.screenPos[1];
					}
					drawBallKid(k, scratchPoint[0], scratchPoint[1]);
				}
			}
			handled = true;
		} else {
			drawBallIfBehind(ballZ, courtPlayer.posZ);
			if (phase != 5 && (phase != 2 || !sidePending)) {
				courtPlayer.draw();
			} else {
				courtPlayer.drawAt(courtPlayer.targetScreenPos[0] - scrollX, courtPlayer.targetScreenPos[1] - scrollY);
			}
		}
		// Before the serve, with the server in control mode 1, each player gets a label above the
		// head.
		if (state == 2 && servingPlayer.controlMode == 1) {
			int label = 12;
			int lift = 35;
			if (courtPlayer != userPlayer) {
				label = 11;
				if (!courtPlayer.homeSide)
					lift = 29;
			}
			iconSheet.drawFrame(GameCanvas.graphics, 46, 0, courtPlayer.screenPos[0], courtPlayer.screenPos[1] - lift);
			GameCanvas.smallFont.setPalette(1);
			GameCanvas.smallFont.drawString(GameCanvas.graphics, GameCanvas.getString(0, label), courtPlayer.screenPos[0], courtPlayer.screenPos[1] - lift - 5, 33);
			GameCanvas.smallFont.setPalette(0);
		}
		drawPlayerMarker(courtPlayer);
		return handled;
	}

	/**
	 * Draws both players of one half. In doubles the one with the smaller z goes first, and the
	 * second is forced only when the first did not handle the ball kids, so that handling runs
	 * once per half.
	 */
	private static void drawPlayers(boolean side) {
		if (state == 2 && sidePending || state == 11 && tutorialStep == 43 || state == 7 || state == 8)
			return;
		Player courtPlayer;
		if ((courtPlayer = userPlayer).homeSide != side)
			courtPlayer = opponentPlayer;
		if (doublesMatch) {
			Player mate = getTeammate(courtPlayer);
			if (courtPlayer.posZ < mate.posZ) {
				drawPlayer(mate, !drawPlayer(courtPlayer, false));
				return;
			}
			drawPlayer(courtPlayer, !drawPlayer(mate, false));
			return;
		}
		drawPlayer(courtPlayer, true);
	}

	private static int teamColor(Player courtPlayer) {
		int color = 1613039;
		if (courtPlayer != userPlayer && courtPlayer != partnerPlayer)
			color = 12058624;
		return color;
	}

	/**
	 * Paints a 130x51 profile card, reusing image when one is given: portrait, name label, flag
	 * frame (11 plus careerNation or the player's category), then height, weight, rank and
	 * description from the GameCanvas tables, with dividing lines.
	 */
	private static Image buildPlayerCard(Player courtPlayer, Image image) {
		Image card = image;
		if (image == null)
			card = GameCanvas.createBlankImage(130, 51);
		Graphics graphics = card.getGraphics();
		graphics.setColor(teamColor(courtPlayer));
		graphics.fillRect(0, 0, 130, 51);
		Sprite portraits = GameCanvas.iconSprite;
		graphics.setColor(10003877);
		graphics.fillRect(1, 1, 30, 34);
		graphics.fillRect(32, 1, 98, 49);
		portraits.drawFrame(graphics, courtPlayer.getIconFrame(), 0, 14, 19);
		GameCanvas.itemFont.setPalette(0);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(0, courtPlayer == userPlayer ? 12 : 11), 16, 41, 17);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(2, 38), 33, 4, 0);
		portraits.drawFrame(graphics,
				11 + (GameCanvas.careerMode && courtPlayer.characterId == 10 ? GameCanvas.careerNation : GameCanvas.playerCategories[courtPlayer.characterId]),
				0, 114, 3);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(2, 39), 33, 14, 0);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(2, 40), 33, 24, 0);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(2, 41), 33, 34, 0);
		GameCanvas.itemFont.setPalette(1);
		GameCanvas.itemFont.drawString(graphics, new StringBuffer().append(GameCanvas.playerHeights[courtPlayer.characterId]).append(" ")
				.append(GameCanvas.getString(0, 28)).toString(), 130, 14, 8);
		GameCanvas.itemFont.drawString(graphics, new StringBuffer().append(GameCanvas.playerWeights[courtPlayer.characterId]).append(" ")
				.append(GameCanvas.getString(0, 29)).toString(), 130, 24, 8);
		GameCanvas.itemFont.drawString(graphics, String.valueOf(GameCanvas.playerRanks[courtPlayer.characterId]), 130, 34, 8);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.playerDescriptions[courtPlayer.characterId], 33, 44, 0);
		GameCanvas.itemFont.setPalette(0);
		graphics.setColor(6052956);
		for (int i = 0; i < 4; i++) {
			graphics.drawLine(32, (i + 1) * 10, 129, (i + 1) * 10);
		}
		return card;
	}

	/**
	 * Draws a 60x8 name tab in the team colour above the card image.
	 */
	private static void drawPlayerCard(Image image, Player courtPlayer, int x, int y) {
		GameCanvas.fillRect(teamColor(courtPlayer), x, y, 60, 8);
		GameCanvas.bodyFont.drawString(GameCanvas.graphics, courtPlayer.getName(), x + 1, y + 1, 0);
		GameCanvas.graphics.drawImage(image, x, y + 8, 0);
	}

	/**
	 * Intro effect: icon animation 48 restarts at a random point whenever it ends. x is 66..116 or
	 * 136..185 (values past 116 skip 19 pixels) and y is -20..20. Nothing is drawn once scrollY
	 * reaches 20.
	 */
	private static void updateHintAnim() {
		if (scrollY >= 20)
			return;
		boolean restart = false;
		if (hintAnim.sprite != iconSheet)
			restart = true;
		else if (hintAnim.draw(hintX - scrollX, hintY - scrollY) == -1)
			restart = true;
		if (restart) {
			hintAnim.setAnimation(iconSheet, 48, -1);
			hintX = GameCanvas.randomInt(66, 166);
			if (hintX > 116)
				hintX += 19;
			hintY = GameCanvas.randomInt(-20, 20);
		}
	}

	/**
	 * Draws the court contents back to front. Order: player ticks, hint and boards, ball shadow
	 * and trail, the far half or the intro walk-in, the far net kid, the ball if it is before the
	 * net, the turn indicator and umpire, the near net kid, the tutorial overlay and near half,
	 * and finally any remaining ball.
	 */
	private static void drawScene() {
		for (int i = 0; i < playerCount; i++)
			allPlayers[i].tick();
		if (state == 5)
			drawHint();
		drawBoards();
		// The ball is drawn during the rally, the pause and tutorial play; after the rally has
		// ended, only while it is still in the entity pool.
		ballPending = (state == 5 || state == 10 || state == 11 && shotCount > 0)
				&& (rallyEndFlags == 0 || rallyEndFlags != 0 && GameCanvas.indexOf(entities, gameBall, 0) >= 0);
		int ballZ = 0;
		if (ballPending) {
			ballZ = gameBall.posZ;
			gameBall.drawShadow();
			if (rallyEndFlags == 0)
				gameBall.drawTrail();
		}
		// Intro: once the pan stops (both steps 0), the rival team walks in. At the rival's frame
		// 139, the user's walk-in starts and the user's card message opens.
		if (state == 1) {
			updateHintAnim();
			if (scrollXStep == 0 && scrollYStep == 0) {
				walkInSprite.setPalette(1);
				opponentPlayer.anim.draw(11 - scrollX, 91 - scrollY);
				if (opponentPlayer.anim.frame >= 4 && doublesMatch) {
					walkInSprite.setPalette(3);
					opponentPartner.anim.draw(11 - scrollX + 2, 91 - scrollY + 5);
				}
				if (opponentPlayer.anim.frame == 139) {
					userPlayer.anim.setAnimation(walkInSprite, 0, -1);
					String title = new StringBuffer().append(GameCanvas.getString(2, 53)).append(" ").append(userPlayer.getName()).toString();
					panelImageB = buildPlayerCard(userPlayer, panelImageB);
					if (doublesMatch) {
						partnerPlayer.anim.setAnimation(walkInSprite, 0, -1);
						panelImageA = buildPlayerCard(partnerPlayer, panelImageA);
						title = new StringBuffer().append(title).append("/").append(partnerPlayer.getName()).toString();
					}
					openMessage(title, 0, 36, true);
				}
			}
		} else
			drawPlayers(false);
		drawNetKid(true);
		drawBallIfBehind(ballZ, 18300);
		drawTurnIndicator();
		drawUmpire();
		drawNetKid(false);
		if (state == 1) {
			if (scrollXStep == 0 && scrollYStep == 0) {
				if (userPlayer.anim.sprite != null) {
					walkInSprite.setPalette(0);
					if (userPlayer.anim.draw(16 - scrollX, 69 - scrollY) == -1) {
						endIntro();
						return;
					}
					int cardX;
					// Cards slide in from x 176 by 5 pixels per frame (6 for the rival) and stop
					// at 45; frame 20 gives x 76.
					if ((cardX = 176 - 5 * userPlayer.anim.frame) < 45)
						cardX = 45;
					if (doublesMatch) {
						if (userPlayer.anim.frame >= 5) {
							walkInSprite.setPalette(2);
							partnerPlayer.anim.draw(16 - scrollX + 2, 69 - scrollY + 5);
						}
						drawPlayerCard(panelImageA, partnerPlayer, cardX, 20);
					}
					drawPlayerCard(panelImageB, userPlayer, cardX, 80);
				}
				int cardX;
				if ((cardX = 176 - 6 * opponentPlayer.anim.frame) < 45)
					cardX = 45;
				if (doublesMatch) {
					if (userPlayer.anim.sprite == null) {
						drawPlayerCard(panelImageA, opponentPlayer, cardX, 80);
						drawPlayerCard(panelImageB, opponentPartner, cardX, 20);
					}
				} else
					drawPlayerCard(panelImageA, opponentPlayer, cardX, 20);
			} else if (scrollX <= 0) {
				if (scrollXStep == -2) {
					scrollXStep = 0;
					scrollYStep = 2;
				} else if (scrollY >= 45) {
					scrollYStep = 0;
					String title = new StringBuffer().append(GameCanvas.getString(2, 54)).append(" ").append(opponentPlayer.getName()).toString();
					panelImageA = buildPlayerCard(opponentPlayer, null);
					if (doublesMatch) {
						panelImageB = buildPlayerCard(opponentPartner, null);
						title = new StringBuffer().append(title).append("/").append(opponentPartner.getName()).toString();
					}
					openMessage(title, 0, 36, true);
				}
			}
		} else {
			drawTutorialOverlay();
			drawPlayers(true);
		}
		drawBallIfBehind(ballZ, 36600);
		if (tutorialStep != -1)
			gameBall.drawMarker(0);
		if (speedRolling)
			rollSpeedReadout();
		if (tutorialStep == 46 && demoBall != null)
			demoBall.drawMarker(1);
	}

	// rolls the speed readout digit by digit until it shows the real value
	private static void rollSpeedReadout() {
		GameCanvas.randomInt(0, 999);
		// Each digit climbs from 0 in steps of 2 and snaps to its target once reached: units
		// first, then tens, then hundreds, while the digits not yet fixed show random values. For
		// serveSpeed 146 the units go 0, 2, 4, 6; the tens 0, 2, 4; the hundreds 0, 2, then 1, and
		// the readout stops at 146.
		switch (rollStep) {
		case 1:
			rollStep = 2;
			digitStepTicks = 1;
			digits[2] = 0;
			return;
		case 2:
			digitTick++;
			rolledSpeed = GameCanvas.randomInt(0, 9) * 100 + GameCanvas.randomInt(0, 9) * 10 + digits[2];
			drawSpeed(rolledSpeed);
			// digitStepTicks is 1, so every call advances the rolling digit.
			if (digitTick == digitStepTicks) {
				digitTick = 0;
				if (digits[2] >= digitAt(1)) {
					rollStep = 3;
					digits[1] = 0;
					digitTick = 0;
					digits[2] = digitAt(1);
					return;
				}
				digits[2] += 2;
				return;
			}
			break;
		case 3:
			digitTick++;
			rolledSpeed = GameCanvas.randomInt(0, 9) * 100 + digits[1] * 10 + digits[2];
			drawSpeed(rolledSpeed);
			if (digitTick == digitStepTicks) {
				digitTick = 0;
				if (digits[1] >= digitAt(2)) {
					rollStep = 4;
					digits[0] = 0;
					digitTick = 0;
					digits[1] = digitAt(2);
					return;
				}
				digits[1] += 2;
				return;
			}
			break;
		case 4:
			digitTick++;
			rolledSpeed = digits[0] * 100 + digits[1] * 10 + digits[2];
			drawSpeed(rolledSpeed);
			if (digitTick == digitStepTicks) {
				digitTick = 0;
				if (digits[0] >= digitAt(3)) {
					speedRolling = false;
					digitTick = 0;
					digits[0] = digitAt(3);
					rolledSpeed = digits[0] * 100 + digits[1] * 10 + digits[2];
					drawSpeed(rolledSpeed);
					return;
				}
				digits[0] += 2;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Decimal digit of serveSpeed at position 1 (units), 2 (tens) or 3 (hundreds); 146 at position
	 * 2 gives 4.
	 */
	private static int digitAt(int position) {
		int remaining = serveSpeed;
		int digit = 0;
		for (int i = 0; i < position; i++) {
			digit = remaining % 10;
			remaining /= 10;
		}
		return digit;
	}

	/**
	 * Draws nine numbered discs on the far half, with columns 2742 apart from x 6345 and rows 4266
	 * apart from z 7635. They are numbered row*3+col+1, so 1..3 form the farthest row. The target
	 * disc takes highlight, blinking 2 of every 4 frames when blink is set.
	 */
	static void drawTargetGrid(int target, boolean blink, int highlight) {
		int x = 6345;
		for (int col = 0; col < 3; col++) {
			int z = 7635;
			for (int row = 0; row < 3; row++) {
				int number = row * 3 + col + 1;
				int color = 16755989;
				if (blink && target == number && GameCanvas.frameTick % 4 <= 1) {
					color = highlight;
				} else if (!blink && target == number) {
					color = highlight;
				}
				projectToScreen(GameCanvas.scratchC, x, 0, z);
				GameCanvas.graphics.setColor(color);
				GameCanvas.graphics.fillArc(GameCanvas.scratchC[0] - 12, GameCanvas.scratchC[1] - 12, 24, 24, 0, 360);
				GameCanvas.itemFont.drawString(GameCanvas.graphics, String.valueOf(row * 3 + col + 1), GameCanvas.scratchC[0], GameCanvas.scratchC[1], 3);
				z += 4266;
			}
			x += 2742;
		}
	}

	private static void showTargetEffect(int target) {
		GameCanvas.spawnEffect(userPlayer.screenPos[0], userPlayer.screenPos[1], 0, targetEffectId(target), -25, -20, -15, false);
	}

	/**
	 * Effect id for targets 1 to 8; 9 and any other value give -1.
	 */
	private static int targetEffectId(int target) {
		switch (target) {
		case 1:
			return 23;
		case 2:
			return 28;
		case 3:
			return 26;
		case 4:
			return 25;
		case 5:
			return 24;
		case 6:
			return 27;
		case 7:
			return 22;
		case 8:
			return 29;
		default:
			return -1;
		}
	}

	/**
	 * aimOverride wins unless it is -1.
	 */
	static int currentTarget() {
		if (userPlayer.aimOverride == -1)
			return userPlayer.aim;
		return userPlayer.aimOverride;
	}

	/**
	 * Tutorial only. In step 44 after a shot, while the user aims (control mode 6, moveState 0), a
	 * hint marker is projected once at court x 13200, z 29185 and drawn after that. While aiming,
	 * the target effect shows. While the rival serves and the ball is live, the grid marks the
	 * current aim.
	 */
	private static void drawTutorialOverlay() {
		if (tutorialStep == -1)
			return;
		if (shotCount > 0 && tutorialStep == 44 && userPlayer.controlMode == 6 && userPlayer.moveState == 0) {
			if (hintY == 0) {
				hintY = 29185;
				hintX = 13200;
				projectHint();
			} else
				drawHint();
		} else
			clearHint();
		if (userPlayer.controlMode == 6 && userPlayer.moveState == 0) {
			showTargetEffect(userPlayer.targetZone);
			return;
		}
		if (rallyEndFlags == 0
				&& (userPlayer.controlMode == 6 && userPlayer.moveState != 0
						|| opponentPlayer.homeSide == activeSide && shotCount > 0 && state == 5)
				&& servingPlayer == opponentPlayer)
			drawTargetGrid(currentTarget(), shotCount == 2 && gameBall.bounces >= 1, 16711680);
	}

	private static void resetUmpire() {
		umpireAnim.setAnimation(umpireSheet, sideIndex == 1 ? 1 : 9, -2);
	}

	/**
	 * The umpire's position mirrors with sideIndex; an animation that ends reverts to the idle
	 * one.
	 */
	private static void drawUmpire() {
		int x = 206;
		int y = 140;
		if (sideIndex == 2) {
			x = 56;
			y = 141;
		}
		if (umpireAnim.draw(x - scrollX, y - scrollY) == -1)
			resetUmpire();
	}

	private static void drawBoards() {
		drawBoardAnim(0, 84 - scrollX, 56 - scrollY);
		drawBoardAnim(1, 128 - scrollX, 56 - scrollY);
		drawBoardAnim(2, 174 - scrollX, 56 - scrollY);
	}

	// finished animations are baked into the background buffer
	private static void drawBoardAnim(int index, int x, int y) {
		Animation button;
		// Drawn live until the animation finishes and has been baked. On finishing, any earlier
		// baked frame is erased with the saved backdrop, the final frame is painted into
		// screenBuffer at unscrolled coordinates, and the slot is marked dirty, so later frames
		// skip the draw.
		if (!(button = boardAnims[index]).finished || backdropDirty[index] == 0) {
			button.draw(x, y);
			if (button.finished) {
				Graphics graphics = screenBuffer.getGraphics();
				if (backdropDirty[index] == 1)
					graphics.drawImage(backdrops[index], backdropRects[index][0], backdropRects[index][1], 0);
				button.drawTo(graphics, x + scrollX, y + scrollY);
				backdropDirty[index] = 1;
			}
		}
	}

	/**
	 * Same baking scheme as the boards for kids 0..3 in slots 3..6, except that animations 3 and 4
	 * are always drawn live. Returns Animation.draw's result, or the current frame when a baked
	 * kid is skipped.
	 */
	private static int drawBallKid(int index, int x, int y) {
		Animation button = ballKidAnims[index];
		int slot = index + boardAnims.length;
		int animId = button.animId;
		int result;
		if (index < 4 && (!button.finished || backdropDirty[slot] == 0)) {
			result = button.draw(x, y);
			if (button.finished && animId != 4 && animId != 3) {
				Graphics graphics = screenBuffer.getGraphics();
				if (backdropDirty[slot] == 1)
					graphics.drawImage(backdrops[slot], backdropRects[slot][0], backdropRects[slot][1], 0);
				button.drawTo(graphics, x + scrollX, y + scrollY);
				backdropDirty[slot] = 1;
			}
		} else if (animId != 4 && animId != 3) {
			result = button.frame;
		} else {
			result = button.draw(x, y);
		}
		return result;
	}

	/**
	 * For a baked board or kid whose animation has restarted (finished is false again), paints the
	 * saved backdrop over the stale frame and clears the dirty flag. Runs before the buffer is
	 * blitted each frame.
	 */
	private static void restoreBackdrops() {
		Graphics graphics = screenBuffer.getGraphics();
		for (int i = 0; i < boardAnims.length; i++) {
			if (!boardAnims[i].finished && backdropDirty[i] == 1) {
				graphics.drawImage(backdrops[i], backdropRects[i][0], backdropRects[i][1], 0);
				backdropDirty[i] = 0;
			}
		}
		for (int i = 0; i < 4; i++) {
			if (!ballKidAnims[i].finished && backdropDirty[i + boardAnims.length] == 1) {
				graphics.drawImage(backdrops[i + boardAnims.length], backdropRects[i + boardAnims.length][0],
						backdropRects[i + boardAnims.length][1], 0);
				backdropDirty[i + boardAnims.length] = 0;
			}
		}
	}

	/**
	 * Paints into screenBuffer rather than the screen, so the value stays until it is repainted.
	 * The position mirrors with sideIndex, and values above 999 show as 999.
	 */
	public static void drawSpeed(int value) {
		int x = 55;
		int y = 33;
		if (sideIndex == 2) {
			x = 188;
			y = 32;
		}
		Graphics graphics;
		(graphics = screenBuffer.getGraphics()).setColor(59, 147, 107);
		graphics.fillRect(x, y, 17, 7);
		if (value > 999)
			value = 999;
		GameCanvas.hudSprite.drawString(graphics, GameCanvas.zeroPad(value, 3), x - 1, y, 0);
	}

	/**
	 * Also painted into screenBuffer. elapsedTicks is shown as elapsedTicks/60 and
	 * elapsedTicks%60, so 75 shows as 01 and 15.
	 */
	public static void drawClock() {
		int x = 188;
		int y = 39;
		if (sideIndex == 2) {
			x = 55;
			y = 40;
		}
		Graphics graphics = screenBuffer.getGraphics();
		int minutes = elapsedTicks / 60;
		int seconds = elapsedTicks % 60;
		graphics.setColor(89, 105, 102);
		graphics.fillRect(x, y, 8, 6);
		GameCanvas.clockFont.drawString(graphics, GameCanvas.zeroPad(minutes, 2), x - 1, y + 1, 0);
		graphics.setColor(89, 105, 102);
		graphics.fillRect(x + 9, y, 8, 6);
		GameCanvas.clockFont.drawString(graphics, GameCanvas.zeroPad(seconds, 2), x + 9, y + 1, 0);
	}

	/**
	 * Outside the tutorial, the landing hint is hidden once the ball's buffer y (screen y plus
	 * scrollY) passes below it.
	 */
	private static void drawHint() {
		if (hintX != 0) {
			if (gameBall.screenPos[1] + scrollY > hintY && tutorialStep == -1) {
				clearHint();
				return;
			}
			hintAnim.draw(hintX - scrollX, hintY - scrollY);
		}
	}

	private static void clearHint() {
		hintX = 0;
		hintY = 0;
	}

	/**
	 * Converts hintX/hintY from court x/z to buffer pixels in place and starts icon animation 47;
	 * after this call the fields hold screen values.
	 */
	private static void projectHint() {
		if (hintX != 0) {
			project(scratchPoint, hintX, 0, hintY);
			mapToScreen(scratchPoint);
			hintX = scratchPoint[0];
			hintY = scratchPoint[1];
			hintAnim.setAnimation(iconSheet, 47, 0);
		}
	}

	/**
	 * Only when the home team receives. Apex height is vy² divided by 2*(10000-accelY-liftY), plus
	 * the current height. A ball peaking at 4000 or less with a known bounce point gets a hint 700
	 * before the bounce. It is kept only past z 19300 and when the user stands no more than 1700
	 * deeper; otherwise no x is set.
	 */
	private static void predictBounceHint() {
		if (activeSide) {
			if ((int) ((long) gameBall.vy * gameBall.vy / (-(gameBall.accelY + gameBall.liftY - 10000) << 1) + gameBall.posY) <= 4000
					&& gameBall.trajectory[1][1] != Entity.NONE) {
				hintY = gameBall.trajectory[1][1] - 700;
				if (userPlayer.posZ - hintY <= 1700) {
					if (hintY > 19300) {
						hintX = gameBall.xAtZ(hintY);
					} else {
						hintY = 0;
					}
				}
			}
			projectHint();
		}
	}

	/**
	 * Repaints stale baked areas, then blits the buffer at the scroll offset. During the intro, a
	 * negative scrollY reveals topStrip above the buffer; once scrollY is no longer negative, the
	 * strip is dropped.
	 */
	private static void drawBackground() {
		restoreBackdrops();
		GameCanvas.graphics.drawImage(screenBuffer, -scrollX, -scrollY, 0);
		if (state == 1) {
			if (scrollY < 0) {
				GameCanvas.graphics.drawImage(topStrip, -scrollX, -(25 + scrollY), 0);
				return;
			}
			if (topStrip != null)
				topStrip = null;
		}
	}

	/**
	 * Shown only when scrollY exceeds 30; at scrollY 45 it is drawn at y 194.
	 */
	private static void drawLowerHud() {
		if (scrollY + 204 > 234)
			lowerHudSprite.draw(GameCanvas.graphics, 0, -scrollX, 239 - scrollY, 0, 0, 0);
	}

	/**
	 * Replays the last landing in a 42x42 box at (129,5) for 36 frames after the rally ended, only
	 * when it ended out or on a second bounce. Offsets within 500 are scaled by 36/1000 (300 gives
	 * 10 pixels). For an out ball they are pushed to at least 6 pixels, so the mark clearly misses
	 * the line.
	 */
	private static void drawBounceGauge() {
		if (lastEventTime == 0)
			return;
		int elapsed;
		if ((elapsed = GameCanvas.frameTick - lastEventTime) >= 36 || (rallyEndFlags & 0x12) == 0)
			hitCode = 0;
		if (hitCode != 0) {
			int dx;
			if (Math.abs(dx = offsetX) > 500)
				dx = 0;
			int dz;
			if (Math.abs(dz = offsetY) > 500)
				dz = 0;
			int px = dx * 36 / 1000;
			int pz = dz * 36 / 1000;
			if ((rallyEndFlags & 2) != 0) {
				if (Math.abs(px) < 6)
					px = 6 * (dx > 0 ? 1 : -1);
				if (Math.abs(pz) < 6)
					pz = 6 * (dz > 0 ? 1 : -1);
			}
			bounceGaugeSprite.draw(GameCanvas.graphics, courtIndex, 129, 5, 0, 0, 0);
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.drawRect(129, 5, 42, 42);
			// Horizontal bar: full for shapes 1, 3, 5 and 7, right or left half for 4 and 6.
			// Vertical bar: full for 2, 3, 4 and 6, lower or upper half for 5 and 7.
			if (hitCode != 1 && hitCode != 3 && hitCode != 5 && hitCode != 7) {
				if (hitCode == 4)
					GameCanvas.graphics.fillRect(150 - px, 24 - pz, 21 + px, 5);
				else if (hitCode == 6)
					GameCanvas.graphics.fillRect(129, 24 - pz, 21 - px, 5);
			} else
				GameCanvas.graphics.fillRect(129, 24 - pz, 42, 5);
			if (hitCode != 2 && hitCode != 3 && hitCode != 4 && hitCode != 6) {
				if (hitCode == 5)
					GameCanvas.graphics.fillRect(148 - px, 26 - pz, 5, 21 + pz);
				else if (hitCode == 7)
					GameCanvas.graphics.fillRect(148 - px, 5, 5, 21 - pz);
			} else
				GameCanvas.graphics.fillRect(148 - px, 5, 5, 42);
			// The marker moves down the box at three speeds: frames 0..7 cover 3..14, frames 7..28
			// only 15..26, and it is fast again after that. It runs upward when bounceVz < 0 and
			// shifts sideways along the slope bounceVx/bounceVz.
			int markY;
			if (elapsed <= 7)
				markY = 3 + elapsed * 36 * 5 / 108;
			else if (elapsed <= 28)
				markY = 15 + (elapsed - 7) * 36 * 5 / 324;
			else
				markY = 27 + (elapsed - 28) * 36 * 5 / 108;
			if (bounceVz < 0)
				markY = 42 - markY;
			markY += 5;
			int markX = 150 - (26 - markY) * bounceVx / bounceVz;
			// Once the marker passes the centre in its direction of travel, the landing icon
			// appears: frame 50 when zoneResult is not 0, which reflects the geometric
			// classification.
			if (bounceVz > 0 && markY > 26 || bounceVz < 0 && markY < 26) {
				if (zoneResult != 0)
					iconSheet.drawFrame(GameCanvas.graphics, 50, 0, 150, 26);
				else
					bounceGaugeSprite.draw(GameCanvas.graphics, 3, 150, 26, 0, 0, 0);
			}
			iconSheet.drawFrame(GameCanvas.graphics, 49, 0, markX, markY);
		}
	}

	/**
	 * True when any player's animation reports done, or when no player is in a non-zero animation.
	 * Otherwise a pending skip forces every player animation to end, clears keys and
	 * lastEventTime, and reports done.
	 */
	private static boolean allAnimationsDone() {
		boolean done = false;
		boolean moving = false;
		for (int i = 0; i < playerCount; i++) {
			if (allPlayers[i].anim.done) {
				done = true;
				break;
			}
			if (allPlayers[i].anim.animId != 0)
				moving = true;
		}
		if (!done && !(done = !moving) && skipRequested) {
			for (int i = 0; i < playerCount; i++)
				allPlayers[i].anim.setMode(-1, false);
			GameCanvas.clearHeldKeys();
			done = true;
			lastEventTime = 0;
			skipRequested = false;
		}
		return done;
	}

	private static void resetPlayerPoses() {
		for (int i = 0; i < playerCount; i++)
			allPlayers[i].setAction(0, 0);
	}

	/**
	 * True when neither team has action 2 or 3.
	 */
	private static boolean noCelebration() {
		if (userTeamAction != 2 && userTeamAction != 3 && rivalTeamAction != 2 && rivalTeamAction != 3)
			return true;
		return false;
	}

	/**
	 * Right key 31 allows pausing; the left key shows 27 only in the tutorial.
	 */
	private static void setPlaySoftKeys() {
		softKeyA = tutorialStep == -1 ? -1 : 27;
		softKeyB = 31;
	}

	/**
	 * Left key 8 lets update set skipRequested.
	 */
	private static void setRallyEndSoftKeys() {
		softKeyA = tutorialStep == -1 ? 8 : 27;
		softKeyB = -1;
	}

	private static void stopPlayers() {
		for (int i = 0; i < playerCount; i++)
			allPlayers[i].stopMoving();
	}

	/**
	 * True when every player shows its team's sprite 2 at frame 1 or later; any other sprite means
	 * the player is still busy.
	 */
	static boolean playersIdle() {
		int minFrame = 100;
		for (int i = 0; i < playerCount; i++) {
			Sprite sprite;
			if ((sprite = allPlayers[i].anim.sprite) != homeSprites[2] && sprite != awaySprites[2])
				return false;
			int frame = allPlayers[i].anim.frame;
			if (minFrame > frame)
				minFrame = frame;
		}
		if (minFrame >= 1)
			return true;
		return false;
	}

	/**
	 * Waits until the players are idle, then plays sound 19 for cue 2 and sound 18 otherwise.
	 */
	private static void playPendingCue() {
		if (pendingCue != 0 && playersIdle()) {
			if (pendingCue == 2)
				GameCanvas.playSound(19, 1);
			else
				GameCanvas.playSound(18, 1);
			pendingCue = 0;
		}
	}

	/**
	 * Per-frame logic of state 5. While the rally is live it reverts the in-call board, routes
	 * user input by control mode and lets the players that need it think. Once the rally has ended
	 * it runs the between-point sequence through phase.
	 */
	private static void updateRally() {
		if (rallyEndFlags == 0) {
			if (inCallSince != 0L && GameCanvas.frameTick - inCallSince >= 12L) {
				inCallSince = 0L;
				boardAnims[inCallBoard].setAnimation(umpireSheet, 3, -2);
			}
			// Control mode 6 with moveState 1 or 2 is aiming with digit keys, mode 4 moves
			// automatically, and otherwise the joystick steers.
			if (userPlayer.controlMode == 6 && (userPlayer.moveState == 1 || userPlayer.moveState == 2))
				userPlayer.setAim(pressedDigit());
			else if (userPlayer.controlMode == 4)
				userPlayer.autoMove();
			else
				userPlayer.steer(joystickDirection(), false);
			if (doublesMatch) {
				// Doubles: front is the receiving player nearer the net. Front gives up the ball
				// once it is more than 750 past him, and yields when his estimateReach value
				// exceeds 2 and the back player's. He never takes the serve or the return. The
				// chosen player thinks, and the other thinks too when already moving.
				Player front;
				Player back;
				if (activeSide == userPlayer.homeSide) {
					if (userPlayer.posZ < partnerPlayer.posZ) {
						front = userPlayer;
						back = partnerPlayer;
					} else {
						front = partnerPlayer;
						back = userPlayer;
					}
				} else if (opponentPlayer.posZ > opponentPartner.posZ) {
					front = opponentPlayer;
					back = opponentPartner;
				} else {
					front = opponentPartner;
					back = opponentPlayer;
				}
				int ballZ = gameBall.posZ;
				int frontZ = front.posZ;
				boolean frontTakes;
				if (front.homeSide && frontZ + 750 < ballZ || !front.homeSide && frontZ - 750 > ballZ) {
					frontTakes = false;
				} else if (front.estimateReach(scratchPoint)) {
					if (back.estimateReach(GameCanvas.scratchInts)) {
						if (scratchPoint[0] > 2 && scratchPoint[0] > GameCanvas.scratchInts[0])
							frontTakes = false;
						else
							frontTakes = true;
					} else if (back.moveState != 0)
						frontTakes = false;
					else
						frontTakes = true;
				} else if (front.moveState != 0)
					frontTakes = true;
				else
					frontTakes = front.takesBall;
				if (frontTakes && shotCount <= 1)
					frontTakes = false;
				if (frontTakes) {
					front.think();
					if (back.moveState != 0) {
						back.think();
						return;
					}
				} else {
					back.think();
					if (front.moveState != 0) {
						front.think();
						return;
					}
				}
			} else {
				if (activeSide == userPlayer.homeSide) {
					userPlayer.think();
					return;
				}
				// In the tutorial, the rival acts only before the first stroke.
				if (tutorialStep == -1 || shotCount < 1) {
					opponentPlayer.think();
					return;
				}
			}
		} else {
			if (phase == 0) {
				playPendingCue();
				// Delay before moving on: 36 frames, 12 in the tutorial, and 58 while a hint shows
				// or the ball is still in the pool.
				int delay = 36;
				if (tutorialStep != -1)
					delay = 12;
				else if (hintText != null || GameCanvas.indexOf(entities, gameBall, 0) >= 0)
					delay = 58;
				// After a net ball, the net kid chosen by activeSide and sideIndex starts
				// animation 9 or 10 once the ball is within 2000 of it along x.
				if (tutorialStep == -1 && (rallyEndFlags & 1) != 0 && GameCanvas.indexOf(entities, gameBall, 0) >= 0 && !matchOver) {
					Entity gauge = leftNetKid;
					Animation button = ballKidAnims[2];
					int animId = 9;
					if (activeSide && sideIndex == 1 || !activeSide && sideIndex == 2) {
						gauge = rightNetKid;
						button = ballKidAnims[3];
						animId = 10;
					}
					if (button.animId != animId && Math.abs(gauge.posX - gameBall.posX) < 2000)
						button.setAnimation(ballKidSheet, animId, -1);
				}
				// Advances when the delay has passed (at match end, when the announcement has
				// finished, or on a skip) and the players' animations are done.
				if ((!matchOver && GameCanvas.frameTick - lastEventTime >= delay || matchOver && announceText == null || skipRequested)
						&& allAnimationsDone()) {
					resetNetKids();
					hintText = null;
					if (GameCanvas.indexOf(entities, gameBall, 0) >= 0)
						GameCanvas.removeFromPool(entities, gameBall);
					if (matchOver) {
						GameCanvas.startFade(12, false);
						phase = 1;
						resetHud();
					} else {
						// prepareServeSide runs before the change-of-ends check, so server and
						// service court are already updated when the ends change.
						prepareServeSide();
						if (sidePending) {
							GameCanvas.startFade(12, false);
							phase = 1;
							setScroll(sideIndex == 1 ? 0 : -1, 20);
						} else if (tutorialStep == -1) {
							startReaction();
							if (phase == 0) {
								if (noCelebration())
									startBetweenPoints();
								else
									startPoint();
							}
						} else
							startPoint();
					}
				}
			}
			// Phase 5 is the walk back after a change of ends; when the user's frame reaches 1,
			// the message switches to step 2.
			if (phase == 5) {
				if (allAnimationsDone()) {
					phase = 3;
					GameCanvas.startFade(12, false);
				}
				if (userPlayer.anim.frame == 1) {
					swapStep = 2;
					lastStamp = GameCanvas.frameTick;
				}
			}
			// After a fade, phase 1 stages the next scene: win and loss animations at the net for
			// a finished match, walk-off targets for a change of ends, or the disputed-call
			// reaction for the player or rival near the net.
			if (phase == 1 && !GameCanvas.isFading()) {
				if (matchOver) {
					int winAnim = setsWon[0] > setsWon[1] ? 20 : 21;
					int loseAnim = setsWon[0] < setsWon[1] ? 20 : 21;
					stopPlayers();
					userPlayer.setX(9085);
					userPlayer.setZ(18300);
					userPlayer.setAction(winAnim, 0);
					userPlayer.anim.setMode(3, true);
					opponentPlayer.setX(9085);
					opponentPlayer.setZ(18300);
					opponentPlayer.setAction(loseAnim, 0);
					opponentPlayer.anim.setMode(3, true);
					if (doublesMatch) {
						partnerPlayer.setX(10585);
						partnerPlayer.setZ(18300);
						partnerPlayer.setAction(winAnim, 0);
						opponentPartner.setX(10585);
						opponentPartner.setZ(18300);
						opponentPartner.setAction(loseAnim, 0);
					}
				} else if (sidePending) {
					stopPlayers();
					if (sideIndex == 1) {
						userPlayer.targetScreenPos[0] = 34;
						userPlayer.targetScreenPos[1] = 179;
						userPlayer.setAction(14, 0);
						opponentPlayer.targetScreenPos[0] = 46;
						opponentPlayer.targetScreenPos[1] = 126;
						opponentPlayer.setAction(14, 0);
					} else {
						userPlayer.targetScreenPos[0] = 219;
						userPlayer.targetScreenPos[1] = 171;
						userPlayer.setAction(16, 0);
						opponentPlayer.targetScreenPos[0] = 206;
						opponentPlayer.targetScreenPos[1] = 116;
						opponentPlayer.setAction(16, 0);
					}
					userPlayer.anim.setMode(3, true);
					opponentPlayer.anim.setMode(3, true);
					if (doublesMatch) {
						if (sideIndex == 1) {
							partnerPlayer.targetScreenPos[0] = 30;
							partnerPlayer.targetScreenPos[1] = 179;
							partnerPlayer.setAction(14, 0);
							opponentPartner.targetScreenPos[0] = 49;
							opponentPartner.targetScreenPos[1] = 120;
							opponentPartner.setAction(14, 0);
						} else {
							partnerPlayer.targetScreenPos[0] = 222;
							partnerPlayer.targetScreenPos[1] = 179;
							partnerPlayer.setAction(16, 0);
							opponentPartner.targetScreenPos[0] = 202;
							opponentPartner.targetScreenPos[1] = 110;
							opponentPartner.setAction(16, 0);
						}
						// z values one apart fix the order in which the partners are drawn by the
						// depth sort.
						partnerPlayer.posZ = userPlayer.posZ + 1;
						opponentPartner.posZ = opponentPlayer.posZ - 1;
					}
					swapStep = 0;
				} else if (playerTurnCode >= 0) {
					if (sideIndex == 1)
						userPlayer.setX(4970);
					else
						userPlayer.setX(13200);
					userPlayer.setZ(19300);
					userPlayer.setAction(playerTurnCode, 0);
				} else if (opponentTurnCode >= 0) {
					if (sideIndex == 1)
						opponentPlayer.setX(4970);
					else
						opponentPlayer.setX(13200);
					opponentPlayer.setZ(17300);
					opponentPlayer.setAction(opponentTurnCode, 0);
				}
				phase = 2;
			}
			// Phase 2: at match end the players first play action 13, and endMatch follows once
			// that has finished. A pending change of ends starts the swap message. Otherwise fade
			// to phase 3.
			if (phase == 2 && allAnimationsDone()) {
				if (matchOver) {
					if (userPlayer.anim.animId == 13) {
						endMatch();
					} else {
						GameCanvas.playSound(18, 1);
						userPlayer.setAction(13, 0);
						userPlayer.anim.setMode(3, true);
						opponentPlayer.setAction(13, 0);
						opponentPlayer.anim.setMode(3, true);
						if (doublesMatch) {
							partnerPlayer.setAction(13, 0);
							opponentPartner.setAction(13, 0);
						}
					}
				} else if (sidePending) {
					if (swapStep == 0) {
						lastStamp = GameCanvas.frameTick;
						swapStep = 1;
					}
				} else {
					phase = 3;
					GameCanvas.startFade(12, false);
				}
			}
			// After the fade, phase 3 starts the next point, with between-point animations only
			// when no change of ends is pending and nobody celebrates.
			if (phase == 3 && !GameCanvas.isFading()) {
				if (!sidePending && noCelebration())
					startBetweenPoints();
				else
					startPoint();
			}
			if (phase == 4 && allAnimationsDone())
				startPoint();
		}
	}

	/**
	 * Starts the disputed-call scene if setTurnCode chose one: fade, phase 1, poses reset and a
	 * fixed scroll.
	 */
	private static void startReaction() {
		if (playerTurnCode >= 0 || opponentTurnCode >= 0) {
			GameCanvas.startFade(12, false);
			phase = 1;
			resetPlayerPoses();
			setScroll(sideIndex == 1 ? 0 : -1, 20);
		}
	}

	/**
	 * Optional animations before the serve. When the receiving team leads, one time in three the
	 * receiver and a ball kid react, the variant chosen by court half. On cycle 0 the server plays
	 * 6 or 7 and a kid plays 2; otherwise on court 0 the server plays 8. With nothing chosen the
	 * point starts at once; else phase 4 waits for the animations.
	 */
	private static void startBetweenPoints() {
		int serverAnim = -1;
		int receiverAnim = -1;
		int receiverKidAnim = -1;
		int receiverKid = -1;
		int serverKidAnim = -1;
		int serverKid = -1;
		Player receiver = getOpponent(servingPlayer);
		if ((serverIndex() == 0 && pointLead() < 0 || serverIndex() == 1 && pointLead() > 0) && GameCanvas.randomInt(0, 2) == 0) {
			if (receiver.homeSide && servingPlayer.serveRight || !receiver.homeSide && !servingPlayer.serveRight) {
				receiverAnim = 5;
				receiverKidAnim = 4;
			} else {
				receiverAnim = 4;
				receiverKidAnim = 3;
			}
			if (!receiver.homeSide)
				receiverKid = opponentPlayer.posX < 9085 ? 0 : 1;
			else
				receiverKid = 4;
		}
		if (cycleCounter == 0) {
			serverAnim = 6;
			if (servingPlayer.homeSide && servingPlayer.serveRight || !servingPlayer.homeSide && !servingPlayer.serveRight)
				serverAnim = 7;
			cycleCounter = 2;
			serverKidAnim = 2;
			if (!servingPlayer.homeSide) {
				serverKid = 1;
				if (servingPlayer.serveRight)
					serverKid = 0;
			} else
				serverKid = 4;
		} else if (courtIndex == 0)
			serverAnim = 8;
		if (serverAnim == -1 && receiverAnim == -1) {
			startPoint();
			return;
		}
		servingPlayer.moveToServe(servingPlayer.serveRight, 0);
		receiver.moveToReturn(servingPlayer.serveRight, 0);
		if (doublesMatch) {
			getTeammate(servingPlayer).placeForServe(servingPlayer.serveRight, 1);
			getTeammate(receiver).placeForReturn(servingPlayer.serveRight, 1);
		}
		resetScroll();
		// The player without a chosen animation gets a filler: the server 0, the receiver 9 or 10.
		if (serverAnim == -1)
			serverAnim = 0;
		else if (receiverAnim == -1)
			receiverAnim = GameCanvas.randomInt(0, 1) == 0 ? 9 : 10;
		servingPlayer.setAction(serverAnim, 0);
		receiver.setAction(receiverAnim, 0);
		if (receiverKidAnim != -1)
			ballKidAnims[receiverKid].setAnimation(ballKidSheet, receiverKidAnim, -2);
		if (serverKidAnim != -1)
			ballKidAnims[serverKid].setAnimation(ballKidSheet, serverKidAnim, -2);
		phase = 4;
	}

	/**
	 * Unless a hint or change of ends is showing: when the user personally serves, serve controls
	 * apply; otherwise the user can only move.
	 */
	protected static void handleServeInput() {
		if (!sidePending && hintText == null) {
			if (opponentPlayer.homeSide != activeSide && servingPlayer == userPlayer) {
				handlePlayerInput();
				return;
			}
			userPlayer.steer(joystickDirection(), false);
		}
	}

	/**
	 * Copies the seven backdrop regions from screenBuffer (all of them, or only index only) into
	 * reusable images. All seven dirty flags are cleared even when only one region is captured.
	 */
	private static void captureBackdrops(int only) {
		for (int i = 0; i < 7; i++) {
			backdropDirty[i] = 0;
			if (only == -1 || i == only) {
				if (backdrops[i] == null)
					backdrops[i] = Image.createImage(backdropRects[i][2], backdropRects[i][3]);
				backdrops[i].getGraphics().drawRegion(screenBuffer, backdropRects[i][0], backdropRects[i][1], backdropRects[i][2],
						backdropRects[i][3], 0, 0, 0, 0);
			}
		}
	}

	/**
	 * Creates a player, adds it to the entity pool and to allPlayers (which holds 4), and applies
	 * its stats at the match difficulty.
	 */
	static Player addPlayer(GameScreen screen, boolean human, boolean home, int slot, int characterId,
			int namePrefix, int nameSuffix) {
		Player courtPlayer;
		(courtPlayer = new Player(screen, human, home, slot)).characterId = characterId;
		courtPlayer.namePrefix = namePrefix;
		courtPlayer.nameSuffix = nameSuffix;
		courtPlayer.radius = 90;
		GameCanvas.addToPool(entities, courtPlayer);
		allPlayers[playerCount++] = courtPlayer;
		applyStats(courtPlayer, -1);
		return courtPlayer;
	}

	/**
	 * characterId -1 means the player's own id at difficulty matchOptions[1]; an explicit id uses
	 * that id's rows at level 0. Controller-1 players other than the partner get combined stats
	 * and skills; all others take their baseStatsA row directly.
	 */
	private static void applyStats(Player courtPlayer, int characterId) {
		int level = 0;
		if (characterId == -1) {
			characterId = courtPlayer.characterId;
			level = GameCanvas.matchOptions[1];
		}
		if (courtPlayer.controller == 1 && courtPlayer != partnerPlayer) {
			courtPlayer.setStats(combineStats(characterId, level, true));
			courtPlayer.setSkills(combineStats(characterId, level, false));
			return;
		}
		courtPlayer.setStats(GameCanvas.baseStatsA[characterId]);
	}

	/**
	 * Gives each team sprite palette 0 for the main player and, in doubles, palette 1 for the
	 * partner, each with the court colour.
	 */
	private static void tintSprites(Sprite[] sprites) {
		int id = GameCanvas.playerId;
		int mateId = GameCanvas.partnerId;
		if (sprites == awaySprites) {
			id = GameCanvas.opponentId;
			mateId = GameCanvas.opponentPartnerId;
		}
		for (int i = 0; i < 3; i++) {
			sprites[i].setPaletteColors(paletteFor(id, courtIndex), 0, null);
			if (doublesMatch) {
				sprites[i].allocPalettes(2);
				sprites[i].setPaletteColors(paletteFor(mateId, courtIndex), 1, null);
			}
		}
	}

	/**
	 * Incremental loader, one GameCanvas.loadStep per call. Listed odd steps load one resource;
	 * unlisted steps only collect garbage, and case 43 falls through to that after creating the
	 * ball. Returns percent progress (step 21 returns 22*100/44 = 50), or -1 once loading is done
	 * and the match or tutorial has started.
	 */
	public static int loadStep() {
		switch (GameCanvas.loadStep) {
		case 1:
			init();
			Sprite.setBufferSizes(new int[]{64, 6});
			lowerHudSprite = GameCanvas.loadSprite("/d1", true, 0, false);
			GameCanvas.loadStringTable(2, GameCanvas.readResource(1, null), GameCanvas.readResource(2, null));
			GameCanvas.closeResources();
			break;
		case 3:
			homeSprites[1] = GameCanvas.loadSprite("/s2", true, 0, true);
			break;
		case 5:
			ballSprite = GameCanvas.loadSprite("/s0", false, 2, true);
			break;
		case 7:
			userPlayer = addPlayer(GameCanvas.matchScreen, true, true, 0, GameCanvas.playerId, -1, -1);
			if (GameCanvas.careerMode)
				userPlayer.setStats(GameCanvas.careerStats);
			break;
		case 9:
			opponentPlayer = addPlayer(GameCanvas.matchScreen, false, false, 0, GameCanvas.opponentId, GameCanvas.opponentNamePrefix,
					GameCanvas.opponentNameSuffix);
			applyStats(opponentPlayer, 0);
			break;
		case 11:
			if (GameCanvas.gameMode == 7 && GameCanvas.hasRecord(4) || GameCanvas.gameMode == 6 && GameCanvas.hasRecord(6))
				saveOrLoadMatch(false);
			loadCourt(courtIndex, savedServer == null ? 1 : sideIndex);
			Sprite.setScratchSize(1536);
			break;
		case 13:
			homeSprites[0] = GameCanvas.loadSprite("/s1", true, 7, false);
			break;
		case 15:
			walkInSprite = GameCanvas.loadSprite(null, false, 8, true);
			walkInSprite.allocPalettes(2);
			walkInSprite.setPaletteColors(paletteFor(GameCanvas.playerId, courtIndex), 0, null);
			walkInSprite.setPaletteColors(paletteFor(GameCanvas.opponentId, courtIndex), 1, null);
			if (doublesMatch) {
				walkInSprite.allocPalettes(4);
				walkInSprite.setPaletteColors(paletteFor(GameCanvas.partnerId, courtIndex), 2, null);
				walkInSprite.setPaletteColors(paletteFor(GameCanvas.opponentPartnerId, courtIndex), 3, null);
			}
			break;
		case 17:
			awaySprites[1] = GameCanvas.loadSprite("/s4", true, 0, true);
			break;
		case 19:
			awaySprites[0] = GameCanvas.loadSprite("/s3", true, 0, true);
			break;
		case 21:
			homeSprites[2] = GameCanvas.loadSprite("/s5", true, 0, true);
			break;
		case 23:
			awaySprites[2] = GameCanvas.loadSprite("/s7", true, 0, true);
			tintSprites(homeSprites);
			tintSprites(awaySprites);
			GameCanvas.paletteSprite = null;
			break;
		case 25:
			ballKidSheet = GameCanvas.loadSprite("/s0", true, 0, false);
			ballKidSheet.getPalette(-1)[10] = teamColors[courtIndex];
			ballKidAnims = new Animation[5];
			for (int i = 0; i < ballKidAnims.length; i++)
				ballKidAnims[i] = new Animation(ballKidSheet, 0, -2);
			break;
		case 27:
			umpireSheet = GameCanvas.loadSprite(null, false, 1, false);
			umpireSheet.setPalette(courtIndex);
			boardAnims = new Animation[3];
			for (int i = 0; i < boardAnims.length; i++)
				boardAnims[i] = new Animation(umpireSheet, 0, -2);
			umpireAnim = new Animation(umpireSheet, 0, -2);
			break;
		case 29:
			iconSheet = GameCanvas.loadSprite(null, false, 4, false);
			break;
		case 31:
			turnSprite = GameCanvas.loadSprite(null, false, 3, false);
			turnSprite.setPalette(courtIndex);
			turnAnim = new Animation(null, 0, 0);
			break;
		case 33:
			bounceGaugeSprite = GameCanvas.loadSprite(null, false, 5, true);
			break;
		case 35:
			switch (courtIndex) {
			case 0:
				btnLeftPanel = new Animation(iconSheet, 42, 0);
				btnRightPanel = new Animation(iconSheet, 43, 0);
				btnRightAlt = new Animation(iconSheet, 43, 0);
				btnLeftAlt = new Animation(iconSheet, 42, 0);
				break;
			default:
				break;
			}
			break;
		case 39:
			GameCanvas.markPool();
			break;
		case 41:
			captureBackdrops(-1);
			break;
		case 43:
			gameBall = new Entity(GameCanvas.matchScreen, 6);
		default:
			GameCanvas.collectGarbage();
			break;
		}
		// Finishing waits for step 43 and 3 seconds since the current tip appeared, then builds
		// every sprite cache. The tutorial starts for game mode 8, for modes 4 and 5 within the
		// first two plays, and for modes 6 and 7 without a saved record; otherwise normal match
		// setup runs.
		if (GameCanvas.loadStep >= 43 && System.currentTimeMillis() - GameCanvas.startTime > 3000L) {
			GameCanvas.clearStrings(2, 32, 36);
			GameCanvas.buildFontCaches(0);
			GameCanvas.iconSprite.buildCache(0);
			GameCanvas.hudSprite.buildCache(0);
			homeSprites[1].buildCache(0);
			ballSprite.buildCache(0);
			homeSprites[0].buildCache(0);
			walkInSprite.buildCache(0);
			lowerHudSprite.buildCache(0);
			awaySprites[1].buildCache(0);
			awaySprites[0].buildCache(0);
			homeSprites[2].buildCache(0);
			awaySprites[2].buildCache(0);
			bounceGaugeSprite.buildCache(0);
			iconSheet.buildCache(0);
			umpireSheet.buildCache(1);
			turnSprite.buildCache(1);
			ballKidSheet.buildCache(1);
			GameCanvas.backgroundImage = null;
			if (GameCanvas.gameMode != 8
					&& (GameCanvas.playCount > 2 || GameCanvas.gameMode != 4 && GameCanvas.gameMode != 5
							&& (GameCanvas.gameMode != 7 || GameCanvas.hasRecord(4)) && (GameCanvas.gameMode != 6 || GameCanvas.hasRecord(6)))) {
				startMatchSetup();
			} else {
				startTutorial();
				GameCanvas.loadStep = -1;
			}
			return -1;
		}
		// tips shown during loading; hitCode holds the tip index here
		if (GameCanvas.loadStep >= 5) {
			// The first three plays show tips 0 and then 1; later plays pick at random and never
			// repeat the previous tip.
			if (GameCanvas.loadStep == 5) {
				if (GameCanvas.playCount <= 3)
					hitCode = 0;
				else
					hitCode = GameCanvas.randomInt(0, 4);
				GameCanvas.needsRedraw = true;
				GameCanvas.startTime = System.currentTimeMillis();
			} else if (GameCanvas.loadStep == 20) {
				// Step 20 holds for 3 seconds: the decrement before the final ++ keeps loadStep at
				// 20 until then.
				if (System.currentTimeMillis() - GameCanvas.startTime > 3000L) {
					if (GameCanvas.playCount <= 3) {
						hitCode = 1;
					} else {
						int previous = hitCode;
						while (previous == hitCode)
							hitCode = GameCanvas.randomInt(0, 4);
					}
					GameCanvas.needsRedraw = true;
					GameCanvas.startTime = System.currentTimeMillis();
				} else
					GameCanvas.loadStep--;
			}
		}
		// The tip screen is redrawn only when needsRedraw is set.
		if (GameCanvas.needsRedraw) {
			GameCanvas.drawBackdropText(GameCanvas.getString(0, 20), -1, -1);
			if (GameCanvas.loadStep >= 5) {
				GameCanvas.drawTip(GameCanvas.getString(2, 32 + hitCode), true);
				if (hitCode > 1 && hitCode != 3) {
					int frame = 8;
					int module = 0;
					int offset = 5;
					if (hitCode == 4) {
						frame = 16;
						module = 1;
						offset = 0;
					}
					ballSprite.drawFrame(GameCanvas.graphics, 0, frame, 78, 170);
					homeSprites[1].drawFrame(GameCanvas.graphics, module, offset, 93, 170);
				} else {
					GameCanvas.graphics.fillRect(46, 64, 84, 112);
					GameCanvas.drawTipImage(64, hitCode > 2 ? 2 : hitCode);
				}
			}
		}
		return ++GameCanvas.loadStep * 100 / 44;
	}

	/**
	 * Adds the difficulty bonus row to the character's five values and clamps each to 1..5: 4 + 2
	 * gives 5, and 1 - 1 gives 1.
	 */
	private static int[] combineStats(int characterId, int level, boolean primary) {
		int[] stats = new int[5];
		int[][] base;
		int[][] bonus;
		if (primary) {
			base = GameCanvas.baseStatsA;
			bonus = GameCanvas.difficultyBonusA;
		} else {
			base = GameCanvas.baseStatsB;
			bonus = GameCanvas.difficultyBonusB;
		}
		// The career's own player (id 10) has no row in the skill table: its stats stand in.
		int[] own = characterId < base.length ? base[characterId] : GameCanvas.careerStats;
		for (int i = 0; i < 5; i++) {
			stats[i] = own[i] + bonus[level][i];
			stats[i] = Math.max(1, stats[i]);
			stats[i] = Math.min(5, stats[i]);
		}
		return stats;
	}

	private static void pauseAnimations() {
		for (int i = 0; i < playerCount; i++)
			allPlayers[i].anim.paused = true;
		hintAnim.paused = true;
		for (int i = 0; i < ballKidAnims.length; i++)
			ballKidAnims[i].paused = true;
		turnAnim.paused = true;
	}

	private static void resumeAnimations() {
		for (int i = 0; i < playerCount; i++)
			allPlayers[i].anim.paused = false;
		hintAnim.paused = false;
		for (int i = 0; i < ballKidAnims.length; i++)
			ballKidAnims[i].paused = false;
		turnAnim.paused = false;
	}

	/**
	 * Two-choice menu; updateConfirmMenu maps choices 0 and 1 to pauseState 5 and 6.
	 */
	public static void openConfirmMenu() {
		GameCanvas.setMenuData(new String[]{GameCanvas.getString(2, 2), GameCanvas.getString(2, 61)}, new String[][]{null, null}, new int[]{0, 0}, new int[]{0, 0}, 0, null);
		GameCanvas.needsRedraw = true;
	}

	/**
	 * Returns -1 when the menu is cancelled (choice -2), which makes the caller reopen the pause
	 * menu.
	 */
	public static int updateConfirmMenu() {
		if (GameCanvas.needsRedraw) {
			GameCanvas.drawScreen(GameCanvas.getString(2, 60), 2, 3, null);
		}
		int choice;
		if ((choice = GameCanvas.updateGridMenu(-1, 92, 20, 123, GameCanvas.needsRedraw)) == -2) {
			GameCanvas.clearGridMenu();
			return -1;
		}
		if (choice >= 0) {
			pauseState = 5 + choice;
			GameCanvas.needsRedraw = true;
		}
		return 0;
	}

	/**
	 * Five-row pause grid. Row 2 is a toggle whose value lives in scratchInts[2], copied from
	 * userOptions[0] and written back when updatePauseMenu gets -4 on that row. In career mode,
	 * row 1's label depends on mode.
	 */
	static void openPauseMenu() {
		GameCanvas.scratchInts[2] = GameCanvas.userOptions[0];
		GameCanvas.setMenuData(new String[]{GameCanvas.getString(2, 1), GameCanvas.getString(2, 2),
				new StringBuffer().append(GameCanvas.getString(2, 3)).append("       ").toString(), GameCanvas.getString(2, 4),
				GameCanvas.getString(2, 5)},
				new String[][]{null, null, GameCanvas.getStrings(0, 18, 19), null, null}, GameCanvas.scratchInts,
				new int[]{176, 176, 45, 176, 176}, 0, null);
		if (GameCanvas.careerMode) {
			if (mode == 16) {
				GameCanvas.gridLabels[1] = GameCanvas.getString(2, 61);
			} else {
				GameCanvas.gridLabels[1] = GameCanvas.getString(2, 60);
			}
		}
		pauseState = 1;
		GameCanvas.loadStep = 0;
	}

	/**
	 * Pause sub-state machine. Returns -1 to stay paused, or a result code for the caller (5 or 23
	 * to leave).
	 */
	final int updatePauseMenu() {
		int result = -1;
		menu: switch (pauseState) {
		case 1: {
			// Keys 54..57 pressed here set cheatKey, which awardPoint reads on the next point.
			if (GameCanvas.lastKeyCode >= 54 && GameCanvas.lastKeyCode <= 57)
				GameCanvas.cheatKey = GameCanvas.lastKeyCode;
			int choice = GameCanvas.updateGridMenu(-1, -1, 15, 123, true);
			int rightKey = 3;
			if (GameCanvas.menuSelection == 2)
				rightKey = -1;
			GameCanvas.drawScreen(GameCanvas.getString(0, 22), 2, rightKey, null);
			if (choice >= 0) {
				// choice+1 means: 1 resume, asking first when confirmResume is set; 2 in career
				// match mode opens the two-choice menu; 2 otherwise and 5 go to confirmation in
				// state 3; 4 opens the options; 3 does nothing here.
				switch (choice + 1) {
				case 1:
					if (GameCanvas.confirmResume && mode == 15 && tutorialStep == -1) {
						openMessage(GameCanvas.getString(2, 55), 0, 0, true);
						softKeyB = 1;
						softKeyA = -1;
						pauseState = 4;
						break menu;
					}
					resumeFromPause();
					break menu;
				case 2:
					if (GameCanvas.careerMode && mode == 15) {
						pauseState = 7;
						GameCanvas.setOptionsReturn();
						GameCanvas.clearGridMenu();
						openConfirmMenu();
						break menu;
					}
					break;
				case 4:
					pauseState = 2;
					GameCanvas.setOptionsReturn();
					GameCanvas.clearGridMenu();
					GameCanvas.showOptions();
					break menu;
				case 5:
					break;
				default:
					break menu;
				}
				pauseState = 3;
				break;
			}
			if (choice == -2) {
				resumeFromPause();
				break;
			}
			if (choice == -4 && GameCanvas.menuSelection == 2)
				GameCanvas.userOptions[0] = GameCanvas.scratchInts[2];
			break;
		}
		case 2:
			if (GameCanvas.updateOptions() == -1) {
				openPauseMenu();
				GameCanvas.refreshMenu();
			}
			break;
		case 3: {
			String confirm = GameCanvas.gameMode == 6 && GameCanvas.menuSelection == 1 ? GameCanvas.getString(2, 58) : GameCanvas.getString(0, 23);
			GameCanvas.drawScreen(GameCanvas.gridLabels[GameCanvas.menuSelection], 6, 5, confirm);
			// Key bit 0x8000 backs out to the grid, and the bits in 0x14020 confirm.
			if ((GameCanvas.keyState & 0x8000) != 0) {
				pauseState = 1;
				break;
			}
			if ((GameCanvas.keyState & 0x14020) != 0) {
				switch (GameCanvas.menuSelection + 1) {
				case 2:
					if (GameCanvas.careerMode) {
						if (mode == 16) {
							GameCanvas.delay(250);
							GameCanvas.setQuitting(true);
							GameCanvas.saveOrLoadRecord(true, 2);
							result = 23;
						}
					} else {
						result = 5;
					}
					GameCanvas.resetInput();
					GameCanvas.clearGridMenu();
					if (mode == 16)
						RandomSource.leaveRun();
					break;
				case 5:
					GloftTO2007.exitApp();
					break;
				default:
					break;
				}
			}
			break;
		}
		case 4:
			if (drawMessage() == 2) {
				resumeFromPause();
				break;
			}
			GameCanvas.drawScreen(GameCanvas.getString(0, 22), softKeyA, softKeyB, null);
			break;
		case 5:
		case 6: {
			int title = 2;
			int confirm = 58;
			if (pauseState == 6) {
				title = 61;
				confirm = 59;
			}
			GameCanvas.drawScreen(GameCanvas.getString(2, title), 6, 5, GameCanvas.getString(2, confirm));
			if ((GameCanvas.keyState & 0x8000) != 0) {
				pauseState = 7;
				break;
			}
			if ((GameCanvas.keyState & 0x14020) != 0) {
				GameCanvas.resetInput();
				GameCanvas.clearGridMenu();
				result = 5;
				if (pauseState == 6) {
					result = 23;
					GameCanvas.setQuitting(true);
				}
			}
			break;
		}
		case 7:
			if (updateConfirmMenu() == -1) {
				openPauseMenu();
				GameCanvas.refreshMenu();
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Uses record 6 for game mode 6 and record 4 for mode 7, and nothing otherwise; value is
	 * passed through unchanged.
	 */
	private static void saveOrLoadMatch(boolean value) {
		if (GameCanvas.gameMode == 6) {
			GameCanvas.saveOrLoadRecord(value, 6);
			return;
		}
		if (GameCanvas.gameMode == 7) {
			GameCanvas.saveOrLoadRecord(value, 4);
		}
	}

	/**
	 * Remembers the state for resumeFromPause, freezes the animations and opens the menu. Outside
	 * the tutorial, panelSlide is zeroed so the score panel slides in again after resuming.
	 */
	private static void enterPause() {
		if (tutorialStep == -1)
			panelSlide = 0;
		previousState = state;
		state = 10;
		pauseAnimations();
		GameCanvas.gamePaused = true;
		softKeyB = -1;
		softKeyA = -1;
		openPauseMenu();
	}

	/**
	 * Negating panelSlide turns a panel that was sliding in into one sliding out; the hidden value
	 * -118850 is kept as it is.
	 */
	protected void resumeFromPause() {
		if (panelSlide != -118850)
			panelSlide = -panelSlide;
		GameCanvas.clearArrows();
		resumeAnimations();
		GameCanvas.gamePaused = false;
		setPlaySoftKeys();
		state = previousState;
		GameCanvas.resetInput();
		GameCanvas.clearGridMenu();
	}

	private static void drawMatchEnd() {
		GameCanvas.graphics.setColor(6052956);
		GameCanvas.graphics.fillRect(20, 80, 136, 20);
		GameCanvas.graphics.fillRect(20, 104, 136, 20);
		String hint;
		if (setsWon[0] > setsWon[1])
			hint = GameCanvas.getString(2, 12);
		else
			hint = GameCanvas.getString(2, 13);
		GameCanvas.buttonFont.drawString(GameCanvas.graphics, hint, 88, 85, 1);
		GameCanvas.itemFont.drawWrapped(GameCanvas.graphics, GameCanvas.getString(2, 14), 88, 109, 1);
	}

	/**
	 * Clears the score and starts the first point with courtPlayer serving. Outside the tutorial
	 * it shows the welcome message with animations paused and the score panel hidden until
	 * startPlay.
	 */
	private static void startMatch(Player courtPlayer) {
		GameCanvas.resetInput();
		setPlaySoftKeys();
		resetMatch(courtPlayer);
		startPoint();
		if (tutorialStep == -1) {
			openMessage(GameCanvas.getString(2, 52), 0, 48, true);
			pauseAnimations();
			panelSlide = -118850;
			softKeyB = 1;
			softKeyA = -1;
		}
		clearHint();
	}

	/**
	 * A label containing '|' after its first character is split into two parts: the left part a
	 * quarter of the way down, left-aligned, and the right part three quarters down,
	 * right-aligned.
	 */
	private static void drawStatLabel(String statLabel, int x1, int y1, int w, int h) {
		int idx;
		if ((idx = statLabel.indexOf("|")) > 0) {
			int offs = h >> 2;
			GameCanvas.smallFont.drawString(GameCanvas.graphics, statLabel.substring(0, idx), x1 + 3, y1 + offs, 6);
			GameCanvas.smallFont.drawString(GameCanvas.graphics, statLabel.substring(idx + 1), x1 + w - 3, y1 + (h - offs), 10);
			return;
		}
		GameCanvas.smallFont.drawString(GameCanvas.graphics, statLabel, x1 + 3, y1 + (h >> 1), 6);
	}

	/**
	 * Compares numA/denA with numB/denB by cross-multiplying: 3/4 against 5/8 gives 24 against 20,
	 * so 1. If either denominator is 0, a nonzero numerator counts as larger, with A checked
	 * first.
	 */
	private static int compareRatios(int numA, int denA, int numB, int denB) {
		if (denA != 0 && denB != 0) {
			int i1 = numA * denB;
			int j1 = denA * numB;
			if (i1 > j1)
				return 1;
			if (i1 < j1)
				return -1;
			return 0;
		}
		if (numA != 0)
			return 1;
		if (numB != 0)
			return -1;
		return 0;
	}

	/**
	 * Integer percentage, or '-' when there is no base: 7 of 9 gives 77%.
	 */
	private static String percent(int amount, int outOf) {
		if (outOf == 0)
			return "-";
		return new StringBuffer().append(amount * 100 / outOf).append("%").toString();
	}

	/**
	 * Six rows of user and rival values. Rows with a base show percentages: row 0 is stat 1 over
	 * stat 0, row 2 is 3 over 1, row 4 is 7 over 5. The other rows show raw counts compared with
	 * denominator 100. The larger value is drawn in palette 1.
	 */
	private static void drawStats() {
		GameCanvas.graphics.setColor(1613039);
		GameCanvas.graphics.fillRect(16, 25, 152, 20);
		GameCanvas.graphics.setColor(1613039);
		GameCanvas.graphics.fillRect(82, 47, 86, 9);
		GameCanvas.buttonFont.drawString(GameCanvas.graphics, GameCanvas.getString(0, 33), 92, 35, 3);
		GameCanvas.itemFont.setPalette(0);
		GameCanvas.itemFont.drawString(GameCanvas.graphics, GameCanvas.getString(0, 12), 103, 51, 3);
		GameCanvas.itemFont.drawString(GameCanvas.graphics, GameCanvas.getString(0, 11), 147, 51, 3);
		String[] rowLabels = GameCanvas.getStrings(2, 6, 11);
		int rowY = 60;
		for (int row = 0; row < 6; row++) {
			GameCanvas.graphics.setColor(6052956);
			GameCanvas.graphics.fillRect(16, rowY, 64, 20);
			GameCanvas.graphics.fillRect(82, rowY, 86, 20);
			drawStatLabel(rowLabels[row], 15, rowY, 66, 20);
			int countRow = -1;
			int baseRow = -1;
			int userPalette = 0;
			int cpuPalette = 0;
			if (row == 0) {
				countRow = 1;
				baseRow = 0;
			} else if (row == 1)
				countRow = 2;
			else if (row == 2) {
				countRow = 3;
				baseRow = 1;
			} else if (row == 3)
				countRow = 6;
			else if (row == 4) {
				countRow = 7;
				baseRow = 5;
			} else if (row == 5)
				countRow = 8;
			int comparison;
			String userValue;
			String cpuValue;
			if (baseRow == -1) {
				comparison = compareRatios(statCounts[countRow][0], 100, statCounts[countRow][1], 100);
				userValue = Integer.toString(statCounts[countRow][0]);
				cpuValue = Integer.toString(statCounts[countRow][1]);
			} else {
				comparison = compareRatios(statCounts[countRow][0], statCounts[baseRow][0], statCounts[countRow][1], statCounts[baseRow][1]);
				userValue = percent(statCounts[countRow][0], statCounts[baseRow][0]);
				cpuValue = percent(statCounts[countRow][1], statCounts[baseRow][1]);
			}
			if (comparison == 1)
				userPalette = 1;
			else if (comparison == -1)
				cpuPalette = 1;
			GameCanvas.itemFont.setPalette(userPalette);
			GameCanvas.itemFont.drawString(GameCanvas.graphics, userValue, 103, rowY + 10, 3);
			GameCanvas.itemFont.setPalette(cpuPalette);
			GameCanvas.itemFont.drawString(GameCanvas.graphics, cpuValue, 147, rowY + 10, 3);
			rowY += 22;
		}
	}

	/**
	 * Switches to the statistics state with the win or loss sound.
	 */
	private static void endMatch() {
		softKeyB = 3;
		softKeyA = -1;
		resetHud();
		state = 7;
		GameCanvas.stopSound(-1);
		if (setsWon[0] > setsWon[1]) {
			GameCanvas.playSound(5, 1);
			return;
		}
		GameCanvas.playSound(6, 1);
	}

	/**
	 * Begins the walk-in intro: match reset, rival walk-in animation, camera from (82,-25) panning
	 * left by 2 per frame, skip key enabled, state 1.
	 */
	private static void startIntro() {
		startMatch(userPlayer);
		closeMessage();
		userPlayer.anim.setAnimation(null, 0, -1);
		opponentPlayer.anim.setAnimation(walkInSprite, 1, -2);
		if (doublesMatch) {
			partnerPlayer.anim.setAnimation(null, 0, -1);
			opponentPartner.anim.setAnimation(walkInSprite, 1, -2);
		}
		setRallyEndSoftKeys();
		autoScroll = false;
		scrollX = 82;
		scrollY = -25;
		scrollXStep = -2;
		scrollYStep = 0;
		state = 1;
		GameCanvas.playSound(18, 1);
		Sprite.releaseCaches(-1);
	}

	/**
	 * The tutorial is always singles with the rival serving. Game mode 8 goes straight to step 44
	 * with a point set up; otherwise step 43 asks first.
	 */
	private static void startTutorial() {
		doublesMatch = false;
		startMatch(opponentPlayer);
		if (GameCanvas.gameMode == 8) {
			openTutorialMessage(44);
			startPoint();
			openTutorialMessage(44);
		} else
			openTutorialMessage(43);
		pauseAnimations();
		state = 11;
	}

	/**
	 * Clears the walk-in animations; outside the tutorial it also frees the intro strings, sprite
	 * and player images. Then it starts the match with the current server.
	 */
	private static void endIntro() {
		userPlayer.anim.setAnimation(null, 0, -1);
		opponentPlayer.anim.setAnimation(null, 0, -1);
		if (doublesMatch) {
			partnerPlayer.anim.setAnimation(null, 0, -1);
			opponentPartner.anim.setAnimation(null, 0, -1);
		}
		if (tutorialStep == -1) {
			GameCanvas.clearStrings(2, 38, 41);
			walkInSprite.release(false);
			walkInSprite = null;
			for (int i = 0; i < playerCount; i++) {
				allPlayers[i].releaseImages();
			}
			topStrip = null;
		}
		clearHint();
		panelImageA = null;
		panelImageB = null;
		startMatch(servingPlayer);
	}

	private static void requestSideSwap() {
		if (tutorialStep == -1)
			sidePending = true;
	}

	/**
	 * Starting 5 frames after the rally ended, the hint is visible 6 frames out of every 9.
	 */
	private static void drawBlinkingHint() {
		if (hintText != null && GameCanvas.frameTick - lastEventTime >= 5
				&& (GameCanvas.frameTick - (lastEventTime + 5)) % 9 < 6) {
			GameCanvas.buttonFont.setPalette(1);
			GameCanvas.buttonFont.drawString(GameCanvas.graphics, hintText, 88, 70, 3);
			GameCanvas.buttonFont.setPalette(0);
		}
	}

	/**
	 * Leaves the tutorial or goes to the real match: reapplies the rival's stats at match
	 * difficulty, adds the doubles partners, then plays the intro or, for a saved match, resumes
	 * directly. endIntro's resetMatch clears the scores, so the record is read again afterwards,
	 * before startPlay. Game mode 8 only returns 5.
	 */
	private static int startMatchSetup() {
		if (GameCanvas.gameMode == 8)
			return 5;
		applyStats(opponentPlayer, -1);
		initMatchSettings();
		if (doublesMatch) {
			partnerPlayer = addPlayer(GameCanvas.matchScreen, false, true, 1, GameCanvas.partnerId, GameCanvas.partnerNamePrefix,
					GameCanvas.partnerNameSuffix);
			opponentPartner = addPlayer(GameCanvas.matchScreen, false, false, 1, GameCanvas.opponentPartnerId,
					GameCanvas.opponentPartnerNamePrefix, GameCanvas.opponentPartnerNameSuffix);
		}
		hintAnim.setAnimation(null, 0, 0);
		clearHint();
		tutorialStep = -1;
		demoBall = null;
		GameCanvas.clearStrings(2, 43, 49);
		if (savedServer == null)
			startIntro();
		else {
			servingPlayer = savedServer;
			endIntro();
		}
		if (savedServer != null) {
			saveOrLoadMatch(false);
			startPlay();
		}
		savedServer = null;
		return -1;
	}

	/**
	 * Keys that dismiss a tutorial message: 81952 is 0x14020 (the confirm bits) for steps 43 and
	 * 49, 65536 is 0x10000 for step 46, and -32769 is every bit except 0x8000.
	 */
	private static int tutorialKeyMask() {
		if (tutorialStep != 43 && tutorialStep != 49) {
			if (tutorialStep == 46)
				return 65536;
			return -32769;
		}
		return 81952;
	}

	private static void setState(int newState) {
		resumeAnimations();
		setPlaySoftKeys();
		state = newState;
	}

	/**
	 * Drives tutorial messages 43 to 49 from drawMessage's answer. 43 skips or begins, 44 starts
	 * serve practice, and 45 then 46 let the user launch demo balls with digit keys until three
	 * have landed. 47 and 49 resume play, and 48 leads to 49. Returns startMatchSetup's value when
	 * the tutorial is skipped, else -1.
	 */
	private static int updateTutorial() {
		int messageResult = drawMessage();
		int nextState = -1;
		switch (tutorialStep) {
		case 43:
			if (messageResult == 1) {
				startMatchSetup();
				break;
			}
			if (messageResult == 2) {
				isFirstGame = true;
				endIntro();
				showTutorialStep(44);
			}
			break;
		case 44:
			if (messageResult == 2) {
				if (GameCanvas.gameMode == 8)
					endIntro();
				setState(2);
			}
			break;
		case 45:
			if (messageResult == 2) {
				openTutorialMessage(46);
				tutorialLandings = 0;
			}
			break;
		case 46:
			// Keeps launching while the message stays up and fewer than three demo landings have
			// happened, or while the last demo ball still has a target.
			if (messageResult != 2 && (tutorialLandings < 3 || demoBall.targetKind != -1)) {
				int k;
				if ((k = newlyPressedDigit()) != -1 && tutorialLandings < 3) {
					userPlayer.setAim(k);
					if (demoBall == null)
						demoBall = new Entity(GameCanvas.matchScreen, 6);
					demoBall.posX = userPlayer.posX;
					demoBall.posY = 1000;
					demoBall.posZ = userPlayer.posZ;
					// A fixed shot: curve index at the middle of shotCurve and shotLevel 4.
					userPlayer.shotLast = Player.shotCurve.length - 1;
					userPlayer.shotMid = userPlayer.shotLast / 2;
					userPlayer.shotCurrent = userPlayer.shotMid;
					userPlayer.shotLevel = 4;
					userPlayer.strikePreset(demoBall);
					demoBall.launch();
				}
				break;
			}
			openTutorialMessage(47);
			demoBall = null;
			tutorialLandings = 0;
			break;
		case 47:
			if (messageResult == 2)
				setState(5);
			break;
		case 48:
			if (messageResult == 2)
				openTutorialMessage(49);
			break;
		case 49:
			if (messageResult == 2) {
				setState(5);
				break;
			}
			if (messageResult == 1)
				nextState = startMatchSetup();
			break;
		default:
			break;
		}
		if (messageResult == 1 && softKeyA == 27)
			nextState = startMatchSetup();
		return nextState;
	}

	private static void showTutorialStep(int tutorialMsg) {
		openTutorialMessage(tutorialMsg);
		pauseAnimations();
		actionTime = 0;
		state = 11;
	}

	/**
	 * Sets the soft keys and the answer kind per step: 49 answers 1 on the first key, while 45, 46
	 * and 48 answer 2 on the other. Every step except 43, 46 and 49 gets a 48-frame timeout.
	 */
	private static void openTutorialMessage(int tutorialMsg) {
		int j = 0;
		switch (tutorialMsg) {
		case 43:
		case 49:
			softKeyA = 6;
			softKeyB = 5;
			break;
		default:
			softKeyA = 27;
			softKeyB = 3;
			if (tutorialMsg != 46)
				j = 48;
			break;
		}
		int k = 0;
		if (tutorialMsg == 49)
			k = -1;
		else if (tutorialMsg == 45 || tutorialMsg == 46 || tutorialMsg == 48)
			k = 1;
		openMessage(GameCanvas.getString(2, tutorialMsg), k, j, false);
		menuState = 0;
		tutorialStep = tutorialMsg;
	}

	private static void closeMessage() {
		menuLabel = null;
		menuTimeout = 0;
	}

	/**
	 * Wraps the text to 166 pixels, or 139 beside the umpire icon, and keeps the line breaks
	 * because Sprite.lineBreaks and lineCount are shared; drawMessage restores them before
	 * drawing. Height is lines*(lineHeight+1)+6, at least 18.
	 */
	private static void openMessage(String messageText, int answerKind, int timeoutFrames, boolean withIcon) {
		menuLabel = messageText;
		menuKind = answerKind;
		menuWithIcon = withIcon;
		int k = 166;
		if (withIcon)
			k = 139;
		GameCanvas.smallFont.wrapText(messageText, k);
		menuLineCount = Sprite.lineCount;
		Sprite.lineCount = 0;
		menuLayout = Sprite.lineBreaks;
		menuHeight = menuLineCount * (GameCanvas.smallFont.getLineHeight() + 1) + 6;
		if (menuHeight < 18)
			menuHeight = 18;
		menuTimeout = timeoutFrames;
		menuOpenTime = GameCanvas.frameTick;
		menuState = 0;
	}

	/**
	 * Slides the box in, draws the text and returns 1 or 2 once answered, 0 otherwise. Key 0x8000
	 * (with softKeyA shown) gives 1; a tutorialKeyMask key or the timeout gives 2. Kinds -1 and 1
	 * return at once for their key; otherwise the answer comes after the slide-out. Box y is
	 * ((204-height)>>1)+20, e.g. 113 for height 18, and 30 lower in the intro.
	 */
	private static int drawMessage() {
		int boxY = (204 - menuHeight >> 1) + 20;
		if (state == 1)
			boxY += 30;
		int answer = 0;
		if (menuState == 0) {
			if ((tutorialStep != 46 || demoBall == null) && GameCanvas.animateSlide(boxY, menuHeight, 16777215, 6052956, false)) {
				int x = 5;
				int width = 166;
				GameCanvas.setClipMode(2);
				if (menuWithIcon) {
					umpireSheet.drawFrame(GameCanvas.graphics, 11, 0, 5, boxY - 16);
					x = 37;
					width = 139;
				}
				Sprite.lineBreaks = menuLayout;
				Sprite.lineCount = menuLineCount;
				GameCanvas.smallFont.drawWrapped(GameCanvas.graphics, menuLabel, x,
						boxY + 2 + (menuHeight - menuLineCount * GameCanvas.smallFont.getLineHeight()) / 2, 0, width);
				GameCanvas.setClipMode(1);
			}
			if (softKeyA != -1 && (GameCanvas.keyState & 0x8000) != 0) {
				if (menuKind == -1)
					answer = 1;
				menuState = 1;
			} else if ((GameCanvas.keyState & tutorialKeyMask()) != 0
					|| menuTimeout != 0 && GameCanvas.frameTick - menuOpenTime > menuTimeout) {
				if (menuKind == 1 && softKeyB != -1)
					answer = 2;
				menuState = 2;
			}
		} else {
			GameCanvas.animateSlide(boxY, menuHeight, 16777215, 6052956, true);
			if (GameCanvas.slideDone)
				answer = menuState;
		}
		if (answer != 0)
			closeMessage();
		return answer;
	}

	/**
	 * Ends the welcome message: releases string 50, resumes animations, resets panelSlide to 0 so
	 * the score panel slides in, and restarts its 24-frame timer.
	 */
	static void startPlay() {
		GameCanvas.clearStrings(2, 50, 50);
		resumeAnimations();
		setPlaySoftKeys();
		panelSlide = 0;
		lastStamp = GameCanvas.frameTick;
		closeMessage();
	}

	static boolean isLoadingFromPause() {
		if (pauseState == 2 && GameCanvas.loadStep != 0)
			return true;
		return false;
	}

	/**
	 * One frame. Logic comes first (scroll, entities, per-state input), then drawing in layers,
	 * then soft keys or the pause menu and endFrame, then tutorial timers, and finally the pause
	 * and skip keys, which act on the next frame. Returns -1 to stay, or a code such as 5, 16 or
	 * 23 for the caller.
	 */
	public int update() {
		int result = -1;
		if (state == 5 || state == 2 || state == 1 || state == 7)
			updateScroll();
		// Paused player animations mean a frozen scene, so entities only get idle updates.
		if (!userPlayer.anim.paused) {
			if (state == 2 || state == 5)
				updateEntities();
		} else
			updateEntitiesPaused();
		switch (state) {
		case 1:
			if (skipRequested) {
				endIntro();
				GameCanvas.clearHeldKeys();
				return -1;
			}
			break;
		case 2:
			if (menuLabel == null)
				handleServeInput();
			break;
		case 5:
			updateRally();
			break;
		// Statistics screen: modes 4, 5 and 8 go on to the match-end prompt in state 8; mode 6 or
		// career mode submit the set score and return 16; other modes keep waiting.
		case 7:
			if ((GameCanvas.keyState & 0x14020) != 0) {
				if (GameCanvas.gameMode != 5 && GameCanvas.gameMode != 4 && GameCanvas.gameMode != 8) {
					if (GameCanvas.gameMode != 6 && !GameCanvas.careerMode)
						break;
					GameCanvas.submitPair(setsWon[0], setsWon[1]);
					result = 16;
					break;
				}
				softKeyA = 6;
				softKeyB = 5;
				state = 8;
			}
			break;
		// Match-end prompt: 0x8000 leaves with 5. Confirm replays the match, first switching back
		// to side 1 if needed.
		case 8:
			if ((GameCanvas.keyState & 0x8000) != 0) {
				result = 5;
				break;
			}
			if ((GameCanvas.keyState & 0x14020) != 0) {
				if (sideIndex == 2) {
					sidePending = true;
					swapCourtSides();
				}
				startMatch(userPlayer);
			}
			break;
		// The tutorial demo ball flies until its second bounce; then it halts and the aim override
		// is released.
		case 11:
			if (tutorialStep == 46 && demoBall != null && userPlayer.aimOverride != -1) {
				if (demoBall.bounces < 2) {
					demoBall.update();
					break;
				}
				demoBall.halt();
				userPlayer.aimOverride = -1;
			}
			break;
		default:
			break;
		}
		// While the pause menu reloads options, no match frame is drawn.
		if (state != 10 || !isLoadingFromPause()) {
			drawBackground();
			drawScene();
			drawLowerHud();
			if (state != 2 && state != 5 && (state != 10 || GameCanvas.loadStep != 0)) {
				if (state == 8)
					drawMatchEnd();
				else if (state == 7)
					drawStats();
				else if (state == 11)
					result = updateTutorial();
			} else if (swapStep != 0)
				drawSideSwap();
			else {
				drawScoreMessages();
				if (tutorialStep == -1) {
					drawBounceGauge();
					if (state == 2 && hintText != null)
						drawAdvantageHint();
					else
						drawBlinkingHint();
					drawScorePanel();
					int i;
					// The welcome message gates the first serve; on the first tutorial game it is
					// followed by message 50.
					if (state == 2 && menuLabel != null && ((i = drawMessage()) == 1 || i == 2)) {
						if (isFirstGame) {
							openMessage(GameCanvas.getString(2, 50), 0, 48, false);
							isFirstGame = false;
						} else
							startPlay();
					}
				}
			}
		}
		if (state == 1 && menuLabel != null)
			drawMessage();
		if (state != 10) {
			GameCanvas.drawSoftkeys(softKeyA, softKeyB, state == 8);
		} else
			result = updatePauseMenu();
		GameCanvas.endFrame();
		// Tutorial timing: a reached step is shown 6 frames later. The first time the ball reaches
		// phase 3 before step 48, prompt 45 appears once.
		if (state != 10 && tutorialStep != -1) {
			if (actionTime != 0) {
				if (GameCanvas.frameTick - actionTime >= 6)
					showTutorialStep(tutorialStep);
			} else if (gameBall.phase == 3 && promptCount == 0 && tutorialStep < 48) {
				showTutorialStep(45);
				firstHitTime = -1;
				promptCount++;
			}
			if (state != 11 && softKeyA == 27 && (GameCanvas.keyState & 0x8000) != 0)
				result = startMatchSetup();
		}
		// Pausing needs the pause soft key (31) and either an interrupt or key bit 0x10000, and
		// only while waiting to serve with no message or during the rally.
		if ((state == 2 && menuLabel == null || state == 5)
				&& (GameCanvas.consumeInterrupt() || (GameCanvas.keyState & 0x10000) != 0)
				&& softKeyB == 31 && state != 10)
			enterPause();
		skipRequested = false;
		// Skip: with softKeyA 8, the 0x8000 key when the right key is shown, or any key when it is
		// hidden.
		if (state != 10 && softKeyA == 8
				&& (softKeyB != -1 && (GameCanvas.keyState & 0x8000) != 0 || softKeyB == -1 && GameCanvas.keyState != 0)) {
			if (state == 5) {
				GameCanvas.stopSound(-1);
				setMenuSlot(-1);
			}
			skipRequested = true;
		}
		return result;
	}

	/**
	 * Hands the serve to the other team. In doubles the main player serves when gameIndex%4 is 0
	 * or 1 and the partner when it is 2 or 3. If the user served game 0, game 1 goes to
	 * opponentPlayer, 2 to partnerPlayer, 3 to opponentPartner and 4 back to userPlayer.
	 */
	private static void switchServer() {
		if (servingPlayer.homeSide == userPlayer.homeSide)
			servingPlayer = opponentPlayer;
		else
			servingPlayer = userPlayer;
		if (doublesMatch) {
			sideToggle = 0;
			int i;
			if ((i = gameIndex % 4) == 2 || i == 3)
				servingPlayer = getTeammate(servingPlayer);
		}
	}

	/**
	 * Called after a game is won: advances the game index, passes the serve, and starts from the
	 * right court with a first serve.
	 */
	private static void nextGame() {
		pointStreak = 0;
		cycleCounter = 2;
		gameIndex++;
		switchServer();
		servingPlayer.serveRight = true;
		retryCount = 0;
	}

	/**
	 * nextGame has already passed the serve using the old gameIndex; then the set advances, the
	 * game index restarts at 0 and the match is saved.
	 */
	private static void nextSet() {
		nextGame();
		setIndex++;
		gameIndex = 0;
		saveOrLoadMatch(true);
	}

	private static void resetPlayers() {
		for (int i = 0; i < playerCount; i++) {
			allPlayers[i].resetMatchState();
		}
	}

	/**
	 * Zeroes statistics and scores, makes courtPlayer the server, and repaints the clock and
	 * readout in the buffer.
	 */
	private static void resetMatch(Player courtPlayer) {
		for (int i = 0; i < 10; i++) {
			statCounts[i][0] = 0;
			statCounts[i][1] = 0;
		}
		cycleCounter = 2;
		panelDirty = true;
		elapsedTicks = 0;
		hitCode = 0;
		setIndex = 0;
		gameIndex = 0;
		matchOver = false;
		pointStreak = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 13; j++) {
				gamePoints[i][j][0] = 0;
				gamePoints[i][j][1] = 0;
			}
			gamesWon[i][0] = 0;
			gamesWon[i][1] = 0;
		}
		setsWon[0] = 0;
		setsWon[1] = 0;
		servingPlayer = courtPlayer;
		activeSide = servingPlayer.homeSide;
		resetPlayers();
		retryCount = 0;
		drawClock();
		drawSpeed(0);
	}

	/**
	 * Shows hintText before the serve for 22 frames, with one blinking icon per point of
	 * difference (icon 49 when side 0 leads, 50 when it trails). The icons are centred: one at x
	 * 88, two at 83 and 93. Keeping lastStamp current holds the score panel's timeout meanwhile.
	 */
	private static void drawAdvantageHint() {
		if (messageTimer == 0)
			messageTimer = 22;
		if (GameCanvas.animateSlide(87, 30, 16777215, 6052956, false)) {
			int a = gamePoints[setIndex][gameIndex][0] - gamePoints[setIndex][gameIndex][1];
			int x2 = 49;
			if (a < 0) {
				x2 = 50;
				a = -a;
			}
			int y2 = 6;
			if (a == 0)
				y2 = 10;
			GameCanvas.buttonFont.drawString(GameCanvas.graphics, hintText, 88, 87 + y2, 17);
			int x = (176 - 10 * (a - 1)) / 2;
			if (GameCanvas.frameTick % 8 <= 4) {
				for (int i = 0; i < a; i++) {
					iconSheet.drawFrame(GameCanvas.graphics, x2, 0, x + i * 10, 109);
				}
			}
		}
		if (--messageTimer == 0) {
			hintText = null;
			GameCanvas.clearHeldKeys();
		}
		lastStamp = GameCanvas.frameTick;
	}

	/**
	 * After a rally, first shows messageId for 34 frames (10 when an announcement follows; an out
	 * ball shows as a bubble at its landing). Then it shows the score call from the server's side:
	 * tie-break numbers; equal scores from 3-3 as string 23, with a-2 added from 4-4 (5-5 gives
	 * '23 3'); string 15 against 40 for the leader; otherwise pointLabels.
	 */
	private static void drawScoreMessages() {
		if (state == 5 && rallyEndFlags != 0 && phase == 0) {
			if (messageId != -1) {
				if (messageTimer == 0) {
					if (messageType == -1)
						messageTimer = 34;
					else
						messageTimer = 10;
					if (messageId == 16) {
						project(scratchPoint, outBounceX, 0, outBounceZ);
						mapToScreen(scratchPoint);
						GameCanvas.addBubble(GameCanvas.getString(2, 16), GameCanvas.buttonFont, 0, scratchPoint[0], scratchPoint[1], messageTimer - 1, 0);
					}
				}
				if (messageId == 16)
					GameCanvas.updateBubbles();
				else
					GameCanvas.buttonFont.drawString(GameCanvas.graphics, GameCanvas.getString(2, messageId), 88, 102, 3);
				if (--messageTimer == 0) {
					messageId = -1;
					if (matchOver) {
						messageTimer = 48;
						return;
					}
					messageTimer = 22;
					return;
				}
			} else if (messageType != -1) {
				if (!matchOver && ((rallyEndFlags & 1) != 0 || hintText != null)) {
					if (GameCanvas.frameTick - lastEventTime < 35)
						return;
					hintText = null;
					if (messageTimer == 0)
						messageTimer = 22;
				}
				if (messageTimer == 0) {
					if (matchOver)
						messageTimer = 48;
					else
						messageTimer = 34;
				}
				if (GameCanvas.animateSlide(92, 20, 0, 6052956, false)) {
					String secondScore = null;
					String callText;
					if (messageType == -2) {
						int i = serverIndex();
						byte a = gamePoints[setIndex][gameIndex][i];
						byte b = gamePoints[setIndex][gameIndex][1 - i];
						if (isTieBreak()) {
							callText = Integer.toString(a);
							secondScore = Integer.toString(b);
						} else if (a >= 3 && b >= 3) {
							if (a == b) {
								if (a - 3 == 0)
									callText = GameCanvas.getString(2, 23);
								else
									callText = new StringBuffer().append(GameCanvas.getString(2, 23)).append(" ").append(a - 2).toString();
							} else if (a > b) {
								callText = GameCanvas.getString(2, 15);
								secondScore = pointLabels[3];
							} else {
								callText = pointLabels[3];
								secondScore = GameCanvas.getString(2, 15);
							}
						} else {
							callText = pointLabels[a];
							secondScore = pointLabels[b];
						}
					} else if (matchOver) {
						if (messageTimer < 12)
							callText = GameCanvas.getString(2, 24);
						else if (messageTimer < 24)
							callText = GameCanvas.getString(0, 16);
						else
							callText = GameCanvas.getString(0, 15);
					} else
						callText = announceText;
					if (secondScore != null) {
						callText = new StringBuffer().append(callText).append(" - ").append(secondScore).toString();
						GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 11, 0, 0, 93);
					}
					GameCanvas.buttonFont.drawString(GameCanvas.graphics, callText, 104, 102, 3);
					umpireSheet.drawFrame(GameCanvas.graphics, 11, 0, 5, 76);
				}
				if (--messageTimer == 0) {
					announceText = null;
					messageType = -1;
					GameCanvas.clearHeldKeys();
				}
			}
		}
	}

	private static void setMenuSlot(int slotValue) {
		menuSlots[2] = slotValue;
	}

	/**
	 * 0 when the user's team serves.
	 */
	private static int serverIndex() {
		if (servingPlayer != userPlayer && servingPlayer != partnerPlayer)
			return 1;
		return 0;
	}

	/**
	 * Shows the change-of-ends message. 10 frames after lastStamp, step 1 calls swapCourtSides and
	 * starts everyone walking in from the mirrored spots (phase 5); other steps simply end.
	 */
	private static void drawSideSwap() {
		if (GameCanvas.animateSlide(87, 30, 16777215, 6052956, false)) {
			int i = 56;
			int j = 104;
			if (swapStep == 1) {
				i = 22;
				j = 88;
			} else {
				umpireSheet.drawFrame(GameCanvas.graphics, 11, 0, 5, 71);
			}
			GameCanvas.buttonFont.drawString(GameCanvas.graphics, GameCanvas.getString(2, i), j, 102, 3);
		}
		if (GameCanvas.frameTick - lastStamp >= 10) {
			lastStamp = GameCanvas.frameTick;
			if (swapStep == 1) {
				swapCourtSides();
				GameCanvas.resetInput();
				if (sideIndex == 1) {
					userPlayer.targetScreenPos[0] = 46;
					userPlayer.targetScreenPos[1] = 126;
					userPlayer.setAction(17, 0);
					opponentPlayer.targetScreenPos[0] = 34;
					opponentPlayer.targetScreenPos[1] = 179;
					opponentPlayer.setAction(17, 0);
				} else {
					userPlayer.targetScreenPos[0] = 206;
					userPlayer.targetScreenPos[1] = 116;
					userPlayer.setAction(15, 0);
					opponentPlayer.targetScreenPos[0] = 219;
					opponentPlayer.targetScreenPos[1] = 171;
					opponentPlayer.setAction(15, 0);
				}
				userPlayer.anim.setMode(3, true);
				opponentPlayer.anim.setMode(3, true);
				if (doublesMatch) {
					if (sideIndex == 1) {
						partnerPlayer.targetScreenPos[0] = 49;
						partnerPlayer.targetScreenPos[1] = 120;
						partnerPlayer.setAction(17, 0);
						opponentPartner.targetScreenPos[0] = 30;
						opponentPartner.targetScreenPos[1] = 179;
						opponentPartner.setAction(17, 0);
					} else {
						partnerPlayer.targetScreenPos[0] = 202;
						partnerPlayer.targetScreenPos[1] = 110;
						partnerPlayer.setAction(15, 0);
						opponentPartner.targetScreenPos[0] = 222;
						opponentPartner.targetScreenPos[1] = 179;
						opponentPartner.setAction(15, 0);
					}
					partnerPlayer.posZ = userPlayer.posZ - 1;
					opponentPartner.posZ = opponentPlayer.posZ + 1;
				}
				setScroll(sideIndex == 1 ? 0 : -1, 20);
				swapStep = 0;
				userTeamAction = -1;
				phase = 5;
				GameCanvas.clearHeldKeys();
				return;
			}
			GameCanvas.clearHeldKeys();
			swapStep = 0;
		}
	}

	// sliding score board at the bottom of the screen
	private static void drawScorePanel() {
		// Hidden: nothing to draw.
		if (panelSlide == -118850)
			return;
		// Positive values grow to 5 while sliding in; negative values climb to 0 while sliding
		// out.
		if (panelSlide < 5)
			panelSlide++;
		// Starts sliding out 24 frames after lastStamp, as soon as the server is not in control
		// mode 1, or on a key press while unpaused.
		if (state != 10 && panelSlide > 0
				&& (GameCanvas.frameTick - lastStamp >= 24 || servingPlayer.controlMode != 1
						|| GameCanvas.keyState != 0 && !userPlayer.anim.paused))
			panelSlide = -panelSlide;
		// Fully out: mark the panel hidden, free the images, and set the boards and umpire to
		// their in-play animations.
		if (panelSlide == 0) {
			panelSlide = -118850;
			panelImageA = null;
			panelImageB = null;
			panelDirty = true;
			boardAnims[0].setAnimation(umpireSheet, 3, -2);
			boardAnims[2].setAnimation(umpireSheet, 3, -2);
			if (activeSide)
				boardAnims[1].setAnimation(umpireSheet, 3, -2);
			else
				boardAnims[1].setAnimation(umpireSheet, 7, -2);
			umpireAnim.setAnimation(umpireSheet, sideIndex == 1 ? 0 : 8, -2);
			return;
		}
		// A 42-pixel name column, 9 pixels per set, a 2-pixel divider, then the point column and
		// serve marker; e.g. 91 wide for three sets.
		int panelWidth = 56 + 9 * setCount + 8;
		if (panelDirty) {
			panelDirty = false;
			if (panelImageA == null)
				panelImageA = GameCanvas.createBlankImage(panelWidth, 18);
			Graphics graphics;
			(graphics = panelImageA.getGraphics()).setColor(6052956);
			graphics.fillRect(0, 0, panelWidth, 18);
			String s, s1;
			if (doublesMatch) {
				String s2 = new StringBuffer().append(GameCanvas.getString(0, 14)).append(" ").toString();
				s = new StringBuffer().append(s2).append(GameCanvas.getString(0, 12)).toString();
				s1 = new StringBuffer().append(s2).append(GameCanvas.getString(0, 11)).toString();
			} else {
				s = userPlayer.getName();
				s1 = opponentPlayer.getName();
			}
			GameCanvas.smallFont.drawString(graphics, s, 2, 2, 0);
			GameCanvas.smallFont.drawString(graphics, s1, 2, 11, 0);
			graphics.setColor(16777215);
			graphics.drawLine(0, 0, panelWidth, 0);
			graphics.drawLine(0, 0, 0, 18);
			graphics.drawLine(0, 9, panelWidth, 9);
			graphics.drawLine(0, 17, panelWidth, 17);
			int columnX = 42;
			graphics.drawLine(42, 0, 42, 18);
			for (int j1 = 0; j1 < setCount; j1++) {
				graphics.drawLine(columnX, 0, columnX, 18);
				if (gamesWon[j1][0] != 0 || gamesWon[j1][1] != 0) {
					GameCanvas.smallFont.drawString(graphics, String.valueOf(gamesWon[j1][0]), columnX + 1 + 4, 2, 17);
					GameCanvas.smallFont.drawString(graphics, String.valueOf(gamesWon[j1][1]), columnX + 1 + 4, 11, 17);
				}
				columnX += 9;
			}
			graphics.fillRect(columnX, 0, 2, 18);
			graphics.drawLine(panelWidth - 1, 0, panelWidth - 1, 18);
			byte pointsA = gamePoints[setIndex][gameIndex][0];
			byte pointsB = gamePoints[setIndex][gameIndex][1];
			String labelA, labelB;
			if (!isTieBreak()) {
				labelA = pointLabels[3];
				labelB = pointLabels[3];
				// From 4 points on, the leader shows string 57 and the other side 40; equal scores
				// show 40 on both rows.
				if (pointsA < 4 && pointsB < 4) {
					labelA = pointLabels[pointsA];
					labelB = pointLabels[pointsB];
				} else {
					String s3 = GameCanvas.getString(2, 57);
					if (pointsA > pointsB) {
						labelA = s3;
						labelB = pointLabels[3];
					} else if (pointsA < pointsB) {
						labelA = pointLabels[3];
						labelB = s3;
					}
				}
			} else {
				labelA = Integer.toString(pointsA);
				labelB = Integer.toString(pointsB);
			}
			columnX += 8;
			GameCanvas.smallFont.drawString(graphics, labelA, columnX, 2, 17);
			GameCanvas.smallFont.drawString(graphics, labelB, columnX, 11, 17);
			iconSheet.drawFrame(graphics, 45, 0, panelWidth - 8 + 4, (servingPlayer.homeSide ? 2 : 11) + 2);
		}
		// x runs from -panelWidth to 0 as |panelSlide| goes from 0 to 5.
		GameCanvas.graphics.drawImage(panelImageA, Math.abs(panelSlide) * panelWidth / 5 - panelWidth, 172, 0);
	}

	/**
	 * 0 until a side has 3 points (6 in a tie-break), then side 0's lead: 3-2 gives 1, 2-1 gives
	 * 0.
	 */
	private static int pointLead() {
		byte a = gamePoints[setIndex][gameIndex][0];
		byte b = gamePoints[setIndex][gameIndex][1];
		int limit = 3;
		if (isTieBreak())
			limit = 6;
		if (a < limit && b < limit)
			return 0;
		return a - b;
	}

	public static void resetView() {
		surfaceBounce = 0;
		surfacePace = 0;
		surfaceRoll = 0;
		autoScroll = true;
		setCamera(173, 80600, 1500);
		initView();
		resetScroll();
	}

	protected static void allocSprites() {
		homeSprites = new Sprite[3];
		entities = new Entity[12];
		hintAnim = new Animation(null, 0, 0);
	}

	/**
	 * Palette for a player id: career player 10 loads custom colours, -1 uses palette 10; entry 11
	 * then takes the court colour.
	 */
	protected static int[] paletteFor(int ownerId, int courtId) {
		int[] data;
		if (ownerId == 10 && GameCanvas.careerMode) {
			GameCanvas.loadColors(GameCanvas.scratchInts, GameCanvas.colorSlots);
			data = GameCanvas.scratchInts;
		} else if (ownerId == -1)
			data = GameCanvas.paletteSprite.getPalette(10);
		else
			data = GameCanvas.paletteSprite.getPalette(ownerId);
		data[11] = teamColors[courtId];
		return data;
	}

	/**
	 * The pool has twelve slots; empty ones are skipped by the update loops below.
	 */
	public static void clearEntities() {
		for (int i = 0; i < 12; i++) {
			entities[i] = null;
		}
	}

	public static void updateEntities() {
		int i = 0;
		while (i < 12) {
			if (entities[i] != null) {
				entities[i].update();
			}
			i++;
		}
	}

	public static void updateEntitiesPaused() {
		int i = 0;
		while (i < 12) {
			if (entities[i] != null) {
				entities[i].updateIdle();
			}
			i++;
		}
	}

	public static void setCamera(int ang, int vd, int vs) {
		viewDistance = vd;
		viewScale = vs;
		camCos = GameCanvas.cosApprox(ang);
		camSin = GameCanvas.sinApprox(ang);
	}

	// perspective projection of a court position
	public static void project(int[] out, int x, int y, int z) {
		// Depth divisor: viewDistance plus y and z rotated by the camera angle (scaled by 128 and
		// rounded). x is measured from 9145, and both outputs are divided by this value, so
		// distant points draw closer to the centre.
		int temp = viewDistance + (int) (-y * camCos - z * camSin + 64L >> 7);
		out[0] = (int) ((x - 9145L) * viewScale / temp);
		out[1] = (int) (camSin * -y * viewScale + camCos * z * viewScale + 64L >> 7) / temp;
	}

	/**
	 * Corners 0 to 3 go in order round the quad; with projectCorners false, the scratch arrays
	 * from the previous call are reused. The outline draws 0-1, 0-3, 2-1 and 2-3; the fill uses
	 * triangles 0-1-3 and 1-2-3.
	 */
	public static void drawQuad(int quadColor, boolean fillQuad, boolean projectCorners, int ax0, int ay0,
			int az0, int ax1, int ay1, int az1, int ax2, int ay2, int az2,
			int ax3, int ay3, int az3) {
		if (projectCorners) {
			projectToScreen(GameCanvas.scratchInts, ax0, ay0, az0);
			projectToScreen(GameCanvas.scratchA, ax1, ay1, az1);
			projectToScreen(GameCanvas.scratchB, ax2, ay2, az2);
			projectToScreen(GameCanvas.scratchC, ax3, ay3, az3);
		}
		GameCanvas.graphics.setColor(quadColor);
		if (!fillQuad) {
			GameCanvas.graphics.drawLine(GameCanvas.scratchInts[0], GameCanvas.scratchInts[1], GameCanvas.scratchA[0], GameCanvas.scratchA[1]);
			GameCanvas.graphics.drawLine(GameCanvas.scratchInts[0], GameCanvas.scratchInts[1], GameCanvas.scratchC[0], GameCanvas.scratchC[1]);
			GameCanvas.graphics.drawLine(GameCanvas.scratchB[0], GameCanvas.scratchB[1], GameCanvas.scratchA[0], GameCanvas.scratchA[1]);
			GameCanvas.graphics.drawLine(GameCanvas.scratchB[0], GameCanvas.scratchB[1], GameCanvas.scratchC[0], GameCanvas.scratchC[1]);
			return;
		}
		GameCanvas.graphics.fillTriangle(GameCanvas.scratchInts[0], GameCanvas.scratchInts[1], GameCanvas.scratchA[0], GameCanvas.scratchA[1], GameCanvas.scratchC[0], GameCanvas.scratchC[1]);
		GameCanvas.graphics.fillTriangle(GameCanvas.scratchA[0], GameCanvas.scratchA[1], GameCanvas.scratchB[0], GameCanvas.scratchB[1], GameCanvas.scratchC[0], GameCanvas.scratchC[1]);
	}

	/**
	 * Computes the trajectory and, for balls moving toward the home half, a target at trajectory
	 * point 4: kind 2 for a rising ball peaking at 3000 or higher, kind 1 otherwise. speedLevel is
	 * 2 from 20000 and 1 from 12000, so a speed of 15000 gives 1.
	 */
	public static void predictBall() {
		gameBall.computeTrajectory();
		if (gameBall.vz > 0) {
			int vy;
			if ((vy = gameBall.vy) > 0
					&& (int) ((long) vy * vy / (-(gameBall.accelY + gameBall.liftY - 10000) << 1) + gameBall.posY) >= 3000) {
				gameBall.setTarget(gameBall.trajectory[4][0], gameBall.trajectory[4][1], 2);
			} else {
				gameBall.setTarget(gameBall.trajectory[4][0], gameBall.trajectory[4][1], 1);
			}
		} else
			gameBall.setTarget(Entity.NONE, Entity.NONE, 1);
		int speed;
		if ((speed = Entity.magnitude(gameBall.vx, gameBall.vy, gameBall.vz, 12)) >= 20000) {
			gameBall.speedLevel = 2;
			return;
		}
		if (speed >= 12000) {
			gameBall.speedLevel = 1;
			return;
		}
		gameBall.speedLevel = 0;
	}

	/**
	 * Paints screenBuffer (created once at 258x239) from the court resource: base layer courtId,
	 * layer 3 in match mode, side layer 4, 5 or 6 for viewSide 1, 2 or 3, and layer 7 or 8 when
	 * userOptions[4] is 1. topStrip is created only together with the buffer. The surface values
	 * come from surfaceData.
	 */
	protected static void loadCourt(int courtId, int viewSide) {
		GameCanvas.loadResources("/d3", true);
		byte[] data = GameCanvas.readResource(0, null);
		GameCanvas.closeResources();
		Sprite courtSprite;
		(courtSprite = new Sprite()).load(data, 0);
		courtSprite.setPalette(courtId);
		Sprite.setScratchSize(4096);
		courtSprite.buildCache(1);
		if (screenBuffer == null) {
			screenBuffer = Image.createImage(258, 239);
			if (mode == 15 && !sidePending)
				topStrip = Image.createImage(258, 25);
		}
		courtSprite.draw(screenBuffer.getGraphics(), courtId, 0, 0, 0, 0, 0);
		if (topStrip != null)
			courtSprite.draw(topStrip.getGraphics(), courtId, 0, 25, 0, 0, 0);
		int sideLayer = 0;
		if (viewSide == 1)
			sideLayer = 4;
		else if (viewSide == 2)
			sideLayer = 5;
		else if (viewSide == 3)
			sideLayer = 6;
		if (mode == 15) {
			courtSprite.draw(screenBuffer.getGraphics(), 3, 0, 0, 0, 0, 0);
			if (topStrip != null)
				courtSprite.draw(topStrip.getGraphics(), 3, 0, 25, 0, 0, 0);
		}
		courtSprite.draw(screenBuffer.getGraphics(), sideLayer, 0, 0, 0, 0, 0);
		if (viewSide != 3 && GameCanvas.userOptions[4] == 1) {
			int extraLayer;
			if (viewSide == 1)
				extraLayer = 7;
			else
				extraLayer = 8;
			courtSprite.draw(screenBuffer.getGraphics(), extraLayer, 0, 0, 0, 0, 0);
		}
		courtSprite.release(true);
		int kk = courtId * 3;
		surfaceRoll = surfaceData[kk];
		surfaceBounce = surfaceData[kk + 1];
		surfacePace = surfaceData[kk + 2];
	}

	protected static void releaseResources() {
		backdrops = null;
		gameBall = null;
		userPlayer = null;
		opponentPlayer = null;
		btnLeftPanel = null;
		btnRightPanel = null;
		btnRightAlt = null;
		btnLeftAlt = null;
		homeSprites = null;
		iconSheet = null;
		ballSprite = null;
		entities = null;
		screenBuffer = null;
		allPlayers = null;
		partnerPlayer = null;
		opponentPartner = null;
		userTeamStriker = null;
		rivalTeamStriker = null;
		servingPlayer = null;
		savedServer = null;
		turnSprite = null;
		awaySprites = null;
		umpireSheet = null;
		bounceGaugeSprite = null;
		lowerHudSprite = null;
		ballKidSheet = null;
		walkInSprite = null;
		hintAnim = null;
		turnAnim = null;
		boardAnims = null;
		umpireAnim = null;
		hintText = null;
		announceText = null;
		panelImageA = null;
		panelImageB = null;
		topStrip = null;
		ballKidAnims = null;
		leftNetKid = null;
		rightNetKid = null;
		menuLabel = null;
		demoBall = null;
	}

	/**
	 * Court point to scrolled screen pixels.
	 */
	public static void projectToScreen(int[] screenPoint, int x, int y, int z) {
		project(screenPoint, x, y, z);
		mapToScreen(screenPoint);
		screenPoint[0] -= scrollX;
		screenPoint[1] -= scrollY;
	}

	public static void resetScroll() {
		scrollX = baseScrollX;
		scrollY = baseScrollY;
		scrollAnchorX = baseScrollX;
		scrollTargetX = baseScrollX;
		scrollXStep = 0;
		scrollYStep = 0;
		autoScroll = true;
	}

	/**
	 * Follows play horizontally: focusOn sets scrollTargetX from the followed player. scrollX then
	 * moves 5 pixels per frame toward it and snaps when within 5, so 41 to 27 goes 36, 31, 27. The
	 * result stays within 0..82.
	 */
	private static void autoScrollStep() {
		if (scrollYStep != 0)
			scrollYStep = 0;
		scrollXStep = 0;
		Player courtPlayer;
		if ((courtPlayer = focusedPlayer()).vx != 0 || courtPlayer.vy != 0 || courtPlayer.vz != 0)
			followPlayer(courtPlayer);
		int i = scrollAnchorX;
		if (gameBall != null && (gameBall.vx != 0 || gameBall.vy != 0 || gameBall.vz != 0))
			followFocusedPlayer();
		int j = scrollAnchorX;
		if (scrollAnchorX == i && scrollAnchorX < 82 && scrollAnchorX > 0)
			j = scrollTargetX;
		if (Math.abs(j - scrollX) >= 5)
			scrollX += (j - scrollX > 0 ? 1 : j - scrollX == 0 ? 0 : -1) * 5;
		else
			scrollX = j;
		if (scrollX + 176 >= 258)
			scrollX = Math.min(82, j);
		if (scrollX < 0)
			scrollX = Math.max(0, j);
	}

	/**
	 * Applies manual scroll steps within the 0..82 horizontal range and the mode-dependent
	 * vertical limit. A negative scrollY survives while panning down, as in the intro that starts
	 * at -25.
	 */
	protected static void updateScroll() {
		if (scrollXStep != 0) {
			scrollX += scrollXStep;
			if (scrollX + 176 >= 258)
				scrollX = 82;
			if (scrollX < 0)
				scrollX = 0;
		}
		if (scrollYStep != 0) {
			scrollY += scrollYStep;
			int i = mode == 16 ? 239 : 249;
			if (scrollY + 204 >= i)
				scrollY = i - 204;
			if (scrollY < 0 && scrollYStep <= 0)
				scrollY = 0;
		}
		if (autoScroll)
			autoScrollStep();
	}

	/**
	 * Negative arguments count back from the far limits: setScroll(-1, 20) gives scrollX 81 and
	 * scrollY 20.
	 */
	protected static void setScroll(int toX, int toY) {
		if (toX < 0)
			scrollX = 82 + toX;
		else
			scrollX = toX;
		if (toY < 0)
			scrollY = 45 + toY;
		else
			scrollY = toY;
		scrollXStep = 0;
		scrollYStep = 0;
		autoScroll = false;
	}

	/**
	 * Centres the scroll and records the projected near-baseline doubles corners at z 30185, which
	 * mapToScreen scales from.
	 */
	protected static void initView() {
		baseScrollX = 41;
		baseScrollY = 30;
		scrollAnchorX = baseScrollX;
		scrollTargetX = baseScrollX;
		project(scratchPoint, 3660, 0, 30185);
		mapMinX = scratchPoint[0];
		mapMinY = scratchPoint[1];
		project(scratchPoint, 14510, 0, 30185);
		mapMaxX = scratchPoint[0];
	}

	/**
	 * Scales so that the near baseline's doubles width spans 189 pixels, from x 34 to 223 at y
	 * 219, using the same factor for y.
	 */
	public static void mapToScreen(int[] point) {
		int i = mapMaxX - mapMinX;
		point[0] = 34 + (point[0] - mapMinX) * 189 / i;
		point[1] = 219 + (point[1] - mapMinY) * 189 / i;
	}

	public static void applyScroll(int[] point) {
		point[0] -= scrollX;
		point[1] -= scrollY;
	}

	/**
	 * Shifts the target when the player's buffer x is at most 54 or at least 203: x 40 gives
	 * 41+40-54 = 27. For the user it also starts a vertical pan in the direction of vz.
	 */
	protected static void focusOn(Player courtPlayer) {
		project(focusPoint, courtPlayer.posX, courtPlayer.posY, courtPlayer.posZ);
		mapToScreen(focusPoint);
		if (focusPoint[0] <= 54)
			scrollTargetX = baseScrollX + focusPoint[0] - 54;
		else if (focusPoint[0] >= 203)
			scrollTargetX = baseScrollX + focusPoint[0] - 203;
		else
			scrollTargetX = baseScrollX;
		if (courtPlayer == userPlayer && scrollYStep == 0)
			scrollYStep = courtPlayer.vz > 0 ? 1 : courtPlayer.vz == 0 ? 0 : -1;
	}

	/**
	 * Lowest digit whose bit (1<<digit) is held or newly pressed.
	 */
	protected static int pressedDigit() {
		for (int i = 0; i <= 9; i++) {
			if (((GameCanvas.keysHeld | GameCanvas.keyState) & 1 << i) != 0)
				return i;
		}
		return -1;
	}

	protected static int newlyPressedDigit() {
		for (int i = 0; i <= 9; i++) {
			if ((GameCanvas.keyState & 1 << i) != 0)
				return i;
		}
		return -1;
	}

	/**
	 * Maps held key bits to directions 1..8 with a fixed priority. Bit 0x20 lies inside the 0x3fe
	 * mask but maps to no direction, so it gives 0.
	 */
	static int joystickDirection() {
		int angle = 0;
		if ((GameCanvas.keysHeld & 0x3fe) != 0) {
			if ((GameCanvas.keysHeld & 0x80) != 0)
				angle = 6;
			else if ((GameCanvas.keysHeld & 0x100) != 0)
				angle = 2;
			else if ((GameCanvas.keysHeld & 0x200) != 0)
				angle = 8;
			else if ((GameCanvas.keysHeld & 2) != 0)
				angle = 7;
			else if ((GameCanvas.keysHeld & 4) != 0)
				angle = 1;
			else if ((GameCanvas.keysHeld & 8) != 0)
				angle = 5;
			else if ((GameCanvas.keysHeld & 0x10) != 0)
				angle = 4;
			else if ((GameCanvas.keysHeld & 0x40) != 0)
				angle = 3;
		} else {
			angle = 0;
		}
		return angle;
	}

	/**
	 * Serve controls by control mode. Mode 1 moves, and a key in 0x4020 starts the serve. In mode
	 * 2, digits 1..9 aim and hit, or when the hint animation ends the serve goes at power 1. Mode
	 * 3 ends aiming once no direction key is held.
	 */
	protected static void handlePlayerInput() {
		switch (userPlayer.controlMode) {
		case 1:
			userPlayer.steer(joystickDirection(), false);
			if ((GameCanvas.keysHeld & 0x4020) != 0) {
				GameCanvas.resetInput();
				userPlayer.startServe();
				return;
			}
			break;
		case 2: {
			if (hintAnim.done) {
				userPlayer.setPower(1);
				userPlayer.steer(0, true);
				return;
			}
			int i;
			if ((i = pressedDigit()) > 0) {
				userPlayer.setAim(i);
				userPlayer.hitServe();
				return;
			}
			break;
		}
		case 3:
			if ((GameCanvas.keysHeld & 0x3fe) == 0)
				userPlayer.endServeAim();
			break;
		default:
			break;
		}
	}

	/**
	 * Player the camera follows: the receiving team's main player, or its partner in doubles when
	 * the partner takes the ball; always the user when loadTarget is 36.
	 */
	public static Player focusedPlayer() {
		Player courtPlayer = userPlayer;
		if (36 != GameCanvas.loadTarget) {
			if (activeSide == opponentPlayer.homeSide)
				courtPlayer = opponentPlayer;
			if (doublesMatch && !courtPlayer.takesBall)
				courtPlayer = getTeammate(courtPlayer);
		}
		return courtPlayer;
	}
}
