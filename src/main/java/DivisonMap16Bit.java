import ij.ImagePlus;
import ij.ImageStack;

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
		float[] values = new float[pixels.length];
		for (int i = 0; i < values.length; i++)
			values[i] = pixels[i] & 0xffff;
		return values;
	}
}
