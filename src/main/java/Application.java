/*
 * MIDlet entry point: startApp builds one GameCanvas, shows it and runs its loop on a new thread,
 * while readResource loads the jar resource named by a number into a byte array.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Application extends MIDlet {

	private GameCanvas canvas;

	protected final void startApp() {
		// startApp runs again on resume, so this guard keeps a single canvas and game thread.
		if (canvas != null)
			return;

		// create the playfield and set the game going
		GameCanvas.display = Display.getDisplay(this);
		canvas = new GameCanvas();
		GameCanvas.display.setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	/** The whole of resource id from the jar */
	public static final byte[] readResource(int id) {
		try {
			InputStream in = Application.class.getResourceAsStream("/" + id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			// A missing resource or read error returns null.
			return null;
		}
	}
}
