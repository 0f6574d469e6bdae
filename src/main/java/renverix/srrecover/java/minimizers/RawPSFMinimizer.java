/*
 * Estimates the sigma of a Gaussian point-spread function by finding the blur that makes a
 * super-resolution image look most like its raw counterpart. The constructor crops both images to
 * the same region once. calculate() then runs ImageJ's Minimizer over the single sigma parameter,
 * calling userFunction for each trial, and stores the best sigma and its kernel in the public
 * fields. userFunction returns the negated mean SSIM, so minimizing it maximizes structural
 * similarity. setInitialSigma must be called before calculate() for it to change the start value
 * and the upper bound.
 */
package renverix.srrecover.java.minimizers;

import ij.measure.Minimizer;
import ij.measure.UserFunction;
import ij.process.FloatProcessor;

import java.awt.Rectangle;
import java.util.Random;

import renverix.core.java.array.ArrayMath;
import renverix.core.java.image.filtering.ConvolutionKernels;
import renverix.core.java.image.filtering.Convolve;

public class RawPSFMinimizer implements UserFunction {

	private final FloatProcessor fpRaw;
	private final FloatProcessor fpSR;
	private static final Convolve cv = new Convolve();
	public FloatProcessor fpRawPSF;
	public double sigma;
	public double initialSigma = 5;

	Random rand = new Random();

	public RawPSFMinimizer(FloatProcessor fpRaw, FloatProcessor fpSR){

		// The region starts a quarter of the way in from the top-left corner. For a 100×80 image
		// the rectangle is (25, 20, 75, 60).
		int xStart = (int) (fpRaw.getWidth()*0.25);
		int yStart = (int) (fpRaw.getHeight()*0.25);
		int rWidth = (int) (fpRaw.getWidth()*0.75);
		int rHeight = (int) (fpRaw.getHeight()*0.75);

		fpRaw.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
		fpSR.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));

		//crop both images to the region of interest
		this.fpRaw = (FloatProcessor) fpRaw.crop();
		this.fpSR = (FloatProcessor) fpSR.crop();

	}

	public FloatProcessor calculate(){

		// Initial parameters
		double[] initialParameters = { initialSigma };
		double[] initialParametersVariation = { 0.1 };

		// Start minimization
		Minimizer min = new Minimizer();
		min.setFunction(this,1);
		min.setMaxError(0);
		min.setStatusAndEsc("Estimating PSF: Iteration ", true);
		min.minimize(initialParameters, initialParametersVariation);
		sigma = min.getParams()[0];

		fpRawPSF = ConvolutionKernels.genGaussianERFKernel(sigma);

		return fpRawPSF;
	}

	@Override
	public double userFunction(double[] params, double values) {

		double sigma = params[0];
		// Sigma is accepted only between 0 and twice initialSigma, which is 0 to 10 with the
		// default of 5. NaN marks other trials as unusable for the Minimizer.
		if (sigma < 0) return Double.NaN;
		if (sigma > 2*initialSigma) return Double.NaN;

		FloatProcessor kernelPSF = ConvolutionKernels.genGaussianERFKernel(sigma);
		FloatProcessor fpSRWithPSF = cv.convolve2D(fpSR, kernelPSF);

		int width = fpSRWithPSF.getWidth();
		int height = fpSRWithPSF.getHeight();

		float[] pixelsSR = (float[]) fpSRWithPSF.getPixels();
		float[] pixelsRaw = (float[]) fpRaw.getPixels();

		int radius = 3;
		// Both images are smoothed with a sigma 1.5 kernel whose pixels are passed through
		// normalizeIntegratedIntensity with target 1. The local statistics are then computed on
		// these smoothed arrays.
		FloatProcessor fpWeights = ConvolutionKernels.genGaussianERFKernel(1.5);
		ArrayMath.normalizeIntegratedIntensity((float[]) fpWeights.getPixels(), 1f);

		float[] pixelsRawWeighted = cv.convolve2DStack(pixelsRaw, width, height, fpWeights);
		float[] pixelsSRWeighted = cv.convolve2DStack(pixelsSR, width, height, fpWeights);

		// The SSIM statistic
		double L = maxArray(pixelsSRWeighted);
		double c1 = Math.pow(0.01*L, 2);
		double c2 = Math.pow(0.03*L, 2);

		double meanSSIM = 0d;
		double meanRaw = 0d, meanDegraded = 0d;
		double varRaw = 0d, varDegraded = 0d, coVar = 0d;

		// Go pixel by pixel
		for (int px = 0; px < width*height; px++){

			// Statistics for each pixel come from a window of radius 3, up to 7×7 pixels, clipped
			// at the image edges. Border pixels therefore use fewer samples: a corner pixel uses
			// 4×4 = 16.
			int x = px % width;
			int y = px / width;

			// get the local mean
			int counter = 0;
			meanRaw = 0d;
			meanDegraded = 0d;

			for (int j = Math.max(0,y-radius); j <= Math.min(height-1,y+radius); j++){
				for (int i = Math.max(0,x-radius); i <= Math.min(width-1,x+radius); i++){
					int pLocal = j*width+i;
					meanRaw += pixelsRawWeighted[pLocal];
					meanDegraded += pixelsSRWeighted[pLocal];
					counter++;
				}
			}
			meanRaw /= counter;
			meanDegraded /= counter;

			// get the local variance and covariance
			counter = 0;
			varRaw = 0d;
			varDegraded = 0d;
			coVar = 0d;

			for (int j = Math.max(0,y-radius); j <= Math.min(height-1,y+radius); j++){
				for (int i = Math.max(0,x-radius); i <= Math.min(width-1,x+radius); i++){
					int pLocal = j*width+i;
					varRaw += Math.pow( pixelsRawWeighted[pLocal] - meanRaw, 2);
					varDegraded += Math.pow(pixelsSRWeighted[pLocal] - meanDegraded, 2);
					coVar += (pixelsRawWeighted[pLocal] - meanRaw)*(pixelsSRWeighted[pLocal] - meanDegraded);
					counter++;
				}
			}
			varRaw /= counter;
			varDegraded /= counter;
			coVar /= counter;

			// local SSIM
			double SSIM = (2*meanRaw*meanDegraded+c1) * (2*coVar+c2) / ((meanRaw*meanRaw+meanDegraded*meanDegraded+c1)*(varRaw+varDegraded+c2));
			// Maps SSIM from [-1, 1] to [0, 1] before averaging over every pixel. Returning the
			// negative makes the best match the smallest value.
			SSIM = (SSIM+1)/2.0;

			meanSSIM += SSIM / (width*height);
		}

		return -meanSSIM;
	}

	/**
	 * Starting at -Float.MAX_VALUE lets an all-negative array still yield its true maximum. An
	 * empty array returns that start value.
	 */
	private double maxArray(float[] array){

		double currMax = -Float.MAX_VALUE;

		for (int i = 0; i < array.length; i++){
			currMax = Math.max(currMax, array[i]);
		}

		return currMax;

	}

	/**
	 * Also moves the upper limit, since userFunction rejects sigma above twice this value.
	 */
	public void setInitialSigma(double sigma){
		initialSigma = sigma;
	}

}
