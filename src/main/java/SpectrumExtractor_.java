/*
 * Drives an ImageJ tool for stacks whose slices stand for energies: it gives each slice an energy,
 * plots a spectrum of a selection across the slices, and passes a chosen on-peak and off-peak
 * slice to the division-map classes. run reads the starting values and two dialogs, builds the
 * energy panel and a separate button window, and plots the current selection. Each button then
 * reaches actionPerformed, which checks the image, the selection and the energy fields before
 * dispatching. Energies are either linear (start, step and end, falling as the slice number rises)
 * or read per slice from a dat file, and the datFile flag picks which path every later step takes.
 * Clicks on a plot alternate between choosing the on-peak and the off-peak energy.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.io.OpenDialog;
import ij.measure.Measurements;
import ij.plugin.frame.PlugInFrame;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Listens to its own buttons and text fields and to mouse clicks on plot canvases. The two nested
 * windows put this frame's panels, labels, buttons and checkboxes into themselves, so all control
 * states are shared with this frame.
 */
public class SpectrumExtractor_ extends PlugInFrame implements ActionListener, Measurements, MouseListener {

    protected ImageStack stack;
    private ImageCanvas ic;		

    private ImageCanvas divCan;
    private ImageCanvas normic;	

    protected Roi roi;
    /**
     * Static, so it is shared by every instance, including the one started by Reset Energies, and
     * the Menu constructor reads it to decide whether Rescale is enabled.
     */
    protected static ImagePlus imp;

    private float[] yAxisData; 	
    private float[] yAxisNormData;

    private ExtractSpectrum extractor = new ExtractSpectrum();

    private ROIManager roiManage = new ROIManager();

    private PlotWindow rawPlot;	
    private PlotWindow normPlot; 

    private ImageWindow distIw;
    private ImageWindow onIw;
    private ImageWindow offIw;
    private ImageWindow wayOffIw;
    private ImageWindow diffIw;
    private ImageWindow divIw;

    private Panel buttonPanel = new Panel();
    private Panel mainPanel = new Panel();
    private Panel dataPanel = new Panel();
    private Panel middlePanel = new Panel();

    private Panel peakPanel = new Panel();
    private Panel prefPanel = new Panel();
    private Panel invertMapPanel = new Panel();
    private Panel peaksPanel = new Panel();

    private BorderLayout cbl = new BorderLayout(4, 4);

    private Label startEnergyLab = new Label("Start Energy:");
    private Label endEnergyLab = new Label("End Energy:");
    private Label stepEnergyLab = new Label("Energy Step:  -");
    private Label negative = new Label("-");

    private Label onPeakLabel = new Label("On Peak:");
    private Label offPeakLabel = new Label("Off Peak:");
    private Label invertDivMapLabel = new Label("  Invert Divison Map  :");
    private Label displayPeaksLabel = new Label("Display Peak Slices:");

    private String energyUnitsStr = "eV";
    private String spacerStr = " ";

    /**
     * validateData refreshes these from the text fields before each button action, so once the
     * window is up the fields hold the values that count.
     */
    private double startEnergyDbl = 0;
    private double stepEnergyDbl = 0;
    private double endEnergyDbl = 0;

    private double onPeakEnergyDbl = 0;
    private double offPeakEnergyDbl = 0;

    /**
     * counter alternates between 0 and 1 inside peakfinder to choose on peak or off peak; xcounter
     * cycles 0, 1, 2 across plot clicks so that the third click erases both marker lines.
     */
    private int counter = 0;
    private int xcounter = 0;
    private int roiCounter = 1;

    /**
     * Plot x positions of the on-peak and off-peak markers, kept so the third click can clear
     * them.
     */
    private int[] pixels = new int[2];
    /**
     * Per-slice energies from a dat file, where index i belongs to slice i + 1; set only by
     * datEnergy.
     */
    private double[] energies;

