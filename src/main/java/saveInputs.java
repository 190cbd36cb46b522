/*
 * Writes the four given energy settings to output.txt in the working directory, one labelled line
 * each, and replaces any earlier file. An I/O error is printed to standard error.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class saveInputs {
 
 public void saveInputs(double onPeakEnergy, double offPeakEnergy, double startEnergy, double stepSize) 
 {
 try {
       File outFile = new File("output.txt");
       OutputStreamWriter out = new FileWriter(outFile);  
       PrintWriter p = new PrintWriter(out);      
       // Each label has four words, so the value is the fifth token of its line, which is where
       // startEnergy reads it.
       p.println("on Peak Energy is     " + onPeakEnergy);
       p.println("off Peak Energy is    " + offPeakEnergy);
       p.println("the start Energy is   " + startEnergy); 
       p.println("the step size is       " + stepSize); 
	 out.close();	          					
	 return;
   }
	
  catch (IOException e) {
    System.err.println(e);
    return;
  }
 }
}
