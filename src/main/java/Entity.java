/**
 * Something that moves on the court in millimetres (x across, y up, z along; net at z 18300): the
 * ball (kind 6), a ball kid (kind 8), and the base of Player. The ball flies under gravity with
 * spin and lift, bounces on the court surface GameScreen loaded and reports every bounce to it.
 */
public class Entity {
	// one update is one frame of 80 ms (the canvas runs the match at 12.5 frames a second)
	static final int DT = 80;
	static final int NONE = -118850;

	// kind: 6 ball, 8 ball kid, 0 player; GameCanvas's object pool tells balls apart by it
	int entityKind;
	GameScreen screen;
	int posX, posY, posZ, prevY, prevZ;
	int vx, vy, vz;
	// extra vertical accelerations of the flight (mm/s²): topspin pulls down, backspin lifts
	int accelY, liftY;
	int bounces;
	// {x, z} rows: 0 start, 1 first bounce, 2 net crossing, 3 second bounce, 4 where to play it
	int[][] trajectory = new int[5][2];
	int[] screenPos = new int[2];
	int speedLevel, hitSpeed;
	// 0 still, 1 struck, 2 bounced, 3 in the human's hitting window
	int phase;
	// kind of the pending receiving point (1 low, 2 high ball), -1 none
	int targetKind = -1;
	private int targetX, targetZ, homeX, bounceX, bounceZ;
	// the last five positions, x y z each, newest first
	private final int[] trail = new int[15];

	private static Entity ghost;
	private static final int[] pt = new int[2];

	Entity(GameScreen screen, int kind) {
		this.screen = screen;
		entityKind = kind;
	}

	static int magnitude(long x, long y, long z, int bits) {
		return GameCanvas.sqrtFixed(x * x + y * y + z * z, bits);
	}

	// the shared scratch ball, set to b's flight with no bounce yet; used for predictions
	static Entity predict(Entity b) {
		if (ghost == null)
			ghost = new Entity(null, 6);
		Entity g = ghost;
		g.posX = b.posX;
		g.posY = b.posY;
		g.posZ = b.posZ;
		g.vx = b.vx;
		g.vy = b.vy;
		g.vz = b.vz;
		g.accelY = b.accelY;
		g.liftY = b.liftY;
		g.bounces = 0;
		return g;
	}

	// pos {x, y, z}; vel {vx, vy, vz} and acc {accelY, liftY}, null for none
	void setPosition(int[] pos, int[] vel, int[] acc) {
		posX = homeX = pos[0];
		posY = prevY = pos[1];
		posZ = prevZ = pos[2];
		vx = vy = vz = 0;
		if (vel != null) {
			vx = vel[0];
			vy = vel[1];
			vz = vel[2];
		}
		accelY = liftY = 0;
		if (acc != null) {
			accelY = acc[0];
			liftY = acc[1];
		}
	}

	void setX(int value) {
		posX = value;
	}

	void setZ(int value) {
		posZ = prevZ = value;
	}

	// a new shot: bounces count from here, and the trail starts here
	void resetBounces() {
		bounces = 0;
		for (int i = 0; i < 15; i += 3) {
			trail[i] = posX;
			trail[i + 1] = posY;
			trail[i + 2] = posZ;
		}
	}

	void update() {
		if (entityKind == 8) {
			// a ball kid runs to the ball while it is in play, then back to its place
			int goal = GameCanvas.indexOf(GameScreen.entities, GameScreen.gameBall, 0) >= 0 ? GameScreen.gameBall.posX : homeX;
			int d = goal - posX;
			if (Math.abs(d) <= 3500 * DT / 1000 || goal != homeX && Math.abs(d) < 1000) {
				vx = 0;
				if (goal == homeX)
					posX = homeX;
			} else {
				vx = d > 0 ? 3500 : -3500;
				posX += vx * DT / 1000;
			}
		} else {
			fly(true);
			if (this == GameScreen.gameBall)
				GameScreen.checkNet();
			System.arraycopy(trail, 0, trail, 3, 12);
			trail[0] = posX;
			trail[1] = posY;
			trail[2] = posZ;
		}
		updateIdle();
	}

	void updateIdle() {
		GameScreen.projectToScreen(screenPos, posX, posY, posZ);
	}

