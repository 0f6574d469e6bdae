/*
 * Estimates a Gaussian PSF sigma by matching edges rather than intensities. Both the raw and
 * super-resolution images are reduced to a gradient image of 8× each pixel minus its eight
 * neighbours. The SR gradient is blurred with a trial kernel and compared with the raw gradient.
 * The constructor crops both images and stores the raw gradient once. calculate() runs ImageJ's
 * Minimizer over sigma, which calls userFunction for each trial, then stores the best sigma and
 * its kernel. The cost is a sum of local root-mean-square errors, so lower is better.
 */
package renverix.srrecover.java.minimizers;

import ij.measure.Minimizer;
import ij.measure.UserFunction;
import ij.process.FloatProcessor;

import java.awt.Rectangle;

import renverix.core.java.image.filtering.ConvolutionKernels;
import renverix.core.java.image.filtering.Convolve;

public class RawRSFMinimizerGradient implements UserFunction {

	private final FloatProcessor fpRawGradient;
	private final FloatProcessor fpSR;
	private static final Convolve cv = new Convolve();
	public FloatProcessor fpRawPSF;
	public double sigma;
	public double initialSigma = 5;

	public RawRSFMinimizerGradient(FloatProcessor fpRaw, FloatProcessor fpSR){

		//Crop the Raw image and RSF starting 25% from the upper-left corner
		int xStart = (int) (fpRaw.getWidth()*0.25);
		int yStart = (int) (fpRaw.getHeight()*0.25);
		int rWidth = (int) (fpRaw.getWidth()*0.75);
		int rHeight = (int) (fpRaw.getHeight()*0.75);
		fpRaw.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
		fpSR.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));

		// Crop the Raw image, and generate the gradient image
		FloatProcessor fpRawCropped = (FloatProcessor) fpRaw.crop();
		// the ROI is clipped to the image, so use the actual cropped size
		int croppedWidth = fpRawCropped.getWidth();
		int croppedHeight = fpRawCropped.getHeight();
		float[] gradientArray = generateGradientArray((float[])fpRawCropped.getPixels(), croppedWidth, croppedHeight);
		this.fpRawGradient = new FloatProcessor(croppedWidth, croppedHeight, gradientArray);

		//get Cropped version of RSF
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
		// Only negative sigma is rejected with NaN; there is no upper bound here.
		if (sigma < 0) return Double.NaN;

		// rawGradient is indexed with the SR crop's width and length, so both crops must have the
		// same size for pixel positions to line up.
		int width = fpSR.getWidth();
		int height = fpSR.getHeight();

		// Get the gradient of the RSF Image
		float[] gradientfpSRWithPSF = generateGradientArray((float[])fpSR.getPixels(), width, height);

		// Generate the kernel PSF
		FloatProcessor kernelPSF = ConvolutionKernels.genGaussianERFKernel(sigma);
		// Convolve RSF with PSF, via gradient
		gradientfpSRWithPSF = cv.convolve2DStack(gradientfpSRWithPSF, width, height, kernelPSF);

		// The gradient is taken before blurring. Both steps are linear, so away from the borders
		// this matches the gradient of the blurred image.
		float[] rawGradient = (float[]) fpRawGradient.getPixels();

		// Radius 1 gives 3×3 windows, shrinking to 2×2 at corners and 2×3 on edges. If a full
		// window differs by 1 and 3 at two pixels and 0 elsewhere, its RMSE is sqrt(10/9) ≈ 1.05.
		int radius = 1;
		double RMSE = 0d;
		int counter;
		double mse;

		for (int i = 0; i < gradientfpSRWithPSF.length; i++){
			int x = i % width;
			int y = i / width;
			counter = 0;
			mse = 0d;

			for (int k = Math.max(0,y-radius); k <= Math.min(height-1,y+radius); k++){
				for (int j = Math.max(0,x-radius); j <= Math.min(width-1,x+radius); j++){
					int pLocal = k*width+j;
					mse += Math.pow(gradientfpSRWithPSF[pLocal] - rawGradient[pLocal], 2);
					counter++;
				}
			}
			// Per-pixel RMSE values are summed, not averaged, so the cost grows with the crop
			// size. This is constant for one instance.
			RMSE += Math.sqrt(mse/counter);
		}

		return RMSE;
	}

	private double maxArray(float[] array){

		double currMax = -Float.MAX_VALUE;

		for (int i = 0; i < array.length; i++){
			currMax = Math.max(currMax, array[i]);
		}

		return currMax;

	}

	/**
	 * Changes only the Minimizer's start value; userFunction sets no upper limit from it.
	 */
	public void setInitialSigma(double sigma){
		initialSigma = sigma;
	}

	/**
	 * pixels must hold width×height values in row-major order. Flat regions give 0. A single pixel
	 * of 1 on a zero background gives 8 at that pixel and -1 at each of its eight neighbours.
	 */
	public float[] generateGradientArray(float[] pixels, int width, int height){
		float[] gradientArray = new float[pixels.length];
		for (int y = 1; y < height-1; y++){
			for (int x = 1; x < width-1; x++){
				double g = pixels[y*width+x]*8;
				g -= pixels[(y-1)*width+(x-1)];
				g -= pixels[y*width+(x-1)];
				g -= pixels[(y+1)*width+(x-1)];
				g -= pixels[(y-1)*width+(x+1)];
				g -= pixels[y*width+(x+1)];
				g -= pixels[(y+1)*width+(x+1)];
				g -= pixels[(y-1)*width+x];
				g -= pixels[(y+1)*width+x];
				gradientArray[y*width+x] = (float) g;
			}
		}

		// The array keeps the full image size, with a zero border
		return gradientArray;
	}

}
