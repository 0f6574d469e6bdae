/*
 * Maps super-resolved (SR) pixel intensities onto raw-image intensities and applies that mapping
 * to every SR slice. The dialog hooks run first: beforeSetupDialog may open three images,
 * setupDialog offers them as choices, and loadSettings reads the picks back in the same order. For
 * each reconstruction, execute calls getLoessSmoothedValues. That method pairs PSF-convolved SR
 * pixels with raw pixels, fits straight lines to the lowest quarter and the top tenth, and returns
 * a LOESS spline. It also appends its fits to the shared per-reconstruction lists, which execute
 * and getPlot then read by reconstruction index.
 */
package renverix.srrecover.java.legacy;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.gui.Plot;
import ij.measure.CurveFitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;

import renverix.core.java.array.ImageStackToFromArray;
import renverix.core.java.gui._BaseDialog_;
import renverix.core.java.image.filtering.Convolve;
import renverix.core.java.imagej.FilesAndFoldersTools;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

/**
 * Linearizes super-resolution intensities against the raw data using a LOESS fit,
 * with straight-line fits outside the fitted intensity range.
 */
public class IntensityNormalizationLoess_ extends _BaseDialog_ {

    /**
     * Shared by execute and getLoessSmoothedValues for every PSF convolution.
     */
    Convolve cv = new Convolve();

    // persistent variables
    private String titleSRImage;
    private String titleRawImage;
    private String titleRawPSFImage;

    /**
     * Each of these lists gains one entry per getLoessSmoothedValues call, so entry r matches
     * reconstruction r only because execute calls it once per reconstruction in ascending order.
     * This list holds the lowest and highest jittered convolved SR values; execute uses the spline
     * only inside that range.
     */
    private ArrayList<double[]> interpolationIntervals = new ArrayList<>();
    private ArrayList<double[]> sortedSRConvolvedArrays = new ArrayList<>();
    private ArrayList<double[]> sortedRawArrays = new ArrayList<>();
    private ArrayList<double[]> loessCurves = new ArrayList<>();
    /**
     * Index [0] holds the sample SR values and [1] the fitted raw values, used only for plotting.
     */
    private ArrayList<double[][]> top10ValsAndFit = new ArrayList<>();
    private ArrayList<double[][]> bottom25ValsAndFit = new ArrayList<>();
    /**
     * Straight-line parameters from CurveFitter, where y = a + b*x, so [0] is the intercept and
     * [1] the slope, as execute reads them.
     */
    private ArrayList<double[]> fitParametersTop10 = new ArrayList<>();
    private ArrayList<double[]> fitParametersBottom25 = new ArrayList<>();

    @Override
    public boolean beforeSetupDialog(String arg) {
        autoOpenImp = false;
        useSettingsObserver = false;

        // With fewer than two open images the user picks three files instead, and each title
        // preseeds its dialog choice; cancelling any picker returns false and stops before the
        // dialog.
        int nImages = WindowManager.getImageCount();
        if (nImages < 2) {
                // open image
            String path = FilesAndFoldersTools.getOpenPath("Select Super-Resolved reference image", null);
            if ( path == null) return false;
            ImagePlus imp = IJ.openImage(path);
            imp.show();
            titleSRImage = imp.getTitle();

            path = FilesAndFoldersTools.getOpenPath("Select Non-Super-Resolved reference image", null);
            if ( path == null) return false;
            imp = IJ.openImage(path);
            imp.show();
            titleRawImage = imp.getTitle();

            path = FilesAndFoldersTools.getOpenPath("Select Point Spread Function image", null);
            if ( path == null) return false;
            imp = IJ.openImage(path);
            imp.show();
            titleRawPSFImage = imp.getTitle();

        }
        return true;
    }

    @Override
    public void setupDialog() {
        gd = new NonBlockingGenericDialog("Perform SR intensity linearization...");

        String[] imageTitles = WindowManager.getImageTitles();
        // Each choice defaults to the stored title if there is one, otherwise to the first open
        // image.
        gd.addChoice("Super-resolution reconstructions", imageTitles,  (titleSRImage==null) ? imageTitles[0] : titleSRImage);
        gd.addChoice("Raw image", imageTitles,  (titleRawImage==null) ? imageTitles[0] : titleRawImage);
        gd.addChoice("Raw PSF image (magnified)", imageTitles, (titleRawPSFImage==null) ? imageTitles[0] : titleRawPSFImage);

    }

