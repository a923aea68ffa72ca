/*
 * Drives a licence-plate lookup screen: startup loaders fill bitmap fonts, map and help images, a
 * saved home position, a MIDI player and a plate index, while paint shows load progress, the
 * lookup view or part of a help image. Keys build a code of up to three letters, by multi-tap or
 * by direct letters, and lookupInput finds it in plateEntries. The matching plateOffsets value is
 * the offset that readRow uses to fetch the full CSV row, which selectEntry copies into the shown
 * fields and target coordinates. Paint then marks the target and home on the map and estimates the
 * distance between them. BlinkTask and the SlideTask scheduled when help opens reach shared state
 * through the package accessors, and loadFonts must run before the first paint because paint
 * indexes the font vectors.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class KennzeichenCanvas extends Canvas
{ 
	// Ab hier folgen die Definitionen der Texte für Titel, Eingabefeld und Laufzeitmeldungen
	
	private String title="Kfz-Kennzeichen";
	private String subtitle="Deutschlands";
	private String meaning="";
	private String meaningDetail="";
	private String seat="";
	private String region="";
	private String state="";
	private String remark="";
	private String inputDisplay="_";
	private String inputCode="";
	private String inputPrefix="";
	private String message="";
	private String mapLabel1="";
	private String mapLabel2="";
	private String help1Label="";
	private String help2Label="";
	private String homeLabel="";
	private String flagLabel="";
	private String musicLabel="";
	private String indexLabel="";
	private String statusText="";
	/**
	 * Position of the pending multi-tap letter within the pressed key's letter string; reset to 0
	 * whenever a different key starts a letter.
	 */
	private int repeatIndex=0;
	/**
	 * Time of the last multi-tap press; a repeat of the same key within 700 ms cycles the letter
	 * instead of adding a new one.
	 */
	private long lastKeyTime;
	/**
	 * Letters for keys '2' to '9', indexed by keyCode minus '2'.
	 */
	private String keypadLetters[];
	private int lastKey;
	private Timer timer;
	/**
	 * Index into plateEntries and plateOffsets of the shown record; 0 means no record is selected.
	 */
	private int entryIndex;
	/**
	 * Position of the selected record from CSV columns 7 and 8; 0 means no position and hides the
	 * distance line.
	 */
	private float targetLat, targetLon;
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Set by paint to a 4 px margin from the top and the bottom; the help scroll starts from these
	 * bounds.
	 */
	private int mapTop;
	private int mapBottom;
	private Image map1Image;
	private Image map2Image;
	private Image flagImage;
	private Image help1Image;
	private Image help2Image;
	/**
	 * Font indices recomputed on every paint as the largest font that fits a given number of
	 * characters and rows.
	 */
	private int zoomNear;
	private int zoomMid;
	private int zoomFar;
	/**
	 * Dot diameters in pixels for the target marker; the larger map uses three concentric dots,
	 * the smaller one two.
	 */
	private int dotSmall;
	private int dotMedium;
	private int dotLarge;
	/**
	 * When true, paint draws only the help image and keyPressed ignores all keys until
	 * setHelpMode(false) is called.
	 */
	private boolean helpMode;
	private int helpHeight;
	private int helpOffset;
	private int helpSrcY;
	private int helpDestY;
	/**
	 * Plate codes read from index.csv; plateOffsets at the same index holds that row's character
	 * offset in kennzeichen.csv as text.
	 */
	private Vector plateEntries;
	private Vector plateOffsets;
	/**
	 * One image per font file, each a 16x16 grid of glyphs; fontWidths and fontHeights hold the
	 * size of one cell at the same index.
	 */
	private Vector fontImages;
	private Vector fontWidths;
	private Vector fontHeights;
	private double homeLat;
	private double homeLon;
	/**
	 * Multiplied by pi in paint, it gives the circumference used for the distance estimate.
	 */
	private double earthDiameterKm;
	/**
	 * Static and public so that startApp can clear it once every loader has succeeded; while true,
	 * paint shows the progress list.
	 */
	public static boolean loading=true;
	private Player player;
	private String errorText;
	private String okText;
	
	// Konstruktor der Klasse
	KennzeichenCanvas()
	{
		lastKeyTime=System.currentTimeMillis();
		keypadLetters=new String[]{"ABCÄ","DEF","GHI","JKL","MNOÖ","PQRS","TUVÜ","WXYZ"};
		lastKey=0;
		timer=new Timer();
		entryIndex=0;
		targetLat=0f;
		targetLon=0f;
		// Paint reads the size again on every call, so these first values are only used until
		// then.
		canvasWidth=getWidth();
		canvasHeight=getHeight();
		dotSmall=2;
		dotMedium=4;
		dotLarge=7;
		helpMode=false;
		helpHeight=0;
		helpSrcY=0;
		fontImages=new Vector(1,1);
		fontWidths=new Vector(1,1);
		fontHeights=new Vector(1,1);
		zoomNear=2;
		zoomMid=1;
		// Index 0 is the first font file; paint overwrites these indices before any text is drawn.
		zoomFar=0;
		homeLat=0;
		homeLon=0;
		earthDiameterKm=12746;
		plateEntries=new Vector(1,1);
		plateOffsets=new Vector(1,1);
		errorText="Fehler beim Laden!";
		okText="i.O.";
	}
	
	// Zugriffsmethoden für den Eingabe-Task
	String getInput()
	{
		return inputDisplay;
	}
	
	void setInput(String input)
	{
		inputDisplay=input;
	}
	
	// Zugriffsmethoden für den Hilfe-Task
	int getHelpOffset()
	{
		return helpOffset;
	}
	
	void setHelpOffset(int offset)
	{
		helpOffset=offset;
	}
	
	int getHelpHeight()
	{
		return helpHeight;
	}
	
	void setHelpHeight(int height)
	{
		helpHeight=height;
	}
	
	void setHelpSrcY(int srcY)
	{
		helpSrcY=srcY;
	}
	
	void setHelpDestY(int destY)
	{
		helpDestY=destY;
	}
	
	int getCanvasWidth()
	{
		return canvasWidth;
	}
	
	int getMapTop()
	{
		return mapTop;
	}
	
	int getMapBottom()
	{
		return mapBottom;
	}
	
	Image getHelp1Image()
	{
		return help1Image;
	}
	
	Image getHelp2Image()
	{
		return help2Image;
	}
	
	void setHelpMode(boolean mode)
	{
		helpMode=mode;
	}
	
	Timer getTimer()
	{
		return timer;
	}
	
	// Methode zum Einlesen der Musikdatei
	public final boolean loadMusic()
	{
		// Each label is set and repainted before the step, so the loading screen shows which
		// resource is being read; ok or error text is appended afterwards.
		boolean success;
		musicLabel="Musik       -> ";
		repaint();
		try
		{
			// The player is only created here; it is realized and started when key '1' opens help.
			// Any exception counts as failure and stops the load chain in startApp.
			player=Manager.createPlayer(this.getClass().getResourceAsStream("/hymne.mid"),"audio/midi");
			musicLabel+=okText;
			success=true;
		}
		catch (Exception e)
		{
			musicLabel+=errorText;
			success=false;
		}
		repaint();
		return success;
	}
	
	// Methode zum Einlesen der persönlichen Einstellungen
	public final boolean loadHome()
	{
		// Returns true even when the record store fails, so this step never stops startup; in that
		// case the home position may stay 0, which hides the flag and the distance.
		byte[] b;
		RecordStore rs;
		homeLabel="Heimatkreis -> ";
		repaint();
		
		try
		{
			rs=RecordStore.openRecordStore("rskfz",true);
			// A new store has no records, so a default home is used; otherwise records 1 and 2
			// hold latitude and longitude as decimal text, written by the select key in
			// keyPressed.
			if (rs.getNumRecords()==0)
			{
				homeLat=50.74;
				homeLon=12.75;
			}
			else
			{
				b=rs.getRecord(1);
				homeLat=Double.parseDouble(new String(b));
				b=rs.getRecord(2);
				homeLon=Double.parseDouble(new String(b));
			}
			rs.closeRecordStore();
			homeLabel+=okText;
		}
		catch (Exception e)
		{
			homeLabel+="Fehler!";
		}
		
		repaint();
		return true;
	}
		
	// Methode zum Einlesen der Kennzeichen-Index-Datei
	public final boolean loadIndex()
	{
		boolean success;
		InputStreamReader r;
		StringBuffer bf;
		// Starts at 0 so the loop body runs at least once; the final read returns -1, matches no
		// branch and ends the loop.
		int c=0;
		int n=0;
		indexLabel="Kennzeichen -> ";
		repaint();
		try
		{
			// A field ending in ';' goes to plateEntries and the rest of the line to plateOffsets, so
			// both vectors stay aligned by line. Index 0 is treated as "no selection" everywhere.
			r=new InputStreamReader(this.getClass().getResourceAsStream("/index.csv"),"UTF-8");
			bf=new StringBuffer();
			while (c!=-1)
			{
				c=r.read();
				if (c==';')
				{
					plateEntries.addElement(bf.toString());
					bf.setLength(0);
				}
				else if (c==10)
				{
					plateOffsets.addElement(bf.toString());
					bf.setLength(0);
					n++;
					// Repaints progress every 100 lines, e.g. the status shows 300 after the 300th
					// line.
					if (n%100==0)
					{
						statusText=String.valueOf(n);
						repaint();
					}
				}
				else if (c>0)
					bf.append((char)c);
			}
			success=true;
			statusText=okText;
			repaint();
			r.close();
		}
		catch (IOException e)
		{
			success=false;
			statusText=errorText;
			statusText=e.toString();
			repaint();
		}
		
		return success;
	}
	
	// Methode zum Einlesen einer bestimmten Zeile der Kennzeichen.csv
	private String[] readRow(int i)
	{
		InputStreamReader r;
		StringBuffer bf;
		// Nine slots, one per CSV column; columns not present in the row stay null.
		String[] plateEntry=new String[9];
		int column=0;
		int c=0;
		
		try
		{
			r=new InputStreamReader(this.getClass().getResourceAsStream("/kennzeichen.csv"),"UTF-8");
			bf=new StringBuffer();
			// The reader decodes UTF-8, so the skip counts characters, not bytes; the offset from
			// plateOffsets must therefore be a character offset.
			r.skip(i);
			// Reads up to the next LF; each ';' closes a column, and the text after the last ';'
			// becomes the final column.
			while (c!=10)
			{
				c=r.read();
				if (c==';')
				{
					plateEntry[column]=bf.toString();
					column++;
					bf.setLength(0);
				}
				else if (c>0)
					bf.append((char)c);
			}
			plateEntry[column]=bf.toString();
			r.close();
		}
		catch (IOException e) {};

		return plateEntry;
	}
	
	// Methode zum Einlesen des Heimatkreis-Symbols
	public final boolean loadFlag()
	{
		boolean success;
		flagLabel="Fähnchen    -> ";
		
		try
		{
			flagImage=Image.createImage("/fahne.png");
			flagLabel+=okText;
			success=true;
			repaint();
		}
		catch (Exception e)
		{
			flagLabel+=errorText;
			success=false;
			repaint();
		}
		
		return success;
	}
	
	// Methode zum Einlesen der Landkarten-Grafiken
	public final boolean loadMaps()
	{
		// Returns at the first failed image, so mapLabel2 stays empty; the first map is drawn on
		// screens under 200 px high, the second on taller ones.
		boolean success;
		mapLabel1="Landkarte 1 -> ";
		repaint();
		
		try
		{
			map1Image=Image.createImage("/deutschland-50.png");
			mapLabel1+=okText;
			success=true;
			repaint();
		}
		catch (Exception e)
		{
			mapLabel1+=errorText;
			success=false;
			repaint();
			return success;
		}
		
		mapLabel2="Landkarte 2 -> ";
		repaint();
		
		try
		{
			map2Image=Image.createImage("/deutschland-100.png");
			mapLabel2+=okText;
			success=true;
			repaint();
		}
		catch (Exception e)
		{
			mapLabel2+=errorText;
			success=false;
			repaint();
		}
		
		return success;
	}
	
	// Methode zum Einlesen der Hilfe-Grafiken
	public final boolean loadHelp()
	{
		// Only IOException is caught here. The first image is used on screens up to 128 px wide,
		// the second on wider ones.
		boolean success;
		help1Label="Hilfe 1     -> ";
		repaint();
		
		try
		{
			help1Image=Image.createImage("/hilfe-128.png");
			help1Label+=okText;
			success=true;
			repaint();
		}
		catch (IOException e)
		{
			help1Label+=errorText;
			success=false;
			repaint();
			return success;
		}
		
		help2Label="Hilfe 2     -> ";
		repaint();
		
		try
		{
			help2Image=Image.createImage("/hilfe-200.png");
			help2Label+=okText;
			success=true;
			repaint();
		}
		catch (IOException e)
		{
			help2Label+=errorText;
			success=false;
			repaint();
		}
		
		return success;
	}
	
	// Methode zum Einlesen der Schriftarten Grafiken
	public final void loadFonts()
	{
		// Loads font-1.png, font-2.png and so on until createImage throws IOException for the
		// first missing number, so vector index k holds file k+1.
		int i=1;
		try
		{
			while(true)
			{
				fontImages.addElement(Image.createImage("/font-"+String.valueOf(i)+".png"));
				// Each image holds 16x16 glyphs, so one cell is a sixteenth of the image width and
				// height.
				fontWidths.addElement(new Integer(((Image)fontImages.lastElement()).getWidth()/16));
				fontHeights.addElement(new Integer(((Image)fontImages.lastElement()).getHeight()/16));
				i++;
			}
		}
		catch (IOException e) {};
	}

	// Methode zum Zeichnen der Texte auf dem Bildschirm als Instanz-Methode
	public final void paint(Graphics g)
	{
		int i;
		int widthFit, heightFit;
		// Re-read on every paint so the layout follows the current canvas size.
		canvasWidth=getWidth();
		canvasHeight=getHeight();
		mapTop=4;
		mapBottom=canvasHeight-4;
		
		// Jeweils die größte Schrift wählen, die in Breite und Höhe passt
		widthFit=0;
		heightFit=0;
		// The downward search keeps the highest index that fits; widthFit stays 0 if none does.
		// Example: width 240 gives room for 220, so a cell 8 px wide fails (224) and one 7 px wide
		// fits (196).
		for (i=fontImages.capacity()-1;i>=0;i--)
			if (((Integer)fontWidths.elementAt(i)).intValue()*28<=canvasWidth-20)
			{
				widthFit=i;
				break;
			}
		for (i=fontImages.capacity()-1;i>=0;i--)
			if (((Integer)fontHeights.elementAt(i)).intValue()*18<=canvasHeight-20)
			{
				heightFit=i;
				break;
			}
		// zoomFar fits 28 characters across and 18 rows.
		zoomFar=Math.min(widthFit,heightFit);
		
		widthFit=0;
		heightFit=0;
		for (i=fontImages.capacity()-1;i>=0;i--)
			if (((Integer)fontWidths.elementAt(i)).intValue()*15<=canvasWidth-20)
			{
				widthFit=i;
				break;
			}
		for (i=fontImages.capacity()-1;i>=0;i--)
			if (((Integer)fontHeights.elementAt(i)).intValue()*18<=canvasHeight-20)
			{
				heightFit=i;
				break;
			}
		// zoomMid fits 15 characters across and 18 rows.
		zoomMid=Math.min(widthFit,heightFit);
		
		widthFit=0;
		heightFit=0;
		for (i=fontImages.capacity()-1;i>=0;i--)
			if (((Integer)fontWidths.elementAt(i)).intValue()*title.length()<=canvasWidth-20)
			{
				widthFit=i;
				break;
			}
		for (i=fontImages.capacity()-1;i>=0;i--)
			if (((Integer)fontHeights.elementAt(i)).intValue()*12<=canvasHeight-20)
			{
				heightFit=i;
				break;
			}
		// zoomNear fits the title across and 12 rows.
		zoomNear=Math.min(widthFit,heightFit);
		
		int fontWidthFar=((Integer)fontWidths.elementAt(zoomFar)).intValue();
		int fontWidthMid=((Integer)fontWidths.elementAt(zoomMid)).intValue();
		int fontWidthNear=((Integer)fontWidths.elementAt(zoomNear)).intValue();
		int fontHeightFar=((Integer)fontHeights.elementAt(zoomFar)).intValue();
		int fontHeightMid=((Integer)fontHeights.elementAt(zoomMid)).intValue();
		int fontHeightNear=((Integer)fontHeights.elementAt(zoomNear)).intValue();

		// Each later fill overdraws the top of the earlier one, leaving three horizontal bands of
		// one third each.
		g.setColor(0xffff80);
		g.fillRect(0,0,canvasWidth,canvasHeight);
		
		g.setColor(0xff8080);
		g.fillRect(0,0,canvasWidth,2*canvasHeight/3);
		
		g.setColor(0x808080);
		g.fillRect(0,0,canvasWidth,canvasHeight/3);
		
		if (loading)
		{
			drawText(g,"Lade Daten:",5,canvasHeight/18,zoomNear,Graphics.VCENTER|Graphics.LEFT);
			drawText(g,mapLabel1,5,3*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,mapLabel2,5,4*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,help1Label,5,5*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,help2Label,5,6*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,homeLabel,5,7*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,flagLabel,5,8*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,musicLabel,5,9*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,indexLabel,5,10*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			// Placed directly after indexLabel by counting its characters in far-font cells.
			drawText(g,statusText,5+indexLabel.length()*fontWidthFar,10*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
		}
		else if (!helpMode)
		{
			// The map is anchored at the bottom right with a 4 px margin.
			if (canvasHeight < 200)
			{
				g.drawImage(map1Image,canvasWidth-4,canvasHeight-4,Graphics.BOTTOM|Graphics.RIGHT);
			// Linear mapping: longitude 15.0 lands on the map's right edge and 5.9 on its left,
			// latitude 47.3 on the bottom and 55.1 on the top. Example: longitude 12.75 gives
			// (12.75-15)/-9.1 = 0.247 of the map width from the right. A home latitude of 0 means
			// no home, so no flag is drawn.
			if (homeLat!=0)
				g.drawImage(flagImage,canvasWidth-(int)((homeLon-15.0)/-9.1*map1Image.getWidth())-5,canvasHeight-(int)((homeLat-47.3)/7.800000000000004*map1Image.getHeight())-5,Graphics.BOTTOM|Graphics.LEFT);
			g.setColor(0xbf);
			// Each dot is shifted by half its diameter so that all dots share the same centre.
			g.fillArc(canvasWidth-(int)((targetLon-15.0)/-9.1*map1Image.getWidth())-dotMedium/2-5,canvasHeight-(int)((targetLat-47.3)/7.800000000000004*map1Image.getHeight())-dotMedium/2-5,dotMedium,dotMedium,0,360);
			g.setColor(0x6f6fff);
			g.fillArc(canvasWidth-(int)((targetLon-15.0)/-9.1*map1Image.getWidth())-dotSmall/2-5,canvasHeight-(int)((targetLat-47.3)/7.800000000000004*map1Image.getHeight())-dotSmall/2-5,dotSmall,dotSmall,0,360);
			}
			else
			{
				g.drawImage(map2Image,canvasWidth-4,canvasHeight-4,Graphics.BOTTOM|Graphics.RIGHT);
				if (homeLat!=0)
					g.drawImage(flagImage,canvasWidth-(int)((homeLon-15.0)/-9.1*map2Image.getWidth())-5,canvasHeight-(int)((homeLat-47.3)/7.800000000000004*map2Image.getHeight())-5,Graphics.BOTTOM|Graphics.LEFT);
				// Three concentric dots of decreasing size and lighter colour mark the target on
				// the larger map.
				g.setColor(0xbf);
				g.fillArc(canvasWidth-(int)((targetLon-15.0)/-9.1*map2Image.getWidth())-dotLarge/2-5,canvasHeight-(int)((targetLat-47.3)/7.800000000000004*map2Image.getHeight())-dotLarge/2-5,dotLarge,dotLarge,0,360);
			g.setColor(0x6f6fff);
			g.fillArc(canvasWidth-(int)((targetLon-15.0)/-9.1*map2Image.getWidth())-dotMedium/2-5,canvasHeight-(int)((targetLat-47.3)/7.800000000000004*map2Image.getHeight())-dotMedium/2-5,dotMedium,dotMedium,0,360);
			g.setColor(0xffffff);
			g.fillArc(canvasWidth-(int)((targetLon-15.0)/-9.1*map2Image.getWidth())-dotSmall/2-5,canvasHeight-(int)((targetLat-47.3)/7.800000000000004*map2Image.getHeight())-dotSmall/2-5,dotSmall,dotSmall,0,360);
			}
			
			g.setColor(0xffff00);
			// The box is centred on the title text with 8 px padding on each side and is two
			// near-font rows high, covering title and subtitle.
			g.fillRect((canvasWidth-fontWidthNear*title.length())/2-8,2,fontWidthNear*title.length()+16,fontHeightNear*2);
			g.setColor(0x000000);
			g.drawRect((canvasWidth-fontWidthNear*title.length())/2-8,2,fontWidthNear*title.length()+16,fontHeightNear*2);
			drawText(g,title,(canvasWidth-fontWidthNear*title.length())/2,3,zoomNear,Graphics.TOP|Graphics.LEFT);
			drawText(g,subtitle,(canvasWidth-fontWidthNear*subtitle.length())/2,2+fontHeightNear,zoomNear,Graphics.TOP|Graphics.LEFT);
			drawText(g,"Kennzeichen:",10,9*canvasHeight/36,zoomMid,Graphics.BOTTOM|Graphics.LEFT);
			g.setColor(0xffffff);
			// White input box starting one cell after the 12 characters of the label, 4.5 cells
			// wide; the input text starts half a cell inside it.
			g.fillRect(10+fontWidthMid*13,9*canvasHeight/36-1-fontHeightMid,9*fontWidthMid/2,fontHeightMid+2);
			g.setColor(0x000000);
			drawText(g,inputDisplay,10+fontWidthMid*13+fontWidthMid/2,9*canvasHeight/36,zoomMid,Graphics.BOTTOM|Graphics.LEFT);
			drawText(g,"Bedeutung:",10,6*canvasHeight/18,zoomMid,Graphics.BOTTOM|Graphics.LEFT);
			// meaning sits above and meaningDetail below the same line.
			drawText(g,meaning,10,7*canvasHeight/18,zoomFar,Graphics.BOTTOM|Graphics.LEFT);
			drawText(g,meaningDetail,10,7*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,"Verwaltungssitz:",10,9*canvasHeight/18,zoomMid,Graphics.BOTTOM|Graphics.LEFT);
			drawText(g,seat,10,9*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,"Regierungsbezirk:",10,11*canvasHeight/18,zoomMid,Graphics.BOTTOM|Graphics.LEFT);
			drawText(g,region,10,11*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,"Bundesland:",10,13*canvasHeight/18,zoomMid,Graphics.BOTTOM|Graphics.LEFT);
			drawText(g,state,10,13*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,"Bemerkung:",10,15*canvasHeight/18,zoomMid,Graphics.BOTTOM|Graphics.LEFT);
			drawText(g,remark,10,15*canvasHeight/18,zoomFar,Graphics.TOP|Graphics.LEFT);
			drawText(g,"Taste 1 = Hilfe!",10,canvasHeight,zoomMid,Graphics.BOTTOM|Graphics.LEFT);
			// The distance appears only with a home, a selected record with a position, and no
			// debug message; otherwise the message line is drawn.
			if (homeLat!=0 && entryIndex>0 && targetLat!=0f && message.length()==0)
			{
				// Kilometres per 360 degrees of longitude at the home latitude: the circumference
				// times the cosine of the latitude in radians.
				double latFactor=Math.cos(2.0*Math.PI*homeLat/360.0)*earthDiameterKm*Math.PI;
				double x=latFactor*Math.abs(homeLon-targetLon)/360.0;
				double y=Math.abs(homeLat-targetLat)/360.0*earthDiameterKm*Math.PI;
				// Flat Pythagoras on the two offsets. Example: home 50.74/12.75 and target
				// 52.52/13.40 give x of about 46 km and y of about 198 km, so the distance is
				// about 203 km.
				double dist=Math.sqrt(x*x+y*y);
				// Adding 5 and dividing as integers rounds to the nearest 10 km, e.g. 203 becomes
				// 208/10*10 = 200.
				drawText(g,"Entfernung ca. "+String.valueOf((5+(int)dist)/10*10)+"km",10,17*canvasHeight/18,zoomFar,Graphics.BOTTOM|Graphics.LEFT);
			}
			else
				drawText(g,message,10,17*canvasHeight/18,zoomFar,Graphics.BOTTOM|Graphics.LEFT);
		}
		else if (canvasWidth > 128)
			g.drawRegion(help2Image,0,helpSrcY,help2Image.getWidth(),helpHeight,0,canvasWidth/2,helpDestY,Graphics.TOP|Graphics.HCENTER);
		else
			g.drawRegion(help1Image,0,helpSrcY,help1Image.getWidth(),helpHeight,0,canvasWidth/2,helpDestY,Graphics.TOP|Graphics.HCENTER);

	} 
			
	// Methode zum Überprüfen der gedrückten Tasten
	protected final void keyPressed(int keyCode)
	{
		// Debug-Ausgabe
		if (message.length()>0)
			message="Keycode: "+String.valueOf(keyCode);
		
		// The debug key code above is updated even while help is shown.
		if (!helpMode)
		{
		// Methode zum Erkennen von Buchstabentasten
		if (keyCode>='2' && keyCode<='9')
		{
			// A code holds at most three letters.
			if (inputPrefix.length()<3)
			{
				if (lastKeyTime>(System.currentTimeMillis()-700) && lastKey==keyCode)
				{
					// Advances to the next letter and wraps to 0 after the last one. For "DEF": 0
					// becomes 1, 1 becomes 2, and 2 becomes 3*(1-2/2) = 0.
					repeatIndex=(repeatIndex+1)*(1-repeatIndex/(keypadLetters[keyCode-'2'].length()-1));
					// A cancelled Timer cannot schedule again, so a new one is created; this
					// restarts the 700 ms wait before BlinkTask commits the letter.
					timer.cancel();
					timer=new Timer();
					scheduleBlink();
				}
				else
				{
					// A different key commits the pending code as the prefix, so the new letter is
					// appended after it.
					inputPrefix=inputCode;
					repeatIndex=0;
					timer.cancel();
					timer=new Timer();
					scheduleBlink();
				}
				// Checked again because the committed prefix may already hold three letters.
				if (inputPrefix.length()<3)
				{
					inputCode=inputPrefix+String.valueOf(keypadLetters[keyCode-'2'].charAt(repeatIndex));
					// Shown without the cursor while the letter is pending; BlinkTask appends it
					// and runs the lookup.
					inputDisplay=inputCode;
					lastKeyTime=System.currentTimeMillis();
					lastKey=keyCode;
					repaint();
				}
			}
		}
		// Löschen-Taste
		else if (keyCode=='0' || keyCode==-8 || keyCode==8)
		{
			// With more than one letter, only the last is removed and the rest is looked up again;
			// otherwise the input and selection are cleared.
			if (inputCode.length()>1)
			{
				inputCode=inputCode.substring(0,inputCode.length()-1);
				inputDisplay=inputCode+"_";
				lookupInput();
			}
			else
			{
				inputCode="";
				inputPrefix="";
				inputDisplay="_";
				entryIndex=0;
				selectEntry(0,true);
			}
		}
		// Hilfe-Taste
		else if (keyCode=='1')
		{
				// Rewinds the music and starts it; failures are printed and ignored so that help
				// still opens.
				try
				{
					player.realize();
					player.setMediaTime(0);
				}
				catch (Exception e)
				{
					System.out.println(e);
				}
				try
				{
					player.start();
				}
    			catch (Exception e)
    			{
    				System.out.println(e);
    			}
			reset();
			helpMode=true;
			helpHeight=0;
			// The scroll starts one map height above and is drawn from the bottom map margin.
			helpOffset=-(mapBottom-mapTop);
			helpSrcY=0;
			helpDestY=mapBottom;
			timer.cancel();
			timer=new Timer();
			// The period is 48000 ms divided by image height plus screen height, e.g. 400 + 320 =
			// 720 gives 66 ms.
			if (canvasWidth > 128)
				timer.scheduleAtFixedRate(new SlideTask(this),0,48000/(help2Image.getHeight()+canvasHeight));
			else
				timer.scheduleAtFixedRate(new SlideTask(this),0,48000/(help1Image.getHeight()+canvasHeight));
		}
		// Auswahl-Taste: gewählten Kreis als Heimatkreis speichern
		else if (keyCode==-5 || keyCode==10 || keyCode=='*')
		{
			inputCode="";
			inputPrefix="";
			// Shows the chosen code without the cursor before it is stored as home.
			selectEntry(entryIndex,false);
			if (entryIndex!=0)
			{
				homeLat=targetLat;
				homeLon=targetLon;
				RecordStore rs;
				byte[] latb,lonb;
				try
				{
					rs=RecordStore.openRecordStore("rskfz",true);
					latb=String.valueOf(homeLat).getBytes();
					lonb=String.valueOf(homeLon).getBytes();
					// In a new store, the two added records get ids 1 and 2, matching what
					// loadHome reads.
					if (rs.getNumRecords()==0)
					{
						rs.addRecord(latb,0,latb.length);
						rs.addRecord(lonb,0,lonb.length);
					}
					else
					{
						rs.setRecord(1,latb,0,latb.length);
						rs.setRecord(2,lonb,0,lonb.length);
					}
					rs.closeRecordStore();
				}
				catch (Exception e) {};
			}
			else
			{
				// With no selection, the default home is restored in memory only, not stored.
				homeLat=50.74;
				homeLon=12.75;
			}
			repaint();
		}
		// Debug: Keycodeanzeige
		else if (keyCode=='#')
		{
			// Toggles the debug message; while it is not empty, each key shows its code and the
			// distance line is hidden.
			if (message.length()>0)
				message="";
			else
				message="Keycode-Ausgabe aktiviert";
			repaint();
		}
		// Buchstaben eingeben
		else if ((keyCode>=65 && keyCode<=90) || (keyCode>=97 && keyCode<=122) || (keyCode==196 || keyCode==214 || keyCode==220 || keyCode==228 || keyCode==246 || keyCode==252))
		{
			if (inputPrefix.length()<3)
			{
				// Covers A-Z, a-z and the umlaut codes; the letter is upper-cased, appended and
				// looked up at once, with no multi-tap delay.
				inputCode=inputPrefix+String.valueOf(((char)keyCode)).toUpperCase();
				inputDisplay=inputCode+"_";
				lookupInput();
				lastKey=keyCode;
			}
		}
		// Vorwärts-Taste
		else if (keyCode==5 || keyCode==-4 || keyCode==-151 || keyCode==6 || keyCode==-2)
			nextEntry();
		// Rückwärts-Taste
		else if (keyCode==2 || keyCode==-3 || keyCode==-150 || keyCode==1 || keyCode==-1)
			previousEntry();
		else
			repaint();
		}
	}

	// Methode zum wiederholten Überprüfen der gedrückten Tasten
	protected final void keyRepeated(int keyCode)
	{
		// Only the navigation codes repeat while a key is held; letters and delete do not.
		if (keyCode==5 || keyCode==-4 || keyCode==-151 || keyCode==6 || keyCode==-2)
			nextEntry();
		else if (keyCode==2 || keyCode==-3 || keyCode==-150 || keyCode==1 || keyCode==-1)
			previousEntry();
	}
	
	// Methode zum Blättern nach vorne
	private void nextEntry()
	{
		entryIndex++;
		// Wraps after the last entry to 1, skipping index 0, which stands for no selection.
		if (plateEntries.capacity()==entryIndex)
			entryIndex=1;
		inputDisplay=plateEntries.elementAt(entryIndex).toString();
		inputCode="";
		inputPrefix="";
		selectEntry(entryIndex,false);
	}
	
	// Methode zum Blättern nach hinten
	private void previousEntry()
	{
		entryIndex--;
		// Going below 1 wraps to the last entry.
		if (entryIndex<=0)
			entryIndex=plateEntries.capacity()-1;
		inputDisplay=plateEntries.elementAt(entryIndex).toString();
		inputCode="";
		inputPrefix="";
		selectEntry(entryIndex,false);
	}
	
	// Methode zum Löschen aller Felder
	public final void reset()
	{
		inputDisplay="_";
		inputCode="";
		inputPrefix="";
		meaning="";
		meaningDetail="";
		seat="";
		region="";
		state="";
		remark="";
		message="";
		targetLat=0f;
		targetLon=0f;
		// Clearing the target to 0 also hides the map-based distance until a new record is
		// selected.
		entryIndex=0;
		repaint();
	}
	
	// Methode zum Zeichnen einer Textzeichenkette mit einer Bitmap-Schrift aus 16x16 Zeichen
	private void drawText(Graphics g, String text, int x, int y, int fontIndex, int anchor)
	{
		int fontWidth=((Integer)fontWidths.elementAt(fontIndex)).intValue();
		int fontHeight=((Integer)fontHeights.elementAt(fontIndex)).intValue();
		int i=0;
		while (i<text.length())
		{
			// Character c is taken from cell (c%16, c/16) of the grid, e.g. 'A' = 65 is column 1,
			// row 4. The anchor applies to each glyph, and x moves one cell per character.
			g.drawRegion((Image)fontImages.elementAt(fontIndex),text.charAt(i)%16*fontWidth,text.charAt(i)/16*fontHeight,fontWidth,fontHeight,0,x,y,anchor);
			x+=fontWidth;
			i++;
		}
	}
	
	// Methode zum Setzen des Tasks, der nach 700 ms die Mehrfachtasten-Eingabe abschließt
	private void scheduleBlink()
	{
		// Runs once, 700 ms after the last multi-tap press, unless another press cancels the timer
		// first.
		timer.schedule(new BlinkTask(this),700);
	}
	
	// Methode zum Steuern der Ausgabe bei Auswahl eines Datensatzes
	private void selectEntry(int i, boolean isEditMode)
	{
		if (i>0)
		{
			// In edit mode the cursor follows the code; when browsing it is left off.
			if (isEditMode)
				inputDisplay=plateEntries.elementAt(i).toString()+"_";
			else
				inputDisplay=plateEntries.elementAt(i).toString();
			// plateOffsets holds the character offset of the row. Columns 7 and 8 must parse as
			// numbers; a NumberFormatException is not caught here.
			String p[]=readRow(Integer.valueOf(plateOffsets.elementAt(i).toString()).intValue());
			// Column 0 is not shown; columns 1 to 6 are texts and 7 and 8 the coordinates.
			meaning=p[1];
			meaningDetail=p[2];
			seat=p[3];
			region=p[4];
			state=p[5];
			remark=p[6];
			targetLat=Float.valueOf(p[7]).floatValue();
			targetLon=Float.valueOf(p[8]).floatValue();
		}
		else
		{
			// Index 0 clears the fields but leaves inputDisplay as it is.
			meaning="";
			meaningDetail="";
			seat="";
			region="";
			state="";
			remark="";
			targetLat=0f;
			targetLon=0f;
		}
		repaint();
	}
	
	// Methode zum Nachschlagen der Eingabe im Register
	void lookupInput()
	{
		// Commits the typed code as prefix, so the next letter is appended to it.
		inputPrefix=inputCode;
		// Clears the old record first, so a failed search leaves no stale fields.
		selectEntry(0,true);
		// Exact, case-sensitive match; -1 (not found) and 0 both take the not-found branch.
		entryIndex=plateEntries.indexOf(inputPrefix);
		if (entryIndex>0)
			selectEntry(entryIndex,true);
		else
		{
			meaning="KENNZEICHEN NICHT GEFUNDEN!";
			entryIndex=0;
			repaint();
		}
	}
}
