/*
 * Connects to the first found service record off the UI thread and, while holding the canvas lock,
 * reports success or the failure code to MessageHub; exceptions report code 6.
 */
import javax.bluetooth.ServiceRecord;

public final class ConnectThread
extends Thread {

	public final void run() {
		try {
			int connectResult = BluetoothDiscovery.connect((ServiceRecord) BluetoothDiscovery.services.elementAt(0));
			synchronized (MessageHub.canvas) {
				switch (connectResult) {
					case 0: {
						MessageHub.onConnected();
						break;
					}
					default: {
						MessageHub.connectionFailed(connectResult);
					}
				}
			}
		} catch (Exception exception) {
			MessageHub.errorMessage = exception.toString();
			MessageHub.connectionFailed(6);
		}
	}
}
