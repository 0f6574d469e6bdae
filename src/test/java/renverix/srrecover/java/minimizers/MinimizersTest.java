/*
 * Checks the minimizers on synthetic data with known answers: the weights of a linear mix, the
 * sigma of a Gaussian found by a particle swarm, a blur sigma fitted two ways from a start of 2,
 * and the gain, offset and gamma of a linearization.
 */
package renverix.srrecover.java.minimizers;

import static org.junit.Assert.assertEquals;

import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.Random;

import org.junit.Test;

import renverix.core.java.image.filtering.ConvolutionKernels;
import renverix.srrecover.java.TestImages;

public class MinimizersTest {

	@Test
	public void fusionWeightsRecoverAKnownMix() {
		Random random = new Random(3);
		double[][] pixelsSRConvolved = new double[2][400];
		double[] pixelsWidefield = new double[400];
		for (int px = 0; px < 400; px++) {
			pixelsSRConvolved[0][px] = random.nextDouble();
			pixelsSRConvolved[1][px] = random.nextDouble();
			// The mix has weights 0.3 and 0.7 plus a constant 5; only the weights are checked.
			pixelsWidefield[px] = 0.3 * pixelsSRConvolved[0][px] + 0.7 * pixelsSRConvolved[1][px] + 5;
		}
		FusionMinimizer fusionMinimizer = new FusionMinimizer(pixelsSRConvolved, pixelsWidefield);
		fusionMinimizer.calculate();
		assertEquals(2, fusionMinimizer.weights.length);
		assertEquals(0.3, fusionMinimizer.weights[0], 0.02);
		assertEquals(0.7, fusionMinimizer.weights[1], 0.02);
	}

	@Test
	public void particleSwarmFindsTheSigmaOfAGaussian() {
		FloatProcessor fpRSF = new FloatProcessor(32, 32);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				// A Gaussian with peak 100 and sigma 3, centred at (16, 15).
				fpRSF.setf(x, y, (float) (100 * Math.exp(-((x - 16) * (x - 16) + (y - 15) * (y - 15)) / (2 * 3.0 * 3.0))));
			}
		}
		Gaussian2DPSOMinimizer minimizer = new Gaussian2DPSOMinimizer(fpRSF);
		minimizer.execute();
		// The swarm starts at random: 300 runs here gave 2.26 to 3.73.
		assertEquals(3, minimizer.returnSigma(), 1);
	}

	@Test
	public void ssimFitFindsTheSigmaOfAKnownBlur() {
		FloatProcessor fpSR = TestImages.spots(64, 64, 40, 0.5, 4);
		// The raw image is the SR blurred with sigma 2.5, which the fit must find starting from 2.
		RawPSFMinimizer minimizer = new RawPSFMinimizer(TestImages.blur(fpSR, 2.5), fpSR);
		minimizer.setInitialSigma(2);
		minimizer.calculate();
		assertEquals(2.5, minimizer.sigma, 0.2);
	}

	@Test
	public void gradientFitFindsTheSigmaOfAKnownBlur() {
		FloatProcessor fpSR = TestImages.spots(64, 64, 40, 0.5, 4);
		RawRSFMinimizerGradient minimizer = new RawRSFMinimizerGradient(TestImages.blur(fpSR, 2.5), fpSR);
		minimizer.setInitialSigma(2);
		minimizer.calculate();
		assertEquals(2.5, minimizer.sigma, 0.1);
	}

	@Test
	public void linearizationFitsGainOffsetAndGamma() {
		FloatProcessor fpSR = TestImages.spots(64, 64, 40, 1, 5);
		FloatProcessor fpRaw = (FloatProcessor) fpSR.duplicate();
		fpRaw.gamma(0.5);
		fpRaw.multiply(2);
		fpRaw.add(10);
		ImageStack imsRaw = new ImageStack(64, 64);
		// Before its blur the raw image is 2 * SR^0.5 + 10, and the unit-sum sigma 1 PSF leaves
		// the constant at 10, so the answers are gain 2, offset 10 and gamma 0.5.
		imsRaw.addSlice(TestImages.blur(fpRaw, 1));
		ImageStack imsSR = new ImageStack(64, 64);
		imsSR.addSlice(fpSR);
		// One frame with one reconstruction, so r 0 picks the only SR slice.
		SRLinearizationMinimizer minimizer = new SRLinearizationMinimizer(imsRaw, imsSR, ConvolutionKernels.genGaussianERFKernel(1), 0);
		minimizer.calculate();
		assertEquals(2, minimizer.gain, 0.1);
		assertEquals(10, minimizer.offset, 0.1);
		assertEquals(0.5, minimizer.gamma, 0.02);
	}
}
