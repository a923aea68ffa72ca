import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// Klasse erhält als Unterklasse von MIDlet das Grundgerüst und implementiert zusätzlich das Interface CommandListener für benutzerdefinierte Menübefehle
public class RSKennzeichen extends MIDlet implements CommandListener 
{
	// An der Oberfläche sichtbare Befehle 
	private Command exitCommand = new Command("Beenden",Command.EXIT,99);
	private Command resetCommand =	new Command("Reset", Command.SCREEN, 1);
			
	// Zeichenfläche, die Eingabe, Anzeige und Karte der Kennzeichen enthält 
	private KennzeichenCanvas canvas;
	
	// Konstruktor-Methode zur Initialisierung erzeugt die Zeichenfläche und versieht sie 
	// mit Kommandos mit Beschriftungen und Typ-Kennzeichnung. Er wird automatisch ausgeführt, wenn ein Objekt von unserer Anwendungsklasse instanziiert wird 
	public RSKennzeichen()
	{
		// The commands are attached in the constructor so they exist before startApp shows the
		// canvas. The listener sends both commands to commandAction.
		canvas = new KennzeichenCanvas();
		canvas.addCommand(exitCommand);
		canvas.addCommand(resetCommand);
		
		// Ereignisgesteuer komm. bei Betätigen v. Komandos durch Benutzer springt canvas-Objekt nun zu commandAction Methode 
		canvas.setCommandListener(this);
 
	}
	 
	// Methode zum Starten der Anwendung: zeigt die Zeichenfläche an und lädt nacheinander Schriften, Grafiken, Einstellungen, Musik und Kennzeichen-Index 
	public void startApp() 
	{
		// Fonts must load before the canvas is shown, because paint reads font sizes from index 0
		// upward.
		canvas.loadFonts();
		Display.getDisplay(this).setCurrent(canvas);

		canvas.repaint();
		// Each loader runs only if the one before it returned true. The first failure stops the
		// chain and leaves loading set, so its error label stays on screen. loadHome always
		// returns true.
		if (canvas.loadMaps())
			if (canvas.loadHelp())
				if (canvas.loadHome())
					if (canvas.loadFlag())
						if (canvas.loadMusic())
							if (canvas.loadIndex())
							{
								// Clearing the static flag switches paint from the progress list
								// to the lookup view.
								canvas.loading=false;
								canvas.repaint();
							}
	}
	 
	// Leere Methode, die beim Beenden aufgerufen wird 
	public void destroyApp(boolean unconditional) {};
	 
	// Leere Methode, die beim Pausieren aufgerufen wird 
	public void pauseApp() {};
 
	// Methode zum Behandeln der vom Nutzer gestarteten Ereignisse 
	public void commandAction (Command m, Displayable d)
	{
		// Commands are matched by identity with the fields created above.
		if (m==exitCommand)
			try 
			{	
				// Rückmeldung an die Laufzeitumgebung über Beenden-Wunsch
		    	notifyDestroyed();
				destroyApp(false);
			} 
			catch (Exception e) {};
		
		if (m==resetCommand)
		{
			canvas.reset();
		}
	}
}
