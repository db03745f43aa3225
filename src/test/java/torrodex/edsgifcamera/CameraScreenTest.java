/*
 * Robolectric tests of the camera screen, driving EDS_MainActivity through its views and public
 * fields as a user and the camera would. The static helpers start the activity with chosen cameras
 * and granted permissions, feed it timed preview frames, search view trees and dialogs, read its
 * shared preferences and its "message" log, and register viewer apps; EncoderMenuTest and
 * FileManagerTest reuse them. Each test starts its own activity, then reads back opened camera
 * ids, stored preferences, views, dialogs and started intents.
 */
package torrodex.edsgifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest
{
	/** Registers a back camera (id 0) and, when asked, a front camera (id 1), then starts the app. */
	static EDS_MainActivity StartWithCameras(boolean with_front_camera)
	{
		// Camera ids follow the registration order here, so id 0 is the back camera and id 1 the
		// front one; tests tell which side the app chose from ShadowCamera.getLastOpenedCameraId.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		if (with_front_camera)
		{
			Camera.CameraInfo front = new Camera.CameraInfo();
			front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(1, front);
		}
		return Start();
	}
	static EDS_MainActivity Start()
	{
		// Both permissions are granted before the activity is built, so its permission checks
		// during setup already see them granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("torrodex.edsgifcamera");
		// setup() takes the activity through create, start, resume and becoming visible; idling
		// the main looper afterwards runs the work those steps posted, so callers get a fully
		// started screen.
		EDS_MainActivity activity = Robolectric.buildActivity(EDS_MainActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
	static SharedPreferences Preferences()
	{
		// Tests seed values here before starting the activity, and read back keys such as
		// camera_facing, frames_per_second, number_of_app_uses and has_requested_rating after
		// acting on it.
		return RuntimeEnvironment.getApplication().getSharedPreferences("EDS_MainActivity", Context.MODE_PRIVATE);
	}
	/** The camera device's stand-in: the preview surface becomes available and delivers a frame. */
	static void DeliverFrame(EDS_MainActivity activity, long after_milliseconds)
	{
		// The preview view is read again on every call because switching cameras replaces the
		// layout's child with a new view.
		TextureView texture_view = (TextureView) activity.linear_layout_video_preview.getChildAt(0);
		if (!texture_view.isAvailable())
		{
			// A TextureView reports itself available only once it has a surface texture; giving it
			// one also supplies the texture passed to onSurfaceTextureUpdated.
			texture_view.setSurfaceTexture(new SurfaceTexture(0));
		}
		// The clock moves before the frame arrives, so the activity sees the given gap as elapsed
		// time when it decides whether to keep the frame.
		ShadowSystemClock.advanceBy(Duration.ofMillis(after_milliseconds));
		activity.onSurfaceTextureUpdated(texture_view.getSurfaceTexture());
	}
	static int ResourceOf(Drawable drawable)
	{
		return shadowOf(drawable).getCreatedFromResId();
	}
	/**
	 * Depth-first, root first and then each child in index order, so get(0) on the result is the
	 * first matching view in layout order; the root itself counts when it matches.
	 */
	static <T extends View> List<T> Find(View root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
		{
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i)
			{
				found.addAll(Find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
	static View Content(Dialog dialog)
	{
		// The decor view is the root of the whole dialog window, so a search from it reaches every
		// view in the window, dialog buttons included.
		return dialog.getWindow().getDecorView();
	}
	static Button ButtonWithText(Dialog dialog, int string_id)
	{
		String text = RuntimeEnvironment.getApplication().getString(string_id);
		for (Button button : Find(Content(dialog), Button.class))
		{
			// Returns the first button whose text equals the resolved string, or null, in which
			// case a caller's performClick fails the test with a NullPointerException.
			if (text.equals(button.getText().toString()))
			{
				return button;
			}
		}
		return null;
	}
	/** What the app has logged, in order. */
	static List<String> Messages()
	{
		List<String> messages = new ArrayList<String>();
		// Only entries logged under the "message" tag are kept, and only their text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("message"))
		{
			messages.add(item.msg);
		}
		return messages;
	}
	/** Lets the given scheme be opened by a viewer app, so that no ActivityNotFoundException is thrown. */
	static void AddViewerFor(String scheme)
	{
		// The class name includes the scheme, so calls for different schemes register separate
		// activities, each with its own filter.
		ComponentName viewer = new ComponentName("some.viewer", "some.viewer.View" + scheme);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit startActivity calls resolve only to activities whose filters list the DEFAULT
		// category, so without it the viewer would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void cameraFacingButtonOpensTheOtherCameraInANewPreview()
	{
		EDS_MainActivity activity = StartWithCameras(true);
		View old_preview = activity.linear_layout_video_preview.getChildAt(0);
		assertEquals(R.drawable.button_camera_facing_back, ResourceOf(activity.image_view_camera_facing_button.getBackground()));

		// The click reopens the camera on the other side: id 1 is opened, false is stored under
		// camera_facing (the true default in getBoolean shows a value was written), the button
		// swaps to the front drawable and the preview layout again holds exactly one, new, view.
		activity.image_view_camera_facing_button.performClick();

		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(Preferences().getBoolean("camera_facing", true));
		assertEquals(R.drawable.button_camera_facing_front, ResourceOf(activity.image_view_camera_facing_button.getBackground()));
		assertEquals(1, activity.linear_layout_video_preview.getChildCount());
		assertNotSame(old_preview, activity.linear_layout_video_preview.getChildAt(0));

		// A second click returns to id 0 and stores true, checked against a false default.
		activity.image_view_camera_facing_button.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(Preferences().getBoolean("camera_facing", false));
	}

	@Test
	public void cameraFacingButtonIsHiddenWithOneCameraAndTheOnlySideOpens()
	{
		// A stored front side (false) meets a device whose only camera faces back.
		Preferences().edit().putBoolean("camera_facing", false).commit();
		EDS_MainActivity activity = StartWithCameras(false);

		// With a single camera the facing button's layout is made INVISIBLE.
		assertEquals(View.INVISIBLE, activity.linear_layout_camera_facing_button.getVisibility());
		// No front camera: the app falls back to the back one and stores that side.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(Preferences().getBoolean("camera_facing", false));
	}

	@Test
	public void onlyTheFirstCameraFacingTheStoredWayIsOpened()
	{
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// The same info object is registered under ids 0 and 1, so both cameras face back; with
		// nothing stored the back side is used and id 0, the first match, is opened.
		ShadowCamera.addCameraInfo(1, back);
		Start();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordButtonKeepsFramesAtTheChosenRateAndAppendsToTheClip()
	{
		EDS_MainActivity activity = StartWithCameras(true);
		LinearLayout strip = (LinearLayout) activity.horizontal_scroll_view_frames_preview.getChildAt(0);
		// The activity's current gap between kept frames in milliseconds; each delivery below
		// advances the clock by an amount chosen relative to it.
		long interval = activity.time_between_frames;

		activity.image_view_record_button.performClick();
		assertTrue(activity.capture_video);
		assertEquals(View.VISIBLE, activity.linear_layout_save_button.getVisibility());
		for (int i = 0; i < 4; ++i)
		{
			DeliverFrame(activity, interval + 1);
		}
		// A frame that comes sooner than the interval is dropped.
		DeliverFrame(activity, interval - 1);
		assertEquals(4, activity.list_of_frames.size());
		assertEquals(0, strip.getChildCount());
		// Worked timing: after the dropped frame at interval - 1 ms, another 2 ms make interval +
		// 1 ms since the last kept frame, so this delivery is kept; counted from the dropped
		// frame, 2 ms would not be enough. The strip gains its first thumbnail only with this
		// fifth kept frame.
		DeliverFrame(activity, 2);
		assertEquals(5, activity.list_of_frames.size());
		assertEquals(1, strip.getChildCount());

		// Stopping clears capture_video; a frame that arrives afterwards is not kept even when its
		// gap is long enough.
		activity.image_view_record_button.performClick();
		assertFalse(activity.capture_video);
		DeliverFrame(activity, interval + 1);
		assertEquals(5, activity.list_of_frames.size());

		// Recording again appends to the same list: 5 + 5 = 10 frames, and the thumbnails, one per
		// five frames, reach 2.
		activity.image_view_record_button.performClick();
		for (int i = 0; i < 5; ++i)
		{
			DeliverFrame(activity, interval + 1);
		}
		assertEquals(10, activity.list_of_frames.size());
		assertEquals(2, strip.getChildCount());
		// Each kept frame holds one int per pixel, width * height entries.
		assertEquals(activity.width * activity.height, activity.list_of_frames.get(9).length);
	}

	@Test
	public void settingsDialogSetsTheRateShowsThePolicyAndOpensThePage()
	{
		EDS_MainActivity activity = StartWithCameras(true);
		activity.image_view_fps_button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		SeekBar seek_bar = Find(Content(dialog), SeekBar.class).get(0);
		// Only one dialog at a time: the encoder menu stays shut while this one is open.
		activity.image_view_save_button.performClick();
		assertSame(dialog, ShadowDialog.getLatestDialog());

		// Progress 7 is stored as is and means 8 frames per second, so the gap becomes 1000 / (7 +
		// 1) = 125 ms and the headline reads the two strings around " 8 ".
		seek_bar.setProgress(7);
		assertEquals(7, Preferences().getInt("frames_per_second", -1));
		assertEquals(125, activity.time_between_frames);
		String headline = activity.getString(R.string.frames_per_second_0) + " 8 " + activity.getString(R.string.frames_per_second_1);
		boolean headline_shown = false;
		for (TextView text_view : Find(Content(dialog), TextView.class))
		{
			headline_shown |= headline.equals(text_view.getText().toString());
		}
		assertTrue(headline_shown);

		TextView policy = null;
		for (TextView text_view : Find(Content(dialog), TextView.class))
		{
			if (activity.getString(R.string.privacy_policy).equals(text_view.getText().toString()))
			{
				policy = text_view;
			}
		}
		// The check box toggles the policy text between VISIBLE and GONE on each click.
		CheckBox show_policy = Find(Content(dialog), CheckBox.class).get(0);
		show_policy.performClick();
		assertEquals(View.VISIBLE, policy.getVisibility());
		show_policy.performClick();
		assertEquals(View.GONE, policy.getVisibility());

		// The ad image is found by the drawable its background was created from.
		ImageView ad = null;
		for (ImageView image_view : Find(Content(dialog), ImageView.class))
		{
			if (image_view.getBackground() != null && ResourceOf(image_view.getBackground()) == R.drawable.facebook_ad)
			{
				ad = image_view;
			}
		}
		// With activity checking on, startActivity throws when nothing resolves the intent, so the
		// registered viewers decide which link the app manages to open: with only https the web
		// link, and once fb is also handled the app link.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AddViewerFor("https");
		ad.performClick();
		assertEquals(EDS_MainActivity.FACEBOOK_WEB_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
		AddViewerFor("fb");
		ad.performClick();
		assertEquals(EDS_MainActivity.FACEBOOK_APP_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void ratingPromptFollowsTheSeventhSaveOnce()
	{
		// Six earlier uses are seeded; the first launch shows no prompt, and FinalizeVideo brings
		// the count to 7.
		Preferences().edit().putInt("number_of_app_uses", 6).commit();
		EDS_MainActivity first = StartWithCameras(true);
		assertNull(ShadowDialog.getLatestDialog());
		first.FinalizeVideo();

		// The next launch, with a count of 7, shows the rating prompt.
		EDS_MainActivity second = Start();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The rating button closes the prompt and opens the store link followed by the package
		// name.
		ButtonWithText(prompt, R.string.ask_for_rating_message_2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		assertEquals(EDS_MainActivity.GOOGLE_PLAY_APP_LINK + "torrodex.edsgifcamera", shadowOf(second).getNextStartedActivity().getDataString());

		// reset clears the recorded latest dialog, so the null check sees only what the third
		// launch shows: nothing, though the count is still 7.
		ShadowDialog.reset();
		Start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void fileManagerButtonStopsCaptureAndOpensTheFileManager()
	{
		EDS_MainActivity activity = StartWithCameras(true);
		activity.image_view_record_button.performClick();

		// A running capture is stopped before FileManager is started.
		activity.image_view_file_manager_button.performClick();

		assertFalse(activity.capture_video);
		assertEquals(FileManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void frameRateSettingAndCaptureIntervalAgree()
	{
		// Nothing stored: the headline and the capture interval use the same default rate.
		EDS_MainActivity activity = StartWithCameras(true);
		activity.image_view_fps_button.performClick();
		SeekBar seek_bar = Find(Content(ShadowDialog.getLatestDialog()), SeekBar.class).get(0);
		// Whatever default rate applies, the gap equals 1000 / (progress + 1) in integer division,
		// the same formula as after a user change.
		assertEquals(1000 / (seek_bar.getProgress() + 1), activity.time_between_frames);
		// The ends of the seek bar: 1 and 25 frames per second.
		seek_bar.setProgress(0);
		// Progress 0 is 1 frame per second, 1000 ms; progress 24 is 25 frames per second, 1000 /
		// 25 = 40 ms.
		assertEquals(1000, activity.time_between_frames);
		seek_bar.setProgress(24);
		assertEquals(40, activity.time_between_frames);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thumbnailSamplesEveryEighthPixelOfEveryFifthFrame()
	{
		EDS_MainActivity activity = StartWithCameras(true);
		LinearLayout strip = (LinearLayout) activity.horizontal_scroll_view_frames_preview.getChildAt(0);
		// A 17 x 9 frame whose pixel i is opaque with value i, so each thumbnail colour names the
		// source pixel it came from.
		int[] pixels = new int[17 * 9];
		for (int i = 0; i < pixels.length; ++i)
		{
			pixels[i] = 0xFF000000 | i;
		}
		for (int i = 0; i < 5; ++i)
		{
			// Called directly five times; only the fifth call adds a thumbnail to the strip.
			activity.CreateFramePrieview(pixels, 17, 9);
		}
		assertEquals(1, strip.getChildCount());
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) strip.getChildAt(0)).getDrawable()).getBitmap();
		// Sampling every eighth pixel keeps columns 0, 8, 16 and rows 0, 8, giving 3 x 2.
		assertEquals(3, thumbnail.getWidth());
		assertEquals(2, thumbnail.getHeight());
		// Thumbnail pixel (2, 0) comes from source (16, 0), index 16; pixel (1, 1) from source (8,
		// 8), index 8 * 17 + 8 = 144.
		assertEquals(0xFF000000 | 16, thumbnail.getPixel(2, 0));
		assertEquals(0xFF000000 | (8 * 17 + 8), thumbnail.getPixel(1, 1));
	}

	@Test
	public void tapsAreIgnoredWhileASaveRunsAndTheRatingLaterButtonCloses()
	{
		// A count of 7 at launch opens the rating prompt straight away.
		Preferences().edit().putInt("number_of_app_uses", 7).commit();
		EDS_MainActivity activity = StartWithCameras(true);
		Dialog prompt = ShadowDialog.getLatestDialog();
		// The later button closes the prompt, opens nothing and still records that a rating was
		// requested.
		ButtonWithText(prompt, R.string.ask_for_rating_message_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(Preferences().getBoolean("has_requested_rating", false));

		// With capture_video_blocked set, record, camera-facing and file-manager taps all do
		// nothing: capture stays off, the back camera (id 0) stays the last opened and no activity
		// starts.
		activity.capture_video_blocked = true;
		activity.image_view_record_button.performClick();
		activity.image_view_camera_facing_button.performClick();
		activity.image_view_file_manager_button.performClick();
		assertFalse(activity.capture_video);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
