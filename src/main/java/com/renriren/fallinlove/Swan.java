/*
 * Animates a swan that flaps while it glides right across the screen until it passes the right
 * edge. init must load the fifteen shared frames before any Swan is built, since the constructor
 * sizes the swan from the first frame. update advances the position and wing frame on a fixed
 * timer, and draw paints the current frame only while the swan is alive.
 */
package com.renriren.fallinlove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Swan {		
	
	public static final int SWAN_BIG = 0;
	public static final int SWAN_MEDIUM = 1;
	public static final int SWAN_SMALL = 2;
	
	private boolean isAlive;
	public boolean isAlive() {
		return isAlive;
	}

	public void setAlive(boolean isAlive) {
		this.isAlive = isAlive;
	}

	private boolean isClosing;
	private int size;
	private int latency  =100; // in milli seconds // the update speed
	private int state;
	private long lastUpdated;
	private int mainWidth;
	/**
	 * Top-left corner of the drawn rectangle in pixels; update adds 10 to x at each step, about
	 * 100 pixels per second.
	 */
	int x,y; // updated every latency ms
	private int sizeX, sizeY;
	
	
	/**
	 * Shared by all swans; filled once by init.
	 */
	private static Bitmap [] bmp = new Bitmap[15];
	private Rect dest;
	
	private boolean activated; 
	
	public static void init(Context context){
		bmp[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_01);
		bmp[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_02);
		bmp[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_03);
		bmp[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_04);
		bmp[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_05);
		bmp[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_06);
		bmp[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_07);
		bmp[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_08);
		bmp[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_09);
		bmp[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_10);
		bmp[10] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_11);
		bmp[11] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_12);
		bmp[12] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_13);
		bmp[13] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_14);
		bmp[14] = BitmapFactory.decodeResource(context.getResources(), R.drawable.swan_15);
	}
	
	/**
	 * The size code picks a scale of the first frame: 0.4, 0.3 or 0.2. Any other value leaves
	 * sizeX and sizeY at 0.
	 */
	public Swan(int size, int x , int y, int mainWidth){
	
		this.size = size;
		isAlive = true;
		state = 0;
		lastUpdated = System.currentTimeMillis();
		
		this.x = x; this.y = y;
		this.mainWidth = mainWidth;
		
		if(size == SWAN_BIG){
			sizeX = (int)(0.4*(bmp[0].getWidth()));
			sizeY = (int)(0.4*(bmp[0].getHeight()));
		}
		
		else if(size == SWAN_MEDIUM){
			sizeX = (int)(0.3*(bmp[0].getWidth()));
			sizeY = (int)(0.3*(bmp[0].getHeight()));
		}
		
		else if(size == SWAN_SMALL){
			sizeX = (int)(0.2*(bmp[0].getWidth()));
			sizeY = (int)(0.2*(bmp[0].getHeight()));
		}
	}
	
	public void update(){
		if(isAlive){
			
			if(lastUpdated + latency <System.currentTimeMillis()){
				lastUpdated = System.currentTimeMillis();
				x+=10; // right shift
				
				//use state to determine the appropriate bmp element
				
				if(isClosing){
					// The state ping-pongs in steps of 2: 0, 2 and so on up to 14, then 12 back
					// down to 0. It stays even, so only the even-indexed frames are shown.
					state-=2;
				}
				else if(!isClosing){
					state+=2;
				}
										
				if(!isClosing && state >= 14)
					isClosing = true;
				else if(isClosing && state<= 0)
					isClosing = false;
				
				// Move right shift and also check for boundary
				if(x>mainWidth){
					//if beyond screen
					x = -20;
					// Once dead, the swan is neither updated nor drawn again unless setAlive(true)
					// is called. It then restarts from x = -20.
					isAlive = false;
				}			
			}
			
		}		
	}
	
	public void draw(Canvas canvas){
		if(isAlive){
			// A new rectangle is built on each draw, because x changes between updates.
			dest = new Rect(x, y, x+ sizeX, y+sizeY);
			canvas.drawBitmap(bmp[state], null, dest, null);
			
		}		
	}
	
}
