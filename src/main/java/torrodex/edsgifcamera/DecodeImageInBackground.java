package torrodex.edsgifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Decodes a downsampled preview of an image file off the UI thread, caches it under the file's
 * absolute path and sizes the view to fit it.
 */
final class DecodeImageInBackground extends AsyncTask<File, Void, Bitmap>
{
	private int maximum_preview_image_width;
	
	/**
	 * Held weakly so a pending decode does not keep a discarded view alive; onPostExecute skips
	 * the view once it has been collected.
	 */
	private WeakReference<ImageView> weak_image_view;
	
	private LruCache<String, Bitmap> MemoryCache;
	
	private File file;
	
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it, so the
	 * view gets the size the decode used.
	 */
	private int scaled_height;
	private int scaled_width;
	
	protected DecodeImageInBackground(LruCache<String, Bitmap> cache, ImageView view, Context application_context, int maximum_preview_image_width)
	{
		//Store a weak reference to the view for later
		weak_image_view = new WeakReference<ImageView>(view);
		
		//And a reference to the memory cache
		MemoryCache = cache;
		
		this.maximum_preview_image_width = maximum_preview_image_width;
	}
	
	@Override
	protected Bitmap doInBackground(File... params)
	{
		//Get the file
		file = params[0];
		
		if(file != null && file.exists())
    	{
    		//Get a reference to the file that we can use as a key
    		String key = file.getAbsolutePath();
    		
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		
	    	//Just decode the bounds at first
	    	options.inJustDecodeBounds = true;
	    	// With inJustDecodeBounds set, this allocates no pixels and only fills outWidth and
	    	// outHeight.
	    	BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	    	
	    	//Calculate the scale of the bitmap when it is loaded     	
	        int sample_size = 1;
	        int height = options.outHeight;
			int width = options.outWidth;
    		
    		scaled_height = height;
			scaled_width = width;
			
	    	//Keep halving the size until the width is under half the maximum preview width and the height is under 1024, we're only aiming for a preview
			int recursion = 50;
			// At most 50 passes. Example: 4000x3000 with a maximum width of 1080 (threshold 540)
			// goes to 2000x1500, 1000x750 and 500x375, leaving sample_size at 8.
			while(recursion > 0)
			{
				//Check if the size is still too large
				if(scaled_width >= (maximum_preview_image_width / 2) || scaled_height >= 1024)
				{	
					//If it is then we can downscale the bitmap
					scaled_height /= 2;
					scaled_width /= 2;
					// sample_size doubles with each halving, so it stays a power of two that
					// matches the size reduction and can be used as inSampleSize.
					sample_size += sample_size;
					recursion--;
					continue;
				}
				break;
			}
			
			//Do we have enough memory to attempt to decode this bitmap?
			if(!HasEnoughMemoryToDecodeBitmap(scaled_height, scaled_width, FileManager.TYPE_OF_BITMAP_IS_ARGB_8888)){return null;}
			
			//Check if the bitmap is in the memory cache, in which case retrieve it from there
			Bitmap r = GetFromMemoryCache(key);
			if(r != null)
			{
				return r;
			}
			
			try
			{
				//Now load the bitmap, this time downsampling it
				options.inJustDecodeBounds = false;
				options.inSampleSize = sample_size;
				r = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				
				//Add the bitmap to the memory cache
				AddToMemoryCache(key, r);
				
				return r;
			}
			catch(Exception e)
			{
				Log.i("message", "Exception while decoding " + file.getPath());
				return null;
			}
    	}
    	return null;
	}
	
	@Override
    protected void onPostExecute(final Bitmap r)
	{
		
    	//Check if the view reference and the bitmap are still valid
    	if(weak_image_view != null && r != null)
    	{
    		//Get a reference to the image view
    		final ImageView image_view = weak_image_view.get();
    		if(image_view != null)
    		{
    			//Set the height and the width of the view to twice the scaled size
    			image_view.getLayoutParams().height = scaled_height * 2;
    			image_view.getLayoutParams().width = scaled_width * 2;
    			
    			//Push it to the image view
    			image_view.setImageBitmap(r);
    		}
    	}
    }
	
	/**
	 * Adds a bitmap to the memory cache
	 */
	private final void AddToMemoryCache(String key, Bitmap image)
    {
    	// A path that is already cached keeps its existing bitmap.
    	if(GetFromMemoryCache(key) == null)
    	{
    		MemoryCache.put(key, image);
    	}
    }
	
	 /**
    * Extract a bitmap from the memory cache via its key, which is the file path
    */
   private final Bitmap GetFromMemoryCache(String id)
   {
	   return MemoryCache.get(id);
   }
	
	/**
	 * Returns true if there is enough memory to attempt to decode the bitmap
	 */
	private final boolean HasEnoughMemoryToDecodeBitmap(int bitmap_height, int bitmap_width, int byte_count)
	{
		//Find out how much memory we are currently using
		final long total_memory_in_use = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		// Example: 1000x750 at 4 bytes per pixel, doubled, needs 6,000,000 bytes.
		final long memory_required_for_bitmap = (bitmap_height * bitmap_width * byte_count) * 2;
		//Keep a buffer of 24000000 bytes on top of twice the bitmap's size
		final long amount_of_free_memory = (Runtime.getRuntime().maxMemory() - total_memory_in_use) - FileManager.HEAP_BUFFER - memory_required_for_bitmap;
		
		Log.i("message", "Checking how much memory we have before decoding a bitmap        Amount of free memory " + amount_of_free_memory);
		
		//Check if we have enough memory to support this bitmap
		return (amount_of_free_memory > 0);
	}
}
