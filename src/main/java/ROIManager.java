import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.NewImage;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.text.TextWindow;

import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Collects ROIs one at a time and draws each, numbered, on a separate byte image.
 * extractAllSpectrum then writes one spectrum column per ROI into a text window.
 */
public class ROIManager implements PlugIn  {

	/**
	 * roiCounter is always one more than the number of ROIs pushed since the last extraction.
	 * roiStack holds them in the order they were added, so the top is the newest.
	 */
	private int roiCounter = 1;
	private Hashtable rois = new Hashtable();
	private Stack roiStack = new Stack();
    private ExtractSpectrum extractor = new ExtractSpectrum();
	private Roi newRoi;         
	private ImageStack stack;                
	private double startEnergyDbl =0.0;  
	private double stepEnergyDbl = 0.0;
	private double endEnergyDbl = 0.0; 
	private ImagePlus imp;                 
    private ImagePlus roiImp;
    private ImageWindow roiIw;
    
	/** Formats <code>n</code> using "0" decimal places if it is
		a whole number and "0.00" if it is not. */
	String d2s(float n) {
		if (Math.round(n) == n) 
			return IJ.d2s(n, 0);
		else
			return IJ.d2s(n);
	}

/*----------------- extractAllSpectrum ----------------------------------------------------
 		
 		method to  extract the spectrum from the rois and show it in a text window
 		
*/
public void extractAllSpectrum(double endEnergyDbl, ImageStack stack)
{
    this.endEnergyDbl = endEnergyDbl;
	this.stack = stack;
    
		String headingString = "Energy";
		StringBuffer sb = new StringBuffer();
		

			
			float[] energyData = extractor.xAxisData(startEnergyDbl, stepEnergyDbl, this.endEnergyDbl, this.stack);
					
			 // One row per ROI, so row n-1 belongs to the ROI labelled n. With no ROIs there are
			 // zero rows, and only the energy column is written.
			 float[][] yDataRois = new float[roiCounter - 1][energyData.length];
			 float[] yData = new float[energyData.length];
			 	 
			 // The newest ROI is popped first while roiCount counts down, which keeps each ROI in
			 // the row matching its label. This loop empties the stack.
			 for(int roiCount= roiCounter -1; roiCount>=1;roiCount--)
			 {
			    newRoi = (Roi)roiStack.pop(); 		
			    imp.setRoi(newRoi);
			    yData = extractor.yAxisData(startEnergyDbl, stepEnergyDbl, this.endEnergyDbl, this.stack, imp, newRoi);

				// For 16-bit images 32768 is subtracted from every value, e.g. 32868 becomes 100.
				// Other types are copied unchanged.
				if(imp.getType()==ImagePlus.GRAY16) 
				{
					// yData must be at least as long as energyData.
					for(int i = 0;i<energyData.length;i++) 
					{			
						yDataRois[roiCount - 1][i] = (float)(yData[i] - 32768.0);  
					}
				}
				else
				{
					for(int i = 0;i<energyData.length;i++) 
					{			
						yDataRois[roiCount - 1][i] = yData[i];  
					}
				}
			}

					
			// write out the spectrum values to a Text Window
    		for(int j=0;j<energyData.length;j++)
    		{
  	  			sb.append(d2s(energyData[j]));
    			// Columns run from the highest ROI number down, in the same order as the heading
    			// built below.
    			for(int i= roiCounter -1; i>=1;i--)
    			{
      	  			sb.append("\t"+d2s(yDataRois[i-1][j]));
				}
      			sb.append("\n");
			}
			
			// With three ROIs the heading is "Energy\troi 3\troi 2\troi 1".
			for(int i= roiCounter -1; i>=1;i--)
			{
	        		headingString = headingString+"\t"+"roi "+i;
			}		
        	
        		
        		new TextWindow("Spectrum Values "+imp.getTitle(),headingString,
        								sb.toString(),200,400);
        		
        		// The window is found by title, so this string must match the one passed to the
        		// TextWindow above.
        		IJ.selectWindow("Spectrum Values "+imp.getTitle());
        																
			// The stack is already empty, so the next roiManager call starts a new
			// Regions_of_Interest image.
			roiCounter = 1;     // reset the roi counter
                        		
		}  // extractAllSpectrum method

