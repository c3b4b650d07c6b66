/*
 * Simulates and draws one race car, and also serves as a scene object for bonuses, bursts and
 * animated effects, chosen by type. Race controllers use the same class: a controller's type
 * selects player input (0), path chasing (1) or timed checkpoint passing (2). The controller
 * drives the car linked as next, which points back through prev. Each frame the controller's think
 * sets the car's steerMode and steerInput. The car's update then turns heading toward
 * targetHeading, changes speed, moves, rebuilds its outline, pushes out of blocked terrain and
 * checks checkpoints. turnTarget wraps angles at 92160, so 46080 is a half turn.
 */
import javax.microedition.lcdui.Graphics;

public final class Car {
	/**
	 * Sprite transform for each quarter turn, indexed by the quadrant that updateDirection
	 * computes.
	 */
	public static final int[] quadrantOffsets = {0, 6, 3, 5};
	
	public int posX;
	public int posY;
	
	public int width;
	public int height;
	
	private static final int HALF_EXTENT = MessageHub.scale(582) / 2;
	// squared centre distance below which two cars are tested for overlapping outlines
	private static final int COLLISION_DIST_SQ = (int) ((long) (2 * HALF_EXTENT) * (2 * HALF_EXTENT) >> 8);
	
	public int velX;
	public int velY;
	public int speed;
	public int maxSpeed;
	private int minSpeed;
	private int accel;
	private int brake;
	public int animationId;
	private int turnDamp;
	private int steerRate;
	private int steerStep;
	/**
	 * heading drives velocity and lags behind targetHeading. Steering changes targetHeading
	 * directly, and it sets the drawn sprite and the outline.
	 */
	public int heading;
	public int frame;
	public int targetHeading;
	/**
	 * Corners 0 and 1 are the front pair and 2 and 3 the rear pair, in order around the outline;
	 * slots 4 and 5 hold the rear pair from before the last move.
	 */
	private int[] cornersX;
	private int[] cornersY;
	/**
	 * Records, per corner, whether that corner was on passable terrain at the last collision pass;
	 * applyKick moves the car only when all four were.
	 */
	private boolean[] onTrack;
	public int type;
	public int frameIndex;
	public int transform;
	public int steerMode;
	public int steerInput;
	public int imageId;
	public int splitTime;
	public int lapsDone;
	public int checkpoint;
	public int penalty;
	/**
	 * Checkpoint number last seen under the car, or -1; checkCheckpoint reacts only when this
	 * changes.
	 */
	private int lastTile;
	public int flags;
	
	private int bonusTimer;
	
	public Car prev;
	public Car next;
	private int interval;
	private int nextCheck;
	public int totalTime;
	private int trackPos;
	private int targetX;
	private int targetY;
	public int drift;
	public int opacity;

	private void setImage(int newImage) {
		imageId = newImage;
		transform = 0;
		updateSize();
	}
	
	private void setAnimation(int newAnimation) {
		animationId = newAnimation;
		setFrame(0);
	}
	
	private void setFrame(int newFrame) {
		if (frame != newFrame) {
			frame = newFrame;
			frameIndex = 0;
		}
	}
	
	/**
	 * Sizes are kept in world units: the frame's pixel size times 256 over 24, so a 24-pixel frame
	 * gives 256.
	 */
	private void updateSize() {
		int image = MessageHub.image(imageId);
		width = (MessageHub.frameWidth(image, transform) << 8) / 24;
		height = (MessageHub.frameHeight(image, transform) << 8) / 24;
	}
	
	private void advanceFrame() {
		frameIndex = (frameIndex + 1) % MessageHub.animationLength(MessageHub.animation(animationId), frame);
	}
	
	private void setPos(int newX, int newY) {
		posX = newX;
		posY = newY;
	}
	
	private void move() {
		posX += velX;
		posY += velY;
	}
	
	private int screenX() {
		return MessageHub.screenX(posX - width / 2);
	}
	
	private int screenY() {
		return MessageHub.screenY(posY - height / 2);
	}
	
	public final boolean hasFlag(int bit) {
		return (flags & bit) != 0;
	}
	
	private void setFlag(int bit, boolean set) {
		if (set) {
			flags |= bit;
		} else {
			flags &= ~bit;
		}
	}
	