    @Override
    public boolean loadSettings() {
        // Choices must be read in the same order setupDialog added them.
        titleSRImage = gd.getNextChoice();
        titleRawImage = gd.getNextChoice();
        titleRawPSFImage = gd.getNextChoice();

        savePrefs();
        return true;
    }

    @Override
    public void execute() throws InterruptedException, IOException {

        // original raw data
        final ImagePlus impRawOriginal = WindowManager.getImage(titleRawImage);
        final int numFrames = impRawOriginal.getStackSize();

        // original SR data
        final ImagePlus impSROriginal = WindowManager.getImage(titleSRImage);
        // Checked only when assertions are enabled; otherwise a mismatch just truncates
        // nReconstructions below.
        assert ((impSROriginal.getStackSize() % numFrames) == 0);
        impSROriginal.deleteRoi();

        //original PSF
        final ImagePlus impPSFOriginal = WindowManager.getImage(titleRawPSFImage).duplicate();

        // magnified psf
        FloatProcessor fpPSF = impPSFOriginal.getProcessor().convertToFloatProcessor();

        // convert image stacks from original images to float
        ImageStack imsRaw = impRawOriginal.getImageStack().convertToFloat();
        ImageStack imsSR = impSROriginal.getImageStack().convertToFloat();

        // SR dimensions and number of reconstructions per raw frame
        final int width = imsSR.getWidth();
        final int height = imsSR.getHeight();
        final int nSlicesSR = imsSR.getSize();
        // Integer division: for example, 30 raw frames and 90 SR slices give 3 reconstructions per
        // frame.
        final int nReconstructions = imsSR.getSize() / numFrames;

        // imageStack with raw resized
        ImageStack imsRawResized = new ImageStack(width, height, nSlicesSR);
        // SR slices are grouped by frame, with slice n = r + t*nReconstructions + 1; with 3
        // reconstructions, frame 1 reconstruction 2 is slice 6.
        for (int t=0; t<numFrames; t++) {
            FloatProcessor fpRawResized = (FloatProcessor) imsRaw.getProcessor(t+1);
            fpRawResized.setInterpolationMethod(ImageProcessor.BICUBIC);
            // Bicubic resize to the SR size so each raw pixel pairs one to one with an SR pixel.
            fpRawResized = (FloatProcessor) fpRawResized.resize(width, height);
            for (int r=0; r<nReconstructions; r++) {
                int n = r + t * nReconstructions + 1;
                // The same resized frame fills every reconstruction slot of its frame.
                imsRawResized.setProcessor(fpRawResized, n);
            }
        }

        // stack to hold all plots
        ImageStack imsPlots = new ImageStack();

        // get gamma corrected images
        ImageStack imsSRLinearized = new ImageStack(width, height, nSlicesSR);
        ImageStack imsSRLinearizedConvolved = new ImageStack(width, height, nSlicesSR);

        for (int r=0; r<nReconstructions; r++) {
            // replicates the ImageStack so that we can convolve without messing up pixel values
            ImageStack imsRawResizedRep= new ImageStack(width, height, numFrames);
            ImageStack imsSRTranslatedRep= new ImageStack(width, height, numFrames);
            for (int t=0; t<numFrames; t++) {
                int n = r + t*nReconstructions;
                imsRawResizedRep.setProcessor(imsRawResized.getProcessor(n+1).duplicate(), t+1);
                imsSRTranslatedRep.setProcessor(imsSR.getProcessor(n+1).duplicate(), t+1);
            }

            log.status("Linearizing intensity in SR: Reconstruction " + (r+1));

            // Besides the spline, this call appends the interval, line fits and curves that the
            // loop below and getPlot read with index r.
            PolynomialSplineFunction poly = getLoessSmoothedValues(imsRawResizedRep, imsSRTranslatedRep, fpPSF);


            for (int t=0; t<numFrames; t++) {
                int n = r + t * nReconstructions;

                float[] pixelsCorrected = new float[width*height];
                float[] pixelsSR = (float[]) imsSR.getPixels(n+1);
                FloatProcessor fpCorrected = new FloatProcessor(width, height);

                for (int i=0; i<(width*height); i++) {
                    double val = pixelsSR[i];
                    // Below the interval the bottom line is used, above it the top line, otherwise
                    // the spline, which only accepts values within its knot range. For example,
                    // with interval [10, 500] a pixel of 5 becomes intercept + 5*slope from the
                    // bottom fit.
                    if (val < interpolationIntervals.get(r)[0]) {
                        double intercept = fitParametersBottom25.get(r)[0];
                        double gradient = fitParametersBottom25.get(r)[1];
                        pixelsCorrected[i] = (float) (val*gradient + intercept);
                    } else if (val > interpolationIntervals.get(r)[1]) {
                        double intercept = fitParametersTop10.get(r)[0];
                        double gradient = fitParametersTop10.get(r)[1];
                        pixelsCorrected[i] = (float) (val*gradient + intercept);
                    } else {
                        pixelsCorrected[i] = (float) poly.value(val);
                    }
                }
                fpCorrected.setPixels(pixelsCorrected);
                // The convolved copy brings the corrected image back to raw resolution for
                // comparison.
                FloatProcessor fpCorrectedConvolved = cv.convolve2D(fpCorrected, fpPSF);
                imsSRLinearized.setProcessor(fpCorrected, n+1);
                imsSRLinearizedConvolved.setProcessor(fpCorrectedConvolved, n+1);
            }

            // plot the LOESS curve and the straight-line fits
            ImageProcessor ip = getPlot(r);
            // The plot stack takes its size from the first plot, since plot dimensions are known
            // only once one is drawn.
            if (r==0)
                imsPlots = new ImageStack(ip.getWidth(), ip.getHeight());
            imsPlots.addSlice(ip);
        }

        // show
        new ImagePlus("SR - gamma rebalanced", imsSRLinearized).show();
        new ImagePlus("SR - gamma rebalanced convolved", imsSRLinearizedConvolved).show();
        new ImagePlus("Intensity plots", imsPlots).show();
    }


