/*
 * Full-screen canvas that runs the game loop, pauses on hide and forwards key input. The loop
 * thread repeats update, repaint and serviceRepaints, aiming for one frame every 83 ms. It exits
 * once the thread field no longer names it, and stopThread and resumeGame notify to wake it.
 * Update, paint and key presses synchronize on the canvas, so they never interleave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView
extends Canvas
implements Runnable {

	private static volatile Thread thread;
	private static volatile boolean paused;
	public static int actionBits;

	public GameView() {
		setFullScreenMode(true);
	}

	public final synchronized void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized void stopThread() {
		thread = null;
		notify();
	}

	public static synchronized void pauseGame() {
		paused = true;
		MessageHub.beforePause();
		actionBits = 0;
		MessageHub.afterPause();
	}

	public final synchronized void resumeGame() {
		paused = false;
		notify();
		MessageHub.onResume();
	}

	public final synchronized void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		MessageHub.draw(g);
	}

	public final void run() {
		Thread currentThread = Thread.currentThread();
		while (currentThread == thread) {
			while (paused && currentThread == thread) {
				try {
					synchronized (this) {
						wait();
					}
				} catch (Exception exception) {
				}
			}
			// The loop gets here while paused only if the thread was replaced; continue lets the
			// outer test end the loop.
			if (paused) {
				continue;
			}
			long frameStart = System.currentTimeMillis();
			synchronized (this) {
				MessageHub.update();
			}
			// stopThread may have run during the update, so the repaint is skipped.
			if (currentThread != thread) {
				break;
			}
			repaint();
			serviceRepaints();
			long elapsedTime = System.currentTimeMillis() - frameStart;
			// Waits out the rest of the 83 ms frame; a slower frame yields instead.
			if (elapsedTime < 83L) {
				try {
					synchronized (this) {
						wait(83L - elapsedTime);
						continue;
					}
				} catch (Exception exception) {
					continue;
				}
			}
			Thread.yield();
		}
	}

	public static final int keyToBits(int keyCode) {
		int gameAction = MessageHub.canvas.getGameAction(keyCode);
		if (gameAction == UP) {
			return 1;
		}
		if (gameAction == DOWN) {
			return 2;
		}
		if (gameAction == RIGHT) {
			return 8;
		}
		if (gameAction == LEFT) {
			return 4;
		}
		if (gameAction == FIRE) {
			return 16;
		}
		return 0;
	}

	private static final int mapKey(int keyCode) {
		return keyCode;
	}

	public final synchronized void keyPressed(int keyCode) {
		int mappedKeyCode = mapKey(keyCode);
		// Codes -6 and -7 are treated as the two soft keys and never set action bits.
		if (mappedKeyCode == -6) {
			MessageHub.softKeyPressed(0);
		} else if (mappedKeyCode == -7) {
			MessageHub.softKeyPressed(1);
		} else {
			actionBits |= GameView.keyToBits(mappedKeyCode);
			MessageHub.handleKey(mappedKeyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		actionBits &= ~GameView.keyToBits(keyCode);
	}

	public final void hideNotify() {
		GameView.pauseGame();
	}

	public final void showNotify() {
		resumeGame();
	}
}
