package torrodex.edsgifcamera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * class SaveVideoToFileInBackground
 */

public class SaveVideoToFileInBackground extends AsyncTask<File, Integer, File>
{
	// Declarations

	/** int[] retrieve memory efficient cardinal numbers <p>
	 *  That is only low bits in them are set to true, ie 1,3,7,15,31...65535 */
	protected final static int[] MERSENNE_NUMBERS = new int[]{0,1,3,7,15,31,63,127,255,511,1023,2047,4095,8191,16383,32767,65535};

	/**
	 * Value for the 3-bit colour table size field: 2^(7 + 1) = 256 entries.
	 */
	protected final static int SIZE_OF_COLOR_TABLE = 7;

	protected static final String GIF89A = "GIF89a";
	protected static final String NETSCAPE20 = "NETSCAPE2.0";
	private boolean first_frame;
	private final EDS_MainActivity main_activity;
	private int width;
	private int height;
	/**
	 * Largest code that fits the current width; 511 for 9 bits, reset per frame in
	 * EncodeDataInLZW.
	 */
	private int bits_to_accumulate_limit = 511; // Limit
	/**
	 * Next free LZW code; 256 and 257 are taken by the clear and end codes.
	 */
	private int code_set_array_entry_count = 258;
	/**
	 * Set when the code table is cleared, so the next width update drops back to 9 bits.
	 */
	private boolean work_set_array_was_reset;


	/**
	 * Encoder types are 0 to 11; any other value falls back to YC_44 in WriteFrameToFile and
	 * CreatePreviewBitmap.
	 */
	protected final static int ENCODER_TYPE_YC_44_DITHERED = 0;
	protected final static int ENCODER_TYPE_YUV_26_FULLY_ANALYZED_DITHERED = 1;
	protected final static int ENCODER_TYPE_YUV_35_FULLY_ANALYZED_DITHERED = 2;
	protected final static int ENCODER_TYPE_YUV_44_FULLY_ANALYZED_DITHERED = 3;
	protected final static int ENCODER_TYPE_YUV_53_FULLY_ANALYZED_DITHERED = 4;
	protected final static int ENCODER_TYPE_YUV_62_FULLY_ANALYZED_DITHERED = 5;
	protected final static int ENCODER_TYPE_Y_8_FULLY_ANALYZED = 6;
	protected final static int ENCODER_TYPE_YUV_26_ANALYZED_DITHERED = 7;
	protected final static int ENCODER_TYPE_YUV_35_ANALYZED_DITHERED = 8;
	protected final static int ENCODER_TYPE_YUV_44_ANALYZED_DITHERED = 9;
	protected final static int ENCODER_TYPE_YUV_53_ANALYZED_DITHERED = 10;
	protected final static int ENCODER_TYPE_YUV_62_ANALYZED_DITHERED = 11;


	private boolean export_as_portrait;
	private int encoder_type;

	protected final static int BYTE_SIZE = 8;
	protected final static int BITS_00000111_MASK = 7;
	protected final static int BITS_00011111_MASK = 31;
	protected final static int BITS_00111000_MASK = 56;
	protected final static int BITS_00111111_MASK = 63;
	protected final static int BITS_01111111_MASK = 127;
	protected final static int BITS_11000000_MASK = 192;
	protected final static int BITS_11100000_MASK = 224;
	protected final static int BITS_11110000_MASK = 240;
	protected final static int BITS_11111000_MASK = 248;
	protected final static int BITS_11111100_MASK = 252;
	protected final static int BITS_11111111_MASK = 255;
	protected final static int BITS_00001111_MASK = 15;
	protected final static int BITS_00001100_MASK = 12;
	protected final static int BITS_00000011_MASK = 3;

	/**
	 * In YUV_ab names the Y and UV table sizes are 2^a and 2^b, with a + b = 8, so every palette
	 * index fits in one byte.
	 */
	protected final static int ENCODER_YUV_44_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES = 16;
	protected final static int ENCODER_YUV_44_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES = 16;

	/**
	 * The Y merge radius starts at 1 and grows by this step after a pass without merges.
	 */
	protected final static double Y_UNIFY_DISTANCE_INCREMENTS = 1.0;
	protected final static double UV_UNIFY_DISTANCE_INCREMENTS = 3.0;
	/**
	 * Caps the weight ratio in GetModifiedUnifyDistance, limiting the radius multiplier to 1 + 300
	 * / 100 = 4.
	 */
	protected final static double UV_UNIFY_DISTANCE_MULTIPLIER_CAP = 300;

	/**
	 * Weight 0 marks an entry merged away; it is also compared with histogram counts to skip
	 * unused bins.
	 */
	protected final static double UV_NOT_IN_USE = 0.0;

	/**
	 * Bit packer state: accumulated_bit_shift holds the pending bits and accumulated_bits their
	 * count, base_number is the next code to emit and bits_to_accumulate its width.
	 */
	private int accumulated_bits;
	private int base_number;
	private int bits_to_accumulate;
	private int lzw_encoded_data_index;
	private int accumulated_bit_shift;
	protected final static int ENCODER_YUV_26_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES = 4;
	protected final static int ENCODER_YUV_26_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES = 64;
	/**
	 * Y is clamped to the average ± 63.5, so the shifted range before quantising is 0..127.
	 */
	protected final static double ENCODER_YUV_26_ANALYZED_DITHERED_HALF_Y = 63.5;
	/**
	 * Exclusive bound for the random draw whose rounded-up half, 0 to 16, is added to Y.
	 */
	protected final static int ENCODER_YUV_26_ANALYZED_DITHERED_RANDOM_Y = 32;
	protected final static int ENCODER_YUV_26_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES = 64;
	protected final static int ENCODER_YUV_53_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES = 32;
	protected final static int ENCODER_YUV_53_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES = 8;
	protected final static double ENCODER_YUV_53_ANALYZED_DITHERED_HALF_Y = 63.5;
	protected final static int ENCODER_YUV_53_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES = 8;
	protected final static int ENCODER_Y_8_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES = 256;
	protected final static int ENCODER_YUV_62_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES = 64;
	protected final static int ENCODER_YUV_62_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES = 4;
	protected final static double ENCODER_YUV_62_ANALYZED_DITHERED_HALF_Y = 63.5;
	protected final static int ENCODER_YUV_62_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES = 4;
	protected final static int ENCODER_YUV_35_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES = 8;
	protected final static int ENCODER_YUV_35_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES = 32;
	protected final static double ENCODER_YUV_35_ANALYZED_DITHERED_HALF_Y = 63.5;
	protected final static int ENCODER_YUV_35_ANALYZED_DITHERED_RANDOM_Y = 16;
	protected final static int ENCODER_YUV_35_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES = 32;
	protected final static int ENCODER_YUV_44_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES = 16;
	protected final static double ENCODER_YUV_44_ANALYZED_DITHERED_HALF_Y = 63.5;
	protected final static int ENCODER_YUV_44_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES = 16;
	/**
	 * Added to r + g + b before dividing by 56 in the YC44 encoder, so full white reaches level
	 * 15: (765 + 100) / 56 = 15.
	 */
	protected final static int BRIGHTNESS_ADJUSTMENT = 100;

	/** Class Constructor */
	protected SaveVideoToFileInBackground(EDS_MainActivity parent_activity, int width, int height, int encoder_type, boolean export_as_portrait)
	{
		// The size is the one before any rotation; ProcessRotation swaps both fields for portrait
		// export.
		this.width = width;
		this.height = height;
		this.main_activity = parent_activity;
		this.encoder_type = encoder_type;
		this.export_as_portrait = export_as_portrait;
		// Cleared after the first frame is written; it selects the one-time header parts and the
		// descriptor's colour table flag.
		this.first_frame = true;
	}

	@Override protected void onPreExecute()
	{
		// Set on the UI thread before the work starts and cleared in onPostExecute.
		if( this.main_activity != null )
			this.main_activity.capture_video_blocked = true;
	}