	// one frame of flight; a live ball reports its bounces to GameScreen
	void fly(boolean live) {
		prevY = posY;
		prevZ = posZ;
		if (posY <= 0 && vy == 0) {
			// rolling
			posX += vx * DT / 1000;
			posZ += vz * DT / 1000;
			vx = vx * GameScreen.surfaceRoll / 100;
			vz = vz * GameScreen.surfaceRoll / 100;
			if (Math.abs(vx) + Math.abs(vz) < 300)
				vx = vz = 0;
			return;
		}
		int ay = accelY + liftY - 10000;
		int y = posY + (int) ((long) vy * DT / 1000 + (long) ay * DT * DT / 2000000);
		if (y > 0) {
			posX += vx * DT / 1000;
			posY = y;
			posZ += vz * DT / 1000;
			vy += ay * DT / 1000;
			return;
		}
		// time of contact t (ms) from posY + vy·t + ay·t²/2 = 0
		int t = (int) ((vy + GameCanvas.sqrtFixed((long) vy * vy - 2L * ay * posY, 30)) * 1000L / -ay);
		if (t > DT)
			t = DT;
		posX += vx * t / 1000;
		posZ += vz * t / 1000;
		posY = 0;
		int down = vy + ay * t / 1000;
		bounces++;
		if (phase != 0)
			phase = 2;
		bounceX = posX;
		bounceZ = posZ;
		if (live)
			screen.onBallBounce(this, posX, 0, posZ);
		// the surface takes pace and height; topspin keeps more pace, backspin bounces lower
		int keep = Math.min(100, GameScreen.surfacePace - accelY / 200);
		vx = vx * keep / 100;
		vz = vz * keep / 100;
		vy = -down * (GameScreen.surfaceBounce - liftY / 100) / 100;
		accelY = liftY = 0;
		// a ball that has bounced once always hops again, so a second bounce is reported
		if (vy < 1000)
			vy = bounces < 2 ? 1000 : 0;
		int r = DT - t;
		posX += vx * r / 1000;
		posZ += vz * r / 1000;
		if (vy > 0) {
			posY = Math.max(0, vy * r / 1000 - 5000 * r * r / 1000000);
			vy -= 10000 * r / 1000;
		}
	}

	// fills trajectory from a prediction of the flight; the ball itself is left alone
	void computeTrajectory() {
		for (int i = 0; i < 5; i++)
			trajectory[i][0] = trajectory[i][1] = NONE;
		trajectory[0][0] = posX;
		trajectory[0][1] = posZ;
		if (vz != 0) {
			trajectory[2][0] = xAtZ(18300);
			trajectory[2][1] = 18300;
		}
		Entity g = predict(this);
		for (int f = 0; f < 100 && g.bounces < 2; f++) {
			int seen = g.bounces;
			g.fly(false);
			if (g.bounces > seen) {
				int row = g.bounces == 1 ? 1 : 3;
				trajectory[row][0] = g.bounceX;
				trajectory[row][1] = g.bounceZ;
			}
			// after the bounce: the top of a low bounce, or where a high one falls to 1000 mm
			if (g.bounces == 1 && g.vy <= 0 && trajectory[4][1] == NONE && g.posY <= 1000) {
				trajectory[4][0] = g.posX;
				trajectory[4][1] = g.posZ;
			}
		}
		if (trajectory[4][1] == NONE) {
			trajectory[4][0] = g.posX;
			trajectory[4][1] = g.posZ;
		}
	}

	// x where the ground track crosses depth z (bounces keep the direction)
	int xAtZ(int z) {
		if (vz == 0)
			return posX;
		return posX + (int) ((long) vx * (z - posZ) / vz);
	}

	void setTarget(int tx, int tz, int kind) {
		targetX = tx;
		targetZ = tz;
		targetKind = tx == NONE ? -1 : kind;
	}

	// starts a ball that Player.strikePreset has set up
	void launch() {
		bounces = 0;
		phase = 1;
		computeTrajectory();
		setTarget(trajectory[1][0], trajectory[1][1], 1);
	}

	void halt() {
		vx = vy = vz = 0;
		accelY = liftY = 0;
		phase = 0;
		targetKind = -1;
	}

	// the ball sprite is ballSprite's animation 0: steps 0-7 spin, 8 shadow, 9-12 trail, 16-17 markers
	void draw() {
		GameScreen.ballSprite.drawFrame(GameCanvas.graphics, 0, GameCanvas.frameTick & 7, screenPos[0], screenPos[1]);
	}

	void drawShadow() {
		GameScreen.projectToScreen(pt, posX, 0, posZ);
		GameScreen.ballSprite.drawFrame(GameCanvas.graphics, 0, 8, pt[0], pt[1]);
	}

	// faster balls leave a longer trail
	void drawTrail() {
		for (int i = 2 * speedLevel; i > 0; i--) {
			GameScreen.projectToScreen(pt, trail[3 * i], trail[3 * i + 1], trail[3 * i + 2]);
			GameScreen.ballSprite.drawFrame(GameCanvas.graphics, 0, 8 + i, pt[0], pt[1]);
		}
	}

	// which 0: where the human should play the match ball; 1: where a demo shot lands
	void drawMarker(int which) {
		if (targetKind != -1 && (which == 1 || GameScreen.state == 5 && GameScreen.rallyEndFlags == 0)) {
			GameScreen.projectToScreen(pt, targetX, 0, targetZ);
			GameScreen.ballSprite.drawFrame(GameCanvas.graphics, 0, 16 + which, pt[0], pt[1]);
		}
	}
}
