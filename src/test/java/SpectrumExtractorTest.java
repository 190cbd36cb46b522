/*
 * Drives the SpectrumExtractor_ plug-in as a user would, with every test running on the JUnit
 * thread. Each test opens a 60 by 40 stack and starts the plug-in, with macro options answering
 * its dialogs. It then presses buttons by calling their listeners and clicks the plot canvas.
 * Results are read back from text fields, plot values, pixels, text windows and the captured
 * standard output. The only state carried between tests is output.txt, which saveInputs writes and
 * startEnergy reads; it is deleted around every test. A stack must be shown before start, and
 * start must run before any press or click.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.plugin.frame.PlugInDialog;
import ij.plugin.frame.PlugInFrame;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.text.TextWindow;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs SpectrumExtractor_ as ImageJ does: a stack open and current, the plug-in's buttons pressed
 * by action events, plot clicks dispatched to the plot canvas, dialogs answered by macro options.
 */
public class SpectrumExtractorTest {

    /**
     * Gives the raw value of pixel (x, y) on a slice numbered from 1.
     */
    interface Pixel { int value(int slice, int x, int y); }

    /**
     * Covers x 10..29 and y 10..19, so (15,15) lies inside and (2,2) outside.
     */
    private static final Roi RECT = new Roi(10, 10, 20, 10);
    private final PrintStream stdout = System.out;
    /**
     * Collects what the plug-in prints, so tests can search it for the text of its messages.
     */
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
    /**
     * This file sits in the working directory; saveInputs writes it and startEnergy reads it back.
     */
    private final File output = new File("output.txt");

    @Before
    public void setUp() {
        // ImageJ's Macro.getOptions hands back options only to threads whose name starts with
        // "Run$_", so without this rename every dialog would wait for the user.
        Thread.currentThread().setName("Run$_test");
        System.setOut(new PrintStream(messages, true));
        // Without the delete, energies saved by an earlier test could feed this test's start.
        output.delete();
        // Draw uses the foreground colour and Clear the background: black marks on the white plot.
        Toolbar.setForegroundColor(Color.black);
        Toolbar.setBackgroundColor(Color.white);
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        output.delete();
        // Every window still shown is closed, each in the way its type expects.
        for (Window w : Window.getWindows()) {
            if (!w.isDisplayable())
                continue;
            // Clearing changes first keeps close from asking whether to save.
            if (w instanceof ImageWindow) {
                ((ImageWindow) w).getImagePlus().changes = false;
                ((ImageWindow) w).close();
            } else if (w instanceof PlugInFrame)
                ((PlugInFrame) w).close();
            else if (w instanceof PlugInDialog)
                ((PlugInDialog) w).close();
            else
                w.dispose();
            // Dropping the window from ImageJ's list means the next test starts with no current
            // window and an image count of zero.
            WindowManager.removeWindow(w);
        }
    }

    // ---- helpers ----

    static ImagePlus stack(int bits, int slices, Pixel pixel) {
        ImageStack stack = new ImageStack(60, 40);
        for (int s = 1; s <= slices; s++) {
            // Values are stored raw with set; rectStack's largest 8-bit value is 121, so nothing
            // is cut.
            ImageProcessor ip = bits == 8 ? new ByteProcessor(60, 40) : new ShortProcessor(60, 40);
            for (int y = 0; y < 40; y++)
                for (int x = 0; x < 60; x++)
                    ip.set(x, y, pixel.value(s, x, y));
            stack.addSlice(ip);
        }
        ImagePlus imp = new ImagePlus("energies", stack);
        // Showing the stack makes it the current image the plug-in works on.
        imp.show();
        return imp;
    }

    /** Slice s holds 10 * s inside RECT and s * s outside. */
    static ImagePlus rectStack(int bits, int offset) {
        // Example: slice 3 holds offset + 30 at (15,15) and offset + 9 at (2,2).
        return stack(bits, 11, (s, x, y) -> offset + (RECT.contains(x, y) ? 10 * s : s * s));
    }

    static void start(String options) {
        Macro.setOptions(options);
        // An empty argument makes the normal start; aboutShowsTextOnly passes "about" instead.
        IJ.runPlugIn("SpectrumExtractor_", "");
    }

