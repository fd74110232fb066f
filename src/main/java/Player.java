/**
 * The game's tennis player (not MMAPI's): an Entity that serves, runs and strikes the ball, by keys
 * (controller 1) or by its own computer play. GameScreen runs the match and calls it; the player
 * gives the ball back through GameScreen's onBallServed, onPlayerStrike and onStrikeTrajectory.
 */
public class Player extends Entity {
	// running speed in mm/s by speed stat 1..5
	static int[] runSpeeds = GameData.runSpeedTable;
	// shot quality in percent by swing timing step; the middle step is a perfect swing
	static int[] shotCurve = GameData.shotCurveTable;
	// steps of the directions 1..8 of GameScreen.joystickDirection (up is towards the far side)
	private static final int[] DIRS = {0, 0, 0, -1, 0, 1, 1, 0, -1, 0, 1, -1, -1, 1, -1, -1, 1, 1};
	private static final int[] plan = new int[4];

	boolean homeSide, serveRight, takesBall, illegalHit;
	int controller, characterId, namePrefix, nameSuffix, radius, interceptX;
	// 0 drive, 1 smash, 2 volley, 3 lob, 4 serve: the rows of GameData.shotProfiles
	int shotType, lastShotKind;
	// aim digits 1..9 on a 3x3 grid over the other half, 1-3 deep; aimOverride is the one keyed in
	int aim, aimOverride = -1;
	// direction 1..8 to run for the ball, 0 when there
	int targetZone;
	// 1 serve set-up, 2 toss, 3 serve key held, 4 auto-run, 5 free running, 6 ball coming, 0 computer
	int controlMode;
	// keys, with controlMode 6: 0 running, 1 hitting window, 2 swinging; computer: 1 going for the ball
	int moveState;
	// swing timing (shotCurve steps: last, perfect, chosen) and power level 0..4
	int shotLast, shotMid, shotCurrent, shotLevel;
	Animation anim;
	int[] targetScreenPos = new int[2];

	// palette of the team sheets: 0 main player, 1 doubles mate
	private final int slot;
	// stats: serve, forehand, backhand, volley, speed; skills: timing, accuracy, reach (all 1..5)
	private int[] stats = {3, 3, 3, 3, 3};
	private int[] skills = {3, 3, 3, 3, 3};
	private int goalX, goalZ, planX, planZ;
	private boolean planVolley;
	// frames: before serving, of the toss, of holding the serve key, before running
	private int timer;
	private int power;
	private int action, actionDelay;
	// digit keys already held when the hitting window opened; they do not aim
	private int keysBefore;

	Player(GameScreen screen, boolean human, boolean home, int slot) {
		super(screen, 0);
		controller = human ? 1 : 0;
		homeSide = home;
		this.slot = slot;
		anim = new Animation(null, 0, 0);
		shotLast = shotCurve.length - 1;
		shotMid = shotLast / 2;
	}

	void setStats(int[] values) {
		stats = values;
	}

	void setSkills(int[] values) {
		skills = values;
	}

	// namePrefix/nameSuffix are the name parts of a generated opponent, -1 for a named player
	String getName() {
		return GameCanvas.getSlotName(characterId, namePrefix, nameSuffix);
	}

	int getIconFrame() {
		return characterId;
	}

	private Sprite sheet(int set) {
		return GameScreen.getTeamSprite(homeSide, set);
	}

	private int[] aiRow() {
		return GameData.aiDifficultySettings[GameCanvas.matchOptions[1]];
	}

	private int reach() {
		return radius * 10 + 700 + (controller == 1 ? (skills[2] - 3) * 150 : aiRow()[3]);
	}

	// distance from the net on this player's side, and back
	private int depth(int z) {
		return homeSide ? z - 18300 : 18300 - z;
	}

	private int atDepth(int d) {
		return homeSide ? 18300 + d : 18300 - d;
	}

	// serve and return spots behind the baseline; slot 1 is the doubles mate nearer the net
	private void moveToSpot(boolean serving, boolean right, int place) {
		int side = homeSide == right ? 1 : -1;
		int x = 9085 + side * (serving ? 800 : 2900);
		int d = serving ? 12185 : 12385;
		if (place == 1) {
			x = 9085 - side * 2300;
			d = serving ? 3500 : 5500;
		}
		setX(x);
		setZ(atDepth(d));
		stopMoving();
	}

