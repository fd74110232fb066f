import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
	public static int[][] trackCells;
	public static final int[] speedThresholds = {6415, 11900, 18300, 24700, 30185};
	public static final int[] distanceThresholds = {3660, 4970, 9085, 13200, 14510};
	public static final String[] gearLabels = {"0", "15", "30", "40"};
	public static final int[][] hudRects = {{73, 30, 31, 24}, {106, 30, 48, 24}, {156, 30, 31, 24}, {42, 23, 12, 29},
			{206, 23, 12, 29}, {9, 137, 21, 16}, {224, 116, 21, 16}};
	static int[] levelData;
	private static int lastMessageId;
	private static int[] menuSlots;
	public static final int[] teamColors = {-5618136, -13018773, -11372243};
	public static int mode;
	protected static Entity[] cars;
	public static Animation btnLeftPanel;
	public static Animation btnRightPanel;
	public static Animation btnRightAlt;
	public static Animation btnLeftAlt;
	public static int viewDistance;
	public static int viewScale;
	private static long camCos;
	private static long camSin;
	protected static boolean autoScroll;
	protected static int baseScrollX;
	protected static int baseScrollY;
	protected static int scrollX;
	protected static int scrollY;
	protected static int scrollYStep;
	protected static int scrollXStep;
	private static int scrollAnchorX;
	private static int scrollTargetX;
	private static int[] ptA = new int[2];
	static int mapMinX;
	static int mapMinY;
	static int mapMaxX;
	protected static Image screenBuffer;
	static Entity trackCar;
	static Player playerCar;
	static Player savedCar;
	protected static boolean twoPlayer;
	public static Sprite[] roadSprites;
	public static Sprite introSprite;
	public static Sprite iconSheet;
	public static int courtIndex;
	public static int levelSpeedA;
	public static int levelSpeedB;
	public static int levelSpeedC;
	static Player opponentCar;
	private static Player[] carList;
	private static int carCount;
	static boolean activeSide;
	private static Player partnerCar;
	private static Player opponentPartner;
	private static Player pickedPlayer;
	private static Player pickedOpponent;
	static int sideToggle;
	static Player activeCar;
	public static int state;
	private static int previousState;
	static Sprite turnSprite;
	private static Sprite[] markerSpritesB;
	private static Sprite buttonSheet;
	private static Sprite speedGaugeSprite;
	private static Sprite lowerHudSprite;
	private static Sprite gearSheet;
	private static Sprite statusSprite;
	static Animation hintButton;
	private static Animation turnButton;
	static int nearestCol;
	static int nearestRow;
	static int zoneResult;
	static int offsetY;
	static int offsetX;
	static int hitCode;
	static int snapG;
	static int snapI;
	static int moveCount;
	static int elapsedTicks;
	static int roundFlags;
	static int lastEventTime;
	static int zoneColLo;
	static int zoneRowHi;
	static int zoneColHi;
	static int zoneRowLo;
	private static int pendingX;
	private static int pendingY;
	private static Animation[] buttons;
	private static Animation mainButtonAlt;
	private static int turnButtonIndex;
	private static long pendingSince;
	private static final int[] ptF = new int[8];
	private static int winTarget;
	private static int roundCount;
	static byte[][][] roundScores;
	static byte[][] lapWins;
	static byte[] totalWins;
	static int heatIndex;
	static int lapIndex;
	public static int retryCount;
	public static boolean roundEnded;
	private static int swapBalance;
	private static int pendingCue;
	static String hintText;
	static int messageId;
	static int messageType;
	static String hintType;
	static int messageTimer1;
	private static Image menuGfxBuf1;
	private static Image menuLabelBuf1;
	private static Image topStrip;
	private static boolean panelDirty;
	private static int softKeyB;
	private static int softKeyA;
	private static boolean pendingExit;
	private static int verticalOffset;
	private static int lastStamp;
	private static int leftAction;
	private static int rightAction;
	private static int phase;
	private static int cycleCounter;
	private static Animation[] gearButtons;
	private static Entity playerGauge;
	private static Entity opponentGauge;
	private static int[] buttonDirty;
	private static Image[] buttonImages;
	private static int playerTurnCode;
	private static int opponentTurnCode;
	static int[][] statCounts;
	static int sideIndex;
	public static boolean sidePending;
	private static boolean clampPending;
	private static int swapStep;
	private static int hintX;
	private static int hintY;
	private static String menuLabel;
	private static boolean menuLabelWide;
	private static int menuKind;
	private static int menuState;
	private static int menuHeight;
	private static int[][] menuLayout;
	private static int menuTextWidth;
	private static int menuOpenTime;
	private static int menuTimeout;
	private static boolean isFirstGame;
	static int pendingMenu;
	private static int actionTime;
	private static int firstHitTime;
	private static int promptCount;
	private static int msgStage;
	private static int overtakeCount;
	private static Entity activeCarB;
	private static int pauseState;
	private static boolean milesConfirmShown;
	private static int countdownStep;
	private static int digitsCountdown;
	private static int anim;
	private static int digitStepTicks;
	private static int digitTick;
	private static int[] digits;

	public GameScreen() {
		mode = 15;
		carCount = 0;
		resetView();
		clearHint();
		milesConfirmShown = false;
		countdownStep = 1;
		isFirstGame = false;
		pendingMenu = -1;
		actionTime = 0;
		firstHitTime = 0;
		promptCount = 0;
		msgStage = 0;
		overtakeCount = 0;
	}

	private static void initMatchSettings() {
		sideToggle = 0;
		twoPlayer = GameCanvas.isExtended();
		winTarget = GameCanvas.aiLevels[2] + 2;
		roundCount = 2 * GameCanvas.aiLevels[3] + 1;
		if (savedCar == null)
			sideIndex = 1;
		sidePending = false;
	}

	private static void setupGauges() {
		int initialGear = 16300, finalGear = 20300;
		if (sideIndex == 1) {
			initialGear = 20300;
			finalGear = 16300;
		}
		playerGauge.setPosition(new int[] { 1660, 0, initialGear }, null, null);
		opponentGauge.setPosition(new int[] { 16510, 0, finalGear }, null, null);
	}

	protected static void init() {
		allocSprites();
		carList = new Player[4];
		menuSlots = new int[]{-1, -1, -1};
		buttonDirty = new int[7];
		buttonImages = new Image[7];
		statCounts = new int[10][2];
		digits = new int[3];
		GameCanvas.bestScore++;
		GameCanvas.saveOrLoadRecord(true, 1);
		roundScores = new byte[3][13][2];
		lapWins = new byte[3][2];
		totalWins = new byte[2];
		markerSpritesB = new Sprite[3];
		playerGauge = new Entity(GameCanvas.camera, 8);
		opponentGauge = new Entity(GameCanvas.camera, 8);
		setupGauges();
		initMatchSettings();
	}

	protected static void followFocusedPlayer() {
		if (mode == 15) {
			trackPlayer(focusedPlayer());
		}
	}

	protected static void trackPlayer(Player car) {
		if (state != 2)
			focusOn(car);
	}

	public static void release() {
		GameCanvas.clearPool();
		GameCanvas.releaseStrings(2);
		Sprite.releaseShared();
		GameCanvas.freeImage();
		GameCanvas.iconSprite.release(true);
		GameCanvas.hudSprite.release(true);
		releaseResources();
		Sprite.setLoadFlags(4096);
	}

	private static int serverSideIndex() {
		if (playerCar.homeSide == activeCar.homeSide)
			return 0;
		return 1;
	}

	public void onBallServed() {
		if (twoPlayer) {
			pickedPlayer = playerCar;
			pickedOpponent = opponentCar;
		}
		if (retryCount == 0)
			statCounts[0][serverSideIndex()]++;
		else
			statCounts[4][serverSideIndex()]++;
		lastEventTime = 0;
		roundFlags = 0;
		activeCar.prepareServe();
		int dist = Entity.magnitude((long) trackCar.vx, (long) trackCar.vy, (long) trackCar.vz, 12);
		int animIndex;
		// ball speed shown in km/h or mph
		if (GameCanvas.menuLocks[4] == 1) {
			animIndex = dist / 1000 * 36 / 10 * 13 / 8;
		} else {
			animIndex = dist / 1609 * 36 / 10 * 13 / 8;
		}
		digitsCountdown = animIndex;
		anim = 0;
		milesConfirmShown = true;
		countdownStep = 1;
		digits[0] = 0;
		digits[1] = 0;
		digits[2] = 0;
		onPlayerStrike(activeCar);
		onStrikeTrajectory(activeCar);
		trackCar.resetBounces();
		GameCanvas.addToPool(cars, trackCar);
		pendingX = 0;
		pendingY = 0;
		messageId = -1;
		messageType = -1;
		messageTimer1 = 0;
		state = 5;
		if (pendingMenu != -1) {
			msgStage++;
			if (firstHitTime == 0 && activeCar.controller == 1)
				firstHitTime = GameCanvas.frameTick;
		}
	}

	public static void checkNet() {
		int code;
		if (mode == 15 && ((code = checkNetContact()) == 2 || code == 1)) {
			turnButton.setAnimation(turnSprite, 0, -1);
			mainButtonAlt.setAnimation(buttonSheet, sideIndex == 1 ? 2 : 10, -1);
			if (code == 2) {
				if (trackCar.vz > 0)
					trackCar.setZ(18100);
				else
					trackCar.setZ(18500);
				trackCar.vx = trackCar.vx / 5;
				trackCar.vy = 0;
				trackCar.vz = 0;
				registerNetHit();
			}
		}
	}

	public void onBallBounce(Entity car, int arg1, int arg2, int arg3) {
		if (state == 5 && roundFlags == 0) {
			if (!activeSide && arg3 > 18300 || activeSide && arg3 < 18300) {
				registerWrongSide();
				return;
			}
			if (car.bounces > 1) {
				registerDoubleBounce();
				return;
			}
			if ((car.vx != 0 || car.vz != 0) && state == 5) {
				if (isBounceOut(arg1, arg3)) {
					registerOut();
					pendingX = arg1;
					pendingY = arg3;
				} else
					registerInBounce();
				registerBounce(arg1, arg3);
			}
			return;
		}
		if (car == activeCarB && car.bounces == 1)
			overtakeCount++;
	}

	// decides which of the two team mates goes for the ball
	private static void assignReceiver(Player car) {
		Player mate = getTeammate(car);
		Player rivalA = car;
		Player rivalB = mate;
		if (car.homeSide && car.posZ > mate.posZ || !car.homeSide && car.posZ < mate.posZ) {
			rivalA = mate;
			rivalB = car;
		}
		if (moveCount > 1) {
			int yA = rivalA.posZ;
			int y1 = rivalB.posZ;
			int tr = trackCar.posZ;
			int tb = trackCar.trajectory[trackCar.trajectory.length - 1][1];
			if (car.homeSide && yA < tr || !car.homeSide && yA > tr) {
				rivalA.takesBall = false;
			} else if (car.homeSide && tb < y1 || !car.homeSide && tb > y1) {
				int xA = trackCar.trajectory[trackCar.trajectory.length - 1][0];
				int xF = rivalA.posX - trackCar.xAtZ(yA);
				int xE = 0;
				if (rivalA.homeSide && tb < yA || !rivalA.homeSide && tb > yA) {
					xF = rivalA.posX - xA;
					xE = yA - tb;
				}
				int xD = rivalB.posX - xA;
				int xC = y1 - tb;
				if (xF * xF + xE * xE <= xD * xD + xC * xC)
					rivalA.takesBall = true;
				else
					rivalA.takesBall = false;
			} else {
				rivalA.interceptX = trackCar.xAtZ(yA);
				rivalB.interceptX = trackCar.xAtZ(y1);
				int xE;
				if ((xE = Math.abs(rivalA.interceptX - rivalA.posX) - 1600) < 0)
					xE = 0;
				int runTime = xE / Player.runSpeeds[0];
				int xD;
				if (((xD = (tr - yA) / trackCar.vz) - runTime) * 12 / 1000 >= 1)
					rivalA.takesBall = true;
				else if (Math.abs(yA - tr) * Math.abs(rivalB.interceptX - rivalB.posX)
						> Math.abs(y1 - tr) * Math.abs(rivalA.interceptX - rivalA.posX))
					rivalA.takesBall = true;
				else
					rivalA.takesBall = false;
			}
		} else
			rivalA.takesBall = false;
		rivalB.takesBall = !rivalA.takesBall;
	}

	private static void setHint(String hint) {
		if (pendingMenu == -1)
			hintText = hint;
	}

	public void onStrikeTrajectory(Player car) {
		predictBall();
		if (activeSide == playerCar.homeSide)
			playerCar.planMove();
		else
			opponentCar.planMove();
		if (pendingMenu == -1)
			predictBounceHint();
		if (twoPlayer) {
			if (car.homeSide == playerCar.homeSide)
				pickedPlayer = car;
			else
				pickedOpponent = car;
			Player mate = partnerCar;
			if (activeSide != playerCar.homeSide)
				mate = opponentPartner;
			mate.planMove();
			assignReceiver(mate);
		}
	}

	public void onPlayerStrike(Player car) {
		if (car.shotType == 1)
			statCounts[9][car.homeSide == playerCar.homeSide ? 0 : 1]++;
		if (state != 5 && (pendingMenu == -1 || car.controller != 1)) {
			if (activeCar.homeSide) {
				if (activeCar.serveRight)
					setZone(1, 1, 2, 2);
				else
					setZone(2, 1, 3, 2);
			} else if (activeCar.serveRight)
				setZone(2, 2, 3, 3);
			else
				setZone(1, 2, 2, 3);
		} else if (twoPlayer) {
			if (activeSide)
				setZone(0, 0, 4, 2);
			else
				setZone(0, 2, 4, 4);
		} else if (activeSide)
			setZone(1, 0, 3, 2);
		else
			setZone(1, 2, 3, 4);
		activeSide = !car.homeSide;
		offsetX = -118850;
		offsetY = -118850;
		hitCode = 0;
		playerTurnCode = -1;
		opponentTurnCode = -1;
		if (moveCount == 1) {
			if (car.illegalHit || twoPlayer && car != getOpponent(activeCar))
				registerHitFault();
			if (!car.homeSide)
				buttons[1].setAnimation(buttonSheet, 7, -2);
			mainButtonAlt.setAnimation(buttonSheet, sideIndex == 1 ? 0 : 8, -1, true);
		}
		if (twoPlayer)
			getTeammate(car).followUp();
		moveCount++;
		elapsedTicks++;
		clearHint();
	}

	public static Sprite getMarkerSprite(boolean first, int index) {
		if (first)
			return roadSprites[index];
		return markerSpritesB[index];
	}

	public static Player getOpponent(Player car) {
		Player rival = null;
		if (car == playerCar)
			rival = opponentCar;
		else if (car == opponentCar)
			rival = playerCar;
		else if (twoPlayer) {
			if (car == partnerCar)
				rival = opponentPartner;
			else
				rival = partnerCar;
		}
		if (twoPlayer && sideToggle == 1)
			rival = getTeammate(rival);
		return rival;
	}

	public static Player getTeammate(Player car) {
		if (car.homeSide == playerCar.homeSide) {
			if (car == playerCar)
				return partnerCar;
			return playerCar;
		}
		if (car == opponentCar)
			return opponentPartner;
		return opponentCar;
	}

	private static void prepareServeSide() {
		activeSide = activeCar.homeSide;
		if (pendingMenu == -1 && retryCount == 0
				&& (roundScores[lapIndex][heatIndex][0] != 0 || roundScores[lapIndex][heatIndex][1] != 0)) {
			activeCar.serveRight = !activeCar.serveRight;
			if (twoPlayer)
				sideToggle = 1 - sideToggle;
			if (isTieBreak())
				switchTieBreakServer();
		}
		resetButtons();
	}

	private static void resetGaugeButtons() {
		int current = gearButtons[2].animId;
		if (sidePending || current != 5 && current != 6) {
			gearButtons[2].setAnimation(gearSheet, 5, -2);
			gearButtons[3].setAnimation(gearSheet, 6, -2);
			setupGauges();
			GameCanvas.removeFromPool(cars, playerGauge);
			GameCanvas.removeFromPool(cars, opponentGauge);
		}
	}

	private static void swapCourtSides() {
		if (sidePending) {
			if (sideIndex == 1)
				sideIndex = 2;
			else
				sideIndex = 1;
			for (int i = 0; i < 7; i++)
				buttonImages[i] = null;
			Sprite.releaseCaches(-1);
			GameCanvas.clearPool();
			GameCanvas.collectGarbage();
			loadCourt(courtIndex, sideIndex);
			Sprite.setLoadFlags(1536);
			GameCanvas.markPool();
			captureButtonBackgrounds(-1);
			resetGaugeButtons();
			playerGauge.updateIdle();
			opponentGauge.updateIdle();
			drawClock();
			drawSpeed(0);
			resetPlayers();
			resetMainButton();
			sidePending = false;
			setProgressFlag(true);
		}
	}

	private static void resetButtons() {
		for (int i = 0; i < buttons.length; i++)
			buttons[i].setAnimation(buttonSheet, 7, -2);
	}

	public static void resetHud() {
		if (mode == 15) {
			for (int i = 0; i < 2; i++)
				gearButtons[i].setAnimation(gearSheet, 0, -2);
			resetGaugeButtons();
			gearButtons[4].setAnimation(gearSheet, 0, -2);
			resetButtons();
			mainButtonAlt.setAnimation(buttonSheet, sideIndex == 1 ? 1 : 9, -2);
			playerCar.resetPose();
			opponentCar.resetPose();
			if (twoPlayer) {
				partnerCar.resetPose();
				opponentPartner.resetPose();
			}
			resetScroll();
			drawClock();
		}
	}

	static boolean hasWonSet(int side) {
		if (isTieBreak())
			return true;
		boolean won = lapWins[lapIndex][side] >= winTarget - 1;
		if (winTarget == 6)
			won = won && lapWins[lapIndex][side] - lapWins[lapIndex][1 - side] >= 1;
		return won;
	}

	private static void updatePointHint() {
		if (isTieBreak() && retryCount == 0 && roundScores[lapIndex][heatIndex][0] == 0
				&& roundScores[lapIndex][heatIndex][1] == 0) {
			hintText = GameCanvas.getString(2, 62);
			return;
		}
		int lead;
		if ((lead = pointLead()) != 0) {
			int hint = -1;
			if (lead > 0 && hasWonSet(0) || lead < 0 && hasWonSet(1)) {
				if ((roundCount + 1) / 2 - totalWins[lead > 0 ? 0 : 1] != 1)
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

	private static void startPoint() {
		GameCanvas.clearHeldKeys();
		GameCanvas.resetInput();
		swapStep = 0;
		pendingCue = 0;
		if (cycleCounter == 0)
			cycleCounter = 2;
		else
			cycleCounter--;
		phase = 0;
		moveCount = 0;
		pendingSince = 0L;
		verticalOffset = 0;
		resetHud();
		if (pendingMenu != -1 && activeCar.controller == 1) {
			activeCar.prepareTutorialServe();
			getOpponent(activeCar).prepareTutorialReturn();
		} else {
			updatePointHint();
			activeCar.placeForServe(activeCar.serveRight, 0);
			getOpponent(activeCar).placeForReturn(activeCar.serveRight, 0);
			if (twoPlayer) {
				Player mate = getTeammate(activeCar);
				mate.placeForServe(activeCar.serveRight, 1);
				getOpponent(mate).placeForReturn(activeCar.serveRight, 1);
			}
			lastStamp = GameCanvas.frameTick;
		}
		state = 2;
		setPlaySoftKeys();
	}

	// 2 = ball hit the net, 1 = ball just cleared it
	private static int checkNetContact() {
		if (trackCar.prevZ == trackCar.posZ)
			return 0;
		int h = trackCar.vz;
		int a = trackCar.prevZ;
		int b = trackCar.posZ;
		int c;
		if ((c = trackCar.posX) >= 4315 && c <= 13855
				&& (h > 0 && a < 18300 && b > 18300 || h < 0 && a > 18300 && b < 18300)) {
			int height;
			if ((height = Math.abs((18300 - b) * (trackCar.prevY - trackCar.posY) / (a - b) + trackCar.posY)) < 950)
				return 2;
			if (height < 1000)
				return 1;
			return 0;
		}
		return 0;
	}

	private static void setZone(int i, int j, int k, int l) {
		zoneColLo = i;
		zoneRowLo = j;
		zoneColHi = k;
		zoneRowHi = l;
	}

	static void registerBounce(int i, int j) {
		if (i >= distanceThresholds[zoneColLo] - 500 && i <= distanceThresholds[zoneColHi] + 500 && Math.abs(offsetY) <= 500
				|| j >= speedThresholds[zoneRowLo] - 500 && j <= speedThresholds[zoneRowHi] + 500 && Math.abs(offsetX) <= 500) {
			int k = -1;
			int l = -1;
			if (Math.abs(offsetY) <= 500)
				k = nearestRow;
			if (k != -1) {
				if (Math.abs(offsetX) <= 500)
					l = nearestCol;
				if (l != -1)
					hitCode = trackCells[l][k];
				else
					hitCode = 1;
			} else
				hitCode = 2;
			snapG = trackCar.vx;
			snapI = trackCar.vz;
		}
	}

	public static int classifyBounce(int i, int j) {
		int k = i - distanceThresholds[zoneColLo];
		int l = i - distanceThresholds[zoneColHi];
		if (Math.abs(k) < Math.abs(l)) {
			nearestCol = zoneColLo;
			offsetX = k;
		} else {
			nearestCol = zoneColHi;
			offsetX = l;
		}
		k = j - speedThresholds[zoneRowLo];
		l = j - speedThresholds[zoneRowHi];
		if (Math.abs(k) < Math.abs(l)) {
			nearestRow = zoneRowLo;
			offsetY = k;
		} else {
			nearestRow = zoneRowHi;
			offsetY = l;
		}
		int k1 = -1;
		if (i >= distanceThresholds[zoneColLo]
				&& i <= distanceThresholds[zoneColHi]
				&& j >= speedThresholds[zoneRowLo]
				&& j <= speedThresholds[zoneRowHi])
			k1 = 0;
		else if ((i < distanceThresholds[zoneColLo] || i > distanceThresholds[zoneColHi])
				&& j >= speedThresholds[zoneRowLo] - 1000
				&& j <= speedThresholds[zoneRowHi] + 1000)
			k1 = 1;
		return k1;
	}

	private static void setTurnCode(boolean flag) {
		if (!flag && activeSide == playerCar.homeSide || flag && activeSide != playerCar.homeSide) {
			playerTurnCode = sideIndex == 1 ? 11 : 12;
			return;
		}
		opponentTurnCode = sideIndex == 1 ? 11 : 12;
	}

	// close calls are occasionally judged the other way
	private static boolean isBounceOut(int i, int j) {
		int zone;
		boolean flag = (zone = classifyBounce(i, j)) != 0;
		zoneResult = zone;
		int k;
		if ((k = Math.min(Math.abs(offsetX), Math.abs(offsetY))) < 200) {
			if (GameCanvas.randomInt(0, 99) < 5 * k / 200) {
				flag = zone == 0;
				if (GameCanvas.randomInt(0, 99) > 50 * k / 200)
					setTurnCode(flag);
			} else if (GameCanvas.randomInt(0, 99) < 5 * k / 200)
				setTurnCode(flag);
		}
		return flag;
	}

	private static boolean isTieBreak() {
		return winTarget == 6
				&& lapWins[lapIndex][0] == 6
				&& lapWins[lapIndex][1] == 6;
	}

	private static boolean switchTieBreakServer() {
		int i;
		if (((i = roundScores[lapIndex][heatIndex][0] + roundScores[lapIndex][heatIndex][1]) & 1) == 1) {
			Player car = activeCar;
			switchServer();
			if (twoPlayer) {
				i++;
				if (i % 8 > 3)
					activeCar = getTeammate(activeCar);
			}
			activeCar.serveRight = car.serveRight;
			activeSide = activeCar.homeSide;
			return true;
		}
		return false;
	}

	private static void forceGameWin(boolean flag) {
		int snapIdx = flag ? 0 : 1;
		while (roundScores[lapIndex][heatIndex][snapIdx]
						- roundScores[lapIndex][heatIndex][1 - snapIdx] <= 1
				|| roundScores[lapIndex][heatIndex][snapIdx] <= 3)
			roundScores[lapIndex][heatIndex][snapIdx]++;
	}

	private static void forceMatchWin(boolean flag) {
		int snapIdx = flag ? 0 : 1;
		while (totalWins[snapIdx] <= totalWins[1 - snapIdx])
			totalWins[snapIdx]++;
		roundEnded = true;
		hintText = null;
	}

	private static void awardPoint(boolean flag) {
		if (pendingMenu != -1)
			return;
		switch (GameCanvas.cheatKey) {
		case 54:
			flag = true;
			forceGameWin(true);
			GameCanvas.cheatKey = 0;
			break;
		case 55:
			flag = false;
			forceGameWin(false);
			GameCanvas.cheatKey = 0;
			break;
		default:
			if (GameCanvas.cheatKey >= 8 && GameCanvas.cheatKey <= 9)
				flag = GameCanvas.cheatKey == 8;
			break;
		}

		if (flag) {
			pendingCue = 1;
			if (swapBalance > 0)
				swapBalance = -1;
			else
				swapBalance--;
		} else {
			pendingCue = -1;
			if (swapBalance < 0)
				swapBalance = 1;
			else
				swapBalance++;
		}
		messageType = -2;
		boolean flagA = flag && playerCar.homeSide == activeCar.homeSide
				|| !flag && playerCar.homeSide != activeCar.homeSide;
		if (moveCount > 1 || flagA) {
			if (retryCount == 0) {
				statCounts[1][serverSideIndex()]++;
				if (flagA)
					statCounts[3][serverSideIndex()]++;
			} else {
				statCounts[5][serverSideIndex()]++;
				if (flagA)
					statCounts[7][serverSideIndex()]++;
			}
		}
		if (flag && (roundFlags & 0x10) != 0 && (twoPlayer && pickedPlayer == playerCar || !twoPlayer)) {
			if (playerCar.lastShotKind == 1) {
				setHint(GameCanvas.getString(2, 30));
				pendingCue = 2;
			} else {
				Player opp = opponentCar;
				if (twoPlayer && opponentCar.takesBall)
					opp = opponentPartner;
				int msg = -1;
				if (opp.homeSide && opp.posZ > 24700 || !opp.homeSide && opp.posZ < 11900) {
					if (trackCar.hitSpeed >= 20000) {
						msg = 28;
						pendingCue = 2;
					} else
						msg = 29;
				} else if (trackCar.hitSpeed >= 20000)
					msg = 27;
				if (msg >= 0)
					setHint(GameCanvas.getString(2, msg));
			}
		}
		int sign = 0;
		if (!flag)
			sign = 1;
		int temp2 = 1;
		int status = 0;
		byte[] scores = roundScores[lapIndex][heatIndex];
		byte globalScore = (byte) (scores[sign] + 1);
		scores[sign] = globalScore;
		int scoreDiff = globalScore - roundScores[lapIndex][heatIndex][1 - sign];
		boolean doubleStart;
		if ((!(doubleStart = isTieBreak()) && globalScore >= 4 || doubleStart && globalScore >= 7) && scoreDiff >= 2) {
			int val2 = 11;
			if (roundScores[lapIndex][heatIndex][0] > roundScores[lapIndex][heatIndex][1])
				val2 = 12;
			int val = 15;
			if (hasWonSet(sign)) {
				lapWins[lapIndex][sign]++;
				if ((roundCount + 1) / 2 - totalWins[sign] == 1) {
					totalWins[sign]++;
					temp2 = 2;
					roundEnded = true;
					hintText = null;
					val = 17;
				} else {
					totalWins[sign]++;
					nextSet();
					val = 16;
				}
			} else {
				lapWins[lapIndex][sign]++;
				if ((heatIndex + 1 & 1) != 0)
					requestSideSwap();
				nextGame();
			}
			messageType = 1;
			hintType = new StringBuffer().append(GameCanvas.getString(0, val)).append(" ").append(GameCanvas.getString(0, val2)).toString();
			lastMessageId = val;
		} else
			retryCount = 0;
		if (moveCount > 5)
			temp2 = 2;
		if (moveCount > 5 || Math.abs(swapBalance) > 2)
			status = 3;
		if (flag) {
			leftAction = temp2;
			rightAction = status;
		} else {
			leftAction = status;
			rightAction = temp2;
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

	private static void launchGauges() {
		if (pendingMenu == -1) {
			gearButtons[3].setAnimation(gearSheet, 8, 2);
			opponentGauge.vx = -3500;
			gearButtons[2].setAnimation(gearSheet, 7, 2);
			playerGauge.vx = 3500;
			GameCanvas.addToPool(cars, opponentGauge);
			GameCanvas.addToPool(cars, playerGauge);
		}
	}

	private static boolean randomChance() {
		if (GameCanvas.randomInt(0, 5) <= 1)
			return true;
		return false;
	}

	private static int reactionFor(int arg) {
		if (arg != 2 && arg != 1)
			return 0;
		return 1;
	}

	private static void endRally() {
		clearHint();
		trackCar.speedLevel = 0;
		lastEventTime = GameCanvas.frameTick;
		leftAction = 0;
		rightAction = 0;
		if ((roundFlags & 8) != 0) {
			messageId = 17;
			awardPoint(playerCar.homeSide == activeCar.homeSide);
		} else if ((roundFlags & 0x10) != 0) {
			boolean flag = false;
			if (moveCount == 1) {
				flag = activeCar == playerCar;
				statCounts[retryCount == 0 ? 2 : 6][serverSideIndex()]++;
			}
			awardPoint(activeSide != playerCar.homeSide);
			if (flag) {
				setHint(GameCanvas.getString(2, 26));
				pendingCue = 2;
			}
		} else if ((roundFlags & 4) != 0)
			awardPoint(activeSide == playerCar.homeSide);
		else if ((roundFlags & 0x20) != 0)
			awardPoint(activeSide != playerCar.homeSide);
		else if (moveCount <= 1) {
			if (retryCount++ == 0)
				messageId = 17;
			else {
				statCounts[8][serverSideIndex()]++;
				messageId = 18;
				awardPoint(playerCar.homeSide != activeCar.homeSide);
				pendingCue = 0;
			}
		} else if ((roundFlags & 7) != 0) {
			awardPoint(activeSide == playerCar.homeSide);
			if ((roundFlags & 2) != 0)
				messageId = 16;
		}
		Player car = playerCar;
		if (twoPlayer) {
			if (pickedPlayer != null && leftAction == 2)
				car = pickedPlayer;
			else if (GameCanvas.randomInt(0, 100) < 50)
				car = partnerCar;
		}
		if (roundEnded && totalWins[0] > totalWins[1] && !twoPlayer) {
			if (GameCanvas.gameMode == 6 && GameCanvas.bestWins == 3)
				leftAction = 19;
			else if (randomChance())
				leftAction = 19;
			else if (activeCar.homeSide == playerCar.homeSide)
				leftAction = 18;
			else
				leftAction = 2;
		}
		Player opp = opponentCar;
		if (twoPlayer) {
			if (opp != null && rightAction == 2)
				opp = pickedOpponent;
			else if (GameCanvas.randomInt(0, 100) < 50)
				opp = opponentPartner;
		}
		if (pendingMenu != -1) {
			promptCount = 0;
			switch (pendingMenu) {
			case 49:
				if (activeCar == opponentCar && msgStage % 4 == 0) {
					actionTime = GameCanvas.frameTick;
					pendingMenu = 49;
				}
				break;
			default:
				break;
			}
			leftAction = -1;
			rightAction = -1;
		}
		car.react(leftAction, 0);
		opp.react(rightAction, 0);
		if (twoPlayer) {
			int mateAction = leftAction;
			if (leftAction != 2 && leftAction != 3 || GameCanvas.randomInt(0, 99) >= 33)
				mateAction = reactionFor(leftAction);
			getTeammate(car).react(mateAction, 4);
			int oppMateAction = rightAction;
			if (rightAction != 2 && rightAction != 3 || GameCanvas.randomInt(0, 99) >= 33)
				oppMateAction = reactionFor(rightAction);
			getTeammate(opp).react(oppMateAction, 4);
		}
		resetButtons();
		int rivalActionA = -1;
		int rivalActionB = -1;
		if (cycleCounter == 0 && activeCar.homeSide == opponentCar.homeSide) {
			rivalActionA = 1;
			rivalActionB = 1;
		}
		if (rivalActionA != -1)
			gearButtons[0].setAnimation(gearSheet, rivalActionA, -2);
		if (rivalActionB != -1)
			gearButtons[1].setAnimation(gearSheet, rivalActionB, -2);
		if ((roundFlags & 1) != 0)
			launchGauges();
		setRallyEndSoftKeys();
	}

	private static void registerNetHit() {
		if (state == 5) {
			if (roundFlags == 0) {
				roundFlags |= 0x1;
				endRally();
				return;
			}
			roundFlags |= 0x1;
			launchGauges();
		}
	}

	private static void registerOut() {
		roundFlags |= 0x2;
		endRally();
		if (!activeSide && zoneResult > 0) {
			if (nearestCol == 0 || nearestCol == 1) {
				buttons[0].setAnimation(buttonSheet, 4, -2);
				return;
			}
			if (nearestCol == 2) {
				if (offsetX > 0) {
					buttons[1].setAnimation(buttonSheet, 5, -2);
					return;
				}
				buttons[1].setAnimation(buttonSheet, 4, -2);
				return;
			}
			if (nearestCol == 3 || nearestCol == 4)
				buttons[2].setAnimation(buttonSheet, 5, -2);
		}
	}

	private static void registerWrongSide() {
		roundFlags |= 0x4;
		endRally();
	}

	private static void registerDoubleBounce() {
		roundFlags |= 0x10;
		endRally();
	}

	private static void registerHitFault() {
		roundFlags |= 0x8;
		endRally();
	}

	private static void registerInBounce() {
		if (!activeSide && Math.abs(offsetX) <= 500) {
			if (nearestCol != 0 && nearestCol != 1) {
				if (nearestCol == 2)
					turnButtonIndex = 1;
				else if (nearestCol == 3 || nearestCol == 4)
					turnButtonIndex = 2;
			} else
				turnButtonIndex = 0;
			buttons[turnButtonIndex].setAnimation(buttonSheet, 6, -2);
			pendingSince = GameCanvas.frameTick;
		}
		if (pendingMenu != -1 && actionTime == 0) {
			switch (pendingMenu) {
			case 47:
				if (activeSide == opponentCar.homeSide) {
					overtakeCount++;
					actionTime = GameCanvas.frameTick;
					pendingMenu = 48;
				}
				break;
			default:
				break;
			}
		}
	}

	private static void drawGauge(boolean arg0) {
		Entity gauge = playerGauge;
		int idx = 2, slot = 7;
		if (sideIndex == 1 && arg0 || sideIndex == 2 && !arg0) {
			gauge = opponentGauge;
			idx = 3;
			slot = 8;
		}
		projectToScreen(gauge.screenPos, gauge.posX, gauge.posY, gauge.posZ);
		if (drawGearButton(idx, gauge.screenPos[0], gauge.screenPos[1]) == -1) {
			GameCanvas.removeFromPool(cars, trackCar);
			gearButtons[idx].setAnimation(gearSheet, slot, 2);
			gearButtons[idx].setMode(1, false);
		}
	}

	static void drawTurnIndicator() {
		ptF[0] = 129;
		ptF[1] = 141;
		applyScroll(ptF);
		if (turnButton != null && turnButton.sprite != null) {
			if (turnButton.draw(ptF[0], ptF[1]) == -1) {
				turnButton.setAnimation((Sprite) null, 0, 0);
				return;
			}
		} else {
			turnSprite.drawFrame(GameCanvas.graphics, 0, 0, ptF[0], ptF[1]);
		}
	}

	// draws the ball once the depth it sits behind has been passed
	private static void releaseClamp(int z, int limit) {
		if (clampPending && z < limit) {
			clampPending = false;
			trackCar.draw();
		}
	}

	private static void drawPlayerMarker(Player car) {
		if (pendingMenu == -1 && state == 2 && verticalOffset > 0) {
			int dx = 22;
			int dy = -18;
			if (!car.homeSide)
				dy = -10;
			if (car.posX > 9085)
				dx = -22;
			GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, car.getIconFrame(), 0, car.screenPos[0] + dx, car.screenPos[1] + dy);
		}
	}

	private static boolean drawPlayer(Player car, boolean force) {
		int ballZ = trackCar.posZ;
		int animId = car.anim.animId;
		boolean handled = false;
		if (animId >= 4 && animId <= 7 || force) {
			if (car.homeSide) {
				int gearAnim;
				if ((gearAnim = gearButtons[4].animId) != 4 && gearAnim != 3) {
					if (gearAnim == 2) {
						ptF[0] = (car.anim.animId == 6 ? 91 : 163) - scrollX;
						ptF[1] = 225 - scrollY;
						releaseClamp(ballZ, 30685);
						car.drawAt(ptF[0], ptF[1]);
					} else {
						releaseClamp(ballZ, car.posZ);
						if (phase != 5 && (phase != 2 || !sidePending)) {
							car.draw();
						} else {
							car.drawAt(car.targetScreenPos[0] - scrollX, car.targetScreenPos[1] - scrollY);
						}
					}
				} else {
					car.draw();
					drawGearButton(4, car.screenPos[0], car.screenPos[1]);
				}
			} else {
				int drawn = 0;
				for (int k = 0; k < 2; k++) {
					ptF[0] = (k == 0 ? 46 : 210) - scrollX;
					ptF[1] = 50 - scrollY;
					int gearAnim;
					if ((gearAnim = gearButtons[k].animId) != 4 && gearAnim != 3) {
						if (gearAnim == 2) {
							releaseClamp(ballZ, 5915);
							car.drawAt(ptF[0], ptF[1]);
							drawn = 1;
						} else if (k == 1 && drawn == 0) {
							releaseClamp(ballZ, car.posZ);
							if (phase != 5 && (phase != 2 || !sidePending)) {
								car.draw();
							} else {
								car.drawAt(car.targetScreenPos[0] - scrollX, car.targetScreenPos[1] - scrollY);
							}
						}
					} else {
						car.draw();
						drawn = 1;
						ptF[0] = car.screenPos[0];
						ptF[1] = car.screenPos[1];
					}
					drawGearButton(k, ptF[0], ptF[1]);
				}
			}
			handled = true;
		} else {
			releaseClamp(ballZ, car.posZ);
			if (phase != 5 && (phase != 2 || !sidePending)) {
				car.draw();
			} else {
				car.drawAt(car.targetScreenPos[0] - scrollX, car.targetScreenPos[1] - scrollY);
			}
		}
		if (state == 2 && activeCar.controlMode == 1) {
			int label = 12;
			int lift = 35;
			if (car != playerCar) {
				label = 11;
				if (!car.homeSide)
					lift = 29;
			}
			iconSheet.drawFrame(GameCanvas.graphics, 46, 0, car.screenPos[0], car.screenPos[1] - lift);
			GameCanvas.smallFont.setPalette(1);
			GameCanvas.smallFont.drawString(GameCanvas.graphics, GameCanvas.getString(0, label), car.screenPos[0], car.screenPos[1] - lift - 5, 33);
			GameCanvas.smallFont.setPalette(0);
		}
		drawPlayerMarker(car);
		return handled;
	}

	private static void drawPlayers(boolean side) {
		if (state == 2 && sidePending || state == 11 && pendingMenu == 43 || state == 7 || state == 8)
			return;
		Player car;
		if ((car = playerCar).homeSide != side)
			car = opponentCar;
		if (twoPlayer) {
			Player mate = getTeammate(car);
			if (car.posZ < mate.posZ) {
				drawPlayer(mate, !drawPlayer(car, false));
				return;
			}
			drawPlayer(car, !drawPlayer(mate, false));
			return;
		}
		drawPlayer(car, true);
	}

	private static int teamColor(Player car) {
		int color = 1613039;
		if (car != playerCar && car != partnerCar)
			color = 12058624;
		return color;
	}

	private static Image buildPlayerCard(Player car, Image image) {
		Image card = image;
		if (image == null)
			card = GameCanvas.createBlankImage(130, 51);
		Graphics graphics = card.getGraphics();
		graphics.setColor(teamColor(car));
		graphics.fillRect(0, 0, 130, 51);
		Sprite portraits = GameCanvas.iconSprite;
		graphics.setColor(10003877);
		graphics.fillRect(1, 1, 30, 34);
		graphics.fillRect(32, 1, 98, 49);
		portraits.drawFrame(graphics, car.getIconFrame(), 0, 14, 19);
		GameCanvas.itemFont.setPalette(0);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(0, car == playerCar ? 12 : 11), 16, 41, 17);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(2, 38), 33, 4, 0);
		portraits.drawFrame(graphics,
				11 + (GameCanvas.bonusUnlocked && car.characterId == 10 ? (int) GameCanvas.itemIndex : GameCanvas.playerCategories[car.characterId]),
				0, 114, 3);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(2, 39), 33, 14, 0);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(2, 40), 33, 24, 0);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.getString(2, 41), 33, 34, 0);
		GameCanvas.itemFont.setPalette(1);
		GameCanvas.itemFont.drawString(graphics, new StringBuffer().append(GameCanvas.playerHeights[car.characterId]).append(" ")
				.append(GameCanvas.getString(0, 28)).toString(), 130, 14, 8);
		GameCanvas.itemFont.drawString(graphics, new StringBuffer().append(GameCanvas.playerWeights[car.characterId]).append(" ")
				.append(GameCanvas.getString(0, 29)).toString(), 130, 24, 8);
		GameCanvas.itemFont.drawString(graphics, String.valueOf(GameCanvas.ballOffsets[car.characterId]), 130, 34, 8);
		GameCanvas.itemFont.drawString(graphics, GameCanvas.playerDescriptions[car.characterId], 33, 44, 0);
		GameCanvas.itemFont.setPalette(0);
		graphics.setColor(6052956);
		for (int i = 0; i < 4; i++) {
			graphics.drawLine(32, (i + 1) * 10, 129, (i + 1) * 10);
		}
		return card;
	}

	private static void drawPlayerCard(Image image, Player car, int x, int y) {
		GameCanvas.fillRect(teamColor(car), x, y, 60, 8);
		GameCanvas.bodyFont.drawString(GameCanvas.graphics, car.getName(), x + 1, y + 1, 0);
		GameCanvas.graphics.drawImage(image, x, y + 8, 0);
	}

	private static void updateHintButton() {
		if (scrollY >= 20)
			return;
		boolean restart = false;
		if (hintButton.sprite != iconSheet)
			restart = true;
		else if (hintButton.draw(hintX - scrollX, hintY - scrollY) == -1)
			restart = true;
		if (restart) {
			hintButton.setAnimation(iconSheet, 48, -1);
			hintX = GameCanvas.randomInt(66, 166);
			if (hintX > 116)
				hintX += 19;
			hintY = GameCanvas.randomInt(-20, 20);
		}
	}

	private static void drawScene() {
		for (int i = 0; i < carCount; i++)
			carList[i].tick();
		if (state == 5)
			drawHint();
		drawButtons();
		clampPending = (state == 5 || state == 10 || state == 11 && moveCount > 0)
				&& (roundFlags == 0 || roundFlags != 0 && GameCanvas.indexOf(cars, trackCar, 0) >= 0);
		int ballZ = 0;
		if (clampPending) {
			ballZ = trackCar.posZ;
			trackCar.drawShadow();
			if (roundFlags == 0)
				trackCar.drawTrail();
		}
		if (state == 1) {
			updateHintButton();
			if (scrollXStep == 0 && scrollYStep == 0) {
				statusSprite.setPalette(1);
				opponentCar.anim.draw(11 - scrollX, 91 - scrollY);
				if (opponentCar.anim.frame >= 4 && twoPlayer) {
					statusSprite.setPalette(3);
					opponentPartner.anim.draw(11 - scrollX + 2, 91 - scrollY + 5);
				}
				if (opponentCar.anim.frame == 139) {
					playerCar.anim.setAnimation(statusSprite, 0, -1);
					String title = new StringBuffer().append(GameCanvas.getString(2, 53)).append(" ").append(playerCar.getName()).toString();
					menuLabelBuf1 = buildPlayerCard(playerCar, menuLabelBuf1);
					if (twoPlayer) {
						partnerCar.anim.setAnimation(statusSprite, 0, -1);
						menuGfxBuf1 = buildPlayerCard(partnerCar, menuGfxBuf1);
						title = new StringBuffer().append(title).append("/").append(partnerCar.getName()).toString();
					}
					openMessage(title, 0, 36, true);
				}
			}
		} else
			drawPlayers(false);
		drawGauge(true);
		releaseClamp(ballZ, 18300);
		drawTurnIndicator();
		drawMainButton();
		drawGauge(false);
		if (state == 1) {
			if (scrollXStep == 0 && scrollYStep == 0) {
				if (playerCar.anim.sprite != null) {
					statusSprite.setPalette(0);
					if (playerCar.anim.draw(16 - scrollX, 69 - scrollY) == -1) {
						endIntro();
						return;
					}
					int cardX;
					if ((cardX = 176 - 5 * playerCar.anim.frame) < 45)
						cardX = 45;
					if (twoPlayer) {
						if (playerCar.anim.frame >= 5) {
							statusSprite.setPalette(2);
							partnerCar.anim.draw(16 - scrollX + 2, 69 - scrollY + 5);
						}
						drawPlayerCard(menuGfxBuf1, partnerCar, cardX, 20);
					}
					drawPlayerCard(menuLabelBuf1, playerCar, cardX, 80);
				}
				int cardX;
				if ((cardX = 176 - 6 * opponentCar.anim.frame) < 45)
					cardX = 45;
				if (twoPlayer) {
					if (playerCar.anim.sprite == null) {
						drawPlayerCard(menuGfxBuf1, opponentCar, cardX, 80);
						drawPlayerCard(menuLabelBuf1, opponentPartner, cardX, 20);
					}
				} else
					drawPlayerCard(menuGfxBuf1, opponentCar, cardX, 20);
			} else if (scrollX <= 0) {
				if (scrollXStep == -2) {
					scrollXStep = 0;
					scrollYStep = 2;
				} else if (scrollY >= 45) {
					scrollYStep = 0;
					String title = new StringBuffer().append(GameCanvas.getString(2, 54)).append(" ").append(opponentCar.getName()).toString();
					menuGfxBuf1 = buildPlayerCard(opponentCar, null);
					if (twoPlayer) {
						menuLabelBuf1 = buildPlayerCard(opponentPartner, null);
						title = new StringBuffer().append(title).append("/").append(opponentPartner.getName()).toString();
					}
					openMessage(title, 0, 36, true);
				}
			}
		} else {
			drawTutorialOverlay();
			drawPlayers(true);
		}
		releaseClamp(ballZ, 36600);
		if (pendingMenu != -1)
			trackCar.drawMarker(0);
		if (milesConfirmShown)
			updateCountdown();
		if (pendingMenu == 46 && activeCarB != null)
			activeCarB.drawMarker(1);
	}

	// rolls the speed readout digit by digit until it shows the real value
	private static void updateCountdown() {
		GameCanvas.randomInt(0, 999);
		switch (countdownStep) {
		case 1:
			countdownStep = 2;
			digitStepTicks = 1;
			digits[2] = 0;
			return;
		case 2:
			digitTick++;
			anim = GameCanvas.randomInt(0, 9) * 100 + GameCanvas.randomInt(0, 9) * 10 + digits[2];
			drawSpeed(anim);
			if (digitTick == digitStepTicks) {
				digitTick = 0;
				if (digits[2] >= digitAt(1)) {
					countdownStep = 3;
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
			anim = GameCanvas.randomInt(0, 9) * 100 + digits[1] * 10 + digits[2];
			drawSpeed(anim);
			if (digitTick == digitStepTicks) {
				digitTick = 0;
				if (digits[1] >= digitAt(2)) {
					countdownStep = 4;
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
			anim = digits[0] * 100 + digits[1] * 10 + digits[2];
			drawSpeed(anim);
			if (digitTick == digitStepTicks) {
				digitTick = 0;
				if (digits[0] >= digitAt(3)) {
					milesConfirmShown = false;
					digitTick = 0;
					digits[0] = digitAt(3);
					anim = digits[0] * 100 + digits[1] * 10 + digits[2];
					drawSpeed(anim);
					return;
				}
				digits[0] += 2;
			}
			break;
		default:
			break;
		}
	}

	private static int digitAt(int position) {
		int remaining = digitsCountdown;
		int digit = 0;
		for (int i = 0; i < position; i++) {
			digit = remaining % 10;
			remaining /= 10;
		}
		return digit;
	}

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
				projectToScreen(GameCanvas.soundLengths, x, 0, z);
				GameCanvas.graphics.setColor(color);
				GameCanvas.graphics.fillArc(GameCanvas.soundLengths[0] - 12, GameCanvas.soundLengths[1] - 12, 24, 24, 0, 360);
				GameCanvas.itemFont.drawString(GameCanvas.graphics, String.valueOf(row * 3 + col + 1), GameCanvas.soundLengths[0], GameCanvas.soundLengths[1], 3);
				z += 4266;
			}
			x += 2742;
		}
	}

	private static void showTargetEffect(int target) {
		GameCanvas.spawnEffect(playerCar.screenPos[0], playerCar.screenPos[1], 0, targetEffectId(target), -25, -20, -15, false);
	}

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

	static int currentTarget() {
		if (playerCar.aimOverride == -1)
			return playerCar.aim;
		return playerCar.aimOverride;
	}

	private static void drawTutorialOverlay() {
		if (pendingMenu == -1)
			return;
		if (moveCount > 0 && pendingMenu == 44 && playerCar.controlMode == 6 && playerCar.moveState == 0) {
			if (hintY == 0) {
				hintY = 29185;
				hintX = 13200;
				projectHint();
			} else
				drawHint();
		} else
			clearHint();
		if (playerCar.controlMode == 6 && playerCar.moveState == 0) {
			showTargetEffect(playerCar.targetZone);
			return;
		}
		if (roundFlags == 0
				&& (playerCar.controlMode == 6 && playerCar.moveState != 0
						|| opponentCar.homeSide == activeSide && moveCount > 0 && state == 5)
				&& activeCar == opponentCar)
			drawTargetGrid(currentTarget(), moveCount == 2 && trackCar.bounces >= 1, 16711680);
	}

	private static void resetMainButton() {
		mainButtonAlt.setAnimation(buttonSheet, sideIndex == 1 ? 1 : 9, -2);
	}

	private static void drawMainButton() {
		int x = 206;
		int y = 140;
		if (sideIndex == 2) {
			x = 56;
			y = 141;
		}
		if (mainButtonAlt.draw(x - scrollX, y - scrollY) == -1)
			resetMainButton();
	}

	private static void drawButtons() {
		drawButton(0, 84 - scrollX, 56 - scrollY);
		drawButton(1, 128 - scrollX, 56 - scrollY);
		drawButton(2, 174 - scrollX, 56 - scrollY);
	}

	// finished animations are baked into the background buffer
	private static void drawButton(int index, int x, int y) {
		Animation button;
		if (!(button = buttons[index]).finished || buttonDirty[index] == 0) {
			button.draw(x, y);
			if (button.finished) {
				Graphics graphics = screenBuffer.getGraphics();
				if (buttonDirty[index] == 1)
					graphics.drawImage(buttonImages[index], hudRects[index][0], hudRects[index][1], 0);
				button.drawTo(graphics, x + scrollX, y + scrollY);
				buttonDirty[index] = 1;
			}
		}
	}

	private static int drawGearButton(int index, int x, int y) {
		Animation button = gearButtons[index];
		int slot = index + buttons.length;
		int animId = button.animId;
		int result;
		if (index < 4 && (!button.finished || buttonDirty[slot] == 0)) {
			result = button.draw(x, y);
			if (button.finished && animId != 4 && animId != 3) {
				Graphics graphics = screenBuffer.getGraphics();
				if (buttonDirty[slot] == 1)
					graphics.drawImage(buttonImages[slot], hudRects[slot][0], hudRects[slot][1], 0);
				button.drawTo(graphics, x + scrollX, y + scrollY);
				buttonDirty[slot] = 1;
			}
		} else if (animId != 4 && animId != 3) {
			result = button.frame;
		} else {
			result = button.draw(x, y);
		}
		return result;
	}

	private static void restoreButtonBackgrounds() {
		Graphics graphics = screenBuffer.getGraphics();
		for (int i = 0; i < buttons.length; i++) {
			if (!buttons[i].finished && buttonDirty[i] == 1) {
				graphics.drawImage(buttonImages[i], hudRects[i][0], hudRects[i][1], 0);
				buttonDirty[i] = 0;
			}
		}
		for (int i = 0; i < 4; i++) {
			if (!gearButtons[i].finished && buttonDirty[i + buttons.length] == 1) {
				graphics.drawImage(buttonImages[i + buttons.length], hudRects[i + buttons.length][0],
						hudRects[i + buttons.length][1], 0);
				buttonDirty[i + buttons.length] = 0;
			}
		}
	}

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
		GameCanvas.endMenu.drawString(graphics, GameCanvas.zeroPad(minutes, 2), x - 1, y + 1, 0);
		graphics.setColor(89, 105, 102);
		graphics.fillRect(x + 9, y, 8, 6);
		GameCanvas.endMenu.drawString(graphics, GameCanvas.zeroPad(seconds, 2), x + 9, y + 1, 0);
	}

	private static void drawHint() {
		if (hintX != 0) {
			if (trackCar.screenPos[1] + scrollY > hintY && pendingMenu == -1) {
				clearHint();
				return;
			}
			hintButton.draw(hintX - scrollX, hintY - scrollY);
		}
	}

	private static void clearHint() {
		hintX = 0;
		hintY = 0;
	}

	private static void projectHint() {
		if (hintX != 0) {
			project(ptF, hintX, 0, hintY);
			mapToScreen(ptF);
			hintX = ptF[0];
			hintY = ptF[1];
			hintButton.setAnimation(iconSheet, 47, 0);
		}
	}

	private static void predictBounceHint() {
		if (activeSide) {
			if ((int) ((long) trackCar.vy * trackCar.vy / (-(trackCar.accelY + trackCar.liftY - 10000) << 1) + trackCar.posY) <= 4000
					&& trackCar.trajectory[1][1] != -118850) {
				hintY = trackCar.trajectory[1][1] - 700;
				if (playerCar.posZ - hintY <= 1700) {
					if (hintY > 19300) {
						hintX = trackCar.xAtZ(hintY);
					} else {
						hintY = 0;
					}
				}
			}
			projectHint();
		}
	}

	private static void drawBackground() {
		restoreButtonBackgrounds();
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

	private static void drawLowerHud() {
		if (scrollY + 204 > 234)
			lowerHudSprite.draw(GameCanvas.graphics, 0, -scrollX, 239 - scrollY, 0, 0, 0);
	}

	private static void drawBounceGauge() {
		if (lastEventTime == 0)
			return;
		int elapsed;
		if ((elapsed = GameCanvas.frameTick - lastEventTime) >= 36 || (roundFlags & 0x12) == 0)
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
			if ((roundFlags & 2) != 0) {
				if (Math.abs(px) < 6)
					px = 6 * (dx > 0 ? 1 : -1);
				if (Math.abs(pz) < 6)
					pz = 6 * (dz > 0 ? 1 : -1);
			}
			speedGaugeSprite.draw(GameCanvas.graphics, courtIndex, 129, 5, 0, 0, 0);
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.drawRect(129, 5, 42, 42);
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
			int markY;
			if (elapsed <= 7)
				markY = 3 + elapsed * 36 * 5 / 108;
			else if (elapsed <= 28)
				markY = 15 + (elapsed - 7) * 36 * 5 / 324;
			else
				markY = 27 + (elapsed - 28) * 36 * 5 / 108;
			if (snapI < 0)
				markY = 42 - markY;
			markY += 5;
			int markX = 150 - (26 - markY) * snapG / snapI;
			if (snapI > 0 && markY > 26 || snapI < 0 && markY < 26) {
				if (zoneResult != 0)
					iconSheet.drawFrame(GameCanvas.graphics, 50, 0, 150, 26);
				else
					speedGaugeSprite.draw(GameCanvas.graphics, 3, 150, 26, 0, 0, 0);
			}
			iconSheet.drawFrame(GameCanvas.graphics, 49, 0, markX, markY);
		}
	}

	private static boolean allAnimationsDone() {
		boolean done = false;
		boolean moving = false;
		for (int i = 0; i < carCount; i++) {
			if (carList[i].anim.done) {
				done = true;
				break;
			}
			if (carList[i].anim.animId != 0)
				moving = true;
		}
		if (!done && !(done = !moving) && pendingExit) {
			for (int i = 0; i < carCount; i++)
				carList[i].anim.setMode(-1, false);
			GameCanvas.clearHeldKeys();
			done = true;
			lastEventTime = 0;
			pendingExit = false;
		}
		return done;
	}

	private static void resetPlayerPoses() {
		for (int i = 0; i < carCount; i++)
			carList[i].setAction(0, 0);
	}

	private static boolean noCelebration() {
		if (leftAction != 2 && leftAction != 3 && rightAction != 2 && rightAction != 3)
			return true;
		return false;
	}

	private static void setPlaySoftKeys() {
		softKeyA = pendingMenu == -1 ? -1 : 27;
		softKeyB = 31;
	}

	private static void setRallyEndSoftKeys() {
		softKeyA = pendingMenu == -1 ? 8 : 27;
		softKeyB = -1;
	}

	private static void stopPlayers() {
		for (int i = 0; i < carCount; i++)
			carList[i].stopMoving();
	}

	static boolean playersIdle() {
		int minFrame = 100;
		for (int i = 0; i < carCount; i++) {
			Sprite sprite;
			if ((sprite = carList[i].anim.sprite) != roadSprites[2] && sprite != markerSpritesB[2])
				return false;
			int frame = carList[i].anim.frame;
			if (minFrame > frame)
				minFrame = frame;
		}
		if (minFrame >= 1)
			return true;
		return false;
	}

	private static void playPendingCue() {
		if (pendingCue != 0 && playersIdle()) {
			if (pendingCue == 2)
				GameCanvas.playSound(19, 1);
			else
				GameCanvas.playSound(18, 1);
			pendingCue = 0;
		}
	}

	private static void updateRally() {
		if (roundFlags == 0) {
			if (pendingSince != 0L && GameCanvas.frameTick - pendingSince >= 12L) {
				pendingSince = 0L;
				buttons[turnButtonIndex].setAnimation(buttonSheet, 3, -2);
			}
			if (playerCar.controlMode == 6 && (playerCar.moveState == 1 || playerCar.moveState == 2))
				playerCar.setAim(pressedDigit());
			else if (playerCar.controlMode == 4)
				playerCar.autoMove();
			else
				playerCar.steer(joystickDirection(), false);
			if (twoPlayer) {
				Player front;
				Player back;
				if (activeSide == playerCar.homeSide) {
					if (playerCar.posZ < partnerCar.posZ) {
						front = playerCar;
						back = partnerCar;
					} else {
						front = partnerCar;
						back = playerCar;
					}
				} else if (opponentCar.posZ > opponentPartner.posZ) {
					front = opponentCar;
					back = opponentPartner;
				} else {
					front = opponentPartner;
					back = opponentCar;
				}
				int ballZ = trackCar.posZ;
				int frontZ = front.posZ;
				boolean frontTakes;
				if (front.homeSide && frontZ + 750 < ballZ || !front.homeSide && frontZ - 750 > ballZ) {
					frontTakes = false;
				} else if (front.estimateReach(ptF)) {
					if (back.estimateReach(GameCanvas.colorPalette2)) {
						if (ptF[0] > 2 && ptF[0] > GameCanvas.colorPalette2[0])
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
				if (frontTakes && moveCount <= 1)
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
				if (activeSide == playerCar.homeSide) {
					playerCar.think();
					return;
				}
				if (pendingMenu == -1 || moveCount < 1) {
					opponentCar.think();
					return;
				}
			}
		} else {
			if (phase == 0) {
				playPendingCue();
				int delay = 36;
				if (pendingMenu != -1)
					delay = 12;
				else if (hintText != null || GameCanvas.indexOf(cars, trackCar, 0) >= 0)
					delay = 58;
				if (pendingMenu == -1 && (roundFlags & 1) != 0 && GameCanvas.indexOf(cars, trackCar, 0) >= 0 && !roundEnded) {
					Entity gauge = playerGauge;
					Animation button = gearButtons[2];
					int animId = 9;
					if (activeSide && sideIndex == 1 || !activeSide && sideIndex == 2) {
						gauge = opponentGauge;
						button = gearButtons[3];
						animId = 10;
					}
					if (button.animId != animId && Math.abs(gauge.posX - trackCar.posX) < 2000)
						button.setAnimation(gearSheet, animId, -1);
				}
				if ((!roundEnded && GameCanvas.frameTick - lastEventTime >= delay || roundEnded && hintType == null || pendingExit)
						&& allAnimationsDone()) {
					resetGaugeButtons();
					hintText = null;
					if (GameCanvas.indexOf(cars, trackCar, 0) >= 0)
						GameCanvas.removeFromPool(cars, trackCar);
					if (roundEnded) {
						GameCanvas.startFade(12, false);
						phase = 1;
						resetHud();
					} else {
						prepareServeSide();
						if (sidePending) {
							GameCanvas.startFade(12, false);
							phase = 1;
							setScroll(sideIndex == 1 ? 0 : -1, 20);
						} else if (pendingMenu == -1) {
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
			if (phase == 5) {
				if (allAnimationsDone()) {
					phase = 3;
					GameCanvas.startFade(12, false);
				}
				if (playerCar.anim.frame == 1) {
					swapStep = 2;
					lastStamp = GameCanvas.frameTick;
				}
			}
			if (phase == 1 && !GameCanvas.isFading()) {
				if (roundEnded) {
					int winAnim = totalWins[0] > totalWins[1] ? 20 : 21;
					int loseAnim = totalWins[0] < totalWins[1] ? 20 : 21;
					stopPlayers();
					playerCar.setX(9085);
					playerCar.setZ(18300);
					playerCar.setAction(winAnim, 0);
					playerCar.anim.setMode(3, true);
					opponentCar.setX(9085);
					opponentCar.setZ(18300);
					opponentCar.setAction(loseAnim, 0);
					opponentCar.anim.setMode(3, true);
					if (twoPlayer) {
						partnerCar.setX(10585);
						partnerCar.setZ(18300);
						partnerCar.setAction(winAnim, 0);
						opponentPartner.setX(10585);
						opponentPartner.setZ(18300);
						opponentPartner.setAction(loseAnim, 0);
					}
				} else if (sidePending) {
					stopPlayers();
					if (sideIndex == 1) {
						playerCar.targetScreenPos[0] = 34;
						playerCar.targetScreenPos[1] = 179;
						playerCar.setAction(14, 0);
						opponentCar.targetScreenPos[0] = 46;
						opponentCar.targetScreenPos[1] = 126;
						opponentCar.setAction(14, 0);
					} else {
						playerCar.targetScreenPos[0] = 219;
						playerCar.targetScreenPos[1] = 171;
						playerCar.setAction(16, 0);
						opponentCar.targetScreenPos[0] = 206;
						opponentCar.targetScreenPos[1] = 116;
						opponentCar.setAction(16, 0);
					}
					playerCar.anim.setMode(3, true);
					opponentCar.anim.setMode(3, true);
					if (twoPlayer) {
						if (sideIndex == 1) {
							partnerCar.targetScreenPos[0] = 30;
							partnerCar.targetScreenPos[1] = 179;
							partnerCar.setAction(14, 0);
							opponentPartner.targetScreenPos[0] = 49;
							opponentPartner.targetScreenPos[1] = 120;
							opponentPartner.setAction(14, 0);
						} else {
							partnerCar.targetScreenPos[0] = 222;
							partnerCar.targetScreenPos[1] = 179;
							partnerCar.setAction(16, 0);
							opponentPartner.targetScreenPos[0] = 202;
							opponentPartner.targetScreenPos[1] = 110;
							opponentPartner.setAction(16, 0);
						}
						partnerCar.posZ = playerCar.posZ + 1;
						opponentPartner.posZ = opponentCar.posZ - 1;
					}
					swapStep = 0;
				} else if (playerTurnCode >= 0) {
					if (sideIndex == 1)
						playerCar.setX(4970);
					else
						playerCar.setX(13200);
					playerCar.setZ(19300);
					playerCar.setAction(playerTurnCode, 0);
				} else if (opponentTurnCode >= 0) {
					if (sideIndex == 1)
						opponentCar.setX(4970);
					else
						opponentCar.setX(13200);
					opponentCar.setZ(17300);
					opponentCar.setAction(opponentTurnCode, 0);
				}
				phase = 2;
			}
			if (phase == 2 && allAnimationsDone()) {
				if (roundEnded) {
					if (playerCar.anim.animId == 13) {
						endMatch();
					} else {
						GameCanvas.playSound(18, 1);
						playerCar.setAction(13, 0);
						playerCar.anim.setMode(3, true);
						opponentCar.setAction(13, 0);
						opponentCar.anim.setMode(3, true);
						if (twoPlayer) {
							partnerCar.setAction(13, 0);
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

	private static void startReaction() {
		if (playerTurnCode >= 0 || opponentTurnCode >= 0) {
			GameCanvas.startFade(12, false);
			phase = 1;
			resetPlayerPoses();
			setScroll(sideIndex == 1 ? 0 : -1, 20);
		}
	}

	private static void startBetweenPoints() {
		int serverAnim = -1;
		int receiverAnim = -1;
		int gearAnimA = -1;
		int gearIndexA = -1;
		int gearAnimB = -1;
		int gearIndexB = -1;
		Player receiver = getOpponent(activeCar);
		if ((serverIndex() == 0 && pointLead() < 0 || serverIndex() == 1 && pointLead() > 0) && GameCanvas.randomInt(0, 2) == 0) {
			if (receiver.homeSide && activeCar.serveRight || !receiver.homeSide && !activeCar.serveRight) {
				receiverAnim = 5;
				gearAnimA = 4;
			} else {
				receiverAnim = 4;
				gearAnimA = 3;
			}
			if (!receiver.homeSide)
				gearIndexA = opponentCar.posX < 9085 ? 0 : 1;
			else
				gearIndexA = 4;
		}
		if (cycleCounter == 0) {
			serverAnim = 6;
			if (activeCar.homeSide && activeCar.serveRight || !activeCar.homeSide && !activeCar.serveRight)
				serverAnim = 7;
			cycleCounter = 2;
			gearAnimB = 2;
			if (!activeCar.homeSide) {
				gearIndexB = 1;
				if (activeCar.serveRight)
					gearIndexB = 0;
			} else
				gearIndexB = 4;
		} else if (courtIndex == 0)
			serverAnim = 8;
		if (serverAnim == -1 && receiverAnim == -1) {
			startPoint();
			return;
		}
		activeCar.moveToServe(activeCar.serveRight, 0);
		receiver.moveToReturn(activeCar.serveRight, 0);
		if (twoPlayer) {
			getTeammate(activeCar).placeForServe(activeCar.serveRight, 1);
			getTeammate(receiver).placeForReturn(activeCar.serveRight, 1);
		}
		resetScroll();
		if (serverAnim == -1)
			serverAnim = 0;
		else if (receiverAnim == -1)
			receiverAnim = GameCanvas.randomInt(0, 1) == 0 ? 9 : 10;
		activeCar.setAction(serverAnim, 0);
		receiver.setAction(receiverAnim, 0);
		if (gearAnimA != -1)
			gearButtons[gearIndexA].setAnimation(gearSheet, gearAnimA, -2);
		if (gearAnimB != -1)
			gearButtons[gearIndexB].setAnimation(gearSheet, gearAnimB, -2);
		phase = 4;
	}

	protected static void handleServeInput() {
		if (!sidePending && hintText == null) {
			if (opponentCar.homeSide != activeSide && activeCar == playerCar) {
				handlePlayerInput();
				return;
			}
			playerCar.steer(joystickDirection(), false);
		}
	}

	private static void captureButtonBackgrounds(int only) {
		for (int i = 0; i < 7; i++) {
			buttonDirty[i] = 0;
			if (only == -1 || i == only) {
				if (buttonImages[i] == null)
					buttonImages[i] = Image.createImage(hudRects[i][2], hudRects[i][3]);
				buttonImages[i].getGraphics().drawRegion(screenBuffer, hudRects[i][0], hudRects[i][1], hudRects[i][2],
						hudRects[i][3], 0, 0, 0, 0);
			}
		}
	}

	static Player createCar(GameScreen screen, boolean human, boolean home, int slot, int characterId,
			int paletteA, int paletteB) {
		Player car;
		(car = new Player(screen, human, home, slot)).characterId = characterId;
		car.paletteA = paletteA;
		car.paletteB = paletteB;
		car.radius = 90;
		GameCanvas.addToPool(cars, car);
		carList[carCount++] = car;
		applyStats(car, -1);
		return car;
	}

	private static void applyStats(Player car, int characterId) {
		int level = 0;
		if (characterId == -1) {
			characterId = car.characterId;
			level = GameCanvas.aiLevels[1];
		}
		if (car.controller == 1 && car != partnerCar) {
			car.setStats(combineStats(characterId, level, true));
			car.setSkills(combineStats(characterId, level, false));
			return;
		}
		car.setStats(GameCanvas.baseStatsA[characterId]);
	}

	private static void tintSprites(Sprite[] sprites) {
		int id = GameCanvas.playerId;
		int mateId = GameCanvas.partnerId;
		if (sprites == markerSpritesB) {
			id = GameCanvas.opponentId;
			mateId = GameCanvas.opponentPartnerId;
		}
		for (int i = 0; i < 3; i++) {
			sprites[i].setPaletteColors(paletteFor(id, courtIndex), 0, null);
			if (twoPlayer) {
				sprites[i].allocPalettes(2);
				sprites[i].setPaletteColors(paletteFor(mateId, courtIndex), 1, null);
			}
		}
	}

	public static int loadStep() {
		switch (GameCanvas.loadStep) {
		case 1:
			init();
			Sprite.setBufferSizes(new int[]{64, 6});
			lowerHudSprite = GameCanvas.loadMenu("/d1", true, 0, false);
			GameCanvas.loadStringTable(2, GameCanvas.readResource(1, (byte[]) null), GameCanvas.readResource(2, (byte[]) null));
			GameCanvas.closeResources();
			break;
		case 3:
			roadSprites[1] = GameCanvas.loadMenu("/s2", true, 0, true);
			break;
		case 5:
			introSprite = GameCanvas.loadMenu("/s0", false, 2, true);
			break;
		case 7:
			playerCar = createCar(GameCanvas.camera, true, true, 0, GameCanvas.playerId, -1, -1);
			if (GameCanvas.bonusUnlocked)
				playerCar.setStats(GameCanvas.comboCounts);
			break;
		case 9:
			opponentCar = createCar(GameCanvas.camera, false, false, 0, GameCanvas.opponentId, GameCanvas.opponentPaletteA,
					GameCanvas.opponentPaletteB);
			applyStats(opponentCar, 0);
			break;
		case 11:
			if (GameCanvas.gameMode == 7 && GameCanvas.hasRecord(4) || GameCanvas.gameMode == 6 && GameCanvas.hasRecord(6))
				setProgressFlag(false);
			loadCourt(courtIndex, savedCar == null ? 1 : sideIndex);
			Sprite.setLoadFlags(1536);
			break;
		case 13:
			roadSprites[0] = GameCanvas.loadMenu("/s1", true, 7, false);
			break;
		case 15:
			statusSprite = GameCanvas.loadMenu(null, false, 8, true);
			statusSprite.allocPalettes(2);
			statusSprite.setPaletteColors(paletteFor(GameCanvas.playerId, courtIndex), 0, null);
			statusSprite.setPaletteColors(paletteFor(GameCanvas.opponentId, courtIndex), 1, null);
			if (twoPlayer) {
				statusSprite.allocPalettes(4);
				statusSprite.setPaletteColors(paletteFor(GameCanvas.partnerId, courtIndex), 2, null);
				statusSprite.setPaletteColors(paletteFor(GameCanvas.opponentPartnerId, courtIndex), 3, null);
			}
			break;
		case 17:
			markerSpritesB[1] = GameCanvas.loadMenu("/s4", true, 0, true);
			break;
		case 19:
			markerSpritesB[0] = GameCanvas.loadMenu("/s3", true, 0, true);
			break;
		case 21:
			roadSprites[2] = GameCanvas.loadMenu("/s5", true, 0, true);
			break;
		case 23:
			markerSpritesB[2] = GameCanvas.loadMenu("/s7", true, 0, true);
			tintSprites(roadSprites);
			tintSprites(markerSpritesB);
			GameCanvas.paletteSprite = null;
			break;
		case 25:
			gearSheet = GameCanvas.loadMenu("/s0", true, 0, false);
			gearSheet.getPalette(-1)[10] = teamColors[courtIndex];
			gearButtons = new Animation[5];
			for (int i = 0; i < gearButtons.length; i++)
				gearButtons[i] = new Animation(gearSheet, 0, -2);
			break;
		case 27:
			buttonSheet = GameCanvas.loadMenu(null, false, 1, false);
			buttonSheet.setPalette(courtIndex);
			buttons = new Animation[3];
			for (int i = 0; i < buttons.length; i++)
				buttons[i] = new Animation(buttonSheet, 0, -2);
			mainButtonAlt = new Animation(buttonSheet, 0, -2);
			break;
		case 29:
			iconSheet = GameCanvas.loadMenu(null, false, 4, false);
			break;
		case 31:
			turnSprite = GameCanvas.loadMenu(null, false, 3, false);
			turnSprite.setPalette(courtIndex);
			turnButton = new Animation(null, 0, 0);
			break;
		case 33:
			speedGaugeSprite = GameCanvas.loadMenu(null, false, 5, true);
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
			captureButtonBackgrounds(-1);
			break;
		case 43:
			trackCar = new Entity(GameCanvas.camera, 6);
		default:
			GameCanvas.collectGarbage();
			break;
		}
		if (GameCanvas.loadStep >= 43 && System.currentTimeMillis() - GameCanvas.startTime > 3000L) {
			GameCanvas.clearStrings(2, 32, 36);
			GameCanvas.setAllMenuIndex(0);
			GameCanvas.iconSprite.buildCache(0);
			GameCanvas.hudSprite.buildCache(0);
			roadSprites[1].buildCache(0);
			introSprite.buildCache(0);
			roadSprites[0].buildCache(0);
			statusSprite.buildCache(0);
			lowerHudSprite.buildCache(0);
			markerSpritesB[1].buildCache(0);
			markerSpritesB[0].buildCache(0);
			roadSprites[2].buildCache(0);
			markerSpritesB[2].buildCache(0);
			speedGaugeSprite.buildCache(0);
			iconSheet.buildCache(0);
			buttonSheet.buildCache(1);
			turnSprite.buildCache(1);
			gearSheet.buildCache(1);
			GameCanvas.backgroundImage = null;
			if (GameCanvas.gameMode != 8
					&& (GameCanvas.bestScore > 2 || GameCanvas.gameMode != 4 && GameCanvas.gameMode != 5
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
			if (GameCanvas.loadStep == 5) {
				if (GameCanvas.bestScore <= 3)
					hitCode = 0;
				else
					hitCode = GameCanvas.randomInt(0, 4);
				GameCanvas.needsRedraw = true;
				GameCanvas.startTime = System.currentTimeMillis();
			} else if (GameCanvas.loadStep == 20) {
				if (System.currentTimeMillis() - GameCanvas.startTime > 3000L) {
					if (GameCanvas.bestScore <= 3) {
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
					introSprite.drawFrame(GameCanvas.graphics, 0, frame, 78, 170);
					roadSprites[1].drawFrame(GameCanvas.graphics, module, offset, 93, 170);
				} else {
					GameCanvas.graphics.fillRect(46, 64, 84, 112);
					GameCanvas.drawTipImage(64, hitCode > 2 ? 2 : hitCode);
				}
			}
		}
		return ++GameCanvas.loadStep * 100 / 44;
	}

	private static int[] combineStats(int characterId, int level, boolean primary) {
		int[] stats = new int[5];
		int[][] base;
		int[][] bonus;
		if (primary) {
			base = GameCanvas.baseStatsA;
			bonus = GameCanvas.ballFrames;
		} else {
			base = GameCanvas.baseStatsB;
			bonus = GameCanvas.gridCells;
		}
		int row = level;
		// The career's own player (id 10) has no row in the skill table: its stats stand in.
		int[] own = characterId < base.length ? base[characterId] : GameCanvas.comboCounts;
		for (int i = 0; i < 5; i++) {
			stats[i] = own[i] + bonus[row][i];
			stats[i] = Math.max(1, stats[i]);
			stats[i] = Math.min(5, stats[i]);
		}
		return stats;
	}

	private static void pauseAnimations() {
		for (int i = 0; i < carCount; i++)
			carList[i].anim.paused = true;
		hintButton.paused = true;
		for (int i = 0; i < gearButtons.length; i++)
			gearButtons[i].paused = true;
		turnButton.paused = true;
	}

	private static void resumeAnimations() {
		for (int i = 0; i < carCount; i++)
			carList[i].anim.paused = false;
		hintButton.paused = false;
		for (int i = 0; i < gearButtons.length; i++)
			gearButtons[i].paused = false;
		turnButton.paused = false;
	}

	public static void openConfirmMenu() {
		String first = GameCanvas.getString(2, 2);
		String second = GameCanvas.getString(2, 61);
		GameCanvas.setMenuData(new String[]{first, second}, new String[][]{null, null}, new int[]{0, 0}, new int[]{0, 0}, 0, null);
		GameCanvas.needsRedraw = true;
	}

	public static int updateConfirmMenu() {
		if (GameCanvas.needsRedraw) {
			GameCanvas.drawScreen(GameCanvas.getString(2, 60), 2, 3, null);
		}
		int choice;
		if ((choice = GameCanvas.updateMenu(-1, 92, 20, 123, GameCanvas.needsRedraw)) == -2) {
			GameCanvas.clearMenuData2();
			return -1;
		}
		if (choice >= 0) {
			pauseState = 5 + choice;
			GameCanvas.needsRedraw = true;
		}
		return 0;
	}

	static void openPauseMenu() {
		GameCanvas.colorPalette2[2] = GameCanvas.menuLocks[0];
		GameCanvas.setMenuData(new String[]{GameCanvas.getString(2, 1), GameCanvas.getString(2, 2),
				new StringBuffer().append(GameCanvas.getString(2, 3)).append("       ").toString(), GameCanvas.getString(2, 4),
				GameCanvas.getString(2, 5)},
				new String[][]{null, null, GameCanvas.getStrings(0, 18, 19), null, null}, GameCanvas.colorPalette2,
				new int[]{176, 176, 45, 176, 176}, 0, null);
		if (GameCanvas.bonusUnlocked) {
			if (mode == 16) {
				String s = GameCanvas.getString(2, 61);
				GameCanvas.helpLines[1] = s;
			} else {
				String s = GameCanvas.getString(2, 60);
				GameCanvas.helpLines[1] = s;
			}
		}
		pauseState = 1;
		GameCanvas.loadStep = 0;
	}

	final int updatePauseMenu() {
		int result = -1;
		menu: switch (pauseState) {
		case 1: {
			if (GameCanvas.lastKeyCode >= 54 && GameCanvas.lastKeyCode <= 57)
				GameCanvas.cheatKey = GameCanvas.lastKeyCode;
			int choice = GameCanvas.updateMenu(-1, -1, 15, 123, true);
			int rightKey = 3;
			if (GameCanvas.menuSelection == 2)
				rightKey = -1;
			GameCanvas.drawScreen(GameCanvas.getString(0, 22), 2, rightKey, null);
			if (choice >= 0) {
				switch (choice + 1) {
				case 1:
					if (GameCanvas.confirmResume && mode == 15 && pendingMenu == -1) {
						openMessage(GameCanvas.getString(2, 55), 0, 0, true);
						softKeyB = 1;
						softKeyA = -1;
						pauseState = 4;
						break menu;
					}
					resumeFromPause();
					break menu;
				case 2:
					if (GameCanvas.bonusUnlocked && mode == 15) {
						pauseState = 7;
						GameCanvas.saveState();
						GameCanvas.clearMenuData2();
						openConfirmMenu();
						break menu;
					}
					break;
				case 4:
					pauseState = 2;
					GameCanvas.saveState();
					GameCanvas.clearMenuData2();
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
				GameCanvas.menuLocks[0] = GameCanvas.colorPalette2[2];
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
			GameCanvas.drawScreen(GameCanvas.helpLines[GameCanvas.menuSelection], 6, 5, confirm);
			if ((GameCanvas.keyState & 0x8000) != 0) {
				pauseState = 1;
				break;
			}
			if ((GameCanvas.keyState & 0x14020) != 0) {
				switch (GameCanvas.menuSelection + 1) {
				case 2:
					if (GameCanvas.bonusUnlocked) {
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
					GameCanvas.clearMenuData2();
					if (mode == 16)
						RandomSource.restart();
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
				GameCanvas.clearMenuData2();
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

	private static void setProgressFlag(boolean value) {
		if (GameCanvas.gameMode == 6) {
			GameCanvas.saveOrLoadRecord(value, 6);
			return;
		}
		if (GameCanvas.gameMode == 7) {
			GameCanvas.saveOrLoadRecord(value, 4);
		}
	}

	private static void enterPause() {
		if (pendingMenu == -1)
			verticalOffset = 0;
		previousState = state;
		state = 10;
		pauseAnimations();
		GameCanvas.paused2 = true;
		softKeyB = -1;
		softKeyA = -1;
		openPauseMenu();
	}

	protected void resumeFromPause() {
		if (verticalOffset != -118850)
			verticalOffset = -verticalOffset;
		GameCanvas.clearMenus();
		resumeAnimations();
		GameCanvas.paused2 = false;
		setPlaySoftKeys();
		state = previousState;
		GameCanvas.resetInput();
		GameCanvas.clearMenuData2();
	}

	private static void drawMatchEnd() {
		GameCanvas.graphics.setColor(6052956);
		GameCanvas.graphics.fillRect(20, 80, 136, 20);
		GameCanvas.graphics.fillRect(20, 104, 136, 20);
		String hint;
		if (totalWins[0] > totalWins[1])
			hint = GameCanvas.getString(2, 12);
		else
			hint = GameCanvas.getString(2, 13);
		GameCanvas.buttonFont.drawString(GameCanvas.graphics, hint, 88, 85, 1);
		GameCanvas.itemFont.drawWrapped(GameCanvas.graphics, GameCanvas.getString(2, 14), 88, 109, 1);
	}

	private static void startMatch(Player car) {
		GameCanvas.resetInput();
		setPlaySoftKeys();
		resetMatch(car);
		startPoint();
		if (pendingMenu == -1) {
			openMessage(GameCanvas.getString(2, 52), 0, 48, true);
			pauseAnimations();
			verticalOffset = -118850;
			softKeyB = 1;
			softKeyA = -1;
		}
		clearHint();
	}

	private static void drawStatLabel(String arg0, int x1, int y1, int w, int h) {
		int idx;
		if ((idx = arg0.indexOf("|")) > 0) {
			int offs = h >> 2;
			GameCanvas.smallFont.drawString(GameCanvas.graphics, arg0.substring(0, idx), x1 + 3, y1 + offs, 6);
			GameCanvas.smallFont.drawString(GameCanvas.graphics, arg0.substring(idx + 1), x1 + w - 3, y1 + (h - offs), 10);
			return;
		}
		GameCanvas.smallFont.drawString(GameCanvas.graphics, arg0, x1 + 3, y1 + (h >> 1), 6);
	}

	private static int compareRatios(int i, int j, int k, int l) {
		if (j != 0 && l != 0) {
			int i1 = i * l;
			int j1 = j * k;
			if (i1 > j1)
				return 1;
			if (i1 < j1)
				return -1;
			return 0;
		}
		if (i != 0)
			return 1;
		if (k != 0)
			return -1;
		return 0;
	}

	private static String percent(int i, int j) {
		if (j == 0)
			return "-";
		return new StringBuffer().append(i * 100 / j).append("%").toString();
	}

	private static void drawStats() {
		GameCanvas.graphics.setColor(1613039);
		GameCanvas.graphics.fillRect(16, 25, 152, 20);
		GameCanvas.graphics.setColor(1613039);
		GameCanvas.graphics.fillRect(82, 47, 86, 9);
		GameCanvas.buttonFont.drawString(GameCanvas.graphics, GameCanvas.getString(0, 33), 92, 35, 3);
		GameCanvas.itemFont.setPalette(0);
		GameCanvas.itemFont.drawString(GameCanvas.graphics, GameCanvas.getString(0, 12), 103, 51, 3);
		GameCanvas.itemFont.drawString(GameCanvas.graphics, GameCanvas.getString(0, 11), 147, 51, 3);
		String[] arrayStr = GameCanvas.getStrings(2, 6, 11);
		int j = 60;
		for (int j1 = 0; j1 < 6; j1++) {
			GameCanvas.graphics.setColor(6052956);
			GameCanvas.graphics.fillRect(16, j, 64, 20);
			GameCanvas.graphics.fillRect(82, j, 86, 20);
			drawStatLabel(arrayStr[j1], 15, j, 66, 20);
			int i1 = -1;
			int k = -1;
			int j2 = 0;
			int k2 = 0;
			if (j1 == 0) {
				i1 = 1;
				k = 0;
			} else if (j1 == 1)
				i1 = 2;
			else if (j1 == 2) {
				i1 = 3;
				k = 1;
			} else if (j1 == 3)
				i1 = 6;
			else if (j1 == 4) {
				i1 = 7;
				k = 5;
			} else if (j1 == 5)
				i1 = 8;
			int l1;
			String s;
			String s1;
			if (k == -1) {
				l1 = compareRatios(statCounts[i1][0], 100, statCounts[i1][1], 100);
				s = Integer.toString(statCounts[i1][0]);
				s1 = Integer.toString(statCounts[i1][1]);
			} else {
				l1 = compareRatios(statCounts[i1][0], statCounts[k][0], statCounts[i1][1], statCounts[k][1]);
				s = percent(statCounts[i1][0], statCounts[k][0]);
				s1 = percent(statCounts[i1][1], statCounts[k][1]);
			}
			if (l1 == 1)
				j2 = 1;
			else if (l1 == -1)
				k2 = 1;
			GameCanvas.itemFont.setPalette(j2);
			GameCanvas.itemFont.drawString(GameCanvas.graphics, s, 103, j + 10, 3);
			GameCanvas.itemFont.setPalette(k2);
			GameCanvas.itemFont.drawString(GameCanvas.graphics, s1, 147, j + 10, 3);
			j += 22;
		}
	}

	private static void endMatch() {
		softKeyB = 3;
		softKeyA = -1;
		resetHud();
		state = 7;
		GameCanvas.stopSound(-1);
		if (totalWins[0] > totalWins[1]) {
			GameCanvas.playSound(5, 1);
			return;
		}
		GameCanvas.playSound(6, 1);
	}

	private static void startIntro() {
		startMatch(playerCar);
		closeMessage();
		playerCar.anim.setAnimation((Sprite) null, 0, -1);
		opponentCar.anim.setAnimation(statusSprite, 1, -2);
		if (twoPlayer) {
			partnerCar.anim.setAnimation((Sprite) null, 0, -1);
			opponentPartner.anim.setAnimation(statusSprite, 1, -2);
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

	private static void startTutorial() {
		twoPlayer = false;
		startMatch(opponentCar);
		if (GameCanvas.gameMode == 8) {
			openTutorialMessage(44);
			startPoint();
			openTutorialMessage(44);
		} else
			openTutorialMessage(43);
		pauseAnimations();
		state = 11;
	}

	private static void endIntro() {
		playerCar.anim.setAnimation((Sprite) null, 0, -1);
		opponentCar.anim.setAnimation((Sprite) null, 0, -1);
		if (twoPlayer) {
			partnerCar.anim.setAnimation((Sprite) null, 0, -1);
			opponentPartner.anim.setAnimation((Sprite) null, 0, -1);
		}
		if (pendingMenu == -1) {
			GameCanvas.clearStrings(2, 38, 41);
			statusSprite.release(false);
			statusSprite = null;
			for (int i = 0; i < carCount; i++) {
				carList[i].releaseImages();
			}
			topStrip = null;
		}
		clearHint();
		menuGfxBuf1 = null;
		menuLabelBuf1 = null;
		startMatch(activeCar);
	}

	private static void requestSideSwap() {
		if (pendingMenu == -1)
			sidePending = true;
	}

	private static void drawBlinkingHint() {
		if (hintText != null && GameCanvas.frameTick - lastEventTime >= 5
				&& (GameCanvas.frameTick - (lastEventTime + 5)) % 9 < 6) {
			GameCanvas.buttonFont.setPalette(1);
			GameCanvas.buttonFont.drawString(GameCanvas.graphics, hintText, 88, 70, 3);
			GameCanvas.buttonFont.setPalette(0);
		}
	}

	private static int startMatchSetup() {
		if (GameCanvas.gameMode == 8)
			return 5;
		applyStats(opponentCar, -1);
		initMatchSettings();
		if (twoPlayer) {
			partnerCar = createCar(GameCanvas.camera, false, true, 1, GameCanvas.partnerId, GameCanvas.partnerPaletteA,
					GameCanvas.pairRow);
			opponentPartner = createCar(GameCanvas.camera, false, false, 1, GameCanvas.opponentPartnerId,
					GameCanvas.opponentPartnerPaletteA, GameCanvas.aceCount);
		}
		hintButton.setAnimation((Sprite) null, 0, 0);
		clearHint();
		pendingMenu = -1;
		activeCarB = null;
		GameCanvas.clearStrings(2, 43, 49);
		if (savedCar == null)
			startIntro();
		else {
			activeCar = savedCar;
			endIntro();
		}
		if (savedCar != null) {
			setProgressFlag(false);
			startPlay();
		}
		savedCar = null;
		return -1;
	}

	private static int tutorialKeyMask() {
		if (pendingMenu != 43 && pendingMenu != 49) {
			if (pendingMenu == 46)
				return 65536;
			return -32769;
		}
		return 81952;
	}

	private static void setState(int i) {
		resumeAnimations();
		setPlaySoftKeys();
		state = i;
	}

	private static int updateTutorial() {
		int j = drawMessage();
		int i = -1;
		switch (pendingMenu) {
		case 43:
			if (j == 1) {
				startMatchSetup();
				break;
			}
			if (j == 2) {
				isFirstGame = true;
				endIntro();
				showTutorialStep(44);
			}
			break;
		case 44:
			if (j == 2) {
				if (GameCanvas.gameMode == 8)
					endIntro();
				setState(2);
			}
			break;
		case 45:
			if (j == 2) {
				openTutorialMessage(46);
				overtakeCount = 0;
			}
			break;
		case 46:
			if (j != 2 && (overtakeCount < 3 || activeCarB.target != -1)) {
				int k;
				if ((k = newlyPressedDigit()) != -1 && overtakeCount < 3) {
					playerCar.setAim(k);
					if (activeCarB == null)
						activeCarB = new Entity(GameCanvas.camera, 6);
					activeCarB.posX = playerCar.posX;
					activeCarB.posY = 1000;
					activeCarB.posZ = playerCar.posZ;
					playerCar.shotIndex = Player.shotCurve.length - 1;
					playerCar.shotMid = playerCar.shotIndex / 2;
					playerCar.shotCurrent = playerCar.shotMid;
					playerCar.shotLevel = 4;
					playerCar.attach(activeCarB);
					activeCarB.launch();
				}
				break;
			}
			openTutorialMessage(47);
			activeCarB = null;
			overtakeCount = 0;
			break;
		case 47:
			if (j == 2)
				setState(5);
			break;
		case 48:
			if (j == 2)
				openTutorialMessage(49);
			break;
		case 49:
			if (j == 2) {
				setState(5);
				break;
			}
			if (j == 1)
				i = startMatchSetup();
			break;
		default:
			break;
		}
		if (j == 1 && softKeyA == 27)
			i = startMatchSetup();
		return i;
	}

	private static void showTutorialStep(int i) {
		openTutorialMessage(i);
		pauseAnimations();
		actionTime = 0;
		state = 11;
	}

	private static void openTutorialMessage(int i) {
		int j = 0;
		switch (i) {
		case 43:
		case 49:
			softKeyA = 6;
			softKeyB = 5;
			break;
		default:
			softKeyA = 27;
			softKeyB = 3;
			if (i != 46)
				j = 48;
			break;
		}
		int k = 0;
		if (i == 49)
			k = -1;
		else if (i == 45 || i == 46 || i == 48)
			k = 1;
		openMessage(GameCanvas.getString(2, i), k, j, false);
		menuState = 0;
		pendingMenu = i;
	}

	private static void closeMessage() {
		menuLabel = null;
		menuTimeout = 0;
	}

	private static void openMessage(String s, int i, int j, boolean flag) {
		menuLabel = s;
		menuKind = i;
		menuLabelWide = flag;
		int k = 166;
		if (flag)
			k = 139;
		GameCanvas.smallFont.wrapText(s, k);
		menuTextWidth = Sprite.lineCount;
		Sprite.lineCount = 0;
		menuLayout = Sprite.lineBreaks;
		menuHeight = menuTextWidth * (GameCanvas.smallFont.getLineHeight() + 1) + 6;
		if (menuHeight < 18)
			menuHeight = 18;
		menuTimeout = j;
		menuOpenTime = GameCanvas.frameTick;
		menuState = 0;
	}

	private static int drawMessage() {
		int k = (204 - menuHeight >> 1) + 20;
		if (state == 1)
			k += 30;
		int l = 0;
		if (menuState == 0) {
			if ((pendingMenu != 46 || activeCarB == null) && GameCanvas.animateSlide(k, menuHeight, 16777215, 6052956, false)) {
				int x = 5;
				int width = 166;
				GameCanvas.setClipMode(2);
				if (menuLabelWide) {
					buttonSheet.drawFrame(GameCanvas.graphics, 11, 0, 5, k - 16);
					x = 37;
					width = 139;
				}
				Sprite.lineBreaks = menuLayout;
				Sprite.lineCount = menuTextWidth;
				GameCanvas.smallFont.drawWrapped(GameCanvas.graphics, menuLabel, x,
						k + 2 + (menuHeight - menuTextWidth * GameCanvas.smallFont.getLineHeight()) / 2, 0, width);
				GameCanvas.setClipMode(1);
			}
			if (softKeyA != -1 && (GameCanvas.keyState & 0x8000) != 0) {
				if (menuKind == -1)
					l = 1;
				menuState = 1;
			} else if ((GameCanvas.keyState & tutorialKeyMask()) != 0
					|| menuTimeout != 0 && GameCanvas.frameTick - menuOpenTime > menuTimeout) {
				if (menuKind == 1 && softKeyB != -1)
					l = 2;
				menuState = 2;
			}
		} else {
			GameCanvas.animateSlide(k, menuHeight, 16777215, 6052956, true);
			if (GameCanvas.paused)
				l = menuState;
		}
		if (l != 0)
			closeMessage();
		return l;
	}

	static void startPlay() {
		GameCanvas.clearStrings(2, 50, 50);
		resumeAnimations();
		setPlaySoftKeys();
		verticalOffset = 0;
		lastStamp = GameCanvas.frameTick;
		closeMessage();
	}

	static boolean isLoadingFromPause() {
		if (pauseState == 2 && GameCanvas.loadStep != 0)
			return true;
		return false;
	}

	public int update() {
		int result = -1;
		if (state == 5 || state == 2 || state == 1 || state == 7)
			updateScroll();
		if (!playerCar.anim.paused) {
			if (state == 2 || state == 5)
				updateEntities();
		} else
			updateEntitiesPaused();
		switch (state) {
		case 1:
			if (pendingExit) {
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
		case 7:
			if ((GameCanvas.keyState & 0x14020) != 0) {
				if (GameCanvas.gameMode != 5 && GameCanvas.gameMode != 4 && GameCanvas.gameMode != 8) {
					if (GameCanvas.gameMode != 6 && !GameCanvas.bonusUnlocked)
						break;
					GameCanvas.submitPair(totalWins[0], totalWins[1]);
					result = 16;
					break;
				}
				softKeyA = 6;
				softKeyB = 5;
				state = 8;
			}
			break;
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
				startMatch(playerCar);
			}
			break;
		case 11:
			if (pendingMenu == 46 && activeCarB != null && playerCar.aimOverride != -1) {
				if (activeCarB.bounces < 2) {
					activeCarB.update();
					break;
				}
				activeCarB.halt();
				playerCar.aimOverride = -1;
			}
			break;
		default:
			break;
		}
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
				if (pendingMenu == -1) {
					drawBounceGauge();
					if (state == 2 && hintText != null)
						drawAdvantageHint();
					else
						drawBlinkingHint();
					drawScorePanel();
					int i;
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
		} else if (state == 10)
			result = updatePauseMenu();
		GameCanvas.endFrame();
		if (state != 10 && pendingMenu != -1) {
			if (actionTime != 0) {
				if (GameCanvas.frameTick - actionTime >= 6)
					showTutorialStep(pendingMenu);
			} else if (trackCar.phase == 3 && promptCount == 0 && pendingMenu < 48) {
				showTutorialStep(45);
				firstHitTime = -1;
				promptCount++;
			}
			if (state != 11 && softKeyA == 27 && (GameCanvas.keyState & 0x8000) != 0)
				result = startMatchSetup();
		}
		if ((state == 2 && menuLabel == null || state == 5)
				&& (GameCanvas.consumePressed() || (GameCanvas.keyState & 0x10000) != 0)
				&& softKeyB == 31 && state != 10)
			enterPause();
		pendingExit = false;
		if (state != 10 && softKeyA == 8
				&& (softKeyB != -1 && (GameCanvas.keyState & 0x8000) != 0 || softKeyB == -1 && GameCanvas.keyState != 0)) {
			if (state == 5) {
				GameCanvas.stopSound(-1);
				setMenuSlot(-1);
			}
			pendingExit = true;
		}
		return result;
	}

	private static void switchServer() {
		if (activeCar.homeSide == playerCar.homeSide)
			activeCar = opponentCar;
		else
			activeCar = playerCar;
		if (twoPlayer) {
			sideToggle = 0;
			int i;
			if ((i = heatIndex % 4) == 2 || i == 3)
				activeCar = getTeammate(activeCar);
		}
	}

	private static void nextGame() {
		swapBalance = 0;
		cycleCounter = 2;
		heatIndex++;
		switchServer();
		activeCar.serveRight = true;
		retryCount = 0;
	}

	private static void nextSet() {
		nextGame();
		lapIndex++;
		heatIndex = 0;
		setProgressFlag(true);
	}

	private static void resetPlayers() {
		for (int i = 0; i < carCount; i++) {
			carList[i].resetStats();
		}
	}

	private static void resetMatch(Player car) {
		for (int i = 0; i < 10; i++) {
			statCounts[i][0] = 0;
			statCounts[i][1] = 0;
		}
		cycleCounter = 2;
		panelDirty = true;
		elapsedTicks = 0;
		hitCode = 0;
		lapIndex = 0;
		heatIndex = 0;
		roundEnded = false;
		swapBalance = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 13; j++) {
				roundScores[i][j][0] = 0;
				roundScores[i][j][1] = 0;
			}
			lapWins[i][0] = 0;
			lapWins[i][1] = 0;
		}
		totalWins[0] = 0;
		totalWins[1] = 0;
		activeCar = car;
		activeSide = activeCar.homeSide;
		resetPlayers();
		retryCount = 0;
		drawClock();
		drawSpeed(0);
	}

	private static void drawAdvantageHint() {
		if (messageTimer1 == 0)
			messageTimer1 = 22;
		if (GameCanvas.animateSlide(87, 30, 16777215, 6052956, false)) {
			int a = roundScores[lapIndex][heatIndex][0] - roundScores[lapIndex][heatIndex][1];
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
		if (--messageTimer1 == 0) {
			hintText = null;
			GameCanvas.clearHeldKeys();
		}
		lastStamp = GameCanvas.frameTick;
	}

	private static void drawScoreMessages() {
		if (state == 5 && roundFlags != 0 && phase == 0) {
			if (messageId != -1) {
				if (messageTimer1 == 0) {
					if (messageType == -1)
						messageTimer1 = 34;
					else
						messageTimer1 = 10;
					if (messageId == 16) {
						project(ptF, pendingX, 0, pendingY);
						mapToScreen(ptF);
						GameCanvas.addBubble(GameCanvas.getString(2, 16), GameCanvas.buttonFont, 0, ptF[0], ptF[1], messageTimer1 - 1, 0);
					}
				}
				if (messageId == 16)
					GameCanvas.updateBubbles();
				else
					GameCanvas.buttonFont.drawString(GameCanvas.graphics, GameCanvas.getString(2, messageId), 88, 102, 3);
				if (--messageTimer1 == 0) {
					messageId = -1;
					if (roundEnded) {
						messageTimer1 = 48;
						return;
					}
					messageTimer1 = 22;
					return;
				}
			} else if (messageType != -1) {
				if (!roundEnded && ((roundFlags & 1) != 0 || hintText != null)) {
					if (GameCanvas.frameTick - lastEventTime < 35)
						return;
					hintText = null;
					if (messageTimer1 == 0)
						messageTimer1 = 22;
				}
				if (messageTimer1 == 0) {
					if (roundEnded)
						messageTimer1 = 48;
					else
						messageTimer1 = 34;
				}
				if (GameCanvas.animateSlide(92, 20, 0, 6052956, false)) {
					String s = null;
					String tsa;
					if (messageType == -2) {
						int i = serverIndex();
						byte a = roundScores[lapIndex][heatIndex][i];
						byte b = roundScores[lapIndex][heatIndex][1 - i];
						if (isTieBreak()) {
							tsa = Integer.toString(a);
							s = Integer.toString(b);
						} else if (a >= 3 && b >= 3) {
							if (a == b) {
								if (a - 3 == 0)
									tsa = GameCanvas.getString(2, 23);
								else
									tsa = new StringBuffer().append(GameCanvas.getString(2, 23)).append(" ").append(a - 2).toString();
							} else if (a > b) {
								tsa = GameCanvas.getString(2, 15);
								s = gearLabels[3];
							} else {
								tsa = gearLabels[3];
								s = GameCanvas.getString(2, 15);
							}
						} else {
							tsa = gearLabels[a];
							s = gearLabels[b];
						}
					} else if (roundEnded) {
						if (messageTimer1 < 12)
							tsa = GameCanvas.getString(2, 24);
						else if (messageTimer1 < 24)
							tsa = GameCanvas.getString(0, 16);
						else
							tsa = GameCanvas.getString(0, 15);
					} else
						tsa = hintType;
					if (s != null) {
						tsa = new StringBuffer().append(tsa).append(" - ").append(s).toString();
						GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 11, 0, 0, 93);
					}
					GameCanvas.buttonFont.drawString(GameCanvas.graphics, tsa, 104, 102, 3);
					buttonSheet.drawFrame(GameCanvas.graphics, 11, 0, 5, 76);
				}
				if (--messageTimer1 == 0) {
					hintType = null;
					messageType = -1;
					GameCanvas.clearHeldKeys();
				}
			}
		}
	}

	private static void setMenuSlot(int arg0) {
		menuSlots[2] = arg0;
	}

	private static int serverIndex() {
		if (activeCar != playerCar && activeCar != partnerCar)
			return 1;
		return 0;
	}

	private static void drawSideSwap() {
		if (GameCanvas.animateSlide(87, 30, 16777215, 6052956, false)) {
			int i = 56;
			int j = 104;
			if (swapStep == 1) {
				i = 22;
				j = 88;
			} else {
				buttonSheet.drawFrame(GameCanvas.graphics, 11, 0, 5, 71);
			}
			GameCanvas.buttonFont.drawString(GameCanvas.graphics, GameCanvas.getString(2, i), j, 102, 3);
		}
		if (GameCanvas.frameTick - lastStamp >= 10) {
			lastStamp = GameCanvas.frameTick;
			if (swapStep == 1) {
				swapCourtSides();
				GameCanvas.resetInput();
				if (sideIndex == 1) {
					playerCar.targetScreenPos[0] = 46;
					playerCar.targetScreenPos[1] = 126;
					playerCar.setAction(17, 0);
					opponentCar.targetScreenPos[0] = 34;
					opponentCar.targetScreenPos[1] = 179;
					opponentCar.setAction(17, 0);
				} else {
					playerCar.targetScreenPos[0] = 206;
					playerCar.targetScreenPos[1] = 116;
					playerCar.setAction(15, 0);
					opponentCar.targetScreenPos[0] = 219;
					opponentCar.targetScreenPos[1] = 171;
					opponentCar.setAction(15, 0);
				}
				playerCar.anim.setMode(3, true);
				opponentCar.anim.setMode(3, true);
				if (twoPlayer) {
					if (sideIndex == 1) {
						partnerCar.targetScreenPos[0] = 49;
						partnerCar.targetScreenPos[1] = 120;
						partnerCar.setAction(17, 0);
						opponentPartner.targetScreenPos[0] = 30;
						opponentPartner.targetScreenPos[1] = 179;
						opponentPartner.setAction(17, 0);
					} else {
						partnerCar.targetScreenPos[0] = 202;
						partnerCar.targetScreenPos[1] = 110;
						partnerCar.setAction(15, 0);
						opponentPartner.targetScreenPos[0] = 222;
						opponentPartner.targetScreenPos[1] = 179;
						opponentPartner.setAction(15, 0);
					}
					partnerCar.posZ = playerCar.posZ - 1;
					opponentPartner.posZ = opponentCar.posZ + 1;
				}
				setScroll(sideIndex == 1 ? 0 : -1, 20);
				swapStep = 0;
				leftAction = -1;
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
		if (verticalOffset == -118850)
			return;
		if (verticalOffset < 5)
			verticalOffset++;
		if (state != 10 && verticalOffset > 0
				&& (GameCanvas.frameTick - lastStamp >= 24 || activeCar.controlMode != 1
						|| GameCanvas.keyState != 0 && !playerCar.anim.paused))
			verticalOffset = -verticalOffset;
		if (verticalOffset == 0) {
			verticalOffset = -118850;
			menuGfxBuf1 = null;
			menuLabelBuf1 = null;
			panelDirty = true;
			buttons[0].setAnimation(buttonSheet, 3, -2);
			buttons[2].setAnimation(buttonSheet, 3, -2);
			if (activeSide)
				buttons[1].setAnimation(buttonSheet, 3, -2);
			else
				buttons[1].setAnimation(buttonSheet, 7, -2);
			mainButtonAlt.setAnimation(buttonSheet, sideIndex == 1 ? 0 : 8, -2);
			return;
		}
		int j = 56 + 9 * roundCount + 8;
		if (panelDirty) {
			panelDirty = false;
			if (menuGfxBuf1 == null)
				menuGfxBuf1 = GameCanvas.createBlankImage(j, 18);
			Graphics graphics;
			(graphics = menuGfxBuf1.getGraphics()).setColor(6052956);
			graphics.fillRect(0, 0, j, 18);
			String s, s1;
			if (twoPlayer) {
				String s2 = new StringBuffer().append(GameCanvas.getString(0, 14)).append(" ").toString();
				s = new StringBuffer().append(s2).append(GameCanvas.getString(0, 12)).toString();
				s1 = new StringBuffer().append(s2).append(GameCanvas.getString(0, 11)).toString();
			} else {
				s = playerCar.getName();
				s1 = opponentCar.getName();
			}
			GameCanvas.smallFont.drawString(graphics, s, 2, 2, 0);
			GameCanvas.smallFont.drawString(graphics, s1, 2, 11, 0);
			graphics.setColor(16777215);
			graphics.drawLine(0, 0, j, 0);
			graphics.drawLine(0, 0, 0, 18);
			graphics.drawLine(0, 9, j, 9);
			graphics.drawLine(0, 17, j, 17);
			int i1 = 42;
			graphics.drawLine(42, 0, 42, 18);
			for (int j1 = 0; j1 < roundCount; j1++) {
				graphics.drawLine(i1, 0, i1, 18);
				if (lapWins[j1][0] != 0 || lapWins[j1][1] != 0) {
					GameCanvas.smallFont.drawString(graphics, String.valueOf(lapWins[j1][0]), i1 + 1 + 4, 2, 17);
					GameCanvas.smallFont.drawString(graphics, String.valueOf(lapWins[j1][1]), i1 + 1 + 4, 11, 17);
				}
				i1 += 9;
			}
			graphics.fillRect(i1, 0, 2, 18);
			graphics.drawLine(j - 1, 0, j - 1, 18);
			byte s_a = roundScores[lapIndex][heatIndex][0];
			byte s_b = roundScores[lapIndex][heatIndex][1];
			String s_stringA, s_stringB;
			if (!isTieBreak()) {
				s_stringA = gearLabels[3];
				s_stringB = gearLabels[3];
				if (s_a < 4 && s_b < 4) {
					s_stringA = gearLabels[s_a];
					s_stringB = gearLabels[s_b];
				} else {
					String s3 = GameCanvas.getString(2, 57);
					if (s_a > s_b) {
						s_stringA = s3;
						s_stringB = gearLabels[3];
					} else if (s_a < s_b) {
						s_stringA = gearLabels[3];
						s_stringB = s3;
					}
				}
			} else {
				s_stringA = Integer.toString(s_a);
				s_stringB = Integer.toString(s_b);
			}
			i1 += 8;
			GameCanvas.smallFont.drawString(graphics, s_stringA, i1, 2, 17);
			GameCanvas.smallFont.drawString(graphics, s_stringB, i1, 11, 17);
			iconSheet.drawFrame(graphics, 45, 0, j - 8 + 4, (activeCar.homeSide ? 2 : 11) + 2);
		}
		int i = Math.abs(verticalOffset);
		int l = i * j / 5;
		GameCanvas.graphics.drawImage(menuGfxBuf1, l - j, 172, 0);
	}

	private static int pointLead() {
		byte a = roundScores[lapIndex][heatIndex][0];
		byte b = roundScores[lapIndex][heatIndex][1];
		int limit = 3;
		if (isTieBreak())
			limit = 6;
		if (a < limit && b < limit)
			return 0;
		return a - b;
	}

	public static void resetView() {
		levelSpeedA = 0;
		levelSpeedB = 0;
		levelSpeedC = 0;
		autoScroll = true;
		setCamera(173, 80600, 1500);
		initView();
		resetScroll();
	}

	protected static void allocSprites() {
		roadSprites = new Sprite[3];
		cars = new Entity[12];
		hintButton = new Animation(null, 0, 0);
	}

	protected static int[] paletteFor(int arg0, int colorID) {
		int[] data;
		if (arg0 == 10 && GameCanvas.bonusUnlocked) {
			GameCanvas.loadColors(GameCanvas.colorPalette2, GameCanvas.colorSlots);
			data = GameCanvas.colorPalette2;
		} else if (arg0 == -1)
			data = GameCanvas.paletteSprite.getPalette(10);
		else
			data = GameCanvas.paletteSprite.getPalette(arg0);
		data[11] = teamColors[colorID];
		return data;
	}

	public static void clearEntities() {
		for (int i = 0; i < 12; i++) {
			cars[i] = null;
		}
	}

	public static void updateEntities() {
		int i = 0;
		while (i < 12) {
			if (cars[i] != null) {
				cars[i].update();
			}
			i++;
		}
	}

	public static void updateEntitiesPaused() {
		int i = 0;
		while (i < 12) {
			if (cars[i] != null) {
				cars[i].updateIdle();
			}
			i++;
		}
	}

	public static void setCamera(int ang, int vd, int vs) {
		viewDistance = vd;
		viewScale = vs;
		camCos = GameCanvas.easeOut(ang);
		camSin = GameCanvas.smoothStep(ang);
	}

	// perspective projection of a court position
	public static void project(int[] out, int x, int y, int z) {
		int temp = viewDistance + (int) (-y * camCos - z * camSin + 64L >> 7);
		out[0] = (int) ((x - 9145L) * viewScale / temp);
		out[1] = (int) (camSin * -y * viewScale + camCos * z * viewScale + 64L >> 7) / temp;
	}

	public static void drawQuad(int i, boolean flag, boolean flag2, int ax0, int ay0,
			int az0, int ax1, int ay1, int az1, int ax2, int ay2, int az2,
			int ax3, int ay3, int az3) {
		if (flag2) {
			projectToScreen(GameCanvas.colorPalette2, ax0, ay0, az0);
			projectToScreen(GameCanvas.directionsA, ax1, ay1, az1);
			projectToScreen(GameCanvas.directionsB, ax2, ay2, az2);
			projectToScreen(GameCanvas.soundLengths, ax3, ay3, az3);
		}
		GameCanvas.graphics.setColor(i);
		if (!flag) {
			GameCanvas.graphics.drawLine(GameCanvas.colorPalette2[0], GameCanvas.colorPalette2[1], GameCanvas.directionsA[0], GameCanvas.directionsA[1]);
			GameCanvas.graphics.drawLine(GameCanvas.colorPalette2[0], GameCanvas.colorPalette2[1], GameCanvas.soundLengths[0], GameCanvas.soundLengths[1]);
			GameCanvas.graphics.drawLine(GameCanvas.directionsB[0], GameCanvas.directionsB[1], GameCanvas.directionsA[0], GameCanvas.directionsA[1]);
			GameCanvas.graphics.drawLine(GameCanvas.directionsB[0], GameCanvas.directionsB[1], GameCanvas.soundLengths[0], GameCanvas.soundLengths[1]);
			return;
		}
		GameCanvas.graphics.fillTriangle(GameCanvas.colorPalette2[0], GameCanvas.colorPalette2[1], GameCanvas.directionsA[0], GameCanvas.directionsA[1], GameCanvas.soundLengths[0], GameCanvas.soundLengths[1]);
		GameCanvas.graphics.fillTriangle(GameCanvas.directionsA[0], GameCanvas.directionsA[1], GameCanvas.directionsB[0], GameCanvas.directionsB[1], GameCanvas.soundLengths[0], GameCanvas.soundLengths[1]);
	}

	public static void predictBall() {
		trackCar.computeTrajectory();
		if (trackCar.vz > 0) {
			int vy;
			if ((vy = trackCar.vy) > 0
					&& (int) ((long) vy * vy / (-(trackCar.accelY + trackCar.liftY - 10000) << 1) + trackCar.posY) >= 3000) {
				trackCar.setTarget(trackCar.trajectory[4][0], trackCar.trajectory[4][1], 2);
			} else {
				trackCar.setTarget(trackCar.trajectory[4][0], trackCar.trajectory[4][1], 1);
			}
		} else
			trackCar.setTarget(-118850, -118850, 1);
		int speed;
		if ((speed = Entity.magnitude((long) trackCar.vx, (long) trackCar.vy, (long) trackCar.vz, 12)) >= 20000) {
			trackCar.speedLevel = 2;
			return;
		}
		if (speed >= 12000) {
			trackCar.speedLevel = 1;
			return;
		}
		trackCar.speedLevel = 0;
	}

	protected static void loadCourt(int selectedMap, int nextMap) {
		GameCanvas.loadResources("/d3", true);
		byte[] data = GameCanvas.readResource(0, (byte[]) null);
		GameCanvas.closeResources();
		Sprite la;
		(la = new Sprite()).load(data, 0);
		la.setPalette(selectedMap);
		Sprite.setLoadFlags(4096);
		la.buildCache(1);
		if (screenBuffer == null) {
			screenBuffer = Image.createImage(258, 239);
			if (mode == 15 && !sidePending)
				topStrip = Image.createImage(258, 25);
		}
		la.draw(screenBuffer.getGraphics(), selectedMap, 0, 0, 0, 0, 0);
		if (topStrip != null)
			la.draw(topStrip.getGraphics(), selectedMap, 0, 25, 0, 0, 0);
		int nextTrack = 0;
		if (nextMap == 1)
			nextTrack = 4;
		else if (nextMap == 2)
			nextTrack = 5;
		else if (nextMap == 3)
			nextTrack = 6;
		if (mode == 15) {
			la.draw(screenBuffer.getGraphics(), 3, 0, 0, 0, 0, 0);
			if (topStrip != null)
				la.draw(topStrip.getGraphics(), 3, 0, 25, 0, 0, 0);
		}
		la.draw(screenBuffer.getGraphics(), nextTrack, 0, 0, 0, 0, 0);
		if (nextMap != 3 && GameCanvas.menuLocks[4] == 1) {
			int NA2;
			if (nextMap == 1)
				NA2 = 7;
			else
				NA2 = 8;
			la.draw(screenBuffer.getGraphics(), NA2, 0, 0, 0, 0, 0);
		}
		la.release(true);
		int kk = selectedMap * 3;
		levelSpeedC = levelData[kk];
		levelSpeedA = levelData[kk + 1];
		levelSpeedB = levelData[kk + 2];
	}

	protected static void releaseResources() {
		buttonImages = null;
		trackCar = null;
		playerCar = null;
		opponentCar = null;
		playerCar = null;
		btnLeftPanel = null;
		btnRightPanel = null;
		btnRightAlt = null;
		btnLeftAlt = null;
		roadSprites = null;
		iconSheet = null;
		introSprite = null;
		cars = null;
		screenBuffer = null;
		cars = null;
		carList = null;
		partnerCar = null;
		opponentPartner = null;
		pickedPlayer = null;
		pickedOpponent = null;
		activeCar = null;
		savedCar = null;
		turnSprite = null;
		markerSpritesB = null;
		buttonSheet = null;
		speedGaugeSprite = null;
		lowerHudSprite = null;
		gearSheet = null;
		statusSprite = null;
		hintButton = null;
		turnButton = null;
		buttons = null;
		mainButtonAlt = null;
		hintText = null;
		hintType = null;
		menuGfxBuf1 = null;
		menuLabelBuf1 = null;
		topStrip = null;
		gearButtons = null;
		playerGauge = null;
		opponentGauge = null;
		menuLabel = null;
		activeCarB = null;
	}

	public static void projectToScreen(int[] ai, int x, int y, int z) {
		project(ai, x, y, z);
		mapToScreen(ai);
		ai[0] -= scrollX;
		ai[1] -= scrollY;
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

	private static void autoScrollStep() {
		if (scrollYStep != 0)
			scrollYStep = 0;
		scrollXStep = 0;
		Player car;
		if ((car = focusedPlayer()).vx != 0 || car.vy != 0 || car.vz != 0)
			trackPlayer(car);
		int i = scrollAnchorX;
		if (trackCar != null && (trackCar.vx != 0 || trackCar.vy != 0 || trackCar.vz != 0))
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

	protected static void updateScroll() {
		if (GameCanvas.frameTick % 1 == 0) {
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
		}
		if (autoScroll)
			autoScrollStep();
	}

	protected static void setScroll(int i, int j) {
		if (i < 0)
			scrollX = 82 + i;
		else
			scrollX = i;
		if (j < 0)
			scrollY = 45 + j;
		else
			scrollY = j;
		scrollXStep = 0;
		scrollYStep = 0;
		autoScroll = false;
	}

	protected static void initView() {
		baseScrollX = 41;
		if (baseScrollX < 0)
			baseScrollX = 0;
		baseScrollY = 30;
		if (baseScrollY < 0)
			baseScrollY = 0;
		scrollAnchorX = baseScrollX;
		scrollTargetX = baseScrollX;
		project(ptF, 3660, 0, 30185);
		mapMinX = ptF[0];
		mapMinY = ptF[1];
		project(ptF, 14510, 0, 30185);
		mapMaxX = ptF[0];
	}

	public static void mapToScreen(int[] point) {
		int i = mapMaxX - mapMinX;
		point[0] = 34 + (point[0] - mapMinX) * 189 / i;
		point[1] = 219 + (point[1] - mapMinY) * 189 / i;
	}

	public static void applyScroll(int[] point) {
		point[0] -= scrollX;
		point[1] -= scrollY;
	}

	protected static void focusOn(Player car) {
		project(ptA, car.posX, car.posY, car.posZ);
		mapToScreen(ptA);
		if (ptA[0] <= 54)
			scrollTargetX = baseScrollX + ptA[0] - 54;
		else if (ptA[0] >= 203)
			scrollTargetX = baseScrollX + ptA[0] - 203;
		else
			scrollTargetX = baseScrollX;
		if (car == playerCar && scrollYStep == 0)
			scrollYStep = (car.vz > 0 ? 1 : car.vz == 0 ? 0 : -1) * 1;
	}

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

	protected static void handlePlayerInput() {
		switch (playerCar.controlMode) {
		case 1:
			playerCar.steer(joystickDirection(), false);
			if ((GameCanvas.keysHeld & 0x4020) != 0) {
				GameCanvas.resetInput();
				playerCar.startServe();
				return;
			}
			break;
		case 2: {
			if (hintButton.done) {
				playerCar.setPower(1);
				playerCar.steer(0, true);
				return;
			}
			int i;
			if ((i = pressedDigit()) > 0) {
				playerCar.setAim(i);
				playerCar.hitServe();
				return;
			}
			break;
		}
		case 3:
			if ((GameCanvas.keysHeld & 0x3fe) == 0)
				playerCar.endServeAim();
			break;
		default:
			break;
		}
	}

	public static Player focusedPlayer() {
		Player car = playerCar;
		if (36 != GameCanvas.gameMode2) {
			if (activeSide == opponentCar.homeSide)
				car = opponentCar;
			if (twoPlayer && !car.takesBall)
				car = getTeammate(car);
		}
		return car;
	}
}
