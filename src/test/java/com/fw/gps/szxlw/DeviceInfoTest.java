/*
 * Tests DeviceInfo: showing a device's fields and head photo, saving an edited height, and
 * replacing the photo through an album pick or the camera followed by a crop. setUp seeds one
 * device whose headImg is tom.png and copies an app drawable to files/tom.png beside the
 * platform's data file, then selects that device. tearDown stops the platform. Native graphics
 * mode gives real bitmap sizes and pixels, which the photo checks compare.
 */
package com.fw.gps.szxlw;

import static com.fw.gps.szxlw.TestPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.szxlw.activity.DeviceInfo;
import com.fw.gps.util.AppData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInfoTest {

	private TestPlatform platform;

	@Before
	public void setUp() throws Exception {
		platform = TestPlatform.start("{\"devices\":[{\"id\":1,\"imei\":\"35800\",\"name\":\"Tom\",\"height\":\"120\",\"headImg\":\"tom.png\"}]}");
		// Places the image under files/ next to the data file, under the headImg name seeded
		// above.
		Files.copy(Paths.get("src/main/res/drawable/love.png"), new File(platform.dataFile.getParentFile(), "files/tom.png").toPath());
		// DeviceInfo shows whichever device AppData has selected.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(1);
	}

	@After
	public void tearDown() throws Exception {
		platform.stop();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the bitmap behind the iv_head drawable, which is cast to BitmapDrawable.
	 */
	private static Bitmap photo(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_head)).getDrawable()).getBitmap();
	}

	@Test
	public void showsTheDetailsAndPhotoAndSavesAnEdit() throws Exception {
		DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class).setup().get();
		// Waits for both the name and the loaded photo; 64 is the width the test expects from the
		// copied image.
		waitFor(() -> text(info, R.id.tv_devicename).equals("Tom") && photo(info).getWidth() == 64);
		assertEquals("35800", text(info, R.id.tv_device_ID));
		// The first click on button_save comes before typing into et_height and the second one
		// saves.
		info.findViewById(R.id.button_save).performClick();
		((EditText) info.findViewById(R.id.et_height)).setText("125");
		info.findViewById(R.id.button_save).performClick();
		waitFor(() -> text(info, R.id.tv_height).equals("125"));
		assertEquals(info.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
		assertTrue(platform.data().contains("\"height\": \"125\""));
		// Saving without a new photo leaves the stored headImg unchanged.
		assertTrue(platform.data().contains("\"headImg\": \"tom.png\""));
	}

	@Test
	public void aCroppedPhotoFromGalleryOrCameraBecomesTheDevicesPhoto() throws Exception {
		DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class).setup().get();
		waitFor(() -> text(info, R.id.tv_devicename).equals("Tom"));
		// As in the test above, one save click comes before the edit.
		info.findViewById(R.id.button_save).performClick();
		info.findViewById(R.id.iv_head).performClick();
		// Tapping the photo opens a popup window, and its albums button starts the gallery pick.
		shadowOf(info.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_albums).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A picked image URI is returned, and DeviceInfo then starts a crop on that same URI.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals(picked, crop.getData());
		// The camera writes avatar.png (its intent needs the media store, which the JVM lacks).
		info.onActivityResult(0, Activity.RESULT_OK, null);
		// On the camera path the crop is started on avatar.png, which the last path segment of the
		// started intent shows.
		assertEquals("avatar.png", shadowOf(info).getNextStartedActivity().getData().getLastPathSegment());

		// A 150 by 150 blue bitmap is returned as the crop's "data" extra; its size differs from
		// the 64-wide original so the reload can tell them apart.
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.BLUE);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		info.findViewById(R.id.button_save).performClick();
		waitFor(() -> info.getString(R.string.saveSucess).equals(ShadowToast.getTextOfLatestToast()));
		// A fresh DeviceInfo loads from the platform, so the checks below show the cropped photo
		// was stored, not just displayed.
		DeviceInfo again = Robolectric.buildActivity(DeviceInfo.class).setup().get();
		waitFor(() -> photo(again).getWidth() == 150);
		// Checks the pixel colour as well as the size.
		assertEquals(Color.BLUE, photo(again).getPixel(5, 5));
	}
}