    /**
     * 1-based slice numbers as used by ImageStack.getProcessor; 0 means the dat-file search found
     * no slice.
     */
    private int onPeakSlice = 0;
    private int offPeakSlice = 0;

    private TextField startEnergyTxt = new TextField(String.valueOf(startEnergyDbl));
    private TextField endEnergyTxt = new TextField(String.valueOf(endEnergyDbl));
    private TextField stepEnergyTxt = new TextField(String.valueOf(stepEnergyDbl));
    private TextField onPeakEnergyTxt = new TextField(String.valueOf(onPeakEnergyDbl));
    private TextField offPeakEnergyTxt = new TextField(String.valueOf(offPeakEnergyDbl));

    private Checkbox displayPeaksCB = new Checkbox();
    private Checkbox invertDivMapCB = new Checkbox();

    /**
     * converting lets rescale convert only once; readingvalues makes run read the starting
     * energies only on the first run of an instance.
     */
    private boolean converting = true;
    private boolean readingvalues = true;

    private Choice normChoice = new Choice();

    protected static boolean reversed = true;

    private boolean datFile = false;
    private boolean showPeakImages = true;

    private Button extractButton = new Button("Gen Spectrum");
    private Button normalizeButton = new Button("Normalize");
    private Button divMapButton = new Button("Division Map");

    private Button rescaleButton = new Button("Rescale");
    private Button roiCopyButton = new Button("Copy Roi");
    private Button extractRoiButton = new Button("Roi Spectrum");
    private Button preferencesButton = new Button("Preferences");

    private Button resetEnergyButton = new Button("Reset Energies");
    private Button datEnergyButton = new Button("Energies from Dat");

    /**
     * Shared by run and peakfinder and set to exactly one fraction digit, so formatting and then
     * parsing a value rounds it to tenths.
     */
    private NumberFormat formatter = NumberFormat.getNumberInstance();

    private Menu buttons;

    public SpectrumExtractor_() {super("SpectrumExtractor");}

    public void actionPerformed(ActionEvent ev) {

        Object cmd = ev.getSource();

        if (imp == null){
            IJ.showMessage("Spectrum Extractor", "This command requires a stack be loaded.");
            return;
        }

        // Stack size is checked before any button is handled, so a single image is rejected for
        // every command.
        if (imp.getStackSize() < 2) {
            // Picks up whatever image is now current, with its stack, so the next button press
            // checks that image instead.
            imp = WindowManager.getCurrentImage();
            if (imp != null)
                stack = imp.getStack();
            IJ.showMessage("Spectrum Extractor", "This command requires a stack.");
            return;
        }

        // Preferences, Reset Energies and Energies from Dat are handled before the selection and
        // number checks, so they act even with no selection; control still falls through to those
        // checks afterwards.
        if (cmd == preferencesButton) {

            Pref prefMenu = new Pref(this);
            prefMenu.setLocation(670, 200);

        }

        // Closes both windows and starts a fresh instance through ImageJ; that instance has
        // readingvalues set again, so it repeats the start-energy reading and both dialogs.
        if (cmd == resetEnergyButton) {

            this.buttons.close();
            this.close();
            IJ.runPlugIn("SpectrumExtractor_", "");

        }

        if (cmd == datEnergyButton) {

            datEnergy();

        }

        // Only these three commands need a selection; Rescale, Division Map and Roi Spectrum go on
        // without one.
        if (imp.getRoi() == null && (cmd == extractButton || cmd == normalizeButton || cmd == roiCopyButton)) {
            IJ.showMessage("Spectrum Extractor", "Please select a Region of Interest.");
            return;
        }

        // Roi type constants from LINE upward are rejected, which covers line selections and any
        // later types.
        if (imp.getRoi() != null && imp.getRoi().getType() >= Roi.LINE) {
            IJ.showMessage("Spectrum Extractor", "This command does not work with line selections.");
            return;
        }

        // Also runs when Enter is pressed in a text field, which copies the field texts into the
        // energy values even though no button branch matches.
        if (!validateData()) {
            IJ.showMessage("Spectrum Extractor_ Error", "You must enter valid numbers for the Energy levels.");
            return;
        }

        // Normalize is enabled only here and in run, after a spectrum exists, because
        // normalizeSpectrum is given no data and relies on this earlier extraction.
        if (cmd == extractButton) {
            extractSpectrum();
            normalizeButton.setEnabled(true);
            divMapButton.setEnabled(true);
        }

        if (cmd == normalizeButton)
            normSpectrum();

        // Disabled after one use; rescale also guards itself with converting.
        if (cmd == rescaleButton) {
            rescale();
            rescaleButton.setEnabled(false);
        }

        if (cmd == divMapButton) {
            divMap();
        }

        // Roi Spectrum is enabled only after Copy Roi and disabled again after one run, so each
        // extraction needs a fresh copy.
        if (cmd == roiCopyButton) {
            roiManager();
            extractRoiButton.setEnabled(true);

        }

        if (cmd == extractRoiButton) {

            extractAllSpectrum();
            extractRoiButton.setEnabled(false);

        }

        repaint();

    }