	void placeForServe(boolean right, int place) {
		moveToSpot(true, right, place);
		resetPose();
		controlMode = place == 0 ? 1 : controller == 1 ? 5 : 0;
		aim = 2;
		timer = 0;
	}

	void placeForReturn(boolean right, int place) {
		moveToSpot(false, right, place);
		resetPose();
		controlMode = controller == 1 ? 5 : 0;
	}

	void moveToServe(boolean right, int place) {
		moveToSpot(true, right, place);
	}

	void moveToReturn(boolean right, int place) {
		moveToSpot(false, right, place);
	}

	void prepareTutorialServe() {
		placeForServe(serveRight, 0);
	}

	void prepareTutorialReturn() {
		placeForReturn(GameScreen.servingPlayer.serveRight, 0);
	}

	// the toss; over a human server hintAnim plays the toss's timing meter
	void startServe() {
		controlMode = 2;
		timer = 0;
		vx = vz = 0;
		anim.setAnimation(sheet(1), 2, -1);
		if (controller == 1)
			GameScreen.hintAnim.setAnimation(GameScreen.iconSheet, 44, -1);
	}

	void setPower(int level) {
		power = level;
	}

	void setAim(int digit) {
		keysBefore &= GameCanvas.keysHeld;
		if (digit > 0 && (keysBefore & 1 << digit) == 0)
			aimOverride = digit;
	}

	// the aim key is pressed during the toss: its timing is kept, power grows while it is held
	void hitServe() {
		shotCurrent = Math.min(timer, shotLast);
		power = 1;
		timer = 0;
		controlMode = 3;
	}

	void endServeAim() {
		serve();
	}

	// hits the serve into the service box at the aim digit (rows 1-3 near the service line)
	private void serve() {
		Entity b = GameScreen.gameBall;
		int d = aimOverride > 0 ? aimOverride : aim;
		int tx = (serveRight ? 4970 : 9085) + (2 * ((d - 1) % 3) + 1) * 4115 / 6;
		int tz = 12700 + (d - 1) / 3 * 1800;
		if (!homeSide) {
			tx = 18170 - tx;
			tz = 36600 - tz;
		}
		b.posX = posX;
		b.posY = b.prevY = 2600;
		b.setZ(posZ + (homeSide ? -300 : 300));
		shotLevel = power - 1;
		strikeTo(b, tx, tz, 4, shotCurve[shotCurrent], stats[0]);
		shotType = lastShotKind = 4;
		illegalHit = false;
		aimOverride = -1;
		screen.onBallServed();
	}

	// called once the serve is in the air
	void prepareServe() {
		controlMode = controller == 1 ? 3 : 0;
		goalX = 9085 + (posX - 9085) / 2;
		goalZ = posZ;
		timer = 0;
	}

	void steer(int dir, boolean force) {
		if (force) {
			// the toss came down unplayed: a weak serve
			if (controlMode == 2) {
				shotCurrent = shotMid;
				serve();
			}
			return;
		}
		if (controlMode == 3) {
			// no running until the serve's aim key is let go
			if (dir == 0)
				controlMode = 5;
			return;
		}
		int s = runSpeeds[stats[4] - 1];
		if (dir >= 5)
			s = s * 7 / 10;
		vx = DIRS[2 * dir] * s;
		vz = controlMode == 1 ? 0 : DIRS[2 * dir + 1] * s;
	}

	private void runTo(int x, int z) {
		int dx = x - posX;
		int dz = z - posZ;
		int d = magnitude(dx, 0, dz, 30);
		int s = runSpeeds[stats[4] - 1];
		if (d <= s * DT / 1000) {
			vx = dx * 1000 / DT;
			vz = dz * 1000 / DT;
		} else {
			vx = (int) ((long) dx * s / d);
			vz = (int) ((long) dz * s / d);
		}
	}

	void autoMove() {
		runTo(goalX, goalZ);
		if (GameScreen.activeSide != homeSide)
			controlMode = 5;
	}

