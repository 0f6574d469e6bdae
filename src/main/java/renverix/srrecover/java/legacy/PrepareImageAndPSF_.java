/*
 * Aligns a stack of super-resolution reconstructions to a raw average image and fits one PSF per
 * reconstruction, as an ImageJ dialog plugin. The dialog picks two open images, a starting sigma
 * and an iteration count. execute upsamples the first raw slice to the SR size and seeds every
 * reconstruction with the same Gaussian kernel. It then repeats translateSR, scaleSR and
 * estimatePSFs in that order. The width, height and nReconstructions fields are set in execute and
 * read by all three helpers, so the helpers only work after execute has set them.
 */
package renverix.srrecover.java.legacy;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import renverix.core.java.gui._BaseDialog_;
import renverix.core.java.image.drift.EstimateShiftAndTilt;
import renverix.core.java.image.filtering.ConvolutionKernels;
import renverix.core.java.image.filtering.Convolve;
import renverix.core.java.image.transform.CrossCorrelationMap;
import renverix.srrecover.java.minimizers.RawRSFMinimizerGradient;
import renverix.srrecover.java.minimizers.SRLinearizationMinimizer;

public class PrepareImageAndPSF_ extends _BaseDialog_ {

	private String titleSRImage;
	private String titleRawImage;
	private double sigma;
	private int iterations;
	private int nReconstructions, width, height;

	Convolve cv = new Convolve();
	Random rand = new Random();

	@Override
	public boolean beforeSetupDialog(String arg) {
		autoOpenImp = false;
		useSettingsObserver = true;
		return true;
	}

	@Override
	public void setupDialog() {
		gd = new NonBlockingGenericDialog("Estimate PSFs and prepare image...");
		String[] imageTitles = WindowManager.getImageTitles();
		// Falls back to the first open image title when no earlier choice exists, so at least one
		// image must be open.
		gd.addChoice("Super-Resolution images", imageTitles, titleSRImage == null ? imageTitles[0] : titleSRImage);	
		gd.addChoice("Raw average image", imageTitles, titleRawImage == null ? imageTitles[0] : titleRawImage);
		gd.addNumericField("Initial guess for sigma (in SR pixels)", getPrefs("sigma", 6.75), 2);
		gd.addNumericField("Number of iterations", getPrefs("iterations", 5), 0);
	}

	@Override
	public boolean loadSettings() {
		// The getNext calls must follow the order in which setupDialog added the fields.
		titleSRImage = gd.getNextChoice();
		titleRawImage = gd.getNextChoice();
		sigma = gd.getNextNumber();
		iterations = (int) gd.getNextNumber();

		setPrefs("sigma", sigma);
		setPrefs("iterations", iterations);
		return true;
	}

