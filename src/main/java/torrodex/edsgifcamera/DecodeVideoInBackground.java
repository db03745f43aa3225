package torrodex.edsgifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Decodes an animated preview of a video in the background in a new thread
 *
 */
final class DecodeVideoInBackground extends AsyncTask<File, Void, AnimationDrawable>
{
	private WeakReference<ImageView> weak_image_view;
	
	private Context context;
	
	private File file;
	
	private int scaled_height;
	private int scaled_width;
	
	private int maximum_video_preview_image_width;

	private int height;
	private int width;
	
	/**
	 * With the default of 1, video_length / 12 is 0, so every frame is grabbed at time 0.
	 */
	long video_length = 1;	//Used when the duration can't be read
	
	protected DecodeVideoInBackground(ImageView view, Context context, int maximum_video_preview_image_width)
	{
		//Store a weak reference to the view for later
		weak_image_view = new WeakReference<ImageView>(view);
		
		this.context = context;
		
		this.maximum_video_preview_image_width = maximum_video_preview_image_width;
	}
	
	@Override
	protected AnimationDrawable doInBackground(File... params)
	{
		//Get the file
		file = params[0];
		if(file != null && file.exists())
    	{
			MediaMetadataRetriever video_grabber = null;
			try
			{
		    	//Create a media player to get display metrics
		    	MediaPlayer media_player = MediaPlayer.create(context, Uri.fromFile(file));
		    	// Without a player, the duration, width and height keep their defaults of 1, 0 and
		    	// 0.
		    	if(media_player != null)
		    	{
		    		// getFrameAtTime takes microseconds, e.g. 6000 ms becomes 6,000,000.
		    		video_length = (long)media_player.getDuration() * 1000;	//Media players length is in milliseconds, so we convert it to microseconds
		    		height = media_player.getVideoHeight();
		    		width = media_player.getVideoWidth();
		    		media_player.release();
		    	}
		    	scaled_height = height;
	    		scaled_width = width;
	    		
			    	
		    	//Keep shrinking the size by 0.8 until the width is under half the maximum preview width and the height is under 1024, we're only aiming for a preview
				int recursion = 50;
				// At most 50 passes, truncating each time. Example: 1920x1080 with a maximum width
				// of 1080 (threshold 540) takes six passes to reach 502x281.
				while(recursion > 0)
				{
					//Check if the size is still too large
					if(scaled_width >= (maximum_video_preview_image_width / 2) || scaled_height >= 1024)
					{	
						//If it is then we can downscale the bitmap
						scaled_height *= 0.8F;
			    		scaled_width *= 0.8F;
						recursion--;
						continue;
					}
					break;
				}
				
			    video_grabber = new MediaMetadataRetriever();
			    video_grabber.setDataSource(file.getPath());
	    		
	    		//Create the looping animation
	    		final AnimationDrawable image_drawable = new AnimationDrawable();
	    		// The animation loops over twelve frames, each taken a quarter of the way into its
	    		// twelfth of the video. For 6,000,000 µs that is 125,000, 625,000 and so on up to
	    		// 5,625,000. At 300 ms each, one loop lasts 3.6 s.
	    		image_drawable.setOneShot(false);
	    		
			    //The animation
	    		for(int i = 0; i < FileManager.NUMBER_OF_VIDEO_FRAMES_TO_DECODE; i++)
	    		{
					//Do we have enough memory to attempt to decode this bitmap?
	    			if(!HasEnoughMemoryToDecodeBitmap(height, width, FileManager.TYPE_OF_BITMAP_IS_ARGB_8888)){video_grabber.release();return null;}
	    			
	    	    	//Offset by a quarter of the frame interval
		    		long start_time = video_length / FileManager.NUMBER_OF_VIDEO_FRAMES_TO_DECODE * i + (video_length / FileManager.NUMBER_OF_VIDEO_FRAMES_TO_DECODE / 4);
	    			
		    		//Grab frame
				    Bitmap video_frame = video_grabber.getFrameAtTime(start_time, MediaMetadataRetriever.OPTION_CLOSEST);
				    
					//Do we have enough memory to create the smaller frame?
				    if(!HasEnoughMemoryToDecodeBitmap(scaled_height, scaled_width, FileManager.TYPE_OF_BITMAP_IS_ARGB_4444)){video_grabber.release();return null;}
		    			
			    	//Create a small bitmap so that it takes up less memory 
			        Bitmap smaller_video_frame = Bitmap.createBitmap(scaled_width, scaled_height, Bitmap.Config.ARGB_4444);
			        
			        //Draw frame into smaller bitmap
				    Canvas small_bitmap_canvas = new Canvas(smaller_video_frame); 
				    // Bitmap filtering smooths the downscale. The small bitmap is ARGB_4444, which
				    // matches the 2 bytes per pixel checked above.
				    Paint brush = new Paint(Paint.FILTER_BITMAP_FLAG);
				    Rect bitmap_size = new Rect(0, 0, video_frame.getWidth(), video_frame.getHeight());
				    Rect small_bitmap_size = new Rect(0, 0, smaller_video_frame.getWidth(), smaller_video_frame.getHeight());
					// The whole frame is stretched into the scaled size, which keeps roughly the
					// video's aspect ratio.
					small_bitmap_canvas.drawBitmap(video_frame, bitmap_size, small_bitmap_size, brush);
					
					//Add frame to animation
			    	image_drawable.addFrame(new BitmapDrawable(context.getResources(), smaller_video_frame), FileManager.VIDEO_FRAME_TIME);
			    	
		    		// Only the small copy stays in the animation, so the full-size frame is freed
		    		// as soon as it has been drawn.
		    		video_frame.recycle();
			    }
	    		// The early memory-check returns and the catch below release the retriever
	    		// themselves before returning null.
	    		video_grabber.release();
		    	return image_drawable;
			}
			catch(Exception e)
			{
				if(video_grabber != null){try{video_grabber.release();}catch(Exception release_exception){}}
				Log.i("message", "Exception while decoding " + file.getPath());
				return null;
			}
    	}
    	return null;
	}
	
