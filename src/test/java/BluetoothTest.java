/*
 * Runs the host and join paths against a second emulated Bluetooth stack in the same process, with
 * the canvas loop stopped so the tests decide when update runs. Each test steers the menu with key
 * presses, lets a peer thread accept or connect and swap 32-byte packets in MessageHub's layout,
 * waits for the screen to change, then leaves through pause and quit so the link is closed before
 * the next test.
 */
import static org.junit.Assert.assertEquals;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

// the other phone is the test's own JSR-82 calls on a second emulated device
public class BluetoothTest {

	/**
	 * Must match the UUID MessageHub registers, or lookup and connect fail.
	 */
	static final String GAME = "fe7b048017c611dbac5d0800200c9a66";
	/**
	 * Written by the peer thread and polled by the test thread.
	 */
	static volatile L2CAPConnection peer;

	@Before
	public void start() throws Exception {
		RaceTest.start();
		peer = null;
	}

	interface Peer {
		void run() throws Exception;
	}

	/**
	 * Checked exceptions are rethrown unchecked; the returned thread can be joined.
	 */
	static Thread onPeer(final Peer body) throws Exception {
		return EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					body.run();
				} catch (Exception exception) {
					throw new RuntimeException(exception);
				}
			}
		});
	}

	/**
	 * start leaves menuIndex at 0; DOWN n times, FIRE opens the choice, FIRE starts, and host or
	 * join must land on WAIT.
	 */
	static void choose(int menuItem) {
		for (int i = 0; i < menuItem; i++) {
			RaceTest.key(Canvas.DOWN);
		}
		RaceTest.key(Canvas.FIRE);
		RaceTest.key(Canvas.FIRE);
		assertEquals(MessageHub.WAIT, MessageHub.screen);
	}

	/**
	 * Polls up to 300 × 100 ms, 30 seconds.
	 */
	static void await(int screen) throws Exception {
		for (int i = 0; i < 300 && MessageHub.screen != screen; i++) {
			Thread.sleep(100);
		}
		assertEquals(screen, MessageHub.screen);
	}

	static byte[] packet(int model, int x, int y) {
		int[] values = {model, x, y, 0, 0, 0, 0, 0};
		byte[] packet = new byte[32];
		for (int i = 0; i < 32; i++) {
			packet[i] = (byte) (values[i >> 2] >> 24 - 8 * (i & 3));
		}
		return packet;
	}

	/**
	 * The high byte is not masked, so its sign carries into the result as in receive.
	 */
	static int valueAt(byte[] packet, int i) {
		return packet[i * 4] << 24 | (packet[i * 4 + 1] & 255) << 16 | (packet[i * 4 + 2] & 255) << 8 | packet[i * 4 + 3] & 255;
	}

	/**
	 * The right soft key pauses, then quits, and showMenu closes the link.
	 */
	static void leave() {
		MessageHub.canvas.keyPressed(-7);
		MessageHub.canvas.keyPressed(-7);
		assertEquals(MessageHub.MENU, MessageHub.screen);
	}

	@Test
	public void joiningFindsTheHostAndItsPacketsMoveTheRemoteCar() throws Exception {
		onPeer(new Peer() {
			public void run() throws Exception {
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				L2CAPConnectionNotifier server = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + GAME + ";TransmitMTU=672;ReceiveMTU=672");
				peer = server.acceptAndOpen();
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
			}
		});
		// Item 2 is JOIN; discovery finds the peer's service and connects, which sets peer.
		choose(2);
		for (int i = 0; i < 300 && peer == null; i++) {
			Thread.sleep(100);
		}
		// On WAIT this starts the race with model 3 for the remote car; the joiner takes slot 1.
		peer.send(packet(3, 3000, 4000));
		await(MessageHub.RACE);
		assertEquals(MessageHub.startX(1), MessageHub.player.next.posX);
		assertEquals(3, MessageHub.remote.next.type);
		// Polls up to 100 × 50 ms for the in-race packet.
		peer.send(packet(3, 3100, 4100));
		for (int i = 0; i < 100 && MessageHub.remote.next.posX != 3100; i++) {
			Thread.sleep(50);
		}
		assertEquals(4100, MessageHub.remote.next.posY);
		leave();
	}

	@Test
	public void hostingAcceptsAPeerThatReceivesThePlayersCar() throws Exception {
		// Item 1 is HOST, which waits in acceptAndOpen for the peer.
		choose(1);
		final byte[] received = new byte[32];
		Thread other = onPeer(new Peer() {
			public void run() throws Exception {
				String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(GAME, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				L2CAPConnection connection = (L2CAPConnection) Connector.open(url);
				connection.send(packet(2, 0, 0));
				connection.receive(received);
			}
		});
		await(MessageHub.RACE);
		assertEquals(2, MessageHub.remote.next.type);
		// With the loop stopped, this update sends the packet the peer waits for; value 2 is posY,
		// still startY(0) for the host's slot 0 during the countdown.
		MessageHub.update();
		other.join(5000);
		assertEquals(MessageHub.startY(0), valueAt(received, 2));
		leave();
	}

	@Test
	public void joiningWithNoPhoneAroundShowsNoPhonesFound() throws Exception {
		// No peer stack runs, so the search ends with error 4.
		choose(2);
		await(MessageHub.ERROR);
		assertEquals(4, MessageHub.errorCode);
		RaceTest.key(Canvas.FIRE);
		assertEquals(MessageHub.MENU, MessageHub.screen);
	}
}