    /**
     * Asks for a dat file and takes per-slice energies from it; cancelling the dialog changes
     * nothing. After loading, datFile stays true for this instance, so extraction, Roi Spectrum
     * and peakfinder use the array instead of start and step.
     */
    public void datEnergy() {

        OpenDialog od = new OpenDialog("Dat File Opener", null);
        String name = od.getFileName();
        if (name == null)
            return;

        String directory = od.getDirectory();

        int stackSize = stack.getSize();

        datEnergy energy = new datEnergy();
        energies = energy.datEnergy(directory, name, stackSize);
        datFile = true;

        // The first and last entries become the start and end shown in the fields, so the array
        // must hold at least stackSize entries.
        startEnergyDbl = energies[0];
        endEnergyDbl = energies[stackSize - 1];

        endEnergyTxt.setText(String.valueOf(endEnergyDbl));
        startEnergyTxt.setText(String.valueOf(startEnergyDbl));

        IJ.showMessage("Dat File Loaded!");

    }

    /**
     * Passes the energy settings, the stack and the two picked slices to the class that matches
     * the bit depth; inversion follows the preferences checkbox, which is unchecked until
     * Preferences is first opened.
     */
    public void divMap() {

        ImagePlus map = null;
        // Only 8-bit and 16-bit images give a map; any other image type produces no map.
        if (imp.getType() == ImagePlus.GRAY8) {

            DivisonMap8Bit divMap = new DivisonMap8Bit();
            map = divMap.divisonMap(onPeakEnergyDbl, offPeakEnergyDbl, startEnergyDbl, stepEnergyDbl, endEnergyDbl, stack, imp, invertDivMapCB.getState(), onPeakSlice, offPeakSlice);

        }

        if (imp.getType() == ImagePlus.GRAY16) {

            DivisonMap16Bit divMap = new DivisonMap16Bit();
            map = divMap.divisonMap(onPeakEnergyDbl, offPeakEnergyDbl, startEnergyDbl, stepEnergyDbl, endEnergyDbl, stack, imp, invertDivMapCB.getState(), onPeakSlice, offPeakSlice);

        }

        // Display Peak Slices shows the two slices that the map was centred on.
        if (map != null && displayPeaksCB.getState()) {
            // duplicate gives each new window its own copy of the slice pixels, so changes there
            // leave the stack untouched.
            new ImagePlus("On Peak " + onPeakEnergyDbl, stack.getProcessor(onPeakSlice).duplicate()).show();
            new ImagePlus("Off Peak " + offPeakEnergyDbl, stack.getProcessor(offPeakSlice).duplicate()).show();
        }

    }

