/*
 * Checks start-up behaviour without a platform process. The tests cover Loading's timed hand-off
 * to Login, the map type that Loading and Login store in AppData under default and Chinese
 * resources, and Login's checks on empty fields. Every test builds its activities directly and
 * reads AppData or toasts right after.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fw.gps.szxlw.activity.Loading;
import com.fw.gps.szxlw.activity.Login;
import com.fw.gps.util.AppData;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void loadingOpensLoginAfterItsDelayWithGoogleMapOutsideChinese() {
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		// Nothing is started before the main looper's clock moves.
		assertNull(shadowOf(loading).getNextStartedActivity());
		// One second of looper time is enough for Loading's delayed start to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(loading.isFinishing());
		// Under default resources, Loading stores map type 1.
		assertEquals(1, AppData.GetInstance(loading).getMapType());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseStartsOnBaiduMap() {
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		// Under Chinese resources, Loading stores 0. Login, built afterwards, changes the stored
		// value to 2.
		assertEquals(0, AppData.GetInstance(loading).getMapType());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(2, AppData.GetInstance(login).getMapType());
	}

	@Test
	@Config(qualifiers = "zh")
	public void loginRefusesAnEmptyNameOrPasswordAndSendsNothing() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// With both fields empty, the name check toasts first.
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.username_cannot_be_null), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.editText_UserName)).setText("demo");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());
		// After idling, no dialog has ever been shown, so neither click started a login request
		// that shows one.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
