package engine.midlet.motorolaA835;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet {
	Display display;
	BrickGame canv;

	public Start() {
		// The canvas is built once here; startApp may run again after a pause.
		display = Display.getDisplay(this);
		canv = new BrickGame();
		canv.attach(this);
	}

	public void startApp() {
		canv.launch(display);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean b) {
		canv.shutdown();
	}
}
