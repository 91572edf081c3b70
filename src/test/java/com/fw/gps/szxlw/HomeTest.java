/*
 * Tests Home, Main, DeviceList, AddDevice and the Alert service. start() seeds the platform from
 * DATA with no voices, sets user 1 and the selected device Amy, and caches a list holding only Amy
 * in Application, so screens show that cache until a refresh. clickTiles walks Home's view flipper
 * and records what each button opens, refreshed opens DeviceList and waits for the platform's
 * list, and scan feeds a code through MipcaActivityCapture. voices rewrites the data file so
 * Alert's polling sees new voice entries, and pass runs the main looper for real time.
 */
package com.fw.gps.szxlw;

import static com.fw.gps.szxlw.LoginTest.confirm;
import static com.fw.gps.szxlw.LoginTest.opened;
import static com.fw.gps.szxlw.TestPlatform.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.fw.gps.szxlw.activity.*;
import com.fw.gps.szxlw.service.Alert;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.zbar.lib.MipcaActivityCapture;

import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** Home, DeviceList, AddDevice and the Alert service against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ImplicitServices.class)
public class HomeTest {

	/**
	 * Single quotes become double quotes once built, and VOICES is replaced by the voice entries.
	 * Tom has status "1", Amy "3-2h", and Watch 3 has no userId, so it is free to bind; the one
	 * SOS alarm belongs to Amy.
	 */
	static final String DATA = ("{'devices':[{'id':1,'imei':'1','userId':1,'name':'Tom','status':'1'},{'id':2,'imei':'2','userId':1,"
			+ "'name':'Amy','status':'3-2h'},{'id':3,'imei':'3','name':'Watch 3'}],'alarms':[{'id':1,'deviceId':2,'text':'SOS',"
			+ "'time':'08:35'}],'voices':[VOICES]}").replace('\'', '"');
	/**
	 * Only Amy is cached, so lists show just Amy until a refresh.
	 */
	static final String CACHED = "{\"arr\":[{\"id\":2,\"name\":\"Amy\",\"status\":\"3\"}]}";

	private TestPlatform platform;
	private AppData data;
	private Application app;
	private ServiceController<Alert> alert;

	@Before
	public void start() throws Exception {
		platform = TestPlatform.start(DATA.replace("VOICES", ""));
		app = (Application) RuntimeEnvironment.getApplication();
		data = AppData.GetInstance(app);
		data.setUserId(1);
		data.setSelectedDevice(2);
		data.setSelectedDeviceName("Amy");
		// Application receives both the parsed array and its raw text.
		app.SetDeviceListArray(new JSONObject(CACHED).getJSONArray("arr"), CACHED);
	}

	@After
	public void stop() throws Exception {
		// Only the Alert tests create the service, so alert may be null.
		if (alert != null) {
			alert.destroy();
		}
		platform.stop();
	}