    /**
     * Asks for the start energy and then the step; cancelling either dialog shows an error, and if
     * only the step dialog is cancelled the new start is already stored.
     */
    public void energyDialog() {

        GenericDialog gd = new GenericDialog("Starting Energy:");
        gd.addNumericField("Starting Energy", this.startEnergyDbl, 1);
        gd.showDialog();

        if (gd.wasCanceled()) {
            IJ.error("Setting Energies canceled!");
            return;
        }

        startEnergyDbl = gd.getNextNumber();

        GenericDialog gd1 = new GenericDialog("Step Size:");
        gd1.addNumericField("Step Size is: -", this.stepEnergyDbl, 1);
        gd1.showDialog();

        if (gd1.wasCanceled()) {
            IJ.error("Setting Energies canceled");
            return;
        }

        stepEnergyDbl = gd1.getNextNumber();

        stepEnergyTxt.setText(String.valueOf(stepEnergyDbl));
        startEnergyTxt.setText(String.valueOf(startEnergyDbl));

        // The step is entered as a positive size and applied as a drop per slice: start 100, step
        // 0.5 and 11 slices give 100 + 10 × −0.5 = 95.
        endEnergyDbl = startEnergyDbl + (imp.getStackSize() - 1) * -this.stepEnergyDbl;
        endEnergyTxt.setText(String.valueOf(endEnergyDbl));

        repaint();

    }

    /**
     * With linear energies only the end energy and the stack are passed; with a dat file the
     * per-slice array goes too.
     */
    public void extractAllSpectrum() {

        if (!datFile)
            roiManage.extractAllSpectrum(endEnergyDbl, stack);

        else
            roiManage.extractAllSpectrum(endEnergyDbl, stack, energies);

    }

    /**
     * Keeps the selection used for this spectrum and registers this frame for clicks on the new
     * plot canvas, so peaks can be picked on it.
     */
    public void extractSpectrum() {

        roi = imp.getRoi();
        if (!datFile)
            rawPlot = extractor.extractSpectrum(stack, imp, roi, startEnergyDbl, stepEnergyDbl, endEnergyDbl);
        else
            rawPlot = extractor.extractSpectrum(stack, imp, roi, startEnergyDbl, stepEnergyDbl, endEnergyDbl, energies);
        rawPlot.draw();
        ic = rawPlot.getCanvas();
        ic.addMouseListener(this);

    }

