package renverix.core.java.array;

public class ArrayMath {

	/** Scales the array in place so that its values sum to integratedIntensity. */
	public static void normalizeIntegratedIntensity(float[] array, float integratedIntensity) {
		double sum = 0;
		for (float v : array) sum += v;
		for (int i = 0; i < array.length; i++) {
			array[i] = (float) (array[i] * integratedIntensity / sum);
		}
	}
}
