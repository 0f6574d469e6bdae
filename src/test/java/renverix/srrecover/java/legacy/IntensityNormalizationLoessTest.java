package renverix.srrecover.java.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.FileDialog;
import java.awt.Window;

import org.junit.After;
import org.junit.Test;

import renverix.core.java.image.filtering.ConvolutionKernels;
import renverix.srrecover.java.TestImages;

public class IntensityNormalizationLoessTest {

	@After
	public void closeImages() {
		WindowManager.closeAllWindows();
	}

	/** Root mean squared difference between two images over their central half. */
	private static double rmsd(ImageProcessor a, ImageProcessor b) {
		double sum = 0;
		int n = 0;
		for (int y = a.getHeight() / 4; y < 3 * a.getHeight() / 4; y++) {
			for (int x = a.getWidth() / 4; x < 3 * a.getWidth() / 4; x++) {
				sum += Math.pow(a.getf(x, y) - b.getf(x, y), 2);
				n++;
			}
		}
		return Math.sqrt(sum / n);
	}

	@Test
	public void rebalancesEachReconstructionTowardsTheRawImage() {
		// The true image; the raw one is it blurred and downsampled twice, and each of the two
		// reconstructions of the one frame a non-linear function of it.
		FloatProcessor fpTrue = TestImages.spots(96, 96, 80, 1, 2);
		fpTrue.add(10);
		FloatProcessor fpRaw = TestImages.blur(fpTrue, 3);
		ImageStack imsSR = new ImageStack(96, 96);
		for (double gamma : new double[] { 0.5, 2 }) {
			FloatProcessor fpSR = (FloatProcessor) fpTrue.duplicate();
			fpSR.gamma(gamma);
			imsSR.addSlice(fpSR);
		}
		new ImagePlus("SR", imsSR).show();
		new ImagePlus("Raw", fpRaw.resize(48, 48, true)).show();
		new ImagePlus("PSF", ConvolutionKernels.genGaussianERFKernel(3)).show();

		TestImages.runPlugIn(IntensityNormalizationLoess_.class.getName(), "super-resolution=SR raw=Raw raw_0=PSF");

		ImagePlus impLinearized = WindowManager.getImage("SR - gamma rebalanced");
		ImagePlus impConvolved = WindowManager.getImage("SR - gamma rebalanced convolved");
		assertEquals(96, impLinearized.getWidth());
		assertEquals(2, impLinearized.getStackSize());
		assertEquals(2, impConvolved.getStackSize());
		assertEquals(2, WindowManager.getImage("Intensity plots").getStackSize());
		for (int r = 1; r <= 2; r++) {
			FloatProcessor fpSRConvolved = TestImages.blur((FloatProcessor) imsSR.getProcessor(r), 3);
			double before = rmsd(fpSRConvolved, fpRaw);
			double after = rmsd(impConvolved.getStack().getProcessor(r), fpRaw);
			assertTrue(after < before / 2);
		}
	}

	@Test
	public void fitsTheMiddleAndLastFramesToo() {
		// One reconstruction of three frames: the first frame is dim, so its intensities alone
		// cover little of the range of the later ones.
		ImageStack imsSR = new ImageStack(96, 96);
		ImageStack imsRaw = new ImageStack(48, 48);
		FloatProcessor fpRawLast = null;
		for (int t = 0; t < 3; t++) {
			FloatProcessor fpTrue = TestImages.spots(96, 96, 80, 1, t);
			fpTrue.multiply(t == 0 ? 0.2 : 1);
			fpTrue.add(10);
			fpRawLast = TestImages.blur(fpTrue, 3);
			imsRaw.addSlice(fpRawLast.resize(48, 48, true));
			fpTrue.sqr();
			imsSR.addSlice(fpTrue);
		}
		new ImagePlus("SR", imsSR).show();
		new ImagePlus("Raw", imsRaw).show();
		new ImagePlus("PSF", ConvolutionKernels.genGaussianERFKernel(3)).show();

		TestImages.runPlugIn(IntensityNormalizationLoess_.class.getName(), "super-resolution=SR raw=Raw raw_0=PSF");

		ImagePlus impConvolved = WindowManager.getImage("SR - gamma rebalanced convolved");
		assertTrue(rmsd(impConvolved.getStack().getProcessor(3), fpRawLast) < 0.3);
	}

	@Test
	public void cancellingAFilePromptStopsWithNothingShown() throws InterruptedException {
		// With no image open, the plugin asks for the files; the first prompt is closed unanswered.
		Thread canceller = new Thread(() -> {
			while (true) {
				for (Window window : Window.getWindows()) {
					if (window instanceof FileDialog && window.isShowing()) {
						window.dispose();
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		canceller.start();
		TestImages.runPlugIn(IntensityNormalizationLoess_.class.getName(), "");
		canceller.join();
		assertEquals(0, WindowManager.getImageCount());
	}
}
