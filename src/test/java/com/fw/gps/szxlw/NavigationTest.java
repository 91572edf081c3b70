/*
 * Walks the Navigation screen through three clicks of the navigate button. The first comes with no
 * phone position, the second after a simulated GPS fix but with no Baidu Map app installed. The
 * third comes with that package installed, where the started intent should target it with a route
 * from the phone's fix to the device's last position.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.fw.gps.szxlw.activity.Navigation;
import com.fw.gps.util.AppData;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void handsTheRouteToTheBaiduMapAppOnceBothPositionsAreKnown() throws Exception {
		TestPlatform platform = TestPlatform.start("{\"devices\":[{\"id\":1,\"userId\":1,\"name\":\"Tom\",\"status\":\"1\"}],"
				+ "\"positions\":[{\"deviceId\":1,\"time\":\"2025/01/10 08:40:00\",\"lat\":22.55,\"lng\":114.06}]}");
		try {
			Application app = RuntimeEnvironment.getApplication();
			// The selected device and its name come from AppData, and the name is expected in the
			// route's destination.
			AppData.GetInstance(app).setSelectedDevice(1);
			AppData.GetInstance(app).setSelectedDeviceName("Tom");
			final Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
			navigation.findViewById(R.id.btn_navi).performClick();
			assertEquals(navigation.getString(R.string.no_position), ShadowToast.getTextOfLatestToast());

			// The fix is delivered through the LocationManager shadow. Idling the main looper for
			// ten seconds runs delayed work, and the wait on textView_car confirms the device
			// position has loaded too.
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(22.54);
			fix.setLongitude(114.05);
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			TestPlatform.waitFor(() -> ((TextView) navigation.findViewById(R.id.textView_car)).getText().toString().contains("08:40"));
			navigation.findViewById(R.id.btn_navi).performClick();
			assertEquals(navigation.getString(R.string.install_baidu), ShadowToast.getTextOfLatestToast());

			PackageInfo baiduMap = new PackageInfo();
			baiduMap.packageName = "com.baidu.BaiduMap";
			shadowOf(app.getPackageManager()).installPackage(baiduMap);
			navigation.findViewById(R.id.btn_navi).performClick();
			Intent route = shadowOf(navigation).getNextStartedActivity();
			assertEquals("com.baidu.BaiduMap", route.getPackage());
			String uri = route.getData().toString();
			// The origin is the simulated fix (22.54,114.05). The destination is device 1's
			// platform position (22.55,114.06) with the name Tom.
			assertTrue(uri, uri.startsWith("bdapp://map/direction?origin=latlng:22.54,114.05|"));
			assertTrue(uri, uri.contains("&destination=latlng:22.55,114.06|name:Tom&mode=driving"));
		} finally {
			platform.stop();
		}
	}
}