	// follows the ball frame by frame to the first point at hitting height this player reaches in
	// time: out = {frames needed, x, z, 1 for a volley}; out[0] is 99 when there is none
	private boolean findIntercept(int[] out) {
		Entity g = predict(GameScreen.gameBall);
		int speed = runSpeeds[stats[4] - 1];
		int delay = controller == 1 ? 0 : aiRow()[0];
		boolean volley = GameScreen.shotCount > 1 && depth(posZ) < 7000;
		out[0] = 99;
		out[1] = posX;
		out[2] = posZ;
		for (int f = 1; f <= 60 && g.bounces < 2; f++) {
			g.fly(false);
			if (depth(g.posZ) > 0 && g.posY >= 150 && g.posY <= 2600 && (g.bounces == 1 || volley)) {
				int need = Math.max(0, magnitude(g.posX - posX, 0, g.posZ - posZ, 30) - reach()) * 1000 / speed / DT + delay;
				out[1] = g.posX;
				out[2] = g.posZ;
				out[3] = 1 - g.bounces;
				if (need <= f) {
					out[0] = need;
					return true;
				}
			}
		}
		return false;
	}

	boolean estimateReach(int[] out) {
		return findIntercept(out);
	}

	// a new ball is coming: where to take it (a computer player sets off after its reaction time)
	void planMove() {
		findIntercept(plan);
		planX = plan[1] + (plan[1] > posX ? -500 : 500);
		planZ = plan[2] + (homeSide ? 300 : -300);
		planVolley = plan[3] == 1;
		moveState = 0;
		timer = controller == 1 ? 0 : aiRow()[0];
		if (controller == 1) {
			goalX = planX;
			goalZ = planZ;
			controlMode = GameCanvas.matchOptions[1] == 0 ? 4 : 6;
			aimOverride = -1;
			keysBefore = 0;
			aim = GameScreen.getOpponent(this).posX > 9085 ? 1 : 3;
		}
	}

	// doubles: the striker's mate covers the half its partner left
	void followUp() {
		if (controller != 1) {
			goalX = 9085 - (GameScreen.getTeammate(this).posX - 9085) / 2;
			goalZ = posZ;
			timer = 0;
		}
	}

	// every frame while the ball comes to this side: get there, and strike when it arrives
	void think() {
		Entity b = GameScreen.gameBall;
		int ahead = homeSide ? posZ - b.posZ : b.posZ - posZ;
		int step = Math.abs(b.vz) * DT / 1000 + 1;
		if (controller != 1) {
			if (moveState == 0) {
				moveState = 1;
				goalX = planX;
				goalZ = planZ;
			}
		} else {
			int f = ahead / step;
			// the hitting window; a serve has to bounce first
			if (moveState == 0 && ahead > 0 && f <= shotMid && (b.bounces > 0 || GameScreen.shotCount > 1)) {
				moveState = 1;
				controlMode = 6;
				b.phase = 3;
				aimOverride = -1;
				keysBefore = GameCanvas.keysHeld & 0x3fe;
			} else if (moveState == 1 && aimOverride > 0) {
				// the swing starts now; its timing is how early that is
				moveState = 2;
				shotCurrent = Math.max(0, shotMid - f);
			}
			int bx = b.xAtZ(posZ);
			if (moveState != 0) {
				goalX = bx + (bx > posX ? -500 : 500);
				goalZ = posZ;
				runTo(goalX, goalZ);
			}
			int dx = goalX - posX;
			int dz = goalZ - posZ;
			targetZone = 0;
			for (int i = 8; i > 0; i--)
				if (DIRS[2 * i] == (dx > 300 ? 1 : dx < -300 ? -1 : 0) && DIRS[2 * i + 1] == (dz > 300 ? 1 : dz < -300 ? -1 : 0))
					targetZone = i;
		}
		if (ahead <= step && ahead > -600 && b.posY >= 100 && b.posY <= 2800 && Math.abs(b.xAtZ(posZ) - posX) <= reach()
				&& (b.bounces == 1 || b.bounces == 0 && (controller == 1 ? moveState == 2 : planVolley)))
			strike(b);
	}