    /**
     * The first click sets the on peak and the second the off peak, each snapped by peakfinder and
     * marked by a vertical line from y 21 to y 219 drawn with ImageJ's Draw command on the current
     * image; the third click clears both lines with Clear and restarts the cycle without picking.
     */
    public void mouseClicked(MouseEvent e) {

        if (xcounter == 0) {

            pixels[0] = peakfinder(e.getX());

            IJ.makeLine(pixels[0], 21, pixels[0], 219);
            IJ.run("Draw");

            xcounter++;

        } else if (xcounter == 1) {

            pixels[1] = peakfinder(e.getX());

            IJ.makeLine(pixels[1], 21, pixels[1], 219);
            IJ.run("Draw");

            xcounter++;

        } else {

            IJ.makeLine(pixels[0], 21, pixels[0], 219);
            IJ.run("Clear");

            IJ.makeLine(pixels[1], 21, pixels[1], 219);
            IJ.run("Clear");

            IJ.makeLine(0, 0, 0, 0);

            xcounter = 0;

        }

    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Also listens for clicks on the normalized plot, so peaks can be picked from either plot.
     */
    public void normSpectrum() {

        normPlot = extractor.normalizeSpectrum();
        normPlot.draw();
        normic = normPlot.getCanvas();
        normic.addMouseListener(this);

    }

    // Converts a plot x coordinate to an energy (plot area starts at x = 50 and spans 450 pixels)
    // and returns the x coordinate of the nearest slice energy.
    public int peakfinder(int x) {

        int peakX = 0;

        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);

        // Linear energies: the click is turned into the nearest slice and back, so the result lies
        // on a slice. With start 100, end 95, step 0.5, 11 slices and x = 280, the energy is 95 +
        // 230 × 5 / 450 ≈ 97.56, the slice is 11 − round(5.11) = 6, the snapped energy is 95 + 5 ×
        // 0.5 = 97.5 and the returned x is about 275.
        if (!datFile) {

            try {

                if (counter == 0) {

                    onPeakEnergyDbl = endEnergyDbl + ((x - 50) * ((startEnergyDbl - endEnergyDbl) / 450));
                    // Slices are counted down from the end energy, so slice n holds the end and
                    // slice 1 the start.
                    onPeakSlice = stack.getSize() - (int) (Math.round((onPeakEnergyDbl - endEnergyDbl) / (Math.abs(stepEnergyDbl))));
                    onPeakEnergyDbl = endEnergyDbl + ((stack.getSize() - onPeakSlice) * (Math.abs(stepEnergyDbl)));

                    // Format and then parse rounds the energy to one decimal place before it is
                    // shown.
                    onPeakEnergyDbl = formatter.parse(formatter.format(onPeakEnergyDbl)).doubleValue();

                    peakX = (int) (50 + (onPeakEnergyDbl - endEnergyDbl) / ((startEnergyDbl - endEnergyDbl) / 450));	
                    onPeakEnergyTxt.setText(String.valueOf(onPeakEnergyDbl));
                    counter++;

                } else if (counter == 1) {

                    offPeakEnergyDbl = endEnergyDbl + ((x - 50) * ((startEnergyDbl - endEnergyDbl) / 450));
                    offPeakSlice = stack.getSize() - (int) (Math.round((offPeakEnergyDbl - endEnergyDbl) / Math.abs(stepEnergyDbl)));
                    offPeakEnergyDbl = endEnergyDbl + ((stack.getSize() - offPeakSlice) * Math.abs(stepEnergyDbl));

                    offPeakEnergyDbl = formatter.parse(formatter.format(offPeakEnergyDbl)).doubleValue();

                    peakX = (int) (50 + (offPeakEnergyDbl - endEnergyDbl) / ((startEnergyDbl - endEnergyDbl) / 450));
                    offPeakEnergyTxt.setText(String.valueOf(offPeakEnergyDbl));
                    counter--;

                }

            } catch (ParseException e) {
            }

        } else {

            // Start and end are taken from the array on each call, so the x scale follows the
            // loaded file rather than the fields.
            startEnergyDbl = energies[0];
            endEnergyDbl = energies[stack.getSize() - 1];

            try {

                if (counter == 0) {
                    onPeakSlice = 0;

                    onPeakEnergyDbl = endEnergyDbl + ((x - 50) * ((startEnergyDbl - endEnergyDbl) / 450));

                    onPeakEnergyDbl = formatter.parse(formatter.format(onPeakEnergyDbl)).doubleValue();

                    // Only an exact double match counts; if several entries match, the last one
                    // wins, and the slice is stored 1-based.
                    for (int i = 0; i < stack.getSize(); i++) {

                        if (onPeakEnergyDbl == energies[i])
                            onPeakSlice = i + 1;

                    }

                    // If nothing matched, the energy is lowered by 0.1 and the search is repeated,
                    // up to 100 times, so at most 10.0 below the click is tried; once a slice is
                    // found the remaining passes do nothing. If none matches, the slice stays 0
                    // and the lowered energy is still shown.
                    for (int i = 0; i < 100; i++) {

                        if (onPeakSlice == 0) {
                            onPeakEnergyDbl = onPeakEnergyDbl - .1;

                            onPeakEnergyDbl = formatter.parse(formatter.format(onPeakEnergyDbl)).doubleValue();

                            for (int t = 0; t < stack.getSize(); t++) {

                                if (onPeakEnergyDbl == energies[t])
                                    onPeakSlice = t + 1;

                            }

                        }

                    }

                    peakX = (int) (50 + (onPeakEnergyDbl - endEnergyDbl) / ((startEnergyDbl - endEnergyDbl) / 450));	
                    onPeakEnergyTxt.setText(String.valueOf(onPeakEnergyDbl));
                    counter++;

                } else if (counter == 1) {
                    // Same search as for the on peak, filling the off-peak slice and energy.
                    offPeakSlice = 0;

                    offPeakEnergyDbl = endEnergyDbl + ((x - 50) * ((startEnergyDbl - endEnergyDbl) / 450));

                    offPeakEnergyDbl = formatter.parse(formatter.format(offPeakEnergyDbl)).doubleValue();

                    for (int i = 0; i < stack.getSize(); i++) {

                        if (offPeakEnergyDbl == energies[i])
                            offPeakSlice = i + 1;

                    }

                    for (int i = 0; i < 100; i++) {

                        if (offPeakSlice == 0) {
                            offPeakEnergyDbl = offPeakEnergyDbl - .1;

                            offPeakEnergyDbl = formatter.parse(formatter.format(offPeakEnergyDbl)).doubleValue();

                            for (int t = 0; t < stack.getSize(); t++) {

                                if (offPeakEnergyDbl == energies[t])
                                    offPeakSlice = t + 1;

                            }

                        }

                    }

                    peakX = (int) (50 + (offPeakEnergyDbl - endEnergyDbl) / ((startEnergyDbl - endEnergyDbl) / 450));
                    offPeakEnergyTxt.setText(String.valueOf(offPeakEnergyDbl));
                    counter--;

                }

            } catch (ParseException e) {
            }

        }

        return peakX;

    }	

