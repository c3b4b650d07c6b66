/*
 * Reopens the server, or reconnects to the first found service, in the background, and leaves
 * connectionState at 4 whether or not that threw.
 */
import javax.bluetooth.ServiceRecord;

public final class ReconnectThread
extends Thread {
	
	public final void run() {
		try {
			if (MessageHub.isServer) {
				MessageHub.reopenServer();
			} else {
				BluetoothDiscovery.connect((ServiceRecord) BluetoothDiscovery.services.elementAt(0));
			}
			MessageHub.connectionState = 4;
		} catch (Exception exception) {
			MessageHub.errorMessage = exception.toString();
		}
		MessageHub.connectionState = 4;
	}
}
