/*
 * Holds the whole game's state in static fields and runs it as a screen state machine: key
 * handlers move between menu, car choice, Bluetooth wait, race, pause, results and error screens,
 * update advances one race tick, and draw paints whichever screen is current. Fixed-point helpers,
 * with 256 as 1.0 and 92160 angle units to a turn, serve the car physics and the rendering.
 * startRace must run before update or draw reach the race screen, because both read drivers,
 * player and objects. In two-player games send and receive exchange one 32-byte packet per tick
 * with the peer, and the volatile connectionState gates that traffic.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageHub {

	/**
	 * Screen ids; softLabels holds two labels per screen at screen * 2, so the order here must
	 * match that table.
	 */
	public static final int MENU = 0;
	public static final int CHOICE = 1;
	public static final int WAIT = 2;
	public static final int RACE = 3;
	public static final int RESULTS = 4;
	public static final int ERROR = 5;
	public static final int PAUSE = 6;

	/**
	 * Only repainted through afterPause and onResume.
	 */
	public static GameView canvas;
	public static RaceMIDlet midlet;
	/**
	 * Holds the connection that send writes to and that showMenu closes.
	 */
	public static ReceiverThread receiver;
	/**
	 * Set by openServer and reopenServer; update reads null after a reconnect as success.
	 */
	public static String errorMessage;
	/**
	 * Decides the slot: the host races in slot 0, the joiner in slot 1.
	 */
	public static boolean isServer;
	// 0 none, 1 connecting, 2 connected, 3 reconnecting, 4 reconnect done
	public static volatile int connectionState;
	/**
	 * Opened by openServer, accepted on again by reopenServer, closed by showMenu.
	 */
	private static L2CAPConnectionNotifier notifier;

	public static int screen;
	public static int menuIndex;
	/**
	 * The menu item that opened the choice: 0 single race, 1 host, 2 join.
	 */
	public static int mode;
	/**
	 * The player's car model, 0..3.
	 */
	public static int model;
	/**
	 * Index into errorTexts.
	 */
	public static int errorCode;

	/**
	 * One driver per slot; each driver's next field holds the car that is moved, drawn and ranked.
	 */
	public static Car[] drivers;
	public static Car player;
	public static Car remote;
	/**
	 * Rebuilt by startRace; iterated from the end in update because an object can be removed while
	 * ticking.
	 */
	public static Vector objects;
	/**
	 * Counts race ticks after the countdown; formatTime turns it into minutes, seconds and tenths.
	 */
	public static int raceClock;
	public static int countdown;
	public static int score;
	/**
	 * 1-based race position, recomputed by onCheckpoint.
	 */
	public static int place;
	/**
	 * warning indexes messages; warningTimer counts the ticks it stays on screen.
	 */
	public static int warning;
	public static int warningTimer;
	/**
	 * Ticks of camera jitter left, set by onCrash.
	 */
	public static int shake;
	/**
	 * World coordinates drawn at the screen centre.
	 */
	public static int cameraX;
	public static int cameraY;

	/**
	 * Ring of 64 skid marks, five ints each (x1, y1, x2, y2, colour); skidCount counts every mark
	 * ever added, so the slot is count % 64 * 5 and after 64 marks the oldest is overwritten.
	 */
	private static final int[] skids = new int[5 * 64];
	private static int skidCount;
	/**
	 * Ring of 32 particles, five ints each (colour, x, y, flags, ticks of life left); life 0 marks
	 * a free slot.
	 */
	private static final int[] particles = new int[5 * 32];
	private static int particleNext;

	private static final Random random = new Random();
	/**
	 * Cache filled on first use by image(n), so handles run 0..39.
	 */
	private static final Image[] images = new Image[40];

	// Track: one digit a tile of 512 units; 0 asphalt, 1 kerb, 2 dirt, 3 sand, 4 gravel, 5 wall, 6 water, 7 grass
	public static final String[] map = {"555555555555555555",
	                                    "555555577775555555",
	                                    "555557777777755555",
	                                    "555577030030775555",
	                                    "555700000000007555",
	                                    "557700000000007755",
	                                    "557000017710000755",
	                                    "577000177771000775",
	                                    "577000775577000775",
	                                    "570000775577000075",
	                                    "570000775577000275",
	                                    "570000775577000275",
	                                    "570000776677000275",
	                                    "570000776677000075",
	                                    "570000775577000075",
	                                    "570000775577000075",
	                                    "570000775577000075",
	                                    "577000775577000775",
	                                    "577000177771000775",
	                                    "557000017710000755",
	                                    "557700000000007755",
	                                    "555700000000007555",
	                                    "555577040040775555",
	                                    "555557777777755555",
	                                    "555555577775555555",
	                                    "555555555555555555"};
	/**
	 * terrainColors, friction, skidColors and particleTypes are all indexed by the terrain digit
	 * from map.
	 */
	public static final int[] terrainColors = {0x707070, 0xd03030, 0x9a6a3a, 0xe0d080, 0xa8a8a0, 0x303030, 0x3060d0, 0x40a040};
	public static final int[] friction = {0, 1, 3, 7, 6, 15, 9, 5};
	public static final int[] skidColors = {0x202020, 0x202020, 0x5a3a1a, 0xb0a060, 0x707070, 0x202020, 0x2040a0, 0x206020};
	// a particle's kind is its colour
	public static final int[] particleTypes = {0xb0b0b0, 0xffffff, 0x7a5a3a, 0xd0c080, 0x909090, 0xb0b0b0, 0xc0e0ff, 0x2a7a2a};
	// gates x, y, width, height; gate 0 is the start/finish line
	public static final int[] gates = {768, 6592, 2560, 128,
	                                   4544, 768, 128, 2560,
	                                   5888, 6592, 2560, 128,
	                                   4544, 9984, 128, 2560};
	/**
	 * Four gates give 16 / 4 - 1 = 3.
	 */
	public static final int lastCheckpoint = gates.length / 4 - 1;
	public static final int laps = 3;
	// the computer drivers' waypoints round the loop, clockwise
	public static final int[] path = {2048, 4608, 2391, 3328, 3328, 2391, 4608, 2048,
	                                  5888, 2391, 6825, 3328, 7168, 4608, 7168, 8704,
	                                  6825, 9984, 5888, 10921, 4608, 11264, 3328, 10921,
	                                  2391, 9984, 2048, 8704};
	/**
	 * Each of the 14 waypoints is split into 4 steps, so path positions run 0..55.
	 */
	public static final int pathSteps = 4;
	// race times of the opponents in slots 1..3, tenths of a second
	public static final int[] opponentTimes = {560, 580, 600};
	// type, x, y, param
	public static final int[] objectData = {0, 768, 5120, 3000, 1, 768, 8192, 3000, 2, 8448, 6656, 3000,
	                                        0, 3328, 5376, 4000, 1, 5888, 7936, 4000, 3, 8448, 9472, 0,
	                                        4, 768, 9472, 0, 5, 4608, 5632, 0, 6, 1792, 4096, 0,
	                                        6, 4608, 2304, 0, 6, 6912, 6144, 0, 6, 4608, 10752, 0,
	                                        7, 1024, 6592, 0, 7, 1536, 6592, 0, 7, 2048, 6592, 0, 7, 2560, 6592, 0,
	                                        8, 3840, 5888, 6000, 10, 5376, 8448, 9000, 11, 2816, 1280, 0,
	                                        12, 6400, 12032, 5 << 8};
	/**
	 * Sequence 0 plays all eight frames, sequence 1 every other one.
	 */
	public static final int[][] animations = {{0, 1, 2, 3, 4, 5, 6, 7}, {0, 2, 4, 6}};

	/**
	 * select treats item 3 as exit and turns the others into mode.
	 */
	public static final String[] menuItems = {"RACE", "HOST", "JOIN", "EXIT"};
	public static final String[] messages = {"GO!", "LAP", "FINAL LAP", "WRONG WAY"};
	public static final String[] errorTexts = {"", "NO BLUETOOTH", "", "COULD NOT CONNECT", "NO PHONES FOUND", "NO GAME FOUND", "ERROR"};
	// left and right soft key labels for each screen
	public static final String[] softLabels = {"SELECT", "", "START", "BACK", "", "BACK", "", "PAUSE", "OK", "", "OK", "", "GO ON", "QUIT"};

	/**
	 * Fixed-point sine: a full turn is 92160 units (256 a degree) and 256 means 1.0. Each half
	 * turn uses a rational parabola in p = a·(half − a), exact at 0, 90 and 180 degrees, and the
	 * second half turn is the first negated. Example: a = 7680 (30 degrees) gives p = 294,912,000
	 * and 1024·p / (2,654,208,000 − p) = 128, that is 0.5. p is long so 1024·p, up to about
	 * 5.4e11, cannot overflow.
	 */
	public static final int sin(int a) {
		a = wrapAngle(a);
		int sign = a >= 46080 ? -1 : 1;
		long p = (long) (a % 46080) * (46080 - a % 46080);
		return (int) (sign * 1024 * p / (40500L * 65536 - p));
	}

	/**
	 * A quarter turn ahead of sine.
	 */
	public static final int cos(int a) {
		return sin(a + 23040);
	}

	/**
	 * Fixed-point product with 8 fraction bits: mul(512, 384) = 768, that is 2.0 · 1.5 = 3.0; the
	 * long keeps the intermediate product from overflowing.
	 */
	public static final int mul(int a, int b) {
		return (int) ((long) a * b >> 8);
	}

	/**
	 * Fixed-point quotient: div(768, 512) = 384; b of zero throws ArithmeticException.
	 */
	public static final int div(int a, int b) {
		return (int) (((long) a << 8) / b);
	}

	public static final int square(int v) {
		return mul(v, v);
	}

	/**
	 * Two thirds, truncated toward zero: 582 gives 388.
	 */
	public static final int scale(int v) {
		return v * 2 / 3;
	}

	/**
	 * Result lies in [lo, hi); Java's % keeps the dividend's sign, so a negative remainder is
	 * shifted up by the range: wrap(-1, 0, 4) = 3. hi must differ from lo.
	 */
	public static final int wrap(int v, int lo, int hi) {
		int r = (v - lo) % (hi - lo);
		return (r < 0 ? r + hi - lo : r) + lo;
	}

	public static final int wrapAngle(int a) {
		return wrap(a, 0, 92160);
	}

	public static final boolean anglesEqual(int a, int b) {
		return wrapAngle(a) == wrapAngle(b);
	}

	/**
	 * How far b lies past a, always 0..92159: angleDiff(256, 0) is 91904, not −256.
	 */
	public static final int angleDiff(int a, int b) {
		return wrapAngle(b - a);
	}

	/**
	 * Tries all 360 one-degree headings and keeps the one whose direction (−sin, −cos) has the
	 * largest dot product with (dx, dy), so heading 0 points to −y and 23040 to −x. Only a
	 * strictly larger dot replaces the best, so a zero vector returns 0.
	 */
	public static final int angleTo(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < 92160; a += 256) {
			long dot = -(long) dx * sin(a) - (long) dy * cos(a);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	public static final int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	public static final int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static final boolean randomBool() {
		return (random.nextInt() & 1) == 0;
	}

	/**
	 * Sign of the cross product: which side of the line through points 1 and 2 point 3 lies on, 0
	 * when collinear.
	 */
	private static long side(int x1, int y1, int x2, int y2, int x3, int y3) {
		long cross = (long) (x2 - x1) * (y3 - y1) - (long) (y2 - y1) * (x3 - x1);
		return cross > 0 ? 1 : cross < 0 ? -1 : 0;
	}

	/**
	 * Counts only proper crossings: each segment's endpoints must lie strictly on opposite sides
	 * of the other, so touching, shared endpoints and collinear overlap return false.
	 */
	public static final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		return side(x1, y1, x2, y2, x3, y3) * side(x1, y1, x2, y2, x4, y4) < 0
		       && side(x3, y3, x4, y4, x1, y1) * side(x3, y3, x4, y4, x2, y2) < 0;
	}

	/**
	 * Rectangles whose edges only touch do not overlap.
	 */
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * Scales by 24/256, so a 512-unit tile is 48 pixels, with the camera at pixel 120, the middle
	 * of the 240-pixel width: cameraX + 512 maps to 168.
	 */
	public static final int screenX(int x) {
		return ((x - cameraX) * 24 >> 8) + 120;
	}

	/**
	 * Same scale with the camera at row 160 of 320.
	 */
	public static final int screenY(int y) {
		return ((y - cameraY) * 24 >> 8) + 160;
	}

	/**
	 * Half the screen, 120 by 160 pixels, is 1280 by about 1707 units, giving a 2560 by 3414 view
	 * centred on the camera.
	 */
	public static final boolean isOnScreen(Car car) {
		return rectsOverlap(car.posX - car.width / 2, car.posY - car.height / 2, car.width, car.height,
		                    cameraX - 1280, cameraY - 1707, 2560, 3414);
	}

	/**
	 * Loads "/n.png" once and returns n as the handle the drawing methods take; a failed load
	 * becomes an unchecked exception.
	 */
	public static final int image(int n) {
		if (images[n] == null) {
			try {
				images[n] = Image.createImage("/" + n + ".png");
			} catch (IOException ioe) {
				throw new RuntimeException(ioe.toString());
			}
		}
		return n;
	}

	// frames are square: a frame is as wide as the strip is high
	public static final int imageWidth(int h) {
		return images[h].getHeight();
	}

	public static final int imageHeight(int h) {
		return images[h].getHeight();
	}

	/**
	 * MIDP Sprite transforms 4..7 turn by 90 or 270 degrees, so they swap width and height.
	 */
	public static final int frameWidth(int h, int transform) {
		return transform >= 4 ? imageHeight(h) : imageWidth(h);
	}

	public static final int frameHeight(int h, int transform) {
		return transform >= 4 ? imageWidth(h) : imageHeight(h);
	}

	public static final void drawFrame(int h, Graphics g, int frame, int x, int y) {
		drawTransformed(h, g, frame, x, y, 0);
	}

	/**
	 * Frame i is the square region starting i·size pixels across the strip.
	 */
	public static final void drawTransformed(int h, Graphics g, int frame, int x, int y, int transform) {
		int size = imageWidth(h);
		g.drawRegion(images[h], frame * size, 0, size, imageHeight(h), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final int animation(int n) {
		return n;
	}

	/**
	 * anim is not consulted; seq alone picks the table.
	 */
	public static final int animationLength(int anim, int seq) {
		return animations[seq].length;
	}

	public static final int animationFrame(int anim, int seq, int i) {
		return animations[seq][i];
	}

	public static final int font(int n) {
		return n;
	}

	/**
	 * Anchor 3 is HCENTER | VCENTER, which MIDP does not accept for text, so it becomes TOP |
	 * HCENTER with y raised by half the font height. The font argument is unused; every string is
	 * bold medium system text.
	 */
	public static final void drawString(int font, Graphics g, String text, int x, int y, int anchor) {
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(f);
		if (anchor == 3) {
			y -= f.getHeight() / 2;
			anchor = Graphics.TOP | Graphics.HCENTER;
		}
		g.drawString(text, x, y, anchor);
	}

	/**
	 * A comma goes before digit i when the digits left, length − i, are a multiple of three:
	 * 1234567 gets commas before positions 1 and 4.
	 */
	public static final String formatScore(int n) {
		String digits = String.valueOf(n);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				buffer.append(',');
			}
			buffer.append(digits.charAt(i));
		}
		return buffer.toString();
	}

	/**
	 * ticks · 83 / 100 gives tenths of a second; 100 ticks are 83 tenths, shown "0:08.3", and 1000
	 * ticks are 830 tenths, "1:23.0".
	 */
	public static final String formatTime(int ticks) {
		int tenths = ticks * 83 / 100;
		int seconds = tenths / 10 % 60;
		return tenths / 600 + (seconds < 10 ? ":0" : ":") + seconds + "." + tenths % 10;
	}

	/**
	 * A shift by 9 gives the 512-unit tile; anything off the 18 by 26 map, negative coordinates
	 * included, reads as wall (5).
	 */
	public static final int terrainAt(int x, int y) {
		int col = x >> 9;
		int row = y >> 9;
		return row < 0 || col < 0 || row >= map.length || col >= map[0].length() ? 5 : map[row].charAt(col) - '0';
	}

	public static final int frictionAt(int x, int y) {
		return friction[terrainAt(x, y)];
	}

	/**
	 * Tests a square of half-size r around the point against the gates in order and returns the
	 * first hit, −1 for none.
	 */
	public static final int checkpointAt(int x, int y, int r) {
		for (int i = 0; i < gates.length; i += 4) {
			if (rectsOverlap(x - r, y - r, 2 * r, 2 * r, gates[i], gates[i + 1], gates[i + 2], gates[i + 3])) {
				return i / 4;
			}
		}
		return -1;
	}

	/**
	 * Even slots stand at x 1664 and odd ones at 2432, each slot 320 units lower than the
	 * previous, so slot 0 starts at (1664, 7056), below gate 0 and facing it with heading 0.
	 */
	public static final int startX(int id) {
		return 1664 + (id & 1) * 768;
	}

	public static final int startY(int id) {
		return 7056 + id * 320;
	}

	public static final int startHeading(int id) {
		return 0;
	}

	public static final int pathSegment(int pos) {
		return pos / pathSteps;
	}

	public static final int pathX(int pos, int seg) {
		return pathPoint(pos, seg, 0);
	}

	public static final int pathY(int pos, int seg) {
		return pathPoint(pos, seg, 1);
	}

	/**
	 * Interpolates from waypoint seg toward the next, the last wrapping to the first, with pos % 4
	 * quarters. Example: pos 5, seg 1 goes from (2391, 3328) toward (3328, 2391), x = 2391 + 937 ·
	 * 1 / 4 = 2625. Callers pass seg = pathSegment(pos).
	 */
	private static int pathPoint(int pos, int seg, int axis) {
		int from = path[seg * 2 + axis];
		int to = path[(seg * 2 + 2 + axis) % path.length];
		return from + (to - from) * (pos % pathSteps) / pathSteps;
	}

	/**
	 * 14 waypoints × 4 steps = 56 positions, so 55 is followed by 0.
	 */
	public static final int nextPathPoint(int pos) {
		return (pos + 1) % (path.length / 2 * pathSteps);
	}

	/**
	 * Reverses formatTime's scale, tenths to ticks: 560 gives 674 after truncation.
	 */
	public static final int lookupTime(int[] times, int i) {
		return times[i] * 100 / 83;
	}

	public static final void removeObject(Car obj) {
		objects.removeElement(obj);
	}

	public static final void addScore(int n) {
		score += n;
	}

	public static final void onCrash() {
		shake = 4;
	}

	public static final void vibrate(int ms) {
		Display.getDisplay(midlet).vibrate(ms);
	}

	public static final void showWarning(int id) {
		warning = id;
		warningTimer = 24;
	}

	public static final void addSkid(int x1, int y1, int x2, int y2, int colour) {
		int i = skidCount++ % 64 * 5;
		skids[i] = x1;
		skids[i + 1] = y1;
		skids[i + 2] = x2;
		skids[i + 3] = y2;
		skids[i + 4] = colour;
	}

	// flags: 4 right, 8 left, 16 up, 32 down, 2 rises, 3 stays where it fell
	public static final void addParticle(int kind, int x, int y, int flags) {
		int i = particleNext++ % 32 * 5;
		particles[i] = kind;
		particles[i + 1] = x;
		particles[i + 2] = y;
		particles[i + 3] = flags;
		particles[i + 4] = 6;
	}

	/**
	 * More laps wins, then a later checkpoint, then the earlier split time; a tie on all three
	 * returns false.
	 */
	private static boolean ahead(Car a, Car b) {
		return a.lapsDone != b.lapsDone ? a.lapsDone > b.lapsDone
		       : a.checkpoint != b.checkpoint ? a.checkpoint > b.checkpoint : a.splitTime < b.splitTime;
	}

	// the drivers, leader first
	public static final Car[] ranking() {
		Car[] ranked = new Car[drivers.length];
		for (int i = 0; i < ranked.length; i++) {
			int j = i;
			for (; j > 0 && ahead(drivers[i].next, ranked[j - 1].next); j--) {
				ranked[j] = ranked[j - 1];
			}
			ranked[j] = drivers[i];
		}
		return ranked;
	}

	public static final void onCheckpoint() {
		Car[] ranked = ranking();
		for (int i = 0; i < ranked.length; i++) {
			if (ranked[i] == player) {
				place = i + 1;
			}
		}
	}

	public static final void onLap(Car car) {
		if (car == player.next) {
			// FINAL LAP appears when lapsDone equals laps − 1, otherwise LAP.
			showWarning(car.lapsDone == laps - 1 ? 2 : 1);
		}
	}

	/**
	 * Acts only on the player's finish: every type 2 driver whose car has not finished gets
	 * resetLap before the results screen shows.
	 */
	public static final void onFinish(Car car) {
		if (car == player.next) {
			for (int i = 0; i < drivers.length; i++) {
				if (drivers[i].type == 2 && !drivers[i].next.isFinished()) {
					drivers[i].resetLap();
				}
			}
			screen = RESULTS;
		}
	}

	/**
	 * Four slots in single play, two otherwise. Single play puts type 0 in slot 0, type 1 in slots
	 * 1 and 2 and type 2 in slot 3; network play gives the host slot 0 and the joiner slot 1, the
	 * other slot being the remote type 3. Computer cars use (model + slot) % 4, so model 2 gives
	 * slots 1..3 models 3, 0 and 1.
	 */
	public static final void startRace(int remoteModel) {
		int count = mode == 0 ? 4 : 2;
		drivers = new Car[count];
		for (int slot = 0; slot < count; slot++) {
			int type = mode != 0 ? ((slot == 0) == isServer ? 0 : 3) : slot == 0 ? 0 : slot < 3 ? 1 : 2;
			Car driver = new Car();
			driver.newNext(type);
			driver.linkNext(driver.next);
			driver.next.initCar(type == 3 ? remoteModel : type == 0 ? model : (model + slot) % 4);
			driver.next.configure(new int[4]);
			driver.startRace(slot);
			drivers[slot] = driver;
			if (type == 0) {
				player = driver;
			} else if (type == 3) {
				remote = driver;
			}
		}
		// Rebuilt from objectData, so collected and removed objects come back.
		objects = new Vector();
		for (int i = 0; i < objectData.length; i += 4) {
			Car obj = new Car();
			obj.spawn(objectData[i], objectData[i + 1], objectData[i + 2], objectData[i + 3]);
			objects.addElement(obj);
		}
		// drawRace draws only min(skidCount, 64) marks, so a zero count hides every old skid.
		skidCount = 0;
		// Zeroing the life field, index 4 of each group, frees all particles.
		for (int i = 4; i < particles.length; i += 5) {
			particles[i] = 0;
		}
		raceClock = 0;
		countdown = 36;
		score = 0;
		// Last place until the first checkpoint recomputes it.
		place = count;
		warningTimer = 0;
		screen = RACE;
		// Places the camera before the first frame is drawn.
		follow();
	}

	private static void follow() {
		// Jitter is ±24 units per tick of shake, chosen at random each tick: shake 4 moves the
		// view up to 96 units, 9 pixels.
		cameraX = player.next.posX + (shake > 0 ? shake * (randomBool() ? 24 : -24) : 0);
		cameraY = player.next.posY;
	}

	public static final void update() {
		// Packets go out on WAIT too, so the waiting peer receives this side's model and starts
		// its race in receive.
		if (connectionState == 2 && (screen == WAIT || screen == RACE)) {
			send();
		}
		// Pause and every other screen freeze the race here.
		if (screen != RACE) {
			return;
		}
		// State 4 means a reconnect attempt has ended: a null errorMessage restarts the receiver,
		// otherwise the race ends on error 3.
		if (connectionState == 4) {
			if (errorMessage == null) {
				receiver.start();
				connectionState = 2;
			} else {
				showError(3);
				return;
			}
		}
		if (warningTimer > 0) {
			warningTimer--;
		}
		// While counting, nothing moves and raceClock stays 0; the tick that reaches 0 readies
		// every driver and shows GO!.
		if (countdown > 0) {
			if (--countdown == 0) {
				for (int i = 0; i < drivers.length; i++) {
					drivers[i].setReady();
				}
				showWarning(0);
			}
			return;
		}
		raceClock++;
		// Every driver thinks before any car moves; type 2 cars are then never moved, collided or
		// drawn.
		for (int i = 0; i < drivers.length; i++) {
			drivers[i].think();
		}
		for (int i = 0; i < drivers.length; i++) {
			if (drivers[i].type != 2) {
				drivers[i].next.update();
			}
		}
		// j < i visits each pair once; angle points from b toward a, and the flag tells applyKick
		// which car of the pair it is.
		for (int i = 0; i < drivers.length; i++) {
			for (int j = 0; j < i; j++) {
				Car a = drivers[i].next;
				Car b = drivers[j].next;
				if (drivers[i].type != 2 && drivers[j].type != 2 && a.collidesWith(b)) {
					int angle = angleTo(a.posX - b.posX, a.posY - b.posY);
					a.applyKick(angle, false);
					b.applyKick(angle, true);
				}
			}
		}
		Car car = player.next;
		// Counting down means removing the current object cannot skip the next; only objects with
		// flag 2 can be collected, and only by the player's car.
		for (int i = objects.size(); --i >= 0; ) {
			Car obj = (Car) objects.elementAt(i);
			if (obj.hasFlag(2) && car.isNear(obj)) {
				car.collectBonus(obj);
			}
			obj.tick();
		}
		// Each tick ages a particle and moves it 24 units sideways for flag 4 or 8, 24 down for 32
		// or up for 16, otherwise 12 up; flag 3 does not move.
		for (int i = 0; i < particles.length; i += 5) {
			int flags = particles[i + 3];
			if (particles[i + 4] > 0) {
				particles[i + 4]--;
				if (flags != 3) {
					particles[i + 1] += (flags & 4) != 0 ? 24 : (flags & 8) != 0 ? -24 : 0;
					particles[i + 2] += (flags & 32) != 0 ? 24 : (flags & 16) != 0 ? -24 : -12;
				}
			}
		}
		if (shake > 0) {
			shake--;
		}
		follow();
	}

	/**
	 * The race is also painted under PAUSE, so PAUSED shows over the frozen track.
	 */
	public static final void draw(Graphics g) {
		int font = font(38);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (screen == RACE || screen == PAUSE) {
			drawRace(g, font);
		}
		g.setColor(0xffffff);
		if (screen == MENU) {
			drawString(font, g, "CAR RACE", 120, 60, 3);
			for (int i = 0; i < menuItems.length; i++) {
				g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
				drawString(font, g, menuItems[i], 120, 130 + i * 30, 3);
			}
		} else if (screen == CHOICE) {
			drawString(font, g, "< " + Car.carName(model) + " >", 120, 200, 3);
			drawFrame(image(31 + model), g, 0, 102, 130);
		} else if (screen == WAIT) {
			drawString(font, g, connectionState == 2 ? "CONNECTED" : isServer ? "WAITING FOR A PHONE" : "SEARCHING", 120, 160, 3);
		} else if (screen == PAUSE) {
			drawString(font, g, "PAUSED", 120, 160, 3);
		} else if (screen == ERROR) {
			drawString(font, g, errorTexts[errorCode], 120, 140, 3);
			if (errorMessage != null) {
				drawString(font, g, errorMessage, 120, 170, 3);
			}
		} else if (screen == RESULTS) {
			Car[] ranked = ranking();
			for (int i = 0; i < ranked.length; i++) {
				Car car = ranked[i].next;
				g.setColor(ranked[i] == player ? 0xffff00 : 0xffffff);
				drawString(font, g, (i + 1) + ". " + Car.carName(car.type), 10, 60 + i * 40, Graphics.TOP | Graphics.LEFT);
				drawString(font, g, car.isFinished() ? formatTime(car.splitTime) : "-", 230, 80 + i * 40, Graphics.TOP | Graphics.RIGHT);
			}
			drawString(font, g, "SCORE " + formatScore(score), 120, 250, 3);
		}
		g.setColor(0xffffff);
		drawString(font, g, softLabels[screen * 2], 2, 318, Graphics.BOTTOM | Graphics.LEFT);
		drawString(font, g, softLabels[screen * 2 + 1], 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static void drawRace(Graphics g, int font) {
		// (cameraX − 1280) >> 9 is the tile under the view's left edge, floored for negatives; 7
		// columns by 8 rows cover the 5 by 6.7-tile view plus partial tiles at both ends.
		int col0 = cameraX - 1280 >> 9;
		int row0 = cameraY - 1707 >> 9;
		for (int row = row0; row <= row0 + 7; row++) {
			for (int col = col0; col <= col0 + 6; col++) {
				g.setColor(terrainColors[terrainAt(col << 9, row << 9)]);
				g.fillRect(screenX(col << 9), screenY(row << 9), 48, 48);
			}
		}
		for (int i = Math.min(skidCount, 64) * 5; (i -= 5) >= 0; ) {
			g.setColor(skids[i + 4]);
			g.drawLine(screenX(skids[i]), screenY(skids[i + 1]), screenX(skids[i + 2]), screenY(skids[i + 3]));
		}
		for (int i = 0; i < particles.length; i += 5) {
			if (particles[i + 4] > 0) {
				g.setColor(particles[i]);
				g.fillRect(screenX(particles[i + 1]) - 1, screenY(particles[i + 2]) - 1, 3, 3);
			}
		}
		for (int i = 0; i < objects.size(); i++) {
			((Car) objects.elementAt(i)).render(g);
		}
		for (int i = 0; i < drivers.length; i++) {
			if (drivers[i].type != 2) {
				drivers[i].next.drawCar(g);
			}
		}
		Car car = player.next;
		g.setColor(0xffffff);
		// Clamped so a finished car still reads 3/3.
		drawString(font, g, "LAP " + Math.min(car.lapsDone + 1, laps) + "/" + laps, 2, 2, Graphics.TOP | Graphics.LEFT);
		drawString(font, g, "POS " + place + "/" + drivers.length, 238, 2, Graphics.TOP | Graphics.RIGHT);
		drawString(font, g, formatTime(raceClock), 2, 22, Graphics.TOP | Graphics.LEFT);
		drawString(font, g, formatScore(score), 238, 22, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0xffff00);
		if (countdown > 0) {
			// Countdown 36..25 shows 3, 24..13 shows 2, 12..1 shows 1.
			drawString(font, g, String.valueOf((countdown + 11) / 12), 120, 120, 3);
		} else if (warningTimer > 0) {
			drawString(font, g, messages[warning], 120, 120, 3);
		}
		if (connectionState == 3) {
			drawString(font, g, "RECONNECTING", 120, 100, 3);
		}
	}

	/**
	 * Any key leaves results or error. Bit 16 selects; on the menu bit 2 moves down and bit 1 up,
	 * wrapping from EXIT to RACE; on the car choice bit 8 steps forward and bit 4 back over models
	 * 0..3.
	 */
	public static final void handleKey(int keyCode) {
		int bits = GameView.keyToBits(keyCode);
		if (screen == RESULTS || screen == ERROR) {
			showMenu();
		} else if (bits == 16) {
			select();
		} else if (screen == MENU) {
			menuIndex = wrap(menuIndex + (bits == 2 ? 1 : bits == 1 ? -1 : 0), 0, menuItems.length);
		} else if (screen == CHOICE) {
			model = wrap(model + (bits == 8 ? 1 : bits == 4 ? -1 : 0), 0, 4);
		}
	}

	/**
	 * Key 0 selects. Any other key pauses a race, does nothing on the menu, and elsewhere returns
	 * to the menu, a waiting joiner first stopping its inquiry and service search.
	 */
	public static final void softKeyPressed(int key) {
		if (key == 0) {
			select();
		} else if (screen == RACE) {
			beforePause();
		} else if (screen != MENU) {
			if (screen == WAIT && !isServer) {
				BluetoothDiscovery.cancelInquiry();
				BluetoothDiscovery.cancelSearch();
			}
			showMenu();
		}
	}

	/**
	 * From the choice, mode 0 starts a race at once; host or join sets isServer and
	 * connectionState 1 and starts a thread, staying on WAIT until receive gets the first packet.
	 */
	private static void select() {
		if (screen == MENU) {
			if (menuIndex == 3) {
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
			} else {
				mode = menuIndex;
				screen = CHOICE;
			}
		} else if (screen == CHOICE) {
			if (mode == 0) {
				startRace(0);
			} else {
				isServer = mode == 1;
				connectionState = 1;
				screen = WAIT;
				(isServer ? new StartThread() : new DiscoveryThread()).start();
			}
		} else if (screen == PAUSE) {
			screen = RACE;
		} else if (screen == RESULTS || screen == ERROR) {
			showMenu();
		}
	}

	public static final void beforePause() {
		if (screen == RACE) {
			screen = PAUSE;
		}
	}

	public static final void afterPause() {
		canvas.repaint();
	}

	public static final void onResume() {
		canvas.repaint();
	}

	/**
	 * connectionState 0 stops send; the connection and notifier are then closed and dropped, so
	 * the next host or join opens new ones.
	 */
	private static void showMenu() {
		screen = MENU;
		connectionState = 0;
		try {
			if (receiver != null) {
				receiver.connection.close();
			}
			if (notifier != null) {
				notifier.close();
			}
		} catch (IOException ioe) {
		}
		receiver = null;
		notifier = null;
	}

	private static void showError(int code) {
		errorCode = code;
		screen = ERROR;
	}

	/**
	 * Makes the phone discoverable and registers an L2CAP service with 672-byte MTUs both ways;
	 * the joiner has to look up the same UUID. Returns 1 when Bluetooth is unavailable and 3 on
	 * other I/O errors, with the exception text in errorMessage.
	 */
	public static final int openServer() {
		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:fe7b048017c611dbac5d0800200c9a66;TransmitMTU=672;ReceiveMTU=672");
		} catch (BluetoothStateException bse) {
			errorMessage = bse.toString();
			return 1;
		} catch (IOException ioe) {
			errorMessage = ioe.toString();
			return 3;
		}
		return reopenServer();
	}

	/**
	 * Blocks in acceptAndOpen until a peer connects; onConnected or update starts the receiver
	 * later. Returns 0 and clears errorMessage on success, 3 for I/O failures, 6 for anything
	 * else.
	 */
	public static final int reopenServer() {
		try {
			receiver = new ReceiverThread(notifier.acceptAndOpen());
			errorMessage = null;
			return 0;
		} catch (IOException ioe) {
			errorMessage = ioe.toString();
			return 3;
		} catch (Exception exception) {
			errorMessage = exception.toString();
			return 6;
		}
	}

	/**
	 * State 2 is what lets update send.
	 */
	public static final void onConnected() {
		receiver.start();
		connectionState = 2;
	}

	/**
	 * 0 means services were found and a connect thread starts; any other result is an error code.
	 */
	public static final void onInquiryDone() {
		int result = BluetoothDiscovery.searchAllServices();
		if (result == 0) {
			new ConnectThread().start();
		} else {
			inquiryFailed(result);
		}
	}

	public static final void inquiryFailed(int code) {
		connectionFailed(code);
	}

	/**
	 * Acts only while still on WAIT; code 8 goes quietly back to the menu, others index
	 * errorTexts.
	 */
	public static final void connectionFailed(int code) {
		if (screen == WAIT) {
			if (code == 8) {
				showMenu();
			} else {
				showError(code);
			}
		}
	}

	// a packet: model, posX, posY, heading, targetHeading, speed, steerMode, steerInput
	private static void send() {
		// Before the race exists a fresh Car fills the fields; on WAIT the peer reads only the
		// first value, model.
		Car car = screen == RACE ? player.next : new Car();
		int[] values = {model, car.posX, car.posY, car.heading, car.targetHeading, car.speed, car.steerMode, car.steerInput};
		byte[] packet = new byte[32];
		for (int i = 0; i < 32; i++) {
			// Big-endian: the shift 24 − 8·(i & 3) sends the high byte first, so 3000 goes out as
			// 0, 0, 0x0B, 0xB8.
			packet[i] = (byte) (values[i >> 2] >> 24 - 8 * (i & 3));
		}
		// A failed send is dropped; update sends a new packet each tick.
		try {
			receiver.connection.send(packet);
		} catch (IOException ioe) {
		}
	}

	/**
	 * Rebuilds the eight ints big-endian, masking with 255 so negative bytes don't sign-extend. On
	 * WAIT the first packet starts the race with the peer's model for the remote car; during a
	 * race it overwrites the remote car's state; other screens ignore it.
	 */
	public static final void receive(byte[] packet) {
		int[] values = new int[8];
		for (int i = 0; i < 32; i++) {
			values[i >> 2] = values[i >> 2] << 8 | packet[i] & 255;
		}
		if (screen == WAIT) {
			startRace(values[0]);
		} else if (screen == RACE) {
			Car car = remote.next;
			car.posX = values[1];
			car.posY = values[2];
			car.heading = values[3];
			car.targetHeading = values[4];
			car.speed = values[5];
			car.steerMode = values[6];
			car.steerInput = values[7];
		}
	}
}
