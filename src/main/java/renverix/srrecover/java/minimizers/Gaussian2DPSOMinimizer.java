package renverix.srrecover.java.minimizers;

import ij.IJ;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.Random;

/**
 * Fits a 2D Gaussian (amplitude, centre x, centre y, sigma) to the RSF image by particle swarm
 * search; call execute() before returnSigma().
 */
public class Gaussian2DPSOMinimizer {

	/*
	######################
	#       GLOBALS      #
	######################
	 */
	//Swarm Settings
	private final int SWARM_SIZE = 50;
	/**
	 * The search stops after 300 iterations or once the best mean squared error drops to
	 * ERR_TOLERANCE.
	 */
	private final int MAX_ITERATION = 300;
	private final double ERR_TOLERANCE = 0.001;
	private final double C1 = 1.0; // local best constant
	private final double C2 = 1.0; // global best constant

	//Swarm in all dimensions
	private double[] pBest = new double[SWARM_SIZE]; //Local Best fitness value for each particle
	/**
	 * Holds the same array objects as swarmPositions; this works because each move stores a fresh
	 * array instead of writing into the old one.
	 */
	ArrayList<double []> pBestLocation = new ArrayList<>(SWARM_SIZE); //Local Best position of each particle
	private double gBest; //Global best fitness value for all swarm
	private double[] gBestLocation; //Global best position of particle that achieve global best fitness value for all swarm
	private double[] fitnessValueList = new double[SWARM_SIZE]; //Fitness value of each particles
	/**
	 * These bounds apply only to the random starting velocities; later velocities are not limited.
	 */
	static double velLow = -1.0;
	static double velHigh = 1.0;
	private float[] pixelsRSF; //pixel values taken from rsf
	private int width; //width of the image
	private int height; //height of the image
	private double sigmaMax; //Maximum sigma for PSF
	private double sigmaMin; //Minimum sigma for PSF
	private double centreMaxX; //Maximum x centre for point source
	private double centreMinX; //Minimum x centre for point source
	private double centreMaxY; //Maximum y centre for point source
	private double centreMinY; //Minimum y centre for point source
	private double amplitudeMax; //Maximum amplitude for point source
	private double amplitudeMin; //Minimum amplitude for point source
	Random generator = new Random(); //random number generator

	//Array List to store each dimension of the search space
	ArrayList<double []> swarmPositions = new ArrayList<>(SWARM_SIZE);
	ArrayList<double []> swarmVelocities = new ArrayList<>(SWARM_SIZE);


	public Gaussian2DPSOMinimizer(FloatProcessor fpRSF) {

		//get array and dimensions of the image
		pixelsRSF = (float[]) fpRSF.getPixels();
		// width and height must be set before getMax, which loops over width*height pixels.
		width = fpRSF.getWidth();
		height = fpRSF.getHeight();

		//Initialise search boundaries
		double maxRSF = getMax(pixelsRSF);

		// Centres are searched in the middle half of the image; integer division applies, e.g.
		// width 10 gives 2 to 7.
		sigmaMax = width;
		sigmaMin = 0.5;
		centreMaxX = 3 * width/4;
		centreMinX = 1 * width/4;
		centreMaxY = 3 * height/4;
		centreMinY = 1 * height/4;
		// Amplitude is searched between half and twice the RSF peak, e.g. peak 100 gives 50 to
		// 200.
		amplitudeMax = 2.0*maxRSF;
		amplitudeMin = 0.5*maxRSF;

	}

	/**
	 * Initialise particle swarm with random parameters
	 */
	private void initializeSwarm(){

		for (int i = 0; i < SWARM_SIZE; i++){
			//random particle position of variables, within the search boundaries
			double amplitude = amplitudeMin+ generator.nextDouble()*(amplitudeMax-amplitudeMin);
			double centreX = centreMinX + generator.nextDouble()*(centreMaxX - centreMinX);
			double centreY = centreMinY + generator.nextDouble()*(centreMaxY - centreMinY);
			double sigma =  sigmaMin + generator.nextDouble()*(sigmaMax-sigmaMin);
			//random particle velocity of variables
			double velocityA = velLow + generator.nextDouble()*(velHigh - velLow);
			double velocityCX = velLow + generator.nextDouble()*(velHigh - velLow);
			double velocityCY = velLow + generator.nextDouble()*(velHigh - velLow);
			double velocityS = velLow + generator.nextDouble()*(velHigh - velLow);
			swarmPositions.add(i, new double[]{amplitude, centreX, centreY, sigma});
			swarmVelocities.add(i, new double[]{velocityA, velocityCX, velocityCY, velocityS} );

		}

	}