    /**
     * The pixel pairs come from the central region, half the width and half the height. With width
     * 101, xStart is 25 and rWidth is 50. The first, middle and last SR slices are convolved with
     * the PSF before cropping so that they are compared at the raw image's resolution.
     */
    public PolynomialSplineFunction getLoessSmoothedValues(ImageStack imsRaw, ImageStack imsSR, FloatProcessor fpPSF) {
        // The raw and SR stacks passed in share dimensions, so one rectangle serves both.
        int xStart = (int) (imsRaw.getWidth() * 0.25);
        int yStart = (int) (imsRaw.getHeight() * 0.25);
        int rWidth = (int) (imsRaw.getWidth() * 0.5);
        int rHeight = (int) (imsRaw.getHeight() * 0.5);
        ImageStack imsRawCropped = new ImageStack(rWidth, rHeight);
        ImageStack imsSRCropped = new ImageStack(rWidth, rHeight);
        // The first frame is always sampled; the middle one is added only with more than two
        // frames and the last only with more than one. So 5 frames give slices 1, 3 and 5, 2
        // frames give 1 and 2, and 1 frame gives slice 1 only.
        FloatProcessor fpRaw = (FloatProcessor) imsRaw.getProcessor(1);
        FloatProcessor fpSR = cv.convolve2D((FloatProcessor) imsSR.getProcessor(1), fpPSF);
        fpRaw.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
        fpSR.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
        imsRawCropped.addSlice(fpRaw.crop());
        imsSRCropped.addSlice(fpSR.crop());

        if (imsRaw.getSize()>2) {
            fpRaw = (FloatProcessor) imsRaw.getProcessor((imsRaw.getSize() / 2) + 1);
            fpSR = cv.convolve2D((FloatProcessor) imsSR.getProcessor((imsRaw.getSize() / 2) + 1), fpPSF);
            fpRaw.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
            fpSR.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
            imsRawCropped.addSlice(fpRaw.crop());
            imsSRCropped.addSlice(fpSR.crop());
        }

        if (imsRaw.getSize()>1) {
            fpRaw = (FloatProcessor) imsRaw.getProcessor(imsRaw.getSize());
            fpSR = cv.convolve2D((FloatProcessor) imsSR.getProcessor(imsRaw.getSize()), fpPSF);
            fpRaw.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
            fpSR.setRoi(new Rectangle(xStart, yStart, rWidth, rHeight));
            imsRawCropped.addSlice(fpRaw.crop());
            imsSRCropped.addSlice(fpSR.crop());
        }

        // Both stacks flatten in the same order, so index i in each array refers to the same pixel
        // position.
        float[] pixelsRaw = ImageStackToFromArray.ImageStackToFloatArray(imsRawCropped);
        float[] pixelsSR = ImageStackToFromArray.ImageStackToFloatArray(imsSRCropped);

        // sort arrays
        for (int j = 0; j < (pixelsSR.length - 1); j++) {
            // Selection sort by SR value that swaps the raw partner alongside, keeping pairs
            // aligned; its cost grows with the square of the pixel count.
            int iMin = j;
            for (int i = j+1; i<pixelsSR.length; i++) {
                if (pixelsSR[i] < pixelsSR[iMin])
                    iMin = i;
            }
            if (iMin!=j) {
                float srValJ = pixelsSR[j];
                float srValMin = pixelsSR[iMin];
                float rawValJ = pixelsRaw[j];
                float rawValMin = pixelsRaw[iMin];

                pixelsSR[j] = srValMin;
                pixelsSR[iMin] = srValJ;
                pixelsRaw[j] = rawValMin;
                pixelsRaw[iMin] = rawValJ;

            }
        }


        // Example with 7500 pixels (50x50 over three slices): the top count is 750, the bottom
        // count 1875 and topStart 6749, so the top window spans indices 6749 to 7498.
        int lengthArraysTop = (int) Math.round(pixelsSR.length * 0.1);
        int lengthArraysBottom = (int) Math.round(pixelsSR.length * 0.25);
        int topStart = pixelsSR.length - lengthArraysTop - 1;

        double[] xTop10 = new double[lengthArraysTop];
        double[] yTop10 = new double[lengthArraysTop];
        double[] xBottom25 = new double[lengthArraysBottom];
        double[] yBottom25 = new double[lengthArraysBottom];

        for (int i=0; i<lengthArraysTop; i++) {
            xTop10[i] = pixelsSR[i+topStart];
            yTop10[i] = pixelsRaw[i+topStart];
        }
        for (int i=0; i<lengthArraysBottom; i++) {
            xBottom25[i] = pixelsSR[i];
            yBottom25[i] = pixelsRaw[i];
        }

        // Each fit is over the sorted pairs at the low and high ends of the SR range, raw value as
        // a function of convolved SR value.
        CurveFitter cfBottom25 = new CurveFitter(xBottom25, yBottom25);
        CurveFitter cfTop10 = new CurveFitter(xTop10, yTop10);
        cfBottom25.doFit(CurveFitter.STRAIGHT_LINE);
        cfTop10.doFit(CurveFitter.STRAIGHT_LINE);

        double[][] topVals = new double[2][lengthArraysTop];
        double[][] bottomVals = new double[2][lengthArraysBottom];

        // Fitted values at each sample abscissa are kept so getPlot can draw the lines without
        // refitting.
        for (int i=0; i<lengthArraysTop; i++) {
            topVals[0][i] = xTop10[i];
            topVals[1][i] = cfTop10.f(xTop10[i]);
        }
        for (int i=0; i<lengthArraysBottom; i++) {
            bottomVals[0][i] = xBottom25[i];
            bottomVals[1][i] = cfBottom25.f(xBottom25[i]);
        }
        top10ValsAndFit.add(topVals);
        bottom25ValsAndFit.add(bottomVals);
        fitParametersBottom25.add(cfBottom25.getParams());
        fitParametersTop10.add(cfTop10.getParams());



        // offset runs of equal values so the abscissa becomes strictly increasing
        int startIndex = 0;
        // The offset uses the absolute index, not the position within the run. Sorted [2, 2, 3, 7]
        // becomes [2, 2.0001, 3.0002, 7]: the outer loop stops before the last index, so 7 is
        // unchanged.
        while (startIndex < pixelsSR.length-1) {
            float currentVal = pixelsSR[startIndex];
            int endIndex = startIndex + 1;
            while (endIndex < pixelsSR.length && pixelsSR[endIndex] == currentVal) {
                endIndex++;
            }
            for (int i=startIndex; i<Math.min(endIndex, pixelsSR.length); i++) {
                pixelsSR[i] += (i*0.0001);
            }
            startIndex = endIndex;
        }


        // Re-sorts after the offsets, again carrying raw values along so pairs stay aligned.
        for (int j = 0; j < (pixelsSR.length - 1); j++) {
            int iMin = j;
            for (int i = j+1; i<pixelsSR.length; i++) {
                if (pixelsSR[i] < pixelsSR[iMin])
                    iMin = i;
            }
            if (iMin!=j) {
                float srValJ = pixelsSR[j];
                float srValMin = pixelsSR[iMin];
                float rawValJ = pixelsRaw[j];
                float rawValMin = pixelsRaw[iMin];

                pixelsSR[j] = srValMin;
                pixelsSR[iMin] = srValJ;
                pixelsRaw[j] = rawValMin;
                pixelsRaw[iMin] = rawValJ;

            }
        }

        // Copies to double arrays because the commons-math interpolator takes double[].
        double[] pixelsRawSortedBySR = new double[pixelsRaw.length];
        double[] pixelsSRSorted = new double[pixelsSR.length];
        for (int i=0; i<pixelsSR.length; i++) {
            pixelsRawSortedBySR[i] = pixelsRaw[i];
            pixelsSRSorted[i] = pixelsSR[i];
        }


        // Taken after the offsets, so the bounds are exactly the spline's first and last knots.
        interpolationIntervals.add(new double[] {pixelsSRSorted[0], pixelsSRSorted[pixelsSRSorted.length-1]});
        sortedSRConvolvedArrays.add(pixelsSRSorted);
        sortedRawArrays.add(pixelsRawSortedBySR);

        // Uses the library's default bandwidth and robustness iterations.
        LoessInterpolator li = new LoessInterpolator();

        // smooth returns the LOESS estimate at each sorted abscissa; this is used only for the red
        // curve in getPlot.
        loessCurves.add(li.smooth(pixelsSRSorted, pixelsRawSortedBySR));

        // interpolate smooths the data and builds a spline through the smoothed points. It rejects
        // abscissae that are not strictly increasing and evaluates only between the first and last
        // knot, which is why execute checks the interval first.
        return li.interpolate(pixelsSRSorted, pixelsRawSortedBySR);
    }


