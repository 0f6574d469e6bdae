/*
 * Finds non-negative weights summing to one that blend several convolved super-resolution windows
 * so the blend best matches a widefield window. calculate() hands this object to ImageJ's
 * Minimizer, which repeatedly calls userFunction with trial weights. The result is left in the
 * public weights field, so calculate() must run before weights is read. The pixel arrays are only
 * read. Every row and the widefield array must be at least as long as the first row.
 */
package renverix.srrecover.java.minimizers;

import ij.measure.Minimizer;
import ij.measure.UserFunction;

import java.util.Arrays;

public class FusionMinimizer implements UserFunction {

    /**
     * Filled by calculate() with one weight per reconstruction, in input order.
     */
    public double[] weights;
    int nReconstructions;
    int nPixelsWindow;
	private final double[][] pixelsSRConvolved;
    private final double[] pixelsWidefield;

	public FusionMinimizer(double[][] pixelsSRConvolved, double[] pixelsWidefield) {
        this.pixelsSRConvolved = pixelsSRConvolved;
        this.pixelsWidefield = pixelsWidefield;
        nReconstructions = pixelsSRConvolved.length;
        nPixelsWindow = pixelsSRConvolved[0].length;
    }

    public void calculate(){

        // Initial parameters even for every reconstruction
        double[] initialParameters = new double[nReconstructions];
        double[] initialParametersVariation =  new double[nReconstructions];
        double[] resolution =  new double[nReconstructions];

        for(int i = 0; i < nReconstructions; i++){
            // Each weight starts equal with a step of 0.1. For example, with 4 reconstructions
            // every weight starts at 0.25.
            initialParameters[i] = 1d/nReconstructions;
            initialParametersVariation[i] = 0.1;
            resolution[i] = 0.01;
        }

        // Start minimization
        Minimizer min = new Minimizer();
        min.setFunction(this,nReconstructions);
        min.setMaxIterations(1000);
        min.setParamResolutions(resolution);
        min.setStatusAndEsc("Fusing images", true);
        min.minimize(initialParameters, initialParametersVariation);
        // getParams() holds the function value after the weights
        weights = Arrays.copyOf(min.getParams(), nReconstructions);

    }

	@Override
	public double userFunction(double[] params, double values) {

        // Any negative weight rejects the trial with NaN. Otherwise the weights are rescaled in
        // place to sum to one, so only their relative sizes matter: (2, 1, 1) becomes (0.5, 0.25,
        // 0.25).
        double paramsSum = 0d;
        for(int r = 0; r < nReconstructions; r++) {
            if (params[r] < 0) return Double.NaN;
            paramsSum += params[r];
        }
        for(int r = 0; r < nReconstructions; r++) {
            params[r] /= paramsSum;
        }

        double[] fusedPixels = new double[nPixelsWindow];
        for(int r = 0; r < nReconstructions; r++){
            for(int px = 0; px < nPixelsWindow; px++){
                fusedPixels[px] += pixelsSRConvolved[r][px]*params[r];
            }
        }

        double meanFusedSRConvolved = 0d;
        double meanWidefield = 0d;

        // Both means are subtracted before comparing, so a constant intensity offset between the
        // fused and widefield windows adds nothing to the cost.
        for(int px = 0; px < nPixelsWindow; px++) {
            meanFusedSRConvolved += fusedPixels[px] / nPixelsWindow;
            meanWidefield += pixelsWidefield[px] / nPixelsWindow;
        }

        double mse = 0d;
        for(int px = 0; px < nPixelsWindow; px++) {
            mse += Math.pow((fusedPixels[px] - meanFusedSRConvolved) -  (pixelsWidefield[px] - meanWidefield), 2d);
        }

        mse /= nPixelsWindow;

        return mse;

	}


}
