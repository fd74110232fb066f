import javax.microedition.lcdui.Graphics;

/*
 * The training mode: five drills of five levels, played by the human player alone on GameScreen's
 * court in mode 16 (canvas loading target and state 36). A run is a series of balls. Each ball has
 * a target digit on the far half's 3x3 grid; the player strikes it with a digit key while a timing
 * meter runs, and the ball scores by how near its first bounce lands to the target's centre.
 * Per drill the class keeps the highest unlocked level (unlockedLevels) and, outside the career, the
 * five best scores (highScores); saveOrLoadRecord stores both in record 7 + drill, and the career
 * keeps unlockedLevels in record 2 instead. The drills' numbers are GameData tables: trainingDrills has a
 * row per drill {player z, target digits (bit d - 1), shot level, balls}, and per level trainingBallFrames
 * gives the frames to play a ball, trainingMeterSteps the meter step and trainingTargetRadii the scoring radius.
 */
public class RandomSource extends GameScreen {
	/**
	 * Highest unlocked level of each drill.
	 */
	static byte[] unlockedLevels = new byte[5];
	/**
	 * The current drill's five best scores, best first; record 7 + drill stores them divided by
	 * 10, so a run's score is always a multiple of 10.
	 */
	static int[] highScores = new int[5];
	static int drillIndex;
	/**
	 * The level list disables the levels strictly between these two.
	 */
	static byte rangeStart;
	static byte rangeEnd;
	/**
	 * The level the career plays in the picked drill: the highest one its flag unlocks.
	 */
	static int careerLevel;
	private static int level;
	/**
	 * Target digit of each ball of the run, and the ball being played.
	 */
	static byte[] ballTargets;
	static int ball;
	static int score;
	private static int points;
	private static int rank;
	private static boolean unlocked;
	private static int timeLeft;
	/**
	 * Timing meter in 16ths of a Player.shotCurve step, running up and down.
	 */
	static int meter;
	private static int meterStep;
	private static int pausedState;

	public RandomSource() {
		mode = 16;
	}

	/**
	 * Picks drill id. Outside the career its record gives the unlocked level and the best scores
	 * (none yet without a record); the career's flags come with record 2.
	 */
	static void selectDrill(byte id) {
		drillIndex = id;
		if (!GameCanvas.careerMode) {
			unlockedLevels[id] = 0;
			for (int i = 0; i < 5; i++)
				highScores[i] = 0;
			if (GameCanvas.hasRecord(7 + id))
				GameCanvas.saveOrLoadRecord(false, 7 + id);
		}
		rangeStart = unlockedLevels[id];
		rangeEnd = 5;
		careerLevel = unlockedLevels[id];
	}

	static void setLevel(byte b) {
		loadLevel(b);
	}

	/**
	 * Sets the level and draws the run's targets from the drill's digits.
	 */
	static void loadLevel(int row) {
		level = row;
		int digits = GameData.trainingDrills[drillIndex][1];
		ballTargets = new byte[GameData.trainingDrills[drillIndex][3]];
		for (int i = 0; i < ballTargets.length; i++) {
			int d;
			do
				d = GameCanvas.randomInt(1, 9);
			while ((digits & 1 << d - 1) == 0);
			ballTargets[i] = (byte) d;
		}
	}

