import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

/**
 * Division map of an 8-bit stack: the average of the slices centred on the on-peak slice over the
 * average of those centred on the off-peak slice, pixel by pixel, as a 32-bit image.
 */
public class DivisonMap8Bit implements PlugIn {

	/**
	 * Shows the map and saves the four inputs for the next start. Returns the map, or null when
	 * the dialog is cancelled or an average cannot be taken.
	 */
	public ImagePlus divisonMap(double onPeakEnergy, double offPeakEnergy, double startEnergy, double stepEnergy, double endEnergy, ImageStack stack, ImagePlus imp, boolean invert, int onPeakSlice, int offPeakSlice)
	{
		GenericDialog gd = new GenericDialog("Division Map");
		gd.addNumericField("Slices to average:", 3, 0);
		gd.showDialog();
		if (gd.wasCanceled())
			return null;
		int k = (int)gd.getNextNumber();

		float[] onPixels = average(onPeakSlice, stack, imp, k);
		float[] offPixels = average(offPeakSlice, stack, imp, k);
		if (onPixels == null || offPixels == null)
			return null;

		float[] mapPixels = new float[onPixels.length];
		for (int i = 0; i < mapPixels.length; i++)
			mapPixels[i] = invert ? offPixels[i] / onPixels[i] : onPixels[i] / offPixels[i];

		ImagePlus map = new ImagePlus("Division Map " + onPeakEnergy + " / " + offPeakEnergy,
				new FloatProcessor(imp.getWidth(), imp.getHeight(), mapPixels));
		map.show();

		new saveInputs().saveInputs(onPeakEnergy, offPeakEnergy, startEnergy, stepEnergy);
		return map;
	}

	/** The unsigned average of k slices centred on slice, or null where getAverage fails. */
	float[] average(int slice, ImageStack stack, ImagePlus imp, int k)
	{
		byte[] pixels = new getAverage8Bit().getAverage(slice, stack, imp, k);
		if (pixels == null)
			return null;
		return (float[])new ByteProcessor(imp.getWidth(), imp.getHeight(), pixels).convertToFloatProcessor().getPixels();
	}

	public void run(String arg) {
	}
}
