package torrodex.edsgifcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;

/**
 * Renders the first lines of a text file into a bitmap of the given size as a preview, cached
 * under the file's absolute path.
 */
final class DecodeTextFileInBackground extends AsyncTask<File, Void, Bitmap>
{
	private WeakReference<ImageView> weak_image_view;
	
	private LruCache<String, Bitmap> memory_cache;
	
	private File file;
	
	private int height;
	private int width;
	
	protected DecodeTextFileInBackground(LruCache<String, Bitmap> cache, ImageView view, int width, int height)
	{
		this.height = height;
		this.width = width;
		
		//Store a weak reference to the view for later
		weak_image_view = new WeakReference<ImageView>(view);
		
		//And a reference to the memory cache
		this.memory_cache = cache;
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
	    	
			//Do we have enough memory to attempt to decode this bitmap?
			if(!HasEnoughMemoryToDecodeBitmap(height, width, FileManager.TYPE_OF_BITMAP_IS_A_8)){return null;}
			
			//Check if the bitmap is in the memory cache, in which case retrieve it from there
			Bitmap r = GetFromMemoryCache(key);
			if(r != null)
			{
				return r;
			}
			
			// ALPHA_8 keeps only alpha, so the text becomes an opaque mask (black paint has full
			// alpha) over the fully transparent erase colour.
			r = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
			Canvas drawing_canvas = new Canvas(r);
			
			//Clear to transparent white
			r.eraseColor(FileManager.TEXT_FILE_PREVIEW_BACKGROUND_COLOR);
			
			//Create a paint brush to write with
			Paint brush = new Paint();
			Typeface font_type = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
			brush.setTypeface(font_type);
			// Size 16 text with baselines 18 pixels apart leaves a small gap between lines.
			brush.setTextSize(FileManager.TEXT_FILE_PREVIEW_TEXT_SIZE);
			brush.setAntiAlias(true);
			brush.setColor(FileManager.TEXT_FILE_PREVIEW_TEXT_COLOR);
			brush.setTextAlign(Paint.Align.LEFT);
			
			//Read from the text file and draw in text
			// The reader is closed when the block ends, by a failure as well.
			try (FileReader file_reader = new FileReader(file);
				BufferedReader buffered_file_reader = new BufferedReader(file_reader))
			{
				
				String line;
				// y is the text baseline. Starting at 18 leaves room for the first line's ascent.
				int y = 18;
				while((line = buffered_file_reader.readLine()) != null)
				{
					// Baselines run 18, 36, up to 504, so at most 28 lines are drawn whatever the
					// bitmap height is.
					if(y < 512)
					{
						//Cut to fit
						if(line.length() > width / 8)
						{
							// This caps the character count, not the pixel width, e.g. 40
							// characters for a 320-pixel bitmap. Glyph widths vary.
							line = line.substring(0, width / 8);
						}
						// x of 5 gives a small left margin.
						drawing_canvas.drawText(line, 5, y, brush);
						y+=18;
				    	continue;
					}
					break;
				}
			}
			catch(Exception e)
			{
				Log.i("message", "Exception while decoding " + file.getPath());
				return null;
			}
	        //Add the bitmap to the memory cache
	        AddToMemoryCache(key, r);
	        
	    	return r;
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
    			//Set the height and the width of the view, so that it is the same as the bitmap
    			image_view.getLayoutParams().height = height;
    			image_view.getLayoutParams().width = width;
    			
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
    	if(GetFromMemoryCache(key) == null)
    	{
    		memory_cache.put(key, image);
    	}
    }
	
	 /**
    * Extract a bitmap from the memory cache via its key, which is the file path
    */
   private final Bitmap GetFromMemoryCache(String id)
   {
	   return memory_cache.get(id);
   }
	
	/**
	 * Returns true if there is enough memory to attempt to decode the bitmap
	 */
	private final boolean HasEnoughMemoryToDecodeBitmap(int bitmap_height, int bitmap_width, int byte_count)
	{
		//Find out how much memory we are currently using
		final long total_memory_in_use = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		// Example: 320x512 at 1 byte per pixel, doubled, needs 327,680 bytes.
		final long memory_required_for_bitmap = (bitmap_height * bitmap_width * byte_count) * 2;
		//Keep a buffer of 24000000 bytes on top of twice the bitmap's size
		final long amount_of_free_memory = (Runtime.getRuntime().maxMemory() - total_memory_in_use) - FileManager.HEAP_BUFFER - memory_required_for_bitmap;
		
		Log.i("message", "Checking how much memory we have before decoding a bitmap        Amount of free memory " + amount_of_free_memory);
		
		//Check if we have enough memory to support this bitmap
		return (amount_of_free_memory > 0);
	}
}
