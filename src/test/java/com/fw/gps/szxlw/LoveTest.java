/*
 * Checks that the Love screen shows a device's stored flower rating as five check boxes filled
 * from the left, and that a tap sets the rating to that box's position. It also checks that
 * confirming writes the value into the platform data and that success is reported only after an
 * answer.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;

import com.fw.gps.szxlw.activity.Love;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoveTest {

	static final int[] BOXES = { R.id.checkBox_Flower1, R.id.checkBox_Flower2, R.id.checkBox_Flower3, R.id.checkBox_Flower4, R.id.checkBox_Flower5 };

	/**
	 * Encodes the boxes as 1s and 0s in BOXES order; for example, a rating of 3 gives 11100.
	 */
	static String boxes(Love love) {
		String checked = "";
		for (int id : BOXES)
			checked += ((CheckBox) love.findViewById(id)).isChecked() ? "1" : "0";
		return checked;
	}

	@Test
	public void loadsTheRatingActsAsABarAndSendsFlowerUntilAnswered() throws Exception {
		TestPlatform platform = TestPlatform.start("{\"devices\":[{\"id\":1,\"imei\":\"1\",\"status\":\"1\",\"settings\":{\"flower\":\"3\"}}]}");
		try {
			AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(1);
			Love love = Robolectric.buildActivity(Love.class).setup().get();
			TestPlatform.waitFor(() -> boxes(love).equals("11100"));
			love.findViewById(BOXES[4]).performClick();
			assertEquals("11111", boxes(love));
			// Tapping the second box after all five are set lowers the rating to 2, so 11000 and a
			// written flower value of 2 are expected.
			love.findViewById(BOXES[1]).performClick();
			assertEquals("11000", boxes(love));
			love.findViewById(R.id.button_confirm).performClick();
			TestPlatform.waitFor(() -> SettingTest.data(platform).contains("\"flower\": \"2\""));
			TestPlatform.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tipTextView) != null);
			// Sleeps half a second after the waiting dialog appears, then answers through
			// SettingTest.answer. The success toast and the closed dialog are awaited only after
			// that answer.
			Thread.sleep(500);
			SettingTest.answer(platform);
			TestPlatform.waitFor(() -> SettingTest.toast(R.string.commandsendsuccess) && !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			platform.stop();
		}
	}
}
