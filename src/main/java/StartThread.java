public final class StartThread
extends Thread {
	
	public final void run() {
		try {
			int server = MessageHub.openServer();
			synchronized (MessageHub.canvas) {
				switch (server) {
					case 0: {
						MessageHub.onConnected();
						break;
					}
					default: {
						MessageHub.connectionFailed(server);
					}
				}
			}
		} catch (Exception exception) {
			MessageHub.errorMessage = exception.toString();
			MessageHub.connectionFailed(6);
		}
	}
}
