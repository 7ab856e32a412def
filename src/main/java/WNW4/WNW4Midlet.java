package WNW4;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class WNW4Midlet extends MIDlet
{
	private WnwApp framework = null; // The framework design pattern object
	private Display display; // This Display gerenciate the application we
	// are doing. is given to the framework

	protected void destroyApp(boolean unconditional) {
		GameScreen.logStream.println("Destroy App: " + unconditional);
		// Relies on startApp having run, since framework is assigned only there.
		framework.exitApp();
		notifyDestroyed();
	}

	protected void pauseApp()
	{
		// the application is being paused
		GameScreen.logStream.println("WNW4Midlet: pauseApp");
	}

	protected void startApp()
	{
		// this is the main entry point of the MIDlet
		GameScreen.logStream.println("WNW4Midlet: startApp");

		// if this method is being called more than once, we
		// only want to initialize once
		if (this.framework != null)
		{
			// startApp is called again after each resume from pauseApp, so the existing framework
			// is kept.
			return;
		}

		display = javax.microedition.lcdui.Display.getDisplay(this);
		// The framework receives the display and this MIDlet once, on the first start.
		framework = WnwApp.getInstance2();
		GameScreen.logStream.println("Initializing framework");
		framework.start2(display, this);
	}

}
