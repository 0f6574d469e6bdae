package renverix.srrecover.java;

import ij.IJ;
import ij.Macro;
import ij.process.FloatProcessor;

import java.util.Random;

import renverix.core.java.image.filtering.ConvolutionKernels;
import renverix.core.java.image.filtering.Convolve;

/** Images the tests make, and a plugin run the way ImageJ runs a command from a macro. */
public class TestImages {

	/** Random spots of intensity 100 to 200, blurred with the given sigma. */
	public static FloatProcessor spots(int width, int height, int nSpots, double sigma, long seed) {
		Random random = new Random(seed);
		FloatProcessor fp = new FloatProcessor(width, height);
		for (int i = 0; i < nSpots; i++) {
			fp.setf(4 + random.nextInt(width - 8), 4 + random.nextInt(height - 8), 100 + 100 * random.nextFloat());
		}
		return blur(fp, sigma);
	}

	public static FloatProcessor blur(FloatProcessor fp, double sigma) {
		return new Convolve().convolve2D(fp, ConvolutionKernels.genGaussianERFKernel(sigma));
	}

	/** The dialog reads its answers from the options, as under run(command, options) in a macro. */
	public static void runPlugIn(String className, String options) {
		Thread.currentThread().setName("Run$_" + className);
		Macro.setOptions(options);
		IJ.runPlugIn(className, "");
		Macro.setOptions(null);
	}
}
