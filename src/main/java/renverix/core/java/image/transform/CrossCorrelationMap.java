package renverix.core.java.image.transform;

import ij.IJ;
import ij.ImageStack;
import ij.process.FHT;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class CrossCorrelationMap {

	/** Whether ImageJ's progress bar follows the slices while the maps are computed. */
	public static boolean showProgress = true;

	/**
	 * One cross-correlation map of ref with each slice of ims, of ref's size, with zero
	 * displacement at (width/2, height/2). Normalized maps hold Pearson correlation values (-1 to
	 * 1). Whole images are used, whatever ROI a processor holds.
	 */
	public static ImageStack calculateCrossCorrelationMap(FloatProcessor ref, ImageStack ims, boolean normalized) {
		int width = ref.getWidth();
		int height = ref.getHeight();
		int size = 2;
		while (size < Math.max(width, height)) size *= 2;

		FHT fhtRef = transform(ref, size, normalized);
		ImageStack imsCCM = new ImageStack(width, height);
		for (int s = 1; s <= ims.getSize(); s++) {
			if (showProgress) IJ.showProgress(s - 1, ims.getSize());
			FHT fhtCCM = transform(ims.getProcessor(s), size, normalized).conjugateMultiply(fhtRef);
			fhtCCM.inverseTransform();
			fhtCCM.swapQuadrants();
			fhtCCM.setRoi(size / 2 - width / 2, size / 2 - height / 2, width, height);
			imsCCM.addSlice(fhtCCM.crop());
		}
		if (showProgress) IJ.showProgress(1.0);
		return imsCCM;
	}

	/**
	 * The image zero-padded into a size x size square and transformed; normalized, its mean is
	 * taken off and it is scaled to a sum of squares of 1, so that products are Pearson values.
	 */
	private static FHT transform(ImageProcessor ip, int size, boolean normalized) {
		int width = ip.getWidth();
		int height = ip.getHeight();
		int nPixels = width * height;
		double mean = 0, norm = 1;
		if (normalized) {
			for (int p = 0; p < nPixels; p++) mean += ip.getf(p) / (double) nPixels;
			norm = 0;
			for (int p = 0; p < nPixels; p++) norm += Math.pow(ip.getf(p) - mean, 2);
			norm = Math.sqrt(norm);
		}
		FloatProcessor fpPadded = new FloatProcessor(size, size);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				fpPadded.setf(x, y, (float) ((ip.getf(x, y) - mean) / norm));
			}
		}
		FHT fht = new FHT(fpPadded);
		fht.transform();
		return fht;
	}
}
