/*
 * Checks the alarm settings screen and the user profile flow against a platform seeded with a
 * single user, id 1, whose name, contact and phone are set. setUp stores that user id and map type
 * 1 in AppData before any activity is built, and tearDown stops the platform. Each test checks
 * both AppData and, where something is saved, the platform's data file.
 */
package com.fw.gps.szxlw;

import static com.fw.gps.szxlw.TestPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.szxlw.activity.AlarmSet;
import com.fw.gps.szxlw.activity.Main;
import com.fw.gps.szxlw.activity.UserInfo;
import com.fw.gps.util.AppData;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

	private TestPlatform platform;
	private AppData appData;

	@Before
	public void setUp() throws Exception {
		platform = TestPlatform.start("{\"users\":[{\"id\":1,\"login\":\"demo\",\"pass\":\"1\",\"name\":\"Ann\",\"contact\":\"Mum\",\"phone\":\"555\"}]}");
		appData = AppData.GetInstance(RuntimeEnvironment.getApplication());
		appData.setUserId(1);
		appData.setMapType(1);
	}

	@After
	public void tearDown() throws Exception {
		platform.stop();
	}

	private static CheckBox box(AlarmSet screen, int id) {
		return screen.findViewById(id);
	}

	@Test
	public void alarmSettingsAreSavedAndKept() throws Exception {
		appData.setAlarmAlert(true);
		appData.setAlertSound(true);
		appData.setAlertVibration(true);
		AlarmSet screen = Robolectric.buildActivity(AlarmSet.class).setup().get();
		box(screen, R.id.checkBox_alertSound).performClick();
		screen.findViewById(R.id.button_save).performClick();
		waitFor(() -> screen.getString(R.string.saveSucess).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(platform.data().contains("\"warnStr\": \"1-0-1-1-1-1-1-1-1-1-1-1-1\""));
		assertEquals("true false true", appData.getAlarmAlert() + " " + appData.getAlertSound() + " " + appData.getAlertVibration());
	}

	@Test
	public void soundAndVibrationFollowTheMasterSwitch() {
		appData.setAlertSound(true);
		AlarmSet screen = Robolectric.buildActivity(AlarmSet.class).setup().get();
		CheckBox sound = box(screen, R.id.checkBox_alertSound);
		assertFalse(sound.isChecked() || sound.isEnabled());
		box(screen, R.id.checkBox_alarmAlert).performClick();
		assertTrue(sound.isEnabled() && box(screen, R.id.checkBox_alertVibration).isEnabled());
		sound.performClick();
		// Turning the master switch off unchecks and disables sound, even though it was just
		// checked, and disables vibration as well.
		box(screen, R.id.checkBox_alarmAlert).performClick();
		assertFalse(sound.isChecked() || sound.isEnabled());
		assertFalse(box(screen, R.id.checkBox_alertVibration).isEnabled());
	}

	@Test
	@Config(shadows = {Host.ImplicitServices.class, Host.RealTabActivity.class, Host.RealTabHost.class, Host.RealTabSpec.class,
			Host.TabActivities.class})
	public void homeOpensTheProfileMainLoadedAndItSavesAnEdit() throws Exception {
		// Main loads the user from the platform. The wait ends once AppData holds the contact
		// phone "555".
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(() -> appData.getContactPhone().equals("555"));
		ArrayList<View> tiles = new ArrayList<View>();
		View page = main.getTabHost().getCurrentView().findViewById(R.id.home_tableLayout_right);
		// The profile tile is found by its text within the home page's right-hand table.
		page.findViewsWithText(tiles, main.getString(R.string.userinfo), View.FIND_VIEWS_WITH_TEXT);
		tiles.get(0).performClick();
		Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(UserInfo.class.getName(), intent.getComponent().getClassName());

		// Setting the name to "Old" before UserInfo is built shows that the "Ann" awaited below
		// comes from the platform.
		appData.setName("Old");
		UserInfo screen = Robolectric.buildActivity(UserInfo.class, intent).setup().get();
		waitFor(() -> ((EditText) screen.findViewById(R.id.et_username)).getText().toString().equals("Ann"));
		assertEquals("Mum", ((TextView) screen.findViewById(R.id.tv_guardian)).getText().toString());
		// A save with nothing edited happens first. The checks below follow only the second save.
		screen.findViewById(R.id.button_save).performClick();
		((EditText) screen.findViewById(R.id.et_guardian_num)).setText("666");
		screen.findViewById(R.id.button_save).performClick();
		waitFor(() -> ((TextView) screen.findViewById(R.id.tv_guardian_num)).getText().toString().equals("666"));
		assertEquals(screen.getString(R.string.save_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals("666", appData.getContactPhone());
		// The new guardian number reaches the toast, AppData and the platform's stored user
		// record.
		assertTrue(platform.data().contains("\"phone\": \"666\""));
	}
}
