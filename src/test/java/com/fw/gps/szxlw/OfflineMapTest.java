/*
 * Steps the OfflineMap screen through search, download, pause, resume and removal. The main looper
 * is advanced by fixed amounts so the download state can be read at known points.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.szxlw.activity.OfflineMap;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

	@Test
	public void findsACityDownloadsItWithProgressPausesAndRemovesIt() {
		OfflineMap screen = Robolectric.buildActivity(OfflineMap.class).setup().get();
		EditText city = (EditText) screen.findViewById(R.id.editText_city);
		TextView state = (TextView) screen.findViewById(R.id.textView_state);
		city.setText("Atlantis");
		screen.findViewById(R.id.button_search).performClick();
		assertEquals(screen.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());

		// Search is expected to match regardless of case, so beijing finds Beijing with its size.
		city.setText("beijing");
		screen.findViewById(R.id.button_search).performClick();
		assertEquals("Beijing (59 MB)", ((TextView) screen.findViewById(R.id.textView_city)).getText().toString());
		assertEquals("Not downloaded", state.getText().toString());
		screen.findViewById(R.id.button_start).performClick();
		// After 1.5 s the state reads 30%. Two more seconds while paused leave it there, and four
		// seconds after resuming it reads complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Downloading 30%", state.getText().toString());
		screen.findViewById(R.id.button_pause).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Paused at 30%", state.getText().toString());
		screen.findViewById(R.id.button_start).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("Downloaded", state.getText().toString());
		screen.findViewById(R.id.button_remove).performClick();
		assertEquals("Not downloaded", state.getText().toString());
	}
}
