/*
 * Runs one full start-up under Robolectric, with Chinese resources, native graphics and the Host
 * shadows. The platform process is seeded from stubs/platform/sample.json. The test builds
 * Loading, takes the intent it starts to build Login, logs in, then builds Main from Login's next
 * intent. Each Activity is built by hand from the previous one's started intent, since Robolectric
 * does not launch started activities itself. snap() renders a screen to a PNG before the login
 * click and after Main's alarm view appears.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fw.gps.szxlw.activity.Loading;
import com.fw.gps.szxlw.activity.Login;
import com.fw.gps.szxlw.activity.Main;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=StartApp): the
 * launcher Loading opens Login, which logs in as the sample user against the platform stand-in
 * and opens Main, whose Home tab shows the selected device's status and latest alarm. Leaves
 * target/login.png and target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh", shadows = {Host.ImplicitServices.class, Host.RealTabActivity.class, Host.RealTabHost.class,
		Host.RealTabSpec.class, Host.TabActivities.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The platform is started before anything else and stopped in the finally block, even if a
		// step fails.
		TestPlatform platform = TestPlatform.start(new String(Files.readAllBytes(Paths.get("stubs/platform/sample.json")), "UTF-8"));
		try {
			Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
			// Advances the main looper's clock by one second so Loading's delayed start of the
			// next screen runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent next = shadowOf(loading).getNextStartedActivity();
			Login login = Robolectric.buildActivity(Login.class, next).setup().get();
			((EditText) login.findViewById(R.id.editText_UserName)).setText("demo");
			((EditText) login.findViewById(R.id.editText_Password)).setText("123456");
			// Captured after the fields are filled and before the login click.
			snap(login, "target/login.png");
			login.findViewById(R.id.button_login).performClick();
			// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
			// still returns it.
			TestPlatform.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
			next = shadowOf(login).getNextStartedActivity();
			assertEquals(Main.class.getName(), next.getComponent().getClassName());
			Main main = Robolectric.buildActivity(Main.class, next).setup().get();
			// Pumps the looper until the current tab's alarm layout is visible, which happens
			// after its data arrives from the platform.
			TestPlatform.waitFor(() -> main.getTabHost().getCurrentView().findViewById(R.id.linearlayout_alarm).getVisibility() == View.VISIBLE);
			snap(main, "target/main.png");
		} finally {
			platform.stop();
		}
	}

	// Measures and lays out the decor view at exactly 480 by 800 pixels, draws it into an
	// ARGB_8888 bitmap and writes it as a PNG. PNG is lossless, so the quality value 100 has no
	// effect. An existing file is overwritten.
	static void snap(Activity activity, String file) throws Exception {
		View view = activity.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