	/**
	 * Execute the PSO algorithm
	 */
	public void execute() {

		//initialize the swarm
		initializeSwarm();

		//for each particle, evaluate its fitness
		updateFitnessList();

		//Initialise the local best fitness and position of each member of the swarm
		for (int i = 0; i < SWARM_SIZE; i++){
			pBest[i] = fitnessValueList[i];
			pBestLocation.add(i, swarmPositions.get(i));
		}

		int t = 0;
		// Starts above the tolerance so the loop body runs at least once.
		double err = 9999;

		while (t < MAX_ITERATION && err > ERR_TOLERANCE) {

			//for each particle i, update its local best if the current fitness is better
			for (int i = 0; i < SWARM_SIZE; i++) {
				// Lower fitness is better, since fitness is a squared error.
				if (fitnessValueList[i] < pBest[i]) {
					pBest[i] = fitnessValueList[i];
					pBestLocation.set(i, swarmPositions.get(i));
				}
			}

			//Comparison against global best
			int bestParticleIndex = getMinPos(fitnessValueList);
			// gBest starts at 0 and fitness is never below 0, so t == 0 forces the first global
			// best to be taken.
			if (t == 0 || fitnessValueList[bestParticleIndex] < gBest) {
				gBest = fitnessValueList[bestParticleIndex];
				gBestLocation = swarmPositions.get(bestParticleIndex);
			}

			//For the next iteration, calculate the velocity and new position for each particle
			double w = 1.0; //inertia weight
			for (int i = 0; i < SWARM_SIZE; i++) {

				double r1 = generator.nextDouble();
				double r2 = generator.nextDouble();
				double[] oldPos = swarmPositions.get(i);
				double[] oldVel = swarmVelocities.get(i);
				double[] newVel = new double[4];

				//for each dimension
				for (int j = 0; j < 4; j++) {
					// Each particle is pulled toward its own best and the swarm best, with random
					// factors r1 and r2 drawn once per particle and shared by all four dimensions.
					newVel[j] = w * oldVel[j] + r1 * C1 * (pBestLocation.get(i)[j] - oldPos[j])
							+ r2 * C2 * (gBestLocation[j] - oldPos[j]);
				}
				swarmVelocities.set(i, newVel);

				double[] newLoc = new double[4];
				//for each dimension
				for (int j = 0; j < 4; j++) {
					// Positions can leave the search bounds; evaluate then returns MAX_VALUE so
					// they never become a best.
					newLoc[j] = oldPos[j] + newVel[j];
				}
				swarmPositions.set(i, newLoc);
			}

			//evaluate the error between the global best solution and the optimum
			err = evaluate(gBestLocation) - 0; //the optimum fitness value is 0

			IJ.log("ITERATION "+t+":");
			IJ.log("    A = "+gBestLocation[0]+", CX = "+gBestLocation[1]+", CY = "+gBestLocation[2]+ ", S = "+gBestLocation[3]);

			// Fitness is refreshed after the move so the next pass compares the new positions
			// against pBest and gBest.
			t++;
			//update fitness list for next iteration
			updateFitnessList();

		}
	}

	/**
	 * Evaluate the objective function / fitness..
	 * Reject particles outside the min/max values and generate guess image
	 * Calculate mean squared error for guess with what is seen in the RSF
	 * @param position
	 * @return objFn value
	 */
	public double evaluate(double[] position){

		double[] pixelsGuess = new double [width*height];

		double a = position[0];
		double cx = position[1];
		double cy = position[2];
		double s = position[3];

		//ensure value of A, CX, CY and S are within range
		if (a > amplitudeMax || a < amplitudeMin){
			// MAX_VALUE rejects out-of-range parameters; it can never beat any in-range fitness.
			return Double.MAX_VALUE;
		}
		if (cx > centreMaxX || cx < centreMinX){
			return Double.MAX_VALUE;
		}
		if (cy > centreMaxY || cy < centreMinY){
			return Double.MAX_VALUE;
		}
		if (s > sigmaMax || s < sigmaMin) {
			return Double.MAX_VALUE;
		}

		//generating the guess
		for (int y = 0; y < height; y++){
			for (int x = 0; x < width; x++){
				int p = x+y*width;
				// The Gaussian is sampled at integer pixel coordinates, with (0,0) at the top-left
				// pixel.
				pixelsGuess[p] = a*Math.exp(-((x-cx)*(x-cx)+(y-cy)*(y-cy))/(2*s*s));
			}
		}

		//Evaluate the fitness of the particle
		//Calculate mean squared error btwn RSF and guess
		double mse = 0d;

		for (int p = 0; p < width*height; p++){
			// Each term is divided by the pixel count, so the sum is the mean squared error.
			mse += (pixelsRSF[p] - pixelsGuess[p])*(pixelsRSF[p] - pixelsGuess[p])/(width*height);
		}

		return mse;
	}

	/**
	 * Obtain max of pixels in the RSF image
	 * @param pixels
	 * @return maximum value
	 */
	public double getMax(float[] pixels){

		double currMax = -Double.MAX_VALUE;

		for (int i = 0; i < width*height; i++){
			currMax = Math.max(currMax, pixels[i]);
		}

		return currMax;

	}

	/**
	 * Find the place in the fitness array with the lowest value
	 * @param valueList fitness values of particle swarm
	 * @return the index of the particle with the best fitness value (lowest error)
	 */
	public int getMinPos(double[] valueList){

		// If the list is empty or every value is MAX_VALUE, index 0 is returned.
		double minVal = Double.MAX_VALUE;
		int bestIndex = 0;

		for (int i = 0; i < valueList.length; i++){
			double v = valueList[i];
			if (v < minVal){
				bestIndex = i;
				minVal = v;
			}
		}

		return bestIndex;
	}

	/**
	 * Update the fitness array for the particle swarm
	 */
	public void updateFitnessList(){

		for (int i = 0; i < SWARM_SIZE; i++){
			fitnessValueList[i] = evaluate(swarmPositions.get(i));
		}

	}

	/**
	 * Return the sigma of the global best position
	 * @return sigma value of the point source
	 */
	public double returnSigma(){

		// gBestLocation is null until execute() has run.
		return gBestLocation[3];
	}

}
