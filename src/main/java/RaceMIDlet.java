/*
 * Lifecycle entry point: the first start builds and shows a GameView, stores it and this MIDlet in
 * MessageHub, then starts its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RaceMIDlet
extends MIDlet {

	public final void startApp() {
		// A repeat start after a pause only resumes the game.
		if (MessageHub.midlet == this) {
			MessageHub.canvas.resumeGame();
			return;
		}
		MessageHub.canvas = new GameView();
		MessageHub.midlet = this;
		Display.getDisplay(this).setCurrent(MessageHub.canvas);
		MessageHub.canvas.startThread();
	}

	public final void pauseApp() {
		GameView.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		MessageHub.canvas.stopThread();
	}
}
