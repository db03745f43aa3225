/*
 * Launches the camera activity from the package's launcher intent with one back camera registered,
 * then checks the content view, the preview TextureView, the camera permission request, landscape
 * orientation and that the billing setup and SKU callbacks were logged.
 */
package torrodex.edsgifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

/** Starts the app the way a launcher does. The README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherIntentBuildsTheCameraScreenAndConnectsBilling()
	{
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers one back-facing camera at id 0 so a camera is present when the activity
		// starts.
		ShadowCamera.addCameraInfo(0, back);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("torrodex.edsgifcamera");

		EDS_MainActivity activity = Robolectric.buildActivity(EDS_MainActivity.class, launch).setup().get();
		// The billing stub posts its setup and SKU answers to the main looper; idling runs them so
		// their messages exist before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.linear_layout_parent, shadowOf(activity).getContentView());
		assertTrue(activity.linear_layout_video_preview.getChildAt(0) instanceof TextureView);
		// Only index 1 of the last permission request is checked; other entries are not asserted.
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		List<String> messages = CameraScreenTest.Messages();
		assertTrue(messages.contains("Billing client setup finished"));
		assertTrue(messages.contains("SKU details have arrived"));
	}
}