    /**
     * Runs once, and only when the top-left, top-right and bottom-right pixels of slice 1 all read
     * above 30000. It then applies ImageJ's AND command with the given value to one slice at a
     * time through the current window, returns to slice 1, resets the display range and restores
     * the selection that Select All replaced.
     */
    public void rescale() {

        roi = imp.getRoi();

        // Reads slice 1 as short pixels, which requires a 16-bit stack; the Rescale button is
        // enabled only for 16-bit images.
        short[] firstSlice = (short[]) stack.getPixels(1);
        // & 0xffff reads the signed short as unsigned, so a stored −1 becomes 65535 and passes the
        // 30000 test.
        int topLeft = firstSlice[0] & 0xffff;
        int topRight = firstSlice[imp.getWidth() - 1] & 0xffff;
        int bottomRight = firstSlice[imp.getWidth() * imp.getHeight() - 1] & 0xffff;

        if (converting && topLeft > 30000 && topRight > 30000 && bottomRight > 30000) {

            IJ.run("Select All");

            for (int i = 1; i <= stack.getSize(); i++) {

                IJ.run("AND...", "value=111111111111");
                IJ.run("Next Slice [>]");

            }

            IJ.run("Set Slice...", "slice=1");
            IJ.resetMinAndMax();
            imp.setRoi(roi);
            converting = false;

        }

    }

    public void roiManager() {

        roiManage.roiManager(imp, startEnergyDbl, stepEnergyDbl);

    }

    public void run(ImageProcessor ip) {

        IJ.showMessage("SpectrumExtracter_", "Hello world!");

    }

    public void run(String arg) {

        if (arg.equals("about")) {
            showAbout();
            return;
        }

        // The image that is current at start becomes the static working image, and its stack is
        // kept for later calls.
        imp = WindowManager.getCurrentImage();

        if (imp == null) {
            IJ.showMessage(
                    "SpectrumExtractor_",
                    "Please load the stack and select a region of interest before\n" + "starting the Spectrum Extracter.");
            return;
        }

        stack = imp.getStack();

        roi = imp.getRoi();

        if (readingvalues) {

            formatter.setMaximumFractionDigits(1);
            formatter.setMinimumFractionDigits(1);

            startEnergy();

            energyDialog();

            readingvalues = false;

        }

        // setlayout builds the Menu window, which disables Normalize and Division Map, so they
        // must be enabled after it.
        setlayout();

        if (imp.getRoi() != null) {

            normalizeButton.setEnabled(true);
            divMapButton.setEnabled(true);
            extractSpectrum();

        }

        show();

        repaint();

        // rawPlot is set only when a selection existed, hence the same test.
        if (imp.getRoi() != null)
            IJ.selectWindow(rawPlot.getTitle());

        IJ.run("Brightness/Contrast...");

    }

