import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

/**
 * Plots the mean grey value of a selection on each slice against the energy of that slice. The
 * last spectrum is kept, so that normalizeSpectrum can scale it to 0..1.
 */
public class ExtractSpectrum implements PlugIn {

	private String title = "";
	private float[] xAxisData = new float[0];
	private float[] yAxisData = new float[0];

	/**
	 * One energy per slice, slice 1 first: start - i * step, so the last slice has the end energy.
	 */
	public float[] xAxisData(double start, double step, double end, ImageStack stack)
	{
		float[] energyData = new float[stack.getSize()];
		for (int i = 0; i < energyData.length; i++)
			energyData[i] = (float)(start - i * step);
		return energyData;
	}

	/**
	 * The energies of the slices as read from a dat file, one per slice in slice order.
	 */
	public float[] xAxisData(double start, double step, double end, ImageStack stack, double[] energies)
	{
		float[] energyData = new float[stack.getSize()];
		for (int i = 0; i < energyData.length; i++)
			energyData[i] = (float)energies[i];
		return energyData;
	}

	/**
	 * The mean raw pixel value inside roi on each slice, slice 1 first. A null roi takes the whole
	 * slice.
	 */
	public float[] yAxisData(double start, double step, double end, ImageStack stack, ImagePlus imp, Roi roi)
	{
		float[] greyData = new float[stack.getSize()];
		for (int i = 0; i < greyData.length; i++) {
			ImageProcessor ip = stack.getProcessor(i + 1);
			ip.setRoi(roi);
			greyData[i] = (float)ip.getStats().mean;
		}
		return greyData;
	}

	public PlotWindow extractSpectrum(ImageStack stack, ImagePlus imp, Roi roi, double start, double step, double end)
	{
		xAxisData = xAxisData(start, step, end, stack);
		return spectrum(stack, imp, roi, start, step, end);
	}

	public PlotWindow extractSpectrum(ImageStack stack, ImagePlus imp, Roi roi, double start, double step, double end, double[] energies)
	{
		xAxisData = xAxisData(start, step, end, stack, energies);
		return spectrum(stack, imp, roi, start, step, end);
	}

	/**
	 * The last extracted spectrum scaled to 0..1 by (y - min) / (max - min).
	 */
	public PlotWindow normalizeSpectrum()
	{
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < yAxisData.length; i++) {
			min = Math.min(min, yAxisData[i]);
			max = Math.max(max, yAxisData[i]);
		}
		float[] normData = new float[yAxisData.length];
		for (int i = 0; i < normData.length; i++)
			normData[i] = (yAxisData[i] - min) / (max - min);
		return plotWindow("Normalized Spectrum " + title, "Normalized Grey Value", normData);
	}

	private PlotWindow spectrum(ImageStack stack, ImagePlus imp, Roi roi, double start, double step, double end)
	{
		title = imp.getTitle();
		yAxisData = yAxisData(start, step, end, stack, imp, roi);
		return plotWindow("Spectrum " + title, "Mean Grey Value", yAxisData);
	}

	/**
	 * The plot frame starts at x = 50 and spans 450 pixels, as peakfinder and the click markers
	 * expect; the caller's draw() shows it.
	 */
	private PlotWindow plotWindow(String plotTitle, String yLabel, float[] yData)
	{
		PlotWindow pw = new PlotWindow(plotTitle, "Energy (eV)", yLabel, xAxisData, yData);
		Plot plot = pw.getPlot();
		plot.setFontSize(9);
		plot.setFrameSize(450, 200);
		pw.getImagePlus().setProcessor(plot.getProcessor());
		return pw;
	}

	public void run(String arg) {
	}
}