	@Override
	public void execute() throws InterruptedException, IOException {
		// *** OPEN SR AND RAW STACKS ***
		ImagePlus impSR = WindowManager.getImage(titleSRImage);
		ImagePlus impRaw = WindowManager.getImage(titleRawImage);

		// Only the SR stack is duplicated; translateSR later moves its processors in place.
		ImageStack imsSR = impSR.getImageStack().duplicate().convertToFloat(); 
		ImageStack imsRaw = impRaw.getImageStack().convertToFloat();

		nReconstructions = imsSR.getSize();
		width = imsSR.getWidth();
		height = imsSR.getHeight();


		// *** SCALE RAW AND PSF ***
		int magnification = imsSR.getWidth()/imsRaw.getWidth();

		FloatProcessor fpRaw = imsRaw.getProcessor(1).convertToFloatProcessor();
		// Seeded with the dialog sigma; estimatePSFs overwrites each entry so the next iteration
		// starts from the last fit.
		double[] previousSigma = new double[nReconstructions];
		for(int r = 1; r <= nReconstructions; r++) {
			previousSigma[r-1] = sigma;
		}

		fpRaw.setInterpolationMethod(ImageProcessor.BICUBIC);
		// fpRaw is replaced by the bicubic upsampled copy, so translateSR and estimatePSFs both
		// compare against raw data at SR size.
		fpRaw = (FloatProcessor) fpRaw.resize(width,height);
		ImageStack imsRawResized = new ImageStack(width,height);
		imsRawResized.addSlice(fpRaw);

		FloatProcessor fpInitialPSF = ConvolutionKernels.genGaussianERFKernel(sigma);
		ImageStack imsPSF = new ImageStack(fpInitialPSF.getWidth(), fpInitialPSF.getHeight(), nReconstructions);
		for(int r = 1; r <= nReconstructions; r++) {
			// The same kernel processor object fills every slice until the first PSF estimate
			// replaces the stack.
			imsPSF.setProcessor(fpInitialPSF, r);
		}

		ImageStack imsSRScaled = imsSR;

		// *** ITERATOR ***
		for(int i = 0; i < iterations; i++) {
			log.msg("*** Iteration " + i + " ***");
			ImageStack imsSRTranslated = translateSR(imsSRScaled, fpRaw, imsPSF);
			imsSRScaled = scaleSR(imsSRTranslated, imsRawResized, imsPSF);
			imsPSF = estimatePSFs(imsSRScaled, fpRaw, previousSigma, magnification);
		}

		// Blurs each final SR image with its own fitted PSF to give an image comparable to the raw
		// one.
		ImageStack imsConvolvedSR = new ImageStack(width, height, nReconstructions);
		for(int r = 1; r <= nReconstructions; r++) {
			FloatProcessor fpSR = (FloatProcessor) imsSRScaled.getProcessor(r);
			FloatProcessor fpPSF = (FloatProcessor) imsPSF.getProcessor(r);
			imsConvolvedSR.setProcessor(cv.convolve2D(fpSR,fpPSF),r);
		}

		new ImagePlus("Convolved SR stack", imsConvolvedSR).show();
		new ImagePlus("Translated and scaled SR stack", imsSRScaled).show();
		new ImagePlus("Estimated PSFs", imsPSF).show();
	}

	public ImageStack translateSR(ImageStack imsSR, FloatProcessor fpRaw, ImageStack imsPSF) {

		// Each SR image is blurred with its PSF before correlation, so the peak compares like with
		// like against the raw image.
		ImageStack imsSRConvolved = new ImageStack(width, height, nReconstructions);
		for(int r = 1; r <= nReconstructions; r++) {
			FloatProcessor fpSR = (FloatProcessor) imsSR.getProcessor(r);
			FloatProcessor fpPSF = (FloatProcessor) imsPSF.getProcessor(r);
			FloatProcessor fpSRConvolved = cv.convolve2D(fpSR, fpPSF);
			imsSRConvolved.setProcessor(fpSRConvolved, r);
		}

		// *** CROSSCORRELATE THE CONVOLVED SR IMAGES WITH THE RAW IMAGE ***
		ImageStack imsCCM = CrossCorrelationMap.calculateCrossCorrelationMap(fpRaw, imsSRConvolved, true);
		// Set after the call, so it only silences progress for later iterations.
		CrossCorrelationMap.showProgress = false;

		// *** SHIFT ALL SR IMAGES TO MAXIMIZE THE CCM ***
		log.status("calculating cross-correlation peaks...");
		float[][] drift = EstimateShiftAndTilt.getShiftFromCrossCorrelationPeak(imsCCM, 2);
		// Rows 1 and 2 hold the per-reconstruction X and Y shifts, indexed by r below.
		float[] driftX = drift[1];
		float[] driftY = drift[2];

		ImageStack imsSRTranslated = new ImageStack(width, height, nReconstructions);
		for (int r = 0; r < nReconstructions; r++) {
			ImageProcessor ip = imsSR.getProcessor(r+1);
			ip.setInterpolationMethod(ImageProcessor.BICUBIC);

			// Shifts the input processor itself with bicubic interpolation and reuses that object
			// in the output stack.
			ip.translate(driftX[r], driftY[r]);
			imsSRTranslated.setProcessor(ip, r+1);
		}

		return imsSRTranslated;
	}

