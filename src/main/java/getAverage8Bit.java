/*
 * Averages k consecutive 8-bit slices of a stack, centred on currentSlice, pixel by pixel, and
 * returns one rounded slice. The 0xff mask reads pixels as unsigned 0 to 255. Any exception shows
 * a message and gives null.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PlugIn;

public class getAverage8Bit implements PlugIn {


	public byte[] getAverage(int currentSlice,  ImageStack stack, ImagePlus imp,int k)
	{

		byte[][] imagePixels = new byte[k][imp.getHeight()*imp.getWidth()];
		double[] imagePixelsDbl = new double[imp.getHeight()*imp.getWidth()];
		int sum = 0;
		byte[] outPixels = new byte[imp.getWidth()*imp.getHeight()];
	
		try {
			// An even k is lowered by one, so k = 6 averages five slices, from currentSlice-2 to
			// currentSlice+2.
			if(k%2 == 0) {
					IJ.showMessage("Must be an odd integer.  Resetting your choice k to k-1.");
					k=k-1;
				}
		if(k%2 != 0) 							
		{
					
			int slice = (k-1)/2;
			for(int i = 0;i<k;i++) {
					// A window that runs past either end of the stack throws here, and the method
					// then returns null.
					byte[] curSlice = (byte[])stack.getPixels(currentSlice - slice + i);
					for(int j = 0; j<imp.getHeight()*imp.getWidth();j++) {
							imagePixels[i][j] = curSlice[j];		
							}
					}
		}
		
		for(int i = 0; i<imp.getHeight()*imp.getWidth();i++) 
		{
			for(int j = 0; j<k;j++) 
			{
				sum = sum + (imagePixels[j][i] & 0xff);
			}
		
				imagePixelsDbl[i] = sum;
				sum = 0;		 						
			}							
	
			for (int i=0; i< imp.getWidth()*imp.getHeight(); i++) 
			{
			
				// The mean is rounded, so a sum of 500 over k = 3 gives 166.67, which is stored as
				// 167.
				outPixels[i] = (byte)(Math.round(imagePixelsDbl[i]/k) & 0x000000ff);		
				}	
	
			return outPixels;	
		}
		catch(Exception e) {
			IJ.showMessage("Spectrum Extrator Debug",
	  						"Exception : "+e.toString()+"  ");
			return null;
			}
	}   //getAverage method
	
	public void run(String arg) {
}	
}