    /*----------------- extractAllSpectrum ----------------------------------------------------
 		
 		method to  extract the spectrum from the rois and show it in a text window,
 		using the given energy values for the energy axis
*/
public void extractAllSpectrum(double endEnergyDbl, ImageStack stack, double[] energies) 
{
    this.endEnergyDbl = endEnergyDbl;
	this.stack = stack;
   
		String headingString = "Energy";
		StringBuffer sb = new StringBuffer();
		
		
			// Only the energy axis differs from the other overload: it is built from the supplied
			// energies.
			float[] energyData = extractor.xAxisData(startEnergyDbl, stepEnergyDbl, this.endEnergyDbl, this.stack, energies);
					
			 float[][] yDataRois = new float[roiCounter - 1][energyData.length];
			 float[] yData = new float[energyData.length];
			 	 
			 for(int roiCount= roiCounter -1; roiCount>=1;roiCount--)
			 {
			    newRoi = (Roi)roiStack.pop(); 		
			    imp.setRoi(newRoi);
			    yData = extractor.yAxisData(startEnergyDbl, stepEnergyDbl, this.endEnergyDbl, this.stack,imp, newRoi);
         		
				if(imp.getType()==ImagePlus.GRAY16) {
					for(int i = 0;i<energyData.length;i++) 
					{			
						yDataRois[roiCount - 1][i] = (float)(yData[i] - 32768.0);  
					}
				}
				else
				{
					for(int i = 0;i<energyData.length;i++) 
					{			
						yDataRois[roiCount - 1][i] = yData[i];  
					}
				}
			}

			// write out the spectrum values to a Text Window
   			for(int j=0;j<energyData.length;j++)
    		{
  	  			sb.append(d2s(energyData[j]));
    			for(int i= roiCounter -1; i>=1;i--)
    			{
      	  			sb.append("\t"+d2s(yDataRois[i-1][j]));
				}
      			sb.append("\n");
			}
			
			for(int i= roiCounter -1; i>=1;i--)
			{
	        		headingString = headingString+"\t"+"roi "+i;
			}		
        			
        		new TextWindow("Spectrum Values "+imp.getTitle(),headingString,
        								sb.toString(),200,400);
        		
        		IJ.selectWindow("Spectrum Values "+imp.getTitle());
        																
			roiCounter = 1;     // reset the roi counter
                              		
	}  // extractAllSpectrum method
        

    /*-----------------roiManager----------------------------------------------------
 	Add the roi to the roi manager and put a mark on it
*/
	public void roiManager(ImagePlus imp, double startEnergyDbl, double stepEnergyDbl)
	{
      this.imp = imp;
      this.startEnergyDbl = startEnergyDbl;
      this.stepEnergyDbl = stepEnergyDbl;
      		
 	// The first ROI after a reset creates the marker image at the size of imp. Later ROIs draw on
 	// that same image, which must still be open.
 	if(roiCounter == 1) {
      			
      			newRoi = this.imp.getRoi();
      			     			
      			roiImp = NewImage.createByteImage("Regions_of_Interest "+this.imp.getTitle(),
      							this.imp.getWidth(),this.imp.getHeight(),1,0);
      					
      			roiIw = new ImageWindow(roiImp);
                roiImp.updateAndDraw();
                roiImp.show();
                
                IJ.selectWindow(roiImp.getID());
                roiImp.setRoi(newRoi);
                IJ.run("Draw");
                
      			
      			// A selection on imp is required: with none, getRoi returns null and
      			// getBoundingRect throws.
      			Rectangle r = newRoi.getBoundingRect();
      			
      			// The label is drawn 5 pixels above the top-left of the bounding box, so a ROI
      			// near the top edge gets a clipped label.
      			roiImp.getProcessor().drawString(String.valueOf(roiCounter),r.x,r.y-5);
      			roiImp.updateAndDraw();
      				
      		    roiStack.push(newRoi);
      		    roiCounter++;
    	}
      	else
      	{
      			IJ.selectWindow(roiImp.getID());
      			newRoi = this.imp.getRoi();
      			// selectWindow has just made the marker image current, so this fetches it rather
      			// than imp.
      			roiImp = WindowManager.getCurrentImage();
      			
      			roiImp.setRoi(newRoi);
                IJ.run("Draw");
                
      			Rectangle r = newRoi.getBoundingRect();
      			roiImp.getProcessor().drawString(String.valueOf(roiCounter),r.x,r.y-5);
      			roiImp.updateAndDraw();
      		    roiStack.push(newRoi);
      		    roiCounter++;
      	}
      			
	} // roimanager method

	/**
	 * Nothing runs from here; the class is used through its other methods.
	 */
	public void run(String arg) {
	
    }
 
}  //roimanager class
