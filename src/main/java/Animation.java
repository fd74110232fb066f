import javax.microedition.lcdui.Graphics;

/*
 * Plays one animation of a Sprite: each draw that is not paused is one tick, and a step lasts its
 * delay times the sprite's speed in ticks. The mode says what happens after the last step: 0 loops,
 * -1 ends (done, draw returns -1), -2 holds the last step, n > 0 plays n times and then ends.
 * finished is set in both ending and holding once the last step is over.
 */
public class Animation {
	/** The sprite played; null draws nothing. */
	public Sprite sprite;
	public int animId;
	/** Index of the current step. */
	public int frame;
	public int mode;
	/** A countdown kept by the callers; this class does not use it. */
	public int delay;
	public boolean finished;
	public boolean done;
	public boolean paused;
	// Ticks spent in the current step
	private int ticks;

	public Animation(Sprite s, int anim, int mode) {
		setAnimation(s, anim, mode, true);
	}

	/** Starts anim of s, unless it is already playing and not done: then only the mode changes. */
	public void setAnimation(Sprite s, int anim, int mode) {
		setAnimation(s, anim, mode, false);
	}

	/** With restart, starts anim of s from its first step in any case. */
	public void setAnimation(Sprite s, int anim, int mode, boolean restart) {
		this.mode = mode;
		if (restart || s != sprite || anim != animId || done) {
			sprite = s;
			animId = anim;
			rewind();
		}
	}

	/** Changes the mode of the running animation; with restart it goes back to the first step. */
	public void setMode(int mode, boolean restart) {
		this.mode = mode;
		if (restart) {
			rewind();
		}
	}

	private void rewind() {
		frame = 0;
		ticks = 0;
		finished = false;
		done = false;
	}

	/**
	 * Draws the current step on GameCanvas.graphics, then advances unless paused. Returns the step
	 * drawn, or -1 once the animation has ended.
	 */
	public int draw(int x, int y) {
		if (sprite == null) {
			return -1;
		}
		drawTo(GameCanvas.graphics, x, y);
		int drawn = frame;
		if (!paused && !finished) {
			int[] steps = sprite.anims[animId];
			if (++ticks >= steps[2 * frame + 1] * sprite.speed) {
				ticks = 0;
				if (2 * ++frame == steps.length) {
					if (mode == 0 || mode > 1) {
						frame = 0;
						if (mode > 1) {
							mode--;
						}
					} else {
						frame--;
						finished = true;
						done = mode != -2;
					}
				}
			}
		}
		return done ? -1 : drawn;
	}

	/** Draws the current step on g without advancing. */
	public void drawTo(Graphics g, int x, int y) {
		if (sprite != null) {
			sprite.drawFrame(g, animId, frame, x, y);
		}
	}
}
