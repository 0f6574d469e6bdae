package renverix.core.java.image.drift;

import ij.ImageStack;
import ij.process.ImageProcessor;

public class EstimateShiftAndTilt {

	/**
	 * For each cross-correlation map (zero displacement at its centre) returns in row 0 the peak
	 * value and in rows 1 and 2 the x and y shift that ImageProcessor.translate needs to move the
	 * slice onto the reference. The peak is refined below a pixel by the centroid of the map within
	 * radius pixels of its maximum, weighted by the values above the minimum of that window.
	 */
	public static float[][] getShiftFromCrossCorrelationPeak(ImageStack ccm, int radius) {
		int width = ccm.getWidth();
		int height = ccm.getHeight();
		float[][] shifts = new float[3][ccm.getSize()];
		for (int s = 0; s < ccm.getSize(); s++) {
			ImageProcessor ip = ccm.getProcessor(s + 1);
			int peak = 0;
			for (int p = 1; p < width * height; p++) {
				if (ip.getf(p) > ip.getf(peak)) peak = p;
			}
			int x0 = Math.max(0, peak % width - radius), x1 = Math.min(width - 1, peak % width + radius);
			int y0 = Math.max(0, peak / width - radius), y1 = Math.min(height - 1, peak / width + radius);

			double min = Double.MAX_VALUE;
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) min = Math.min(min, ip.getf(x, y));
			}
			double sum = 0, sumX = 0, sumY = 0;
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					double weight = ip.getf(x, y) - min;
					sum += weight;
					sumX += weight * x;
					sumY += weight * y;
				}
			}
			shifts[0][s] = ip.getf(peak);
			shifts[1][s] = (float) (width / 2 - sumX / sum);
			shifts[2][s] = (float) (height / 2 - sumY / sum);
		}
		return shifts;
	}
}
