/*
 * Supplies the helpers LoveLWPTest builds on: show gives an engine a surface backed by a bitmap,
 * runFor advances the main looper so posted frames run, and write saves a bitmap as a PNG. The
 * start test chains them the way a device would drive a wallpaper, then renders the settings
 * activity's window the same way. The bitmap returned by show is the only place an engine's frames
 * can be seen, so callers keep it and read its pixels.
 */
package com.renriren.fallinlove;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays Android's part for the wallpaper under Robolectric, which stands in for the
 * device. It creates the service, takes its engine, gives it a surface, shows it, scrolls and
 * touches it, runs a few seconds of frames and writes the last one to target/wallpaper.png;
 * then it opens the settings screen, as the wallpaper picker would, and writes target/settings.png.
 * Run it with: mvn test -Dtest=WallpaperStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", instrumentedPackages = "com.renriren.fallinlove")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperStart {

	/**
	 * Does the window manager's part: the engine's own holder gets a surface that draws on a
	 * bitmap the size of the screen, drawing is allowed, and the engine is created, given its
	 * surface and shown. Returns the screen bitmap.
	 */
	static Bitmap show(WallpaperService.Engine engine, int width, int height) {
		// Shared by every canvas the surface hands out, so whatever a frame draws lands in this
		// one bitmap.
		final Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The engine's own holder is reused, so the engine draws through the holder it already
		// knows.
		BaseSurfaceHolder holder = ReflectionHelpers.getField(engine, "mSurfaceHolder");
		holder.mSurface = new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				// A new Canvas on each lock, each drawing straight into screen.
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		};
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		// Called in the order the system uses: create, surface created, surface sized, then
		// visible.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return screen;
	}

	static void runFor(long millis) {
		// Moves the main looper's clock ahead by millis and runs every message due by then,
		// including delayed frame posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void write(Bitmap bitmap, String name) throws Exception {
		// Relative to the working directory; the target directory must already exist or the stream
		// cannot be opened.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getAbsolutePath());
	}

	@Test
	public void start() throws Exception {
		LoveLWP service = Robolectric.setupService(LoveLWP.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		int width = service.getResources().getDisplayMetrics().widthPixels;
		int height = service.getResources().getDisplayMetrics().heightPixels;
		Bitmap screen = show(engine, width, height);
		// Scrolls halfway across before frames start.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		// 2500 ms lets the overlays move well away from where they began.
		runFor(2500);
		// A finger goes down and drags a little.
		for (int i = 0; i < 3; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// Each step moves the finger 40 px right at 60 percent of the screen height.
			engine.onTouchEvent(MotionEvent.obtain(0, 0, action, width / 2f + 40 * i, height * 0.6f, 0));
		}
		// Three more frames so the touch's hearts appear in the saved image.
		runFor(120);
		write(screen, "wallpaper.png");

		// The wallpaper picker's settings button opens the settings screen.
		View settings = Robolectric.buildActivity(LoveLWPSettings.class).setup().get()
				.getWindow().getDecorView();
		// The decor view already has its size from the activity's setup, so the shot matches its
		// layout.
		Bitmap shot = Bitmap.createBitmap(settings.getWidth(), settings.getHeight(), Bitmap.Config.ARGB_8888);
		settings.draw(new Canvas(shot));
		write(shot, "settings.png");
	}
}