	@Override protected File doInBackground(File... destination) 
	{
		// Stays null on any failure, and the file browser opens only for a non-null result.
		File save_result = null;

		if( ( this.main_activity != null )&&( this.main_activity.list_of_frames != null ) )
		{
			try
			{
				// Update the UI progress bar to 0.
				publishProgress( 0 );

				// Must run before any frame is written. It swaps this.width and this.height, which
				// the screen descriptor, image descriptors and GetFormatedBitmapPixels all read.
				// Frames in list_of_frames are replaced in place, so a second run would rotate
				// them again.
				if( this.export_as_portrait == true )
					ProcessRotation( this.main_activity.list_of_frames, this.width, this.height );

				ContentResolver resolver;
				Uri image_uri;
				File name;

					// Android Q and up use photo galleries
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
					{
						// Retrieve content resolver
						resolver = this.main_activity.context.getContentResolver();

						// Retrieve a reference of ContentValues
						final ContentValues content_values = new ContentValues();

						// Create file name from the time elapsed since boot.
						content_values.put( MediaStore.Images.Media.DISPLAY_NAME, SystemClock.elapsedRealtime() + ".gif" );

						// Add Mime Type.
						content_values.put( MediaStore.Images.Media.MIME_TYPE, "image/gif" );

						// Specify the subfolder under DCIM by which gif file will be stored
						content_values.put( MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator );

						image_uri = resolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content_values );
						// Each frame's delay is time_between_frames / 10, truncated; for example,
						// 125 becomes 12. Frames must all be written before close, because the
						// trailer is added by the last WriteFrameToFile call. The stream is closed
						// when the block ends, by a failure as well.
						try( OutputStream gif_file = resolver.openOutputStream( image_uri ) )
						{
							// Copy frames to gif.
							for( int index = 0; index < this.main_activity.list_of_frames.size(); index++ )
								WriteFrameToFile( this.main_activity, gif_file, (int)(this.main_activity.time_between_frames / 10), index, GetFormatedBitmapPixels( this.main_activity.list_of_frames.get( index ), width, height ) );
							gif_file.flush();
						}
						// onPostExecute tests this only for null.
						save_result = new File( image_uri.getPath() );
					}

					// Pre Android Q
					else
					{
						// Create file name from the time elapsed since boot.
						name = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM ), SystemClock.elapsedRealtime() + ".gif" );
						try( FileOutputStream gif_file = new FileOutputStream( name ) )
						{
							// Copy frames to gif.
							for( int index = 0; index < this.main_activity.list_of_frames.size(); index++ )
								WriteFrameToFile( this.main_activity, gif_file, (int)(this.main_activity.time_between_frames / 10), index, GetFormatedBitmapPixels( this.main_activity.list_of_frames.get( index ), width, height ) );
							gif_file.flush();
						}
						save_result = name;

						// The activity is told about the new DCIM file only after the stream has
						// been closed.
						this.main_activity.BroadcastCreationOfAFile( name );
					}
			}
			catch( Exception e )
			{
				// Any exception, an IOException rethrown by WriteFrameToFile among them, ends the save
				// here and leaves the result null.
				Log.i( "message", "Failed to save to image to file       Exception is " + e.toString() );
			}
		}

		return( save_result );
	}

	@Override protected void onProgressUpdate( Integer... progress ) 
	{
		if( ( this.main_activity != null )&&( this.main_activity.list_of_frames != null ) )
		{
			// frame_number is 0-based and published after each frame, so with 10 frames the last
			// update is 90, not 100.
			int total_number_of_frames = this.main_activity.list_of_frames.size();

			// Update the UI progress bar.
			this.main_activity.UpdateProgressBar( ( progress[ 0 ] * 100 ) / total_number_of_frames );
		}
	}

	@Override
	protected void onPostExecute( File save_result )
	{
		if( this.main_activity != null )
		{
			this.main_activity.capture_video_blocked = false;

			this.main_activity.FinalizeVideo();
	
			// Start the file browser if the gif was saved.
			if( save_result != null )
				this.main_activity.StartFileBrowser( EDS_MainActivity.FILE_BROWSER_VIEW_IMAGE );
		}
	}

	/** void WriteFrameToFile */
	private final void WriteFrameToFile( EDS_MainActivity main_activity, OutputStream gif_file_stream, int delay, int frame_number, int[] pixel_data ) 
	{
		// Writes one frame in GIF order. The signature, screen descriptor, global table and loop
		// extension come first and only once. Then each frame gets a control extension, an image
		// descriptor, a local table (for every frame but the first) and LZW data. The trailer
		// follows the last frame. Each frame is quantised to a palette built from its own pixels.
		try
		{
			byte[] color_table = null;
			List<double[]> y_list = new ArrayList<>();
			List<double[]> uv_list = new ArrayList<>();

			// Write gif signature byte by byte
			if( frame_number == 0 )
				for( int index = 0; index < 6; index++ )
					gif_file_stream.write( (byte)GIF89A.charAt( index ) );

			// The input has already been through GetFormatedBitmapPixels, whose row reversal is
			// undone here. The encoders thus see rows top to bottom, with red in the low byte.
			int[] rearranged_pixel_data = RearrangePixelData( pixel_data, this.width, this.height );
			
			// Prepare the pixel data of this frame.
			byte[] encoded_pixel_data;
			// Only the five ANALYZED_DITHERED types read it; for the others it stays 0.
			int average_luminance = 0;

			// Some encoder types need the average luminance
			if( ( this.encoder_type == ENCODER_TYPE_YUV_44_ANALYZED_DITHERED )||
			( this.encoder_type == ENCODER_TYPE_YUV_53_ANALYZED_DITHERED )||
			( this.encoder_type == ENCODER_TYPE_YUV_62_ANALYZED_DITHERED )||
			( this.encoder_type == ENCODER_TYPE_YUV_35_ANALYZED_DITHERED )||
			( this.encoder_type == ENCODER_TYPE_YUV_26_ANALYZED_DITHERED ) )
				average_luminance = GetAverageLuminance( rearranged_pixel_data );

			// FULLY_ANALYZED types build a Y list and a UV list whose sizes multiply to 256 (4x64,
			// 8x32, 16x16, 32x8, 64x4). Y_8 builds 256 Y levels. ANALYZED_DITHERED types build
			// only the UV list and take Y from the average luminance. YC_44 and unknown types need
			// no lists.
			if( this.encoder_type == ENCODER_TYPE_YUV_26_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( rearranged_pixel_data, ENCODER_YUV_26_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_26_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( this.encoder_type == ENCODER_TYPE_YUV_35_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( rearranged_pixel_data, ENCODER_YUV_35_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_35_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( this.encoder_type == ENCODER_TYPE_YUV_44_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( rearranged_pixel_data, ENCODER_YUV_44_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_44_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( this.encoder_type == ENCODER_TYPE_YUV_53_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( rearranged_pixel_data, ENCODER_YUV_53_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_53_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( this.encoder_type == ENCODER_TYPE_YUV_62_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( rearranged_pixel_data, ENCODER_YUV_62_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_62_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( this.encoder_type == ENCODER_TYPE_Y_8_FULLY_ANALYZED )
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( rearranged_pixel_data, ENCODER_Y_8_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );
			else if( this.encoder_type == ENCODER_TYPE_YUV_62_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_62_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );
			else if( this.encoder_type == ENCODER_TYPE_YUV_53_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_53_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );
			else if( this.encoder_type == ENCODER_TYPE_YUV_44_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_44_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );
			else if( this.encoder_type == ENCODER_TYPE_YUV_35_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_35_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );
			else if( this.encoder_type == ENCODER_TYPE_YUV_26_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( rearranged_pixel_data, ENCODER_YUV_26_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );


			// If this is the first frame
			if( this.first_frame )
			{
				// First frame only. The screen descriptor must follow the signature directly, and
				// its packed byte announces the 768-byte global colour table written next, built
				// from this frame's analysis.
				WriteLogicalScreenDescriptor( gif_file_stream );

				if( this.encoder_type == ENCODER_TYPE_YC_44_DITHERED )
					color_table = CreateColorTableYC44();
				else if( this.encoder_type == ENCODER_TYPE_YUV_26_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV26FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_35_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV35FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_44_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV44FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_53_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV53FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_62_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV62FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_Y_8_FULLY_ANALYZED )
					color_table = CreateColorTableY8FullyAnalyzed( y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_62_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV62AnalyzedDithered( uv_list, average_luminance );
				else if( this.encoder_type == ENCODER_TYPE_YUV_53_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV53AnalyzedDithered( uv_list, average_luminance );
				else if( this.encoder_type == ENCODER_TYPE_YUV_44_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV44AnalyzedDithered( uv_list, average_luminance );
				else if( this.encoder_type == ENCODER_TYPE_YUV_35_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV35AnalyzedDithered( uv_list, average_luminance );
				else if( this.encoder_type == ENCODER_TYPE_YUV_26_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV26AnalyzedDithered( uv_list, average_luminance );
				else
					color_table = CreateColorTableYC44();

				// Every table builder returns 256 * 3 = 768 bytes, the size that the packed field
				// 0xF7 declares.
				gif_file_stream.write( color_table, 0, color_table.length );
				// Written once, after the global colour table and before the first frame's control
				// extension.
				WriteNetscapeApplicationExtension( gif_file_stream );
			}

			// The control extension must precede the image descriptor of the frame it applies to.
			WriteGraphicControlExtension( gif_file_stream, delay );
			WriteImageDescriptor( gif_file_stream, 0, 0, this.width, this.height );
			// Encoding writes nothing to the stream, so the descriptor, the local table and the
			// LZW data stay adjacent in the output.
			if( this.encoder_type == ENCODER_TYPE_YC_44_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYC44( rearranged_pixel_data );
			else if( this.encoder_type == ENCODER_TYPE_YUV_26_FULLY_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV26FullyAnalyzedDithered( main_activity, uv_list, y_list, rearranged_pixel_data );
			else if( this.encoder_type == ENCODER_TYPE_YUV_35_FULLY_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV35FullyAnalyzedDithered( main_activity, uv_list, y_list, rearranged_pixel_data );
			else if( this.encoder_type == ENCODER_TYPE_YUV_44_FULLY_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV44FullyAnalyzedDithered( main_activity, uv_list, y_list, rearranged_pixel_data );
			else if( this.encoder_type == ENCODER_TYPE_YUV_53_FULLY_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV53FullyAnalyzedDithered( main_activity, uv_list, y_list, rearranged_pixel_data );
			else if( this.encoder_type == ENCODER_TYPE_YUV_62_FULLY_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV62FullyAnalyzedDithered( main_activity, uv_list, y_list, rearranged_pixel_data );
			else if( this.encoder_type == ENCODER_TYPE_Y_8_FULLY_ANALYZED )
				encoded_pixel_data = CreateIndexedPixelDataY8FullyAnalyzed( y_list, rearranged_pixel_data );
			else if( this.encoder_type == ENCODER_TYPE_YUV_62_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV62AnalyzedDithered( main_activity, uv_list, rearranged_pixel_data, average_luminance );
			else if( this.encoder_type == ENCODER_TYPE_YUV_53_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV53AnalyzedDithered( main_activity, uv_list, rearranged_pixel_data, average_luminance );
			else if( this.encoder_type == ENCODER_TYPE_YUV_44_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV44AnalyzedDithered( main_activity, uv_list, rearranged_pixel_data, average_luminance );
			else if( this.encoder_type == ENCODER_TYPE_YUV_35_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV35AnalyzedDithered( main_activity, uv_list, rearranged_pixel_data, average_luminance );
			else if( this.encoder_type == ENCODER_TYPE_YUV_26_ANALYZED_DITHERED )
				encoded_pixel_data = CreateIndexedPixelDataYUV26AnalyzedDithered( main_activity, uv_list, rearranged_pixel_data, average_luminance );
			else
				encoded_pixel_data = CreateIndexedPixelDataYC44( rearranged_pixel_data );


			// Later frames carry their own palette. The descriptor just written set the local
			// colour table flag (135), and that table must follow the descriptor directly, before
			// the LZW data. It is rebuilt from this frame's lists so that it matches
			// encoded_pixel_data.
			if( this.first_frame == false )
			{
				if( this.encoder_type == ENCODER_TYPE_YC_44_DITHERED )
					color_table = CreateColorTableYC44();
				else if( this.encoder_type == ENCODER_TYPE_YUV_26_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV26FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_35_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV35FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_44_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV44FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_53_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV53FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_62_FULLY_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV62FullyAnalyzedDithered( uv_list, y_list );
				else if( this.encoder_type == ENCODER_TYPE_Y_8_FULLY_ANALYZED )
					color_table = CreateColorTableY8FullyAnalyzed( y_list );
				else if( this.encoder_type == ENCODER_TYPE_YUV_62_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV62AnalyzedDithered( uv_list, average_luminance );
				else if( this.encoder_type == ENCODER_TYPE_YUV_53_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV53AnalyzedDithered( uv_list, average_luminance );
				else if( this.encoder_type == ENCODER_TYPE_YUV_44_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV44AnalyzedDithered( uv_list, average_luminance );
				else if( this.encoder_type == ENCODER_TYPE_YUV_35_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV35AnalyzedDithered( uv_list, average_luminance );
				else if( this.encoder_type == ENCODER_TYPE_YUV_26_ANALYZED_DITHERED )
					color_table = CreateColorTableYUV26AnalyzedDithered( uv_list, average_luminance );
				else
					color_table = CreateColorTableYC44();
				gif_file_stream.write( color_table, 0, color_table.length );
			}

			EncodeDataInLZW( encoded_pixel_data, gif_file_stream );

			// first_frame flips only after this frame's descriptor and table choice have read it.
			// The trailer test below treats frame_number as 0-based.
			this.first_frame = false;

			// If this is the last frame
			if( frame_number + 1 == main_activity.list_of_frames.size() )
				gif_file_stream.write( 0x3B ); // Byte( ';' )
		}
		catch( IOException e )
		{
			// An IOException is logged and rethrown, so doInBackground ends the save and reports
			// it failed.
			Log.i( "message", "Failed to write frame to the gif file       Exception is " + e.toString() );
			throw new RuntimeException( e );
		}

	// Update the UI progress bar.
	publishProgress( frame_number );
}

	/** Bitmap CreatePreviewBitmap */
	protected final static Bitmap CreatePreviewBitmap( EDS_MainActivity main_activity, Bitmap original_bitmap, int width, int height, int encoder_type )
	{
		// Runs one bitmap through the same pipeline as a saved frame and decodes the result back
		// to ARGB, so the preview shows the chosen encoder's palette and dither. With a null
		// original, a blank width x height bitmap is returned.
		Bitmap bitmap_to_show = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		int[] preview_pixels;

		if( original_bitmap != null )
		{
			byte[] color_table = null;
			List<double[]> y_list = new ArrayList<>();
			List<double[]> uv_list = new ArrayList<>();
			Paint paint = new Paint();
			Canvas canvas = new Canvas( bitmap_to_show );
			
			// Draw original bitmap resized to bitmap_to_show
			canvas.drawBitmap( original_bitmap, new Rect( 0, 0, original_bitmap.getWidth(), original_bitmap.getHeight() ), new Rect( 0, 0, bitmap_to_show.getWidth(), bitmap_to_show.getHeight() ), paint );

			// Retrieve pixel data from prepared Bitmap
			int[] pixels = new int[ width * height ];
			// getPixels yields 0xAARRGGBB rows top to bottom. The two conversions below swap red
			// and blue, and their row reversals cancel.
			bitmap_to_show.getPixels( pixels, 0, width, 0 , 0, width, height );
			int[] formatted_pixels = SaveVideoToFileInBackground.RearrangePixelData( GetFormatedBitmapPixels( pixels, width, height ), width, height );

			int average_luminance = 0;

			// Some encoder types need the average luminance
			if( ( encoder_type == ENCODER_TYPE_YUV_44_ANALYZED_DITHERED )||
			( encoder_type == ENCODER_TYPE_YUV_53_ANALYZED_DITHERED )||
			( encoder_type == ENCODER_TYPE_YUV_62_ANALYZED_DITHERED )||
			( encoder_type == ENCODER_TYPE_YUV_35_ANALYZED_DITHERED )||
			( encoder_type == ENCODER_TYPE_YUV_26_ANALYZED_DITHERED ) )
				average_luminance = GetAverageLuminance( formatted_pixels );

			if( encoder_type == ENCODER_TYPE_YUV_26_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( formatted_pixels, ENCODER_YUV_26_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_26_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( encoder_type == ENCODER_TYPE_YUV_35_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( formatted_pixels, ENCODER_YUV_35_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_35_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( encoder_type == ENCODER_TYPE_YUV_44_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( formatted_pixels, ENCODER_YUV_44_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_44_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( encoder_type == ENCODER_TYPE_YUV_53_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( formatted_pixels, ENCODER_YUV_53_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_53_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( encoder_type == ENCODER_TYPE_YUV_62_FULLY_ANALYZED_DITHERED )
			{
				// Create list of analyzed y based on supplied pixel data and the required maximum number of unique y values
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( formatted_pixels, ENCODER_YUV_62_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );

				// Create list of analyzed uv based on supplied pixel data and the required maximum number of unique u/v values
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_62_FULLY_ANALYZED_NUMBER_OF_UV_TABLE_ENTRIES );
			}
			else if( encoder_type == ENCODER_TYPE_Y_8_FULLY_ANALYZED )
				y_list = SaveVideoToFileInBackground.CreateListOfAnalyzedY( formatted_pixels, ENCODER_Y_8_FULLY_ANALYZED_NUMBER_OF_Y_TABLE_ENTRIES );
			else if( encoder_type == ENCODER_TYPE_YUV_62_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_62_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );
			else if( encoder_type == ENCODER_TYPE_YUV_53_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_53_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );
			else if( encoder_type == ENCODER_TYPE_YUV_44_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_44_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );
			else if( encoder_type == ENCODER_TYPE_YUV_35_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_35_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );
			else if( encoder_type == ENCODER_TYPE_YUV_26_ANALYZED_DITHERED )
				uv_list = SaveVideoToFileInBackground.CreateListOfAnalyzedUV( formatted_pixels, ENCODER_YUV_26_ANALYZED_DITHERED_NUMBER_OF_UV_TABLE_ENTRIES );


			if( encoder_type == ENCODER_TYPE_YC_44_DITHERED )
				color_table = CreateColorTableYC44();
			else if( encoder_type == ENCODER_TYPE_YUV_26_FULLY_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV26FullyAnalyzedDithered( uv_list, y_list );
			else if( encoder_type == ENCODER_TYPE_YUV_35_FULLY_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV35FullyAnalyzedDithered( uv_list, y_list );
			else if( encoder_type == ENCODER_TYPE_YUV_44_FULLY_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV44FullyAnalyzedDithered( uv_list, y_list );
			else if( encoder_type == ENCODER_TYPE_YUV_53_FULLY_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV53FullyAnalyzedDithered( uv_list, y_list );
			else if( encoder_type == ENCODER_TYPE_YUV_62_FULLY_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV62FullyAnalyzedDithered( uv_list, y_list );
			else if( encoder_type == ENCODER_TYPE_Y_8_FULLY_ANALYZED )
				color_table = CreateColorTableY8FullyAnalyzed( y_list );
			else if( encoder_type == ENCODER_TYPE_YUV_62_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV62AnalyzedDithered( uv_list, average_luminance );
			else if( encoder_type == ENCODER_TYPE_YUV_53_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV53AnalyzedDithered( uv_list, average_luminance );
			else if( encoder_type == ENCODER_TYPE_YUV_44_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV44AnalyzedDithered( uv_list, average_luminance );
			else if( encoder_type == ENCODER_TYPE_YUV_35_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV35AnalyzedDithered( uv_list, average_luminance );
			else if( encoder_type == ENCODER_TYPE_YUV_26_ANALYZED_DITHERED )
				color_table = CreateColorTableYUV26AnalyzedDithered( uv_list, average_luminance );
			else
				color_table = CreateColorTableYC44();

			// The dithered encoders draw random numbers, so two previews of the same bitmap can
			// differ pixel by pixel.
			byte[] pixel_data;
			if( encoder_type == ENCODER_TYPE_YC_44_DITHERED )
				pixel_data = CreateIndexedPixelDataYC44( formatted_pixels );
			else if( encoder_type == ENCODER_TYPE_YUV_26_FULLY_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV26FullyAnalyzedDithered( main_activity, uv_list, y_list, formatted_pixels );
			else if( encoder_type == ENCODER_TYPE_YUV_35_FULLY_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV35FullyAnalyzedDithered( main_activity, uv_list, y_list, formatted_pixels );
			else if( encoder_type == ENCODER_TYPE_YUV_44_FULLY_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV44FullyAnalyzedDithered( main_activity, uv_list, y_list, formatted_pixels );
			else if( encoder_type == ENCODER_TYPE_YUV_53_FULLY_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV53FullyAnalyzedDithered( main_activity, uv_list, y_list, formatted_pixels );
			else if( encoder_type == ENCODER_TYPE_YUV_62_FULLY_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV62FullyAnalyzedDithered( main_activity, uv_list, y_list, formatted_pixels );
			else if( encoder_type == ENCODER_TYPE_Y_8_FULLY_ANALYZED )
				pixel_data = CreateIndexedPixelDataY8FullyAnalyzed( y_list, formatted_pixels );
			else if( encoder_type == ENCODER_TYPE_YUV_62_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV62AnalyzedDithered( main_activity, uv_list, formatted_pixels, average_luminance );
			else if( encoder_type == ENCODER_TYPE_YUV_53_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV53AnalyzedDithered( main_activity, uv_list, formatted_pixels, average_luminance );
			else if( encoder_type == ENCODER_TYPE_YUV_44_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV44AnalyzedDithered( main_activity, uv_list, formatted_pixels, average_luminance );
			else if( encoder_type == ENCODER_TYPE_YUV_35_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV35AnalyzedDithered( main_activity, uv_list, formatted_pixels, average_luminance );
			else if( encoder_type == ENCODER_TYPE_YUV_26_ANALYZED_DITHERED )
				pixel_data = CreateIndexedPixelDataYUV26AnalyzedDithered( main_activity, uv_list, formatted_pixels, average_luminance );
			else
				pixel_data = CreateIndexedPixelDataYC44( formatted_pixels );

			// Create red, green, blue array from palette
			preview_pixels = GetPixelDataFromIndexedColorData( color_table, pixel_data );
			// Undoes the input conversion: each of these two calls reverses row order, and
			// GetFormatedBitmapPixels also swaps red and blue back.
			preview_pixels = RearrangePixelData( preview_pixels, width, height );
			preview_pixels = GetFormatedBitmapPixels( preview_pixels, width, height );

			// Create the preview bitmap from the decoded pixels
			bitmap_to_show = Bitmap.createBitmap( preview_pixels, width, height, Bitmap.Config.ARGB_8888 );
		}

	return( bitmap_to_show );
}

	/** void WriteLogicalScreenDescriptor */
	private final void WriteLogicalScreenDescriptor( OutputStream gif_file_stream ) throws IOException 
	{
		// Write the Logical Screen Descriptor (byte by byte)
		gif_file_stream.write( ( width & BITS_11111111_MASK ) );
		// Width and height are written as 16-bit little-endian values; anything above 65535 loses
		// its high bits.
		gif_file_stream.write( ( ( width >> BYTE_SIZE ) & BITS_11111111_MASK ) );

		gif_file_stream.write( ( height & BITS_11111111_MASK ) );
		gif_file_stream.write( ( ( height >> BYTE_SIZE ) & BITS_11111111_MASK ) );

		// Write packed field
		gif_file_stream.write( 0xF7 ); // 1:global color table flag = 1 (gct used) 111:color resolution = 7 (8 - 1) 0:sort flag = 0 (not ordered) 111:size of gct = 7 (2^(7 + 1) = 256)
		gif_file_stream.write( 0 ); // Background color index
		gif_file_stream.write( 0 ); // Pixel aspect ratio - assume 1:1
	}

	/** void WriteNetscapeApplicationExtension */
	private final void WriteNetscapeApplicationExtension( OutputStream gif_file_stream ) throws IOException 
	{
		// NETSCAPE2.0

		// Write (byte by byte) the Application Extension Block
		gif_file_stream.write( 0x21 ); // Extension Introducer
		gif_file_stream.write( 0xFF ); // Extension Label
		gif_file_stream.write( 11 ); // Block size
		// NETSCAPE20 is exactly 11 characters, matching the block size written above.
		for( int index = 0; index < 11; index++ )
			gif_file_stream.write( (byte)NETSCAPE20.charAt( index ) );
		gif_file_stream.write( 3 ); // Block size
		gif_file_stream.write( 1 ); // Sub-block id (looping)
		gif_file_stream.write( 0 ); // Loop count low byte (0 = loop forever)
		gif_file_stream.write( 0 ); // Loop count high byte
		gif_file_stream.write( 0 ); // Sub-block terminator
	}

	/** void WriteGraphicControlExtension */
	private final void WriteGraphicControlExtension( OutputStream gif_file_stream, int delay ) throws IOException 
	{
		// The delay counts hundredths of a second in 16 bits; only the low 16 bits of delay are
		// kept.
		gif_file_stream.write( 0x21 ); // Extension introducer
		gif_file_stream.write( 0xF9 ); // Graphic control label
		gif_file_stream.write( 4 ); // Byte size of block
		gif_file_stream.write( 0 ); // Packed field (no disposal method, no transparency)
		gif_file_stream.write( delay & 0xFF ); // Delay time low byte
		gif_file_stream.write( ( delay >> BYTE_SIZE ) & 0xFF ); // Delay time high byte
		gif_file_stream.write( 0 ); // Transparent color index, or 0
		gif_file_stream.write( 0 ); // Block termination
	}

	/** void WriteImageDescriptor */
	private final void WriteImageDescriptor( OutputStream gif_file_stream, int x_position, int y_position, int width, int height ) throws IOException  
	{
		gif_file_stream.write( 0x2C ); // Image Separator

		gif_file_stream.write( x_position & 0xFF ); // Image Left Position
		gif_file_stream.write( ( x_position >> BYTE_SIZE ) & 0xFF ); // Remaining bytes of above

		gif_file_stream.write( y_position & 0xFF ); // Image Top Position
		gif_file_stream.write( ( y_position >> BYTE_SIZE ) & 0xFF ); // Rest of above

		gif_file_stream.write( width & 0xFF ); // Image width low byte
		gif_file_stream.write( ( width >> BYTE_SIZE ) & 0xFF ); // Image width high byte

		gif_file_stream.write( height & 0xFF ); // Image height low byte
		gif_file_stream.write( ( height >> BYTE_SIZE ) & 0xFF ); // Image height high byte

		// 0 selects the global table. 135 is 0x87: bit 7 sets the local colour table flag, and the
		// low three bits, 7, give 2^(7 + 1) = 256 entries. A 768-byte table must follow for every
		// frame after the first.
		if( this.first_frame == true )
			gif_file_stream.write( 0 ); // Write packed byte (if no local color table)
		else
			gif_file_stream.write( ( 135 ) );
	}

	/** void EncodeDataInLZW */
	private final void EncodeDataInLZW( byte[] pixel_data, OutputStream gif_file_stream ) throws IOException  
	{
		// Encoder state lives in fields shared with AccumulateEncodedData, so it is reset here for
		// every frame. Each frame's code stream therefore starts fresh, and one instance must not
		// encode two frames at once.
		accumulated_bit_shift = 0;
		accumulated_bits = 0;
		int hshift;
		int fcode;
		int ent;
		int current_pixel_data_byte;
		// 5003 is prime and larger than the 3838 codes (4096 - 258) the table can hold. The
		// secondary probe therefore visits every slot and always reaches an empty one.
		int hsize = 5003;
		byte[] lzw_encoded_data = new byte[ 256 ];
		int[] htab = new int[ 5003 ];
		int[] codetab = new int[ 5003 ];
        lzw_encoded_data_index = 0;
        code_set_array_entry_count = 258;
        work_set_array_was_reset = false;
        // pixel_data must hold at least width * height entries, and at least one, because the
        // first pixel is read before the loop without a length check.
        int remaining_pixels = this.width * this.height;
        int pixel_data_index = 0;
        bits_to_accumulate = 0;
        bits_to_accumulate_limit = 511; // ( 1 << 9 ) - 1
        base_number = 0;

        // LZW Minimum Code Size
		gif_file_stream.write( 8 );

        bits_to_accumulate = 8 + 1;
        // The first pixel seeds the current string. The clear code goes out right after it, so a
        // decoder starts from an empty table.
        ent = ( pixel_data[ pixel_data_index++ ] & BITS_11111111_MASK );
        remaining_pixels--;

        // Clear hash table
        for( hshift = 0; hshift < hsize; ++hshift )
            htab[ hshift ] = -1;

        base_number = 256;

        // Append data to LZW buffer (or write it if buffer is full)
        AccumulateEncodedData( gif_file_stream, lzw_encoded_data );

        while( remaining_pixels != 0 ) 
        {
            current_pixel_data_byte = ( pixel_data[ pixel_data_index++ ] & BITS_11111111_MASK );
            remaining_pixels--;

            // fcode packs the candidate string as (next byte << 12) + prefix code. Prefix codes
            // stay below 4096, so each pair gets a distinct key of at most 255 * 4096 + 4095 =
            // 1048575. Because keys are never negative, htab can use -1 for an empty slot and any
            // value >= 0 for an occupied one.
            fcode = ( current_pixel_data_byte << 12 ) + ent; // Word
            // The primary hash never exceeds 4095 and so always indexes within hsize. For example,
            // byte 255 with prefix 4095 gives 4080 ^ 4095 = 15.
            hshift = current_pixel_data_byte << 4 ^ ent; // Xor hashing

            if( htab[ hshift ] == fcode ) 
            {
                ent = codetab[ hshift ];
                continue;

            } 
            else if( htab[ hshift ] >= 0 ) // Non-empty slot
            { 
                // Double hashing steps back by hsize - hshift, wrapping below zero. At hshift 0
                // that step would be hsize and land on the same slot, hence the step of 1.
                int displacement = hsize - hshift; // Secondary hash
                if( hshift == 0 )
                    displacement = 1;
                do 
                {
                    if( ( hshift -= displacement ) < 0 )
                        hshift += hsize;
                    if( htab[ hshift ] == fcode ) 
                    {
                        ent = codetab[ hshift ];
                        break;
                    }
                } 
                while( htab[ hshift ] >= 0 );
                // If the probe ended on an empty slot instead of a match, hshift now points at
                // that slot. It is reused below as the insertion position, so nothing may change
                // hshift before the table update.
                if( htab[ hshift ] == fcode )
                  continue;
            }

            // Output last entity code
            base_number = ent;

    		// Append data to LZW buffer (or write it if buffer is full)
    		AccumulateEncodedData( gif_file_stream, lzw_encoded_data );

            ent = current_pixel_data_byte;
            // If there is still room, add the new code to the table
            if( code_set_array_entry_count < 4096 ) 
            {
                codetab[ hshift ] = code_set_array_entry_count++; // Code -> hashtable
                htab[ hshift ] = fcode;
            } 
            else
			{
                // Clear hash table
                for( hshift = 0; hshift < hsize; ++hshift )
					htab[ hshift ] = -1;

                code_set_array_entry_count = 258;
                // The flag makes AccumulateEncodedData write this clear code at the current 12-bit
                // width and only then drop back to 9 bits, the order a GIF decoder expects.
                work_set_array_was_reset = true;

                base_number = 256;

        		// Append data to LZW buffer (or write it if buffer is full)
        		AccumulateEncodedData( gif_file_stream, lzw_encoded_data );
            }
        }

        // Output last character
        base_number = ent;

		// Append data to LZW buffer (or write it if buffer is full)
		AccumulateEncodedData( gif_file_stream, lzw_encoded_data );

		// Put out the final code.
        base_number = 257;

		// Append data to LZW buffer (or write it if buffer is full)
		AccumulateEncodedData( gif_file_stream, lzw_encoded_data );

        // A zero-length sub-block terminates the frame's image data.
        gif_file_stream.write( 0 );
	}

	/** void AccumulateEncodedData */
	private void AccumulateEncodedData( OutputStream gif_file_stream, byte[] lzw_encoded_data ) throws IOException 
	{
		// Keeps only the pending low accumulated_bits bits; MERSENNE_NUMBERS[n] is 2^n - 1.
		// Between calls accumulated_bits is 0..7, so the index stays in range.
		accumulated_bit_shift &= MERSENNE_NUMBERS[ accumulated_bits ];

		if( accumulated_bits > 0 )
			accumulated_bit_shift |= ( base_number << accumulated_bits );
		else
			accumulated_bit_shift = base_number;

		accumulated_bits += bits_to_accumulate;

		// While there is 8 bits to write
		while( accumulated_bits >= BYTE_SIZE ) 
		{
			lzw_encoded_data[ lzw_encoded_data_index++ ] = (byte)( accumulated_bit_shift & BITS_11111111_MASK );

			// If LZW_buffer is full
			if( lzw_encoded_data_index >= 254 ) 
			{
				gif_file_stream.write( lzw_encoded_data_index );
				gif_file_stream.write( lzw_encoded_data, 0, lzw_encoded_data_index );
				lzw_encoded_data_index = 0;
			}

			accumulated_bit_shift >>= BYTE_SIZE;
			accumulated_bits -= BYTE_SIZE;
		}

		// Increase bit size for the next set of indices from the LZW buffer
		if( code_set_array_entry_count > bits_to_accumulate_limit || work_set_array_was_reset ) 
		{
			// If work set array was reset
			if( work_set_array_was_reset ) 
			{
				bits_to_accumulate_limit = ( 1 << ( bits_to_accumulate = 9 ) ) - 1;
				work_set_array_was_reset = false;
			} 
			else 
			{
				bits_to_accumulate++;
				// At 12 bits the limit becomes 4096. The count never exceeds that because
				// insertion stops at 4096, so codes never grow past 12 bits.
				if( bits_to_accumulate == 12 )
					bits_to_accumulate_limit = 4096;
				else
					bits_to_accumulate_limit = ( 1 << bits_to_accumulate ) - 1;
			}
		}

		// Only the end code flushes the partial byte and the last short sub-block; any other code
		// leaves its bits pending for the next call.
		if( base_number == 257 ) 
		{
			// Flush accumulator
			while( accumulated_bits > 0 ) 
			{
				lzw_encoded_data[ lzw_encoded_data_index++ ] = (byte)( accumulated_bit_shift & BITS_11111111_MASK );

				// If LZW_buffer is full
				if( lzw_encoded_data_index >= 254 ) 
				{
					gif_file_stream.write( lzw_encoded_data_index );
					gif_file_stream.write( lzw_encoded_data, 0, lzw_encoded_data_index );
					lzw_encoded_data_index = 0;
				}

				accumulated_bit_shift >>= BYTE_SIZE;
				accumulated_bits -= BYTE_SIZE;
			}

			// Flush remaining block
			if( lzw_encoded_data_index > 0 ) 
			{
				gif_file_stream.write( lzw_encoded_data_index );
				gif_file_stream.write( lzw_encoded_data, 0, lzw_encoded_data_index );
				lzw_encoded_data_index = 0;
			}
		}
	}


	/** void ProcessRotation */
	protected final void ProcessRotation(List<int[]> list_of_frames, int width, int height)
	{
		// width and height are those of the unrotated frames. Example: 640x480 frames are read as
		// 640 wide and 480 high, rotated 90 degrees to 480x640, then read back with width 480 and
		// height 640.
		Bitmap temporary_bitmap_holder;
		int[] rotated_pixel_data;

		for( int index = 0; index < list_of_frames.size(); index++ )
		{
			temporary_bitmap_holder = Bitmap.createBitmap( list_of_frames.get( index ), width, height, Bitmap.Config.ARGB_8888 );
			temporary_bitmap_holder = RotateBitmap( temporary_bitmap_holder, 90 );

			rotated_pixel_data = new int[ width * height ];
			temporary_bitmap_holder.getPixels( rotated_pixel_data, 0, height, 0, 0, height, width );
			
			// Each entry is replaced by a new array of the same length; the list object itself is
			// changed in place.
			list_of_frames.set( index, rotated_pixel_data );
		}

		// Reverse height and width: the new width is the old height.
		this.width = height;
		this.height = width;
	}
	
	
	/** int[] RearrangePixelData */
	protected final static int[] RearrangePixelData( int[] original_pixel_data, int width, int height )
	{
		// Reads the source back to front while mirroring each row, which nets out to reversing the
		// row order only. Example, width 2, height 2: [a,b,c,d] becomes [c,d,a,b]. The input
		// length must be a multiple of width, or the target index runs past the array.
		int original_pixel_data_length = original_pixel_data.length;
		int[] rearranged_pixel_data = new int[ original_pixel_data_length ];
		int total_width = 2 * width;
		int temporary_width_counter = 0;
		
		for( int index = 0; index < original_pixel_data_length; ++index )
		{
			// temporary_width_counter is 2 * column and resets every width pixels. index + width -
			// 1 - 2 * column is therefore the mirrored column in the same row.
			if( temporary_width_counter == total_width )
				temporary_width_counter = 0;

			rearranged_pixel_data[ index + width - 1 - temporary_width_counter ] = original_pixel_data[ original_pixel_data_length - index - 1 ];
			temporary_width_counter += 2;
		}

		return( rearranged_pixel_data );
	}

	/** int[] GetPixelDataFromIndexedColorData */
	protected final static int[] GetPixelDataFromIndexedColorData( byte[] color_table, byte[] indexed_pixel_data )
	{
		int[] pixel_data = null;

		// Returns null unless both arrays exist and the table holds exactly 256 entries of 3
		// bytes.
		if( ( color_table != null )&&( indexed_pixel_data != null )&&( color_table.length == 256 * 3 ) )
		{
			pixel_data = new int[ indexed_pixel_data.length ];

			int entry_offset;

			for( int index = 0; index < indexed_pixel_data.length; ++index )
			{
				// entry_offset is the byte offset of the palette entry, index * 3. Masking keeps
				// indices 128-255 from going negative. The result packs red in the low byte and
				// blue at bit 16, the layout the encoders read.
				entry_offset = 3 * ( indexed_pixel_data[ index ] & BITS_11111111_MASK );

				pixel_data[ index ] = (0xFF << 24)|
				(( color_table[ entry_offset ] & BITS_11111111_MASK ) << 0)|
				(( color_table[ entry_offset + 1 ] & BITS_11111111_MASK ) << 8)|
				(( color_table[ entry_offset + 2 ] & BITS_11111111_MASK ) << 16);
			}
		}

		return( pixel_data );
	}


	/** byte[] CreateColorTableYC44 */
	protected final static byte[] CreateColorTableYC44()
	{
		int RGB_MAX_VALUE = 255;
		byte[] YC44_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int luminance = 0;
		int half_luminance = 0;
		int quarter_luminance = 0;
		int eighth_luminance = 0;
		int red;
		int green;
		int blue;

		for( int index = 0; index < 256; ++index )
		{
			luminance = ( index & BITS_00001111_MASK ) * 17; // 0 to 255 in sixteen equal steps
			half_luminance = luminance + 80;
			quarter_luminance = luminance + 40;
			eighth_luminance = luminance + 20;
			
			// Retrieve color chroma
			switch( index & BITS_11110000_MASK ) 
			{
				case 0x10:
				{
					red = half_luminance;
					green = luminance;
					blue = luminance;
					break;
				}

				case 0x20:
				{
					red = luminance;
					green = luminance;
					blue = half_luminance;
					break;
				}

				case 0x30:
				{
					red = luminance;
					green = half_luminance;
					blue = luminance;
					break;
				}

				case 0x40:
				{
					red = quarter_luminance;
					green = luminance;
					blue = quarter_luminance;
					break;
				}

				case 0x50:
				{
					red = quarter_luminance;
					green = quarter_luminance;
					blue = luminance;
					break;
				}

				case 0x60:
				{
					red = luminance;
					green = quarter_luminance;
					blue = quarter_luminance;
					break;
				}

				case 0x70:
				{
					red = quarter_luminance;
					green = luminance;
					blue = luminance;
					break;
				}

				case 0x80:
				{
					red = luminance;
					green = luminance;
					blue = quarter_luminance;
					break;
				}

				case 0x90:
				{
					red = luminance;
					green = quarter_luminance;
					blue = luminance;
					break;
				}

				case 0xA0:
				{
					red = eighth_luminance;
					green = luminance;
					blue = eighth_luminance;
					break;
				}

				case 0xB0:
				{
					red = eighth_luminance;
					green = eighth_luminance;
					blue = luminance;
					break;
				}

				case 0xC0:
				{
					red = luminance;
					green = eighth_luminance;
					blue = eighth_luminance;
					break;
				}

				case 0xD0:
				{
					red = eighth_luminance;
					green = luminance;
					blue = luminance;
					break;
				}

				case 0xE0:
				{
					red = luminance;
					green = luminance;
					blue = eighth_luminance;
					break;
				}

				case 0xF0:
				{
					red = luminance;
					green = eighth_luminance;
					blue = luminance;
					break;
				}

				default:
				{
					red = luminance;
					green = luminance;
					blue = luminance;
					break;
				}
			}

			// Limit to maximum amount allowed
			if( red > RGB_MAX_VALUE )
				red = RGB_MAX_VALUE;
			if( green > RGB_MAX_VALUE )
				green = RGB_MAX_VALUE;
			if( blue > RGB_MAX_VALUE )
				blue = RGB_MAX_VALUE;

			YC44_color_table[ 0 + ( index * 3 ) ] = (byte)red;
			YC44_color_table[ 1 + ( index * 3 ) ] = (byte)green;
			YC44_color_table[ 2 + ( index * 3 ) ] = (byte)blue;
		}

		return( YC44_color_table );
	}

	/** byte[] CreateColorTableYUV26FullyAnalyzedDithered */
	protected final static byte[] CreateColorTableYUV26FullyAnalyzedDithered( List<double[]> uv_list, List<double[]> y_list )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV26_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		// With a null list the table is left all zero. Otherwise each list needs as many entries
		// as its index field can address (4 Y and 64 UV here); CreateListOfAnalyzedY and
		// CreateListOfAnalyzedUV pad to exactly that count.
		if( ( uv_list != null )&&( y_list != null ) )
		{
			for( int index = 0; index < 256; ++index )
			{
				r0 = index & BITS_00111111_MASK;
				// The top 2 bits pick the Y entry and the low 6 bits the UV entry. Element [1] of
				// a Y entry is its level; elements [1] and [2] of a UV entry are U and V.
				y0 = (int)( y_list.get( ( index & BITS_11000000_MASK ) >> 6 )[ 1 ] );

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );


				// r0 is reused from here as the scaled luma. This is the integer BT.601 inverse: Y
				// 235 with U = V = 128 gives (219 * 298 + 128) >> 8 = 255 on every channel.
				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV26_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV26_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV26_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV26_ANALYZED_DITHERED_color_table );
	}

	/** byte[] CreateColorTableYUV35FullyAnalyzedDithered */
	protected final static byte[] CreateColorTableYUV35FullyAnalyzedDithered( List<double[]> uv_list, List<double[]> y_list )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV35_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		if( ( uv_list != null )&&( y_list != null ) )
		{
			for( int index = 0; index < 256; ++index )
			{
				// The top 3 bits pick one of 8 Y entries, the low 5 bits one of 32 UV entries.
				r0 = index & BITS_00011111_MASK;
				y0 = (int)( y_list.get( ( index & BITS_11100000_MASK ) >> 5 )[ 1 ] );

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );


				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV35_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV35_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV35_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV35_ANALYZED_DITHERED_color_table );
	}

	/** byte[] CreateColorTableYUV44FullyAnalyzedDithered */
	protected final static byte[] CreateColorTableYUV44FullyAnalyzedDithered( List<double[]> uv_list, List<double[]> y_list )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV44_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		if( ( uv_list != null )&&( y_list != null ) )
		{
			for( int index = 0; index < 256; ++index )
			{
				// The top 4 bits pick one of 16 Y entries, the low 4 bits one of 16 UV entries.
				r0 = index & BITS_00001111_MASK;
				y0 = (int)( y_list.get( ( index & BITS_11110000_MASK ) >> 4 )[ 1 ] );

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );


				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV44_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV44_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV44_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV44_ANALYZED_DITHERED_color_table );
	}

	/** byte[] CreateColorTableYUV53FullyAnalyzedDithered */
	protected final static byte[] CreateColorTableYUV53FullyAnalyzedDithered( List<double[]> uv_list, List<double[]> y_list )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV53_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		if( ( uv_list != null )&&( y_list != null ) )
		{
			for( int index = 0; index < 256; ++index )
			{
				// The top 5 bits pick one of 32 Y entries, the low 3 bits one of 8 UV entries.
				r0 = index & BITS_00000111_MASK;
				y0 = (int)( y_list.get( ( index & BITS_11111000_MASK ) >> 3 )[ 1 ] );

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );


				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV53_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV53_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV53_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV53_ANALYZED_DITHERED_color_table );
	}

	/** byte[] CreateColorTableYUV62FullyAnalyzedDithered */
	protected final static byte[] CreateColorTableYUV62FullyAnalyzedDithered( List<double[]> uv_list, List<double[]> y_list )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV62_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		if( ( uv_list != null )&&( y_list != null ) )
		{
			for( int index = 0; index < 256; ++index )
			{
				// The top 6 bits pick one of 64 Y entries, the low 2 bits one of 4 UV entries.
				r0 = index & BITS_00000011_MASK;
				y0 = (int)( y_list.get( ( index & BITS_11111100_MASK ) >> 2 )[ 1 ] );

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );


				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV62_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV62_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV62_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV62_ANALYZED_DITHERED_color_table );
	}

	/** byte[] CreateColorTableY8FullyAnalyzed */
	protected final static byte[] CreateColorTableY8FullyAnalyzed( List<double[]> y_list )
	{
		int RGB_MAX_VALUE = 255;
		byte[] Y8_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0;

		if( y_list != null )
		{
			for( int index = 0; index < 256; ++index )
			{
				// y_list needs 256 entries; each index becomes a grey at that entry's level.
				y0 = (int)( y_list.get( index & BITS_11111111_MASK )[ 1 ] );

				R = Math.max( 0, Math.min( RGB_MAX_VALUE, y0 ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, y0 ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, y0 ) );

				Y8_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				Y8_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				Y8_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( Y8_color_table );
	}

	/** byte[] CreateColorTableYUV62AnalyzedDithered */
	protected final static byte[] CreateColorTableYUV62AnalyzedDithered( List<double[]> uv_list, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV62_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		if( uv_list != null )
		{
			for( int index = 0; index < 256; ++index )
			{
				// The low 2 bits pick the UV entry; the upper 6 bits carry the Y level directly.
				r0 = index & BITS_00000011_MASK;

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );

				// The 6-bit level was taken with >> 1, so it is doubled back. Example: index 132
				// (level 33) with average 100 gives y0 = 66 + 100 - 63 = 103. y0 itself is not
				// clamped; the RGB results are.
				y0 = ( ( ( ( ( index & BITS_11111100_MASK ) >> 2 ) << 1 ) & BITS_11111111_MASK ) ) + average_luminance - 63;

				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV62_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV62_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV62_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV62_ANALYZED_DITHERED_color_table );
	}

	/** byte[] CreateColorTableYUV53AnalyzedDithered */
	protected final static byte[] CreateColorTableYUV53AnalyzedDithered( List<double[]> uv_list, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV53_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		if( uv_list != null )
		{
			for( int index = 0; index < 256; ++index )
			{
				r0 = index & BITS_00000111_MASK;

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );

				// Example: index 0x4D is level 9, taken with >> 2, so with average 120, y0 = 36 +
				// 120 - 63 = 93.
				y0 = ( ( ( ( ( index & BITS_11111000_MASK ) >> 3 ) << 2 ) & BITS_11111111_MASK ) ) + average_luminance - 63;

				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV53_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV53_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV53_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV53_ANALYZED_DITHERED_color_table );
	}

	/** byte[] CreateColorTableYUV44AnalyzedDithered */
	protected final static byte[] CreateColorTableYUV44AnalyzedDithered( List<double[]> uv_list, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV44_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		if( uv_list != null )
		{
			for( int index = 0; index < 256; ++index )
			{
				r0 = index & BITS_00001111_MASK;

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );

				// Example: index 0x35 is level 3, taken with >> 3, so with average 100, y0 = 24 +
				// 100 - 63 = 61.
				y0 = ( ( ( ( ( index & BITS_11110000_MASK ) >> 4 ) << 3 ) & BITS_11111111_MASK ) ) + average_luminance - 63;

				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV44_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV44_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV44_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV44_ANALYZED_DITHERED_color_table );
	}

	/** byte[] CreateColorTableYUV35AnalyzedDithered */
	protected final static byte[] CreateColorTableYUV35AnalyzedDithered( List<double[]> uv_list, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV35_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		if( uv_list != null )
		{
			for( int index = 0; index < 256; ++index )
			{
				r0 = index & BITS_00011111_MASK;

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );

				// Example: index 225 is level 7, taken with >> 4, so it gives 112 before the
				// average offset is added.
				y0 = ( ( ( ( ( index & BITS_11100000_MASK ) >> 5 ) << 4 ) & BITS_11111111_MASK ) ) + average_luminance - 63;

				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV35_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV35_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV35_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV35_ANALYZED_DITHERED_color_table );
	}

	/** byte[] CreateColorTableYUV26AnalyzedDithered */
	protected final static byte[] CreateColorTableYUV26AnalyzedDithered( List<double[]> uv_list, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV26_ANALYZED_DITHERED_color_table = new byte[ 256 * 3 ]; // 256 colors stored as 3 bytes of data each (Red, Green, Blue)
		int R, G, B;
		int y0, r0;

		if( uv_list != null )
		{
			for( int index = 0; index < 256; ++index )
			{
				r0 = index & BITS_00111111_MASK;

				int u1 = (int)( uv_list.get( r0 )[ 1 ] );
				int v1 = (int)( uv_list.get( r0 )[ 2 ] );

				// Only 4 Y levels exist here, taken with >> 5: 0, 32, 64 and 96, each plus
				// average_luminance - 63.
				y0 = ( ( ( ( ( index & BITS_11000000_MASK ) >> 6 ) << 5 ) & BITS_11111111_MASK ) ) + average_luminance - 63;

				r0 = ( y0 - 16 ) * 298;
				R = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( v1 - 128 ) * 409 + 128 ) >> 8 ) ) );
				G = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 - ( v1 - 128 ) * 208 - ( u1 - 128 ) * 100 + 128 ) >> 8 ) ) );
				B = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( r0 + ( u1 - 128 ) * 516 + 128 ) >> 8 ) ) );

				YUV26_ANALYZED_DITHERED_color_table[ 0 + ( index * 3 ) ] = (byte)R;
				YUV26_ANALYZED_DITHERED_color_table[ 1 + ( index * 3 ) ] = (byte)G;
				YUV26_ANALYZED_DITHERED_color_table[ 2 + ( index * 3 ) ] = (byte)B;
			}
		}

		return( YUV26_ANALYZED_DITHERED_color_table );
	}


	/** byte[] CreateIndexedPixelDataYC44 */
	protected final static byte[] CreateIndexedPixelDataYC44( int[] original_pixel_data )
	{
		int chroma_mix;
		byte[] YC44_dithered_pixel_data = new byte[ original_pixel_data.length ];
		final Random random_number_generator = new Random();
		int dither_amount_1 = 0;
		int dither_amount_2 = 0;
		int dither_amount_3 = 0;
		int ytotal = 0;
		int red;
		int green;
		int blue;
		int dither_red1 = 0;
		int dither_red2 = 0;
		int dither_red3 = 0;
		int dither_green1 = 0;
		int dither_green2 = 0;
		int dither_green3 = 0;
		int dither_blue1 = 0;
		int dither_blue2 = 0;
		int dither_blue3 = 0;

		for( int index = 0; index < original_pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( original_pixel_data[ index ] >> 0 ) & BITS_11111111_MASK;
			green = ( original_pixel_data[ index ] >> 8) & BITS_11111111_MASK;
			blue = ( original_pixel_data[ index ] >> 16) & BITS_11111111_MASK;

			// Dither 1
			// dither_amount_1 is 0..39, so each dither_*1 is its channel lowered by 1 to 40. A
			// channel wins only if it beats the others by more than that random amount.
			// dither_amount_2 and dither_amount_3 work the same way with 0..19 and 0..9.
			dither_amount_1 = random_number_generator.nextInt( 40 );

			// Dither 2
			dither_amount_2 = random_number_generator.nextInt( 20 );

			// Dither 3
			dither_amount_3 = random_number_generator.nextInt( 10 );

			// Use above dither values to create the high light area
			dither_red1 = ( red + dither_amount_1 - 40 );
			dither_green1 = ( green + dither_amount_1 - 40 );
			dither_blue1 = ( blue + dither_amount_1 - 40 );

			// Use above dither values to create the mid light area
			dither_red2 = ( red + dither_amount_2 - 20 );
			dither_green2 = ( green + dither_amount_2 - 20 );
			dither_blue2 = ( blue + dither_amount_2 - 20 );

			// Use above dither values to create the low light area
			dither_red3 = ( red + dither_amount_3 - 10 );
			dither_green3 = ( green + dither_amount_3 - 10 );
			dither_blue3 = ( blue + dither_amount_3 - 10 );

			// Find which is most like mixes from pallet
			chroma_mix = 0;

			// Check most likely high light mixes
			if( ( dither_red1 > green )&&( dither_red1 > blue ) )
			{
				// Branches are tested in order (highlight, then mid, then low light) and the first
				// match wins. chroma_mix becomes the high nibble, and the amounts subtracted from the
				// other channels leave what is counted as brightness below.
				chroma_mix = 0x01;
				blue -= 40;
				green -= 40;
			}
			else if( ( dither_blue1 > red )&&( dither_blue1 > green ) )
			{
				chroma_mix = 0x02;
				red -= 40;
				green -= 40;
			}
			else if( ( dither_green1 > red )&&( dither_green1 > blue ) )
			{
				chroma_mix = 0x03;
				red -= 40;
				blue -= 40;
			}

			// Check most likely mid light mixes
			else if( ( dither_red2 > green )&&( dither_blue2 > green ) )
			{
				chroma_mix = 0x04;
				green -= 80;
			}
			else if( ( dither_green2 > blue )&&( dither_red2 > blue ) )
			{
				chroma_mix = 0x05;
				blue -= 80;
			}
			else if( ( dither_green2 > red )&&( dither_blue2 > red ) )
			{
				chroma_mix = 0x06;
				red -= 80;
			}
			else if( ( dither_red2 > green )&&( dither_red2 > blue ) )
			{
				chroma_mix = 0x07;
				blue -= 20;
				green -= 20;
			}
			else if( ( dither_blue2 > red )&&( dither_blue2 > green ) )
			{
				chroma_mix = 0x08;
				red -= 20;
				green -= 20;
			}
			else if( ( dither_green2 > red )&&( dither_green2 > blue ) )
			{
				chroma_mix = 0x09;
				red -= 20;
				blue -= 20;
			}

			// Check most likely low light mixes
			else if( ( dither_red3 > green )&&( dither_blue3 > green ) )
			{
				chroma_mix = 0x0A;
				green -= 40;
			}
			else if( ( dither_green3 > blue )&&( dither_red3 > blue ) )
			{
				chroma_mix = 0x0B;
				blue -= 40;
			}
			else if( ( dither_green3 > red )&&( dither_blue3 > red ) )
			{
				chroma_mix = 0x0C;
				red -= 40;
			}
			else if( ( dither_red3 > green )&&( dither_red3 > blue ) )
			{
				chroma_mix = 0x0D;
				blue -= 10;
				green -= 10;
			}
			else if( ( dither_blue3 > red )&&( dither_blue3 > green ) )
			{
				chroma_mix = 0x0E;
				red -= 10;
				green -= 10;
			}
			else if( ( dither_green3 > red )&&( dither_green3 > blue ) )
			{
				chroma_mix = 0x0F;
				red -= 10;
				blue -= 10;
			}

			// Clamp colors to allowed value range
			if( red < 0 )
				red = 0;
			if( green < 0 )
				green = 0;
			if( blue < 0 )
				blue = 0;

			// Derive the brightness (low nibble) from the remaining color
			ytotal = ( red + green + blue + BRIGHTNESS_ADJUSTMENT) / 56;

			// The brightness level is (r + g + b + 100) / 56, capped at 15. A mid grey 128,128,128
			// passes no chroma test, since every dithered channel is at most 127, so chroma_mix = 0
			// and (384 + 100) / 56 = 8, palette grey 8 * 17 = 136. White gives 865 / 56 = 15.
			if( ytotal > 0x0F )
				ytotal = 0x0F;
			if( ytotal < 0x00 ) ytotal = 0x00;


			// Add the chroma mix as the high nibble
			ytotal += ( chroma_mix << 4 );

			if( ytotal > 0xFF )
				ytotal = 0xFF;
			if( ytotal < 0 )
				ytotal = 0;

			YC44_dithered_pixel_data[ index ] = (byte)ytotal;
		}

		return( YC44_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV26FullyAnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV26FullyAnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, List<double[]> y_list, int[] pixel_data )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV26_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			// Integer BT.601 RGB to YCbCr; Y on the line above uses 66, 129 and 25 plus 16.
			// Example: white gives Y = ((220 * 255 + 128) >> 8) + 16 = 235 and U = V = 128, and
			// black gives Y = 16.
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			// Randomly pick one of the two nearest y values, weighted by distance
			double[] pair_of_y = GetPairOfNearestY( y_list, Y );

			// Weighted random pick between the nearest and second-nearest Y entries. With
			// distances d1 <= d2 the nearest wins with probability 1 - d1 / (2 * d2); for example,
			// 2 and 6 give 5/6. At d1 = 0 the nearest wins whenever the second product is
			// positive.
			Y = (int)( ( pair_of_y[ 1 ] * main_activity.random.nextDouble() ) < ( pair_of_y[ 3 ] * main_activity.random.nextDouble() ) ? pair_of_y[ 0 ] : pair_of_y[ 2 ] );


			// Retrieve the closest UV pair in the two passed lists of UV's
			V = GetIndexOfNearestUV( uv_list, U, V );


			// Y index in the top 2 bits, UV index in the low 6, matching the colour table layout.
			YUV26_dithered_pixel_data[ index ] = (byte)( ( ( Y << 6 ) & 0xC0 ) | ( ( V << 0 ) & 0x3F ) );
		}

		return( YUV26_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV35FullyAnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV35FullyAnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, List<double[]> y_list, int[] pixel_data )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV35_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			// Randomly pick one of the two nearest y values, weighted by distance
			double[] pair_of_y = GetPairOfNearestY( y_list, Y );

			// Same weighted pick as in the YUV26 encoder, here over 8 Y entries.
			Y = (int)( ( pair_of_y[ 1 ] * main_activity.random.nextDouble() ) < ( pair_of_y[ 3 ] * main_activity.random.nextDouble() ) ? pair_of_y[ 0 ] : pair_of_y[ 2 ] );


			// Retrieve the closest UV pair in the two passed lists of UV's
			V = GetIndexOfNearestUV( uv_list, U, V );


			// Y index in the top 3 bits, UV index in the low 5.
			YUV35_dithered_pixel_data[ index ] = (byte)( ( ( Y << 5 ) & 0xE0 ) | ( ( V << 0 ) & 0x1F ) );
		}

		return( YUV35_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV44FullyAnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV44FullyAnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, List<double[]> y_list, int[] pixel_data )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV44_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			// Y goes to its nearest level without dithering; these types dither the UV choice
			// instead.
			Y = GetIndexOfNearestY( y_list, Y );


			// Retrieve the two closest UV pairs and randomly pick one, weighted by distance
			double[] pair_of_uv = GetPairOfNearestUV( uv_list, U, V );

			// Weighted pick between the two nearest UV entries: with distances d1 <= d2 the
			// nearest wins with probability 1 - d1 / (2 * d2).
			V = (int)( ( pair_of_uv[ 1 ] * main_activity.random.nextDouble() ) < ( pair_of_uv[ 3 ] * main_activity.random.nextDouble() ) ? pair_of_uv[ 0 ] : pair_of_uv[ 2 ] );


			// Y index in the top 4 bits, UV index in the low 4.
			YUV44_dithered_pixel_data[ index ] = (byte)( ( ( Y << 4 ) & 0xF0 ) | ( ( V << 0 ) & 0x0F ) );
		}

		return( YUV44_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV53FullyAnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV53FullyAnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, List<double[]> y_list, int[] pixel_data )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV53_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			Y = GetIndexOfNearestY( y_list, Y );


			// Retrieve the two closest UV pairs and randomly pick one, weighted by distance
			double[] pair_of_uv = GetPairOfNearestUV( uv_list, U, V );

			V = (int)( ( pair_of_uv[ 1 ] * main_activity.random.nextDouble() ) < ( pair_of_uv[ 3 ] * main_activity.random.nextDouble() ) ? pair_of_uv[ 0 ] : pair_of_uv[ 2 ] );


			// Y index in the top 5 bits, UV index in the low 3.
			YUV53_dithered_pixel_data[ index ] = (byte)( ( ( Y << 3 ) & 0xF8 ) | ( ( V << 0 ) & 0x07 ) );
		}

		return( YUV53_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV62FullyAnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV62FullyAnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, List<double[]> y_list, int[] pixel_data )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV62_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			Y = GetIndexOfNearestY( y_list, Y );


			// Retrieve the two closest UV pairs and randomly pick one, weighted by distance
			double[] pair_of_uv = GetPairOfNearestUV( uv_list, U, V );

			V = (int)( ( pair_of_uv[ 1 ] * main_activity.random.nextDouble() ) < ( pair_of_uv[ 3 ] * main_activity.random.nextDouble() ) ? pair_of_uv[ 0 ] : pair_of_uv[ 2 ] );


			// Y index in the top 6 bits, UV index in the low 2.
			YUV62_dithered_pixel_data[ index ] = (byte)( ( ( Y << 2 ) & 0xFC ) | ( ( V << 0 ) & 0x03 ) );
		}

		return( YUV62_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataY8FullyAnalyzed */
	protected final static byte[] CreateIndexedPixelDataY8FullyAnalyzed( List<double[]> y_list, int[] pixel_data )
	{
		int RGB_MAX_VALUE = 255;
		byte[] y8_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to Y, limit to 255
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );


			Y = GetIndexOfNearestY( y_list, Y );


			// The index is the position in y_list, 0..255.
			y8_dithered_pixel_data[ index ] = (byte)( Y & 0xFF );
		}

		return( y8_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV62AnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV62AnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, int[] pixel_data, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV62_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			// Map y relative to the average luminance onto 64 levels
			Y = ( (int)( Math.max( -ENCODER_YUV_62_ANALYZED_DITHERED_HALF_Y, Math.min( ENCODER_YUV_62_ANALYZED_DITHERED_HALF_Y, Y - average_luminance ) ) + ENCODER_YUV_62_ANALYZED_DITHERED_HALF_Y ) >> 1 ) & 0x3F;


			// Retrieve the two closest UV pairs and randomly pick one, weighted by distance
			double[] pair_of_uv = GetPairOfNearestUV( uv_list, U, V );

			// Y above was clamped to the average ± 63.5, shifted to 0..127 and halved to 0..63.
			// Example: average 100 and Y 130 give 30 + 63.5 = 93.5, cast to 93, >> 1 = 46.
			V = (int)( ( pair_of_uv[ 1 ] * main_activity.random.nextDouble() ) < ( pair_of_uv[ 3 ] * main_activity.random.nextDouble() ) ? pair_of_uv[ 0 ] : pair_of_uv[ 2 ] );


			// The 6-bit Y level goes in the top bits, the UV index in the low 2.
			YUV62_dithered_pixel_data[ index ] = (byte)( ( ( Y << 2 ) & 0xFC ) | ( ( V << 0 ) & 0x03 ) );
		}

		return( YUV62_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV53AnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV53AnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, int[] pixel_data, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV53_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			// Map y relative to the average luminance onto 32 levels
			Y = ( (int)( Math.max( -ENCODER_YUV_53_ANALYZED_DITHERED_HALF_Y, Math.min( ENCODER_YUV_53_ANALYZED_DITHERED_HALF_Y, Y - average_luminance ) ) + ENCODER_YUV_53_ANALYZED_DITHERED_HALF_Y ) >> 2 ) & 0x1F;


			// Retrieve the two closest UV pairs and randomly pick one, weighted by distance
			double[] pair_of_uv = GetPairOfNearestUV( uv_list, U, V );

			// Here the shift is >> 2, giving 32 levels; for example, 93 >> 2 = 23.
			V = (int)( ( pair_of_uv[ 1 ] * main_activity.random.nextDouble() ) < ( pair_of_uv[ 3 ] * main_activity.random.nextDouble() ) ? pair_of_uv[ 0 ] : pair_of_uv[ 2 ] );


			YUV53_dithered_pixel_data[ index ] = (byte)( ( ( Y << 3 ) & 0xF8 ) | ( ( V << 0 ) & 0x07 ) );
		}

		return( YUV53_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV44AnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV44AnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, int[] pixel_data, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV44_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			// Map y relative to the average luminance onto 16 levels
			Y = ( (int)( Math.max( -ENCODER_YUV_44_ANALYZED_DITHERED_HALF_Y, Math.min( ENCODER_YUV_44_ANALYZED_DITHERED_HALF_Y, Y - average_luminance ) ) + ENCODER_YUV_44_ANALYZED_DITHERED_HALF_Y ) >> 3 ) & 0x0F;


			// Retrieve the two closest UV pairs and randomly pick one, weighted by distance
			double[] pair_of_uv = GetPairOfNearestUV( uv_list, U, V );

			// Here the shift is >> 3, giving 16 levels; for example, 93 >> 3 = 11.
			V = (int)( ( pair_of_uv[ 1 ] * main_activity.random.nextDouble() ) < ( pair_of_uv[ 3 ] * main_activity.random.nextDouble() ) ? pair_of_uv[ 0 ] : pair_of_uv[ 2 ] );


			YUV44_dithered_pixel_data[ index ] = (byte)( ( ( Y << 4 ) & 0xF0 ) | ( ( V << 0 ) & 0x0F ) );
		}

		return( YUV44_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV35AnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV35AnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, int[] pixel_data, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV35_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int int_random;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			// int_random - int_random / 2 is the rounded-up half, so Y is raised by 0 to 8 (15 - 7
			// = 8). The jitter only ever brightens before quantising.
			int_random = main_activity.random.nextInt( ENCODER_YUV_35_ANALYZED_DITHERED_RANDOM_Y );

			Y = Y + ( int_random - ( int_random / 2 ) );

			// Map y relative to the average luminance onto 8 levels
			Y = ( (int)( Math.max( -ENCODER_YUV_35_ANALYZED_DITHERED_HALF_Y, Math.min( ENCODER_YUV_35_ANALYZED_DITHERED_HALF_Y, Y - average_luminance ) ) + ENCODER_YUV_35_ANALYZED_DITHERED_HALF_Y ) >> 4 ) & 0x07;

			// Retrieve the closest U and V pair in the two passed lists of UV's
			V = GetIndexOfNearestUV( uv_list, U, V );

			// After >> 4 the Y level is 0..7 and goes in the top 3 bits; the UV index fills the
			// low 5.
			YUV35_dithered_pixel_data[ index ] = (byte)( ( ( Y << 5 ) & 0xE0 ) | ( ( V << 0 ) & 0x1F ) );
		}

		return( YUV35_dithered_pixel_data );
	}

	/** byte[] CreateIndexedPixelDataYUV26AnalyzedDithered */
	protected final static byte[] CreateIndexedPixelDataYUV26AnalyzedDithered( EDS_MainActivity main_activity, List<double[]> uv_list, int[] pixel_data, int average_luminance )
	{
		int RGB_MAX_VALUE = 255;
		byte[] YUV26_dithered_pixel_data = new byte[ pixel_data.length ];
		int Y, U, V;
		int int_random;
		int red;
		int green;
		int blue;

		for( int index = 0; index < pixel_data.length; ++index )
		{
			// Retrieve RGB from pixel data
			red = ( ( pixel_data[ index ] >> 0 ) & BITS_11111111_MASK );
			green = ( ( pixel_data[ index ] >> 8 ) & BITS_11111111_MASK );
			blue = ( ( pixel_data[ index ] >> 16) & BITS_11111111_MASK );

			// Convert RGB to YUV, limit to 255 and store as 1 byte each
			Y = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0042 ) ) + ( green * ( 0x0081 ) ) + ( blue * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );
			U = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( -38 ) ) - ( green * ( 74 ) ) + ( blue * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );
			V = Math.max( 0, Math.min( RGB_MAX_VALUE, ( ( ( ( ( red * ( 0x0070 ) ) - ( green * ( 94 ) ) - ( blue * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) ) ) );


			// The offset here is 0 to 16 (31 - 15 = 16). The later >> 5 leaves 4 levels; for
			// example, 93 >> 5 = 2.
			int_random = main_activity.random.nextInt( ENCODER_YUV_26_ANALYZED_DITHERED_RANDOM_Y );

			Y = Y + ( int_random - ( int_random / 2 ) );

			// Map y relative to the average luminance onto 4 levels
			Y = ( (int)( Math.max( -ENCODER_YUV_26_ANALYZED_DITHERED_HALF_Y, Math.min( ENCODER_YUV_26_ANALYZED_DITHERED_HALF_Y, Y - average_luminance ) ) + ENCODER_YUV_26_ANALYZED_DITHERED_HALF_Y ) >> 5 ) & 0x03;

			// Retrieve the closest U and V pair in the two passed lists of UV's
			V = GetIndexOfNearestUV( uv_list, U, V );

			YUV26_dithered_pixel_data[ index ] = (byte)( ( ( Y << 6 ) & 0xC0 ) | ( ( V << 0 ) & 0x3F ) ); // 6 lsb's
		}

		return( YUV26_dithered_pixel_data );
	}


	/** List<double[]> CreateListOfAnalyzedY */
	protected final static List<double[]> CreateListOfAnalyzedY( int[] pixel_data, int maximum_number_of_unique_y_values )
	{
		// Builds a histogram of Y, merges nearby levels until at most the requested count remain,
		// then pads to exactly that count. Entries are {weight, level}, and weight 0 marks an
		// entry merged away. A null pixel_data returns an empty list.
		int restart_threshold = 2 * maximum_number_of_unique_y_values;
		double y_unify_distance = Y_UNIFY_DISTANCE_INCREMENTS;
		List<double[]> y_list = new ArrayList<>();
		int[] y_analysis_array = new int[ 256 ];
		int r, g, b, y0;
		int y0_index;

		if( pixel_data != null )
		{
			// Perform color analysis
			for( y0_index = 0; y0_index < pixel_data.length; ++y0_index )
			{
				// Extract bit data for center pixel
				r = ( ( pixel_data[ y0_index ] >> 0 ) & BITS_11111111_MASK );
				g = ( ( pixel_data[ y0_index ] >> 8 ) & BITS_11111111_MASK );
				b = ( ( pixel_data[ y0_index ] >> 16) & BITS_11111111_MASK );
				y0 = Math.max( 0, Math.min( 255, ( ( ( ( ( r * ( 0x0042 ) ) + ( g * ( 0x0081 ) ) + ( b * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) ) ) );

				// Add center pixel color info to array (non encoded)
				++y_analysis_array[ y0 ];
			}

			// Add only y values that are in use
			for( y0_index = 0; y0_index < 256; ++y0_index )
			{
				// Only levels that occur become entries, so a frame with few grey levels may
				// already be under the limit and go straight to padding.
				if( y_analysis_array[ y0_index ] != UV_NOT_IN_USE )
					y_list.add( new double[] { y_analysis_array[ y0_index ], y0_index } );
			}

			// Stage 1: single pixel level analysis
			while( y_list.size() > maximum_number_of_unique_y_values )
			{
				boolean distance_must_be_increased = true;
				outer:
				for( double[] y1 : y_list )
				{
					if( y1[ 0 ] != UV_NOT_IN_USE )
					{
						for( double[] y2 : y_list )
						{
							if( y2[ 0 ] != UV_NOT_IN_USE )
							{
								if( ( y1 != y2 )&&( Math.abs( y1[ 1 ] - y2[ 1 ] ) < y_unify_distance ) )
								{
									// Merges the pair into its weighted mean. The list size does
									// not change inside a pass, because merged entries are only
									// zeroed. A pass that starts with fewer than twice the target
									// entries therefore stops after its first merge, so near the
									// target the list shrinks by one entry per pass.
									SaveVideoToFileInBackground.UnifyY( y1, y2 );
									distance_must_be_increased = false; // Allow distance to be reset

									// Rebuild the list from scratch to prevent conflicts if the list becomes too small
									if( y_list.size() < restart_threshold )
										break outer;
								}
							}
						}
					}
				}

				// Remove any "not in use" entries
				SaveVideoToFileInBackground.RemoveNotInUseUV( y_list );

				// The radius grows only after a pass with no merge, so it stays as small as the
				// data allows.
				if( distance_must_be_increased )
					y_unify_distance += Y_UNIFY_DISTANCE_INCREMENTS;
			}

			// Add y pairs if there are too few for the maximum required amount
			while( y_list.size() < maximum_number_of_unique_y_values )
			{
				// Add entry as (frequency, y)
				y_list.add( new double[] { 1.0, 0.0 } );
			}
		}

		return( y_list );
	}

	/** List<double[]> CreateListOfAnalyzedUV */
	protected final static List<double[]> CreateListOfAnalyzedUV( int[] pixel_data, int maximum_number_of_unique_uv_values )
	{
		int restart_threshold = 2 * maximum_number_of_unique_uv_values;
		// The merge radius starts at 6 in (U, V) units and grows by 3 after any pass without a
		// merge.
		double v_u_distance = 6;
		List<double[]> uv_list = new ArrayList<>();
		int[][] uv_analysis_array = new int[ 256 ][ 256 ];
		int r, g, b, u0, v0;
		int pixel_index;

		if( pixel_data != null )
		{
			// Perform color analysis
			for( pixel_index = 0; pixel_index < pixel_data.length; ++pixel_index )
			{
				// Extract bit data for center pixel
				r = ( ( pixel_data[ pixel_index ] >> 0 ) & BITS_11111111_MASK );
				g = ( ( pixel_data[ pixel_index ] >> 8 ) & BITS_11111111_MASK );
				b = ( ( pixel_data[ pixel_index ] >> 16) & BITS_11111111_MASK );
				// U and V are rounded down to multiples of 4 before counting, so at most 64 x 64
				// bins of the 256 x 256 array are filled.
				u0 = Math.max( 0, Math.min( 255, ( ( ( ( ( r * ( -38 ) ) - ( g * ( 74 ) ) + ( b * ( 0x0070 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) & BITS_11111100_MASK ) ) );
				v0 = Math.max( 0, Math.min( 255, ( ( ( ( ( r * ( 0x0070 ) ) - ( g * ( 94 ) ) - ( b * ( 18 ) ) + ( 0x0080 ) ) >> 8 ) + 128 ) & BITS_11111100_MASK ) ) );

				// Add center pixel color info to array (non encoded)
				++uv_analysis_array[ u0 ][ v0 ];
			}

			// Add only uv pairs that are in use
			for( u0 = 0; u0 < 256; ++u0 )
				for( v0 = 0; v0 < 256; ++v0 )
				{
					if( uv_analysis_array[ u0 ][ v0 ] != UV_NOT_IN_USE )
						uv_list.add( new double[] { uv_analysis_array[ u0 ][ v0 ], u0, v0 } );
				}

			// Stage 1: single pixel level analysis
			while( uv_list.size() > maximum_number_of_unique_uv_values )
			{
				boolean distance_must_be_increased = true;
				outer:
				for( double[] uv1 : uv_list )
				{
					if( uv1[ 0 ] != UV_NOT_IN_USE )
					{
						for( double[] uv2 : uv_list )
						{
							if( uv2[ 0 ] != UV_NOT_IN_USE )
							{
								// The radius is scaled by how unequal the two weights are, so a
								// rare chroma is absorbed by a common neighbour from further away.
								if( ( uv1 != uv2 )&&( Math.sqrt( Math.pow( uv1[ 1 ] - uv2[ 1 ], 2 ) + Math.pow( uv1[ 2 ] - uv2[ 2 ], 2 ) ) < SaveVideoToFileInBackground.GetModifiedUnifyDistance( uv1, uv2, v_u_distance ) ) )
								{
									SaveVideoToFileInBackground.UnifyUV( uv1, uv2 );
									distance_must_be_increased = false; // Allow distance to be reset

									// Rebuild the list from scratch to prevent conflicts if the list becomes too small
									if( uv_list.size() < restart_threshold )
										break outer;
								}
							}
						}
					}
				}

				// Remove any "not in use" entries
				SaveVideoToFileInBackground.RemoveNotInUseUV( uv_list );

				if( distance_must_be_increased )
					v_u_distance += UV_UNIFY_DISTANCE_INCREMENTS;
			}

			// Add uv triads if there are too few for the maximum required amount
			while( uv_list.size() < maximum_number_of_unique_uv_values )
			{
				// Add entry as (frequency, u, v)
				uv_list.add( new double[] { 1.0, 128.0, 128.0 } );
			}
		}

		// Padding entries are neutral chroma {1, 128, 128}; the list then holds exactly the
		// requested number of entries.
		return( uv_list );
	}

	/** void UnifyY */
	protected final static void UnifyY( double[] base, double[] friend )
	{
		// Folds the lighter entry into the heavier one at their weighted mean and zeroes the
		// lighter weight for RemoveNotInUseUV. Example: level 100 weight 30 and level 120 weight
		// 10 give d = 40 / 10 = 4 and 100 + 20 / 4 = 105 with weight 40, equal to (3000 + 1200) /
		// 40. On equal weights the first argument is the one absorbed.
		double y_difference;
		double d;

		// Make base the entry with the lower weight
		if( base[ 0 ] > friend[ 0 ] )
		{
			double[] weaker = base;
			base = friend;
			friend = weaker;
		}

		y_difference = base[ 1 ] - friend[ 1 ];
		d = ( friend[ 0 ] + base[ 0 ] ) / base[ 0 ];
		friend[ 0 ] += base[ 0 ];
		base[ 0 ] = 0;
		friend[ 1 ] += ( y_difference ) / d; // Add amount relative to base's weight
		friend[ 1 ] = Math.max( 0, Math.min( 0xFF, friend[ 1 ] ) ); // Limit y to a byte
	}

	/** void UnifyUV */
	protected final static void UnifyUV( double[] base, double[] friend )
	{
		// Same weighted merge as UnifyY, applied to U and V together.
		double u_difference;
		double v_difference;
		double d;

		// Make base the entry with the lower weight
		if( base[ 0 ] > friend[ 0 ] )
		{
			double[] weaker = base;
			base = friend;
			friend = weaker;
		}

		u_difference = base[ 1 ] - friend[ 1 ];
		v_difference = base[ 2 ] - friend[ 2 ];
		d = ( friend[ 0 ] + base[ 0 ] ) / base[ 0 ];
		friend[ 0 ] += base[ 0 ];
		base[ 0 ] = 0;
		friend[ 1 ] += ( u_difference ) / d; // Add amount relative to base's weight
		friend[ 2 ] += ( v_difference ) / d; // Add amount relative to base's weight
		friend[ 1 ] = Math.max( 0, Math.min( 0xFF, friend[ 1 ] ) ); // Limit u to a byte
		friend[ 2 ] = Math.max( 0, Math.min( 0xFF, friend[ 2 ] ) ); // Limit v to a byte
	}

	/** double GetModifiedUnifyDistance */
	protected final static double GetModifiedUnifyDistance( double[] v1, double[] v2, double v_u_distance )
	{
		// The multiplier is 1 + ratio / 100, where ratio is heavier weight / lighter weight capped
		// at 300, so the radius ranges from 1x to 4x. Example: weights 500 and 5 give ratio 100,
		// doubling a radius of 6 to 12. The weights are non-zero because the caller skips zeroed
		// entries.
		double v_u_frequency_ratio;

		if( v1[ 0 ] > v2[ 0 ] )
			v_u_frequency_ratio = ( v1[ 0 ] / v2[ 0 ] );
		else
			v_u_frequency_ratio = ( v2[ 0 ] / v1[ 0 ] );

		if( v_u_frequency_ratio > UV_UNIFY_DISTANCE_MULTIPLIER_CAP )
			v_u_frequency_ratio = UV_UNIFY_DISTANCE_MULTIPLIER_CAP;

		return( v_u_distance * ( 1.0 + ( v_u_frequency_ratio / 100 ) ) );
	}

	/** void RemoveNotInUseUV */
	protected final static void RemoveNotInUseUV( List<double[]> y_or_uv_list )
	{
		// Drops merged entries (weight 0) from Y and UV lists alike. Walking backwards keeps the
		// indices of unvisited entries stable.
		if( y_or_uv_list != null )
			for( int index = y_or_uv_list.size() - 1; index >= 0 ; --index )
			{
				if( y_or_uv_list.get( index )[ 0 ] == UV_NOT_IN_USE )
					y_or_uv_list.remove( index );
			}
	}


	/** int GetIndexOfNearestY */
	protected static int GetIndexOfNearestY( List<double[]> y_list, int y0 )
	{
		// Returns 0 for a null or empty list; on equal distances the earlier entry wins.
		double best_y_result = Integer.MAX_VALUE;
		double test_y_result;
		int best_y = 0;

		if( y_list != null )
		{
			for( int index = 0; index < y_list.size(); ++index )
			{
				// Absolute distance between the two y values
				test_y_result = Math.abs( y_list.get( index )[ 1 ] - (double)y0 );

				// If this is closest yet
				if( test_y_result < best_y_result )
				{
					best_y_result = test_y_result;
					best_y = index;
				}
			}
		}

		return( best_y );
	}

	/** int GetIndexOfNearestUV */
	protected static int GetIndexOfNearestUV( List<double[]> uv_list, int u0, int v0 )
	{
		// Returns 0 for a null or empty list; on equal distances the earlier entry wins.
		double best_uv_result = Integer.MAX_VALUE;
		double test_uv_result;
		int best_uv = 0;

		if( uv_list != null )
		{
			for( int index = 0; index < uv_list.size(); ++index )
			{
				// Perform full distance formula - sqrt( ( a - x ) ^ 2 + ( b - y ) ^ 2 )
				test_uv_result = Math.sqrt( Math.pow( (double)u0 - uv_list.get( index )[ 1 ], 2 ) + Math.pow( (double)v0 - uv_list.get( index )[ 2 ], 2 ) );

				// If this is closest yet
				if( test_uv_result < best_uv_result )
				{
					best_uv_result = test_uv_result;
					best_uv = index;
				}
			}
		}

		return( best_uv );
	}

	/** double[] GetPairOfNearestUV */
	protected static double[] GetPairOfNearestUV( List<double[]> uv_list, int u0, int v0 )
	{
		// Layout: [nearest index, its distance, second index, its distance]. With a single entry
		// the second slot keeps index 0 at Integer.MAX_VALUE, so the weighted pick in effect lands
		// on the nearest.
		double[] pair_of_uv = new double[] { 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE }; // Set impossible high amount to ensure others beat it
		double test_uv_result;
		int best_uv = 0;

		if( uv_list != null )
		{
			for( best_uv = 0; best_uv < uv_list.size(); ++best_uv )
			{
				// Perform full distance formula - sqrt( ( a - x ) ^ 2 + ( b - y ) ^ 2 )
				test_uv_result = Math.sqrt( Math.pow( (double)u0 - uv_list.get( best_uv )[ 1 ], 2 ) + Math.pow( (double)v0 - uv_list.get( best_uv )[ 2 ], 2 ) );

				// If this is second closest yet
				if( test_uv_result < pair_of_uv[ 3 ] )
				{
					// Checked before the nearest test. A value between the two replaces only the
					// second; a new nearest first lands here and is then overwritten by the
					// demoted previous nearest.
					pair_of_uv[ 2 ] = best_uv;
					pair_of_uv[ 3 ] = test_uv_result;
				}

				// If this is closest yet
				if( test_uv_result < pair_of_uv[ 1 ] )
				{
					pair_of_uv[ 2 ] = pair_of_uv[ 0 ];
					pair_of_uv[ 3 ] = pair_of_uv[ 1 ];

					pair_of_uv[ 0 ] = best_uv;
					pair_of_uv[ 1 ] = test_uv_result;
				}
			}
		}

		return( pair_of_uv );
	}

	/** double[] GetPairOfNearestY */
	protected static double[] GetPairOfNearestY( List<double[]> y_list, int y0 )
	{
		double[] pair_of_y = new double[] { 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE }; // Set impossible high amount to ensure others beat it
		double test_y_result;
		int best_y = 0;

		if( y_list != null )
		{
			for( best_y = 0; best_y < y_list.size(); ++best_y )
			{
				// Absolute distance between the two y values
				test_y_result = Math.abs( y_list.get( best_y )[ 1 ] - (double)y0 ); // Won't be negative, it's an absolute distance

				// If this is second closest yet
				if( test_y_result < pair_of_y[ 3 ] )
				{
					// Same ordering as in GetPairOfNearestUV: a new nearest first lands here and
					// is then overwritten by the previous nearest.
					pair_of_y[ 2 ] = best_y;
					pair_of_y[ 3 ] = test_y_result;
				}

				// If this is closest yet
				if( test_y_result < pair_of_y[ 1 ] )
				{
					pair_of_y[ 2 ] = pair_of_y[ 0 ];
					pair_of_y[ 3 ] = pair_of_y[ 1 ];

					pair_of_y[ 0 ] = best_y;
					pair_of_y[ 1 ] = test_y_result;
				}
			}
		}

		return( pair_of_y );
	}


	/** int GetAverageLuminance */
	protected static int GetAverageLuminance( int[] pixel_data )
	{
		long luminance_sum = 0;
		int r, g, b;
		int pixels_processed = 0;
		// Samples indices 0, 111, 222, ... while index + 111 is below the length; 1000 pixels give
		// 9 samples, 0 to 888. Needs more than 111 pixels, because with none sampled the division
		// below by pixels_processed = 0 throws ArithmeticException.
		int averaging_cap = 111;

		if( pixel_data != null )
		{
			// Sample every 111th pixel
			for( int pixel_index = 0; ( pixel_index + averaging_cap ) < pixel_data.length; pixel_index += averaging_cap )
			{
				// Extract bit data for center pixel
				r = ( ( pixel_data[ pixel_index ] >> 0 ) & BITS_11111111_MASK );
				g = ( ( pixel_data[ pixel_index ] >> 8 ) & BITS_11111111_MASK );
				b = ( ( pixel_data[ pixel_index ] >> 16) & BITS_11111111_MASK );

				// Perform simple y calculation
				luminance_sum += ( ( ( ( ( r * ( 0x0042 ) ) + ( g * ( 0x0081 ) ) + ( b * ( 0x0019 ) ) + ( 0x0080 ) ) >> 8 ) + 16 ) );
				++pixels_processed;
			}
		}

		return( Math.max( 0, Math.min( 255, (int)( luminance_sum / pixels_processed ) ) ) );
	}

	/** int[] GetFormatedBitmapPixels */
	protected final static int[] GetFormatedBitmapPixels( int[] interleaved_pixel_data, int width, int height )
	{
		if( interleaved_pixel_data != null )
		{
			// Returns null for null input. The input must hold at least width * height entries;
			// extra entries are ignored.
			int length = width * height;
			int[] formatted_pixel_data = new int[ length ];
			// Output row 0 is input row height - 1.
			int index_2 = 0;

			// Reverse the row order
			for( int index = height - 1; index >= 0; --index )
				for( int index2 = 0; index2 < width; ++index2 )
				{
					formatted_pixel_data[ index_2 ] = interleaved_pixel_data[ index * width + index2 ];
					++index_2;
				}

			// Flip Red and Blue
			for( index_2 = 0; index_2 < length; ++index_2 )
				formatted_pixel_data[ index_2 ] = ( formatted_pixel_data[ index_2 ] & 0xFF00FF00 ) | ( ( formatted_pixel_data[ index_2 ] & 0xFF ) << 16 ) | ( ( formatted_pixel_data[ index_2 ] & 0xFF0000 ) >> 16 );

			// The swap above turns 0xAARRGGBB into 0xAABBGGRR; for example, 0xFF112233 becomes
			// 0xFF332211. This puts red in the low byte, where the encoders and
			// GetPixelDataFromIndexedColorData expect it, and applying it twice restores the
			// original.
			return( formatted_pixel_data );
		}
		else
			return( null );
	}

	/** Bitmap RotateBitmap */
	protected final static Bitmap RotateBitmap( Bitmap image_bitmap, float angle )
	{
		Matrix matrix;
		Bitmap rotated_bitmap;
		// On any exception the input is returned unrotated.
		try
		{
			matrix = new Matrix();
			matrix.postRotate( angle );
			rotated_bitmap = Bitmap.createBitmap( image_bitmap, 0, 0, image_bitmap.getWidth(), image_bitmap.getHeight(), matrix, true );
		}
		catch( Exception ex )
		{
			Log.i( "message", "Failed to rotate image due to following exception " + ex.toString() );
			rotated_bitmap = image_bitmap;
		}

		return( rotated_bitmap );
	}
}
