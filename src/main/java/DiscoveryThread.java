/**
 * Runs the blocking Bluetooth inquiry off the UI thread and, while holding the canvas lock,
 * reports success or the inquiry's result code to MessageHub.
 */
public final class DiscoveryThread
extends Thread {
	
	public final void run() {
		try {
			int discoveryResult = BluetoothDiscovery.runInquiry();
			synchronized (MessageHub.canvas) {
				switch (discoveryResult) {
					case 0: {
						MessageHub.onInquiryDone();
						break; 
					}
					default: {
						MessageHub.inquiryFailed(discoveryResult);
					}
				}
			}
		} catch (Exception exception) {
			MessageHub.errorMessage = exception.toString();
			MessageHub.connectionFailed(6);
		}
	}
}