    static Frame frame(String title) {
        // The plug-in shows two windows: "SpectrumExtractor" with the energy fields and
        // "Spectrum_Extractor" with the buttons.
        for (Frame f : Frame.getFrames())
            if (f.isVisible() && f.getTitle().equals(title))
                return f;
        return null;
    }

    /**
     * Searches depth first in component order, so fields() gets its text fields in the order the
     * window lays them out.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                find((Container) child, type, found);
        }
        return found;
    }

    static Button button(String label) {
        for (Button b : find(frame("Spectrum_Extractor"), Button.class, new ArrayList<>()))
            if (b.getLabel().equals(label))
                return b;
        throw new AssertionError("no button " + label);
    }

    static void press(String label, String options) {
        // Options are set before the press so a dialog opened by the handler reads them; null
        // clears what an earlier press left.
        Macro.setOptions(options);
        Button b = button(label);
        // The listeners run right here on the test thread, so their results can be checked on the
        // next line.
        for (ActionListener l : b.getActionListeners())
            l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
    }

    /** Start, end, step, on peak and off peak, as the plug-in window shows them. */
    static String[] fields() {
        // Index 0 is start, 1 end, 2 step, 3 on peak and 4 off peak.
        List<TextField> fields = find(frame("SpectrumExtractor"), TextField.class, new ArrayList<>());
        String[] text = new String[fields.size()];
        for (int i = 0; i < text.length; i++)
            text[i] = fields.get(i).getText();
        return text;
    }

    static PlotWindow plot() {
        // The newest plot is taken to be the current window, as it is after start or Gen Spectrum.
        return (PlotWindow) WindowManager.getCurrentWindow();
    }

    static void click(int x) {
        ImageCanvas c = WindowManager.getCurrentWindow().getCanvas();
        // The y value is fixed at 100 because only x decides the energy picked.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, 100, 1, false));
    }

    static int imageCount() {
        return WindowManager.getImageCount();
    }