	@Test
	public void homeStartsAlertAndShowsTheDeviceStatusAndItsLatestAlarm() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Home starts the Alert service on creation, identified here by its action.
		assertEquals(AppData.Alert_Service, shadowOf(app).getNextStartedService().getAction());
		View alarm = home.findViewById(R.id.linearlayout_alarm);
		waitFor(() -> alarm.getVisibility() == View.VISIBLE);
		// The title joins the selected name, the offline label and the "2h" from status "3-2h".
		assertEquals("Amy " + app.getString(R.string.offline) + " 2h", ((TextView) home.findViewById(R.id.textView_Title)).getText().toString());
		assertEquals("08:35 SOS", ((TextView) home.findViewById(R.id.textView_alarm)).getText().toString());
	}

	/**
	 * Depth-first walk that clicks every Button in tree order and records the started activity's
	 * short class name minus its first 10 characters, which drops the ".activity." prefix, or "-"
	 * when nothing started.
	 */
	private static void clickTiles(View view, Home home, List<String> opened) {
		if (view instanceof Button) {
			view.performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			opened.add(next == null ? "-" : next.getComponent().getShortClassName().substring(10));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clickTiles(((ViewGroup) view).getChildAt(i), home, opened);
			}
		}
	}

	@Test
	public void eachTileOpensItsScreenAndLogoutStopsAlertAndReturnsToLogin() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		List<String> opened = new ArrayList<String>();
		clickTiles(home.findViewById(R.id.viewFlipper), home, opened);
		// The last button starts nothing directly and is the logout, answered by confirm below.
		assertEquals(Arrays.asList("DeviceTracking", "DeviceHistory", "DeviceZone", "Setting", "DeviceMessage", "VoiceComm",
				"Pedometer", "Navigation", "AlarmSet", "Love", "OfflineMap", "UserInfo", "-"), opened);
		// Confirming the logout stops Alert and opens Login.
		confirm();
		assertEquals(AppData.Alert_Service, shadowOf(app).getNextStoppedService().getAction());
		assertEquals(Login.class.getName(), opened(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	private static List<String> names(DeviceList list) {
		ListView view = list.findViewById(R.id.listView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			names.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.devicelist_item_textView_name)).getText().toString());
		}
		return names;
	}

	/**
	 * Starts from the cached Amy alone, then refreshes to user 1's two devices; Watch 3 has no
	 * userId and is not listed.
	 */
	private static DeviceList refreshed() throws Exception {
		DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
		assertEquals(Arrays.asList("Amy"), names(list));
		list.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> names(list).equals(Arrays.asList("Tom", "Amy")));
		return list;
	}

	@Test
	public void deviceListRefreshesAndShowsAllOnlineOrOffline() throws Exception {
		DeviceList list = refreshed();
		// Tom's status "1" counts as online and Amy as offline.
		list.findViewById(R.id.button_online).performClick();
		assertEquals(Arrays.asList("Tom"), names(list));
		list.findViewById(R.id.button_offline).performClick();
		assertEquals(Arrays.asList("Amy"), names(list));
	}

	@Test
	public void pickingADeviceSelectsItAndItsBroadcastTakesMainBackToHome() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main is switched to tab 1 so the return to tab 0 can be seen.
		main.getTabHost().setCurrentTab(1);
		((ListView) refreshed().findViewById(R.id.listView)).performItemClick(null, 0, 0);
		assertEquals(1, data.getSelectedDevice());
		assertEquals("Tom", data.getSelectedDeviceName());
		// Idling delivers the selection broadcast to Main, which goes back to tab 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void deletingTheSelectedDeviceAsksRemovesItAndSelectsTheNext() throws Exception {
		DeviceList list = refreshed();
		list.findViewById(R.id.button_del).performClick();
		ListView view = list.findViewById(R.id.listView);
		view.getAdapter().getView(1, null, view).findViewById(R.id.devicelist_item_btn_del).performClick();
		// The negative button is pressed, and the selection still being Amy below shows nothing
		// was deleted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list.findViewById(R.id.button_all).performClick();
		assertEquals(2, data.getSelectedDevice());
		view.getAdapter().getView(1, null, view).findViewById(R.id.devicelist_item_btn_del).performClick();
		// The prompt names the device: the sure_del text followed by "Amy?".
		assertEquals(app.getString(R.string.sure_del) + "Amy?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		waitFor(() -> names(list).equals(Arrays.asList("Tom")));
		assertEquals(app.getString(R.string.del_suc), ShadowToast.getTextOfLatestToast());
		// The device is unbound rather than removed: Amy's entry stays at index 1 with userId 0.
		assertEquals(0, new JSONObject(platform.data()).getJSONArray("devices").getJSONObject(1).getInt("userId"));
		// With the selected Amy gone, the selection moves to the remaining Tom.
		assertEquals(1, data.getSelectedDevice());
		assertEquals("Tom", data.getSelectedDeviceName());
	}

	/**
	 * Starts the scanner for a result, types code into its edit field, presses its button and
	 * passes the result back to AddDevice.
	 */
	private static void scan(AddDevice add, String code) {
		add.findViewById(R.id.rl_sweep).performClick();
		Intent toScan = shadowOf(add).getNextStartedActivityForResult().intent;
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, toScan).setup().get();
		((EditText) capture.findViewById(android.R.id.edit)).setText(code);
		capture.findViewById(android.R.id.button1).performClick();
		shadowOf(add).receiveResult(toScan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	@Test
	public void scanningAFreeDeviceBindsItAndTheListReloads() throws Exception {
		DeviceList list = refreshed();
		list.findViewById(R.id.button_add).performClick();
		Intent toAdd = shadowOf(list).getNextStartedActivityForResult().intent;
		AddDevice add = Robolectric.buildActivity(AddDevice.class, toAdd).setup().get();
		// Code "3" matches the unbound Watch 3.
		scan(add, "3");
		waitFor(add::isFinishing);
		assertEquals(app.getString(R.string.add_device_suc), ShadowToast.getTextOfLatestToast());
		// The list gets AddDevice's result code with no data and reloads to include Watch 3.
		shadowOf(list).receiveResult(toAdd, shadowOf(add).getResultCode(), null);
		waitFor(() -> names(list).contains("Watch 3"));
	}

	@Test
	public void scanningAnUnknownOrABoundCodeToastsWhy() throws Exception {
		AddDevice add = Robolectric.buildActivity(AddDevice.class).setup().get();
		// "9" matches no device and "1" is Tom, who is already bound; counting toasts keeps the
		// two replies apart.
		scan(add, "9");
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.ID_no_exist), ShadowToast.getTextOfLatestToast());
		scan(add, "1");
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(app.getString(R.string.registered), ShadowToast.getTextOfLatestToast());
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void aNewAlarmRaisesANotificationThatOpensDeviceMessageWithTheSetSound() throws Exception {
		// Alarm alerts and sound are both on, so Amy's SOS notification uses the default sound.
		data.setAlarmAlert(true);
		data.setAlertSound(true);
		alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		waitFor(() -> notifications().size() == 1);
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals(Notification.DEFAULT_SOUND, n.defaults);
		// The title is the device name followed directly by the alarm text.
		assertEquals("AmySOS", shadowOf(n).getContentTitle());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DeviceMessage.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("deviceId", 0));
	}

	private void voices(String voices) throws Exception {
		// Rewrites the whole data file with the given voice entries; Alert sees them on its next
		// poll.
		Files.write(platform.dataFile.toPath(), DATA.replace("VOICES", voices.replace('\'', '"')).getBytes("UTF-8"));
	}

	/** Runs the main looper for ms of real time (Alert polls every 5 s). */
	private static void pass(long ms) throws InterruptedException {
		// Idles, sleeps 20 ms and repeats until ms have passed, so replies posted from other
		// threads get run.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void withAlarmsOffOnlyANewVoiceIsNotifiedUnlessItsDevicesVoiceScreenIsShown() throws Exception {
		alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		// Alarm alerts are off, so the seeded SOS raises nothing.
		pass(1000);
		assertEquals(0, notifications().size());
		voices("{'id':1,'deviceId':2}");
		waitFor(() -> notifications().size() == 1);
		Intent open = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(VoiceComm.class.getName(), open.getComponent().getClassName());
		assertEquals("2 Amy", open.getIntExtra("deviceId", 0) + " " + open.getStringExtra("deviceName"));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Device 2's voice screen now counts as shown.
		data.setVoiceShowDevice(2);
		voices("{'id':1,'deviceId':2},{'id':2,'deviceId':2}");
		// 5.5 s is longer than one 5 s poll, so voice 2 has been seen and, being for the shown
		// device, raised nothing.
		pass(5500);
		assertEquals(0, notifications().size());
		// Voice 3 is from device 1, whose screen is not shown, so it is notified.
		voices("{'id':1,'deviceId':2},{'id':2,'deviceId':2},{'id':3,'deviceId':1}");
		waitFor(() -> notifications().size() == 1);
		assertEquals(1, shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent().getIntExtra("deviceId", 0));
	}
}
