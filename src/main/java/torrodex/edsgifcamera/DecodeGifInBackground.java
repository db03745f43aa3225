package torrodex.edsgifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

// Decodes a gif into an animation drawable and shows it in an image view.
final class DecodeGifInBackground extends AsyncTask<File,Void,AnimationDrawable>
{
	private int gif_height = 0;
	private int gif_width = 0;
	private WeakReference<ImageView> weak_image_view = null;
	private File file = null;
	private Context context = null;
	// Constructor
	protected DecodeGifInBackground(ImageView image_view,Context context)
	{
		this.weak_image_view = new WeakReference<>(image_view);
		this.context = context;
	}
	// Decodes the file on a background thread.  
	// This is done because it is a slow operation.  
	@Override
	protected AnimationDrawable doInBackground(File... params)
	{
		this.file = params[0];
		if ((this.file == null) || (!this.file.exists())) {return null;}
		
		Movie movie = null;
		try
		{
			movie = Movie.decodeFile(this.file.getAbsolutePath());
		}
		catch (Exception e)
		{
			Log.i("message","Exception while decoding " + this.file.getName() + ".gif");
		}
		
		if ((movie != null))
		{
			this.gif_height = movie.height();
			this.gif_width = movie.width();
			
			// Duration of the gif in milliseconds.
			int duration_millis = movie.duration(); 
			
			// Nothing to draw for a gif without a size.
			if ((this.gif_height <= 0) || (this.gif_width <= 0)) {return null;}

			// ARGB_4444 uses 2 bytes per pixel, which matches the TYPE_OF_BITMAP_IS_ARGB_4444 passed to
			// the memory check.
			Bitmap.Config bitmap_config = Bitmap.Config.ARGB_4444;
			AnimationDrawable mAnimation = new AnimationDrawable();
			mAnimation.setOneShot(false);
			if (HasEnoughMemoryToDecodeBitmap(this.gif_height,this.gif_width,FileManager.TYPE_OF_BITMAP_IS_ARGB_4444) == true)
			{
				int frame_duration = FileManager.GIF_FRAME_TIME;
				int frames_displayed = 0;
				int loop_through_frame = 1;
				
				// At least one frame is drawn, at most sixteen.
				do
				{
					// Frames are sampled at 1 ms and then every 200 ms. For example, a 1000 ms gif
					// yields frames at 1, 201, 401, 601 and 801.
					movie.setTime(loop_through_frame);
					// Draw the movie onto the canvas and render into the bitmap.
					Bitmap unscaled_bitmap = Bitmap.createBitmap(this.gif_width,this.gif_height,bitmap_config);
					Canvas temporary_canvas = new Canvas(unscaled_bitmap);
					movie.draw(temporary_canvas,0,0);
					// Scale the Bitmap to half its width and height
					Bitmap scaled_bitmap = Bitmap.createBitmap(this.gif_width / 2,this.gif_height / 2,Bitmap.Config.ARGB_4444);
					Canvas scaling_canvas = new Canvas(scaled_bitmap);
					
					Rect unscaled_frame = new Rect(0,0,unscaled_bitmap.getWidth(),unscaled_bitmap.getHeight());
					Rect scaled_frame = new Rect(0,0,scaled_bitmap.getWidth(),scaled_bitmap.getHeight());
					
					scaling_canvas.drawBitmap(unscaled_bitmap,unscaled_frame,scaled_frame,new Paint(Paint.FILTER_BITMAP_FLAG));
					
					// Finally, populate the animation
					mAnimation.addFrame(new BitmapDrawable(context.getResources(),scaled_bitmap),frame_duration);
					
					// Increment the counters so that we can add an additional frame to the drawable
					loop_through_frame = loop_through_frame + frame_duration;
					frames_displayed++;
				}
				while ((loop_through_frame < duration_millis) && (frames_displayed <= FileManager.GIF_MAXIMUM_FRAME_COUNT) && (HasEnoughMemoryToDecodeBitmap(this.gif_height,this.gif_width,FileManager.TYPE_OF_BITMAP_IS_ARGB_4444)));
				
				return mAnimation;
			}
		}		
		return null;
	}
	@Override
	protected void onPostExecute(AnimationDrawable animation_drawable)
	{
		// Associate the animation to the ImageView if it is still available.
		if (this.weak_image_view != null && animation_drawable != null)
		{
			ImageView temp_image_view =  this.weak_image_view.get();
			if (temp_image_view != null)
			{
				// The view is sized to the full gif, so the half-size frames are drawn stretched
				// back up.
				temp_image_view.getLayoutParams().height = this.gif_height;
				temp_image_view.getLayoutParams().width = this.gif_width;
				temp_image_view.setBackgroundDrawable(animation_drawable);
				// The animation is started in a posted runnable, so it begins after the view has
				// taken the drawable.
				temp_image_view.post(new Runnable()
				{
					public void run()
					{
						animation_drawable.start();
					}
				});
			}
		}
	}
	
	// @return - True if we have sufficient memory available for a bitmap of width and height specified.  False otherwise.
	// @param height - The height of the bitmap to decode
	// @param width - The width of the bitmap to decode
	// @param bytes_per_pixel - The number of bytes per pixel used when decoding a bitmap.  For example, this number is 4 for ARGB_8888, and 2 for RGB_565
	//		The maximum memory used on the heap when decoding an image prior to interpolation is about twice the memory of the decoded image.  This method must return false if we won't be able to decode the image.
	private final boolean HasEnoughMemoryToDecodeBitmap(int height,int width,int bytes_per_pixel)
	{
		boolean has_enough_memory = false;

		// Subtract the memory that is being used, a fixed reserve and the memory needed for decoding from the maximum heap size.
		// Used heap plus a fixed reserve of 24,000,000 bytes.
		long total_bytes_available = (Runtime.getRuntime().totalMemory()) - (Runtime.getRuntime().freeMemory()) + FileManager.HEAP_BUFFER; 
		// Decoding is assumed to need twice the decoded size. For example, a 400 x 300 gif at 2
		// bytes per pixel needs 400 * 300 * 4 = 480,000 bytes.
		long number_of_bytes_needed = (width * height) * (bytes_per_pixel * 2); // Decoding needs about twice the memory of the decoded image   
		// True only when the maximum heap exceeds used memory, the reserve and the decoding need
		// together.
		has_enough_memory = ((Runtime.getRuntime().maxMemory() - (total_bytes_available + number_of_bytes_needed)) > 0); 
		Log.i("message", "Checking how much memory we have before decoding a bitmap" + "        Amount of free memory " + (Runtime.getRuntime().maxMemory() - (total_bytes_available + number_of_bytes_needed)));
		return has_enough_memory;	
	}
}