    static void assertValues(float[] expected, float[] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], actual[i], 1e-5);
    }

    static float[] series(float first, float step, int n) {
        float[] values = new float[n];
        for (int i = 0; i < n; i++)
            values[i] = first + i * step;
        return values;
    }

    static File datFile(String... lines) throws Exception {
        File dat = File.createTempFile("energies", ".dat");
        dat.deleteOnExit();
        Files.write(dat.toPath(), List.of(lines));
        return dat;
    }

    /** The rounded mean of slices centre-1..centre+1 at pixel (x, y), read unsigned. */
    static double average3(ImagePlus imp, int centre, int x, int y) {
        double sum = 0;
        for (int s = centre - 1; s <= centre + 1; s++)
            sum += imp.getStack().getProcessor(s).get(x, y);
        return Math.round(sum / 3);
    }

    // ---- start, saved energies, rescale, reset, about ----

    @Test
    public void startAsksEnergiesAndShowsAllButtons() {
        stack(8, 21, (s, x, y) -> s);
        // Example: 21 slices from 300 in steps of 0.5 end at 300 - 20 * 0.5 = 290, as f[1] shows.
        start("starting=300 step=0.5");
        String[] f = fields();
        assertEquals("300.0", f[0]);
        assertEquals("290.0", f[1]);
        assertEquals("0.5", f[2]);
        assertEquals(9, find(frame("Spectrum_Extractor"), Button.class, new ArrayList<>()).size());
        // Rescale starts disabled on this 8-bit stack and enabled on the 16-bit stack of the next
        // test.
        assertFalse(button("Rescale").isEnabled());
        assertTrue(button("Gen Spectrum").isEnabled());
    }

    @Test
    public void startWithoutImageShowsMessage() {
        start("starting=300 step=0.5");
        assertTrue(messages.toString().contains("Please load the stack"));
        assertNull(frame("SpectrumExtractor"));
        assertNull(frame("Spectrum_Extractor"));
    }

    @Test
    public void startReadsSavedEnergies() {
        // Saves on peak 285, off peak 280, start 300 and step 0.5.
        new saveInputs().saveInputs(285, 280, 300, 0.5);
        stack(8, 21, (s, x, y) -> s);
        // output.txt holds dot decimals whatever the locale; in German the dot groups digits.
        Locale locale = Locale.getDefault();
        // Under the German locale the dot groups digits, so the file's dot decimals must still be
        // read as decimals.
        Locale.setDefault(Locale.GERMANY);
        try {
            start("keep");
        } finally {
            // The default is restored even on failure so other tests format numbers as before.
            Locale.setDefault(locale);
        }
        String[] f = fields();
        assertEquals("300.0", f[0]);
        assertEquals("0.5", f[2]);
        assertEquals("285.0", f[3]);
        assertEquals("280.0", f[4]);
    }

    @Test
    public void rescaleMasksEverySliceOnlyWhenCornersAreHigh() {
        // Every value is above 30000; after Rescale each pixel keeps only its low 12 bits.
        Pixel high = (s, x, y) -> 30001 + 97 * s + 13 * x + 7 * y;
        ImagePlus imp = stack(16, 3, high);
        start("starting=300 step=1");
        assertTrue(button("Rescale").isEnabled());
        press("Rescale", null);
        for (int s = 1; s <= 3; s++)
            for (int y = 0; y < 40; y += 3)
                for (int x = 0; x < 60; x += 3)
                    assertEquals(high.value(s, x, y) & 4095, imp.getStack().getProcessor(s).get(x, y));
        assertFalse(button("Rescale").isEnabled());
        // Starts over with clean windows and no saved file before the second stack.
        tearDown();
        setUp();

        // Only the pixel at (59,0) is 30000; after Rescale that pixel and the others keep their
        // values.
        Pixel lowCorner = (s, x, y) -> x == 59 && y == 0 ? 30000 : 40000 + s;
        imp = stack(16, 3, lowCorner);
        start("starting=300 step=1");
        press("Rescale", null);
        assertEquals(30000, imp.getStack().getProcessor(1).get(59, 0));
        assertEquals(40002, imp.getStack().getProcessor(2).get(5, 5));
    }

    @Test
    public void resetEnergiesAsksAgainInNewWindows() {
        stack(8, 21, (s, x, y) -> s);
        start("starting=300 step=0.5");
        Frame oldMain = frame("SpectrumExtractor");
        Frame oldButtons = frame("Spectrum_Extractor");
        // Example: 200 - 20 * 2 = 160 becomes the new end energy.
        press("Reset Energies", "starting=200 step=2");
        assertFalse(oldMain.isDisplayable());
        assertFalse(oldButtons.isDisplayable());
        assertNotSame(oldMain, frame("SpectrumExtractor"));
        String[] f = fields();
        assertEquals("200.0", f[0]);
        assertEquals("160.0", f[1]);
    }

    @Test
    public void aboutShowsTextOnly() {
        IJ.runPlugIn("SpectrumExtractor_", "about");
        assertTrue(messages.toString().contains("extract"));
        assertNull(frame("SpectrumExtractor"));
    }

    // ---- spectra ----

    @Test
    public void genSpectrumPlotsTheCurrentSelection() {
        ImagePlus imp = rectStack(8, 0);
        start("starting=100 step=1");
        imp.setRoi(RECT);
        press("Gen Spectrum", null);
        // With 11 slices from 100 in steps of 1 the energies fall to 90, and RECT's mean on slice
        // s is 10 * s.
        assertValues(series(100, -1, 11), plot().getPlot().getXValues());
        assertValues(series(10, 10, 11), plot().getPlot().getYValues());

        // Half of this selection lies in RECT: (10 s + s * s) / 2.
        imp.setRoi(new Roi(0, 10, 20, 10));
        press("Gen Spectrum", null);
        float[] y = plot().getPlot().getYValues();
        for (int s = 1; s <= 11; s++)
            assertEquals((10 * s + s * s) / 2f, y[s - 1], 1e-4);

        press("Normalize", null);
        assertTrue(plot().getTitle().startsWith("Normalized"));
        float[] norm = plot().getPlot().getYValues();
        // (10 s + s * s) / 2 rises with s, so slice 1 maps to 0, slice 11 maps to 1 and the values
        // between rise strictly.
        assertEquals(0, norm[0], 1e-6);
        assertEquals(1, norm[10], 1e-6);
        for (int i = 1; i < 11; i++)
            assertTrue(norm[i] > norm[i - 1]);
    }

    @Test
    public void genSpectrumRefusesMissingAndLineSelections() {
        ImagePlus imp = rectStack(8, 0);
        start("starting=100 step=1");
        int images = imageCount();
        press("Gen Spectrum", null);
        assertTrue(messages.toString().contains("Please select a Region of Interest."));
        imp.setRoi(new Line(0, 0, 30, 30));
        press("Gen Spectrum", null);
        assertTrue(messages.toString().contains("does not work with line selections"));
        // Neither refusal opens a plot window.
        assertEquals(images, imageCount());
    }

    @Test
    public void plotClicksPickPeaksAndClearMarkers() {
        rectStack(8, 0).setRoi(RECT);
        start("starting=100 step=1");
        // peakfinder's frame: end energy at x 50, start energy at x 500.
        assertEquals(50, plot().getPlot().getDrawingFrame().x);
        assertEquals(450, plot().getPlot().getDrawingFrame().width);
        assertSame(plot().getPlot().getProcessor(), plot().getImagePlus().getProcessor());
        assertArrayEquals(new double[] {90, 100}, Arrays.copyOf(plot().getPlot().getLimits(), 2), 1e-9);
        click(275);
        assertEquals("95.0", fields()[3]);
        click(140);
        assertEquals("92.0", fields()[4]);
        ImageProcessor ip = plot().getImagePlus().getProcessor();
        // Each pick leaves a black column on the plot at its x.
        assertEquals(0, ip.get(275, 120));
        assertEquals(0, ip.get(140, 120));
        // A third click leaves both marked columns white again.
        click(400);
        ip = plot().getImagePlus().getProcessor();
        assertEquals(255, ip.get(275, 120));
        assertEquals(255, ip.get(140, 120));
    }

    @Test
    public void datEnergiesFeedFieldsPlotPeaksAndRoiSpectrum() throws Exception {
        // Read last line first: slice 1 takes 100.0, slice 11 takes 95.0.
        String[] lines = new String[11];
        for (int i = 0; i < 11; i++)
            lines[i] = (95 + 0.5 * i) + " counts";
        File dat = datFile(lines);
        ImagePlus imp = rectStack(8, 0);
        start("starting=300 step=1");
        press("Energies from Dat", "path=[" + dat.getPath() + "]");
        assertEquals("100.0", fields()[0]);
        assertEquals("95.0", fields()[1]);

        imp.setRoi(RECT);
        press("Gen Spectrum", null);
        assertValues(series(100, -0.5f, 11), plot().getPlot().getXValues());
        click(275);
        // The plot now spans 95..100, so the same x of 275 lands halfway, at 97.5.
        assertEquals("97.5", fields()[3]);

        press("Copy Roi", null);
        press("Roi Spectrum", null);
        TextWindow tw = (TextWindow) WindowManager.getWindow("Spectrum Values energies");
        // Row 1 is slice 2: energy 99.5 with two decimals, and RECT holds 20 there.
        assertEquals("99.50\t20", tw.getTextPanel().getLine(1));
    }

    @Test
    public void copyRoiAndRoiSpectrumListEachSelection() {
        // An offset of 32768 puts every 16-bit value above the signed short range.
        ImagePlus imp = rectStack(16, 32768);
        start("starting=100 step=1");
        imp.setRoi(RECT);
        press("Copy Roi", null);
        imp.setRoi(new Roi(35, 20, 10, 10));
        press("Copy Roi", null);

        ImagePlus marks = WindowManager.getImage("Regions_of_Interest energies");
        assertEquals(2, imageCount());
        // Marks are black outlines on white: left edges are 0 and the inside of the second
        // selection is 255.
        assertEquals(0, marks.getProcessor().get(10, 15));
        assertEquals(0, marks.getProcessor().get(35, 25));
        assertEquals(255, marks.getProcessor().get(40, 25));

        press("Roi Spectrum", null);
        TextWindow tw = (TextWindow) WindowManager.getWindow("Spectrum Values energies");
        // Columns run newest selection first; the values listed come without the 32768 offset.
        assertEquals("Energy\troi 2\troi 1", tw.getTextPanel().getColumnHeadings());
        assertEquals(11, tw.getTextPanel().getLineCount());
        assertEquals("100\t1\t10", tw.getTextPanel().getLine(0));
        assertEquals("90\t121\t110", tw.getTextPanel().getLine(10));
        assertFalse(button("Roi Spectrum").isEnabled());

        // A second round, with the first round's marker image still open, marks a new image only.
        imp.setRoi(new Roi(2, 2, 5, 5));
        press("Copy Roi", null);
        imp.setRoi(new Roi(50, 2, 5, 5));
        press("Copy Roi", null);
        int[] ids = WindowManager.getIDList();
        // The last ID in the list is taken to be the newest image.
        ImageProcessor newer = WindowManager.getImage(ids[ids.length - 1]).getProcessor();
        assertEquals(0, newer.get(2, 4));
        assertEquals(0, newer.get(50, 4));
        assertEquals(255, marks.getProcessor().get(50, 4));
        assertEquals(255, marks.getProcessor().get(2, 4));
    }

    // ---- division map ----

    /** Starts on the stack with RECT selected and picks on peak 95 (slice 6), off peak 92 (slice 9). */
    static void pickPeaks(ImagePlus imp) {
        imp.setRoi(RECT);
        // The clicks at 275 and 140 pick 95 and 92, as in plotClicksPickPeaksAndClearMarkers.
        start("starting=100 step=1");
        click(275);
        click(140);
    }

    static ImagePlus map() {
        return WindowManager.getImage("Division Map 95.0 / 92.0");
    }

    @Test
    public void divisionMap8BitDividesAveragesAndSavesInputs() {
        ImagePlus imp = rectStack(8, 0);
        pickPeaks(imp);
        press("Division Map", "slices=3");
        ImageProcessor map = map().getProcessor();
        // Checks one pixel inside RECT and one outside, each against 3-slice averages on slices
        // 5..7 and 8..10.
        assertEquals(average3(imp, 6, 15, 15) / average3(imp, 9, 15, 15), map.getf(15, 15), 1e-6);
        assertEquals(average3(imp, 6, 2, 2) / average3(imp, 9, 2, 2), map.getf(2, 2), 1e-6);
        map().changes = false;
        map().close();

        // After Preferences is pressed, the next map is off peak over on peak.
        press("Preferences", null);
        press("Division Map", "slices=3");
        assertEquals(average3(imp, 9, 2, 2) / average3(imp, 6, 2, 2), map().getProcessor().getf(2, 2), 1e-6);

        double[] saved = new startEnergy().startEnergy();
        // Saved in the order on peak, off peak, start and step.
        assertArrayEquals(new double[] {95, 92, 100, 1}, saved, 1e-9);
    }

    @Test
    public void divisionMap16BitReadsPixelsUnsigned() {
        ImagePlus imp = rectStack(16, 40000);
        pickPeaks(imp);
        press("Division Map", "slices=3");
        assertEquals(average3(imp, 6, 2, 2) / average3(imp, 9, 2, 2), map().getProcessor().getf(2, 2), 1e-6);
        assertEquals(average3(imp, 6, 15, 15) / average3(imp, 9, 15, 15), map().getProcessor().getf(15, 15), 1e-6);
    }

    @Test
    public void displayPeakSlicesShowsBothSlices() {
        ImagePlus imp = rectStack(8, 0);
        pickPeaks(imp);
        press("Preferences", null);
        List<Checkbox> boxes = find(frame("Preferences"), Checkbox.class, new ArrayList<>());
        assertTrue(boxes.get(0).getState());
        boxes.get(1).setState(true);
        press("Division Map", "slices=3");
        assertNotNull(map());
        // These are single slices, not averages: slice 6 holds 6 * 6 and slice 9 holds 9 * 9 at
        // (2,2).
        assertEquals(36, WindowManager.getImage("On Peak 95.0").getProcessor().get(2, 2));
        assertEquals(81, WindowManager.getImage("Off Peak 92.0").getProcessor().get(2, 2));
    }

    @Test
    public void averagingWindowPastStackMakesNoMapAndEvenCountIsLowered() {
        ImagePlus imp = rectStack(8, 0);
        pickPeaks(imp);
        // An even count brings a message, yet the map still matches a 3-slice average.
        press("Division Map", "slices=4");
        assertTrue(messages.toString().contains("Must be an odd integer"));
        assertEquals(average3(imp, 6, 2, 2) / average3(imp, 9, 2, 2), map().getProcessor().getf(2, 2), 1e-6);
        int images = imageCount();
        // Seven slices centred on slice 9 would reach slice 12, past the 11 slices of the stack.
        press("Division Map", "slices=7");
        assertTrue(messages.toString().contains("Exception"));
        // The failed run opens no image.
        assertEquals(images, imageCount());
        // The earlier map run saved its inputs; once the file is gone, startEnergy gives four
        // zeros.
        assertTrue(output.delete());
        assertArrayEquals(new double[4], new startEnergy().startEnergy(), 0);
    }
}
