/*
 * Drives a LoveLWP engine under Robolectric and checks what it draws by reading pixels of the
 * screen bitmap that WallpaperStart.show hands back. Each test edits the shared preferences the
 * engine reads, starts or restarts the engine, and advances the main looper with
 * WallpaperStart.runFor so timed frames run. It then matches exact colours of the placeholder art.
 * Helpers turn the screen into colour masks, the columns a colour covers, or its lowest row.
 * start() must run before any helper that reads screen or engine, and the tests expect a
 * preference edit to show on the next frame.
 */
package com.renriren.fallinlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renriren.fallinlove")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoveLWPTest {

	// The placeholder art's colours.
	static final int NIGHT_SKY = 0xFF101848, DAWN_SKY = 0xFFE98A6B, DAWN_HILL = 0xFF5FAF4A,
			STAR = 0xFFFFF3A0, SWAN = 0xFFFFFFFF, HEART = 0xFFE0245E;

	private LoveLWP service;
	private SharedPreferences prefs;
	/**
	 * Set by start(); the pixel helpers all read screen, which is the bitmap the engine's surface
	 * draws into.
	 */
	private LoveLWP.LiveWallpaperEngine engine;
	private Bitmap screen;

	@Before
	public void setUp() {
		// A fresh service per test; prefs is opened under the same name the settings screen uses,
		// so edits here reach the engine.
		service = Robolectric.setupService(LoveLWP.class);
		prefs = service.getSharedPreferences(LoveLWP.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void start() {
		// Calling start() again, as after a qualifier change, takes a new engine and the display
		// size of the new qualifiers.
		engine = (LoveLWP.LiveWallpaperEngine) service.onCreateEngine();
		DisplayMetrics metrics = service.getResources().getDisplayMetrics();
		screen = WallpaperStart.show(engine, metrics.widthPixels, metrics.heightPixels);
	}

	private void only(String shownPref) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : new String[] {"starsPref", "swanPref", "heartsPref"}) {
			// With null no key matches, so all three overlays are turned off; commit stores the
			// values before the engine next reads them.
			editor.putBoolean(key, key.equals(shownPref));
		}
		editor.commit();
	}

	private boolean[] maskOf(int color) {
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		boolean[] mask = new boolean[pixels.length];
		// An exact ARGB match, so blended edge pixels of a shape are not counted.
		for (int i = 0; i < pixels.length; i++) mask[i] = pixels[i] == color;
		return mask;
	}

	/**
	 * Returns, in ascending order, every x that has at least one pixel of the colour, so the first
	 * entry is the leftmost and the last the rightmost; empty if the colour is absent.
	 */
	private List<Integer> columnsOf(int color) {
		boolean[] mask = maskOf(color);
		List<Integer> columns = new ArrayList<>();
		for (int x = 0; x < screen.getWidth(); x++) {
			for (int y = 0; y < screen.getHeight(); y++) {
				if (mask[y * screen.getWidth() + x]) {
					columns.add(x);
					// Stops at the first hit so each column is listed once.
					break;
				}
			}
		}
		return columns;
	}

	private int lowestRowOf(int color) {
		boolean[] mask = maskOf(color);
		// Scans from the last pixel backwards, so the first hit lies in the lowest row; for a
		// 320-wide screen, index 1000 gives row 3. Returns -1 if the colour is absent.
		for (int i = mask.length - 1; i >= 0; i--) {
			if (mask[i]) return i / screen.getWidth();
		}
		return -1;
	}

	private void assertFrameAfter(long millis, boolean expected) {
		// Clearing first means only a frame drawn during the wait can make the corner pixel
		// opaque.
		screen.eraseColor(Color.TRANSPARENT);
		WallpaperStart.runFor(millis);
		assertEquals(expected, screen.getPixel(0, 0) != Color.TRANSPARENT);
	}

	@Test
	public void framesRunEvery40MsWhileVisibleAndStopWhenHiddenOrDestroyed() {
		start();
		assertEquals(DAWN_SKY, screen.getPixel(0, 0));
		// 39 ms gives no frame and one more millisecond does, which pins the period at 40 ms.
		assertFrameAfter(39, false);
		assertFrameAfter(1, true);
		engine.onVisibilityChanged(false);
		assertFrameAfter(400, false);
		engine.onVisibilityChanged(true);
		assertFrameAfter(40, true);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertFrameAfter(400, false);
		// Even with visibility back on, no frame may follow the destroyed surface and the engine's
		// onDestroy.
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertFrameAfter(400, false);
	}

	private void assertLayers(String background, int... drawables) {
		// One 40 ms run lets a frame pick up the new value; the three bitmaps are then compared in
		// the order the map returns them, so the drawables must be listed in that order.
		prefs.edit().putString("backgroundPref", background).commit();
		WallpaperStart.runFor(40);
		List<Bitmap> layers = new ArrayList<>(engine.bitmapHash.values());
		assertEquals(3, layers.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(layers.get(i).sameAs(
					BitmapFactory.decodeResource(service.getResources(), drawables[i])));
		}
	}

	@Test
	public void eachWidthTierShowsItsOwnDayAndNightLayers() {
		start();
		// Without qualifiers the 640x480 set is used; "1" gives the dawn set and "2" the night
		// set.
		assertLayers("1", R.drawable.dawn_bg_640x480, R.drawable.dawn_fg_640x480, R.drawable.dawn_obj_640x480);
		assertLayers("2", R.drawable.bg_640x480, R.drawable.fg_640x480, R.drawable.obj_640x480);
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		start();
		assertLayers("2", R.drawable.bg_960x800, R.drawable.fg_960x800, R.drawable.obj_960x800);
		assertLayers("1", R.drawable.dawn_bg_960x800, R.drawable.dawn_fg_960x800, R.drawable.dawn_obj_960x800);
		// Turned to landscape and back, each surface is filled from its own width tier's layers.
		for (int[] size : new int[][] {{800, 480}, {480, 800}}) {
			// Calling show again on the same engine gives it a new surface of the turned size
			// without a new engine.
			screen = WallpaperStart.show(engine, size[0], size[1]);
			// A coloured bottom-right pixel means the layers cover the whole turned surface.
			assertNotEquals(Color.TRANSPARENT, screen.getPixel(size[0] - 1, size[1] - 1));
			assertEquals(3, engine.bitmapHash.size());
			// The surface width alone picks the tier: 800 wide takes the 1280 tier's background,
			// 480 wide the 960x800 one.
			assertTrue(engine.bitmapHash.containsKey(size[0] >= 800 ? R.drawable.bg_1280x1600 : R.drawable.bg_960x800));
		}
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
		start();
		// At this tier the dawn set mixes an 800-high background with 1600-high hill and object
		// layers.
		assertLayers("1", R.drawable.dawn_bg_1280x800, R.drawable.dawn_fg_1280x1600, R.drawable.dawn_obj_1280x1600);
		// The 1600-high hill shows whole although the day background is only 800 high.
		assertEquals(DAWN_HILL, screen.getPixel(0, screen.getHeight() - 1));
		assertLayers("2", R.drawable.bg_1280x1600, R.drawable.fg_1280x1600, R.drawable.obj_1280x1600);
		assertEquals(NIGHT_SKY, screen.getPixel(0, 0));
	}

	private void setClock(int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the milliseconds and other fields, so the set time is exact to the
		// second.
		calendar.clear();
		calendar.set(2026, Calendar.JUNE, day, hour, minute, second);
		// Asserted so that a refused clock change fails here rather than in a later colour check.
		assertTrue(SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis()));
	}

	@Test
	public void automaticBackgroundFollowsTheClockEveryFrame() {
		start();
		setClock(1, 17, 59, 59);
		prefs.edit().putString("backgroundPref", "3").commit();
		// At 17:59:59 the automatic setting still shows dawn.
		WallpaperStart.runFor(40);
		assertEquals(DAWN_SKY, screen.getPixel(0, 0));
		// Idling the looper moves the clock on, so one second later the automatic setting must
		// have switched to night; the switch lies in that second, and likewise near 06:00 below.
		WallpaperStart.runFor(1000);
		assertEquals(NIGHT_SKY, screen.getPixel(0, 0));
		setClock(2, 5, 59, 59);
		WallpaperStart.runFor(40);
		assertEquals(NIGHT_SKY, screen.getPixel(0, 0));
		WallpaperStart.runFor(1000);
		assertEquals(DAWN_SKY, screen.getPixel(0, 0));
	}

	@Test
	public void layersScrollAtHalfThreeQuartersAndFullSpeed() {
		// No stars, swans or hearts, so the left column shows only the layers.
		only(null);
		start();
		// Each layer becomes a grey ramp (grey level = source x), opaque from its own third of the
		// rows down, so the screen's left column tells which source column each layer starts at.
		Bitmap background = engine.bitmapHash.values().iterator().next();
		int width = background.getWidth();
		int height = background.getHeight();
		int band = 0;
		for (Integer key : engine.bitmapHash.keySet()) {
			Bitmap ramp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (int x = 0; x < width; x++) {
				// Maps the first column to 0 and the last to 255; for width 641, x = 320 gives
				// grey 127.
				int grey = x * 255 / (width - 1);
				// Layer band is transparent above band * height / 3, so lower bands let later
				// layers show through.
				for (int y = band * height / 3; y < height; y++) {
					ramp.setPixel(x, y, Color.rgb(grey, grey, grey));
				}
			}
			engine.bitmapHash.put(key, ramp);
			band++;
		}
		// An x offset of 1 scrolls the layers all the way to the right.
		engine.onOffsetsChanged(1f, 0, 0.5f, 0, 0, 0);
		// The scrollable range is the layer width minus the screen width over 1.5; for a 640-wide
		// layer on a 320-wide screen that is 427, so the expected starts are 213, 320 and 427.
		int range = width - (int) (screen.getWidth() / 1.5);
		int[] speeds = {(int) (range * 0.5), (int) (range * 0.75), range};
		for (int i = 0; i < 3; i++) {
			// Samples the middle row of third i, where the test expects layer i's ramp to show
			// over those drawn before it.
			int grey = Color.red(screen.getPixel(0, screen.getHeight() * (2 * i + 1) / 6));
			// Turns the grey level back into a source column; the delta of 4 absorbs the rounding
			// of two integer divisions.
			assertEquals(speeds[i], grey * (width - 1) / 255.0, 4);
		}
	}

	@Test
	public void starsTwinkleInTheTopHalfAndMove() {
		only("starsPref");
		start();
		assertTrue(lowestRowOf(STAR) >= 0);
		// The 40 px margin allows for the size of a star lying just below the half-way row.
		assertTrue(lowestRowOf(STAR) < screen.getHeight() / 2 + 40);
		// A star keeps its centre while it twinkles; once every star has moved on, no pixel has
		// been star-coloured in every frame.
		boolean[] always = maskOf(STAR);
		// 250 frames of 40 ms give ten seconds in which every star must move.
		for (int frame = 0; frame < 250; frame++) {
			WallpaperStart.runFor(40);
			boolean[] now = maskOf(STAR);
			// Keeps only pixels that were star-coloured in every frame so far.
			for (int i = 0; i < always.length; i++) always[i] &= now[i];
		}
		for (boolean starred : always) assertFalse(starred);
		assertTrue(lowestRowOf(STAR) >= 0);
		// Turned to landscape, the stars keep to the new screen's top half.
		screen = WallpaperStart.show(engine, 470, 320);
		for (int frame = 0; frame < 250; frame++) {
			WallpaperStart.runFor(40);
			// Half of the 320 px height is 160, plus the same margin.
			assertTrue(lowestRowOf(STAR) < 160 + 40);
		}

		prefs.edit().putBoolean("starsPref", false).commit();
		WallpaperStart.runFor(40);
		// Switching the preference off must clear all stars by the next frame.
		assertEquals(-1, lowestRowOf(STAR));
	}

	@Test
	public void swansFlyRightAndANewFlightStartsAfterThreeLeave() {
		only("swanPref");
		start();
		List<Integer> columns = columnsOf(SWAN);
		// The rightmost swan column marks the front of the flight.
		int front = columns.get(columns.size() - 1);
		WallpaperStart.runFor(1200);
		columns = columnsOf(SWAN);
		// 1200 ms is 30 frames; the front must have moved 100 px right, give or take 10.
		assertEquals(front + 100, columns.get(columns.size() - 1), 10);
		// By now the first flight has left the 320 px screen; only a new one can be at the left edge.
		WallpaperStart.runFor(4000);
		// Column 0 holding a swan means a new flight has started at the left edge.
		assertEquals(0, (int) columnsOf(SWAN).get(0));
		// Turned to landscape, a new flight crosses the whole new width: 45 steps take it to x = 400.
		screen = WallpaperStart.show(engine, 470, 320);
		// 5400 ms is 135 frames, enough for a new flight to start and cross most of the 470 px
		// width.
		WallpaperStart.runFor(5400);
		columns = columnsOf(SWAN);
		assertTrue(columns.get(columns.size() - 1) > 400);

		prefs.edit().putBoolean("swanPref", false).commit();
		WallpaperStart.runFor(40);
		// With the preference off the next frame draws no swans.
		assertTrue(columnsOf(SWAN).isEmpty());
	}

	private int heartsBornFromTouch(int action) {
		// Cleared first so only lines logged while this touch is handled are counted.
		ShadowLog.clear();
		// Every touch lands at (160, 300) with zero times.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, 160, 300, 0));
		int born = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Each log line starting with "Size=" is counted as one heart, the count this method
			// returns.
			if (item.msg.startsWith("Size=")) born++;
		}
		return born;
	}

	@Test
	public void aTouchBurstsHeartsByIntensityThatDieAfterEightFrames() {
		only("heartsPref");
		start();
		// The default intensity gives one heart per touch.
		assertEquals(1, heartsBornFromTouch(MotionEvent.ACTION_DOWN));
		WallpaperStart.runFor(40);
		assertFalse(columnsOf(HEART).isEmpty());
		// The hearts are still drawn in frames one to eight and gone in the ninth.
		WallpaperStart.runFor(7 * 40);
		assertFalse(columnsOf(HEART).isEmpty());
		WallpaperStart.runFor(40);
		assertTrue(columnsOf(HEART).isEmpty());

		// Lifting the finger makes no hearts; a move does, like a press.
		assertEquals(0, heartsBornFromTouch(MotionEvent.ACTION_UP));
		prefs.edit().putString("intensity", "2").commit();
		// Intensity "2" gives three hearts and "3" gives five.
		assertEquals(3, heartsBornFromTouch(MotionEvent.ACTION_MOVE));
		prefs.edit().putString("intensity", "3").commit();
		assertEquals(5, heartsBornFromTouch(MotionEvent.ACTION_DOWN));
		// 1000 live bursts fill every slot; once they have died their slots are used again.
		for (int i = 1; i < 1000; i++) heartsBornFromTouch(MotionEvent.ACTION_MOVE);
		assertEquals(0, heartsBornFromTouch(MotionEvent.ACTION_DOWN));
		WallpaperStart.runFor(8 * 40);
		// After eight frames the full bursts are dead and a press can use their slots again.
		assertEquals(5, heartsBornFromTouch(MotionEvent.ACTION_DOWN));

		prefs.edit().putBoolean("heartsPref", false).commit();
		heartsBornFromTouch(MotionEvent.ACTION_DOWN);
		// With the preference off even a fresh touch leaves no heart in the next frame.
		WallpaperStart.runFor(40);
		assertTrue(columnsOf(HEART).isEmpty());
	}

	private static void clickRow(ListView list, int position) {
		// The row must be among the list's created children, or getChildAt returns null.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	@Test
	public void settingsScreenChangesReachARunningEngine() {
		start();
		assertTrue(lowestRowOf(STAR) >= 0);
		ListView rows = Robolectric.buildActivity(LoveLWPSettings.class).setup().get().getListView();
		// Row 2 is the stars checkbox; the click writes false through the activity's preference
		// manager.
		clickRow(rows, 2); // Stars
		assertFalse(prefs.getBoolean("starsPref", true));
		WallpaperStart.runFor(40);
		assertEquals(-1, lowestRowOf(STAR));

		clickRow(rows, 0); // Background
		WallpaperStart.runFor(40); // the dialog opens
		// Picking row 1 of the list dialog stores "2", which the running engine shows as night on
		// its next frame.
		clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1); // Night
		WallpaperStart.runFor(40);
		assertEquals("2", prefs.getString("backgroundPref", "1"));
		assertEquals(NIGHT_SKY, screen.getPixel(0, 0));
	}

	@Test
	public void packagedResourcesCarryTheCommittedIds() throws Exception {
		// Each static field of each nested R class must name an entry of the same name and type in
		// the packaged resources.
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) continue; // Robolectric's own fields
				int id = field.getInt(null);
				assertEquals(field.getName(), service.getResources().getResourceEntryName(id));
				assertEquals(type.getSimpleName(), service.getResources().getResourceTypeName(id));
			}
		}
	}
}
