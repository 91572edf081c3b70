/*
 * Robolectric tests of the VoiceComm screen against a TestPlatform seeded with DATA. start puts a
 * watch recording in the platform's files folder and picks user 1. open launches the screen for
 * device 2 and waits until its list has loaded. Each MediaPlayer the app creates is caught in
 * player, so a test can wait for playback to start. The tests cover listing and playing a
 * downloaded voice, a download that fails until the file is in the cache, and recording by holding
 * the button and sending on release.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fw.gps.szxlw.activity.VoiceComm;
import com.fw.gps.util.AppData;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	/**
	 * Three voices: two of device 2 and one of device 1. The screen opened for device 2 therefore
	 * shows two rows: voice 1 from the watch (isApp 0, shown under the device name) and voice 2
	 * from the app (shown as me). Only w.amr is written to the platform's files, so gone.amr
	 * cannot be downloaded.
	 */
	static final String DATA = "{\"devices\":[{\"id\":1,\"imei\":\"1\",\"userId\":1,\"name\":\"Tom\"},{\"id\":2,\"imei\":\"2\",\"userId\":1,\"name\":\"Amy\"}],"
			+ "\"voices\":[{\"id\":1,\"deviceId\":2,\"isApp\":0,\"file\":\"w.amr\",\"time\":\"2025/01/10 08:00:00\",\"length\":3},"
			+ "{\"id\":2,\"deviceId\":2,\"isApp\":1,\"file\":\"gone.amr\",\"time\":\"2025/01/10 08:01:00\",\"length\":2},"
			+ "{\"id\":3,\"deviceId\":1,\"isApp\":0,\"file\":\"w.amr\",\"time\":\"2025/01/10 08:02:00\",\"length\":3}]}";

	TestPlatform platform;
	MediaPlayer player;

	@Before
	public void start() throws Exception {
		platform = TestPlatform.start(DATA);
		// The bytes "watch" become the platform's copy of w.amr. The first test finds these same
		// bytes in the cache after playback, which shows the file was downloaded.
		Files.write(new File(platform.dataFile.getParentFile(), "files/w.amr").toPath(), "watch".getBytes());
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setUserId(1);
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(1);
		// Keeps the latest MediaPlayer the app creates, so tests can poll isPlaying on it.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
	}

	@After
	public void stop() throws Exception {
		platform.stop();
	}

	ActivityController<VoiceComm> open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceComm.class).putExtra("deviceId", 2).putExtra("deviceName", "Amy");
		ActivityController<VoiceComm> controller = Robolectric.buildActivity(VoiceComm.class, intent).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.listView);
		// The rows arrive asynchronously, so this polls until at least voices 1 and 2 are listed.
		TestPlatform.waitFor(() -> list.getAdapter().getCount() >= 2);
		return controller;
	}

	/**
	 * Registers media info (1000 ms long, no preparation delay) for the path where the screen
	 * caches a voice id, cacheDir/voice/<id>.amr, so the shadow player can prepare and play it.
	 * Returns that path.
	 */
	String cached(VoiceComm screen, int id) {
		String path = screen.getCacheDir().getPath() + "/voice/" + id + ".amr";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return path;
	}

	@Test
	public void listsTheDevicesVoicesAndPlaysOneAfterDownloadingIt() throws Exception {
		ActivityController<VoiceComm> controller = open();
		VoiceComm screen = controller.get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Amy", MessageTest.row(list, 0, R.id.list_item_textView_Name));
		assertEquals(screen.getString(R.string.me), MessageTest.row(list, 1, R.id.list_item_textView_Name));
		assertEquals(screen.getString(R.string.voice_length, 3), MessageTest.row(list, 0, R.id.list_item_textView_Length));
		// While it is open, the screen records device 2 as the one whose voices are showing;
		// pausing the screen resets this to 0.
		assertEquals(2, AppData.GetInstance(screen).getVoiceShowDevice());
		String path = cached(screen, 1);
		// Position 0 is voice 1, which is not cached yet, so it is downloaded before it plays. Its
		// cache file must then hold the platform's "watch" bytes.
		list.performItemClick(null, 0, 0);
		TestPlatform.waitFor(() -> player != null && player.isPlaying());
		assertArrayEquals("watch".getBytes(), Files.readAllBytes(new File(path).toPath()));
		controller.pause();
		assertEquals(0, AppData.GetInstance(screen).getVoiceShowDevice());
	}

	@Test
	public void aVoiceTheServerLacksFailsUntilItIsInTheCache() throws Exception {
		VoiceComm screen = open().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		String path = cached(screen, 2);
		// Position 1 is voice 2, whose file gone.amr the platform lacks, so the download fails
		// with a toast. Once the file is written to the cache path, the same click plays it.
		list.performItemClick(null, 1, 1);
		TestPlatform.waitFor(() -> screen.getString(R.string.voice_download_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The voice folder in the cache may not exist yet, so it is made before writing.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), "mine".getBytes());
		list.performItemClick(null, 1, 1);
		TestPlatform.waitFor(() -> player != null && player.isPlaying());
	}

	@Test
	public void holdingRecordsAndReleasingSendsTheRecording() throws Exception {
		VoiceComm screen = open().get();
		View button = screen.findViewById(R.id.button_record);
		// A 6-byte AMR header, then 100 frames of 32 bytes each, every frame starting with the
		// same byte. The screen is expected to show this recording as 2 long.
		byte[] amr = new byte[6 + 100 * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
		for (int i = 6; i < amr.length; i += 32) {
			amr[i] = 0x3C;
		}
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The recording is written between press and release, to the cache file the screen reads
		// and sends when the button is let go.
		Files.write(new File(screen.getCacheDir(), "record.amr").toPath(), amr);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ListView list = (ListView) screen.findViewById(R.id.listView);
		TestPlatform.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(screen.getString(R.string.me), MessageTest.row(list, 2, R.id.list_item_textView_Name));
		assertEquals(screen.getString(R.string.voice_length, 2), MessageTest.row(list, 2, R.id.list_item_textView_Length));
		// The upload is stored as voice_4.amr, id 4 following the three voices in DATA, and must
		// hold exactly the recorded bytes.
		File sent = new File(platform.dataFile.getParentFile(), "files/voice_4.amr");
		assertTrue(Arrays.equals(amr, Files.readAllBytes(sent.toPath())));
	}
}
