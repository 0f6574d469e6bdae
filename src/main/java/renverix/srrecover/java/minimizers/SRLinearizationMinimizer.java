package renverix.srrecover.java.minimizers;

import ij.ImageStack;
import ij.measure.Minimizer;
import ij.measure.UserFunction;
import ij.process.FloatProcessor;

import renverix.core.java.array.ImageStackToFromArray;
import renverix.core.java.image.filtering.Convolve;

/**
 * Fits gain, offset and, with useGamma, gamma so that (gain * SR^gamma + offset) convolved with
 * the PSF best matches the raw frames by mean squared difference; read gain, offset and gamma after
 * calculate(). The raw frames are at SR size, and the SR slices are ordered frame-major with
 * imsSR.getSize()/imsRaw.getSize() reconstructions per frame, of which r is fitted.
 */
public class SRLinearizationMinimizer implements UserFunction {

	private static final Convolve cv = new Convolve();
	private final Minimizer min = new Minimizer();
	private final float[] pixelsRaw;
	private final float[] pixelsSR;
	private final FloatProcessor fpPSF;
	private final int width, height;
	private final double sumPSF;
	// The SR frames convolved once, when gamma is not fitted.
	private float[] pixelsSRConvolved;

	public boolean useGamma = true;
	public double gain, offset, gamma = 1;

	public SRLinearizationMinimizer(ImageStack imsRaw, ImageStack imsSR, FloatProcessor fpPSF, int r) {
		int nFrames = imsRaw.getSize();
		int nReconstructions = imsSR.getSize() / nFrames;
		width = imsSR.getWidth();
		height = imsSR.getHeight();
		pixelsRaw = ImageStackToFromArray.ImageStackToFloatArray(imsRaw);
		ImageStack imsSRFrames = new ImageStack(width, height);
		for (int t = 0; t < nFrames; t++) {
			imsSRFrames.addSlice(imsSR.getProcessor(r + t * nReconstructions + 1));
		}
		pixelsSR = ImageStackToFromArray.ImageStackToFloatArray(imsSRFrames);
		this.fpPSF = fpPSF;
		// A constant offset convolved with the PSF is the offset times the PSF's sum.
		double sum = 0;
		for (float v : (float[]) fpPSF.getPixels()) sum += v;
		sumPSF = sum;
	}

	public void setMaxIterations(int maxIterations) {
		min.setMaxIterations(maxIterations);
	}

	public void calculate() {
		float[] pixelsConvolved = convolveSR(1);
		if (!useGamma) pixelsSRConvolved = pixelsConvolved;

		// Start from the straight line fitted to raw against convolved SR.
		double meanSR = 0, meanRaw = 0, coVar = 0, varSR = 0;
		for (int p = 0; p < pixelsRaw.length; p++) {
			meanSR += pixelsConvolved[p] / (double) pixelsRaw.length;
			meanRaw += pixelsRaw[p] / (double) pixelsRaw.length;
		}
		for (int p = 0; p < pixelsRaw.length; p++) {
			coVar += (pixelsConvolved[p] - meanSR) * (pixelsRaw[p] - meanRaw);
			varSR += (pixelsConvolved[p] - meanSR) * (pixelsConvolved[p] - meanSR);
		}
		double initialGain = coVar / varSR;
		double initialOffset = (meanRaw - initialGain * meanSR) / sumPSF;
		double[] initialParameters = useGamma ? new double[] { initialGain, initialOffset, 1 } : new double[] { initialGain, initialOffset };

		min.setFunction(this, initialParameters.length);
		min.setStatusAndEsc("Linearizing SR: Iteration ", true);
		min.minimize(initialParameters, null);
		double[] params = min.getParams();
		gain = params[0];
		offset = params[1];
		if (useGamma) gamma = params[2];
	}

	@Override
	public double userFunction(double[] params, double values) {
		float[] pixelsConvolved = useGamma ? convolveSR(params[2]) : pixelsSRConvolved;
		double mse = 0;
		for (int p = 0; p < pixelsRaw.length; p++) {
			mse += Math.pow(pixelsRaw[p] - (params[0] * pixelsConvolved[p] + params[1] * sumPSF), 2) / pixelsRaw.length;
		}
		return mse;
	}

	private float[] convolveSR(double gamma) {
		float[] pixels = new float[pixelsSR.length];
		for (int p = 0; p < pixels.length; p++) {
			pixels[p] = (float) Math.pow(pixelsSR[p], gamma);
		}
		return cv.convolve2DStack(pixels, width, height, fpPSF);
	}
}
