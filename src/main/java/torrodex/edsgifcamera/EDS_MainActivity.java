/*
 * Runs a landscape camera screen that records preview frames into memory at a rate the user sets,
 * then hands them to background tasks that render GIF encoder previews and write the chosen GIF.
 * The activity opens a Camera and shows it in a TextureView. While recording,
 * onSurfaceTextureUpdated copies each frame that is due into list_of_frames and adds a small
 * thumbnail to a scrolling strip every fifth frame. Tapping save, or running short of heap, opens
 * GifPreviewMenu, where each of twelve encoder tiles starts a CreateGifPreviewInBackground task
 * and a tap on an unlocked tile starts SaveVideoToFileInBackground. Those tasks report back
 * through UpdateProgressBar, FinalizeVideo, BroadcastCreationOfAFile and the shared size and
 * layout fields. A BillingClient is rebuilt on each resume and dropped on pause; it decides which
 * encoders past the first three are unlocked, and settings persist in the activity's
 * SharedPreferences.
 */
package torrodex.edsgifcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own SurfaceTextureListener, so every TextureView built by UpdateTextureView reports
 * its surface events to the camera and capture code below.
 */
public class EDS_MainActivity extends Activity implements TextureView.SurfaceTextureListener
{
	/**
	 * Milliseconds each frame of a CreateAnimation button animation is shown, and also the length
	 * of every Vibrate pulse.
	 */
	protected static final int ANIMATION_FRAME_TIME = 40;
	/**
	 * AskForRatingMenu shows its prompt once number_of_app_uses reaches this. Uses are counted in
	 * FinalizeVideo, so this counts finished saves, not app launches.
	 */
	protected static final int APP_USES_BEFORE_REQUESTING_A_RATING = 7;
	protected static final int BACKGROUND_COLOR = -1;
	/**
	 * Picture and preview size requested in onSurfaceTextureAvailable; it is applied only when the
	 * camera lists this exact width and height.
	 */
	protected static final int DESIRED_CAMERA_RESOLUTION_HEIGHT = 720;
	protected static final int DESIRED_CAMERA_RESOLUTION_WIDTH = 1280;
	protected static final int DIALOG_COLOR = -1;
	protected static final int DIALOG_COLOR_EDIT_TEXT_HIGHLIGHTED = -5592406;
	protected static final int DIALOG_COLOR_FILE_BROWSER = -1;
	protected static final int DIALOG_COLOR_NOT_PURCHASED = -26215;
	protected static final int DIALOG_GRADIENT_CORNER_RADIUS = 15;
	protected static final int DIALOG_GRADIENT_DRAWABLE_COLOR = -5592406;
	protected static final int DIALOG_GRADIENT_DRAWABLE_COLOR_NOT_IMPORTANT = -1447447;
	protected static final int DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR = -5592406;
	protected static final int DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR_NOT_IMPORTANT = -1447447;
	protected static final int DIALOG_GRADIENT_WIDTH = 2;
	protected static final int DIALOG_INTRO_ANIMATION_DURATION = 300;
	protected static final float DIALOG_INTRO_SCALE_SIZE = 0.6F;
	protected static final int DIALOG_PADDING = 8;
	protected static final int DIALOG_VIEW_ANIMATION_DURATION = 800;
	protected static final int DIALOG_WORKING_SIZE_DIVIDER = 8;
	protected static final String FACEBOOK_APP_LINK = "fb://page/1000000000000000";
	protected static final String FACEBOOK_WEB_LINK = "https://www.facebook.com/example.page/";
	/**
	 * Request code that StartFileBrowser passes to FileManager both as the activity request code
	 * and as an extra; it is the only code StartFileBrowser acts on.
	 */
	protected static final int FILE_BROWSER_VIEW_IMAGE = 42835;
	/**
	 * Default for the frames_per_second preference. That preference stores seek bar progress,
	 * which is fps minus one, so this default gives an interval of 1000 / 9 = 111 ms.
	 */
	protected static final int FRAMES_PER_SECOND = 8;
	/**
	 * Has two roles in CreateFramePrieview: the counter limit that gives only every fifth frame a
	 * thumbnail, and, doubled to 8, the pixel stride used to subsample that thumbnail.
	 */
	protected static final int GIF_ENCODER_PREVIEW_DIVIDER = 4;
	protected static final int GIF_ENCODER_PREVIEW_NUMBER_OF_FRAMES = 10;
	protected static final String GIF_EXTENSION = ".gif";
	protected static final String GOOGLE_PLAY_APP_LINK = "market://details?id=";
	protected static final String GOOGLE_PLAY_WEB_LINK = "http://play.google.com/store/apps/details?id=";
	protected static final float GRADIENT_CORNER_SIZE = 15.0F;
	protected static final int GRADIENT_STROKE_SIZE = 0;
	/**
	 * Encoder indices below this stay unlocked in GifPreviewMenu without the PRODUCT_ID_0
	 * purchase; indices 3 to 11 need it.
	 */
	protected static final int NUMBER_OF_FREE_GIF_ENCODERS = 3;
	/**
	 * Number of tiles GifPreviewMenu builds, which is also the index range 0..11 that
	 * GetGifEncoderName turns into captions.
	 */
	protected static final int NUMBER_OF_GIF_ENCODERS = 12;
	protected static final int NUMBER_OF_GIF_ENCODER_COLUMNS = 3;
	protected static final int PERMISSIONS_REQUEST_RESULT_CAMERA = 1;
	/**
	 * CheckForPermissions sends the storage and camera requests together under this one request
	 * code.
	 */
	protected static final int PERMISSIONS_REQUEST_RESULT_WRITE_EXTERNAL_STORAGE = 0;
	protected static final String PRODUCT_ID_0 = "eds.gif.camera.product.access.all.encoders";
	protected static final String PRODUCT_ID_TEST_0 = "eds.gif.camera.product.developer.test.0";
	protected static final String PRODUCT_ID_TEST_1 = "eds.gif.camera.product.developer.test.1";
	protected static final String PRODUCT_ID_TEST_2 = "eds.gif.camera.product.developer.test.2";
	protected static final String PRODUCT_ID_TEST_3 = "eds.gif.camera.product.developer.test.3";
	protected static final String PRODUCT_ID_TEST_4 = "eds.gif.camera.product.developer.test.4";
	/**
	 * Bytes HasEnoughMemoryToCreateBitmap keeps free on top of the new bitmap during capture; its
	 * small-memory mode reserves 6,000,000 instead.
	 */
	protected static final long SIZE_OF_HEAP_BUFFER = 24000000L;
	protected static final int TEXT_COLOR_HINT = -26215;
	protected static final int TEXT_COLOR_IMPORTANT = -13421773;
	protected static final int TEXT_COLOR_NOT_IMPORTANT = -6710887;
	protected static final int TEXT_LINE_SEPARATOR_COLOR = 570425344;
	protected static final int TEXT_POP_UP_BACKGROUND_COLOR = -16777216;
	protected static final float TEXT_SIZE = 13.0F;
	protected static final float TEXT_SIZE_FILE_BROWSER = 10.0F;
	protected static final boolean USE_BACK_CAMERA = true;
	protected static final boolean USE_FRONT_CAMERA = false;
	protected static final int VIEW_PADDING = 30;
	/**
	 * Every ID here is sent in the product details query once the billing connection is set up,
	 * but only PRODUCT_ID_0 unlocks encoders in GifPreviewMenu.
	 */
	protected static final String[] PRODUCT_IDS = { PRODUCT_ID_0, PRODUCT_ID_TEST_0, PRODUCT_ID_TEST_1, PRODUCT_ID_TEST_2, PRODUCT_ID_TEST_3, PRODUCT_ID_TEST_4 };
	
	/**
	 * The open camera, or null. Only AssignCamera and ReleaseCamera change it, and StartCamera and
	 * StopCamera do nothing while it is null.
	 */
	private Camera camera;
	/**
	 * Latest preview view built by UpdateTextureView; onSurfaceTextureUpdated reads recorded
	 * frames from it with getBitmap.
	 */
	private TextureView texture_view;
	private Vibrator vibrator;
	
	/**
	 * In-memory copy of the export_as_portrait preference. The checkbox in GifPreviewMenu changes
	 * it, and it is passed to SaveVideoToFileInBackground.
	 */
	private boolean export_as_portrait;
	private boolean has_requested_rating;
	protected boolean camera_facing; // true for back, false for front
	/**
	 * True while recording. StartCamera sets it; StopCamera and the low-memory branch of
	 * onSurfaceTextureUpdated clear it.
	 */
	protected boolean capture_video;
	/**
	 * While true, all five main-screen button listeners ignore taps.
	 */
	protected boolean capture_video_blocked;
	
	/**
	 * Self-reference used inside the anonymous listeners and handed to DialogCreator and the
	 * background tasks.
	 */
	protected EDS_MainActivity main_activity;
	protected Context context;
	protected Display display;
	protected Point display_size;
	protected WindowManager window_manager;
	/**
	 * Activity-private preferences. The editor is created once in onCreate and reused, and every
	 * setter commits at once.
	 */
	protected SharedPreferences shared_preferences;
	protected SharedPreferences.Editor editor;
	protected Random random;
	private BillingClient billing_client;
	/**
	 * Holds the single menu dialog shown at a time (settings, rating or encoder menu). Each
	 * dismiss listener sets it back to null, and GifPreviewMenu refuses to open while it is
	 * non-null.
	 */
	protected Dialog dialog;
	/**
	 * Saving-progress dialog that UpdateProgressBar builds lazily and FinalizeVideo dismisses. Its
	 * dismiss listener nulls it, so the next save builds a fresh one.
	 */
	protected Dialog dialog_progress_bar;
	
	protected TextView text_view_progress_percentage;
	
	protected LinearLayout.LayoutParams layout_dialog_spacer;
	protected LinearLayout.LayoutParams layout_filler;
	protected LinearLayout.LayoutParams layout_buttons;
	protected LinearLayout.LayoutParams layout_five_star;
	protected LinearLayout linear_layout_parent;
	protected LinearLayout linear_layout_left_buttons;
	protected LinearLayout linear_layout_right_buttons;
	protected LinearLayout linear_layout_frames_preview;
	protected LinearLayout linear_layout_video_preview;
	protected LinearLayout linear_layout_video_and_buttons;
	protected LinearLayout linear_layout_record_button;
	protected LinearLayout linear_layout_camera_facing_button;
	protected LinearLayout linear_layout_save_button;
	protected LinearLayout linear_layout_file_manager_button;
	protected LinearLayout linear_layout_settings_button;
	protected LinearLayout linear_layout_filler_0;
	protected LinearLayout linear_layout_filler_1;
	protected LinearLayout linear_layout_filler_2;
	protected LinearLayout linear_layout_filler_3;
	protected LinearLayout linear_layout_filler_5;
	protected LinearLayout linear_layout_filler_6;
	protected LinearLayout linear_layout_filler_7;
	
