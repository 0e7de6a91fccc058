/*
 * Animates a twinkling star that appears at a random spot in the top half of the screen. The
 * static init must run first, because it fills the shared screen size, random source and nine
 * frame bitmaps that every constructor and draw call reads. Each frame, update steps the star's
 * frame index on a timer and, after the last frame, moves the star somewhere new. drawStar then
 * paints the current frame at one of three scales.
 */
package com.renriren.fallinlove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

//simple class to model a star
public class Star {

	public static final int SIZE_SMALL = 0;
	public static final int SIZE_MEDIUM = 1;
	public static final int SIZE_BIG = 2;
	
	public static final int SPEED_SLOW = 0;
	public static final int SPEED_MEDIUM = 1;
	public static final int SPEED_FAST = 2;
	
	private int x, y;
	private int size;
	private int speed;
	
	/**
	 * Milliseconds between frame steps, picked from speed; state is the frame index, 0 to 8, into
	 * bmp.
	 */
	private int timeInterval;
	private int state;
	/**
	 * Static, so every star shares the screen size given to init.
	 */
	private static int screenWidth, screenHeight;
	private long lastUpdated;
	
	private static Random random;
	private static Bitmap [] bmp;
	/**
	 * Call this before creating any Star; the constructor uses random, screenWidth and
	 * screenHeight, and nextInt throws if either screen bound is not positive.
	 */
	public static void init(Context context, int sWidth, int sHeight){
		screenWidth = sWidth; screenHeight = sHeight;
		random  = new Random();
		
		bmp = new Bitmap[9];
		bmp[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.s1);
		bmp[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.s2);
		bmp[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.s3);
		bmp[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.s4);
		bmp[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.s5);
		bmp[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.s6);
		bmp[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.s7);
		bmp[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.s8);
		bmp[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.s9);
		
		
	}
	
	public Star(){
		state = 0;
		size  = random.nextInt(3);
		speed = random.nextInt(3);
		
		lastUpdated = System.currentTimeMillis();
		
		x= random.nextInt(screenWidth);
		// Keeps y in [0, screenHeight/2), so a screen 800 high gives y from 0 to 399.
		y= random.nextInt(screenHeight/2); 
		//limiting the range for the y value to 1/2 the screen height
		
		if(speed == SPEED_FAST)
			timeInterval = 100;
		else if(speed == SPEED_MEDIUM)
			timeInterval = 500;
		else if(speed == SPEED_SLOW)
			timeInterval = 1000;
		
				
	}
	
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	/**
	 * Steps only after more than timeInterval ms have passed. After frame 8, state reaches 9 and
	 * wraps to 0, so bmp is never indexed out of range.
	 */
	public void update(){
		if(lastUpdated + timeInterval < System.currentTimeMillis() ){
			state ++;
			lastUpdated = System.currentTimeMillis();
			
			if(state == 9){
				state = 0;
				this.changePosn();
			}
		}		
	}
	
	/**
	 * The intervals here are 100, 200 or 300 ms, not the constructor's 100, 500 or 1000, so a slow
	 * star steps every 300 ms after its first cycle.
	 */
	private void changePosn(){
		size  = random.nextInt(3);
		speed = random.nextInt(3);
		
		x = random.nextInt(screenWidth);
		y = random.nextInt(screenHeight/2); 
		//limiting the range for the y value to 1/2 the screen height
		
		if(speed == SPEED_FAST)
			timeInterval = 100;
		else if(speed == SPEED_MEDIUM)
			timeInterval = 200;
		else if(speed == SPEED_SLOW)
			timeInterval = 300;
	}
	
	public void drawStar(Canvas canvas){
		if(size == SIZE_BIG ){
			canvas.drawBitmap(bmp[state], x, y, null);
		}
		else if(size == SIZE_MEDIUM){
			// The rectangle is sized from bmp[5], whatever the current frame is; a 40x40 bitmap
			// gives a 30x30 target.
			Rect imgHolder = new Rect(x, y, (int)(x + 0.75*bmp[5].getWidth()), (int) (y + 0.75*bmp[5].getHeight()));
			canvas.drawBitmap(bmp[state], null, imgHolder, null);
		}
		else if(size == SIZE_SMALL){
			Rect imgHolder = new Rect(x, y, (int)(x + 0.5*bmp[5].getWidth()), (int) (y + 0.5*bmp[5].getHeight()));
			canvas.drawBitmap(bmp[state], null, imgHolder, null);
		}
		
		
	}
	
}
