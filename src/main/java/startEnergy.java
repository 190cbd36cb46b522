import ij.IJ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class startEnergy {

 	private NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);

	/**
	 * Returns {on peak, off peak, start, step} in the line order saveInputs writes. A missing or
	 * unreadable file leaves all four at zero. A read or parse error keeps the values parsed so
	 * far and zeros the rest.
	 */
	public double[] startEnergy() 
	{
		double[] energyValues = new double[4];

		formatter.setMaximumFractionDigits(1);
		formatter.setMinimumFractionDigits(1);


		File file = new File("output.txt");
	
		if (file.exists() && file.canRead()) 
		{
			try (FileReader fr = new FileReader(file))
			{
				BufferedReader br = new BufferedReader(fr);
			
								
				String tokenLine = "";

				String onEnergy =  br.readLine(); 
				String offEnergy =  br.readLine();
				String beginEnergy =  br.readLine(); 
				String sizeEnergy =  br.readLine(); 
            
            // the value is the fifth token of each line
            StringTokenizer lineOne = new StringTokenizer(onEnergy);
            // A line with fewer than five tokens throws NoSuchElementException. A missing line
            // gives null and throws NullPointerException. Both are caught below like a parse error.
            for (int i = 0; i < 5; i++)
            {
                tokenLine = lineOne.nextToken();
            }
            energyValues[0] = formatter.parse(tokenLine).doubleValue();

            
				StringTokenizer lineTwo = new StringTokenizer(offEnergy);
            for (int i = 0; i < 5; i++)
            {
                tokenLine = lineTwo.nextToken();
            }
            energyValues[1] = formatter.parse(tokenLine).doubleValue();   
            
				StringTokenizer lineThree = new StringTokenizer(beginEnergy);
            for (int i = 0; i < 5; i++)
            {
                tokenLine = lineThree.nextToken();
            }
            energyValues[2] = formatter.parse(tokenLine).doubleValue();   

				StringTokenizer lineFour = new StringTokenizer(sizeEnergy);
            for (int i = 0; i < 5; i++)
            {
                tokenLine = lineFour.nextToken();
            }
            energyValues[3] = formatter.parse(tokenLine).doubleValue();   
            
					 
				return energyValues;
			}
			catch(FileNotFoundException e) 
			{
				IJ.showMessage(" Sorry ");
				
				return energyValues;
			}
			catch(IOException e) 
			{
				IJ.showMessage(" Really Sorry ");
				return energyValues;
			}
			catch(ParseException | NullPointerException | NoSuchElementException e){
				// Unlike the other failures, a parse error or a short file shows no message.
				return energyValues;
			}
		}
		
		else 
		{
			
			return energyValues;
		}

	} // start energy method

       
}