	/**
	 * Loader of target 36: progress in percent, -1 once the drill is ready.
	 */
	static int loadDrillStep() {
		int id = GameCanvas.careerMode ? 10 : GameCanvas.playerId;
		switch (GameCanvas.loadStep) {
		case 1:
			init();
			doublesMatch = false;
			courtIndex = 0;
			Sprite.setBufferSizes(new int[]{64, 6});
			GameCanvas.loadResources("/d1", true);
			GameCanvas.loadStringTable(2, GameCanvas.readResource(1, null), GameCanvas.readResource(2, null));
			GameCanvas.loadStringTable(3, GameCanvas.readResource(3, null), GameCanvas.readResource(4, null));
			GameCanvas.closeResources();
			break;
		case 3:
			homeSprites[0] = GameCanvas.loadSprite("/s1", true, 7, true);
			break;
		case 5:
			homeSprites[1] = GameCanvas.loadSprite("/s2", true, 0, true);
			break;
		case 7:
			homeSprites[2] = GameCanvas.loadSprite("/s5", true, 0, true);
			for (int i = 0; i < 3; i++)
				homeSprites[i].setPaletteColors(paletteFor(id, courtIndex), 0, null);
			GameCanvas.paletteSprite = null;
			break;
		case 9:
			ballSprite = GameCanvas.loadSprite("/s0", true, 2, true);
			break;
		case 11:
			loadCourt(courtIndex, 1);
			Sprite.setScratchSize(1536);
			break;
		case 13:
			userPlayer = addPlayer(GameCanvas.randomSource, true, true, 0, id, -1, -1);
			if (GameCanvas.careerMode)
				userPlayer.setStats(GameCanvas.careerStats);
			gameBall = new Entity(GameCanvas.randomSource, 6);
			break;
		default:
			GameCanvas.collectGarbage();
			break;
		}
		if (GameCanvas.loadStep >= 13) {
			for (int i = 0; i < 3; i++)
				homeSprites[i].buildCache(0);
			ballSprite.buildCache(0);
			userPlayer.setX(9085);
			userPlayer.setZ(GameData.trainingDrills[drillIndex][0]);
			userPlayer.resetPose();
			resetScroll();
			ball = -1;
			score = 0;
			unlocked = false;
			state = 1;
			return -1;
		}
		if (GameCanvas.needsRedraw)
			GameCanvas.drawBackdropText(GameCanvas.getString(0, 20), -1, -1);
		return ++GameCanvas.loadStep * 100 / 14;
	}

	/**
	 * Leaves the run: drops the drill's texts (string table 3), which GameScreen.release does not
	 * know. Runs when a run ends and when the pause menu quits one.
	 */
	static void leaveRun() {
		GameCanvas.releaseStrings(3);
		ballTargets = null;
	}

	/**
	 * One frame of the drill: state 1 shows the best scores, 2 waits for the shot, 5 follows the
	 * ball, 7 shows the result, 10 is GameScreen's pause menu. Returns -1, or the canvas state to
	 * go to: 34 after a run, or what the pause menu returns.
	 */
	public int update() {
		int result = -1;
		switch (state) {
		case 1:
			if ((GameCanvas.keyState & 0x14020) != 0)
				nextBall();
			break;
		case 2:
			updateScroll();
			meter += meterStep;
			int span = 16 * (Player.shotCurve.length - 1);
			if (meter <= 0 || meter >= span) {
				meter = meter <= 0 ? 0 : span;
				meterStep = -meterStep;
			}
			int digit = newlyPressedDigit();
			if (digit > 0)
				shoot(digit);
			else if (--timeLeft == 0)
				nextBall();
			break;
		case 5:
			updateScroll();
			if (gameBall.bounces < 2) {
				gameBall.update();
			} else {
				gameBall.halt();
				userPlayer.aimOverride = -1;
				nextBall();
			}
			break;
		case 7:
			if ((GameCanvas.keyState & 0x14020) != 0) {
				leaveRun();
				return 34;
			}
			break;
		default:
			break;
		}
		if (state != 10 || !isLoadingFromPause())
			draw();
		if (state == 10)
			result = updatePauseMenu();
		else
			GameCanvas.drawSoftkeys(-1, state == 1 || state == 7 ? 3 : 31, false);
		GameCanvas.endFrame();
		if ((state == 2 || state == 5) && (GameCanvas.consumeInterrupt() || (GameCanvas.keyState & 0x10000) != 0)) {
			pausedState = state;
			state = 10;
			GameCanvas.gamePaused = true;
			openPauseMenu();
		}
		return result;
	}

	protected void resumeFromPause() {
		GameCanvas.clearArrows();
		GameCanvas.gamePaused = false;
		state = pausedState;
		GameCanvas.resetInput();
		GameCanvas.clearGridMenu();
	}

	/**
	 * The first bounce scores the ball: 100 at the target's centre down to 0 at the level's
	 * radius, in steps of 10, and only on the far half.
	 */
	public void onBallBounce(Entity bouncedBall, int x, int y, int z) {
		if (bouncedBall.bounces == 1) {
			int target = ballTargets[ball] - 1;
			int radius = GameData.trainingTargetRadii[level];
			int d = Entity.magnitude(x - 6345 - 2742 * (target % 3), 0L, z - 7635 - 4266 * (target / 3), 12);
			points = 0;
			if (z < 18300 && d < radius)
				points = 10 * (10 * (radius - d) / radius);
			score += points;
		}
	}