	@Override
    protected void onPostExecute(final AnimationDrawable r)
	{
    	//Check if the view reference and the animation are still valid
    	if(weak_image_view != null && r != null)
    	{
    		//Get a reference to the image view
    		final ImageView image_view = weak_image_view.get();
    		// The animation start is posted so it runs after the background drawable has been set
    		// on the view.
    		if(image_view != null)
    		{
    			//Set the height and the width of the view to twice the scaled size
    			image_view.getLayoutParams().height = scaled_height * 2;
    			image_view.getLayoutParams().width = scaled_width * 2;
	    		
    			//Push it to the image view
    			image_view.setBackgroundDrawable(r);
	    		
    			//Play the animation
    			image_view.post(new Runnable(){@Override public void run(){r.start();}});
    		}
    	}
    }
	
	/**
	 * Returns true if there is enough memory to attempt to decode the bitmap
	 */
	private final boolean HasEnoughMemoryToDecodeBitmap(int bitmap_height, int bitmap_width, int byte_count)
	{
		//Find out how much memory we are currently using
		final long total_memory_in_use = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		// Example: a 1920x1080 frame at 4 bytes per pixel, doubled, needs 16,588,800 bytes.
		final long memory_required_for_bitmap = (bitmap_height * bitmap_width * byte_count) * 2;
		//Keep a buffer of 24000000 bytes on top of twice the bitmap's size
		final long amount_of_free_memory = (Runtime.getRuntime().maxMemory() - total_memory_in_use) - FileManager.HEAP_BUFFER - memory_required_for_bitmap;
		
		Log.i("message", "Checking how much memory we have before decoding a bitmap        Amount of free memory " + amount_of_free_memory);
		
		//Check if we have enough memory to support this bitmap
		return (amount_of_free_memory > 0);
	}
}
