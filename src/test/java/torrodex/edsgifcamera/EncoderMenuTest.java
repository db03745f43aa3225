/*
 * Robolectric tests of the save flow: the encoder menu opened by the save button, its preview
 * tasks, purchase gating and the GIF written for a free encoder. Each test starts from a camera
 * screen that already holds three 96 x 64 frames, and each replaces the AsyncTask executor so
 * preview and save work either runs inline or waits in a list. Results are read from the latest
 * dialog's views, the "message" log, started intents, the content resolver's recorded inserts and
 * the GIF decoded with ImageIO.
 */
package torrodex.edsgifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncoderMenuTest
{
	/**
	 * Landscape frame size; a portrait export swaps the two, so the saved GIF is 64 wide and 96
	 * high.
	 */
	static final int WIDTH = 96;
	static final int HEIGHT = 64;

	EDS_MainActivity activity;

	/** A started camera screen holding three recorded frames, as capture leaves them. */
	@Before
	public void RecordThreeFrames()
	{
		activity = CameraScreenTest.StartWithCameras(true);
		// The list and size are set directly in place of captured frames; width and height must
		// match each frame's pixel count, 96 * 64.
		activity.list_of_frames = new ArrayList<int[]>();
		for (int i = 0; i < 3; ++i)
		{
			activity.list_of_frames.add(GifEncoderTest.TestFrame(WIDTH, HEIGHT));
		}
		activity.width = WIDTH;
		activity.height = HEIGHT;
		// Shown as after a capture, since each test's flow begins at the save button.
		activity.linear_layout_save_button.setVisibility(View.VISIBLE);
	}
	/** The encoder cells of the open menu, in encoder order. */
	static List<LinearLayout> EncoderCells(Dialog menu)
	{
		List<LinearLayout> cells = new ArrayList<LinearLayout>();
		for (LinearLayout layout : CameraScreenTest.Find(CameraScreenTest.Content(menu), LinearLayout.class))
		{
			// Cells are told apart from other LinearLayouts by having a click listener; the list
			// keeps Find's depth-first order, which the tests treat as menu order.
			if (layout.hasOnClickListeners())
			{
				cells.add(layout);
			}
		}
		return cells;
	}
	static int Color(View view)
	{
		// Fails with ClassCastException if the background is not a plain colour drawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void saveButtonOpensTheMenuOfTwelveEncodersWithPreviews()
	{
		// Every AsyncTask now runs on the calling thread as soon as it is executed; idling the
		// main looper afterwards delivers what the tasks posted back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Recording is started first so the test can see that opening the menu turns it off.
		activity.image_view_record_button.performClick();

		activity.image_view_save_button.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(activity.capture_video);
		Dialog menu = ShadowDialog.getLatestDialog();
		List<LinearLayout> cells = EncoderCells(menu);
		// Twelve cells; with no purchase made, the first three are white and the rest carry the
		// not-purchased colour.
		assertEquals(12, cells.size());
		for (int i = 0; i < 12; ++i)
		{
			LinearLayout cell = cells.get(i);
			assertEquals(i < 3 ? android.graphics.Color.WHITE : EDS_MainActivity.DIALOG_COLOR_NOT_PURCHASED, Color(cell));
			String caption = ((TextView) cell.getChildAt(1)).getText().toString();
			assertFalse(caption.isEmpty());
			// Each cell's preview sits in the first child of its first child and animates the
			// three recorded frames, each shown for twice the capture gap, at a quarter of the
			// width: 96 / 4 = 24 pixels.
			AnimationDrawable preview = (AnimationDrawable) ((LinearLayout) cell.getChildAt(0)).getChildAt(0).getBackground();
			assertEquals(3, preview.getNumberOfFrames());
			assertEquals(2 * activity.time_between_frames, preview.getDuration(0));
			assertEquals(WIDTH / 4, preview.getFrame(0).getIntrinsicWidth());
		}
		// Captions do not follow the type numbers: cell 0 shows type 0, cell 1 type 5 and cell 11
		// type 7.
		assertEquals(activity.getString(R.string.gif_encoder_type_0), ((TextView) cells.get(0).getChildAt(1)).getText().toString());
		assertEquals(activity.getString(R.string.gif_encoder_type_5), ((TextView) cells.get(1).getChildAt(1)).getText().toString());
		assertEquals(activity.getString(R.string.gif_encoder_type_7), ((TextView) cells.get(11).getChildAt(1)).getText().toString());

		// The menu's first check box stores export_as_portrait.
		CheckBox portrait = CameraScreenTest.Find(CameraScreenTest.Content(menu), CheckBox.class).get(0);
		portrait.performClick();
		assertTrue(CameraScreenTest.Preferences().getBoolean("export_as_portrait", false));
	}

	@Test
	public void closingTheMenuCancelsThePreviewTasks()
	{
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks are only collected here, so none has run when the menu is dismissed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity.image_view_save_button.performClick();
		Dialog menu = ShadowDialog.getLatestDialog();

		// The held tasks run only after the dismissal, and idling then delivers their results.
		menu.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		for (Runnable task : held)
		{
			task.run();
		}
		shadowOf(Looper.getMainLooper()).idle();

		// One preview task per cell, twelve in all; no cell ends up with the three-frame
		// animation, so results that arrive after dismissal are not applied.
		assertEquals(12, held.size());
		for (LinearLayout cell : EncoderCells(menu))
		{
			ImageView preview = (ImageView) ((LinearLayout) cell.getChildAt(0)).getChildAt(0);
			assertFalse(preview.getBackground() instanceof AnimationDrawable && ((AnimationDrawable) preview.getBackground()).getNumberOfFrames() == 3);
		}
	}

	@Test
	public void lockedEncoderStartsThePurchaseWhichTheStandInRefuses()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity.image_view_save_button.performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Cleared so the message checks below see only what this click logs.
		ShadowLog.clear();

		// Cell 5 lies past the three free cells, so tapping it closes the menu and starts the
		// purchase path.
		EncoderCells(menu).get(5).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(menu.isShowing());
		List<String> messages = CameraScreenTest.Messages();
		// The logged order of events: the billing client connects, an empty purchase list arrives,
		// the product id is looked up, a purchase starts and fails because the billing service is
		// unavailable; the pending product id is then cleared.
		assertTrue(messages.contains("Billing client setup finished"));
		assertTrue(messages.contains("List of purchases has arrived. Length of the list is 0"));
		assertTrue(messages.contains("Product ID " + EDS_MainActivity.PRODUCT_ID_0));
		assertTrue(messages.contains("Starting a purchase"));
		assertTrue(messages.contains("Billing service is not available"));
		assertNull(activity.product_id_to_purchase);

		activity.image_view_save_button.performClick();
		// Reopening the menu still shows cell 3, the first locked one, in the not-purchased
		// colour.
		assertEquals(EDS_MainActivity.DIALOG_COLOR_NOT_PURCHASED, Color(EncoderCells(ShadowDialog.getLatestDialog()).get(3)));
	}

	@Test
	public void paidPurchaseUnlocksEveryEncoder() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both purchases are built from JSON for PRODUCT_ID_0: one in the PURCHASED state and
		// acknowledged, the other in state 2 and not acknowledged.
		Purchase paid = new Purchase("{\"productId\":\"" + EDS_MainActivity.PRODUCT_ID_0 + "\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + ",\"acknowledged\":true,\"purchaseToken\":\"token\"}");
		Purchase pending = new Purchase("{\"productId\":\"" + EDS_MainActivity.PRODUCT_ID_0 + "\",\"purchaseState\":2,\"acknowledged\":false,\"purchaseToken\":\"token\"}");

		// GifPreviewMenu is called directly with these lists; with only the second purchase, cell
		// 11 stays locked.
		activity.GifPreviewMenu(activity, activity.context, null, Collections.emptyList(), Collections.singletonList(pending));
		assertEquals(EDS_MainActivity.DIALOG_COLOR_NOT_PURCHASED, Color(EncoderCells(ShadowDialog.getLatestDialog()).get(11)));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		// A single purchased product unlocks all twelve cells.
		activity.GifPreviewMenu(activity, activity.context, null, Collections.emptyList(), Collections.singletonList(paid));
		for (LinearLayout cell : EncoderCells(ShadowDialog.getLatestDialog()))
		{
			assertEquals(android.graphics.Color.WHITE, Color(cell));
		}
	}

	@Test
	public void freeEncoderSavesAPortraitGifToDcimAndOpensTheFileManager() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity.image_view_save_button.performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Portrait export is ticked before choosing cell 0, a free encoder.
		CameraScreenTest.Find(CameraScreenTest.Content(menu), CheckBox.class).get(0).performClick();

		EncoderCells(menu).get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		boolean progress_shown = false;
		// getShownDialogs keeps dialogs that have since closed, so the saving dialog is found
		// although it is gone by now.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			for (TextView text : CameraScreenTest.Find(CameraScreenTest.Content(dialog), TextView.class))
			{
				progress_shown |= activity.getString(R.string.saving_to_file).equals(text.getText().toString());
			}
		}
		assertTrue(progress_shown);
		// After the save the progress dialog field and frame list are null, taps are unblocked,
		// the save button is hidden and the use count goes from 0 to 1; the file manager is then
		// started with the FILE_BROWSER_VIEW_IMAGE result code.
		assertNull(activity.dialog_progress_bar);
		assertNull(activity.list_of_frames);
		assertFalse(activity.capture_video_blocked);
		assertEquals(View.INVISIBLE, activity.linear_layout_save_button.getVisibility());
		assertEquals(1, CameraScreenTest.Preferences().getInt("number_of_app_uses", 0));
		Intent file_manager = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileManager.class.getName(), file_manager.getComponent().getClassName());
		assertEquals(EDS_MainActivity.FILE_BROWSER_VIEW_IMAGE, file_manager.getIntExtra("activity_result_code", 0));

		// The GIF is written through MediaStore into DCIM/; the test reads it back through the
		// first insert's uri with "1" appended.
		assertEquals("DCIM/", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
		InputStream gif = activity.getContentResolver().openInputStream(shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri().buildUpon().appendPath("1").build());
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		ImageInputStream stream = ImageIO.createImageInputStream(gif);
		reader.setInput(stream);
		// Portrait export swaps the sides: the images are HEIGHT = 64 wide and WIDTH = 96 high.
		assertEquals(3, reader.getNumImages(true));
		assertEquals(HEIGHT, reader.getWidth(2));
		assertEquals(WIDTH, reader.getHeight(2));
		IIOMetadataNode first = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
		IIOMetadataNode control = (IIOMetadataNode) first.getElementsByTagName("GraphicControlExtension").item(0);
		// GIF delays count hundredths of a second, so the gap in milliseconds is divided by 10,
		// e.g. 125 ms becomes 12.
		assertEquals(String.valueOf(activity.time_between_frames / 10), control.getAttribute("delayTime"));
		// A NETSCAPE application extension whose data starts with 1, the sub-block id of the
		// looping block.
		IIOMetadataNode application = (IIOMetadataNode) first.getElementsByTagName("ApplicationExtension").item(0);
		assertEquals("NETSCAPE", application.getAttribute("applicationID"));
		assertEquals(1, ((byte[]) application.getUserObject())[0]);

		// The recorded frame turned a quarter clockwise: row y of the GIF is column y of the frame,
		// read from the bottom up.
		int[] recorded = GifEncoderTest.TestFrame(WIDTH, HEIGHT);
		int[] expected = new int[WIDTH * HEIGHT];
		int[] decoded = new int[WIDTH * HEIGHT];
		for (int y = 0; y < WIDTH; ++y)
		{
			for (int x = 0; x < HEIGHT; ++x)
			{
				// Example: GIF pixel (x = 0, y = 0) takes recorded row 63, column 0, the frame's
				// bottom-left pixel; GIF pixel (63, 95) takes row 0, column 95.
				expected[y * HEIGHT + x] = recorded[(HEIGHT - 1 - x) * WIDTH + y];
			}
		}
		for (int frame = 0; frame < 3; ++frame)
		{
			// Each decoded frame is read as 64 columns by 96 rows and compared within a mean
			// channel error of 32 rather than exactly, since a GIF frame holds at most 256
			// colours.
			reader.read(frame).getRGB(0, 0, HEIGHT, WIDTH, decoded, 0, HEIGHT);
			assertTrue(GifEncoderTest.MeanChannelError(expected, decoded) < 32);
		}
		stream.close();
		gif.close();
	}
}
