package renverix.core.java.image.filtering;

import ij.process.FloatProcessor;

import org.apache.commons.math3.special.Erf;

public class ConvolutionKernels {

	/**
	 * A centred square kernel of odd side covering about 3 sigma on each side; each pixel holds the
	 * integral of a 2D Gaussian over its area, and the kernel sums to 1. Sigma 0 gives the single
	 * pixel 1.
	 */
	public static FloatProcessor genGaussianERFKernel(double sigma) {
		int radius = (int) Math.ceil(3 * sigma);
		int side = 2 * radius + 1;
		double[] profile = new double[side];
		double sum = 0;
		for (int i = 0; i < side; i++) {
			double x = i - radius;
			profile[i] = Erf.erf((x - 0.5) / (sigma * Math.sqrt(2)), (x + 0.5) / (sigma * Math.sqrt(2)));
			sum += profile[i];
		}
		float[] pixels = new float[side * side];
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				pixels[y * side + x] = (float) (profile[x] * profile[y] / (sum * sum));
			}
		}
		return new FloatProcessor(side, side, pixels);
	}
}