	public static final int[] speedScale = {1024, 38, 29440, 102};
	public static final int[] statScale = {38, 7, 256, 5};
	/**
	 * Columns per car type are base top speed, acceleration, turn damping, steer rate, reverse
	 * limit and coasting brake; configure adds upgrade points times statScale to the first four.
	 */
	public static final int[][] carStats = {{1318, 92, 32768, 135, -537, -64},
	                                        {1356, 87, 32512, 138, -563, -71},
	                                        {1280, 79, 33280, 153, -512, -71},
	                                        {1280, 79, 33024, 161, -512, -64}};
	
	public static final String carName(int type) {
		String[] names = {"COUGAR Pouncer",
		                  "NICORA Diavolo",
		                  "EMC Nippy",
		                  "SHIMIZU Ranger"};
		return names[type];
	}
	
	public final void initCar(int newType) {
		opacity = 255;
		type = newType;
		cornersX = new int [6];
		cornersY = new int [6];
		onTrack = new boolean[4];
	}
	
	private void reset(int id) {
		setImage(31 + type);
		steerMode = 0;
		steerInput = 0;
		lastTile = -1;
		checkpoint = -1;
		velY = 0;
		velX = 0;
		speed = 0;
		lapsDone = 0;
		penalty = 0;
		splitTime = Integer.MAX_VALUE;
		bonusTimer = 0;
		heading = MessageHub.startHeading(id);
		targetHeading = heading;
		setPos(MessageHub.startX(id), MessageHub.startY(id));
		computeCorners();
	}
	
	/**
	 * The shadow is the same frame offset 4 pixels right and down; while bonusTimer runs, "+3000"
	 * is drawn at the car's centre.
	 */
	public final void drawCar(Graphics g) {
		int shadowImage = MessageHub.image(30);
		int image = MessageHub.image(imageId);
		int x = screenX();
		int y = screenY();
		int dir = updateDirection();
		MessageHub.drawTransformed(shadowImage, g, dir, x + 4, y + 4, transform);
		MessageHub.drawTransformed(image, g, dir, x, y, transform);
		if (bonusTimer > 0) {
			int bonusFont = MessageHub.font(38);
			g.setColor(0xff0000);
			MessageHub.drawString(bonusFont,
		                g,
		                "+" +
			            MessageHub.formatScore(3000),
		                MessageHub.screenX(posX),
		                MessageHub.screenY(posY),
			            3);
		}
	}

	/**
	 * Maps targetHeading to one of 32 directions: 8 frames per quadrant plus a transform per
	 * quadrant. For 23040, a quarter turn, 23040 << 3 is 184320; divided by 90 that is 2048, and
	 * shifted right by 8 it is 8. That gives quadrant 1 (transform 6) and frame 0.
	 */
	private final int updateDirection() {
		int dir = (targetHeading << 3) / 90 >> 8;
		transform = quadrantOffsets[dir / 8];
		return dir % 8;
	}

	public final void update() {
		updatePhysics();
		if (lapsDone < MessageHub.laps) {
			checkCheckpoint(MessageHub.checkpointAt(posX, posY, 170));
		}
		if (bonusTimer > 0) {
			bonusTimer--;
		}
	}

