/*
 * Timer task that ends a multi-tap letter: appends the underscore cursor, then looks the input up.
 */
import java.util.TimerTask;

final class BlinkTask extends TimerTask
{
	private final KennzeichenCanvas canvas;
	
	BlinkTask(KennzeichenCanvas c)
	{
		canvas=c;
	}
	
	public final void run()
	{
		canvas.setInput(canvas.getInput()+"_");
		canvas.lookupInput();
	}
}