    /**
     * Wires every button and field to actionPerformed, opens the button window, and puts the
     * energy fields at the top of this frame and the peak fields in its centre. All fields are
     * read-only, so energies change only through the dialogs, the dat file and plot clicks.
     */
    private void setlayout() {

        startEnergyTxt.addActionListener(this);
        endEnergyTxt.addActionListener(this);
        stepEnergyTxt.addActionListener(this);

        onPeakEnergyTxt.addActionListener(this);
        offPeakEnergyTxt.addActionListener(this);

        preferencesButton.addActionListener(this);

        extractButton.addActionListener(this);
        normalizeButton.addActionListener(this);
        divMapButton.addActionListener(this);

        roiCopyButton.addActionListener(this);
        extractRoiButton.addActionListener(this);
        resetEnergyButton.addActionListener(this);

        rescaleButton.addActionListener(this);

        datEnergyButton.addActionListener(this);

        buttons = new Menu(this);
        buttons.setLocation(670, 90);

        endEnergyTxt.setEditable(false);
        startEnergyTxt.setEditable(false);
        stepEnergyTxt.setEditable(false);

        onPeakEnergyTxt.setEditable(false);
        offPeakEnergyTxt.setEditable(false);

        // Same end-energy rule as in energyDialog: start plus (slices − 1) times the negated step.
        endEnergyDbl = startEnergyDbl + (imp.getStackSize() - 1) * -this.stepEnergyDbl;
        endEnergyTxt.setText(String.valueOf(endEnergyDbl));

        setSize(600, 100);
        setLayout(cbl);

        startEnergyTxt.setColumns(7);
        endEnergyTxt.setColumns(7);

        onPeakEnergyTxt.setColumns(7);
        offPeakEnergyTxt.setColumns(7);

        dataPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        dataPanel.add(this.startEnergyLab);
        dataPanel.add(this.startEnergyTxt);
        dataPanel.add(new Label(this.energyUnitsStr));
        dataPanel.add(new Label(this.spacerStr));

        dataPanel.add(this.endEnergyLab);
        dataPanel.add(this.endEnergyTxt);
        dataPanel.add(new Label(this.energyUnitsStr));
        dataPanel.add(new Label(this.spacerStr));

        dataPanel.add(this.stepEnergyLab);
        dataPanel.add(this.stepEnergyTxt);
        dataPanel.add(new Label(this.energyUnitsStr));

        dataPanel.setBounds(0, 0, 100, 100);
        dataPanel.setSize(100, 100);

        add(dataPanel, BorderLayout.NORTH);

        peakPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

        peakPanel.add(this.onPeakLabel);
        peakPanel.add(this.onPeakEnergyTxt);
        peakPanel.add(new Label(this.energyUnitsStr));
        peakPanel.add(new Label(this.spacerStr));

        peakPanel.add(this.offPeakLabel);
        peakPanel.add(this.offPeakEnergyTxt);
        peakPanel.add(new Label(this.energyUnitsStr));

        middlePanel.setLayout(new BorderLayout());

        middlePanel.add(peakPanel, BorderLayout.NORTH);

        add(middlePanel, BorderLayout.CENTER);

    }

    void showAbout() {

        IJ.showMessage("About SpectrumExtractor_...", "This plugin is designed to allow you to extract\n"
                + "information from the grey levels of a stack of\n" + "images in a Region of Interest.");

    }

