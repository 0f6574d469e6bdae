/*
 * Flattens an ImageStack into one float array, slice after slice, with each slice's pixels
 * converted to float.
 */
package renverix.core.java.array;

import ij.ImageStack;

public class ImageStackToFromArray {

	/** Every slice's pixels as floats, slice after slice. */
	public static float[] ImageStackToFloatArray(ImageStack ims) {
		int sliceLength = ims.getWidth() * ims.getHeight();
		float[] pixels = new float[sliceLength * ims.getSize()];
		for (int s = 0; s < ims.getSize(); s++) {
			// Stack slices are numbered from 1, hence s + 1.
			float[] slice = (float[]) ims.getProcessor(s + 1).convertToFloat().getPixels();
			System.arraycopy(slice, 0, pixels, s * sliceLength, sliceLength);
		}
		return pixels;
	}
}
