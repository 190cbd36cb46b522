import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class saveInputs {
 
 /**
  * Overwrites output.txt in the working directory. startEnergy takes the fifth whitespace token of
  * each line, so every label must stay exactly four words.
  */
 public void saveInputs(double onPeakEnergy, double offPeakEnergy, double startEnergy, double stepSize) 
 {
 try {
       File inFile = new File("output.txt");
       OutputStreamWriter out = new FileWriter(inFile);  
       PrintWriter p = new PrintWriter(out);      
       p.println(new StringBuffer().append("on Peak Energy is     ").append(onPeakEnergy).toString());
       p.println(new StringBuffer().append("off Peak Energy is    ").append(offPeakEnergy).toString());
       p.println(new StringBuffer().append("the start Energy is   ").append(startEnergy).toString()); 
       p.println(new StringBuffer().append("the step size is       ").append(stepSize).toString()); 
	 out.close();	          					
	 return;
   }
	
  catch (IOException e) {
    // On failure the error only goes to stderr and the file may be incomplete.
    System.err.println(e);
    return;
  }
 }
}
