/*
 * MIDlet entry point: builds one BrickGame canvas, links it back to this MIDlet, starts it on the
 * display in startApp, and stops it in destroyApp.
 */
package engine.midlet.motorolaA835;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet {
	Display display;
	BrickGame canv;

	public Start() {
		display = Display.getDisplay(this);
		canv = new BrickGame();
		canv.setMidlet(this);
	}

	public void startApp() {
		canv.start(display);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean b) {
		canv.stop();
	}
}