	private final void updatePhysics() {
		// Rotates heading the short way toward targetHeading and snaps to it once the remaining
		// gap is below steerStep, so it never overshoots.
		if (!MessageHub.anglesEqual(heading, targetHeading)) {
			int fromLeft = targetHeading - heading;
			int fromRight = -fromLeft;
			if ((targetHeading > heading && fromLeft <= 46080) ||
					(targetHeading < heading && fromRight > 46080)) {
				heading = (MessageHub.wrapAngle(fromLeft) < steerStep ? targetHeading : MessageHub.wrapAngle(heading + steerStep));
			} else {
				heading = (MessageHub.wrapAngle(fromRight) < steerStep ? targetHeading : MessageHub.wrapAngle(heading - steerStep));
			}
		}

		// Every carStats brake is negative, so mode 0 decays speed toward 0 and holds it there.
		// Modes 1 and 2 add accel or brake within minSpeed and maxSpeed, so holding mode 2
		// reverses.
		if (steerMode == 0) {
			speed = Math.max(0, speed + brake); // coasting brake
		} else if (steerMode == 1) {
			addSpeed(accel);
		} else if (steerMode == 2) {
			addSpeed(brake);
		}

		// The turn rate grows with speed relative to maxSpeed. Inputs of magnitude 1 turn at half
		// rate and 2 at full rate, and negative input raises targetHeading.
		int turn = MessageHub.mul(turnDamp, MessageHub.div(speed, maxSpeed));
		if (steerInput < 0) {
			turnTarget(steerInput == -1 ? turn / 2 : turn);
		} else if (steerInput > 0) {
			turnTarget(steerInput == 1 ? -turn / 2 : -turn);
		}

		// The rear corners are saved before the move so each skid mark runs from the old rear
		// wheel position to the new one.
		cornersX[4] = cornersX[2];
		cornersY[4] = cornersY[2];
		cornersX[5] = cornersX[3];
		cornersY[5] = cornersY[3];

		velX = -MessageHub.mul(speed, MessageHub.sin(heading));
		velY = -MessageHub.mul(speed, MessageHub.cos(heading));
		move();
		computeCorners();

		if (MessageHub.isOnScreen(this)) {
			int rearLeftTile = MessageHub.terrainAt(cornersX[2], cornersY[2]);
			int rearRightTile = MessageHub.terrainAt(cornersX[3], cornersY[3]);
			int headingDelta = MessageHub.angleDiff(heading, targetHeading);
			// Skids are drawn while heading differs from targetHeading by more than 3840 either
			// way; 88320 is a full turn minus 3840.
			if (headingDelta > 3840 && headingDelta < 88320) {
				MessageHub.addSkid(cornersX[2], cornersY[2], cornersX[4], cornersY[4], MessageHub.skidColors[rearLeftTile]);
				MessageHub.addSkid(cornersX[3], cornersY[3], cornersX[5], cornersY[5], MessageHub.skidColors[rearRightTile]);
			}

			// Above half of top speed, front corners on terrain 6 or 7 and rear corners on terrain
			// below 6 emit particles.
			if (speed >= maxSpeed / 2) {
				int side = cornersY[1] > cornersY[3] ? 32 : 16;
				int frontRightTile = MessageHub.terrainAt(cornersX[0], cornersY[0]);
				if (frontRightTile == 7 || frontRightTile == 6) {
					MessageHub.addParticle(MessageHub.particleTypes[frontRightTile], cornersX[0], cornersY[0], (cornersX[0] < cornersX[1] ? 8 : 4) | (frontRightTile == 7 ? 2 : side));
				}
				int frontLeftTile = MessageHub.terrainAt(cornersX[1], cornersY[1]);
				if (frontLeftTile == 7 || frontLeftTile == 6) {
					MessageHub.addParticle(MessageHub.particleTypes[frontLeftTile], cornersX[1], cornersY[1], (cornersX[0] > cornersX[1] ? 8 : 4) | (frontLeftTile == 7 ? 2 : side));
				}
				if (rearLeftTile < 6) {
					MessageHub.addParticle(MessageHub.particleTypes[rearLeftTile], cornersX[2], cornersY[2], 3);
				}
				if (rearRightTile < 6) {
					MessageHub.addParticle(MessageHub.particleTypes[rearRightTile], cornersX[3], cornersY[3], 3);
				}
			}
		}

		resolveCollisions();
	}