	public ImageStack scaleSR(ImageStack imsSR, ImageStack imsRaw, ImageStack imsPSF) {
		ImageStack imsSRScaled = new ImageStack(width, height, nReconstructions);

		// *** MATCH IMAGES TO SR ***
		for (int r = 0; r < nReconstructions; r++) {

			// *** ESTIMATE AND NORMALIZE RECONSTRUCTION ***

			FloatProcessor fpPSF = (FloatProcessor) imsPSF.getProcessor(r+1);
			FloatProcessor fpSR = (FloatProcessor) imsSR.getProcessor(r+1);
			ImageStack imsSRSingle = new ImageStack(width, height);
			imsSRSingle.addSlice(fpSR);

			// Fits a gain and an offset that map this SR image, through its PSF, onto the raw
			// image.
			SRLinearizationMinimizer srLinearizationMinimizer = new SRLinearizationMinimizer(imsRaw, imsSRSingle, fpPSF, 0);
			srLinearizationMinimizer.setMaxIterations(1000);
			srLinearizationMinimizer.useGamma = false;
			srLinearizationMinimizer.calculate();

			log.msg("Reconstruction "+(r+1)+": Normalizing with equation linSR(i) = " +srLinearizationMinimizer.gain + " * SR(i) + " + srLinearizationMinimizer.offset);

			FloatProcessor fp = imsSR.getProcessor(r+1).convertToFloatProcessor();
			for(int p = 0; p < fp.getPixelCount(); p++) {
				float v = fp.getf(p);
				// Applies gain·v^gamma + offset with the fitted values; for example, gain 2, gamma
				// 1, offset 5 turns 10 into 25.
				v = (float) ((srLinearizationMinimizer.gain * Math.pow(v, srLinearizationMinimizer.gamma)) + srLinearizationMinimizer.offset);
				fp.setf(p, v);
			}
			imsSRScaled.setProcessor(fp, r+1);

		}
		return imsSRScaled;
	}

	public ImageStack estimatePSFs(ImageStack imsSR, FloatProcessor fpRaw, double[] previousSigma, int mag) {
		// Fitted PSFs can differ in size as their sigmas differ, so the stack is sized to the
		// widest one.
		int maxWidth = 0;

		ArrayList<FloatProcessor> psfs = new ArrayList<FloatProcessor>();

		for(int r = 1; r <= nReconstructions; r++) {
			FloatProcessor fpSR = imsSR.getProcessor(r).convertToFloatProcessor();
			log.status("Estimating PSF...");
			RawRSFMinimizerGradient rawRSFMinimizerGradient = new RawRSFMinimizerGradient(fpRaw,fpSR);
			rawRSFMinimizerGradient.setInitialSigma(previousSigma[r-1]);
			FloatProcessor fpPSF = rawRSFMinimizerGradient.calculate();
			log.msg("Reconstruction "+r+" PSF-sigma="+rawRSFMinimizerGradient.sigma+" ("+(rawRSFMinimizerGradient.sigma/mag)+" demagnified)");

			maxWidth = Math.max(fpPSF.getWidth(), maxWidth);
			psfs.add(fpPSF);
			// Stores the fitted sigma as the starting guess for this reconstruction's next fit.
			previousSigma[r-1] = rawRSFMinimizerGradient.sigma;
		}

		// Every slice is maxWidth by maxWidth, since only the width is compared.
		ImageStack imsPSF = new ImageStack(maxWidth, maxWidth, nReconstructions);

		int imsPSFCentre = maxWidth/2;

		for(int r = 1; r <= nReconstructions; r++) {
			FloatProcessor fpPSF = psfs.get(r-1);
			int widthPSF = fpPSF.getWidth();
			if(widthPSF == maxWidth) {
				imsPSF.setProcessor(fpPSF, r);
			} else {
				int centrePSF = widthPSF/2;
				FloatProcessor fpInsert = new FloatProcessor(maxWidth, maxWidth);
				// Centres smaller kernels with zero padding; for maxWidth 21 and widthPSF 15, the
				// centres are 10 and 7, so the kernel starts at offset 3.
				fpInsert.insert(fpPSF, imsPSFCentre-centrePSF, imsPSFCentre-centrePSF);
				imsPSF.setProcessor(fpInsert, r);
			}
		}
		return imsPSF;
	}

}
