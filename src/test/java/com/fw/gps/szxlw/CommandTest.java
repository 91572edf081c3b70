/*
 * Tests Command's list of sent commands: paging by 30, the status text for each send or response
 * state, and a refresh after the platform data changes. The test builds 31 commands in which only
 * the first is unsent, starts a platform with them, and reads rows through the adapter with
 * text(). Scrolling is simulated by calling the ListView's scroll listener directly. The
 * platform's data file is rewritten mid-test so that the refresh picks up a response.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.szxlw.activity.Command;
import com.fw.gps.util.AppData;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

	/**
	 * Inflates the row at position through the adapter and returns the text of view id, or null
	 * when that view is not VISIBLE, so a hidden field reads as null.
	 */
	static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return row.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(id)).getText().toString() : null;
	}

	@Test
	public void listsCommandsWithStatusPagesBy30OnScrollAndRefreshes() throws Exception {
		StringBuilder commands = new StringBuilder();
		// Command i gets type "Ci" and isSend 0 only when i is 1, so C1 waits to be sent while C2
		// to C31 have been sent.
		for (int i = 1; i <= 31; i++)
			commands.append(",{\"id\":" + i + ",\"deviceId\":1,\"type\":\"C" + i + "\",\"sendDate\":\"2025/01/10 08:00:00\",\"isSend\":" + (i > 1 ? 1 : 0) + "}");
		// substring(1) drops the comma that leads the first appended entry.
		TestPlatform platform = TestPlatform.start("{\"devices\":[{\"id\":1,\"imei\":\"1\"}],\"commands\":[" + commands.substring(1) + "]}");
		try {
			AppData.GetInstance(org.robolectric.RuntimeEnvironment.getApplication()).setSelectedDevice(1);
			Command command = Robolectric.buildActivity(Command.class).setup().get();
			ListView list = (ListView) command.findViewById(R.id.listView);
			// The first page holds 30 of the 31 commands.
			TestPlatform.waitFor(() -> list.getAdapter().getCount() == 30);
			// Row 0 is C31, so the highest id comes first.
			assertEquals("C31", text(list, 0, R.id.list_item_textView_Name));
			assertEquals(command.getString(R.string.commandsending), text(list, 0, R.id.list_item_textView_Status));
			// The listener is read by reflection from ListView's field.
			AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
			// First visible 20 plus 10 visible equals the total of 30, so the last row is on
			// screen; the idle state that follows asks for the next page.
			scroll.onScroll(list, 20, 10, 30);
			scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			TestPlatform.waitFor(() -> list.getAdapter().getCount() == 31);
			// Row 30 is C1, the only command with isSend 0.
			assertEquals(command.getString(R.string.commandwaitsend), text(list, 30, R.id.list_item_textView_Status));
			JSONObject data = new JSONObject(platform.data());
			// Index 30 of the stored array is the 31st entry, C31, which is row 0 of the list.
			data.getJSONArray("commands").getJSONObject(30).put("isResponse", 1).put("responseDate", "2025/01/10 08:01:00").put("responseText", "OK");
			Files.write(platform.dataFile.toPath(), data.toString().getBytes("UTF-8"));
			command.findViewById(R.id.button_refresh).performClick();
			// Refresh loads from the first page again, so the count drops from 31 back to 30.
			TestPlatform.waitFor(() -> list.getAdapter().getCount() == 30);
			assertEquals(command.getString(R.string.commandsendsuccess), text(list, 0, R.id.list_item_textView_Status));
			assertEquals("OK", text(list, 0, R.id.list_item_textView_Command));
			assertEquals(command.getString(R.string.responsetime) + ":2025/01/10 08:01:00", text(list, 0, R.id.list_item_textView_ReTime));
		} finally {
			// In finally so the platform stops even when an assertion fails.
			platform.stop();
		}
	}
}
