/*
 * Runs the plugin as if from a macro on a synthetic SR image and on a raw image made from it with
 * known blur, gain, offset, shift and 4x downsampling, then checks the images the plugin shows,
 * found by title. With iterations, the scaled SR must reproduce gain 3, offset 50 and the shift.
 * With no iterations, the SR must come back unchanged and convolved with the initial PSF. All
 * windows are closed after each test so the titles stay unique.
 */
package renverix.srrecover.java.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.junit.After;
import org.junit.Test;

import renverix.srrecover.java.TestImages;

public class PrepareImageAndPSFTest {

	private static final String PLUGIN = PrepareImageAndPSF_.class.getName();

	@After
	public void closeImages() {
		WindowManager.closeAllWindows();
	}

	/** An SR image, and a raw image made from it by blur, gain 3, offset 50, a shift and 4x downsampling. */
	private FloatProcessor showImages() {
		FloatProcessor fpSR = TestImages.spots(128, 128, 60, 1, 1);
		FloatProcessor fpRaw = TestImages.blur(fpSR, 4);
		fpRaw.translate(8, -4);
		fpRaw.multiply(3);
		fpRaw.add(50);
		new ImagePlus("SR", fpSR.duplicate()).show();
		// Resizing to 32 x 32 makes the raw image a quarter of the SR side.
		new ImagePlus("Raw", fpRaw.resize(32, 32, true)).show();
		return fpSR;
	}

	@Test
	public void alignsScalesAndEstimatesPSF() {
		FloatProcessor fpSR = showImages();
		TestImages.runPlugIn(PLUGIN, "super-resolution=SR raw=Raw initial=3 number=3");

		ImageProcessor result = WindowManager.getImage("Translated and scaled SR stack").getProcessor();
		FloatProcessor expected = (FloatProcessor) fpSR.duplicate();
		// The plugin moves the SR onto the raw image, so the expected result is the SR shifted the
		// same way.
		expected.translate(8, -4);
		// Sums of the intensity above the offset and of its x and y moments, result and expected.
		double[] sums = new double[6];
		double background = 0;
		int nBackground = 0;
		// A 16-pixel margin, twice the largest shift, keeps edge pixels out of the sums.
		for (int y = 16; y < 112; y++) {
			for (int x = 16; x < 112; x++) {
				double[] values = { result.getf(x, y) - 50, 3 * expected.getf(x, y) };
				for (int i = 0; i < 2; i++) {
					sums[i] += values[i];
					sums[2 + i] += values[i] * x;
					sums[4 + i] += values[i] * y;
				}
				// Pixels with next to no expected signal give the offset.
				if (expected.getf(x, y) < 0.1) {
					background += result.getf(x, y);
					nBackground++;
				}
			}
		}
		assertEquals("gain", 1, sums[0] / sums[1], 0.05);
		// The centroids of result and expected, in pixels, must agree within half a pixel.
		assertEquals("x shift", sums[3] / sums[1], sums[2] / sums[0], 0.5);
		assertEquals("y shift", sums[5] / sums[1], sums[4] / sums[0], 0.5);
		assertEquals("offset", 50, background / nBackground, 1);

		assertArrayEquals("SR input untouched", (float[]) fpSR.getPixels(), (float[]) WindowManager.getImage("SR").getProcessor().getPixels(), 0);
		assertEquals(1, WindowManager.getImage("Convolved SR stack").getStackSize());
		// Re-estimated from the initial sigma 3 (19 pixels wide) towards the blur of 4 (25 to 27).
		assertEquals(27, WindowManager.getImage("Estimated PSFs").getWidth(), 2);
	}

	@Test
	public void withoutIterationsConvolvesTheUntouchedSRWithTheInitialPSF() {
		FloatProcessor fpSR = showImages();
		TestImages.runPlugIn(PLUGIN, "super-resolution=SR raw=Raw initial=3 number=0");

		ImagePlus impScaled = WindowManager.getImage("Translated and scaled SR stack");
		assertArrayEquals((float[]) fpSR.getPixels(), (float[]) impScaled.getProcessor().getPixels(), 0);
		ImagePlus impConvolved = WindowManager.getImage("Convolved SR stack");
		assertArrayEquals((float[]) TestImages.blur(fpSR, 3).getPixels(), (float[]) impConvolved.getProcessor().getPixels(), 1e-3f);
		assertEquals(19, WindowManager.getImage("Estimated PSFs").getWidth());
	}
}