	/**
	 * Uses the highest friction value under the four corners and the centre. A value of 15 is
	 * blocked terrain and stops the car; lower values cap speed in proportion to 15 minus that
	 * value.
	 */
	private final void resolveCollisions() {
		int maxTile = 0;
		boolean offTrack = false;
		int offsetX = 0;
		int offsetY = 0;

		for (int corner = 4; --corner >= 0; ) {
			int cornerX = cornersX[corner];
			int cornerY = cornersY[corner];
			int tile = MessageHub.frictionAt(cornerX, cornerY);
			if (tile > maxTile) {
				maxTile = tile;
			}
			if (tile == 15) {
				onTrack[corner] = false;

				int centerX = posX;
				int centerY = posY;
				int outsideX = cornerX;
				int outsideY = cornerY;
				// Binary search to find the nearest on-track position along the center-to-corner
				// line; used to compute offset correction below.
				for (int step = 8; --step >= 0; ) {
					int midX = (centerX + outsideX) / 2;
					int midY = (centerY + outsideY) / 2;
					if (MessageHub.frictionAt(midX, midY) == 15) {
						outsideX = midX;
						outsideY = midY;
					} else {
						centerX = midX;
						centerY = midY;
					}
				}

				// Each blocked corner adds the blocked stretch of its centre-to-corner line, and
				// the summed offset is subtracted from the position, pushing the car back out.
				offsetX += cornerX - outsideX;
				offsetY += cornerY - outsideY;
				offTrack = true;
				// If the blocked corner leads in the direction of travel (a front corner going
				// forward, a rear one reversing), targetHeading turns by 3840 and heading snaps to
				// it.
				boolean steeringAwayFromCorner = (speed > 0 && corner < 2) || (speed < 0 && corner > 1);
				if (steeringAwayFromCorner) {
					if (corner == 0) {
						if (speed > 0) {
							turnTarget(3840);
						}
					} else if (corner == 1) {
						if (speed > 0) {
							turnTarget(-3840);
						}
					} else if (corner == 2) {
						if (speed < 0) {
							turnTarget(3840);
						}
					} else if (corner == 3) {
						if (speed < 0) {
							turnTarget(-3840);
						}
					}
					heading = targetHeading;
				}
			} else {
				onTrack[corner] = true;
			}
		}

		if (offTrack) {
			posX -= offsetX;
			posY -= offsetY;
			// A hit keeps 70 percent of speed, so 100 becomes 70.
			speed = 7 * speed / 10;
			handleOffTrack();
		}

		int centerTile = MessageHub.frictionAt(posX, posY);
		if (centerTile > maxTile) {
			maxTile = centerTile;
		}

		if (maxTile == 15) {
			speed = 0;
		} else {
			int surfaceScale = MessageHub.div((15 - maxTile) * 256, 3840);
			int maxSpeedForTile = MessageHub.mul(maxSpeed, surfaceScale);
			if (speed < 0) {
				speed = MessageHub.clamp(speed, MessageHub.mul(minSpeed, surfaceScale), maxSpeedForTile);
			} else {
				speed = MessageHub.clamp(speed, MessageHub.mul(minSpeed, surfaceScale), maxSpeedForTile);
			}
		}
	}

	/**
	 * Accepts checkpoints only in order. The next number advances checkpoint, and 0 after both
	 * checkpoint and lastTile reached lastCheckpoint completes a lap. Any other change warns a
	 * player. With checkpoint 1, entering 3 is out of order.
	 */
	private void checkCheckpoint(int cp) {
		if (cp != -1 && cp != lastTile) {
			if (cp == checkpoint + 1) {
				checkpoint++;
				splitTime = MessageHub.raceClock;
				MessageHub.onCheckpoint();
			} else if (cp == 0 && checkpoint == MessageHub.lastCheckpoint && lastTile == MessageHub.lastCheckpoint) {
				checkpoint = 0;
				splitTime = MessageHub.raceClock;
				lapsDone++;
				if (lapsDone == MessageHub.laps) {
					// On the final lap the controller makes the car coast and reports the finish.
					prev.finishLap();
				} else {
					MessageHub.onLap(this);
				}
				MessageHub.onCheckpoint();
			} else if (cp != checkpoint && (lastTile != MessageHub.lastCheckpoint && cp != lastTile + 1 || lastTile == MessageHub.lastCheckpoint && cp != 0)) {
				if (prev.isPlayer()) {
					MessageHub.showWarning(3);
				}
			}
			lastTile = cp;
		}
	}

	public final boolean isFinished() {
		return lapsDone >= MessageHub.laps;
	}
	
	/**
	 * Builds a rectangle from lengths 170 along targetHeading and 90 across it, using MessageHub's
	 * fixed-point sin and cos.
	 */
	private final void computeCorners() {
		int headingSin = MessageHub.sin(targetHeading);
		int headingCos = MessageHub.cos(targetHeading);
		int sinOffsetW = MessageHub.mul( 90, headingCos);
		int sinOffsetH = MessageHub.mul( 90, headingSin);
		int cosOffsetW = MessageHub.mul(-170, headingSin);
		int cosOffsetH = MessageHub.mul(-170, headingCos);
		cornersX[0] = posX + cosOffsetW + sinOffsetW;
		cornersY[0] = posY + cosOffsetH - sinOffsetH;
		cornersX[2] = posX - cosOffsetW - sinOffsetW;
		cornersY[2] = posY + sinOffsetH - cosOffsetH;
		cornersX[1] = posX + cosOffsetW - sinOffsetW;
		cornersY[1] = posY + cosOffsetH + sinOffsetH;
		cornersX[3] = posX - cosOffsetW + sinOffsetW;
		cornersY[3] = posY - cosOffsetH - sinOffsetH;
	}

