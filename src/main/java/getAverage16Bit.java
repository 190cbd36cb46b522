/*
 * Averages k consecutive 16-bit slices of a stack, centred on currentSlice, pixel by pixel, and
 * returns one rounded slice. The 0xffff mask reads pixels as unsigned. Any exception shows a
 * message and gives null.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PlugIn;

public class getAverage16Bit implements PlugIn {

public short[] getAverage(int currentSlice,  ImageStack stack, ImagePlus imp,int k)
{

	short[][] imagePixels = new short[k][imp.getHeight()*imp.getWidth()];
	double[] imagePixelsDbl = new double[imp.getHeight()*imp.getWidth()];
	int sum = 0;
	short[] outPixels = new short[imp.getWidth()*imp.getHeight()];
	
	try {
		// An even k is lowered by one, so k = 4 averages three slices, from currentSlice-1 to
		// currentSlice+1.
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
					short[] curSlice = (short[])stack.getPixels(currentSlice - slice + i);
					for(int j = 0; j<imp.getHeight()*imp.getWidth();j++) {
							imagePixels[i][j] = curSlice[j];		
							}
					}
		}
		
		for(int i = 0; i<imp.getHeight()*imp.getWidth();i++) 
		{
			for(int j = 0; j<k;j++) 
			{
				sum = sum + (imagePixels[j][i] & 0xffff);
			}
		imagePixelsDbl[i] = sum;
		sum = 0;		 						
		}							

		for (int i=0; i< imp.getWidth()*imp.getHeight(); i++) 
		{
			
			// The mean is rounded, so a sum of 7 over k = 3 gives 2.33, which is stored as 2.
			outPixels[i] = (short)(Math.round(imagePixelsDbl[i]/k) & 0x0000ffff);		
			}

		return outPixels;	
	}
	catch(Exception e) {
		IJ.showMessage("Spectrum Extrator Debug",
  						"Exception : "+e.toString()+"  ");
		return null;
	}
}  //getAverage method
    
	public void run(String arg) 
	{
	}
}   //getAverage class
