/*
 * Reads one energy value per line from a text file, taking the first whitespace-separated token
 * from each of the first size lines, and returns the values in reverse file order. A missing or
 * unreadable file gives an array of zeros. A read or parse error shows a message and returns the
 * values read so far, not reversed.
 */
import ij.IJ;
import ij.plugin.PlugIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.StringTokenizer;

public class datEnergy implements PlugIn 
{
	private NumberFormat formatter = NumberFormat.getNumberInstance();


	public double[] datEnergy(String directory, String title, int size) 
	{

		double[] energy = new double[size];

		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);


		File file = new File(directory+title);
	
		if (file.exists() && file.canRead()) 
		{
			try (FileReader fr = new FileReader(file))
			{
				BufferedReader br = new BufferedReader(fr);
			
				String line = "";
				String lineEnergy = "";
				StringTokenizer oneLine = new StringTokenizer(line);
			
				for(int i =0; i <size;i++)
				{ 
					line =  br.readLine();
					oneLine = new StringTokenizer(line);
					lineEnergy = oneLine.nextToken();
					// Parsing uses the default-locale number format, so the decimal separator
					// accepted depends on the platform locale.
					energy[i] = formatter.parse(lineEnergy).doubleValue();
				}   
									
				// The copy through a second array reverses the order, so file values 10, 20, 30
				// come back as 30, 20, 10.
				double[] energy2 = new double[size];
					
				for(int i = 0;i<energy.length;i++) 
				{			
					energy2[i] = energy[size-1-i];
				}
					
				for(int i = 0;i<energy.length;i++) 
				{			
					energy[i] = energy2[i];
				} 
					
				return energy;
			}
			catch(FileNotFoundException e) 
			{
			   //file is not found exception
				IJ.showMessage(" Sorry ");
				return energy;
			}
			catch(IOException e) 
			{
			    //couldn't read from a file exception
				IJ.showMessage(" Really Sorry ");
				return energy;
			}
			catch(ParseException e){
				IJ.showMessage("I swear I'm Sorry ");
				return energy;
			}
		}
		
		else return energy;
		
	}// dat energy method
	   

	public void run(String arg) {
	   
	}
}