	private final boolean allOnTrack() {
		return onTrack[0] && onTrack[1] && onTrack[2] && onTrack[3];
	}

	public final void applyKick(int direction, boolean reverse) {
		handleOffTrack();
		if (allOnTrack()) {
			int offsetX = -MessageHub.mul(MessageHub.sin(direction), 51);
			int offsetY = -MessageHub.mul(MessageHub.cos(direction), 51);
			if (reverse) {
				moveBy(-offsetX, -offsetY);
			} else {
				moveBy(offsetX, offsetY);
			}
			speed = 9 * speed / 10;
		}
	}

	/**
	 * A centre-distance test comes first, and only close pairs compare every edge against every
	 * edge of the other outline, 16 segment tests.
	 */
	public final boolean collidesWith(Car other) {
		if (MessageHub.square(posX - other.posX) + MessageHub.square(posY - other.posY) < COLLISION_DIST_SQ) {
			for (int corner = 4; --corner >= 0; ) {
				int previousCorner = corner == 0 ? 3 : corner - 1;
				for (int otherCorner = 4; --otherCorner >= 0; ) {
					int otherPreviousCorner = otherCorner == 0 ? 3 : otherCorner - 1;
					if (MessageHub.segmentsIntersect(cornersX[corner], cornersY[corner], cornersX[previousCorner], cornersY[previousCorner],
							other.cornersX[otherCorner], other.cornersY[otherCorner],
							other.cornersX[otherPreviousCorner], other.cornersY[otherPreviousCorner])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean isNear(Car other) {
		long dx = posX - other.posX;
		long dy = posY - other.posY;
		// The coordinates are widened to long so the squared distance cannot overflow.
		return dx * dx + dy * dy < 194L * 194L;
	}

	/**
	 * Only type 6 objects count: the hit one is launched away, the bonus shows for 12 updates and
	 * 3000 is scored.
	 */
	public final void collectBonus(Car other) {
		if (other.type == 6) {
			other.launchFrom(targetHeading);
			bonusTimer = 12;
			MessageHub.addScore(3000);
		}
	}

	private void handleOffTrack() {
		if (prev.isPlayer()) {
			MessageHub.vibrate(100);
			MessageHub.onCrash();
		}
	}

	private void turnTarget(int delta) {
		targetHeading = MessageHub.wrap(targetHeading + delta, 0, 92160);
	}

	private void addSpeed(int delta) {
		speed = MessageHub.clamp(speed + delta, minSpeed, maxSpeed);
	}

	private final void moveBy(int dx, int dy) {
		posX += dx;
		posY += dy;
		computeCorners();
	}

	/**
	 * With no upgrades, type 0 gets maxSpeed 83 * 1318 / 1000 = 109, minSpeed -44, accel 7 and
	 * brake -5, because integer division truncates toward zero.
	 */
	public final void configure(int[] stats) {
		maxSpeed = 83 * (carStats[type][0] + stats[0] * statScale[0]) / 1000;
		minSpeed = 83 * carStats[type][4] / 1000;
		accel = 83 * (carStats[type][1] + stats[1] * statScale[1]) / 1000;
		brake = 83 * carStats[type][5] / 1000;
		turnDamp = 83 * (carStats[type][2] + stats[2] * statScale[2]) / 1000;
		steerRate = carStats[type][3] + stats[3] * statScale[3];
		steerStep = MessageHub.mul(turnDamp, steerRate);
	}

	public final void newNext(int newType) {
		type = newType;
		next = new Car();
	}
	
	public final void linkNext(Car nextCar) {
		next = nextCar;
		nextCar.prev = this;
	}
	
	/**
	 * Called on a controller. Type 1 aims at path point 0, type 2 loads its finish time from
	 * opponentTimes, and every type but 2 places the car at start slot id.
	 */
	public final void startRace(int id) {
		state = 0;
		if (type == 1) {
			setTarget(0);
		} else if (type == 2) {
			setTotal(MessageHub.lookupTime(MessageHub.opponentTimes, id - 1));
		}
		if (type != 2) {
			next.reset(id);
		}
	}

	public final void setReady() { state = 1; }

	public int state;

	private void finishLap() {
		setSteerMode(0);
		state = 0;
		MessageHub.onFinish(next);
	}
	
	/**
	 * Marks the car finished, with splitTime set to the controller's totalTime.
	 */
	public final void resetLap() {
		next.lapsDone  = MessageHub.laps;
		next.checkpoint = 0;
		next.splitTime  = totalTime;
	}
	
	public final void think() {
		if (state == 1) {
			if (type == 0) {
				playerSteer();
			} else {
				if (type == 1) {
					chase();
				} else if (type == 2) {
					checkpointTick();
				}
			}
		}
	}

	/**
	 * Splits totalTime evenly per checkpoint and puts the remainder first: a total of 1000 with
	 * lastCheckpoint 3 gives an interval of 333 and a first check at 1.
	 */
	private void setTotal(int total) {
		totalTime = total;
		interval = totalTime / MessageHub.lastCheckpoint;
		nextCheck = totalTime - interval * MessageHub.lastCheckpoint;
	}

	/**
	 * The car never has to move: each time the race clock passes nextCheck, its next checkpoint,
	 * wrapping after lastCheckpoint, is fed to checkCheckpoint.
	 */
	private void checkpointTick() {
		if (state != 0 &&
				MessageHub.raceClock >= nextCheck) {
			next.checkCheckpoint(MessageHub.wrap(next.checkpoint + 1,
					0,
					1 + MessageHub.lastCheckpoint));
			nextCheck += interval;
		}
	}

	/**
	 * Errors within 2560 of straight ahead, or of a full turn, drive straight. Errors up to a half
	 * turn steer negative, with full lock past 5120, and larger errors steer positive, with full
	 * lock below 87040. The car always accelerates.
	 */
	private void chase() {
		int headingError = MessageHub.angleDiff(next.heading, MessageHub.angleTo(targetX - next.posX, targetY - next.posY));
		if (headingError <= 2560 || headingError > 46080) {
			if (headingError > 46080 && headingError < 89600) {
				setSteerInput(headingError < 87040 ? 2 : 1);
			} else {
				setSteerInput(0);
			}
		} else {
			setSteerInput(headingError > 5120 ? -2 : -1);
		}

		setSteerMode(1);
		if (inRange()) {
			advanceTarget();
		}
	}
	
	/**
	 * True when 384-unit squares centred on the target and on the car overlap.
	 */
	private final boolean inRange() {
		return MessageHub.rectsOverlap(targetX - 192,       targetY - 192, 384, 384,
		                 next.posX - 192, next.posY - 192, 384, 384);
	}
	
	private final void setTarget(int pos) {
		int segmentIndex = MessageHub.pathSegment((trackPos = pos));
		targetX = MessageHub.pathX(pos,
				segmentIndex);
		targetY = MessageHub.pathY(pos,
				segmentIndex);
	}
	
	private final void advanceTarget() {
		setTarget(MessageHub.nextPathPoint(trackPos));
	}
	
	private void setSteerMode(int input) {
		next.steerMode = input;
	}
	
	private void setSteerInput(int input) {
		next.steerInput = input;
	}
	
	public final boolean isPlayer() {
		return type == 0;
	}
	
	/**
	 * LEFT gives -2 and RIGHT gives 2, with LEFT winning when both are held; FIRE or DOWN brakes
	 * and reverses, and otherwise the car accelerates.
	 */
	private void playerSteer() {
		if      ((GameView.actionBits & 4) != 0) {
			setSteerInput(-2);
		} else if ((GameView.actionBits & 8) != 0) {
			setSteerInput(2);
		} else {
			setSteerInput(0);
		}
		if ((GameView.actionBits & 16) != 0 ||
		    (GameView.actionBits & 2) != 0) {
			setSteerMode(2);
		} else {
			setSteerMode(1);
		}
	}

	/**
	 * Types 11 and up are animated effects whose frame is the type minus 11 and whose transform is
	 * param >> 8. Types 8 to 10 pair images 26 and 27, and the rest use image 29 for type 7 and 25
	 * otherwise. param becomes drift.
	 */
	public final void spawn(int effectType,
	                        int originX,
	                        int originY,
	                        int param) {
		opacity = 240;
		setFlag(2, effectType == 6);
		if (effectType >= 11) {
			setImage(35);
			setAnimation(37);
			setFrame(effectType - 11);
			transform = (param >> 8);
			param = 0;
		} else if (effectType >= 8) {
			setImage(26);
			int image = MessageHub.image(imageId);
			// The width spans image 26 plus image 27, which render draws 29 pixels to the right.
			width = (29 + MessageHub.imageWidth(MessageHub.image(27)) << 8) / 24;
			height = (MessageHub.imageHeight(image) << 8) / 24;
		} else {
			setImage(effectType == 7 ? 29 : 25);
		}
		type                  = effectType;
		setPos(originX, originY);
		drift                 = param;
	}

	public final void render(Graphics g) {
		int image = MessageHub.image(imageId);
		if (type == 7) {
			MessageHub.drawFrame(image, g, 0,
		                           MessageHub.screenX(posX),
				                         MessageHub.screenY(posY));
		} else if (type >= 11) {
			int shadowOffset  = MessageHub.imageWidth(image) / 2;
			int shadowX = MessageHub.screenX(posX) - shadowOffset;
			int shadowY = MessageHub.screenY(posY) - shadowOffset;
			int shownFrame = MessageHub.animationFrame(MessageHub.animation(animationId), frame, frameIndex);
			int shadowImage = MessageHub.image(36);
			MessageHub.drawTransformed(shadowImage, g, shownFrame, shadowX, shadowY, transform);
			MessageHub.drawTransformed(image, g, shownFrame, shadowX, shadowY, transform);
		} else if (type >= 8) {
			// Parallax shifts the drawn point away from the camera by drift/38400 of its offset,
			// so an offset of 3840 with drift 100 adds 10.
			int drawX = posX + (posX - MessageHub.cameraX) * drift / 38400;
			int drawY = posY + (posY - MessageHub.cameraY) * drift / 38400;
			int burstImage = MessageHub.image(26);
			int sparkImage = MessageHub.image(27);
			MessageHub.drawFrame(burstImage, g, 0,
		                              MessageHub.screenX(drawX),
		                              MessageHub.screenY(drawY));
			MessageHub.drawFrame(sparkImage, g, type - 8,
		                              MessageHub.screenX(drawX) + 29,
		                              MessageHub.screenY(drawY) - 1);
		} else {
			int drawX = posX + (posX - MessageHub.cameraX) * drift / 38400;
			int drawY = posY + (posY - MessageHub.cameraY) * drift / 38400;
			if (type <= 2) {
				int shadowX = MessageHub.screenX(posX) - (MessageHub.imageWidth(image) / 4);
				int shadowY = MessageHub.screenY(posY) - (MessageHub.imageHeight(image) / 4);
				// Subtracting the absolute value mod 2 always lands on an even pixel, for
				// negatives too: 5 becomes 4 and -3 becomes -4.
				int shadowTransX = shadowX - MessageHub.abs(shadowX + g.getTranslateX()) % 2;
				int shadowTransY = shadowY - MessageHub.abs(shadowY + g.getTranslateY()) % 2;
				MessageHub.drawFrame(image, g, type <= 0 ? 3 : 4, shadowTransX, shadowTransY);
			}
			MessageHub.drawFrame(image, g, type,
		                              MessageHub.screenX(drawX) - (MessageHub.imageWidth(image) >> 1),
		                              MessageHub.screenY(drawY) - (MessageHub.imageHeight(image) >> 1));
		}
	}

	/**
	 * Type 6 objects fly until they reach blocked terrain and are then removed; animated effects
	 * advance one frame per tick.
	 */
	public final void tick() {
		if (type == 6) {
			move();
			if (MessageHub.frictionAt(posX,
							posY) == 15) {
				MessageHub.removeObject(this);
			}
		} else if (type >= 11) {
			advanceFrame();
		}
	}

	// Launches this object at 45 degrees to a random side of the given heading
	private void launchFrom(int targetHeading) {
		setFlag(2, false);
		int headingOffset = (MessageHub.randomBool() ? 11520 : -11520);
		velX = -MessageHub.mul(169, MessageHub.sin(targetHeading + headingOffset));
		velY = -MessageHub.mul(169, MessageHub.cos(targetHeading + headingOffset));
	}
}
