/**
 * Opens the server off the UI thread and, while holding the canvas lock, reports success or the
 * result code to MessageHub; exceptions report code 6.
 */
public final class StartThread
extends Thread {
	
	public final void run() {
		try {
			int openResult = MessageHub.openServer();
			synchronized (MessageHub.canvas) {
				switch (openResult) {
					case 0: {
						MessageHub.onConnected();
						break;
					}
					default: {
						MessageHub.connectionFailed(openResult);
					}
				}
			}
		} catch (Exception exception) {
			MessageHub.errorMessage = exception.toString();
			MessageHub.connectionFailed(6);
		}
	}
}
