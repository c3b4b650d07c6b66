/*
 * Reads 32-byte L2CAP packets in a loop and hands each one to MessageHub while holding the canvas
 * lock; a receive failure ends the loop.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

public final class ReceiverThread
extends Thread {

	public final L2CAPConnection connection;

	public ReceiverThread(L2CAPConnection connection) {
		this.connection = connection;
	}

	public final void run() {
		byte[] packet = new byte[32];
		try {
			while (true) {
				connection.receive(packet);
				synchronized (MessageHub.canvas) {
					MessageHub.receive(packet);
				}
			}
		} catch (IOException ioe) {
			synchronized (MessageHub.canvas) {
				// A thread that is no longer MessageHub.receiver exits without reporting anything.
				if (MessageHub.receiver != this) {
					return;
				}
				// A drop during a race starts reconnection; anywhere else, the error text is
				// recorded and the connection fails.
				if (MessageHub.screen == MessageHub.RACE) {
					MessageHub.connectionState = 3;
					new ReconnectThread().start();
				} else {
					MessageHub.errorMessage = ioe.toString();
					MessageHub.connectionFailed(3);
				}
			}
		}
	}
}
