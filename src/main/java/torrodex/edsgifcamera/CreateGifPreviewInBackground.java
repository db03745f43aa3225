/*
 * Shows a work-in-progress animation in an image view, then makes quarter-size previews of up to
 * ten of the main activity's recorded frames off the UI thread. Each frame becomes a full-size
 * ARGB_8888 bitmap and is shrunk by SaveVideoToFileInBackground.CreatePreviewBitmap using the
 * encoder type. If at least one preview was made, onPostExecute replaces the work animation with
 * an animation of the previews. The image view is held weakly, so each UI step first checks that
 * it still exists.
 */
package torrodex.edsgifcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// Create a thread that builds an animated preview from the first recorded frames.
public class CreateGifPreviewInBackground extends AsyncTask<File,Void,Bitmap>
{
	/**
	 * Filled in order by doInBackground and handed whole to CreateAnimation.
	 */
	private List<Bitmap> list_of_preview_bitmaps = new ArrayList<>();
	private WeakReference<ImageView> weak_image_view = null;
	private final Activity activity;
	private ViewGroup.LayoutParams layout_working_dialog = null;
	private ViewGroup.LayoutParams layout_fx_preview = null;
	private final EDS_MainActivity main_activity;
	private final int encoder_type;
	private final int width;
	private final int height;
	private final int preview_width;
	private final int preview_height;
	// Constructor
	protected CreateGifPreviewInBackground(EDS_MainActivity main_activity,ViewGroup.LayoutParams layout_working_dialog,ViewGroup.LayoutParams layout_fx_preview,ImageView image_view,int width, int height,int encoder_type)
	{
		this.width = width;
		this.height = height;
		// Integer division: 640x480 gives a 160x120 preview, and any remainder is dropped.
		this.preview_width = width / 4;
		this.preview_height = height / 4;
		this.main_activity = main_activity;
		this.encoder_type = encoder_type;
		this.layout_working_dialog = layout_working_dialog;
		this.layout_fx_preview = layout_fx_preview;
		this.activity = main_activity;
		this.weak_image_view = new WeakReference<>(image_view);
	}
	// This subroutine executes in the UI thread, just before spinning off the thread and running doInBackground().
	@Override
	protected void onPreExecute()
	{
		// onPreExecute already runs on the UI thread, so the runnable runs there at once.
		this.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (weak_image_view != null)
				{
					final ImageView image_view = weak_image_view.get();
					if (image_view != null && layout_working_dialog != null)
					{
						image_view.setBackgroundResource(R.drawable.work_in_progress);
						image_view.setLayoutParams(layout_working_dialog);
						((AnimationDrawable)image_view.getBackground()).start();
					}
				}
			}
		});
	}
	// Create the preview bitmaps of up to ten frames in background.
	@Override
	protected Bitmap doInBackground(File... params)
	{
		// Stays null when no frame was converted; onPostExecute then leaves the work animation in
		// place.
		Bitmap unique_bitmap = null;
		if (this.main_activity.list_of_frames != null)
		{
			// Stops after ten frames, at the end of the list, or as soon as the memory check fails
			// for a full-size bitmap.
			for (int i = 0; (i < 10) && (i < this.main_activity.list_of_frames.size()) && (this.main_activity.HasEnoughMemoryToCreateBitmap(this.width,this.height,true)); i++)
			{
				Bitmap temp_bitmap = Bitmap.createBitmap(this.main_activity.list_of_frames.get(i), this.width, this.height, Bitmap.Config.ARGB_8888);
				unique_bitmap = SaveVideoToFileInBackground.CreatePreviewBitmap(this.main_activity,temp_bitmap,this.preview_width,this.preview_height,this.encoder_type);
				this.list_of_preview_bitmaps.add(unique_bitmap);
			}
		}
		return unique_bitmap;
	}
	// Once the previews are created, show them as an animation in the imageView
	// UI thread
	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		this.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (weak_image_view != null && bitmap != null)
				{
					final ImageView image_view = weak_image_view.get();
					if (image_view != null && layout_fx_preview != null)
					{
						image_view.setBackgroundDrawable(null);
						image_view.setLayoutParams(layout_fx_preview);
						// CreateAnimation is given twice the recorded time between frames.
						image_view.setBackgroundDrawable(main_activity.CreateAnimation(image_view, (int)main_activity.time_between_frames * 2,list_of_preview_bitmaps));
					}
				}
			}
		});
	}
}
