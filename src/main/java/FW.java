/*
 * Holds the MIDlet's shared state in static fields: the running instance, the form, the current
 * displayable, the alert and the last command chosen. The first startApp starts a worker thread,
 * and commandAction only records each command in LC.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class FW extends MIDlet implements CommandListener
{

	public static FW fw;
	public static Form F;
	public static Displayable CD;
	public static Alert A;
	public static Command LC;

public void startApp()
{
	// The host calls startApp again after a pause: only the first call starts M.
	if (fw != this)
	{
		fw = this;
		M.T = new M();
		new Thread(M.T).start();
	}
}

public void pauseApp()
{
}

public void destroyApp(boolean unconditional)
{
	notifyDestroyed();
}

public synchronized void commandAction(Command c, Displayable d)
{
	LC = c;
}
}
