/*
 * Runs an animated live wallpaper: each engine draws three scrolling image layers sized to the
 * screen, then stars, a flock of swans and touch-spawned explosions on top, and redraws about 25
 * times a second while visible. Preferences in the "settings" store pick the day, night or
 * clock-driven background, the explosion size and which overlays appear. drawWallpaper locks the
 * surface, has drawBitmap paint the current frame, advances each enabled overlay one step and
 * reschedules itself through a Handler. Surface, offset and visibility callbacks set mainWidth,
 * mainHeight, mOffset and mVisible, which that loop reads.
 */
package com.renriren.fallinlove;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.sql.Time;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class LoveLWP extends WallpaperService {

	/**
	 * Values of the "intensity" preference string, mapped to explosion sizes 1, 3 and 5.
	 */
	public static final int INTENSITY_LOW = 1;
	public static final int INTENSITY_MEDIUM = 2;
	public static final int INTENSITY_HIGH = 3;

	/**
	 * Values of the "backgroundPref" string; anything other than DAY or AUTOMATIC is treated as
	 * night.
	 */
	public static final int DAY = 1;
	public static final int NIGHT = 2;
	public static final int AUTOMATIC = 3;

	public Bitmap bmp;
	public Bitmap bmp2;
	private SharedPreferences sharedPref;
	private boolean starsPref=true;
	public static final String PREFS_NAME = "LovePref";
	public static final String SHARED_PREFS_NAME = "settings";
	private boolean heartsPref=true;
	private boolean swanPref=true;
	private int intensityPref = INTENSITY_HIGH;
	private int EXPLOSION_SIZE=5;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public Engine onCreateEngine() {
		return new LiveWallpaperEngine();
	}

	class LiveWallpaperEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * mRunnable posted here re-enters drawWallpaper, forming the frame loop.
		 */
		private final Handler mHandler = new Handler();
		private final Runnable mRunnable = new Runnable() {
			public void run() {
				drawWallpaper();
			}
		};
		/**
		 * Initial size comes from the default display; onSurfaceChanged replaces it with the real
		 * surface size.
		 */
		private Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		private int mainHeight = display.getHeight();
		private int mainWidth = display.getWidth();
		private boolean mVisible;
		private Paint mPaint = new Paint();
		/**
		 * Keys are the drawable ids of the bg, fg and obj layers. A LinkedHashMap keeps insertion
		 * order, and re-putting a key keeps its place, so the background is drawn first and the
		 * object layer last.
		 */
		public Map<Integer, Bitmap> bitmapHash = new LinkedHashMap<Integer, Bitmap>();
		/**
		 * Records which variant is loaded; loadAppropriateBitmaps decodes only when this disagrees
		 * with isDusk or firstTime is set.
		 */
		private boolean isDuskLoaded = false;
		private boolean isDusk;
		private float mOffset;
		public int[] x;
		private boolean firstTime = true;
		private Explosion[] explosions;
		private int currentExplosion=0;
		private Swan[] swans;
		private Star[] stars;
		private SharedPreferences mPrefs;
		private Random random;
		private int backgroundPref;
		private boolean animationPref;
		private int mCounter,mWitchCounter;
		private int maxStars,maxSwans;

		LiveWallpaperEngine() {
			// onTouchEvent fills a null or dead slot; the draw and update loops skip null and dead
			// ones.
			this.explosions = new Explosion[1000];

			loadAppropriateBitmaps();
			// Sized after the first load, giving one entry per layer key.
			x = new int[bitmapHash.size()];
			this.random = new Random();
			this.mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Called with a null key so preferences apply once at start; the listener repeats this
			// on each change.
			onSharedPreferenceChanged(mPrefs, null);
			Context context = getApplicationContext();
			mCounter = 0;
			maxStars=5;
			maxSwans=4;
			Star.init(context, mainWidth, mainHeight);

			// Heart's constructor reads the static bitmap set here, so this must run before any
			// explosion creates hearts.
			Heart.init(context);
			Swan.init(context);
			createStars();
			createSwans();

			
			Log.d("", "Display H:"+mainHeight+"W:"+mainWidth);
		}

		private void createStars() {
			stars = new Star[maxStars];
			for (int i = 0; i < maxStars; i++) {
				stars[i] = new Star();
			}
		}
		
		private void createSwans(){
			swans=new Swan[maxSwans];
			int swanX=-50;
			// initH lies in [mainHeight/10, mainHeight/10 + mainHeight/5); a height of 800 gives
			// 80 to 239. nextInt throws if mainHeight/5 is 0.
			int initH=(mainHeight/10)+random.nextInt(mainHeight/5);
			swans[0] = new Swan(random.nextInt(3), swanX, initH,mainWidth);
			for(int i=1;i<maxSwans;i++){
			
			// Followers scatter within mainHeight/10 of initH; swanX drops by mainWidth/20 after
			// each, so with width 480 swans 1 to 3 start at -50, -74 and -98.
			swans[i]= new Swan(random.nextInt(3),swanX,initH-(mainHeight/10)+random.nextInt(mainHeight/5),mainWidth);
			swanX-=mainWidth/20;
			}
			
		}

		private void loadAppropriateBitmaps() {
			// Local hour; in AUTOMATIC mode 18:00 through 05:59 counts as dusk.
			Time now = new Time(System.currentTimeMillis());
			int hour = now.getHours();
            if(backgroundPref==AUTOMATIC) {
                if (hour >= 18 || hour < 6) isDusk = true;
                else isDusk = false;
            }
			// The smallest tier files its images under the 960x800 keys so drawBitmap's parallax
			// tests still match.
			if (mainWidth >= 800) {
				// 1280x1600
				if (firstTime || (isDusk && !isDuskLoaded)) {
					bitmapHash.put(R.drawable.bg_1280x1600, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.bg_1280x1600));
					bitmapHash.put(R.drawable.fg_1280x1600, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.fg_1280x1600));
					bitmapHash.put(R.drawable.obj_1280x1600, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.obj_1280x1600));
					isDuskLoaded = true;
					firstTime = false;
				}
				// Same keys as the dusk set, so each put replaces a layer in place.
				if (firstTime || (!isDusk && isDuskLoaded)) {
					bitmapHash.put(R.drawable.bg_1280x1600, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.dawn_bg_1280x800));
					bitmapHash.put(R.drawable.fg_1280x1600, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.dawn_fg_1280x1600));
					bitmapHash.put(R.drawable.obj_1280x1600, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.dawn_obj_1280x1600));
					isDuskLoaded = false;
					firstTime = false;
				}
			} else if (mainWidth >= 480) {
				// Same dusk then dawn swap as the wide tier.
				if (firstTime || (isDusk && !isDuskLoaded)) {
					bitmapHash.put(R.drawable.bg_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.bg_960x800));
					bitmapHash.put(R.drawable.fg_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.fg_960x800));
					bitmapHash.put(R.drawable.obj_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.obj_960x800));
					isDuskLoaded = true;
					firstTime = false;
				}
				if (firstTime || (!isDusk && isDuskLoaded)) {
					bitmapHash.put(R.drawable.bg_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.dawn_bg_960x800));
					bitmapHash.put(R.drawable.fg_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.dawn_fg_960x800));
					bitmapHash.put(R.drawable.obj_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.dawn_obj_960x800));
					isDuskLoaded = false;
					firstTime = false;
				}
			} else {

				if (firstTime || (isDusk && !isDuskLoaded)) {
					bitmapHash.put(R.drawable.bg_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.bg_640x480));
					bitmapHash.put(R.drawable.fg_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.fg_640x480));
					bitmapHash.put(R.drawable.obj_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.obj_640x480));
					isDuskLoaded = true;
					firstTime = false;
				}
				if (firstTime || (!isDusk && isDuskLoaded)) {
					bitmapHash.put(R.drawable.bg_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.dawn_bg_640x480));
					bitmapHash.put(R.drawable.fg_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.dawn_fg_640x480));
					bitmapHash.put(R.drawable.obj_960x800, BitmapFactory
							.decodeResource(getResources(),
									R.drawable.dawn_obj_640x480));
					isDuskLoaded = false;
					firstTime = false;
				}
			}
		}

		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			// Reads mPrefs and ignores key, so any change rereads every setting. Integer.valueOf
			// throws NumberFormatException on a non-numeric string; default "1" means DAY.
			backgroundPref = Integer.valueOf(mPrefs.getString("backgroundPref",
					"1"));
			Log.d("", "backgroundPref: " + backgroundPref);
			// Setting firstTime forces the reload below; DAY and night fix isDusk here, AUTOMATIC
			// leaves it to the clock.
			if (backgroundPref == AUTOMATIC) {
				firstTime = true;
			} else if (backgroundPref == DAY) {
				firstTime = true;
				isDusk = false;
			} else {
				firstTime = true;
				isDusk = true;
			}
			loadAppropriateBitmaps();
			// Default "1" is low; an unknown value keeps the previous EXPLOSION_SIZE.
			intensityPref = Integer.valueOf(mPrefs.getString("intensity", "1"));
			switch (intensityPref) {
			case INTENSITY_LOW:
				EXPLOSION_SIZE = 1;
				break;
			case INTENSITY_MEDIUM:
				EXPLOSION_SIZE = 3;
				break;
			case INTENSITY_HIGH:
				EXPLOSION_SIZE = 5;
				break;
			}
			// Any setting change drops every running explosion.
			explosions = new Explosion[1000];
			starsPref = mPrefs.getBoolean("starsPref", true);
			heartsPref = mPrefs.getBoolean("heartsPref", true);
			swanPref = mPrefs.getBoolean("swanPref", true);
		}

		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this onTouchEvent receives no touches.
			setTouchEventsEnabled(true);
			
		}

		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mRunnable);

		}

		public void onVisibilityChanged(boolean visible) {
			this.mVisible = visible;
			if (this.mVisible) {
				// Drawing now also posts the next frame, restarting the loop.
				drawWallpaper();
			} else {
				mHandler.removeCallbacks(mRunnable);
			}
		}

		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// A new surface size replaces the one drawn for: the layers load again for its width
			// tier, and the stars and swans start afresh on it.
			if (width != mainWidth || height != mainHeight) {
				mainWidth = width;
				mainHeight = height;
				bitmapHash.clear();
				firstTime = true;
				Star.init(getApplicationContext(), width, height);
				createStars();
				createSwans();
			}
			// Redraws at once so the new size shows without waiting for the loop.
			drawWallpaper();
			super.onSurfaceChanged(holder, format, width, height);

		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops drawWallpaper from reposting.
			this.mVisible = false;
			mHandler.removeCallbacks(mRunnable);
		}

		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Stored for drawBitmap's parallax.
			this.mOffset = xOffset;
			drawWallpaper();
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
		}

		
		

		public void onTouchEvent(MotionEvent event) {
			// The scan stops at the first null or non-alive slot, or at the last index; if that
			// slot is still alive nothing is created, capping explosions at the array length.
			int i=0;
			if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)){
				Explosion e = explosions[i];
                while ((e != null) && (e.getState() == Heart.STATE_ALIVE) && (i < explosions.length - 1)) {
                    i++;
                    e = explosions[i];
                }
                if ((e == null) || (e.getState() == Heart.STATE_DEAD)) {
                    e = new Explosion(EXPLOSION_SIZE, (int)event.getX(), (int)event.getY());
                    explosions[i] = e;
                }
			
			}
			super.onTouchEvent(event);
		}

		void drawWallpaper() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas can return null; the frame is then skipped but still rescheduled
				// while visible.
				c = holder.lockCanvas();
				if (c != null) {
					// Draws before updating, so each step shows on the next frame.
					drawBitmap(c);
					if(starsPref){
					for (int i = 0; i < maxStars; i++) {
						stars[i].update();
					}
					}
					if(swanPref){
						// ctr counts swans not alive; the flock is rebuilt when that count equals
						// 3.
						int ctr = 0;
						for (int i = 0; i < maxSwans; i++) {
							if(swans[i].isAlive())swans[i].update();else ctr++;

						}
						if(ctr==3)createSwans();
					}
					if(heartsPref){
						for (int i = 0; i < explosions.length; i++) {
	                        if ((explosions[i] != null) && (explosions[i].getState() != Heart.STATE_DEAD)) {
	                            explosions[i].update();
	                        }
	                    }
					}
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			// Removing first keeps one frame queued even when callbacks call this between ticks;
			// 1000 / 25 is a 40 ms delay.
			mHandler.removeCallbacks(mRunnable);
			if (mVisible) {
				mHandler.postDelayed(mRunnable, 1000 / 25);
			}
		}

		void drawBitmap(Canvas c) {
			// Balanced by restore below, which still runs after the caught exception.
			c.save();
			Rect src, dst;

			try {
				// Runs every frame so AUTOMATIC mode swaps sets when the hour crosses 6 or 18;
				// otherwise it decodes nothing.
				loadAppropriateBitmaps();
				int bitmapCount = 0;
				for (Map.Entry<Integer, Bitmap> entry : bitmapHash.entrySet()) {
					Bitmap bmp = entry.getValue();
					Integer key = entry.getKey();
					dst = new Rect(0, 0, mainWidth, mainHeight);
					// Strip start is the layer's spare width times mOffset: width 480 gives a 320
					// strip, so a 960-wide layer at offset 0.5 starts at 320, halved to 160 for
					// the background.
					x[bitmapCount] = (int) ((bmp.getWidth() - (int) (mainWidth / 1.5)) * mOffset);
					// Parallax: layers scroll at different speeds
					if (key == R.drawable.bg_960x800
							|| key == R.drawable.bg_1280x1600)
						x[bitmapCount] *= 0.5;
					// Compound assignment truncates the scaled offset back to int.
					if (key == R.drawable.fg_960x800
							|| key == R.drawable.fg_1280x1600)
						x[bitmapCount] *= 0.75;
					if (key == R.drawable.obj_960x800
							|| key == R.drawable.obj_1280x1600)
						x[bitmapCount] *= 1.0;
                    // The source strip is mainWidth / 1.5 wide and is stretched over the full
                    // screen. On the 1280 tier its height is the layer's own, as the day background
                    // is 800 high and the other layers 1600; narrower tiers take the background's.
                    src = mainWidth >= 800 ? new Rect(x[bitmapCount], 0, x[bitmapCount] + ((int)(mainWidth / 1.5)), bmp.getHeight()) :
                            new Rect(x[bitmapCount], 0, x[bitmapCount] + ((int)(mainWidth / 1.5)), bitmapHash.get(R.drawable.bg_960x800).getHeight());
					c.drawBitmap(bmp, src, dst, mPaint);
				}
				// Overlays go over the layers: stars, then swans, then explosions.
				if(starsPref){
					for (int i = 0; i < maxStars; i++) {
						stars[i].drawStar(c);
					}
				}
				if(swanPref){
					for (int i = 0; i < maxSwans; i++) {
						swans[i].draw(c);
					}
					
				}
				if(heartsPref){
					for (int i = 0; i < explosions.length; i++) {
	                    if ((explosions[i] != null) && (explosions[i].getState() != Heart.STATE_DEAD)) {
	                        explosions[i].draw(c);
	                    }
	                }
				}
			} catch (NullPointerException e) {
				// A NullPointerException, such as from a failed decode, ends this frame's drawing
				// early; the loop continues.
				e.printStackTrace();
			}
			c.restore();
		}

	}
}