	protected GradientDrawable gradient_drawable_frames_preview;
	protected GradientDrawable gradient_drawable_video_preview;
	protected GradientDrawable gradient_drawable_record_button;
	protected GradientDrawable gradient_drawable_save_button;
	protected GradientDrawable gradient_drawable_camera_facing_button;
	protected GradientDrawable gradient_drawable_file_manager_button;
	protected GradientDrawable gradient_drawable_settings_button;
	protected GradientDrawable gradient_drawable_fps_button;
	
	protected ImageView image_view_record_button;
	protected ImageView image_view_save_button;
	protected ImageView image_view_camera_facing_button;
	protected ImageView image_view_file_manager_button;
	protected ImageView image_view_fps_button;
	
	protected HorizontalScrollView horizontal_scroll_view_frames_preview;
	
	/**
	 * Recorded frames in capture order, each an ARGB int array of width × height taken from the
	 * TextureView bitmap. Created on the first capture and set to null by FinalizeVideo.
	 */
	protected List<int[]> list_of_frames;
	
	/**
	 * Uptime in ms of the last kept frame; a new frame is kept only after more than
	 * time_between_frames has passed.
	 */
	private long time_of_last_frame_capture;
	/**
	 * Milliseconds between kept frames: 1000 divided by the chosen fps.
	 */
	protected long time_between_frames;
	/**
	 * Counts frames since the last thumbnail, cycling 0..4 in CreateFramePrieview.
	 */
	protected int frame_preview_counter;
	protected int number_of_app_uses;
	protected int dialog_width;
	protected int dialog_height;
	protected int dialog_image_width;
	protected int dialog_image_height;
	protected int dialog_width_dual_pane;
	protected int dialog_base_size_dual_pane;
	protected int dialog_view_animation_distance;
	/**
	 * Size of the most recently captured frame. It is zero until the first capture, and the
	 * preview and save tasks receive it as the frame size of list_of_frames.
	 */
	protected int width;
	protected int height;
	/**
	 * Longer and shorter screen side. SetSizes may shrink minor_display_size by 0.8, and most view
	 * sizes are derived from it.
	 */
	protected int major_display_size;
	protected int minor_display_size;
	protected int seek_bar_width;
	protected int seek_bar_height;
	protected int progress_dialog_width;
	protected int video_preview_width;
	protected int video_preview_height;
	protected int frame_preview_width;
	protected int frame_preview_height;
	/**
	 * One of four text sizes that SetSizes picks from the shorter screen side.
	 */
	protected float scalable_text_size;
	/**
	 * Product to buy once product details arrive. It is set when a locked encoder tile is tapped,
	 * and cleared after the details callback either launches the purchase or fails to find the
	 * product.
	 */
	protected String product_id_to_purchase = null;
	/**
	 * Latest product details and purchases from the billing callbacks; GifPreviewMenu checks the
	 * purchases for PRODUCT_ID_0.
	 */
	private List<SkuDetails> list_of_sku_details = new ArrayList<SkuDetails>();
	private List<Purchase> list_of_purchases = new ArrayList<Purchase>();
	protected LinearLayout.LayoutParams layout_facebook_ad;
	protected LinearLayout.LayoutParams layout_working_dialog;
	protected LinearLayout.LayoutParams layout_gif_encoder_preview;
	protected LinearLayout.LayoutParams layout_gif_encoder_image_preview_layout;
	protected LinearLayout.LayoutParams layout_gif_encoder_preview_layout;
	protected LinearLayout.LayoutParams layout_gif_encoder_preview_filler;
	
