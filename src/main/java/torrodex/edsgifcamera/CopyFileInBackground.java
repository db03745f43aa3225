/*
 * Copies or moves one file on a background thread, then updates a file list shown in a scroll
 * view. doInBackground checks the source and both folders, copies the bytes to path/name+extension
 * and leaves a result text in message. It returns the new file only when the copy finished.
 * onPostExecute runs on the UI thread with that result: it shows the text as a toast. For a move
 * it deletes the source and its row. It then inserts a row for the new file under the destination
 * folder's row, built from FileManager's colors, sizes and click listeners.
 */
package torrodex.edsgifcamera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes the source File as input, reports no progress, and yields the copied File or null.
 */
final class CopyFileInBackground extends AsyncTask<File,Void,File>
{
	/**
	 * Taken from the FileManager in the constructor and used for the toast and for every view
	 * built in onPostExecute.
	 */
	private Context context = null;
	private FileManager file_manager = null;
	private File file_original = null;
	/**
	 * Any toast passed in is cancelled before this task shows its own.
	 */
	private Toast toast = null;
	/**
	 * Written by doInBackground on each return path and read by onPostExecute, so the toast always
	 * reports how the task ended.
	 */
	private String message = "";
	private ScrollView scrollview = null;
	/**
	 * Destination folder; it is also matched against the row tags to find where the new row goes.
	 */
	private String path = "";
	private String name = "";
	private String extension = "";
	/**
	 * True for a move: the file is copied first and the source is deleted only in onPostExecute.
	 */
	private boolean to_delete = false;
	private Display display = null;
	private WindowManager windowmanager = null;
	/**
	 * Starts at the FileManager limit and is lowered in onPostExecute to the screen's smaller
	 * side.
	 */
	private int maximum_video_preview_image_width = FileManager.MAXIMUM_VIDEO_PREVIEW_IMAGE_WIDTH;
	private int maximum_preview_image_width = FileManager.MAXIMUM_PREVIEW_IMAGE_WIDTH;

	protected CopyFileInBackground(FileManager file_manager, Toast toast, ScrollView scrollview,String path,String name,String extension,boolean to_delete)
	{
		this.file_manager = file_manager;
		this.context = file_manager.getBaseContext();
		this.toast = toast;
		this.scrollview = scrollview;
		this.path = path;
		this.name = name;
		this.extension = extension;
		this.to_delete = to_delete;
		// Default text; every return path of doInBackground replaces it.
		this.message = file_manager.getResources().getString(R.string.file_manager_message_5);
	}

	@Override
	protected File doInBackground(File... params)
	{
		// Copy the first file to path/name + extension in the background.
		this.file_original = params[0];

		// Only changes the wording of the messages; the copy below is the same for a copy and a
		// move.
		String action = "";
		if (this.to_delete)
		{
			action = file_manager.getResources().getString(R.string.file_manager_message_moved);
		}
		else
		{
			action = file_manager.getResources().getString(R.string.file_manager_message_copied);
		}

		// Stops early when there is no source to read, before any folder is checked.
		if ((this.file_original == null) || (!this.file_original.exists()))
		{
			this.message = file_manager.getResources().getString(R.string.file_manager_message_15) + " " + this.file_original.getName() + " " + file_manager.getResources().getString(R.string.file_manager_message_16);
			return null;
		}

		String parent_path = "";
		// getParent gives null for a path with no parent part, in which case parent_path stays
		// empty.
		if (this.file_original.getParent() != null)
		{
			parent_path = this.file_original.getParent();
		}

		File parent_file = new File(parent_path);

		if (parent_file.canRead() != true)
		{
			this.message = file_manager.getResources().getString(R.string.file_manager_message_6) + " " + this.file_original.getPath();
			return null;
		}

		File new_file = new File(this.path,this.name + this.extension);

		// Write permission is checked on the target folder, because the target file itself may not
		// exist yet.
		File path_to_file = new File(new_file.getParent());

		if (path_to_file.canWrite() != true)
		{
			this.message = file_manager.getResources().getString(R.string.file_manager_message_7) + " " + new_file.getPath();
			return null;
		}

		// FileOutputStream truncates the target when it opens it, so copying a file onto its own
		// path would lose its data; the equal-path case only reports a message.
		if (!this.file_original.getPath().equals(new_file.getPath()))
		{
			// Both streams are closed when the block ends, by a failure as well.
			// If the destination file already exists, its contents are replaced.
			try (InputStream inputstream = new FileInputStream(this.file_original);
				OutputStream outputstream = new FileOutputStream(new_file))
			{
				// Perform Data transfer
				// transfer bytes from the Original file to the new file
				byte[] buffer = new byte[100000];
				int length;

				// read returns -1 at the end of the stream, which ends the loop, and each pass
				// writes exactly the bytes just read.
				while ((length = inputstream.read(buffer)) > 0)
				{
					outputstream.write(buffer,0,length);
				}

				// Set only after the loop ends, so the success text never appears for a copy that
				// was cut short.
				this.message = file_manager.getResources().getString(R.string.file_manager_message_8) + " " + action + " " + file_manager.getResources().getString(R.string.file_manager_message_9) + " " + this.file_original.getName() + " " + file_manager.getResources().getString(R.string.file_manager_message_10) + " " + new_file.getAbsolutePath();

			}
			catch (Exception e)
			{
				this.message = file_manager.getResources().getString(R.string.file_manager_message_11) + " " + this.file_original.getName() + " " + file_manager.getResources().getString(R.string.file_manager_message_12) + " " + e.getMessage();
				// A null result tells onPostExecute to skip both the source delete and the new
				// row.
				return null;
			}
			// The only non-null result, and the only case in which onPostExecute changes the list.
			return new_file;
		}
		else
		{
			this.message = file_manager.getResources().getString(R.string.file_manager_message_13) + " " + action + " " + this.file_original.getName() + " " + file_manager.getResources().getString(R.string.file_manager_message_14);
			return null;
		}

	}

