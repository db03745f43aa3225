/*
 * Checks the GIF encoders against known pixels: each encoder type's preview of a synthetic frame
 * must stay within a mean channel error bound, a grey-noise frame saved through the background
 * task must decode back exactly through ImageIO, and the portrait rotation must turn a 3 by 2
 * frame clockwise.
 */
package torrodex.edsgifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncoderTest
{
	/** Red, green, blue, grey and dark blocks over a left-to-right brightness ramp. */
	static int[] TestFrame(int width, int height)
	{
		int[] colors = { 0xFFD02020, 0xFF20B040, 0xFF2040D0, 0xFF808080, 0xFFE0C040, 0xFF202020 };
		// Row-major, index y * width + x; width must exceed 1 or the ramp divides by zero.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				// With width 96, x = 48 gives 255 * 48 / 95 = 128, and x = 95 gives 255.
				int ramp = 255 * x / (width - 1);
				// Upper half is six colour bands of width / 6 pixels each, so with width 96, x =
				// 16 starts band 1.
				pixels[y * width + x] = y < height / 2 ? colors[x * colors.length / width] : 0xFF000000 | ramp << 16 | ramp << 8 | ramp;
			}
		}
		return pixels;
	}
	static double MeanChannelError(int[] expected, int[] actual)
	{
		double sum = 0;
		for (int i = 0; i < expected.length; ++i)
		{
			// Shifts 0, 8 and 16 take blue, green and red and skip alpha, giving a mean absolute
			// difference per channel from 0 to 255.
			for (int shift = 0; shift <= 16; shift += 8)
			{
				sum += Math.abs(((expected[i] >> shift) & 0xFF) - ((actual[i] >> shift) & 0xFF));
			}
		}
		return sum / (3.0 * expected.length);
	}

	@Test
	public void everyEncoderDecodesBackCloseToItsInput()
	{
		EDS_MainActivity activity = CameraScreenTest.StartWithCameras(false);
		int width = 96, height = 64;
		int[] input = TestFrame(width, height);
		Bitmap original = Bitmap.createBitmap(input, width, height, Bitmap.Config.ARGB_8888);
		for (int type = 0; type < EDS_MainActivity.NUMBER_OF_GIF_ENCODERS; ++type)
		{
			Bitmap preview = SaveVideoToFileInBackground.CreatePreviewBitmap(activity, original, width, height, type);
			int[] output = new int[width * height];
			preview.getPixels(output, 0, width, 0, 0, width, height);
			// The grey encoder (6) loses the colours of the upper half by design, and the
			// YC 4:4 encoder (0) has a fixed palette; both stay under 30. A palette that does not
			// match its indices lands far above.
			assertTrue("encoder " + type, MeanChannelError(input, output) < 32);
		}
	}

	@Test
	public void lzwStreamStaysValidPastCodeTableResets() throws Exception
	{
		// Runs AsyncTask background work inline, so execute returns only after the encode.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		EDS_MainActivity activity = CameraScreenTest.StartWithCameras(false);
		// Grey noise: about 220 distinct levels in 16384 pixels fill the 4096 codes several times.
		int side = 128;
		int[] noise = new int[side * side];
		// A fixed seed keeps the noise, and so the expected pixels, the same on each run.
		Random random = new Random(7);
		for (int i = 0; i < noise.length; ++i)
		{
			int level = random.nextInt(256);
			noise[i] = 0xFF000000 | level << 16 | level << 8 | level;
		}
		// The list holds a copy, so noise keeps its generated values for the comparison below.
		activity.list_of_frames = new ArrayList<int[]>(Collections.singletonList(noise.clone()));

		new SaveVideoToFileInBackground(activity, side, side, SaveVideoToFileInBackground.ENCODER_TYPE_Y_8_FULLY_ANALYZED, false).execute(new File(""));
		// Runs callbacks queued on the main looper, such as the task's completion, before the file
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The saved GIF is expected as media row 1 of the external images table.
		InputStream gif = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
		int[] decoded = ImageIO.read(gif).getRGB(0, 0, side, side, null, 0, side);
		gif.close();
		for (int i = 0; i < noise.length; ++i)
		{
			// The grey encoder's palette holds each luma level of the frame exactly.
			int luma = ((220 * (noise[i] & 0xFF) + 128) >> 8) + 16;
			assertEquals("pixel " + i, 0xFF000000 | luma << 16 | luma << 8 | luma, decoded[i]);
		}
	}

	@Test
	public void portraitRotationTurnsTheFrameAQuarterClockwise()
	{
		EDS_MainActivity activity = CameraScreenTest.StartWithCameras(false);
		int top_left = 0xFFFF0000, top_right = 0xFF00FF00, bottom_left = 0xFF0000FF, bottom_right = 0xFFFFFFFF;
		int[] frame = { top_left, 0xFF000000, top_right, bottom_left, 0xFF000000, bottom_right };
		List<int[]> frames = new ArrayList<int[]>(Collections.singletonList(frame));

		// Called directly without running the task; the result is read back from the list.
		new SaveVideoToFileInBackground(activity, 3, 2, 0, true).ProcessRotation(frames, 3, 2);

		// Now 2 wide and 3 high.
		int[] rotated = frames.get(0);
		// New row r is old column r read bottom to top: BL, TL at 0 and 1, BR, TR at 4 and 5.
		assertEquals(bottom_left, rotated[0]);
		assertEquals(top_left, rotated[1]);
		assertEquals(bottom_right, rotated[4]);
		assertEquals(top_right, rotated[5]);
	}
}
