/*
 * Drives the login flow with Robolectric. Each test starts a TestPlatform seeded from DATA, fills
 * and submits the Login form through logIn, then waits on the toast, dialog or started activity
 * that the asynchronous reply produces. AppData for the running application is preset before a
 * login to shape the outcome, and read afterwards to check what was remembered and selected. The
 * last test builds Main directly and inspects the intent behind its monitoring tab.
 */
package com.fw.gps.szxlw;

import static com.fw.gps.szxlw.TestPlatform.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.szxlw.activity.*;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Login, UpdateManager and Main against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class LoginTest {

	/**
	 * Single quotes keep the JSON readable and are turned into double quotes once, when the class
	 * loads. User 1 owns device 1 (Tom) and device 2 (Amy). User 2, solo, owns none, which drives
	 * the add-device case. The version and package fields feed the update check.
	 */
	static final String DATA = ("{'version':'1.0','package':'u.apk','users':[{'id':1,'login':'demo','pass':'123456','name':'Demo',"
			+ "'phone':'138','timeZone':'UTC'},{'id':2,'login':'solo','pass':'1'}],'devices':[{'id':1,'imei':'1','userId':1,"
			+ "'name':'Tom'},{'id':2,'imei':'2','userId':1,'name':'Amy'}]}").replace('\'', '"');

	private TestPlatform platform;
	private AppData data;

	@Before
	public void start() throws Exception {
		// Each test gets its own platform, and the @After method stops it whether the test passed
		// or failed.
		platform = TestPlatform.start(DATA);
		data = AppData.GetInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() throws Exception {
		platform.stop();
	}

	/**
	 * Builds Login through setup() so its views exist, fills the three fields and clicks the
	 * button. The result arrives asynchronously, so callers wait on it rather than asserting at
	 * once.
	 */
	private Login logIn(String name, String pass, boolean remember) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
		((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(remember);
		login.findViewById(R.id.button_login).performClick();
		return login;
	}

	/**
	 * Waits with peek, which leaves the queued intent in place, then takes it with
	 * getNextStartedActivity, which removes it. A second call therefore sees the next started
	 * activity, not the same one.
	 */
	static Intent opened(android.app.Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Clicks the positive button of the most recent AlertDialog, then idles the main looper so
	 * work posted by the click, such as a new dialog or started activity, runs before the caller
	 * checks.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wrongPasswordToasts() throws Exception {
		logIn("demo", "654321", true);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.username_or_password_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goodLoginRemembersCachesTheListKeepsTheSelectionAndOpensMain() throws Exception {
		// User 1 with device 2 selected. The logged-in user matches the stored id, so selection 2
		// is expected to survive the login, along with its name Amy.
		data.setUserId(1);
		data.setSelectedDevice(2);
		Login login = logIn("demo", "123456", true);
		assertEquals(Main.class.getName(), opened(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertTrue(data.getLoginRemember());
		assertEquals("demo/123456", data.getUserName() + "/" + data.getUserPass());
		assertEquals(2, Application.GetDeviceListArray().length());
		assertTrue(data.getDeviceListArray().contains("\"Amy\""));
		assertEquals(2, data.getSelectedDevice());
		assertEquals("Amy", data.getSelectedDeviceName());
	}

	@Test
	public void anotherUsersSelectionGivesWayToTheFirstDevice() throws Exception {
		// The stored user id 2 differs from the user logging in. The expected outcome is a
		// selection reset to the first listed device (Tom) with model 0. With remember off, the
		// saved user name is expected to be empty.
		data.setUserId(2);
		data.setSelectedDevice(2);
		data.setSelectedDeviceModel(150);
		opened(logIn("demo", "123456", false));
		assertEquals(1, data.getSelectedDevice());
		assertEquals(0, data.getSelectedDeviceModel());
		assertEquals("Tom", data.getSelectedDeviceName());
		assertEquals("", data.getUserName());
	}

	@Test
	public void aUserWithoutDevicesIsAskedToAddOne() throws Exception {
		Login login = logIn("solo", "1", false);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(login.getString(R.string.nodevice), ShadowToast.getTextOfLatestToast());
		assertEquals(login.getString(R.string.add_device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		confirm();
		assertEquals(AddDevice.class.getName(), opened(login).getComponent().getClassName());
	}

	@Test
	public void aNewerVersionIsDownloadedFromThePlatformAndHandedToTheInstaller() throws Exception {
		// Raising the version in the data file to 2.0 and writing u.apk under files/ beside it
		// makes the update check offer that file. The two confirm calls accept the new-version
		// prompt and then the following dialog before the install intent is expected.
		Files.write(platform.dataFile.toPath(), DATA.replace("1.0", "2.0").getBytes("UTF-8"));
		Files.write(new File(platform.dataFile.getParentFile(), "files/u.apk").toPath(), "v2".getBytes("UTF-8"));
		Login login = logIn("demo", "123456", false);
		// A ProgressDialog is latest while the check runs. Waiting until the latest dialog is no
		// longer one lets the message assertion see the prompt.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(login.getString(R.string.find_new_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		confirm();
		Intent install = opened(login);
		assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
		assertEquals("v2", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	/**
	 * Reads the tab_monitoring spec through Robolectric's TabHost shadows and returns the activity
	 * class named by its content intent.
	 */
	private static String monitoringTab(Main main) {
		ShadowTabHost tabs = Shadow.extract(main.getTabHost());
		ShadowTabHost.ShadowTabSpec tab = Shadow.extract(tabs.getSpecByTag("tab_monitoring"));
		return tab.getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void mainLoadsTheProfileAndTakesTheMonitoringTabOfTheMapType() throws Exception {
		data.setUserId(1);
		// Map type 2 is expected to give Monitoring and map type 1 MonitoringG. A second Main is
		// built after the change so the new map type is read.
		data.setMapType(2);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(() -> data.getName().equals("Demo"));
		assertEquals("138 UTC", data.getContactPhone() + " " + data.getUserTimeZone());
		assertEquals(Monitoring.class.getName(), monitoringTab(main));
		data.setMapType(1);
		assertEquals(MonitoringG.class.getName(), monitoringTab(Robolectric.buildActivity(Main.class).setup().get()));
	}
}