	/**
	 * Returns the stored int. Returns i_default_value when the key is missing, or when it holds
	 * another type, which getInt reports with ClassCastException.
	 */
	protected int GetInt(String i_key_name, int i_default_value)
	{
		try
		{
			return shared_preferences.getInt(i_key_name, i_default_value);
		}
		catch (ClassCastException e)
		{
			Log.i("message", "Failed to access SharedPreferences     Exception is" + e.toString());
		}
		return i_default_value;
	}
	/**
	 * Writes and commits synchronously; the write is skipped if onCreate has not yet created the
	 * editor.
	 */
	protected void SetInt(String i_key_name, int i_int)
	{
		if (editor != null)
		{
			editor.putInt(i_key_name, i_int);
			editor.commit();
		}
	}
	/**
	 * Same fallback as GetInt: a missing key, or a key of another type, yields i_default_value.
	 */
	protected boolean GetBoolean(String i_key_name, boolean i_default_value)
	{
		try
		{
			return shared_preferences.getBoolean(i_key_name, i_default_value);
		}
		catch (ClassCastException e)
		{
			Log.i("message", "Failed to access SharedPreferences     Exception is" + e.toString());
		}
		return i_default_value;
	}
	protected void SetBoolean(String i_key_name, boolean i_boolean)
	{
		if (editor != null)
		{
			editor.putBoolean(i_key_name, i_boolean);
			editor.commit();
		}
	}
	/**
	 * Builds a looping animation with one ANIMATION_FRAME_TIME frame per resource ID, in the order
	 * given, so repeating an ID holds that image longer. The start is posted to the view's message
	 * queue rather than called here; with a null view the caller must start it.
	 */
	protected final AnimationDrawable CreateAnimation(ImageView i_image_view, final Integer... i_icons)
	{
		final AnimationDrawable b_animation = new AnimationDrawable();
		Bitmap bitmap;
		
		b_animation.setOneShot(false);
		for (Integer icon : i_icons)
		{
			bitmap = BitmapFactory.decodeResource(getResources(), icon);
			b_animation.addFrame(new BitmapDrawable(getResources(), bitmap), ANIMATION_FRAME_TIME);
		}
		if (i_image_view != null)
		{
			i_image_view.post(new Runnable()
			{
				public void run()
				{
					b_animation.start();
				}
			});
		}
		return b_animation;
	}
	/**
	 * Same as the resource version, but takes bitmaps and a caller-chosen frame time. Null entries
	 * are skipped, so the animation can have fewer frames than the list.
	 */
	protected final AnimationDrawable CreateAnimation(ImageView i_image_view, int i_frame_time, List<Bitmap> i_bitmaps)
	{
		final AnimationDrawable b_animation = new AnimationDrawable();
		
		b_animation.setOneShot(false);
		for (Bitmap bitmap : i_bitmaps)
		{
			if (bitmap != null)
			{
				b_animation.addFrame(new BitmapDrawable(getResources(), bitmap), i_frame_time);
			}
		}
		if (i_image_view != null)
		{
			i_image_view.post(new Runnable()
			{
				public void run()
				{
					b_animation.start();
				}
			});
		}
		return b_animation;
	}
	/**
	 * Estimates whether a width × height ARGB_8888 bitmap (4 bytes a pixel) still fits in the heap
	 * with a reserve left over. Example: 1280×720 needs 3,686,400 bytes, plus SIZE_OF_HEAP_BUFFER,
	 * 27,686,400 in all. With maxMemory 268,435,456 and 209,715,200 used, 58,720,256 bytes remain,
	 * so the result is true.
	 */
	protected final boolean HasEnoughMemoryToCreateBitmap(int i_width, int i_height, boolean small_memory)
	{
		// Used memory is what the heap has claimed so far minus what is still free inside it.
		long used_memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long lets_get_out_alive = small_memory ? 6000000L : SIZE_OF_HEAP_BUFFER;
		long available_memory = Runtime.getRuntime().maxMemory() - used_memory - ((i_height * i_width * 4) + lets_get_out_alive);
		
		return available_memory >= 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		main_activity = this;
		// Base context that the dialog views and the billing client are built from.
		context = getBaseContext();
		
		linear_layout_parent = new LinearLayout(this);
		linear_layout_left_buttons = new LinearLayout(this);
		linear_layout_right_buttons = new LinearLayout(this);
		linear_layout_video_preview = new LinearLayout(this);
		linear_layout_frames_preview = new LinearLayout(this);
		linear_layout_video_and_buttons = new LinearLayout(this);
		linear_layout_record_button = new LinearLayout(this);
		linear_layout_camera_facing_button = new LinearLayout(this);
		linear_layout_save_button = new LinearLayout(this);
		horizontal_scroll_view_frames_preview = new HorizontalScrollView(this);
		
		linear_layout_filler_0 = new LinearLayout(this);
		linear_layout_filler_1 = new LinearLayout(this);
		linear_layout_filler_2 = new LinearLayout(this);
		linear_layout_filler_3 = new LinearLayout(this);
		linear_layout_file_manager_button = new LinearLayout(this);
		linear_layout_filler_5 = new LinearLayout(this);
		linear_layout_filler_6 = new LinearLayout(this);
		linear_layout_filler_7 = new LinearLayout(this);
		linear_layout_settings_button = new LinearLayout(this);
		
		gradient_drawable_frames_preview = new GradientDrawable();
		gradient_drawable_video_preview = new GradientDrawable();
		gradient_drawable_record_button = new GradientDrawable();
		gradient_drawable_save_button = new GradientDrawable();
		gradient_drawable_fps_button = new GradientDrawable();
		gradient_drawable_camera_facing_button = new GradientDrawable();
		gradient_drawable_file_manager_button = new GradientDrawable();
		gradient_drawable_settings_button = new GradientDrawable();
		
		image_view_record_button = new ImageView(this);
		image_view_save_button = new ImageView(this);
		image_view_camera_facing_button = new ImageView(this);
		image_view_file_manager_button = new ImageView(this);
		image_view_fps_button = new ImageView(this);
		
		// Preferences must exist before the reads below and before SetTimeBetweenFrames reads the
		// stored rate.
		shared_preferences = getPreferences(Context.MODE_PRIVATE);
		editor = shared_preferences.edit();
		
		camera_facing = GetBoolean("camera_facing", USE_BACK_CAMERA);
		export_as_portrait = GetBoolean("export_as_portrait", false);
		has_requested_rating = HasRequestedRating();
		number_of_app_uses = GetNumberOfAppUses();
		
		CheckForPermissions();
		SetTimeBetweenFrames();
		// Must run before any layout code below, because it creates layout_buttons, layout_filler
		// and the other shared layout params, which are null until then.
		SetSizes();
		// If no camera faces the stored way, camera stays null. SwitchCameraFacing then tries the
		// other side and stores that choice, but not before the camera permission is granted,
		// when no camera opens. The preview container already exists, so a texture view can be
		// attached here.
		AssignCamera(camera_facing);
		if (camera == null && (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED))
		{
			SwitchCameraFacing();
		}
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// Landscape is forced. SetSizes works from the shorter and longer screen side, so its
		// sizes do not depend on which orientation is current at this point.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// The client is built here and again in onResume; InitializeBillingClient ends any earlier
		// connection first.
		InitializeBillingClient(main_activity, context);
		
		// loads the AsyncTask class
		try
		{
			Class.forName("android.os.AsyncTask");
		}
		catch (ClassNotFoundException e)
		{
			// couldn't detect the AsyncTask class, do nothing
		}
		
		linear_layout_parent.setOrientation(LinearLayout.VERTICAL);
		linear_layout_parent.setGravity(Gravity.TOP);
		linear_layout_parent.setBackgroundColor(BACKGROUND_COLOR);
		linear_layout_parent.setPadding(VIEW_PADDING, 0, VIEW_PADDING, 0);
		
		linear_layout_video_and_buttons.setOrientation(LinearLayout.HORIZONTAL);
		linear_layout_video_and_buttons.setGravity(Gravity.CENTER);
		
		linear_layout_camera_facing_button.setOrientation(LinearLayout.HORIZONTAL);
		linear_layout_camera_facing_button.setGravity(Gravity.CENTER);
		linear_layout_camera_facing_button.setLayoutParams(layout_buttons);
		linear_layout_camera_facing_button.setBackgroundDrawable(gradient_drawable_camera_facing_button);
		// With at most one camera, the switch button stays in the layout but is hidden, so the
		// other buttons keep their positions.
		if (Camera.getNumberOfCameras() <= 1)
		{
			linear_layout_camera_facing_button.setVisibility(View.INVISIBLE);
		}
		
		linear_layout_record_button.setOrientation(LinearLayout.HORIZONTAL);
		linear_layout_record_button.setGravity(Gravity.CENTER);
		linear_layout_record_button.setLayoutParams(layout_buttons);
		linear_layout_record_button.setBackgroundDrawable(gradient_drawable_record_button);
		
		linear_layout_save_button.setGravity(Gravity.CENTER);
		linear_layout_save_button.setLayoutParams(layout_buttons);
		linear_layout_save_button.setBackgroundDrawable(gradient_drawable_save_button);
		// Hidden until StartCamera makes it visible; FinalizeVideo hides it again.
		linear_layout_save_button.setVisibility(View.INVISIBLE);
		
		linear_layout_file_manager_button.setGravity(Gravity.CENTER);
		linear_layout_file_manager_button.setLayoutParams(layout_buttons);
		linear_layout_file_manager_button.setBackgroundDrawable(gradient_drawable_file_manager_button);
		
		linear_layout_settings_button.setGravity(Gravity.CENTER);
		linear_layout_settings_button.setLayoutParams(layout_buttons);
		linear_layout_settings_button.setBackgroundDrawable(gradient_drawable_settings_button);
		
		linear_layout_left_buttons.setOrientation(LinearLayout.VERTICAL);
		linear_layout_left_buttons.setGravity(Gravity.CENTER);
		// Both side columns are a fifth of the shorter side wide. Example: a shorter side of 1080
		// gives 216-pixel columns.
		linear_layout_left_buttons.setLayoutParams(new LayoutParams(minor_display_size / 5, LayoutParams.MATCH_PARENT));
		
		linear_layout_right_buttons.setOrientation(LinearLayout.VERTICAL);
		linear_layout_right_buttons.setGravity(Gravity.CENTER);
		linear_layout_right_buttons.setLayoutParams(new LayoutParams(minor_display_size / 5, LayoutParams.MATCH_PARENT));
		
		linear_layout_frames_preview.setOrientation(LinearLayout.HORIZONTAL);
		linear_layout_frames_preview.setGravity(Gravity.LEFT);
		linear_layout_frames_preview.setBackgroundDrawable(gradient_drawable_frames_preview);
		// The thumbnail strip is a tenth of the shorter side high, the same as
		// frame_preview_height.
		linear_layout_frames_preview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, minor_display_size / 10));
		horizontal_scroll_view_frames_preview.setSmoothScrollingEnabled(true);
		
		linear_layout_video_preview.setBackgroundDrawable(gradient_drawable_video_preview);
		// The preview box is eleven tenths of the shorter side wide and six tenths high. Example:
		// 1080 gives 1188 × 648, which holds the 1080 × 607 texture view.
		linear_layout_video_preview.setLayoutParams(new LayoutParams(minor_display_size / 10 * 11, minor_display_size / 10 * 6));
		linear_layout_video_preview.setOrientation(LinearLayout.HORIZONTAL);
		linear_layout_video_preview.setGravity(Gravity.CENTER);
		
		linear_layout_filler_0.setLayoutParams(layout_filler);
		linear_layout_filler_1.setLayoutParams(layout_filler);
		linear_layout_filler_2.setLayoutParams(layout_buttons);
		linear_layout_filler_3.setLayoutParams(layout_buttons);
		linear_layout_filler_5.setLayoutParams(layout_buttons);
		linear_layout_filler_6.setLayoutParams(layout_buttons);
		linear_layout_filler_7.setLayoutParams(layout_buttons);
		
		image_view_camera_facing_button.setLayoutParams(layout_buttons);
		image_view_record_button.setLayoutParams(layout_buttons);
		image_view_record_button.setBackgroundResource(R.drawable.button_record_0);
		image_view_save_button.setLayoutParams(layout_buttons);
		// The save button loops 16 frames of 40 ms, 640 ms per cycle. Five repeats of the first
		// image act as a pause; then the images step up to the fifth, hold it for three frames and
		// step back down.
		image_view_save_button.setBackgroundDrawable(CreateAnimation(image_view_save_button,
				R.drawable.button_save_0,
				R.drawable.button_save_0,
				R.drawable.button_save_0,
				R.drawable.button_save_0,
				R.drawable.button_save_0,
				
				R.drawable.button_save_1,
				R.drawable.button_save_2,
				R.drawable.button_save_3,
				R.drawable.button_save_4,
				R.drawable.button_save_5,
				R.drawable.button_save_5,
				R.drawable.button_save_5,
				R.drawable.button_save_4,
				R.drawable.button_save_3,
				R.drawable.button_save_2,
				R.drawable.button_save_1));
		
		image_view_file_manager_button.setLayoutParams(layout_buttons);
		image_view_file_manager_button.setBackgroundResource(R.drawable.button_file_manager);
		image_view_fps_button.setLayoutParams(layout_buttons);
		image_view_fps_button.setBackgroundResource(R.drawable.button_settings);
		
		gradient_drawable_record_button.setColor(DIALOG_GRADIENT_DRAWABLE_COLOR);
		gradient_drawable_record_button.setCornerRadius(DIALOG_GRADIENT_CORNER_RADIUS);
		gradient_drawable_record_button.setStroke(GRADIENT_STROKE_SIZE, DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR);
		
		gradient_drawable_file_manager_button.setColor(DIALOG_GRADIENT_DRAWABLE_COLOR_NOT_IMPORTANT);
		gradient_drawable_file_manager_button.setCornerRadius(DIALOG_GRADIENT_CORNER_RADIUS);
		gradient_drawable_file_manager_button.setStroke(GRADIENT_STROKE_SIZE, DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR_NOT_IMPORTANT);
		
		gradient_drawable_settings_button.setColor(DIALOG_GRADIENT_DRAWABLE_COLOR_NOT_IMPORTANT);
		gradient_drawable_settings_button.setCornerRadius(DIALOG_GRADIENT_CORNER_RADIUS);
		gradient_drawable_settings_button.setStroke(GRADIENT_STROKE_SIZE, DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR_NOT_IMPORTANT);
		
		gradient_drawable_save_button.setColor(DIALOG_GRADIENT_DRAWABLE_COLOR);
		gradient_drawable_save_button.setCornerRadius(DIALOG_GRADIENT_CORNER_RADIUS);
		gradient_drawable_save_button.setStroke(GRADIENT_STROKE_SIZE, DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR);
		
		gradient_drawable_fps_button.setColor(DIALOG_GRADIENT_DRAWABLE_COLOR_NOT_IMPORTANT);
		gradient_drawable_fps_button.setCornerRadius(DIALOG_GRADIENT_CORNER_RADIUS);
		gradient_drawable_fps_button.setStroke(GRADIENT_STROKE_SIZE, DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR_NOT_IMPORTANT);
		
		gradient_drawable_camera_facing_button.setColor(DIALOG_GRADIENT_DRAWABLE_COLOR_NOT_IMPORTANT);
		gradient_drawable_camera_facing_button.setCornerRadius(DIALOG_GRADIENT_CORNER_RADIUS);
		gradient_drawable_camera_facing_button.setStroke(GRADIENT_STROKE_SIZE, DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR_NOT_IMPORTANT);
		
		gradient_drawable_frames_preview.setColor(DIALOG_GRADIENT_DRAWABLE_COLOR);
		gradient_drawable_frames_preview.setCornerRadius(DIALOG_GRADIENT_CORNER_RADIUS);
		gradient_drawable_frames_preview.setStroke(GRADIENT_STROKE_SIZE, DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR);
		
		gradient_drawable_video_preview.setColor(DIALOG_GRADIENT_DRAWABLE_COLOR);
		gradient_drawable_video_preview.setCornerRadius(DIALOG_GRADIENT_CORNER_RADIUS);
		gradient_drawable_video_preview.setStroke(GRADIENT_STROKE_SIZE, DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR);
		
		DialogCreator.AnimateViewExpansion(main_activity, linear_layout_camera_facing_button);
		DialogCreator.AnimateViewExpansion(main_activity, linear_layout_file_manager_button);
		DialogCreator.AnimateViewExpansion(main_activity, linear_layout_settings_button);
		DialogCreator.AnimateViewExpansion(main_activity, linear_layout_record_button);
		
		// Puts the empty inner row into the scroll view so AddFramePrieview has a child to insert
		// into; without it, thumbnails would be dropped.
		UpdateFramesPrieview();
		// Runs after SetSizes because the rating dialog uses scalable_text_size and
		// layout_five_star.
		AskForRatingMenu();
		
		// Resulting tree: parent holds a filler, then the row of left buttons, video box and right
		// buttons, then another filler, then the thumbnail strip.
		linear_layout_parent.addView(linear_layout_filler_0);
		linear_layout_parent.addView(linear_layout_video_and_buttons);
		linear_layout_parent.addView(linear_layout_filler_1);
		linear_layout_parent.addView(linear_layout_frames_preview);
		
		linear_layout_video_and_buttons.addView(linear_layout_left_buttons);
		linear_layout_video_and_buttons.addView(linear_layout_video_preview);
		linear_layout_video_and_buttons.addView(linear_layout_right_buttons);
		
		linear_layout_left_buttons.addView(linear_layout_camera_facing_button);
		linear_layout_left_buttons.addView(linear_layout_filler_5);
		linear_layout_left_buttons.addView(linear_layout_file_manager_button);
		linear_layout_left_buttons.addView(linear_layout_filler_6);
		linear_layout_left_buttons.addView(linear_layout_settings_button);
		linear_layout_left_buttons.addView(linear_layout_filler_7);
		
		linear_layout_right_buttons.addView(linear_layout_record_button);
		linear_layout_right_buttons.addView(linear_layout_filler_2);
		linear_layout_right_buttons.addView(linear_layout_save_button);
		linear_layout_right_buttons.addView(linear_layout_filler_3);
		
		linear_layout_camera_facing_button.addView(image_view_camera_facing_button);
		linear_layout_record_button.addView(image_view_record_button);
		linear_layout_save_button.addView(image_view_save_button);
		linear_layout_frames_preview.addView(horizontal_scroll_view_frames_preview);
		linear_layout_file_manager_button.addView(image_view_file_manager_button);
		linear_layout_settings_button.addView(image_view_fps_button);
		
		// capture_video is not touched here, so a recording in progress continues with frames from
		// the newly opened camera.
		image_view_camera_facing_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!capture_video_blocked)
				{
					SwitchCameraFacing();
					Vibrate();
				}
			}
		});
		// Toggles recording; StartCamera and StopCamera only act when a camera is open.
		image_view_record_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!capture_video_blocked)
				{
					if (!capture_video)
					{
						StartCamera();
					}
					else
					{
						StopCamera();
					}
					Vibrate();
				}
			}
		});
		// Stops recording first, so the frame list stops growing while the menu's preview tasks
		// read it.
		image_view_save_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!capture_video_blocked)
				{
					StopCamera();
					Vibrate();
					GifPreviewMenu(main_activity, context, billing_client, list_of_sku_details, list_of_purchases);
				}
			}
		});
		// Builds the settings dialog afresh on every tap, with a frame-rate seek bar, an ad image
		// and a privacy-policy toggle.
		image_view_fps_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!capture_video_blocked)
				{
					ScrollView scroll_view = new ScrollView(context);
					LinearLayout ll_parent = new LinearLayout(context);
					LinearLayout ll_caption = new LinearLayout(context);
					LinearLayout ll_row = new LinearLayout(context);
					LinearLayout ll_spacer = new LinearLayout(context);
					LinearLayout ll_spacer_1 = new LinearLayout(context);
					LinearLayout ll_spacer_2 = new LinearLayout(context);
					TextView tv_headline = new TextView(context);
					TextView tv_privasy_policy_message_title = new TextView(context);
					TextView tv_privasy_policy_message = new TextView(context);
					SeekBar sb_fps = new SeekBar(context);
					CheckBox cb_show_privasy_policy = new CheckBox(context);
					View v_delimiter_0 = new View(context);
					View v_delimiter_1 = new View(context);
					View v_delimiter_2 = new View(context);
					ImageView iv_facebook_ad = new ImageView(context);
					
					ll_parent.setOrientation(LinearLayout.VERTICAL);
					ll_parent.setGravity(Gravity.CENTER);
					ll_parent.setBackgroundColor(DIALOG_COLOR);
					ll_parent.setPadding(DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING);
					
					ll_caption.setOrientation(LinearLayout.HORIZONTAL);
					ll_caption.setGravity(Gravity.START);
					
					ll_row.setOrientation(LinearLayout.HORIZONTAL);
					ll_row.setGravity(Gravity.CENTER);
					
					ll_spacer.setLayoutParams(layout_dialog_spacer);
					ll_spacer_1.setLayoutParams(layout_dialog_spacer);
					ll_spacer_2.setLayoutParams(layout_dialog_spacer);
					
					tv_headline.setTextColor(TEXT_COLOR_IMPORTANT);
					tv_headline.setTextSize(scalable_text_size);
					tv_headline.setGravity(Gravity.CENTER);
					tv_headline.setText(getResources().getText(R.string.frames_per_second_0) + " " + GetFramesPerSecond() + " " + getResources().getText(R.string.frames_per_second_1));
					
					tv_privasy_policy_message_title.setTextColor(TEXT_COLOR_IMPORTANT);
					tv_privasy_policy_message_title.setTextSize(scalable_text_size);
					tv_privasy_policy_message_title.setGravity(Gravity.CENTER);
					tv_privasy_policy_message_title.setText(getResources().getText(R.string.show_privacy_policy));
					
					tv_privasy_policy_message.setTextColor(TEXT_COLOR_IMPORTANT);
					tv_privasy_policy_message.setTextSize(scalable_text_size);
					tv_privasy_policy_message.setGravity(Gravity.CENTER);
					tv_privasy_policy_message.setText(getResources().getText(R.string.privacy_policy));
					tv_privasy_policy_message.setVisibility(View.GONE);
					
					// Progress 0..24 is fps minus one, so the bar spans 1 to 25 fps.
					sb_fps.setMax(24);
					sb_fps.setProgress(GetFramesPerSecond() - 1);
					sb_fps.setLayoutParams(new LayoutParams(seek_bar_width, seek_bar_height));
					
					v_delimiter_0.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
					v_delimiter_0.setBackgroundColor(TEXT_LINE_SEPARATOR_COLOR);
					v_delimiter_1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
					v_delimiter_1.setBackgroundColor(TEXT_LINE_SEPARATOR_COLOR);
					v_delimiter_2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
					v_delimiter_2.setBackgroundColor(TEXT_LINE_SEPARATOR_COLOR);
					
					iv_facebook_ad.setLayoutParams(layout_facebook_ad);
					iv_facebook_ad.setBackgroundResource(R.drawable.facebook_ad);
					
					scroll_view.addView(ll_parent);
					ll_parent.addView(ll_caption);
					ll_parent.addView(v_delimiter_0);
					ll_parent.addView(ll_spacer);
					ll_parent.addView(tv_headline);
					ll_parent.addView(sb_fps);
					ll_parent.addView(v_delimiter_1);
					ll_parent.addView(ll_spacer_1);
					ll_parent.addView(ll_row);
					ll_parent.addView(v_delimiter_2);
					ll_parent.addView(ll_spacer_2);
					ll_parent.addView(tv_privasy_policy_message);
					ll_caption.addView(iv_facebook_ad);
					ll_row.addView(tv_privasy_policy_message_title);
					ll_row.addView(cb_show_privasy_policy);
					
					sb_fps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Stores the progress and recomputes the interval on every move, so a
							// change also affects a recording already in progress. Example:
							// progress 4 means 5 fps and 200 ms between frames.
							SetInt("frames_per_second", progress);
							SetTimeBetweenFrames();
							if (tv_headline != null)
							{
								tv_headline.setText(getResources().getText(R.string.frames_per_second_0) + " " + GetFramesPerSecond() + " " + getResources().getText(R.string.frames_per_second_1));
							}
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
							
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							
						}
					});
					// The policy text only takes up space while the box is checked; GONE removes
					// it from the layout.
					cb_show_privasy_policy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if (isChecked)
							{
								tv_privasy_policy_message.setVisibility(View.VISIBLE);
								DialogCreator.AnimateViewExpansion(main_activity, tv_privasy_policy_message);
							}
							else
							{
								tv_privasy_policy_message.setVisibility(View.GONE);
							}
						}
					});
					iv_facebook_ad.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							try
							{
								// When no app handles FACEBOOK_APP_LINK, the
								// ActivityNotFoundException branch opens FACEBOOK_WEB_LINK
								// instead.
								main_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_APP_LINK)));
							}
							catch (ActivityNotFoundException anfe)
							{
								main_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_WEB_LINK)));
							}
						}
					});
					
					// Assigning dialog here also keeps GifPreviewMenu from opening until this
					// settings dialog is dismissed.
					dialog = DialogCreator.SemiTransparent(main_activity, new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialogInterface)
						{
							dialog = null;
						}
					}, scroll_view);
					
					Vibrate();
				}
			}
		});
		image_view_file_manager_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!capture_video_blocked)
				{
					StopCamera();
					// Stops recording before leaving for the file manager; onPause then releases
					// the camera and onResume reopens it.
					startActivityForResult(new Intent(main_activity, FileManager.class), 0);
					Vibrate();
				}
			}
		});
		setContentView(linear_layout_parent);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// The camera is reopened on every resume because onPause released it. A fresh TextureView
		// is attached so onSurfaceTextureAvailable runs again and starts the preview on the new
		// camera.
		AssignCamera(camera_facing);
		UpdateTextureView(linear_layout_video_preview, true);
		InitializeBillingClient(main_activity, context);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Releases the camera on every pause so it is not held while the activity is in the
		// background; the billing connection is closed and nulled too.
		ReleaseCamera();
		if (billing_client != null)
		{
			billing_client.endConnection();
			billing_client = null;
		}
		System.gc();
	}
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i_width, int i_height)
	{
		
	}
	/**
	 * Returning true lets the TextureView release the SurfaceTexture itself once it is destroyed.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
	{
		return true;
	}
	/**
	 * Called once for each new TextureView. The camera must already be open: with a null camera
	 * the preview is skipped, and nothing retries until another texture view is built.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i_width, int i_height)
	{
		// sets the proper camera resolution
		try
		{
			if (camera != null)
			{
				Camera.Parameters camera_parameters = camera.getParameters();
				List<Camera.Size> sizes_picture = camera_parameters.getSupportedPictureSizes();
				List<Camera.Size> sizes_preview = camera_parameters.getSupportedPreviewSizes();
				for (Camera.Size size : sizes_picture)
				{
					// Only an exact 1280×720 match is applied; otherwise the camera keeps its
					// current size.
					if (size.width == DESIRED_CAMERA_RESOLUTION_WIDTH && size.height == DESIRED_CAMERA_RESOLUTION_HEIGHT)
					{
						camera_parameters.setPictureSize(DESIRED_CAMERA_RESOLUTION_WIDTH, DESIRED_CAMERA_RESOLUTION_HEIGHT);
						camera.setParameters(camera_parameters);
						break;
					}
				}
				for (Camera.Size size : sizes_preview)
				{
					if (size.width == DESIRED_CAMERA_RESOLUTION_WIDTH && size.height == DESIRED_CAMERA_RESOLUTION_HEIGHT)
					{
						camera_parameters.setPreviewSize(DESIRED_CAMERA_RESOLUTION_WIDTH, DESIRED_CAMERA_RESOLUTION_HEIGHT);
						camera.setParameters(camera_parameters);
						break;
					}
				}
				camera.setPreviewTexture(surfaceTexture);
				camera.startPreview();
			}
			
		}
		catch (Exception e)
		{
			Log.i("message", "Failed to start camera preview due to following exception     " + e.toString());
		}
	}
	/**
	 * Runs for every preview frame that is drawn; recording happens here.
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
	{
		long temp_now;
		
		if (texture_view != null)
		{
			if (capture_video)
			{
				// The check uses the previous frame's width and height (zero before the first
				// capture), since the next frame is expected to be the same size.
				if (HasEnoughMemoryToAddOneMoreFrame())
				{
					temp_now = SystemClock.uptimeMillis();
					// Example at the default 111 ms interval: with frames arriving every 33 ms, a
					// frame is kept only once more than 111 ms have passed since the last one
					// kept, so every fourth frame.
					if (temp_now > time_of_last_frame_capture + time_between_frames)
					{
						// getBitmap copies the view at the view's own size, so recorded frames
						// match the preview view, not the camera resolution.
						Bitmap bitmap = texture_view.getBitmap();
						
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						float aspect = (float) height / (float) width;
						// Encoder preview tiles follow the frame's aspect ratio and are 0.3 of the
						// dual-pane width wide. Example: a 1440 dual-pane width and a 1080×607
						// frame give 432 × 242.
						layout_gif_encoder_preview = new LinearLayout.LayoutParams((int) (0.3 * dialog_width_dual_pane), (int) (0.3 * dialog_width_dual_pane * aspect));
						
						// The list is recreated lazily after FinalizeVideo has set it to null.
						if (list_of_frames == null)
						{
							list_of_frames = new ArrayList<int[]>();
						}
						if (list_of_frames != null)
						{
							int[] pixels = new int[width * height];
							bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
							// Frames are stored as full-size pixel arrays, which is why each
							// capture is gated by the heap check above.
							list_of_frames.add(pixels);
							CreateFramePrieview(pixels, width, height);
						}
						time_of_last_frame_capture = temp_now;
					}
				}
				else
				{
					// Out of heap headroom: recording ends and the encoder menu opens as if save
					// had been tapped. capture_video is cleared here too because StopCamera clears
					// it only when a camera is open.
					StopCamera();
					capture_video = false;
					if (billing_client != null && list_of_sku_details != null && list_of_purchases != null)
					{
						GifPreviewMenu(main_activity, context, billing_client, list_of_sku_details, list_of_purchases);
					}
				}
			}
		}
	}
	/**
	 * From API 23 on, both permissions are requested together if either is missing. onCreate
	 * carries on at once, so its first AssignCamera may find no camera opened.
	 */
	private final void CheckForPermissions()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			final String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
			
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
					checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(permissions, PERMISSIONS_REQUEST_RESULT_WRITE_EXTERNAL_STORAGE);
			}
		}
	}
	/**
	 * Shown at most once: the flag is stored as soon as the dialog is built, whichever button is
	 * pressed, or if the dialog is simply dismissed.
	 */
	private final void AskForRatingMenu()
	{
		if (!has_requested_rating && number_of_app_uses >= APP_USES_BEFORE_REQUESTING_A_RATING)
		{
			ScrollView scroll_view = new ScrollView(context);
			LinearLayout parent_layout = new LinearLayout(context);
			TextView headline = new TextView(context);
			TextView message = new TextView(context);
			ImageView five_star = new ImageView(context);
			Button button_rate = new Button(context);
			Button button_later = new Button(context);
			
			parent_layout.setOrientation(LinearLayout.VERTICAL);
			parent_layout.setGravity(Gravity.CENTER);
			parent_layout.setBackgroundColor(DIALOG_COLOR);
			parent_layout.setPadding(DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING);
			
			headline.setTextColor(TEXT_COLOR_IMPORTANT);
			headline.setTextSize(scalable_text_size);
			headline.setGravity(Gravity.CENTER);
			headline.setText(getResources().getText(R.string.ask_for_rating_message_0));
			message.setTextColor(TEXT_COLOR_IMPORTANT);
			message.setTextSize(scalable_text_size);
			message.setGravity(Gravity.CENTER);
			message.setText(getResources().getText(R.string.ask_for_rating_message_1));
			
			five_star.setLayoutParams(layout_five_star);
			five_star.setImageResource(R.drawable.five_star_rating);
			
			button_rate.setPadding(DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING);
			button_rate.setText(R.string.ask_for_rating_message_2);
			button_later.setPadding(DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING);
			button_later.setText(R.string.ask_for_rating_message_3);
			
			scroll_view.addView(parent_layout);
			parent_layout.addView(headline);
			parent_layout.addView(five_star);
			parent_layout.addView(message);
			parent_layout.addView(button_rate);
			parent_layout.addView(button_later);
			
			Vibrate();
			dialog = DialogCreator.SemiTransparent(this, new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface i_dialog)
				{
					dialog = null;
				}
			}, scroll_view);
			
			button_rate.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dialog.dismiss();
					
					final String package_name = context.getApplicationContext().getPackageName();
					try
					{
						// Opens the store app's page for this package, falling back to the web
						// page when no app handles the market link.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_APP_LINK + package_name)));
					}
					catch (android.content.ActivityNotFoundException anfe)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_WEB_LINK + package_name)));
					}
				}
			});
			button_later.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.dismiss();
				}
			});
			
			SetBoolean("has_requested_rating", true);
		}
	}
	/**
	 * Uses the last frame's size with the full heap reserve.
	 */
	private final boolean HasEnoughMemoryToAddOneMoreFrame()
	{
		return HasEnoughMemoryToCreateBitmap(width, height, false);
	}
	private final boolean HasRequestedRating()
	{
		return GetBoolean("has_requested_rating", false);
	}
	private final int GetNumberOfAppUses()
	{
		return GetInt("number_of_app_uses", 0);
	}
	/**
	 * Called only from FinalizeVideo, so one use means one finished save.
	 */
	private final void AddOneAppUse()
	{
		number_of_app_uses += 1;
		SetInt("number_of_app_uses", number_of_app_uses);
	}
	/**
	 * Empties the thumbnail strip by replacing its single inner row; the new row becomes the
	 * target of AddFramePrieview.
	 */
	protected final void UpdateFramesPrieview()
	{
		if (horizontal_scroll_view_frames_preview != null)
		{
			try
			{
				if (horizontal_scroll_view_frames_preview.getChildCount() > 0)
				{
					LinearLayout ll_parent = (LinearLayout) horizontal_scroll_view_frames_preview.getChildAt(0);
					
					ll_parent.removeAllViews();
					horizontal_scroll_view_frames_preview.removeAllViews();
				}
				LinearLayout ll_parent = new LinearLayout(this);
				
				ll_parent.setOrientation(LinearLayout.HORIZONTAL);
				ll_parent.setGravity(Gravity.RIGHT);
				horizontal_scroll_view_frames_preview.addView(ll_parent);
			}
			catch (Exception e)
			{
				Log.i("message", "Failed to update frames preview due to following exception     " + e.toString());
			}
		}
		
	}
	/**
	 * Maps an encoder index to its caption. Indices 1–5 and 7–11 use the string resources in
	 * reverse order (1 gives type_5, 11 gives type_7), while 0 and 6 keep their own numbers. Any
	 * other index returns an empty string.
	 */
	private final String GetGifEncoderName(int i_index)
	{
		String name = "";
		
		try
		{
			switch (i_index)
			{
				case 0:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_0);
					break;
				case 1:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_5);
					break;
				case 2:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_4);
					break;
				case 3:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_3);
					break;
				case 4:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_2);
					break;
				case 5:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_1);
					break;
				case 6:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_6);
					break;
				case 7:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_11);
					break;
				case 8:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_10);
					break;
				case 9:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_9);
					break;
				case 10:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_8);
					break;
				case 11:
					name = main_activity.getResources().getString(R.string.gif_encoder_type_7);
					break;
			}
		}
		catch (Exception e)
		{
			Log.i("message", "Failed to get image filter name due to exception " + e.toString());
		}
		return name;
	}
	/**
	 * Inserts at index 0 so the newest thumbnail comes first in the row. Does nothing if
	 * UpdateFramesPrieview has not yet added the inner row.
	 */
	protected final void AddFramePrieview(final Bitmap i_bitmap)
	{
		if (horizontal_scroll_view_frames_preview != null)
		{
			if (i_bitmap != null)
			{
				try
				{
					if (horizontal_scroll_view_frames_preview.getChildCount() > 0)
					{
						LinearLayout ll_parent = (LinearLayout) horizontal_scroll_view_frames_preview.getChildAt(0);
						ImageView image_view = new ImageView(this);
						
						image_view.setLayoutParams(new LayoutParams(frame_preview_width, frame_preview_height));
						image_view.setPadding(2, 0, 2, 0);
						image_view.setImageBitmap(i_bitmap);
						ll_parent.addView(image_view, 0);
					}
				}
				catch (Exception e)
				{
					Log.i("message", "Failed to add frame preview due to following exception     " + e.toString());
				}
			}
		}
		
	}
	/**
	 * Builds a thumbnail on every fifth call: calls made with the counter at 0..3 only increment
	 * it, and the call made at 4 resets it and builds. Every eighth pixel is sampled in both
	 * directions, so the thumbnail is the frame size divided by 8, rounded up.
	 */
	protected final void CreateFramePrieview(int[] i_pixels, int i_width, int i_height)
	{
		if (i_pixels != null)
		{
			try
			{
				if (frame_preview_counter < GIF_ENCODER_PREVIEW_DIVIDER)
				{
					frame_preview_counter += 1;
				}
				else
				{
					frame_preview_counter = 0;
					
					int new_width = 0;
					int new_height = 0;
					
					// Counting steps gives ceil(i_width / 8). Example: 1080 gives 135 and 607
					// gives 76, so the thumbnail is 135 × 76.
					for (int i = 0; i < i_width; i += GIF_ENCODER_PREVIEW_DIVIDER * 2)
					{
						new_width += 1;
					}
					for (int i = 0; i < i_height; i += GIF_ENCODER_PREVIEW_DIVIDER * 2)
					{
						new_height += 1;
					}
					
					Bitmap bitmap = Bitmap.createBitmap(new_width, new_height, Bitmap.Config.ARGB_8888);
					int size = new_width * new_height;
					int position = 0;
					int[] pixels = new int[size];
					
					for (int y = 0; y < i_height; y += GIF_ENCODER_PREVIEW_DIVIDER * 2)
					{
						for (int x = 0; x < i_width; x += GIF_ENCODER_PREVIEW_DIVIDER * 2)
						{
							// The two loops visit exactly new_width × new_height pixels, so this
							// guard never stops a write.
							if (position < size)
							{
								// Row-major index of the sampled source pixel.
								pixels[position] = i_pixels[y * i_width + x];
								position += 1;
							}
						}
					}
					bitmap.setPixels(pixels, 0, new_width, 0, 0, new_width, new_height);
					AddFramePrieview(bitmap);
				}
			}
			catch (Exception e)
			{
				Log.i("message", "Failed to create frame preview due to following exception     " + e.toString());
			}
		}
	}
	/**
	 * Creates the dialog on the first call and only updates its text afterwards. A first call with
	 * 0 shows the assessing-job text instead of 0%; later calls always show a percentage.
	 */
	protected final void UpdateProgressBar(int i_progress)
	{
		if (dialog_progress_bar == null)
		{
			LinearLayout parent_layout = new LinearLayout(this);
			TextView title = new TextView(this);
			
			text_view_progress_percentage = new TextView(this);
			parent_layout.setOrientation(LinearLayout.VERTICAL);
			parent_layout.setGravity(Gravity.CENTER);
			parent_layout.setBackgroundColor(DIALOG_COLOR);
			parent_layout.setPadding(DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING);
			
			title.setTextColor(TEXT_COLOR_IMPORTANT);
			title.setTextSize(scalable_text_size);
			title.setGravity(Gravity.CENTER);
			title.setText(getResources().getText(R.string.saving_to_file));
			
			text_view_progress_percentage.setTextColor(TEXT_COLOR_IMPORTANT);
			text_view_progress_percentage.setTextSize(scalable_text_size);
			text_view_progress_percentage.setGravity(Gravity.CENTER);
			text_view_progress_percentage.setText(i_progress == 0 ? getResources().getText(R.string.assessing_job) : i_progress + "%");
			
			parent_layout.addView(title);
			parent_layout.addView(text_view_progress_percentage);
			
			// The dismiss listener clears both fields, so the next save starts with a new dialog.
			dialog_progress_bar = DialogCreator.SemiTransparentNoExitButton(this, false, new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					text_view_progress_percentage = null;
					dialog_progress_bar = null;
				}
			}, parent_layout);
		}
		
		else if (dialog_progress_bar != null)
		{
			if (text_view_progress_percentage != null)
			{
				text_view_progress_percentage.setText(i_progress + "%");
			}
		}
	}
	/**
	 * Resets state after a save. Dropping the frames makes the next recording start empty; it also
	 * hides the save button, closes the progress dialog, clears the strip and counts one use
	 * toward the rating prompt.
	 */
	protected final void FinalizeVideo()
	{
		list_of_frames = null;
		if (linear_layout_save_button != null)
		{
			linear_layout_save_button.setVisibility(View.INVISIBLE);
		}
		if (dialog_progress_bar != null)
		{
			dialog_progress_bar.dismiss();
		}
		
		UpdateFramesPrieview();
		AddOneAppUse();
	}
	private final int GetFramesPerSecond()
	{
		// The stored value is the seek bar progress, which is fps minus one, so 0..24 maps to
		// 1..25 fps. With nothing stored it uses the same default as SetTimeBetweenFrames, 9.
		return GetInt("frames_per_second", FRAMES_PER_SECOND) + 1;
	}
	/**
	 * Example: stored progress 4 gives 1000 / 5 = 200 ms, and the maximum 24 gives 40 ms. The +1
	 * keeps the divisor at least 1 for progress 0.
	 */
	private final void SetTimeBetweenFrames()
	{
		time_between_frames = 1000L / (GetInt("frames_per_second", FRAMES_PER_SECOND) + 1);
	}
	protected final void Vibrate()
	{
		if (vibrator != null)
		{
			vibrator.vibrate(ANIMATION_FRAME_TIME);
		}
	}
	/**
	 * Ends any previous connection, then builds and connects a new client. When setup succeeds, it
	 * queries owned purchases synchronously and then asks for details of PRODUCT_IDS. When the
	 * details arrive and product_id_to_purchase is set, the purchase flow is launched; this is how
	 * GifPreviewMenu starts a purchase.
	 */
	protected final void InitializeBillingClient(final EDS_MainActivity i_main_activity, final Context i_context)
	{
		if (billing_client != null)
		{
			billing_client.endConnection();
		}
		billing_client = BillingClient.newBuilder(i_context)
				.setListener(new PurchasesUpdatedListener()
				{
					@Override
					public void onPurchasesUpdated(BillingResult i_result, List<Purchase> i_purchases)
					{
						// The field is replaced by the list from this update before the result
						// code is checked.
						list_of_purchases = i_purchases;
						Log.i("message", "Purchases have been updated");
						if (billing_client != null)
						{
							if (i_result != null)
							{
								LogBillingResponseCode(i_result.getResponseCode());
								
								if (i_result.getResponseCode() == BillingClient.BillingResponseCode.OK)
								{
									if (list_of_purchases != null)
									{
										for (Purchase purchase : list_of_purchases)
										{
											if (purchase != null)
											{
												// AcknowledgeThisPurchase skips anything not
												// PURCHASED or already acknowledged, so calling it
												// for every item is harmless.
												AcknowledgeThisPurchase(i_main_activity, i_context, billing_client, purchase);
											}
										}
									}
								}
							}
						}
					}
				})
				.enablePendingPurchases()
				.build();
		
		if (billing_client != null)
		{
			billing_client.startConnection(new BillingClientStateListener()
			{
				@Override
				public void onBillingSetupFinished(BillingResult i_result)
				{
					Log.i("message", "Billing client setup finished");
					if (i_result != null)
					{
						LogBillingResponseCode(i_result.getResponseCode());
					}
					if (i_result.getResponseCode() == BillingClient.BillingResponseCode.OK)
					{
						SkuDetailsParams.Builder i_params = SkuDetailsParams.newBuilder();
						List<String> product_ids = new ArrayList<String>();
						
						for (String product_id : PRODUCT_IDS)
						{
							product_ids.add(product_id);
						}
						i_params.setSkusList(product_ids).setType(BillingClient.SkuType.INAPP);
						QueryMadePurchases(i_main_activity, i_context, billing_client);
						billing_client.querySkuDetailsAsync(i_params.build(), new SkuDetailsResponseListener()
						{
							@Override
							public void onSkuDetailsResponse(BillingResult i_result, List<SkuDetails> sku_details_list)
							{
								if (i_result != null)
								{
									Log.i("message", "SKU details have arrived");
									LogBillingResponseCode(i_result.getResponseCode());
									if (i_result.getResponseCode() == BillingClient.BillingResponseCode.OK)
									{
										if (sku_details_list != null)
										{
											list_of_sku_details = sku_details_list;
											for (SkuDetails product : list_of_sku_details)
											{
												if (product != null)
												{
													Log.i("message", "Product ID " + product.getSku());
												}
											}
											if (product_id_to_purchase != null)
											{
												// The pending purchase is tried once per setup: the
												// ID is cleared whether or not its details were
												// found.
												final SkuDetails sku_details_to_purchase = GetSkuDetailsByProductID(list_of_sku_details, product_id_to_purchase);
												if (sku_details_to_purchase != null)
												{
													StartPurchase(i_main_activity, i_context, billing_client, sku_details_to_purchase);
												}
												product_id_to_purchase = null;
											}
										}
									}
								}
							}
						});
					}
				}
				@Override
				public void onBillingServiceDisconnected()
				{
					Log.i("message", "Billing client has been disconnected. Restarting connection");
					// Reconnects by building a whole new client; InitializeBillingClient ends the
					// old connection first.
					InitializeBillingClient(i_main_activity, i_context);
				}
			});
		}
	}
	/**
	 * Reads the cached purchases with the synchronous queryPurchases call, stores them for
	 * GifPreviewMenu and acknowledges any that are bought but not yet acknowledged.
	 */
	protected final void QueryMadePurchases(final EDS_MainActivity i_main_activity, final Context i_context, BillingClient client_in_app)
	{
		if (client_in_app != null)
		{
			list_of_purchases = client_in_app.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
			if (list_of_purchases != null)
			{
				Log.i("message", "List of purchases has arrived. Length of the list is " + list_of_purchases.size());
				for (Purchase purchase : list_of_purchases)
				{
					if (purchase != null)
					{
						AcknowledgeThisPurchase(i_main_activity, i_context, client_in_app, purchase);
						Log.i("message", "Purchase " + purchase.getSku() + "   " +
								(purchase.isAcknowledged() ? "Purchase is acknowledged. " : "Purchase is not acknowledged. ") +
								(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "Is purchased" : "Is not purchased"));
					}
				}
			}
		}
	}
	/**
	 * launchBillingFlow opens the purchase screen over i_main_activity. The outcome arrives later
	 * in onPurchasesUpdated; the code returned here is only logged.
	 */
	protected final void StartPurchase(final EDS_MainActivity i_main_activity, final Context i_context, final BillingClient client, final SkuDetails sku_details)
	{
		if (client != null)
		{
			Log.i("message", "Starting a purchase");
			BillingResult response = client.launchBillingFlow(i_main_activity, BillingFlowParams.newBuilder().setSkuDetails(sku_details).build());
			LogBillingResponseCode(response.getResponseCode());
		}
	}
	/**
	 * Only PURCHASED purchases that are not yet acknowledged are sent; other states are left for a
	 * later update or query.
	 */
	protected final void AcknowledgeThisPurchase(final EDS_MainActivity i_main_activity, final Context i_context, final BillingClient client, final Purchase purchase)
	{
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
		{
			Log.i("message", "Acknowledging purchase with product ID " + purchase.getSku());
			client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build(),
					new AcknowledgePurchaseResponseListener()
					{
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult i_billing_result)
						{
							Log.i("message", "Acknowledging purchase response has arrived");
							if (i_billing_result != null)
							{
								LogBillingResponseCode(i_billing_result.getResponseCode());
							}
						}
					});
		}
	}
	/**
	 * Logging only; any code not listed gets the unknown-error message.
	 */
	protected final void LogBillingResponseCode(int i_value)
	{
		if (i_value == BillingClient.BillingResponseCode.OK)
		{
			Log.i("message", "Billing service response code is OK.");
		}
		else if (i_value == BillingClient.BillingResponseCode.USER_CANCELED)
		{
			Log.i("message", "User have cencealed the purchase");
		}
		else if (i_value == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
		{
			Log.i("message", "Billing service is not available");
		}
		else if (i_value == BillingClient.BillingResponseCode.ERROR)
		{
			Log.i("message", "Billing service has had an error");
		}
		else if (i_value == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
		{
			Log.i("message", "Billing service has had a developer error");
		}
		else if (i_value == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			Log.i("message", "User already owns this");
		}
		else if (i_value == BillingClient.BillingResponseCode.SERVICE_TIMEOUT)
		{
			Log.i("message", "Billing service has timed out");
		}
		else if (i_value == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
		{
			Log.i("message", "Billing service has been disconnected");
		}
		else
		{
			Log.i("message", "Billing service has had an unknown error");
		}
	}
	/**
	 * The list parameters shadow the fields of the same names, so the menu works from the lists
	 * passed in. Twelve tiles are laid out three per row, with fillers between tiles and after
	 * each row, and each tile starts its own preview task.
	 */
	protected final void GifPreviewMenu(final EDS_MainActivity i_main_activity, final Context i_context, final BillingClient i_client, final List<SkuDetails> list_of_sku_details, final List<Purchase> list_of_purchases)
	{
		if (dialog != null)
		{
			return;
		}
		
		final LinearLayout parent_layout = new LinearLayout(i_context);
		
		LinearLayout linear_layout_row;
		LinearLayout linear_layout_column;
		TextView text_view_headline_0 = new TextView(i_context);
		TextView text_view_headline_1 = new TextView(i_context);
		View v_delimiter_0 = new View(i_context);
		LinearLayout layout_spacer = new LinearLayout(i_context);
		final List<CreateGifPreviewInBackground> list_of_create_gif_preview_in_background_tasks = new ArrayList<CreateGifPreviewInBackground>();
		
		LinearLayout ll_left_column = new LinearLayout(i_context);
		LinearLayout ll_right_column = new LinearLayout(i_context);
		ScrollView scroll_view = new ScrollView(i_context);
		CheckBox cb_export_as_portrait = new CheckBox(i_context);
		
		linear_layout_row = new LinearLayout(i_context);
		Dialog i_dialog;
		// Unlocks every encoder when any purchase with PRODUCT_ID_0 is in the PURCHASED state.
		boolean is_deluxe_customer = IsPurchaseMade(list_of_purchases, PRODUCT_ID_0);
		
		linear_layout_row.setOrientation(LinearLayout.HORIZONTAL);
		linear_layout_row.setGravity(Gravity.CENTER);
		
		parent_layout.setOrientation(LinearLayout.VERTICAL);
		parent_layout.setGravity(Gravity.CENTER);
		
		ll_left_column.setOrientation(LinearLayout.HORIZONTAL);
		ll_left_column.setGravity(Gravity.END);
		ll_right_column.setOrientation(LinearLayout.HORIZONTAL);
		ll_right_column.setGravity(Gravity.START);
		
		text_view_headline_0.setTextColor(TEXT_COLOR_IMPORTANT);
		text_view_headline_0.setText(R.string.gif_encoder_menu_headline_0);
		text_view_headline_0.setTextSize(scalable_text_size);
		text_view_headline_0.setGravity(Gravity.START);
		text_view_headline_1.setTextColor(TEXT_COLOR_IMPORTANT);
		text_view_headline_1.setText(R.string.gif_encoder_menu_headline_1);
		text_view_headline_1.setTextSize(scalable_text_size);
		text_view_headline_1.setGravity(Gravity.END);
		
		v_delimiter_0.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2));
		v_delimiter_0.setBackgroundColor(TEXT_LINE_SEPARATOR_COLOR);
		layout_spacer.setOrientation(LinearLayout.VERTICAL);
		layout_spacer.setLayoutParams(layout_dialog_spacer);
		
		cb_export_as_portrait.setChecked(export_as_portrait);
		
		parent_layout.addView(ll_left_column);
		parent_layout.addView(ll_right_column);
		parent_layout.addView(v_delimiter_0);
		parent_layout.addView(layout_spacer);
		ll_left_column.addView(text_view_headline_1);
		ll_left_column.addView(cb_export_as_portrait);
		ll_right_column.addView(text_view_headline_0);
		
		// LISTENERS
		cb_export_as_portrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				export_as_portrait = isChecked;
				SetBoolean("export_as_portrait", export_as_portrait);
			}
		});
		
		// However the menu is dismissed, this listener cancels every preview task still running.
		i_dialog = DialogCreator.SemiTransparentWideNoExitButton(i_main_activity, new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				StopBackgroundGifPreviewThreads(list_of_create_gif_preview_in_background_tasks);
				dialog = null;
			}
		}, scroll_view);
		dialog = i_dialog;
		final Dialog dialog_final = i_dialog;
		int counter = 0;
		
		for (int i = 0; i < NUMBER_OF_GIF_ENCODERS; ++i)
		{
			boolean gif_encoder_bought = true;
			
			// Example without the purchase: i = 0..2 are unlocked, while i = 3..11 get the
			// not-purchased colour and start a purchase when tapped.
			if (!is_deluxe_customer && i >= NUMBER_OF_FREE_GIF_ENCODERS)
			{
				gif_encoder_bought = false;
			}
			// counter is the tile's position in the current row, 1..3; a filler goes before tiles
			// 2 and 3.
			counter += 1;
			if (counter > 1)
			{
				final LinearLayout filler = new LinearLayout(i_context);
				
				filler.setOrientation(LinearLayout.HORIZONTAL);
				filler.setLayoutParams(layout_gif_encoder_preview_filler);
				
				linear_layout_row.addView(filler);
			}
			final int encoder_type = i;
			final boolean is_deluxe_customer_final = gif_encoder_bought;
			final LinearLayout ll_frame = new LinearLayout(i_context);
			final ImageView image_view = new ImageView(i_context);
			TextView tv_caption = new TextView(i_context);
			
			linear_layout_column = new LinearLayout(i_context);
			ll_frame.setOrientation(LinearLayout.VERTICAL);
			ll_frame.setGravity(Gravity.CENTER);
			ll_frame.setBackgroundColor(is_deluxe_customer_final ? Color.WHITE : DIALOG_COLOR_NOT_PURCHASED);
			ll_frame.setLayoutParams(layout_gif_encoder_image_preview_layout);
			
			linear_layout_column.setOrientation(LinearLayout.VERTICAL);
			linear_layout_column.setGravity(Gravity.CENTER);
			linear_layout_column.setBackgroundColor(is_deluxe_customer_final ? Color.WHITE : DIALOG_COLOR_NOT_PURCHASED);
			linear_layout_column.setLayoutParams(layout_gif_encoder_preview_layout);
			tv_caption.setTextColor(TEXT_COLOR_NOT_IMPORTANT);
			tv_caption.setText(GetGifEncoderName(i));
			tv_caption.setTextSize(scalable_text_size);
			tv_caption.setGravity(Gravity.CENTER);
			
			// Each preview task gets the last captured frame size and the aspect-matched
			// layout_gif_encoder_preview set in onSurfaceTextureUpdated.
			final CreateGifPreviewInBackground b_create_gif_preview_in_background = new CreateGifPreviewInBackground(i_main_activity,
					layout_working_dialog,
					layout_gif_encoder_preview,
					image_view,
					this.width,
					this.height,
					encoder_type);
			list_of_create_gif_preview_in_background_tasks.add(b_create_gif_preview_in_background);
			
			b_create_gif_preview_in_background.execute(new File(""));
			
			linear_layout_row.addView(linear_layout_column);
			ll_frame.addView(image_view);
			linear_layout_column.addView(ll_frame);
			linear_layout_column.addView(tv_caption);
			
			linear_layout_column.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// An unlocked tile cancels all previews before saving, so they stop working on
					// the frames. The save task gets this tile's encoder index and the current
					// portrait setting.
					if (is_deluxe_customer_final)
					{
						StopBackgroundGifPreviewThreads(list_of_create_gif_preview_in_background_tasks);
						dialog_final.dismiss();
						final SaveVideoToFileInBackground save_video_to_file = new SaveVideoToFileInBackground(i_main_activity, width, height, encoder_type, export_as_portrait);
						
						save_video_to_file.execute(new File(""));
					}
					else
					{
						// A locked tile closes the menu, marks PRODUCT_ID_0 as pending and
						// rebuilds the billing client; that client's details callback then
						// launches the purchase.
						dialog.dismiss();
						product_id_to_purchase = PRODUCT_ID_0;
						InitializeBillingClient(i_main_activity, i_context);
					}
				}
			});
			
			// After the third tile, the row is added with a filler below it and a new row begins.
			// Twelve tiles make four full rows, so no row is left unadded.
			if (counter == 3)
			{
				final LinearLayout filler = new LinearLayout(i_context);
				
				filler.setOrientation(LinearLayout.HORIZONTAL);
				filler.setLayoutParams(layout_gif_encoder_preview_filler);
				
				parent_layout.addView(linear_layout_row);
				parent_layout.addView(filler);
				
				linear_layout_row = new LinearLayout(i_context);
				
				linear_layout_row.setOrientation(LinearLayout.HORIZONTAL);
				linear_layout_row.setGravity(Gravity.CENTER);
				
				counter = 0;
			}
		}
		// The content is attached only while dialog is still set.
		if (dialog != null)
		{
			scroll_view.addView(parent_layout);
		}
	}
	/**
	 * cancel(true) also interrupts a running task's thread. The list is then emptied, so a second
	 * call (the dismiss listener after a tile tap) finds nothing left to cancel.
	 */
	private final void StopBackgroundGifPreviewThreads(final List<CreateGifPreviewInBackground> list_of_create_gif_preview_in_background_tasks)
	{
		if (list_of_create_gif_preview_in_background_tasks != null)
		{
			for (CreateGifPreviewInBackground i_item : list_of_create_gif_preview_in_background_tasks)
			{
				if (i_item != null)
				{
					i_item.cancel(true);
				}
			}
		}
		list_of_create_gif_preview_in_background_tasks.clear();
	}
	/**
	 * Returns the last item whose product ID equals product_id, or null when none match or the
	 * list is empty.
	 */
	protected final SkuDetails GetSkuDetailsByProductID(final List<SkuDetails> product_details, final String product_id)
	{
		SkuDetails sku_details_matching = null;
		
		for (SkuDetails item : product_details)
		{
			if (item != null)
			{
				if (item.getSku().equals(product_id))
				{
					sku_details_matching = item;
				}
			}
		}
		return sku_details_matching;
	}
	/**
	 * True if any entry has the ID and is in the PURCHASED state; pending purchases do not count.
	 */
	protected final boolean IsPurchaseMade(final List<Purchase> purchases, final String product_id)
	{
		boolean is_purchased = false;
		
		if (purchases != null)
		{
			for (Purchase item : purchases)
			{
				if (item != null)
				{
					if (item.getSku().equals(product_id) && item.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
					{
						is_purchased = true;
						Log.i("message", "Use of product has been approved");
					}
				}
			}
		}
		return is_purchased;
	}
	/**
	 * Asks the media scanner to index the new file, posted to the UI thread so background save
	 * tasks can call it.
	 */
	protected final void BroadcastCreationOfAFile(final File i_file)
	{
		main_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MediaScannerConnection.scanFile(main_activity, new String[] { i_file.getPath() }, null, null);
			}
		});
	}
	/**
	 * Can be called from any thread because the activity is started on the UI thread. Codes other
	 * than FILE_BROWSER_VIEW_IMAGE are ignored.
	 */
	protected final void StartFileBrowser(final int activity_result_code)
	{
		final EDS_MainActivity b_this = this;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch (activity_result_code)
				{
					case FILE_BROWSER_VIEW_IMAGE:
						startActivityForResult(
								new Intent(b_this, FileManager.class).putExtra("activity_result_code", FILE_BROWSER_VIEW_IMAGE),
								activity_result_code);
						break;
				}
			}
		});
	}
	/**
	 * Derives the view sizes from the shorter screen side, shrunk by 0.8 on squarer or smaller
	 * screens, and picks one of four text sizes.
	 */
	private final void SetSizes()
	{
		random = new Random();
		
		window_manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = window_manager.getDefaultDisplay();
		display_size = new Point();
		display.getSize(display_size);
		minor_display_size = display_size.x < display_size.y ? display_size.x : display_size.y;
		
		major_display_size = display_size.x < display_size.y ? display_size.y : display_size.x;
		
		// Example 1920×1080: 1080 × 1.4 = 1512, which is below 1920, and 1920 ≥ 768, so the
		// shorter side stays 1080. Example 1024×768: 768 × 1.4 = 1075 exceeds 1024, so it becomes
		// 614.
		if ((int) (minor_display_size * 1.4f) > major_display_size || major_display_size < 768)
		{
			minor_display_size = (int) (minor_display_size * 0.8F);
		}
		// Three quarters of the longer side sizes the encoder menu: tiles take 0.3 of it, images
		// 0.26, fillers 0.04. Example: 1920 gives 1440, so tiles are 432 wide with 57-pixel
		// fillers.
		dialog_width_dual_pane = (int) (major_display_size * 0.75F);
		dialog_width = minor_display_size;
		dialog_height = (int) (minor_display_size * 0.8F);
		dialog_base_size_dual_pane = (int) (dialog_width_dual_pane / 45.0F);
		
		dialog_image_width = (int) (minor_display_size * 0.95F);
		dialog_image_height = (int) (dialog_image_width * 0.95F);
		
		layout_dialog_spacer = new LinearLayout.LayoutParams(minor_display_size / 20, minor_display_size / 20);
		layout_filler = new LinearLayout.LayoutParams(minor_display_size / 10, minor_display_size / 10);
		layout_buttons = new LinearLayout.LayoutParams(minor_display_size / 10, minor_display_size / 10);
		
		seek_bar_width = (int) (minor_display_size * 0.8F);
		seek_bar_height = LinearLayout.LayoutParams.WRAP_CONTENT;
		// Text size steps with the shorter side: over 720 gives 13, 481..720 gives about 8.67,
		// 321..480 gives 6.5, and anything smaller about 4.81.
		if (minor_display_size > 720)
		{
			scalable_text_size = TEXT_SIZE;
		}
		else if (minor_display_size > 480 && minor_display_size <= 720)
		{
			scalable_text_size = TEXT_SIZE * 2 / 3.0F;
		}
		else if (minor_display_size > 320 && minor_display_size <= 480)
		{
			scalable_text_size = TEXT_SIZE / 2.0F;
		}
		else
		{
			scalable_text_size = TEXT_SIZE / 2.7F;
		}
		
		layout_five_star = new LinearLayout.LayoutParams((int) (scalable_text_size * 24.0F), (int) (scalable_text_size * 4.0F));
		
		video_preview_width = (int) (minor_display_size * 1.0F);
		// 0.5625 is 9/16, so the preview view is 16:9, matching the requested 1280×720 camera
		// size.
		video_preview_height = (int) (video_preview_width * 0.5625F);
		
		frame_preview_width = minor_display_size / 8;
		frame_preview_height = minor_display_size / 10;
		
		progress_dialog_width = minor_display_size / 4;
		
		layout_facebook_ad = new LinearLayout.LayoutParams((int) (minor_display_size * 0.2F), (int) (minor_display_size * 0.0375f));
		
		layout_working_dialog = new LinearLayout.LayoutParams(minor_display_size / 4 / 2, minor_display_size / 4 / 2);
		
		// Square default that the first capture replaces with an aspect-matched one.
		layout_gif_encoder_preview = new LinearLayout.LayoutParams((int) (0.3 * dialog_width_dual_pane), (int) (0.3F * dialog_width_dual_pane));
		
		layout_gif_encoder_preview_layout = new LinearLayout.LayoutParams((int) (0.3 * dialog_width_dual_pane), LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_gif_encoder_image_preview_layout = new LinearLayout.LayoutParams((int) (0.26 * dialog_width_dual_pane), LinearLayout.LayoutParams.WRAP_CONTENT);
		
		layout_gif_encoder_preview_filler = new LinearLayout.LayoutParams((int) (0.04 * dialog_width_dual_pane), (int) (0.04 * dialog_width_dual_pane));
		
		dialog_view_animation_distance = dialog_base_size_dual_pane * 3;
	}
	/**
	 * Opens the first camera whose facing matches (true means back, false means front) and sets
	 * the facing button's image to match.
	 */
	private final void AssignCamera(final boolean i_camera_facing)
	{
		int camera_id = -1;
		int number_of_cameras = Camera.getNumberOfCameras();
		Camera.CameraInfo camera_info = new Camera.CameraInfo();
		
		// The previous camera is freed before another is opened. camera stays null when nothing
		// matches the facing or opening throws. The loop ends at the first camera opened or on the
		// first exception.
		ReleaseCamera();
		for (int i = 0; i < number_of_cameras && camera == null; ++i)
		{
			try
			{
				Camera.getCameraInfo(i, camera_info);
				if (i_camera_facing)
				{
					if (camera_info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					{
						camera_id = i;
						camera = Camera.open(camera_id);
						if (image_view_camera_facing_button != null)
						{
							image_view_camera_facing_button.setBackgroundResource(R.drawable.button_camera_facing_back);
						}
					}
				}
				else
				{
					if (camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
						camera_id = i;
						camera = Camera.open(camera_id);
						if (image_view_camera_facing_button != null)
						{
							image_view_camera_facing_button.setBackgroundResource(R.drawable.button_camera_facing_front);
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.i("message", "Failed to start camera preview due to following exception     " + e.toString());
				break;
			}
		}
	}
	/**
	 * Flips and stores the facing, reopens the camera and replaces the preview view so the new
	 * camera gets a surface.
	 */
	private final void SwitchCameraFacing()
	{
		camera_facing = !camera_facing;
		editor.putBoolean("camera_facing", camera_facing);
		editor.commit();
		AssignCamera(camera_facing);
		UpdateTextureView(linear_layout_video_preview, true);
	}
	/**
	 * Builds a new TextureView on each call and, when asked, puts it in place of child 0 of the
	 * preview box. Its surface callback starts the preview on whichever camera is open when the
	 * surface becomes available.
	 */
	private final void UpdateTextureView(LinearLayout i_layout_to_update, boolean i_delete_old_texture_view)
	{
		texture_view = new TextureView(this);
		texture_view.setLayoutParams(new ViewGroup.LayoutParams(video_preview_width, video_preview_height));
		texture_view.setSurfaceTextureListener(this);
		if (i_layout_to_update != null)
		{
			if (i_delete_old_texture_view && i_layout_to_update.getChildCount() > 0)
			{
				i_layout_to_update.removeViewAt(0);
			}
			i_layout_to_update.addView(texture_view, 0);
		}
	}
	/**
	 * The preview is stopped before release, and camera becomes null so the open loop in
	 * AssignCamera can run.
	 */
	private final void ReleaseCamera()
	{
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	/**
	 * Ends recording but keeps the preview running and the frames in memory.
	 */
	private final void StopCamera()
	{
		if (camera != null)
		{
			capture_video = false;
			if (image_view_record_button != null)
			{
				image_view_record_button.setBackgroundResource(R.drawable.button_record_0);
			}
		}
	}
	/**
	 * Starts recording into the existing frame list, so starting again before a save appends to
	 * it. Each start also increments the stored total_video_fragments_captured count.
	 */
	private final void StartCamera()
	{
		if (camera != null)
		{
			if (linear_layout_save_button != null)
			{
				linear_layout_save_button.setVisibility(View.VISIBLE);
			}
			if (image_view_record_button != null)
			{
				image_view_record_button.setBackgroundResource(R.drawable.button_record_1);
			}
			capture_video = true;
			int total_video_fragments_captured = GetInt("total_video_fragments_captured", 0) + 1;
			editor.putInt("total_video_fragments_captured", total_video_fragments_captured);
			editor.commit();
		}
	}
}
