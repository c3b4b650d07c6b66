/*
 * Boots the MIDlet once in a headless emulator, stops its game loop, and steps MessageHub.update
 * by hand so each test counts ticks exactly. Tests enter through simulated key presses, place the
 * player's car by writing its position and heading, and check screen changes, laps, walls,
 * bonuses, warnings, finishing order and the fixed-point helpers. Static game state outlives each
 * test, so every test begins through start() to get back to the top of the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class RaceTest {

	// starts the MIDlet as the phone does, then stops its thread: the tests call update() themselves
	@BeforeClass
	public static void start() throws Exception {
		if (MessageHub.canvas == null) {
			// the game's threads share the test thread's emulated phone; each peer of BluetoothTest gets its own
			EmulatorTestsHelper.startInProcessServer();
			EmulatorTestsHelper.useThreadLocalEmulator();
			BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
			// Loading through the system class loader lets the tests read the same static
			// MessageHub the MIDlet uses.
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "RaceMIDlet"});
			while (MessageHub.canvas == null) {
				Thread.sleep(50);
			}
			// The sleep lets any tick already running finish.
			MessageHub.canvas.stopThread();
			Thread.sleep(200);
		}
		// Reset on every call so the first key press acts on RACE in the menu.
		MessageHub.screen = MessageHub.MENU;
		MessageHub.menuIndex = 0;
		GameView.actionBits = 0;
	}

	/**
	 * Maps a game action to this device's key code and sends press then release.
	 */
	static void key(int gameAction) {
		int code = MessageHub.canvas.getKeyCode(gameAction);
		MessageHub.canvas.keyPressed(code);
		MessageHub.canvas.keyReleased(code);
	}

	static void updates(int n) {
		for (int i = 0; i < n; i++) {
			MessageHub.update();
		}
	}

	// a single race as the menu starts it, past its countdown
	static Car race() throws Exception {
		// FIRE opens the choice on item 0, FIRE starts a single race, and 36 updates use up the
		// countdown.
		start();
		key(Canvas.FIRE);
		key(Canvas.FIRE);
		updates(36);
		return MessageHub.player.next;
	}

	// puts the car at x, y facing heading and drives it for n updates
	static void drive(Car car, int x, int y, int heading, int n) {
		car.posX = x;
		car.posY = y;
		car.heading = car.targetHeading = heading;
		updates(n);
	}

	@Test
	public void menuStartsARaceWithTheChosenCarThatDrivesOffAfterTheCountdown() throws Exception {
		start();
		int model = MessageHub.model;
		// DOWN then UP leave RACE selected; two RIGHT presses add 2 to model; the left soft key,
		// −6, acts as select.
		key(Canvas.DOWN);
		key(Canvas.UP);
		key(Canvas.FIRE);
		assertEquals(MessageHub.CHOICE, MessageHub.screen);
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		MessageHub.canvas.keyPressed(-6);
		assertEquals(MessageHub.RACE, MessageHub.screen);
		Car car = MessageHub.player.next;
		assertEquals((model + 2) % 4, car.type);
		// 35 updates leave countdown at 1, so the car has not moved; the 36th shows GO!.
		updates(35);
		assertEquals(MessageHub.startY(0), car.posY);
		updates(10);
		assertEquals(0, MessageHub.warning);
		assertTrue(car.posY < MessageHub.startY(0) - 200);
	}

	@Test
	public void pauseHoldsTheRaceClockUntilFire() throws Exception {
		race();
		updates(5);
		// −7 is the right soft key, which pauses; FIRE resumes through select.
		MessageHub.canvas.keyPressed(-7);
		int clock = MessageHub.raceClock;
		updates(5);
		assertEquals(MessageHub.PAUSE, MessageHub.screen);
		assertEquals(clock, MessageHub.raceClock);
		key(Canvas.FIRE);
		updates(5);
		assertEquals(clock + 5, MessageHub.raceClock);
		MessageHub.canvas.keyPressed(-7);
		MessageHub.canvas.keyPressed(-7);
		assertEquals(MessageHub.MENU, MessageHub.screen);
	}

	@Test
	public void chasingDriverCompletesALap() throws Exception {
		// Moves the player out of the grid so driver 1, a computer car, races freely, capped at
		// 400 ticks.
		race().posX = 768;
		MessageHub.player.state = 0;
		Car chaser = MessageHub.drivers[1].next;
		int ticks = 0;
		while (chaser.lapsDone == 0 && ticks++ < 400) {
			MessageHub.update();
		}
		assertEquals(1, chaser.lapsDone);
		assertEquals(0, chaser.checkpoint);
	}

	@Test
	public void carDrivenAtAWallStopsThere() throws Exception {
		Car car = race();
		// Heading 23040 faces −x toward the wall tile below x 512 on this row.
		drive(car, 1500, 5120, 23040, 40);
		assertTrue(car.posX > 512 + 90);
		int x = car.posX;
		updates(20);
		assertTrue(Math.abs(car.posX - x) < 60);
		// a corner that went into the wall is pushed back to its edge once, however deep it went
		car.speed = car.maxSpeed / 2;
		// 26880 is 105 degrees at 256 units a degree.
		drive(car, 730, 5120, 26880, 1);
		x = car.posX;
		car.speed = car.maxSpeed / 2;
		drive(car, 750, 5120, 26880, 1);
		assertEquals(x, car.posX);
	}

	@Test
	public void bonusConeScoresAndFliesAway() throws Exception {
		Car car = race();
		// Element 8 comes from objectData's ninth entry, type 6 at (1792, 4096); flag 2 makes it
		// collectable.
		Car cone = (Car) MessageHub.objects.elementAt(8);
		assertTrue(cone.hasFlag(2));
		int x = cone.posX;
		// Starts 400 units to its right, heading −x into it.
		drive(car, x + 400, cone.posY, 23040, 10);
		assertEquals(3000, MessageHub.score);
		assertFalse(cone.hasFlag(2));
		updates(30);
		assertFalse(MessageHub.objects.contains(cone));
	}

	@Test
	public void crossingAGateBackwardsWarnsWrongWay() throws Exception {
		Car car = race();
		// Heading 69120 faces +x, while the loop runs −x along the bottom, so crossing gate 3 (x
		// 4544..4672) eastward is backwards and shows warning 3.
		drive(car, 4224, 11264, 69120, 8);
		assertEquals(3, MessageHub.warning);
		assertTrue(MessageHub.warningTimer > 0);
	}

	@Test
	public void playersFinishTimesTheRacerAndRanksTheCars() throws Exception {
		Car car = race();
		// One gate short of the finish on the last lap: crossing gate 3 westward, then gate 0 (y
		// 6592..6720) upward, finishes.
		car.lapsDone = MessageHub.laps - 1;
		car.checkpoint = MessageHub.lastCheckpoint - 1;
		drive(car, 4990, 11264, 23040, 8);
		drive(car, 2048, 7000, 0, 8);
		assertEquals(MessageHub.RESULTS, MessageHub.screen);
		// Slot 3 is the type 2 driver that never moves; the player's finish gives it full laps and
		// its totalTime, ranked second.
		Car timed = MessageHub.drivers[3];
		assertEquals(MessageHub.laps, timed.next.lapsDone);
		assertEquals(timed.totalTime, timed.next.splitTime);
		Car[] ranked = MessageHub.ranking();
		assertEquals(MessageHub.player, ranked[0]);
		assertEquals(timed, ranked[1]);
		key(Canvas.FIRE);
		assertEquals(MessageHub.MENU, MessageHub.screen);
	}

	@Test
	public void angleAndIntersectionRules() {
		// 256 is 1.0 and 256 units a degree: 23040 is 90 degrees, 7680 is 30.
		assertEquals(256, MessageHub.sin(23040));
		assertEquals(-256, MessageHub.cos(46080));
		assertEquals(128, MessageHub.sin(-92160 + 7680));
		assertEquals(0, MessageHub.angleTo(0, -5));
		assertEquals(23040, MessageHub.angleTo(-5, 0));
		assertEquals(69120, MessageHub.angleTo(5, 0));
		assertEquals(92160 - 256, MessageHub.angleDiff(256, 0));
		assertEquals(3, MessageHub.wrap(-1, 0, 4));
		assertEquals(388, MessageHub.scale(582));
		// Crossing diagonals count; parallel segments do not.
		assertTrue(MessageHub.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
		assertFalse(MessageHub.segmentsIntersect(0, 0, 10, 0, 0, 5, 10, 5));
		assertEquals("1,234,567", MessageHub.formatScore(1234567));
	}
}
