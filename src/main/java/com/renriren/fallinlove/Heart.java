package com.renriren.fallinlove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.util.Random;

public class Heart {

	public static final int DEFAULT_LIFETIME = 8;	// number of frames to be alive
	public static final int STATE_ALIVE = 0;		// particle is alive
	public static final int STATE_DEAD = 1;		// particle is dead
	public static final int MAX_DIMENSION = 5;		// maximum width or height
	public static final int MAX_SPEED = 6;		// maximum speed (per frame)

	public static final int BIG = 0; // Size constants
	public static final int MEDIUM = 1;
	public static final int SMALL = 2;

	public static Random random = new Random();
	private int size=random.nextInt(3);
	private int color;
	private double xv; 	// velocity
	private double yv;

	private float x;
	private float y;
	private int state; // particle is alive or dead
	private float width; // particle width
	private float height; // particle height
	private int age; // particle age (number of frames since it was born)
	private int lifetime; // particle lifetime (number of frames it can live)

	public static Bitmap bitmap;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Must run before any Heart is constructed, because the constructor reads the shared bitmap's
	 * size.
	 */
	public static void init(Context context) {

			bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.heart);

	}

	public Heart(int x, int y) {
		super();
		Log.d("","Size="+size);
		this.x = x;
		this.y = y;
		this.state = STATE_ALIVE;

		// Scale the heart bitmap according to the random size
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				// size was picked at field initialisation, before this body runs. For a
				// 100-pixel-wide bitmap this gives 30, 25 or 15 pixels.
				if (size == BIG) {
					width = width * 0.3f;
					height = height * 0.3f;
				} else if (size == MEDIUM) {
					width = width * 0.25f;
					height = height * 0.25f;
				} else if (size == SMALL) {
					width = width * 0.15f;
					height = height * 0.15f;
				}

		lifetime = DEFAULT_LIFETIME;
		age = 0;
		// Calculate a random direction
		xv = random.nextDouble() * MAX_SPEED * 2 - MAX_SPEED;
		yv = random.nextDouble() * MAX_SPEED * 2 - MAX_SPEED;
		// Slow particle down if its speed exceeds MAX_SPEED
		if (xv*xv+yv*yv > MAX_SPEED*MAX_SPEED) {
			xv *= .7;
			yv *= .7;
		}
	}
	
	public void update() {
		if (state != STATE_DEAD) {
			// Update position
			x += xv;
			y += yv;
			// Update age
			age++;
		}
		// Age stops growing once dead, so with DEFAULT_LIFETIME a heart dies on its 8th update.
		if (age >= lifetime) {
			state = STATE_DEAD;
		}
	}

	public void draw(Canvas c) {
		// The destination rectangle truncates position and size to whole pixels, and drawBitmap
		// stretches the whole bitmap into it.
		Rect dst = new Rect((int)x, (int)y, (int)(x+width), (int) (y+height));
		c.drawBitmap(bitmap, null, dst,null);
	}
	
}
