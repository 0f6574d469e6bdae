package renverix.core.java.image.filtering;

import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;

import java.util.Arrays;

/**
 * 2D convolution with a centred kernel used as it is (not re-normalised); pixels beyond the edges
 * take the nearest edge pixel. The input is left untouched.
 */
public class Convolve {

	public FloatProcessor convolve2D(FloatProcessor ip, FloatProcessor kernel) {
		float[] pixels = convolve2DStack((float[]) ip.getPixels(), ip.getWidth(), ip.getHeight(), kernel);
		return new FloatProcessor(ip.getWidth(), ip.getHeight(), pixels);
	}

	public float[] convolve2DStack(float[] pixels, int width, int height, FloatProcessor kernel) {
		return convolve2DStack(pixels, width, height, (float[]) kernel.getPixels(), kernel.getWidth(), kernel.getHeight());
	}

	/** pixels holds one or more width x height slices, each convolved on its own. */
	public float[] convolve2DStack(float[] pixels, int width, int height, float[] kernel, int kernelWidth, int kernelHeight) {
		// A Convolver per call, as the minimizers convolve from several threads at once.
		Convolver convolver = new Convolver();
		convolver.setNormalize(false);
		float[] result = new float[pixels.length];
		int sliceLength = width * height;
		for (int start = 0; start < pixels.length; start += sliceLength) {
			float[] slice = Arrays.copyOfRange(pixels, start, start + sliceLength);
			convolver.convolve(new FloatProcessor(width, height, slice), kernel, kernelWidth, kernelHeight);
			System.arraycopy(slice, 0, result, start, sliceLength);
		}
		return result;
	}
}