    /**
     * Reads entry r of each per-reconstruction list, so it is valid only after
     * getLoessSmoothedValues has run for reconstruction r.
     */
    public ImageProcessor getPlot(int r) {
        //get data on SR, raw and gamma corrected image
        // get values
        double[] xValsFull = sortedSRConvolvedArrays.get(r);
        double[] yValsFull = sortedRawArrays.get(r);
        double[] yValsLoess = loessCurves.get(r);
        double[] xValsTop = top10ValsAndFit.get(r)[0];
        double[] yValsTop = top10ValsAndFit.get(r)[1];
        double[] xValsBottom = bottom25ValsAndFit.get(r)[0];
        double[] yValsBottom = bottom25ValsAndFit.get(r)[1];


        // plot points
        Plot plot = new Plot("LOESS fit - reconstruction " + (r+1), "Convolved SR pixel intensity", "Raw pixel intensity");
        // Black dots show raw against convolved SR pairs, red shows the LOESS curve, and blue
        // shows the two straight-line fits.
        plot.setColor(Color.black);
        plot.addPoints(xValsFull, yValsFull, Plot.DOT);
        plot.setColor(Color.red);
        plot.addPoints(xValsFull, yValsLoess, Plot.LINE);
        plot.setColor(Color.blue);
        plot.addPoints(xValsTop, yValsTop, Plot.LINE);
        plot.addPoints(xValsBottom, yValsBottom, Plot.LINE);

        // Opens a plot window as well as returning its image.
        plot.show();

        // The returned processor becomes one slice of the plot stack in execute.
        return plot.getImagePlus().getProcessor();

    }

}
