/*
 * Drives the RSKennzeichen MIDlet inside MicroEmulator's headless device and checks each job by
 * calling the canvas's key and paint methods and the MIDlet's commandAction directly on the test
 * thread. One MIDlet and canvas, started once, are shared by every test, so state carries over and
 * the reset command before each test clears the entered code. Private fields are read and written
 * by reflection. The screen text is recovered by painting into a Graphics stub that turns
 * font-sheet regions back into characters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test per job of shared/JOBS.md, then the rules they rest on, through the MIDlet as
 * MicroEmulator's headless device starts it. Tests run in name order: exit (job 9) comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RSKennzeichenTest
{
	/**
	 * Set once in start and shared by all tests, so anything a test leaves behind, such as a saved
	 * home, is seen by the tests after it.
	 */
	private static RSKennzeichen midlet;
	private static KennzeichenCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		// The system class loader makes the device load the same RSKennzeichen and
		// KennzeichenCanvas classes as this test, which the casts below and the static loading
		// flag rely on. With in-memory RMS, no home saved by an earlier run is present.
		Headless.main(new String[]{"--rms","memory","--appclassloader","system","RSKennzeichen"});
		midlet=(RSKennzeichen)MIDletBridge.getCurrentMIDlet();
		canvas=(KennzeichenCanvas)field(midlet,"canvas");
	}

	@Before
	public void reset() throws Exception
	{
		// Gives each test an empty code, so key sequences start from "_".
		command("resetCommand");
	}

	@Test
	public void job1StartLoadsEveryResourceAndShowsLookupView() throws Exception
	{
		assertFalse(KennzeichenCanvas.loading);
		assertEquals(29,((Vector)field(canvas,"plateEntries")).size());
		assertTrue(screen().startsWith("Kfz-Kennzeichen\nDeutschlands\nKennzeichen:\n"));
		// The start has already finished, so the flag is raised by hand to paint the load screen.
		// The finally block lowers it again so later paints show the lookup view.
		KennzeichenCanvas.loading=true;
		try
		{
			assertEquals("Lade Daten:\nLandkarte 1 -> i.O.\nLandkarte 2 -> i.O.\nHilfe 1     -> i.O.\nHilfe 2     -> i.O.\n"
				+"Heimatkreis -> i.O.\nFähnchen    -> i.O.\nMusik       -> i.O.\nKennzeichen -> i.O.",screen());
		}
		finally
		{
			KennzeichenCanvas.loading=false;
		}
	}

	@Test
	public void job2MultiTapLooksUpAKnownCode() throws Exception
	{
		// Multi-tap: 33 gives E, 777 gives R and 9999 gives Z, so three letters are built without
		// any direct letter keys.
		press(new int[]{'3','3','7','7','7','9','9','9','9'});
		assertEquals("ERZ",canvas.getInput());
		waitFor("ERZ_");
		assertEquals("Erzgebirgskreis",field(canvas,"meaning"));
		assertEquals("Landkreis",field(canvas,"meaningDetail"));
		assertEquals("Annaberg-Buchholz",field(canvas,"seat"));
		assertEquals("",field(canvas,"region"));
		assertEquals("Sachsen",field(canvas,"state"));
		assertEquals("",field(canvas,"remark"));
		assertEquals(50.58f,((Float)field(canvas,"targetLat")).floatValue(),0.001f);
		// The distance is measured from the default home, because no home has been saved yet at
		// this point.
		assertTrue(screen().endsWith("\nEntfernung ca. 30km"));
	}

	@Test
	public void job2MultiTapWrapsAndUnknownCodeIsNotFound() throws Exception
	{
		String seen="";
		for (int i=0;i<5;i++)
		{
			canvas.keyPressed('2');
			seen+=canvas.getInput();
		}
		// Five presses of '2' cycle A, B, C, Ä and then wrap back to A.
		assertEquals("ABCÄA",seen);
		waitFor("A_");
		assertEquals("KENNZEICHEN NICHT GEFUNDEN!",field(canvas,"meaning"));
		assertEquals("",field(canvas,"state"));
		assertEquals(0f,((Float)field(canvas,"targetLat")).floatValue(),0f);
	}

	@Test
	public void job2DirectLettersLookUpAtOnceUpToThreeLetters() throws Exception
	{
		// Lowercase t becomes T and 246 becomes Ö. X is dropped because the code already holds
		// three letters, and the lookup is immediate, so no wait is needed.
		press(new int[]{'t',246,'L','X'});
		assertEquals("TÖL_",canvas.getInput());
		assertEquals("Bad Tölz-Wolfratshausen",field(canvas,"meaning"));
		assertEquals("Oberbayern",field(canvas,"region"));
		press(new int[]{'2'});
		// Gives any delayed multi-tap step time to run; the code must still be the three letters.
		Thread.sleep(900);
		assertEquals("TÖL_",canvas.getInput());
	}

	@Test
	public void job3DeleteDropsTheLastLetterThenClears() throws Exception
	{
		press(new int[]{'H','R','O'});
		assertEquals("Rostock",field(canvas,"meaning"));
		// '0' drops O, and HR is not a known code.
		press(new int[]{'0'});
		assertEquals("HR_",canvas.getInput());
		assertEquals("KENNZEICHEN NICHT GEFUNDEN!",field(canvas,"meaning"));
		// Key 8 drops another letter, leaving H.
		press(new int[]{8});
		assertEquals("Hannover",field(canvas,"meaning"));
		// Key -8 clears the whole code and the target at once.
		press(new int[]{-8});
		assertEquals("_",canvas.getInput());
		assertEquals("",field(canvas,"meaning"));
		assertEquals(0f,((Float)field(canvas,"targetLat")).floatValue(),0f);
	}

	@Test
	public void job4BrowsingWrapsBothWaysAndHeldKeysRepeat() throws Exception
	{
		// From an empty code the first step lands on B. The next two steps show the list wrapping
		// from B to Z and back to B.
		press(new int[]{-4});
		assertEquals("B",canvas.getInput());
		assertEquals("Berlin",field(canvas,"meaning"));
		press(new int[]{-3});
		assertEquals("Z",canvas.getInput());
		assertEquals("Zwickau",field(canvas,"meaning"));
		press(new int[]{-2});
		assertEquals("B",canvas.getInput());
		canvas.keyRepeated(-151);
		assertEquals("C",canvas.getInput());
		canvas.keyRepeated(-150);
		canvas.keyRepeated(-150);
		assertEquals("Z",canvas.getInput());
	}

	@Test
	public void job5SelectSavesHomeForTheNextStart() throws Exception
	{
		press(new int[]{'B','*'});
		// Opening with createIfNecessary false would throw if select had not created the store.
		// Records 1 and 2 hold latitude and longitude as decimal text.
		RecordStore rs=RecordStore.openRecordStore("rskfz",false);
		assertEquals(52.52,Double.parseDouble(new String(rs.getRecord(1))),0.001);
		assertEquals(13.40,Double.parseDouble(new String(rs.getRecord(2))),0.001);
		rs.closeRecordStore();
		assertTrue(screen().endsWith("\nEntfernung ca. 0km"));
		press(new int[]{'P'});
		assertTrue(screen().endsWith("\nEntfernung ca. 30km"));
		// Clearing homeLat in memory shows that loadHome really reads the stored record back.
		setField("homeLat",Double.valueOf(0));
		assertTrue(canvas.loadHome());
		assertEquals(52.52,((Double)field(canvas,"homeLat")).doubleValue(),0.001);
	}

	@Test
	public void job5SelectWithNoEntryRestoresTheDefaultHomeUnsaved() throws Exception
	{
		RecordStore rs=RecordStore.openRecordStore("rskfz",true);
		// Comparing the store version before and after proves that select with no code writes
		// nothing.
		int version=rs.getVersion();
		rs.closeRecordStore();
		setField("homeLat",Double.valueOf(1));
		press(new int[]{-5});
		assertEquals(50.74,((Double)field(canvas,"homeLat")).doubleValue(),0);
		assertEquals(12.75,((Double)field(canvas,"homeLon")).doubleValue(),0);
		rs=RecordStore.openRecordStore("rskfz",true);
		assertEquals(version,rs.getVersion());
		rs.closeRecordStore();
	}

	@Test
	public void job6HelpScrollsOutThenTheLookupViewReturns() throws Exception
	{
		press(new int[]{'1'});
		assertEquals(Player.STARTED,((Player)field(canvas,"player")).getState());
		assertTrue(((Boolean)field(canvas,"helpMode")).booleanValue());
		// Keys pressed while help runs leave the code empty.
		press(new int[]{'B','0',-4});
		assertEquals("_",canvas.getInput());
		// Allows up to 70 s for the help image to scroll out, checking every 200 ms.
		long end=System.currentTimeMillis()+70000;
		while (((Boolean)field(canvas,"helpMode")).booleanValue())
		{
			if (System.currentTimeMillis()>end)
				fail("help did not end");
			Thread.sleep(200);
		}
		assertTrue(canvas.getHelpOffset()>=canvas.getHelp1Image().getHeight());
		try
		{
			// Scheduling on a java.util.Timer throws IllegalStateException once it has been
			// cancelled, which proves help stopped its timer.
			canvas.getTimer().schedule(new TimerTask() { public void run() {} },0);
			fail("timer still running");
		}
		catch (IllegalStateException e) {}
		assertTrue(screen().contains("Kennzeichen:\n"));
	}

	@Test
	public void job7HashTogglesTheKeyCodeDisplay() throws Exception
	{
		press(new int[]{'#'});
		assertEquals("Keycode-Ausgabe aktiviert",field(canvas,"message"));
		press(new int[]{'B'});
		String s=screen();
		// 66 is the key code of 'B', shown once the display is switched on.
		assertTrue(s,s.endsWith("\nTaste 1 = Hilfe!\nKeycode: 66"));
		press(new int[]{'#'});
		assertEquals("",field(canvas,"message"));
	}

	@Test
	public void job8ResetClearsCodeFieldsMarkerAndMessage() throws Exception
	{
		press(new int[]{'K','#'});
		command("resetCommand");
		assertEquals("_",canvas.getInput());
		assertEquals("",field(canvas,"meaning"));
		assertEquals("",field(canvas,"seat"));
		assertEquals("",field(canvas,"message"));
		assertEquals(0f,((Float)field(canvas,"targetLat")).floatValue(),0f);
	}

	@Test
	public void job9ExitTellsTheDeviceTheMIDletIsDone() throws Exception
	{
		command("exitCommand");
		assertNotSame(midlet,MIDletBridge.getCurrentMIDlet());
	}

	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField only finds fields declared on the object's own runtime class, not on
		// its superclasses.
		Field f=o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void setField(String name, Object value) throws Exception
	{
		Field f=KennzeichenCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas,value);
	}

	private static void command(String name) throws Exception
	{
		// Passes the MIDlet's own Command object, so commandAction takes the same branch a menu
		// choice would.
		midlet.commandAction((Command)field(midlet,name),canvas);
	}

	private static void press(int[] keys)
	{
		// Only keyPressed is sent, with no keyReleased in between, all on the calling thread.
		for (int i=0;i<keys.length;i++)
			canvas.keyPressed(keys[i]);
	}

	/**
	 * Waits for BlinkTask's lookup, which fills the meaning whether the code is found or not.
	 */
	private static void waitFor(String input) throws Exception
	{
		long end=System.currentTimeMillis()+3000;
		// Stops early once meaning is non-empty; after 3000 ms the input assertion still runs, so
		// a lookup that never happened shows up as a failure there.
		while (((String)field(canvas,"meaning")).length()==0 && System.currentTimeMillis()<end)
			Thread.sleep(50);
		assertEquals(input,canvas.getInput());
	}

	/**
	 * Paints the canvas and returns its bitmap-font text, one line per run of adjacent glyphs.
	 */
	private static String screen()
	{
		final StringBuffer text=new StringBuffer();
		canvas.paint(new Graphics()
		{
			int nextX, lastY;
			// Shapes and whole images are ignored, so only glyphs from the bitmap font reach the
			// text.
			public void setColor(int rgb) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
			public void fillArc(int x, int y, int w, int h, int a, int b) {}
			public void drawImage(Image img, int x, int y, int anchor) {}
			public void drawRegion(Image src, int sx, int sy, int w, int h, int t, int x, int y, int anchor)
			{
				// A glyph that does not start where the previous one ended, or that sits on
				// another row, begins a new line.
				if (text.length()>0 && (x!=nextX || y!=lastY))
					text.append('\n');
				// The source sheet is taken as 16 glyphs per row, so a glyph cell at column sx/w
				// and row sy/h maps to char row*16+column; for example, row 4, column 2 gives 66,
				// which is 'B'.
				text.append((char)(sy/h*16+sx/w));
				nextX=x+w;
				lastY=y;
			}
		});
		return text.toString();
	}
}