	private void strike(Entity b) {
		int type = b.bounces == 0 ? b.posY > 2000 ? 1 : 2 : 0;
		boolean fore = homeSide == b.posX >= posX;
		int stat = type != 0 ? stats[3] : fore ? stats[1] : stats[2];
		shotLevel = stat - 1;
		illegalHit = GameScreen.shotCount == 1 && b.bounces == 0;
		if (controller == 1) {
			shotType = lastShotKind = type;
			strikeAt(b, aimOverride > 0 ? aimOverride : aim, type, shotCurve[moveState == 2 ? shotCurrent : (skills[0] + 1) / 2], stat);
		} else {
			int[] ai = aiRow();
			// away from the opponent, inside the lines by the difficulty's margin
			int w = (GameScreen.doublesMatch ? 10850 : 8230) - 2 * ai[2];
			int tx = (GameScreen.doublesMatch ? 3660 : 4970) + ai[2] + GameCanvas.randomInt(0, w / 3);
			if (GameScreen.getOpponent(this).posX <= 9085)
				tx = 18170 - tx;
			int tz = atDepth(-11885 + ai[2] + GameCanvas.randomInt(0, 3000));
			// a stretched player lobs to win time
			if (type == 0 && Math.abs(b.posX - posX) > reach() * 2 / 3 && GameCanvas.randomInt(0, 2) == 0)
				type = 3;
			shotType = lastShotKind = type;
			// poor shots come more often off weak strokes, fast balls and on easy
			int quality = 100;
			if (GameCanvas.randomInt(0, 99) < ai[1] * (8 - stat) / 5 * (b.hitSpeed >= 20000 ? 2 : 1))
				quality = shotCurve[GameCanvas.randomInt(0, shotLast)];
			strikeTo(b, tx, tz, type, quality, stat);
		}
		anim.setAnimation(sheet(1), type == 1 ? 3 : fore ? 0 : 1, -1);
		moveState = 0;
		keysBefore = 0;
		controlMode = controller == 1 ? 5 : 0;
		// back towards the middle; after a volley or smash stay at the net
		goalX = 9085 + (posX - 9085) / 3;
		goalZ = type == 0 || type == 3 ? atDepth(12185) : posZ;
		timer = 0;
		screen.onPlayerStrike(this);
		screen.onStrikeTrajectory(this);
		b.resetBounces();
	}

	// the tutorial's demo shot: aim, timing and power are already set
	void strikePreset(Entity ball) {
		strikeAt(ball, aimOverride > 0 ? aimOverride : aim, 0, shotCurve[shotCurrent], stats[1]);
	}

	// aim digit d: a 3x3 grid over the other half, 1-3 along its baseline
	private void strikeAt(Entity b, int d, int type, int quality, int stat) {
		int tx = 6345 + 2742 * ((d - 1) % 3);
		int tz = 7635 + 4266 * ((d - 1) / 3);
		if (!homeSide) {
			tx = 18170 - tx;
			tz = 36600 - tz;
		}
		strikeTo(b, tx, tz, type, quality, stat);
	}

	// sends b to land at (tx, tz), slower until the flight clears the net by the shot's margin; a
	// weaker stat scatters the aim, a mistimed swing (quality < 100) sends it wide, long or low
	private void strikeTo(Entity b, int tx, int tz, int type, int quality, int stat) {
		int err = (5 - stat) * 150 - (controller == 1 ? (skills[1] - 3) * 100 : 0);
		if (err > 0) {
			tx += GameCanvas.randomInt(-err, err);
			tz += GameCanvas.randomInt(-err, err);
		}
		int[] shot = GameData.shotProfiles[type];
		int speed = shot[0] * (6 + shotLevel) / 10 * (17 + stat) / 20;
		b.accelY = shot[1];
		b.liftY = shot[2];
		int ay = b.accelY + b.liftY - 10000;
		long dx = tx - b.posX;
		long dz = tz - b.posZ;
		int dist = magnitude(dx, 0, dz, 30);
		int t;
		int vy;
		for (int i = 0;; i++) {
			t = Math.max(1, (int) (dist * 1000L / speed));
			// lands at t: posY + vy·t + ay·t²/2 = 0 (t in ms)
			vy = (int) ((-b.posY * 1000L - (long) ay * t * t / 2000) / t);
			long tn = (18300 - b.posZ) * (long) t / dz;
			if (i == 8 || tn <= 0 || tn >= t || b.posY + vy * tn / 1000 + ay * tn * tn / 2000000 >= 950 + shot[3])
				break;
			speed = speed * 85 / 100;
		}
		int miss = (100 - quality) * 40;
		b.vx = (int) (dx * 1000 / t) + GameCanvas.randomInt(-miss, miss);
		b.vy = vy + GameCanvas.randomInt(-miss, miss);
		b.vz = (int) (dz * 1000 / t);
		b.hitSpeed = magnitude(b.vx, b.vy, b.vz, 30);
		b.phase = 1;
	}