	private static void shoot(int digit) {
		userPlayer.setAim(digit);
		gameBall.posX = userPlayer.posX;
		gameBall.posY = 1000;
		gameBall.posZ = userPlayer.posZ;
		userPlayer.shotCurrent = (meter + 8) / 16;
		userPlayer.shotLevel = GameData.trainingDrills[drillIndex][2];
		userPlayer.strikePreset(gameBall);
		gameBall.launch();
		gameBall.updateIdle();
		points = 0;
		state = 5;
	}

	private static void nextBall() {
		if (++ball == ballTargets.length) {
			endRun();
			return;
		}
		timeLeft = GameData.trainingBallFrames[level];
		meter = 0;
		meterStep = GameData.trainingMeterSteps[level];
		state = 2;
	}

	/**
	 * Finishing a run unlocks the next level; outside the career the score joins the five best
	 * when it beats one of them, and the drill's record is saved.
	 */
	private static void endRun() {
		state = 7;
		if (level == unlockedLevels[drillIndex] && level < 4) {
			unlockedLevels[drillIndex]++;
			unlocked = true;
		}
		rangeStart = unlockedLevels[drillIndex];
		if (GameCanvas.careerMode) {
			GameCanvas.saveOrLoadRecord(true, 2);
			return;
		}
		rank = -1;
		for (int i = 0; i < 5; i++) {
			if (score > highScores[i]) {
				System.arraycopy(highScores, i, highScores, i + 1, 4 - i);
				highScores[i] = score;
				rank = i;
				break;
			}
		}
		GameCanvas.saveOrLoadRecord(true, 7 + drillIndex);
	}

	private static void draw() {
		Graphics g = GameCanvas.graphics;
		// the pause menu is drawn over the frozen drill
		int shown = state == 10 ? pausedState : state;
		g.drawImage(screenBuffer, -scrollX, -scrollY, 0);
		if (shown == 2 || shown == 5) {
			drawTargetGrid(ballTargets[ball], shown == 2, 16711680);
			// the ball flies away from the player, so it is drawn first once it is deeper
			boolean behind = shown == 5 && gameBall.posZ < userPlayer.posZ;
			if (behind)
				drawBall();
			userPlayer.tick();
			userPlayer.draw();
			if (shown == 5 && !behind)
				drawBall();
			GameCanvas.fillRect(6052956, 0, 0, 176, 12);
			GameCanvas.smallFont.drawString(g, GameCanvas.getString(3, 0) + " " + (ball + 1) + "/" + ballTargets.length, 3, 2, 20);
			GameCanvas.smallFont.drawString(g, GameCanvas.getString(3, 1) + " " + score, 173, 2, 24);
			if (shown == 5 && gameBall.bounces >= 1)
				GameCanvas.buttonFont.drawString(g, "+" + points, 88, 30, 3);
			if (shown == 2) {
				// the meter's middle is the perfectly timed shot
				int span = 16 * (Player.shotCurve.length - 1);
				GameCanvas.fillRect(6052956, 38, 176, 100, 8);
				GameCanvas.fillRect(1613039, 84, 176, 8, 8);
				GameCanvas.fillRect(16777215, 37 + meter * 100 / span, 174, 3, 12);
			}
			return;
		}
		GameCanvas.fillRect(6052956, 24, 36, 128, 128);
		String title = state == 1 ? GameCanvas.getString(3, 4) + " " + (level + 1) : GameCanvas.getString(3, 1) + " " + score;
		GameCanvas.buttonFont.drawString(g, title, 88, 44, 17);
		if (!GameCanvas.careerMode) {
			GameCanvas.smallFont.drawString(g, GameCanvas.getString(3, 2), 88, 66, 17);
			for (int i = 0; i < 5; i++) {
				GameCanvas.smallFont.setPalette(state == 7 && i == rank ? 1 : 0);
				GameCanvas.smallFont.drawString(g, (i + 1) + ". " + highScores[i], 88, 80 + i * 12, 17);
			}
			GameCanvas.smallFont.setPalette(0);
		}
		if (state == 7 && unlocked)
			GameCanvas.smallFont.drawString(g, GameCanvas.getString(3, 3), 88, 148, 17);
	}

	private static void drawBall() {
		gameBall.drawShadow();
		gameBall.draw();
	}
}
