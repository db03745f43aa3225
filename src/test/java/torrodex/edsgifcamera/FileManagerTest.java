/*
 * Robolectric tests of the FileManager and CopyFile activities over a real temporary folder
 * mounted as external storage. Each test writes files under a DCIM folder, opens the file manager
 * from the camera screen's button and works on the scroll view's rows, each tagged with its File,
 * through folder toggles, card buttons, confirmation dialogs and option menu items. Copy and move
 * go through a CopyFile picker whose result is fed back to the file manager. Checks cover listed
 * paths and their order, icons, size labels, previews, toasts, files on disk and started intents.
 */
package torrodex.edsgifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileManagerTest
{
	File root;
	File dcim;

	/** Mounted storage with a DCIM folder, as the device has it. */
	@Before
	public void MountStorage() throws Exception
	{
		// A canonical path, so absolute paths the app builds from the storage directory compare
		// equal as strings to those built here.
		root = Files.createTempDirectory("storage").toFile().getCanonicalFile();
		dcim = new File(root, Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		// Both storage lookups point at the temp folder, so public folders such as DCIM or Music
		// resolve to root/DCIM and root/Music.
		ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Async work runs inline, so listings and previews are ready when a click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}
	static File Write(File file, String text) throws Exception
	{
		// Missing parent folders are created first, so callers can name nested paths such as
		// Trips/a.txt.
		file.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(text.getBytes("UTF-8"));
		stream.close();
		return file;
	}
	/** Opens the file manager from the camera screen's button, as a user does. */
	static FileManager Open()
	{
		// One camera is enough here; the intent the button started is reused to build the
		// FileManager, so it gets the same extras as in the app.
		EDS_MainActivity camera_screen = CameraScreenTest.StartWithCameras(false);
		camera_screen.image_view_file_manager_button.performClick();
		Intent intent = shadowOf(camera_screen).getNextStartedActivity();
		FileManager file_manager = Robolectric.buildActivity(FileManager.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return file_manager;
	}
	static ViewGroup Rows(ScrollView scroll_view)
	{
		// All rows live in the scroll view's single child.
		return (ViewGroup) scroll_view.getChildAt(0);
	}
	static List<String> Paths(ScrollView scroll_view)
	{
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < Rows(scroll_view).getChildCount(); ++i)
		{
			// Each row's tag is the File it shows; the list keeps display order.
			paths.add(((File) Rows(scroll_view).getChildAt(i).getTag()).getAbsolutePath());
		}
		return paths;
	}
	static ViewGroup Row(ScrollView scroll_view, File file)
	{
		// An unlisted file gives index -1, for which getChildAt returns null.
		return (ViewGroup) Rows(scroll_view).getChildAt(Paths(scroll_view).indexOf(file.getAbsolutePath()));
	}
	/** The button of a row, or of a file card's top or bottom line, shown with the given drawable. */
	static View ButtonOf(ViewGroup row, int drawable_id)
	{
		// Searches the whole row, including the lines of a file card, and returns the first Button
		// whose background came from the drawable, or null.
		for (View view : CameraScreenTest.Find(row, Button.class))
		{
			if (view.getBackground() != null && CameraScreenTest.ResourceOf(view.getBackground()) == drawable_id)
			{
				return view;
			}
		}
		return null;
	}
	static String Label(ViewGroup card, int line, int index)
	{
		return ((Button) ((ViewGroup) card.getChildAt(line)).getChildAt(index)).getText().toString();
	}
	static void Confirm(int button_text)
	{
		// Clicks the latest dialog's button with that text, then idles so the work it posted to
		// the main looper has run.
		CameraScreenTest.ButtonWithText(ShadowDialog.getLatestDialog(), button_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browseOpensAndClosesFoldersAndListsFileCards() throws Exception
	{
		Write(new File(dcim, "Trips/a.txt"), "hello");
		new File(dcim, "Empty").mkdirs();
		Write(new File(dcim, "data.bin"), new String(new char[3000]).replace('\0', 'x'));
		FileManager file_manager = Open();
		ScrollView list = file_manager.scrollview;

		// The listing opens on DCIM, already unfolded, as its first row.
		assertEquals(dcim.getAbsolutePath(), Paths(list).get(0));
		assertEquals(R.drawable.folder_unfolded, CameraScreenTest.ResourceOf(((ViewGroup) Rows(list).getChildAt(0)).getChildAt(0).getBackground()));
		ViewGroup card = Row(list, new File(dcim, "data.bin"));
		assertEquals("data.bin", Label(card, 1, 0));
		// 3000 bytes / 1024 = 2.9296875 kilobytes, shown cut to four decimals as 2.9296, not
		// rounded to 2.9297.
		assertEquals(" " + file_manager.getString(R.string.file_manager_message_size) + " 2.9296 " + file_manager.getString(R.string.file_manager_message_kilobytes), Label(card, 1, 1));

		File trips = new File(dcim, "Trips");
		View trips_icon = Row(list, trips).getChildAt(0);
		assertEquals(R.drawable.folder_folded, CameraScreenTest.ResourceOf(trips_icon.getBackground()));
		// Tapping the name (child 1) opens Trips: its file follows directly below it and the same
		// icon view switches to unfolded; a second tap removes the child row and folds it again.
		Row(list, trips).getChildAt(1).performClick();
		int trips_index = Paths(list).indexOf(trips.getAbsolutePath());
		assertEquals(new File(trips, "a.txt").getAbsolutePath(), Paths(list).get(trips_index + 1));
		assertEquals(R.drawable.folder_unfolded, CameraScreenTest.ResourceOf(trips_icon.getBackground()));
		Row(list, trips).getChildAt(1).performClick();
		assertFalse(Paths(list).contains(new File(trips, "a.txt").getAbsolutePath()));
		assertEquals(R.drawable.folder_folded, CameraScreenTest.ResourceOf(trips_icon.getBackground()));

		File empty = new File(dcim, "Empty");
		// Tapping the icon (child 0) also opens a folder; an empty one gets a placeholder row with
		// the empty drawable right under it.
		Row(list, empty).getChildAt(0).performClick();
		ViewGroup placeholder = (ViewGroup) Rows(list).getChildAt(Paths(list).indexOf(empty.getAbsolutePath()) + 1);
		assertEquals(R.drawable.empty, CameraScreenTest.ResourceOf(placeholder.getChildAt(0).getBackground()));
	}

	@Test
	public void menuItemsListTheirFoldersAndHomeCloses()
	{
		FileManager file_manager = Open();
		// Each menu item lists its public folder as the first row; storage, paired with an empty
		// name, lists the root itself. Home then finishes the activity.
		int[] items = { R.id.storage, R.id.pictures, R.id.music, R.id.movies, R.id.downloads, R.id.dcim };
		String[] folders = { "", Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM };
		for (int i = 0; i < items.length; ++i)
		{
			shadowOf(file_manager).clickMenuItem(items[i]);
			assertEquals(new File(root, folders[i]).getAbsolutePath(), Paths(file_manager.scrollview).get(0));
		}
		shadowOf(file_manager).clickMenuItem(android.R.id.home);
		assertTrue(file_manager.isFinishing());
	}

	@Test
	public void unmountedStorageShowsTheMessage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileManager file_manager = Open();
		// With storage removed, row 1 is a message line instead of a file row.
		ViewGroup message = (ViewGroup) Rows(file_manager.scrollview).getChildAt(1);
		assertEquals("(No external storage found on this device)", ((Button) message.getChildAt(0)).getText().toString());
	}

	@Test
	public void cardsShowImageTextAndVideoPreviews() throws Exception
	{
		// A 200 x 100 red PNG is previewed at half size, 100 pixels wide, while its view is laid
		// out 200 wide.
		Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		FileOutputStream png = new FileOutputStream(new File(dcim, "photo.png"));
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		Write(new File(dcim, "note.txt"), "first line\nsecond line");
		File video = Write(new File(dcim, "movie.mp4"), "not decoded here");
		// The media shadows stand in for the video: twelve seconds, 320 x 240, one frame per slot.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)), new ShadowMediaPlayer.MediaInfo(12000, 0));
		// The video lasts 12000 ms; the create listener sets the player shadow's size fields
		// through reflection to 320 x 240.
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
		{
			ReflectionHelpers.setField(shadow, "videoWidth", 320);
			ReflectionHelpers.setField(shadow, "videoHeight", 240);
		});
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		// Frames are registered in microseconds at 0.25 s, 1.25 s, up to 11.25 s, one for each of
		// the twelve seconds, and the card's animation holds all 12.
		for (int i = 0; i < 12; ++i)
		{
			ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000L * i + 250000L, frame);
		}
		FileManager file_manager = Open();
		ScrollView list = file_manager.scrollview;

		ImageView photo = (ImageView) Row(list, new File(dcim, "photo.png")).getChildAt(2);
		Bitmap preview = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		assertEquals(100, preview.getWidth());
		assertEquals(Color.RED, preview.getPixel(50, 25));
		assertEquals(200, photo.getLayoutParams().width);

		Bitmap text = ((BitmapDrawable) ((ImageView) Row(list, new File(dcim, "note.txt")).getChildAt(2)).getDrawable()).getBitmap();
		// The text preview is checked by rows holding any non-transparent pixel: every such row
		// lies above y = 2 * 18 + 6 = 42, room for the two lines, and more than 10 rows carry ink.
		int inked_rows = 0;
		for (int y = 0; y < text.getHeight(); ++y)
		{
			for (int x = 0; x < text.getWidth(); ++x)
			{
				if (Color.alpha(text.getPixel(x, y)) != 0)
				{
					assertTrue(y < 2 * 18 + 6);
					++inked_rows;
					break;
				}
			}
		}
		assertTrue(inked_rows > 10);

		AnimationDrawable animation = (AnimationDrawable) Row(list, video).getChildAt(2).getBackground();
		assertEquals(12, animation.getNumberOfFrames());
	}

	@Test
	public void createFolderAddsTheRowUnderTheOpenParent()
	{
		FileManager file_manager = Open();
		ScrollView list = file_manager.scrollview;

		// The new-folder button on the open DCIM row asks for a name; the created folder is listed
		// at index 1, right under its parent, and a toast names its path.
		ButtonOf(Row(list, dcim), R.drawable.new_folder).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		CameraScreenTest.Find(CameraScreenTest.Content(dialog), EditText.class).get(0).setText("Holidays");
		Confirm(R.string.file_manager_message_create);

		File holidays = new File(dcim, "Holidays");
		assertTrue(holidays.isDirectory());
		assertEquals(holidays.getAbsolutePath(), Paths(list).get(1));
		assertEquals("App has created " + holidays.getPath(), ShadowToast.getTextOfLatestToast());

		// An empty name takes the hint text.
		ButtonOf(Row(list, dcim), R.drawable.new_folder).performClick();
		Confirm(R.string.file_manager_message_create);
		assertTrue(new File(dcim, file_manager.getString(R.string.file_manager_message_2)).isDirectory());
	}

	@Test
	public void deleteFolderAndFileAfterConfirming() throws Exception
	{
		File trips = new File(dcim, "Trips");
		Write(new File(trips, "a.txt"), "hello");
		File data = Write(new File(dcim, "data.bin"), "12345");
		FileManager file_manager = Open();
		ScrollView list = file_manager.scrollview;
		// Trips is opened first, so its child row is listed and must be removed along with it.
		Row(list, trips).getChildAt(1).performClick();

		ButtonOf(Row(list, trips), R.drawable.delete).performClick();
		Confirm(R.string.file_manager_message_delete);
		assertFalse(trips.exists());
		// Folder toasts give the absolute path, file toasts only the name.
		assertEquals("App has deleted " + trips.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		ButtonOf(Row(list, data), R.drawable.delete).performClick();
		Confirm(R.string.file_manager_message_delete);
		assertFalse(data.exists());
		assertEquals("App has deleted file data.bin", ShadowToast.getTextOfLatestToast());
		List<String> paths = Paths(list);
		// Only the DCIM row remains: Trips, its a.txt row and data.bin are all gone.
		assertEquals(1, paths.size());
	}

	@Test
	public void closingOrDeletingAFolderRemovesOnlyItsOwnRows() throws Exception
	{
		// Trips2 starts with the name of Trips but lies beside it, not in it.
		File trips = new File(dcim, "Trips");
		File trips2 = new File(dcim, "Trips2");
		Write(new File(trips, "a.txt"), "a");
		Write(new File(trips2, "b.txt"), "b");
		FileManager file_manager = Open();
		ScrollView list = file_manager.scrollview;
		// Both folders are opened, Trips2 first, so a.txt and b.txt are both listed.
		Row(list, trips2).getChildAt(1).performClick();
		Row(list, trips).getChildAt(1).performClick();
		assertTrue(Paths(list).contains(new File(trips, "a.txt").getAbsolutePath()));

		// Closing Trips must not take Trips2's rows, although Trips2's path starts with Trips's
		// path; the same holds when Trips is deleted.
		Row(list, trips).getChildAt(1).performClick();
		assertTrue(Paths(list).contains(trips2.getAbsolutePath()));
		assertTrue(Paths(list).contains(new File(trips2, "b.txt").getAbsolutePath()));

		ButtonOf(Row(list, trips), R.drawable.delete).performClick();
		Confirm(R.string.file_manager_message_delete);
		assertFalse(Paths(list).contains(trips.getAbsolutePath()));
		assertTrue(Paths(list).contains(new File(trips2, "b.txt").getAbsolutePath()));
	}

	@Test
	public void sizeLabelStepsThroughItsUnits() throws Exception
	{
		// Worked thresholds: below 1024 bytes the label stays in bytes, 1024 gives 1.0 kilobyte,
		// 2^20 a megabyte and 2^30 a gigabyte; one unit takes the singular, two the plural.
		// 2147483648 is one past Integer.MAX_VALUE, so the size has to be handled as a long to
		// reach 2.0 gigabytes.
		long[] sizes = { 0, 1023, 1024, 2048, 1048576, 2097152, 1073741824L, 2147483648L };
		String[] labels = { "no_data", "1023.0 bytes", "1.0 kilobyte", "2.0 kilobytes", "1.0 megabyte", "2.0 megabytes", "1.0 gigabyte", "2.0 gigabytes" };
		for (int i = 0; i < sizes.length; ++i)
		{
			RandomAccessFile file = new RandomAccessFile(new File(dcim, "size" + i + ".bin"), "rw");
			file.setLength(sizes[i]);
			file.close();
		}
		FileManager file_manager = Open();
		// An empty file shows the no-data string instead of a size.
		labels[0] = file_manager.getString(R.string.file_manager_message_no_data_in_file);
		for (int i = 0; i < sizes.length; ++i)
		{
			ViewGroup card = Row(file_manager.scrollview, new File(dcim, "size" + i + ".bin"));
			assertEquals(" " + file_manager.getString(R.string.file_manager_message_size) + " " + labels[i], Label(card, 1, 1));
		}
	}

	@Test
	public void tappingAFileCardSharesItThroughTheFileProvider() throws Exception
	{
		Write(new File(dcim, "clip.gif"), "GIF89a");
		FileManager file_manager = Open();

		((ViewGroup) Row(file_manager.scrollview, new File(dcim, "clip.gif")).getChildAt(1)).getChildAt(0).performClick();

		Intent chooser = shadowOf(file_manager).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("content://torrodex.edsgifcamera.fileprovider/external/DCIM/clip.gif", send.getData().toString());
		assertEquals(send.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Copy or move: the card's button opens CopyFile, whose "copy here" answer comes back. */
	static void PickDestination(FileManager file_manager, File file, int button, File destination)
	{
		// The copy or move button starts CopyFile, and the started intent is used to build it.
		ButtonOf(Row(file_manager.scrollview, file), button).performClick();
		Intent request = shadowOf(file_manager).getNextStartedActivity();
		CopyFile picker = Robolectric.buildActivity(CopyFile.class, request).setup().get();
		List<File> chain = new ArrayList<File>();
		// Collects the destination's ancestors below the storage directory, outermost first, since
		// the picker starts at the root and a folder's row appears only once its parent is open;
		// e.g. root/DCIM/Trips gives [root/DCIM], while DCIM itself gives an empty list. The
		// destination must lie below the storage directory.
		for (File step = destination.getParentFile(); !step.equals(Environment.getExternalStorageDirectory()); step = step.getParentFile())
		{
			chain.add(0, step);
		}
		for (File step : chain)
		{
			Row(picker.scrollview, step).getChildAt(1).performClick();
		}
		ButtonOf(Row(picker.scrollview, destination), R.drawable.copy_here).performClick();
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are handed to the file manager as the answer to its
		// request, which then shows the copy or move dialog.
		shadowOf(file_manager).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void copyAndMoveThroughThePicker() throws Exception
	{
		File notes = Write(new File(dcim, "notes.txt"), "remember");
		File trips = new File(dcim, "Trips");
		trips.mkdirs();
		FileManager file_manager = Open();
		ScrollView list = file_manager.scrollview;
		// Trips is opened so the new copy's row can appear under it.
		Row(list, trips).getChildAt(1).performClick();

		PickDestination(file_manager, notes, R.drawable.copy_file, trips);
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<RadioButton> extensions = CameraScreenTest.Find(CameraScreenTest.Content(dialog), RadioButton.class);
		// The copy dialog offers six extensions; choosing the sixth saves notes.txt as notes.xml
		// beside the untouched original, listed right below Trips.
		assertEquals(6, extensions.size());
		extensions.get(5).setChecked(true);
		Confirm(R.string.file_manager_message_copy);
		File copy = new File(trips, "notes.xml");
		assertTrue(copy.exists());
		assertTrue(notes.exists());
		assertEquals(Paths(list).indexOf(trips.getAbsolutePath()) + 1, Paths(list).indexOf(copy.getAbsolutePath()));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(copy.getAbsolutePath()));

		PickDestination(file_manager, notes, R.drawable.move_file, trips);
		// For a move, the typed name "moved" keeps the .txt extension; the original disappears
		// from disk and its row from the list.
		CameraScreenTest.Find(CameraScreenTest.Content(ShadowDialog.getLatestDialog()), EditText.class).get(0).setText("moved");
		Confirm(R.string.file_manager_message_move);
		assertTrue(new File(trips, "moved.txt").exists());
		assertFalse(notes.exists());
		assertFalse(Paths(list).contains(notes.getAbsolutePath()));
	}

	@Test
	public void copyingAFileOntoItselfIsRefused() throws Exception
	{
		File clip = Write(new File(dcim, "clip.gif"), "GIF89a");
		FileManager file_manager = Open();

		// Copying clip.gif into its own folder: the file keeps its 6 bytes, DCIM still holds one
		// entry and the toast starts with message 13.
		PickDestination(file_manager, clip, R.drawable.copy_file, dcim);
		Confirm(R.string.file_manager_message_copy);

		assertEquals(6, clip.length());
		assertEquals(1, dcim.list().length);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(file_manager.getString(R.string.file_manager_message_13)));
	}

	@Test
	public void pickerOpensAndClosesFoldersAndReturnsTheChosenOne()
	{
		File trips = new File(dcim, "Trips");
		new File(trips, "Day1").mkdirs();
		new File(dcim, "Trips2/Day2").mkdirs();
		// Built without an intent, the picker lists the storage root as its first row.
		CopyFile picker = Robolectric.buildActivity(CopyFile.class).setup().get();
		ScrollView list = picker.scrollview;
		assertEquals(root.getAbsolutePath(), Paths(list).get(0));

		Row(list, dcim).getChildAt(1).performClick();
		assertTrue(Paths(list).contains(trips.getAbsolutePath()));
		// Trips opens beside an open Trips2, whose name begins with its own.
		Row(list, new File(dcim, "Trips2")).getChildAt(1).performClick();
		// Both subfolders' children end up listed, so opening Trips neither closed nor hid
		// Trips2's rows.
		Row(list, trips).getChildAt(1).performClick();
		assertTrue(Paths(list).contains(new File(trips, "Day1").getAbsolutePath()));
		assertTrue(Paths(list).contains(new File(dcim, "Trips2/Day2").getAbsolutePath()));
		// Closing DCIM removes every row below it, open subfolders included.
		Row(list, dcim).getChildAt(1).performClick();
		assertFalse(Paths(list).contains(trips.getAbsolutePath()));

		// copy_here returns RESULT_OK with the chosen folder as the result intent's data path and
		// finishes the picker.
		ButtonOf(Row(list, dcim), R.drawable.copy_here).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(dcim.getAbsolutePath(), shadowOf(picker).getResultIntent().getData().getPath());
		assertTrue(picker.isFinishing());
	}
}