	void update() {
		if (GameScreen.state == 2 && this == GameScreen.servingPlayer) {
			if (controlMode == 1 && controller != 1 && GameScreen.hintText == null && !GameScreen.sidePending && ++timer > 18) {
				startServe();
			} else if (controlMode == 2 && ++timer == shotMid && controller != 1) {
				// a computer server hits at the top of the toss; first serves are riskier
				boolean second = GameScreen.retryCount > 0;
				aim = GameCanvas.randomInt(1, 3) + (second ? 3 : 0);
				power = second ? 3 : 2 + (stats[0] + 1) / 2;
				shotCurrent = GameCanvas.randomInt(0, 99) < (second ? aiRow()[1] / 3 : aiRow()[1] + 10) ? GameCanvas.randomInt(0, shotLast) : shotMid;
				serve();
			} else if (controlMode == 3 && ++timer % 2 == 0 && ++power >= 5) {
				serve();
			}
		} else if (GameScreen.state == 5 && GameScreen.rallyEndFlags == 0 && controller != 1) {
			if (timer > 0)
				timer--;
			else
				runTo(goalX, goalZ);
		}
		if (vx != 0 || vz != 0) {
			posX = Math.max(500, Math.min(17670, posX + vx * DT / 1000));
			posZ = atDepth(Math.max(400, Math.min(15000, depth(posZ + vz * DT / 1000))));
			if (controlMode == 1) {
				// a server stays in its half of the baseline
				int side = homeSide == serveRight ? 1 : -1;
				posX = 9085 + side * Math.max(200, Math.min(4100, side * (posX - 9085)));
			}
		}
		if (actionDelay > 0 && --actionDelay == 0)
			setAction(action, 0);
		// running poses while no stroke or scripted action plays
		if (anim.sprite != sheet(2) && (anim.sprite != sheet(1) || anim.done))
			anim.setAnimation(sheet(0), vx == 0 && vz == 0 ? 0 : Math.abs(vx) < Math.abs(vz) ? 3 : vx < 0 ? 1 : 2, 0);
	}

	void tick() {
		updateIdle();
	}

	void draw() {
		drawAt(screenPos[0], screenPos[1]);
	}

	void drawAt(int x, int y) {
		if (anim.sprite != null)
			anim.sprite.setPalette(slot);
		anim.draw(x, y);
		if (GameScreen.state == 2 && (controlMode == 2 || controlMode == 3)) {
			// the tossed ball, highest at the perfect moment
			int h = controlMode == 2 ? Math.max(0, timer * (2 * shotMid - timer) * 2) : 0;
			GameScreen.ballSprite.drawFrame(GameCanvas.graphics, 0, 0, x + 6, y - 40 - h);
			if (controller == 1)
				GameScreen.hintAnim.draw(x, y - 50);
		}
	}

	// point-end reaction: the scripted animation code, started after delay frames (-1: none)
	void react(int code, int delay) {
		stopMoving();
		if (code >= 0)
			setAction(code, delay);
	}

	// 0 idle; other ids are the team sheet's set-2 animations, played once
	void setAction(int id, int delay) {
		action = id;
		actionDelay = delay;
		if (delay == 0) {
			if (id == 0)
				anim.setAnimation(sheet(0), 0, 0);
			else
				anim.setAnimation(sheet(2), id, -1);
		}
	}

	void resetPose() {
		stopMoving();
		setAction(0, 0);
		moveState = 0;
		aimOverride = -1;
		keysBefore = 0;
	}

	void stopMoving() {
		vx = vz = 0;
		goalX = posX;
		goalZ = posZ;
	}

	// per-match state, at the start and after a change of ends: both before a game's first point, served from the right
	void resetMatchState() {
		serveRight = true;
		controlMode = moveState = 0;
		aimOverride = -1;
		shotType = lastShotKind = 0;
		illegalHit = false;
		timer = power = 0;
	}

	// After the intro the pictures built from the team's reaction sheet are dropped; they are
	// built again if a reaction is drawn.
	void releaseImages() {
		sheet(2).release(false);
	}
}