    /**
     * The returned array is read in the order on peak, off peak, start, step.
     */
    public void startEnergy() {

        startEnergy energy = new startEnergy();
        double[] values = energy.startEnergy();

        stepEnergyDbl = values[3];
        startEnergyDbl = values[2];
        onPeakEnergyDbl = values[0];
        offPeakEnergyDbl = values[1];

        stepEnergyTxt.setText(String.valueOf(stepEnergyDbl));
        onPeakEnergyTxt.setText(String.valueOf(onPeakEnergyDbl));
        offPeakEnergyTxt.setText(String.valueOf(offPeakEnergyDbl));
        startEnergyTxt.setText(String.valueOf(startEnergyDbl));

    }

    /**
     * Parses all five fields in order and returns false at the first that fails; values parsed
     * before it keep their new contents, so bad on-peak text still leaves start, end and step
     * updated.
     */
    public boolean validateData() {

        try {

            startEnergyDbl = Double.parseDouble(this.startEnergyTxt.getText());
            endEnergyDbl = Double.parseDouble(this.endEnergyTxt.getText());
            stepEnergyDbl = Double.parseDouble(this.stepEnergyTxt.getText());

            onPeakEnergyDbl = Double.parseDouble(this.onPeakEnergyTxt.getText());
            offPeakEnergyDbl = Double.parseDouble(this.offPeakEnergyTxt.getText());

            return true;

        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Preferences window holding the owner's two checkboxes. Each opening sets Invert Division Map
     * back to checked; until the first opening that box is unchecked, since new Checkbox() starts
     * unchecked.
     */
    public static class Pref extends PlugInFrame {

        private final SpectrumExtractor_ owner;

        public Pref(SpectrumExtractor_ owner) {

            super("Preferences");
            this.owner = owner;

            setLayout(new GridLayout(1, 1));

            owner.prefPanel.setLayout(new GridLayout(2, 1));

            owner.invertMapPanel.add(owner.invertDivMapLabel);
            owner.invertDivMapCB.setState(true);
            owner.invertMapPanel.add(owner.invertDivMapCB);

            owner.prefPanel.add(owner.invertMapPanel);

            owner.peaksPanel.add(owner.displayPeaksLabel);
            owner.peaksPanel.add(owner.displayPeaksCB);

            owner.prefPanel.add(owner.peaksPanel);

            add(owner.prefPanel);

            pack();
            show();

        }

    }

    /**
     * Separate window with the nine action buttons in one column, which sets their starting
     * states: Gen Spectrum, Copy Roi, Reset Energies, Energies from Dat and Preferences on,
     * Division Map, Normalize and Roi Spectrum off, and Rescale on only for 16-bit images. It
     * reads the static imp, so run must set that first.
     */
    public static class Menu extends PlugInFrame {

        private final SpectrumExtractor_ owner;

        public Menu(SpectrumExtractor_ owner) {

            super("Spectrum_Extractor");
            this.owner = owner;

            setLayout(new FlowLayout());

            owner.buttonPanel.setLayout(new GridLayout(9, 1));

            owner.extractButton.setEnabled(true);
            owner.buttonPanel.add(owner.extractButton);

            owner.divMapButton.setEnabled(false);
            owner.buttonPanel.add(owner.divMapButton);

            if (imp.getType() == ImagePlus.GRAY16)
                owner.rescaleButton.setEnabled(true);
            else
                owner.rescaleButton.setEnabled(false);
            owner.buttonPanel.add(owner.rescaleButton);

            owner.normalizeButton.setEnabled(false);
            owner.buttonPanel.add(owner.normalizeButton);

            owner.roiCopyButton.setEnabled(true);
            owner.buttonPanel.add(owner.roiCopyButton);

            owner.extractRoiButton.setEnabled(false);
            owner.buttonPanel.add(owner.extractRoiButton);

            owner.resetEnergyButton.setEnabled(true);
            owner.buttonPanel.add(owner.resetEnergyButton);

            owner.datEnergyButton.setEnabled(true);
            owner.buttonPanel.add(owner.datEnergyButton);

            owner.preferencesButton.setEnabled(true);
            owner.buttonPanel.add(owner.preferencesButton);

            add(owner.buttonPanel);

            pack();
            show();

        }

    }

}
