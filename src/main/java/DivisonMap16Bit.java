import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

/**
 * Division map of a 16-bit stack: the same map as DivisonMap8Bit, with the slices averaged by
 * getAverage16Bit and read unsigned.
 */
public class DivisonMap16Bit extends DivisonMap8Bit {

	/** The unsigned average of k slices centred on slice, or null where getAverage fails. */
	float[] average(int slice, ImageStack stack, ImagePlus imp, int k)
	{
		short[] pixels = new getAverage16Bit().getAverage(slice, stack, imp, k);
		if (pixels == null)
			return null;
		return (float[])new ShortProcessor(imp.getWidth(), imp.getHeight(), pixels, null).convertToFloatProcessor().getPixels();
	}
}