	@Override
	protected void onPostExecute(File file_copied)
	{
		// Clean up any existing toasts
		if (this.toast != null)
		{
			// Cancelling the old toast keeps messages from earlier operations from queuing behind
			// this one.
			toast.cancel();
		}

		// Create the toast and show it.
		this.toast = Toast.makeText(context,this.message,Toast.LENGTH_SHORT);
		this.toast.show();

		// ##############################################################################################
		// Determine the screen size.
		// ##############################################################################################
		this.windowmanager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		display = this.windowmanager.getDefaultDisplay();

		Point point = new Point();
		// getSize fills the point with the display's width and height in pixels.
		display.getSize(point);
		// Use the smaller of the two screen dimensions.
		int minimum_device_width = point.x;
		// Keeps the smaller side: 1080x1920 in portrait and 1920x1080 in landscape both give 1080.
		if (minimum_device_width < point.y)
		{
			minimum_device_width = point.x;
		}
		else
		{
			minimum_device_width = point.y;
		}

		// ##############################################################################################
		// The maximum image width is limited by the smaller of the maximum preview width or the
		// device display width, since the preview never needs to be larger than the screen buffer.
		// ##############################################################################################
		if (minimum_device_width < this.maximum_video_preview_image_width)
		{
			// The preview won't need to be larger than the screen buffer, so just make it the screen buffer size.
			this.maximum_video_preview_image_width = minimum_device_width;
		}

		// A limit above the smaller side drops to it, so with a 720 pixel side either limit
		// becomes 720; limits already below 720 stay as they are.
		if (minimum_device_width < this.maximum_preview_image_width)
		{
			// The preview won't need to be larger than the screen buffer, so just make it the screen buffer size.
			this.maximum_preview_image_width = minimum_device_width;
		}

		// If the user copied a file that he wanted moved, then delete the old file.
		if (this.to_delete && (file_copied != null) && file_copied.exists())
		{
			// The path is saved first so the rows can still be matched after the file is gone.
			String old_file_path = this.file_original.getAbsolutePath();

			// Reached only when the copy exists on disk, so the source is never deleted without a
			// copy.
			boolean success_deleting_file = this.file_original.delete();

			// Rows are removed only when the delete worked, so the list keeps the source row if it
			// could not be deleted.
			if ((this.scrollview != null) && (success_deleting_file) && (this.scrollview.getChildCount() > 0))
			{
				// The scroll view's first child holds the rows, and each row is a ViewGroup tagged
				// with its File.
				ViewGroup linear_layout_files = (ViewGroup)this.scrollview.getChildAt(0);

				if (linear_layout_files.getChildCount() > 0)
				{
					// Walking backwards means a removal shifts only rows already visited.
					for (int loop_through_all_views = (linear_layout_files.getChildCount() - 1);loop_through_all_views >= 0;loop_through_all_views--)
					{
						ViewGroup linearlayout = (ViewGroup)linear_layout_files.getChildAt(loop_through_all_views);

						File file = (File)linearlayout.getTag();

						// Any row tagged with this path matches, so a separator tagged like the
						// one built below is removed together with its item.
						if (old_file_path.equals(file.getAbsolutePath()))
						{
							// Delete file name, image and delete and copy buttons.
							linearlayout.removeAllViews();
							linear_layout_files.removeView(linearlayout);
						}
					}
				}
			}
		}

		// Add the file we copied to the scrollview.
		if ((file_copied != null) && (this.scrollview != null) && (this.scrollview.getChildCount() > 0))
		{
			ViewGroup linear_layout_files = (ViewGroup)this.scrollview.getChildAt(0);

			int original_number_of_items_in_view = 0;

			if (linear_layout_files.getChildCount() > 0)
			{
				for (int loop_through_all_views = (linear_layout_files.getChildCount() - 1);loop_through_all_views >= 0;loop_through_all_views--)
				{
					ViewGroup linearlayout = (ViewGroup)linear_layout_files.getChildAt(loop_through_all_views);

					File file = (File)linearlayout.getTag();

					// This counts the destination folder's own row and every row under it. A count
					// above one means the folder row plus at least one other row.
					if ((file.getAbsolutePath() + File.separator).startsWith(this.path + File.separator))
					{
						// With path "/a/b", the rows "/a/b" and "/a/b/c.gif" count, but "/a/bc"
						// does not, because "/a/bc/" does not start with "/a/b/".
						original_number_of_items_in_view = original_number_of_items_in_view + 1;
					}
				}
			}

			// Insert the new file item and a separator after the entry of the destination folder,
			// when more than one shown item lies in that folder.
			if (linear_layout_files.getChildCount() > 0)
			{
				// Rows are inserted after the current index, so walking backwards keeps this loop
				// from visiting the rows it adds.
				for (int loop_through_all_views = (linear_layout_files.getChildCount() - 1);loop_through_all_views >= 0;loop_through_all_views--)
				{
					ViewGroup linearlayout = (ViewGroup)linear_layout_files.getChildAt(loop_through_all_views);

					File file = (File)linearlayout.getTag();

					String absolute_path = file.getAbsolutePath();

					// Only the row whose path equals the destination folder gets the new item.
					if (this.path.equals(absolute_path) && (original_number_of_items_in_view > 1))
					{
						File file_new = new File(file_copied.getAbsolutePath());

						// The new item stacks three parts: a row of delete, copy and move buttons,
						// a row of name and size, and an optional preview.
						Button button_name = new Button(this.context);
						LinearLayout linearlayout_1 = new LinearLayout(this.context);
						linearlayout_1.setBackgroundColor(Color.TRANSPARENT);
						linearlayout_1.setOrientation(LinearLayout.HORIZONTAL);
						linearlayout_1.setGravity(Gravity.CENTER);

						LinearLayout linearlayout_file_item = new LinearLayout(this.context);
						linearlayout_file_item.setOrientation(LinearLayout.VERTICAL);
						linearlayout_file_item.setPadding(0,0,0,0);
						linearlayout_file_item.setGravity(Gravity.CENTER);

						LinearLayout linearlayout_2 = new LinearLayout(this.context);
						linearlayout_2.setBackgroundColor(this.file_manager.backgroundcolor);
						linearlayout_2.setOrientation(LinearLayout.HORIZONTAL);
						linearlayout_2.setGravity(Gravity.CENTER);

						LinearLayout linearlayout_separator = new LinearLayout(this.context);
						linearlayout_separator.setPadding(0,30,0,30);
						// The separator carries the same File tag as its item, so the path
						// matching above treats both alike.
						linearlayout_separator.setTag(file_new);
						linearlayout_separator.setBackgroundColor(this.file_manager.backgroundcolor);

						// A float so the division gives a fraction and toString gives a decimal
						// text.
						Float total_bytes_in_file = (float)file_copied.length();

						// Stays as shown, with an empty unit, for a zero-length file, because no
						// branch below matches a length of 0.
						String size_of_file = file_manager.getResources().getString(R.string.file_manager_message_no_data_in_file);
						String file_size = "";

						// A 500 byte file gives "500.0" followed by the bytes text.
						if ((file_copied.length() > 0) && (file_copied.length() < 1024))
						{
							size_of_file = total_bytes_in_file.toString();
							if (size_of_file.length() > 6) {size_of_file = size_of_file.substring(0,6);}
							file_size = " " + file_manager.getResources().getString(R.string.file_manager_message_bytes);
						}
						else if ((file_copied.length() >= 1024) && (file_copied.length() < 2048))
						{
							// A 1536 byte file gives 1536 / 1024 = "1.5" with the singular
							// kilobyte text.
							size_of_file = (total_bytes_in_file / 1024.0f) + "";
							if (size_of_file.length() > 6) {size_of_file = size_of_file.substring(0,6);}
							file_size = " " + file_manager.getResources().getString(R.string.file_manager_message_kilobyte);
						}
						else if ((file_copied.length() >= 2048) && (file_copied.length() < (1024 * 1024)))
						{
							size_of_file = (total_bytes_in_file / 1024.0f) + "";
							if (size_of_file.length() > 6) {size_of_file = size_of_file.substring(0,6);}
							file_size = " " + file_manager.getResources().getString(R.string.file_manager_message_kilobytes);
						}
						else if ((file_copied.length() >= (1024 * 1024)) && (file_copied.length() < (1024 * 1024 * 2)))
						{
							size_of_file = (total_bytes_in_file / (1024.0f * 1024.0f)) + "";
							if (size_of_file.length() > 6) {size_of_file = size_of_file.substring(0,6);}
							file_size = " " + file_manager.getResources().getString(R.string.file_manager_message_megabyte);
						}
						else if ((file_copied.length() >= (1024 * 1024 * 2)) && (file_copied.length() < (1024 * 1024 * 1024)))
						{
							// substring cuts and does not round: 3,000,000 bytes is 2.861023 MB,
							// which becomes "2.8610".
							size_of_file = (total_bytes_in_file / (1024.0f * 1024.0f)) + "";
							if (size_of_file.length() > 6) {size_of_file = size_of_file.substring(0,6);}
							file_size = " " + file_manager.getResources().getString(R.string.file_manager_message_megabytes);
						}
						else if ((file_copied.length() >= (1024 * 1024 * 1024)) && (file_copied.length() < (1024 * 1024 * 1024 * 2L)))
						{
							size_of_file = (total_bytes_in_file / (1024.0f * 1024.0f * 1024.0f)) + "";
							if (size_of_file.length() > 6) {size_of_file = size_of_file.substring(0,6);}
							file_size = " " + file_manager.getResources().getString(R.string.file_manager_message_gigabyte);
						}
						else if (file_copied.length() >= (1024 * 1024 * 1024 * 2L))
						{
							size_of_file = (total_bytes_in_file / (1024.0f * 1024.0f * 1024.0f)) + "";
							if (size_of_file.length() > 6) {size_of_file = size_of_file.substring(0,6);}
							file_size = " " + file_manager.getResources().getString(R.string.file_manager_message_gigabytes);
						}

						Button button_size = new Button(this.context);
						button_size.setText(" " + file_manager.getResources().getString(R.string.file_manager_message_size) + " " + size_of_file + file_size);
						button_size.setBackgroundColor(this.file_manager.backgroundcolor);
						button_size.setPadding(0,0,0,0);
						button_size.setGravity(Gravity.START);
						button_size.setTextSize(this.file_manager.scalable_text_size);
						// ARGB value: white with alpha 0x55, so the size reads fainter than the
						// name.
						button_size.setTextColor(0x55FFFFFF);
						// The size button shares the name's click listener, so tapping either one
						// does the same thing.
						button_size.setOnClickListener(this.file_manager.on_click_listener_click_on_file_name);

						button_name.setText(file_copied.getName());
						button_name.setTextColor(this.file_manager.textcolor);
						button_name.setTextSize(this.file_manager.scalable_text_size);
						button_name.setBackgroundColor(this.file_manager.backgroundcolor);
						button_name.setPadding(0,0,0,0);
						button_name.setGravity(Gravity.START);
						button_name.setOnClickListener(this.file_manager.on_click_listener_click_on_file_name);

						Button button_delete = new Button(this.context);
						button_delete.setBackgroundColor(this.file_manager.backgroundcolor);
						button_delete.setBackgroundResource(R.drawable.delete);
						button_delete.setLayoutParams(FileManager.layout_universal_button);
						button_delete.setPadding(0,0,0,0);
						button_delete.setGravity(Gravity.END);
						button_delete.setOnClickListener(this.file_manager.on_click_listener_delete_file);

						Button button_copy = new Button(this.context);
						button_copy.setBackgroundColor(this.file_manager.backgroundcolor);
						button_copy.setBackgroundResource(R.drawable.copy_file);
						button_copy.setLayoutParams(FileManager.layout_universal_button);
						button_copy.setPadding(0,0,0,0);
						button_copy.setGravity(Gravity.END);
						button_copy.setOnClickListener(this.file_manager.on_click_listener_copy);

						Button button_move = new Button(this.context);
						button_move.setBackgroundColor(this.file_manager.backgroundcolor);
						button_move.setBackgroundResource(R.drawable.move_file);
						button_move.setLayoutParams(FileManager.layout_universal_button);
						button_move.setPadding(0,0,0,0);
						button_move.setGravity(Gravity.END);
						button_move.setOnClickListener(this.file_manager.on_click_listener_move);

						// Tagged so that later delete, move and count passes can find this row by
						// its path.
						linearlayout_file_item.setTag(file_new);
						linearlayout_file_item.setBackgroundColor(0xCCCCCCCC);

						linearlayout_2.addView(button_name);
						linearlayout_2.addView(button_size);

						linearlayout_1.addView(button_delete);
						linearlayout_1.addView(button_copy);
						linearlayout_1.addView(button_move);

						linearlayout_file_item.addView(linearlayout_1);
						linearlayout_file_item.addView(linearlayout_2);

						// The first matching type wins, checked in the order image, text, video,
						// gif; other files get no preview.
						if (FileManager.IsImageFile(file_copied))
						{
							ImageView imageview = new ImageView(this.context);
							imageview.setPadding(9,9,9,9);
							linearlayout_file_item.addView(imageview);
							imageview.setOnClickListener(this.file_manager.on_click_listener_image_click_on_image);
							// Uses the preview width already lowered to the screen size above.
							new DecodeImageInBackground(this.file_manager.MemoryCache,imageview,this.context,this.maximum_preview_image_width).execute(file_copied);
						}
						else if (FileManager.IsTextFile(file_copied))
						{
							ImageView imageview = new ImageView(this.context);
							imageview.setPadding(9,9,9,9);
							linearlayout_file_item.addView(imageview);
							imageview.setOnClickListener(this.file_manager.on_click_listener_image_click_on_image);

							// Text previews take the full smaller screen side as width and a fixed
							// height.
							new DecodeTextFileInBackground(this.file_manager.MemoryCache,imageview,minimum_device_width,FileManager.HEIGHT_OF_TEXT_PREVIEW).execute(file_copied);
						}
						else if (FileManager.IsVideoFile(file_copied))
						{
							ImageView imageview = new ImageView(this.context);
							imageview.setPadding(9,9,9,9);
							linearlayout_file_item.addView(imageview);
							// Unlike the other previews, the video preview gets no click listener.
							new DecodeVideoInBackground(imageview,this.context,this.maximum_video_preview_image_width).execute(file_copied);
						}
						else if (FileManager.IsGifFile(file_copied))
						{
							ImageView imageview = new ImageView(this.context);
							imageview.setPadding(9,9,9,9);
							linearlayout_file_item.addView(imageview);
							imageview.setOnClickListener(this.file_manager.on_click_listener_image_click_on_image);
							new DecodeGifInBackground(imageview,this.context).execute(file_copied);
						}

						// The file item ends up before its separator.
						linear_layout_files.addView(linearlayout_separator,loop_through_all_views + 1);
						// If the folder row is at index 3, the separator goes to 4, then the item
						// takes 4 and pushes the separator to 5.
						linear_layout_files.addView(linearlayout_file_item,loop_through_all_views + 1);
					}
				}
			}
		}
	}
}
