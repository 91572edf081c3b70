/*
 * Robolectric tests for two account flows against a TestPlatform seeded with a JSON user list:
 * sign-up from Login through Register, and a password change from Setting through Password. Each
 * test seeds its platform, clicks widgets and uses TestPlatform.waitFor to poll until an
 * asynchronous reply shows up as a toast or as the activity finishing. It then checks the
 * platform's data() text for the stored change. The @After hook calls stop on whatever platform
 * the test assigned, and type and toast are static so FormsTest can reuse them.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fw.gps.szxlw.activity.AddDevice;
import com.fw.gps.szxlw.activity.Login;
import com.fw.gps.szxlw.activity.Password;
import com.fw.gps.szxlw.activity.Register;
import com.fw.gps.szxlw.activity.Setting;
import com.fw.gps.util.AppData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Assigned by each test's TestPlatform.start call and stopped in stop(), so one platform lives
	 * per test.
	 */
	private TestPlatform platform;

	@After
	public void stop() throws Exception {
		platform.stop();
	}

	/**
	 * Replaces the whole text of the EditText with that id, so calling it again overwrites rather
	 * than appends.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads the latest toast shown anywhere in the process, not one tied to activity a, which only
	 * supplies the string resource.
	 */
	static void toast(Activity a, int id) {
		assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTakenNameToastsAndANewNameSignsUpAndLeadsToAddDevice() throws Exception {
		// One seeded user with id 1 and login demo, so "demo" is a taken name and the next sign-up
		// should get id 2.
		platform = TestPlatform.start("{\"users\":[{\"id\":1,\"login\":\"demo\",\"pass\":\"123456\"}]}");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.tv_reg).performClick();
		// The register link starts Register for a result; keeping the IntentForResult lets
		// Register's reply be routed back to login later.
		IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		Register register = Robolectric.buildActivity(Register.class, started.intent).setup().get();
		type(register, R.id.editText_UserName, "demo");
		type(register, R.id.editText_Password, "pw");
		type(register, R.id.editText_Password2, "pw");
		register.findViewById(R.id.button_confirm).performClick();
		// The name check needs a platform reply, so the test polls for the taken-name toast
		// instead of asserting right after the click.
		TestPlatform.waitFor(() -> register.getString(R.string.username_exits).equals(ShadowToast.getTextOfLatestToast()));
		// A rejected name leaves Register open for another attempt.
		assertFalse(register.isFinishing());

		// Only the name changes; both password fields still hold "pw" from the first attempt.
		type(register, R.id.editText_UserName, "lily");
		register.findViewById(R.id.button_confirm).performClick();
		TestPlatform.waitFor(register::isFinishing);
		// Success stores the new user's id in AppData: 2, following the seeded user 1.
		assertEquals(2, AppData.GetInstance(register).getUserId());
		// Matches the platform's stored JSON text, including the space after the colon.
		assertTrue(platform.data().contains("\"login\": \"lily\""));
		// Register's result code and intent are handed to Login by hand, because the two
		// activities were built separately.
		shadowOf(login).receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		// The accepted result makes Login go on to AddDevice.
		assertEquals(AddDevice.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongOldPasswordToastsAndTheRightOneChangesTheRememberedPassword() throws Exception {
		// Besides user 1, one device owned by that user is seeded so Setting has a selected
		// device.
		platform = TestPlatform.start("{\"users\":[{\"id\":1,\"login\":\"demo\",\"pass\":\"123456\"}],"
				+ "\"devices\":[{\"id\":1,\"imei\":\"1\",\"userId\":1,\"status\":\"1\"}]}");
		// Login is only built, not set up; it serves as the context AppData needs.
		AppData data = AppData.GetInstance(Robolectric.buildActivity(Login.class).get());
		data.setUserId(1);
		data.setSelectedDevice(1);
		data.setDeviceListArray("{\"arr\":[{\"id\":1,\"name\":\"Tom\",\"model\":0}]}");
		data.setLoginRemember(true);
		data.setUserPass("123456");
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		ListView list = (ListView) setting.findViewById(R.id.listView);
		// Position 10 of Setting's list is the row that starts Password, as the intent read next
		// shows.
		list.performItemClick(null, 10, 10);
		Intent started = shadowOf(setting).getNextStartedActivity();
		Password password = Robolectric.buildActivity(Password.class, started).setup().get();
		type(password, R.id.editText_OldPassword, "wrong");
		type(password, R.id.editText_NewPassword, "abc");
		type(password, R.id.editText_NewPassword2, "abc");
		password.findViewById(R.id.button_confirm).performClick();
		TestPlatform.waitFor(() -> password.getString(R.string.old_password_error).equals(ShadowToast.getTextOfLatestToast()));
		// A wrong old password keeps Password open.
		assertFalse(password.isFinishing());

		// Only the old password changes; both new-password fields still hold "abc".
		type(password, R.id.editText_OldPassword, "123456");
		password.findViewById(R.id.button_confirm).performClick();
		TestPlatform.waitFor(password::isFinishing);
		toast(password, R.string.password_changed);
		// With remember-login on, the remembered password in AppData is replaced by the new one.
		assertEquals("abc", data.getUserPass());
		assertTrue(platform.data().contains("\"pass\": \"abc\""));
	}
}
