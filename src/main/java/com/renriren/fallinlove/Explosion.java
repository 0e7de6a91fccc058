/*
 * Groups a fixed number of Heart objects that all start at one point, advances and draws them
 * together, and reports itself dead once none of them is alive.
 */
package com.renriren.fallinlove;

import android.graphics.Canvas;

// A burst of hearts that start at one touch point and fly off in their own directions.
public class Explosion {

	private Heart[] hearts;
	private int state; // Heart.STATE_ALIVE until every heart is dead, then Heart.STATE_DEAD

	public Explosion(int particleNr, int x, int y) {
		state = Heart.STATE_ALIVE;
		hearts = new Heart[particleNr];
		for (int i = 0; i < hearts.length; i++) {
			hearts[i] = new Heart(x, y);
		}
	}

	public int getState() {
		return state;
	}

	public void update() {
		// Stays true only if no heart is alive after this step, so a burst with zero hearts is
		// marked dead on its first update.
		boolean isDead = true;
		for (Heart heart : hearts) {
			heart.update();
			if (heart.getState() == Heart.STATE_ALIVE) isDead = false;
		}
		if (isDead) state = Heart.STATE_DEAD;
	}

	public void draw(Canvas canvas) {
		for (Heart heart : hearts) {
			if (heart.getState() == Heart.STATE_ALIVE) heart.draw(canvas);
		}
	}
}
