/*
 * Builds on-screen units from packed byte records and runs their per-frame behaviour: the player,
 * a scene unit (leader), companions and a status overlay. The constructor parses one field-masked
 * record per sprite entry, registers sprite and palette needs with GameManager and links the unit
 * into its list. update() dispatches on kind: player input and companions move through
 * checkPath/insidePolygon, which slide around obstacle polygons via pathX/pathY and lockX/lockY,
 * while selectTarget keeps the static target, selectedHotspot and nameId current. startAction must
 * precede applyQueuedAction, which resumes at the shared static cursor once the player's timer
 * runs out. addPopup changes stats and queues slots that the kind-100 unit animates in
 * updatePopups.
 */
import javax.microedition.lcdui.Graphics;

// An on-screen entity made of sprite entries: player, scene, companion or status overlay
public final class Unit {
	/**
	 * Tiers 1 to 6 index the likes rows as (tier - 1) * 4 + category and the group-2 stats; above
	 * 6 the player's greeting uses fixed dialogs instead.
	 */
	public int tier;         // rank compared with the player's level; also selects preference rows
	/**
	 * Used as a bit position in the 64-bit talkedMask and recallMask (1L << unitId), so only ids
	 * below 64 get a distinct bit.
	 */
	public int unitId;       // index into the per-unit tables
	public int kind;         // 1=player, 2=scene, 3=companion, 100=status overlay
	public int entryCount;   // number of sprite sub-entities

	public int state;        // player: 0=idle 1=walk 2=action 3=interact 5=scripted move; companion: 0=idle 3=interact 4=selected 5=scripted move 6=follow player 7-9=walk to goal
	public int gender;    // 0 when the main sprite is sprite 6, otherwise 1
	public int flags;        // bit1: facing down
	public int channel;      // draw-order slot passed to GameManager.reorderUnit
	public short[] spriteIds;                   // which sprite each sub-entity uses
	/**
	 * When the constructor registers sprites, bit 32 excludes an entry outside altLayout, bit 64
	 * excludes it in altLayout, bit 512 excludes it for gender 0 and bit 256 for gender 1; bit 128
	 * asks for sorted insertion.
	 */
	public short[] entryFlags;       // per-entry control flags (bit0=mirrored, bit2=hidden, bit3=frozen)
	public int homeX;          // initial X position
	public int homeY;          // initial Y position
	/**
	 * Copied from entry 0's animation when a companion is built; idle companions replay it, and 0
	 * makes them fall back to updateStanceAnim instead.
	 */
	public int defaultAnim;
	public int pathX;        // adjusted X found when a move runs into an obstacle
	public int pathY;        // adjusted Y found when a move runs into an obstacle
	public int lockX;        // corner X to walk around while an obstacle blocks the way
	public int lockY;        // corner Y to walk around while an obstacle blocks the way
	/**
	 * goalX and goalY both 0 means no walk is pending; updateMovement zeroes them on arrival, so
	 * (0, 0) itself cannot serve as a destination.
	 */
	public int goalX;          // destination X of an automatic walk
	public int goalY;          // destination Y of an automatic walk
	public int timer;        // N-frame delay before next action / animation advance
	public int idleTimer;    // counts down; idle gestures play while it is below 40

	/**
	 * 0 doubles as "not found yet", so entry 0 can never become firstSlot, and a third sprite-124
	 * entry overwrites secondSlot.
	 */
	public int firstSlot;   // index of first effect sub-entity (sprite 124)
	public int secondSlot;  // index of second effect sub-entity (sprite 124)
	public int scrollStep;
	/**
	 * Shared output buffer of fillBounds and getBounds; every bounds call overwrites it, and
	 * updateViewTarget edits it in place, so copy values out before calling again.
	 */
	public int[] scratchBounds = new int[4];
	public static boolean popupActive; // true while a stat popup animation is in progress
	public static int nameId;     // text id of the name shown in the bottom bar
	/**
	 * One bit per unitId, set when a companion's first greeting dialog opens so later talks go
	 * straight to the menu; this class only ever sets bits.
	 */
	public static long talkedMask;

	/**
	 * Row 0 holds the player's position before an action ([0][0] == -1 means nothing to restore);
	 * row 1 holds the original position of the leader entry the action moved.
	 */
	public static int[][] savedPositions = new int[2][2];
	/**
	 * Index of the leader entry changed by the running action, or -1 when it changed none.
	 */
	public static int savedSlot;
	/**
	 * Animation id, frame index, frame timer and the low two entry-flag bits of that leader entry,
	 * in that order.
	 */
	public static byte[] savedAnimState = new byte[4];
	/**
	 * Per popup slot: for stat popups the delta actually applied after clamping; for money and
	 * clock popups the amount still waiting to be counted into the display.
	 */
	public static int[] popupValues = new int[8];
	public static byte[] savedAnimations = new byte[2]; // animations of the player and of slot 39, kept while a transition runs
	public static int savedX, savedY; // player position, kept while a transition runs
	public static int firstDrawnEntry;       // first leader entry that is drawn every frame
	public byte[] animIds;             // current animation id within the sprite
	public byte[] frameIndices;            // current frame index within the animation
	public byte[] frameTimers;         // elapsed-frame counter for auto-advance ticking
	public byte[] paramBytes;          // render parameters (slot & 0xF = palette)
	public Unit next;           // next Unit in the singly-linked list
	public SpriteFont[] sprites;           // sprite asset for each sub-entity
	public int[] xs, ys;       // per-entity screen position

	/**
	 * The kind-2 scene unit, set by its constructor; its firstSlot and secondSlot carry the
	 * hotspot highlight, and startAction may repoint one of its entries.
	 */
	public static Unit leader;
	public static Unit player;   // protagonist unit
	public static Unit target;   // currently selected companion

	public static int selectedHotspot = -1;  // selected hotspot index (-1 = none)
	public static int hotspotCursor;      // read position in the selected hotspot's data

	public static int cursor;        // read position in the queued action's data
	public static int queuedAction;     // index of the action being performed
	public static int savedSprite;   // saved spriteIds[2] while the low-stat sprite is shown
	public static int savedPalette;    // saved paramBytes[2] (palette) alongside savedSprite
	public static int actionSlot;    // menu index of the current interaction

	public static int walkTimeout;  // frames left before a moving unit snaps straight to its goal
	public static int activeCount;   // number of popup slots currently in the slide-in/out animation
	/**
	 * Eight popup slots: [0] phase (0 free, 1 to 4 stat card slide-in, count and slide-out, 5
	 * money, 6 clock), [1] frame countdown, [2] stat id, [3] stat group.
	 */
	public static byte[][] popups = new byte[8][4];

	public static int slideTimer; // slide offset countdown for the top and bottom bars

	/**
	 * Read as 4-byte ints at colorRow * 4, one colour for each of the five stat-bar bands 0 to 4.
	 */
	public static byte[] palette;
	/**
	 * Record layout: byte 0 kind, byte 1 entry count, then per entry a field-mask byte followed by
	 * the fields its bits select; a kind-2 record ends with three view rectangles.
	 */
	public Unit(byte[] data) {
		int p = 0;
		p++;
		kind = data[0] & 0xff;
		p++;
		entryCount = data[1] & 0xff;
		// The per-entry arrays must exist before the loop fills them by index.
		allocateArrays();
		for (int i = 0; i < entryCount; i++) {
			// Field bits are read in order 1 (2-byte flags), 2 (sprite id), 4 (animation), 8
			// (frame), 16 (ticking), 32 (4-byte position), 64 (params); p advances only for
			// present fields, so changing this order breaks every later read.
			int fieldMask = data[p++] & 0xff;
			// bit0: explicit entry flags follow, otherwise 0
			if ((fieldMask & 1) != 0) {
				entryFlags[i] = GameManager.readShort(data, p);
				p += 2;
			} else {
				entryFlags[i] = 0;
			}
			if ((fieldMask & 2) != 0) {
				spriteIds[i] = (short)(data[p++] & 0xff);
				// Kind 2 stores sprite ids offset by 141; 255 stands for sprite 124
				if (kind == 2) {
					// Example: a stored byte 10 becomes sprite 151 for a scene unit, while 255
					// maps to sprite 124 instead of 396.
					if (spriteIds[i] != 255)
						spriteIds[i] += 141;
					else
						spriteIds[i] = 124;
				}
				// Remember the sub-entity slots that use sprite 124 for effect animations
				if ((spriteIds[i] == 124)) {
					if (firstSlot == 0)
						firstSlot = i;
					else
						secondSlot = i;
				}
				// Mark the sprite as required when this entry applies to the current mode
				if (((GameManager.altLayout && (entryFlags[i] & 64) == 0) || (!GameManager.altLayout && (entryFlags[i] & 32) == 0)) && ((GameManager.gender == 0 && (entryFlags[i] & 512) == 0) || (GameManager.gender == 1 && (entryFlags[i] & 256) == 0)))
					GameManager.spriteFlags[spriteIds[i]] = 2;
			}
			// -1 means no animation; draw then falls back to frameIndices as a frame-group id.
			if ((fieldMask & 4) != 0) {
				animIds[i] = data[p++];
			} else {
				animIds[i] = -1;
			}
			if ((fieldMask & 8) != 0) {
				frameIndices[i] = data[p++];
			} else {
				frameIndices[i] = 0;
			}
			// Bit 16 makes the entry tick (frameTimers 0); otherwise -1 marks it static, and
			// advanceAnim leaves it alone.
			if ((fieldMask & 16) != 0) {
				frameTimers[i] = 0;
			} else {
				frameTimers[i] = -1;
			}
			// Without bit 32 the entry stays at the array default (0, 0).
			if ((fieldMask & 32) != 0) {
				xs[i] = GameManager.readShort(data, p);
				p += 2;
				ys[i] = GameManager.readShort(data, p);
				p += 2;
			}
			if ((fieldMask & 64) != 0) {
				paramBytes[i] = data[p++];
				// The same layout and gender filter decides whether the palette request counts for
				// this mode.
				if (((GameManager.altLayout && (entryFlags[i] & 64) == 0) || (!GameManager.altLayout && (entryFlags[i] & 32) == 0)) && ((GameManager.gender == 0 && (entryFlags[i] & 512) == 0) || (GameManager.gender == 1 && (entryFlags[i] & 256) == 0))) {
					if ((paramBytes[i] & 0x80) == 0) {
						// Low four bits pick a palette, recorded as one bit per palette; example:
						// params 0x03 sets bit 8 (1 << 3) in that sprite's mask.
						GameManager.spritePalettes[spriteIds[i]] |= (1 << (paramBytes[i] & 0xF));
					} else {
						// With the top bit set GameManager.paletteFor resolves the stored value
						// into the palette byte actually used.
						paramBytes[i] = (byte)GameManager.paletteFor(spriteIds[i], paramBytes[i]);
					}
				}
			} else {
				// Without explicit parameters the entry requests palette 0, keeping earlier requests.
				GameManager.spritePalettes[spriteIds[i]] |= 1;
			}
			// 80 covers flag bits 16 and 64; only entries with both clear mark their sprite with
			// 64 in altLayout. If bit 2 was absent spriteIds[i] is still 0, so these tables are
			// updated for sprite 0.
			if (GameManager.altLayout && (entryFlags[i] & 80) == 0) {
				GameManager.spriteFlags[spriteIds[i]] |= 64;
			}

			// Bit 128 entries go into GameManager's sorted object list, filtered by player gender
			// only.
			if ((entryFlags[i] & 128) != 0 && ((GameManager.gender == 0 && (entryFlags[i] & 512) == 0) || (GameManager.gender == 1 && (entryFlags[i] & 256) == 0))) {
				GameManager.insertSortedObject(this, i);
			}
		}
		// Player and companions: gender depends on whether the main sprite is sprite 6
		if ((kind == 1) || (kind == 3)) {
			gender = (spriteIds[0] == 6) ? 0 : 1;
		}
		switch (kind) {
		case 1:
			// The player starts facing down (flags bit value 2).
			player = this;
			flags |= 2;
			break;

		case 2:
			// Read the three view rectangles
			for (int i = 0; i < 3; i++) {
				// Only rows 0 to 2 come from the record; row 3 is written later by
				// updateViewTarget.
				for (int j = 0; j < GameManager.viewRects[i].length; j++) {
					GameManager.viewRects[i][j] = GameManager.readShort(data, p);
					p += 2;
				}
			}
			leader = this;
			// Both effect slots start hidden until a hotspot highlight shows one.
			entryFlags[firstSlot] |= 4;
			entryFlags[secondSlot] |= 4;
			break;

		case 3:
			// animIds is a byte, so an entry without animation gives defaultAnim -1, not 0.
			defaultAnim = animIds[0];
			homeX = xs[0];
			homeY = ys[0];
			break;

		case 100:
			// Rebuilding the overlay frees every popup slot and resets the stacking counter used
			// for card positions.
			for (int i = 0; i < popups.length; i++)
				popups[i][0] = 0;
			activeCount = 0;
		}
		// The overlay is driven separately and is not linked into GameManager's unit list.
		if (kind < 100) {
			GameManager.addToList(this);
		}
	}

	private void allocateArrays() {
		sprites = new SpriteFont[entryCount];
		spriteIds = new short[entryCount];
		animIds = new byte[entryCount];
		frameIndices = new byte[entryCount];
		frameTimers = new byte[entryCount];
		entryFlags = new short[entryCount];
		paramBytes = new byte[entryCount];
		xs = new int[entryCount];
		ys = new int[entryCount];
	}

	/**
	 * Per-kind logic runs before the countdowns, so a branch that sees timer == 1 fires on the
	 * last counted frame; both counters stop at 0.
	 */
	public final void update() {
		switch (kind) {
		case 1:
			updatePlayer();
			break;
		case 3:
			updateCompanion();
			break;
		case 100:
			updatePopups();
			break;
		}
		if (idleTimer > 0)
			idleTimer--;
		if (timer > 0)
			timer--;
	}

	private void updatePlayer() {
		int dx = 0;
		int dy = 0;
		// Any scene other than 0 overrides input each frame and hands the player to scripted
		// movement.
		if (GameManager.currentScene != 0)
			state = 5;
		// Accept directional input only while idle
		if (state == 0) {
			// When opposite directions are held, left wins over right and up over down.
			if ((GameManager.inputFlags & 0x1092) != 0) {
				dx = -6;
			} else if ((GameManager.inputFlags & 0x2248) != 0) {
				dx = 6;
			}
			if ((GameManager.inputFlags & 0x40E) != 0) {
				dy = -6;
			} else if ((GameManager.inputFlags & 2944) != 0) {
				dy = 6;
			}
			if ((dx != 0) || (dy != 0))
				state = 1;
			// Diagonals are scaled down: dx -6 becomes (-12) / 3 = -4 and dy 6 becomes 2.
			if ((dx != 0) && (dy != 0)) {
				dx = (dx << 1) / 3;
				dy /= 3;
			}
		}
		// Pending overhead animation for the player: while the second slot is hidden it starts
		// with timer 15; once visible, the slot is hidden and the request cleared when timer
		// reaches 1, about 14 frames later.
		if (GameManager.secondSlotAnims[0] != 0) {
			if ((entryFlags[secondSlot] & 4) != 0) {
				playAnim(secondSlot, GameManager.secondSlotAnims[0]);
				timer = 15;
			} else if (timer == 1) {
				entryFlags[secondSlot] |= 4;
				GameManager.secondSlotAnims[0] = 0;
			}
		}
		// Action key: open the selected hotspot's menu or interact with the target
		if (((GameManager.inputFlags & 0x4020) != 0) && (state == 0) && (GameManager.overlayState == 0) && (!popupActive)) {
			// Hotspot path; the hotspot highlights are hidden while its menu is open.
			if (selectedHotspot != -1) {
				leader.entryFlags[leader.secondSlot] |= 4;
				leader.entryFlags[leader.firstSlot] |= 4;
				// Build menu 1 from the hotspot's action list: count, first enabled item and a mask of disabled items
				int l = GameManager.hotspotData[selectedHotspot][hotspotCursor] & 0xFF;
				GameManager.menuRows[1][0] = (byte)l;
				// Each action failing the flag test (not 0x80, not 0x100, open-flag bit clear)
				// clears its bit in [1][3], and [1][1] advances past a leading run of such
				// actions. Example: three actions where only the second passes give [1][1] = 1 and
				// bit 1 still set.
				GameManager.menuRows[1][3] = -1;
				GameManager.menuRows[1][1] = 0;
				for (int j = 0; j < l; j++) {
					int actionId = GameManager.hotspotData[selectedHotspot][hotspotCursor + 1 + j] & 0xFF;
					short actionFlags;
					if (((actionFlags = GameManager.readShort(GameManager.placeActions[actionId], 1)) & 0x80) != 0 || (actionFlags & 0x100) != 0 || ((GameManager.openFlags & (1 << (GameManager.placeActions[actionId][4] & 0xFF))) != 0)) {
					} else {
						if (j == GameManager.menuRows[1][1])
							GameManager.menuRows[1][1]++;
						GameManager.menuRows[1][3] &= ~(byte)(1 << j);
					}
					// Every listed action gets its byte 0 in the action table, whatever the test
					// gave.
					GameManager.actionTable[1][j] = GameManager.placeActions[actionId][0];
				}
				GameManager.setMenu(1, 120, 160);
				GameManager.setTexts(200, 200, 1, 0);
				GameManager.changeMode(3);
			} else {
				// Only a companion in state 4 (selected) can be talked to.
				if ((target != null) && (target.state == 4)) {
					GameManager.secondSlotAnims[target.unitId] = 0;
					int x;
					// The two face each other and the player is placed 25 px to the side it
					// already stands on, 1 px below the target's y.
					if (player.xs[0] < target.xs[0]) {
						entryFlags[0] = (short)(entryFlags[0] & 0xFFFE);
						target.entryFlags[0] |= 1;
						x = target.xs[0] - 25;
					} else {
						entryFlags[0] |= 1;
						target.entryFlags[0] = (short)(target.entryFlags[0] & 0xFFFE);
						x = target.xs[0] + 25;
					}
					flags |= 2;
					int y = target.ys[0] + 1;
					// The player only jumps there when checkPath finds the spot free (0);
					// reorderUnit gets the direction of the y change.
					if (checkPath(x, y, false) == 0) {
						boolean goingDown = y > ys[0];
						xs[0] = x;
						ys[0] = y;
						GameManager.reorderUnit(channel, goingDown);
					}
					// When pageNotices is nonzero checkTriggers(2) is never called; otherwise a
					// fired type-2 trigger suppresses the dialog.
					if ((GameManager.pageNotices != 0) || !GameManager.checkTriggers(2)) {
						// A stored dialog whose two parameters differ is reopened with those
						// parameters in place of a greeting.
						if (GameManager.lastDialogs[target.unitId][1] != GameManager.lastDialogs[target.unitId][2]) {
							GameManager.textParams[1] = GameManager.lastDialogs[target.unitId][1];
							GameManager.textParams[2] = GameManager.lastDialogs[target.unitId][2];
							GameManager.openDialog(GameManager.lastDialogs[target.unitId][0], target.unitId, 4);
						} else {
							// Choose a message from the target's tier and the player's level
							long unitBit = (1L << target.unitId);
							if (target.tier > 6) {
								if (target.unitId == 32 || target.unitId == 33) {
									GameManager.openDialog(162, target.unitId, 6);
								} else if (target.unitId == 36) {
									GameManager.openDialog(154, target.unitId, 6);
								} else if ((target.unitId >= 41) && (target.unitId <= 44)) {
									GameManager.openDialog(155 + target.unitId - 41, target.unitId, 6);
								} else if ((talkedMask & unitBit) == 0) {
									GameManager.openDialog(123, target.unitId, 5);
									talkedMask |= unitBit;
								} else {
									GameManager.setTexts(200, 200, 1, 0);
									GameManager.changeMode(1);
									GameManager.setMenu(2, 0, 0);
								}
							} else {
								int l = 0;
								// abs(nextInt() % 5) is 0 to 4, so tier 3 gives 10 to 14; a first
								// known-tier greeting adds 93 (103 to 107), an out-of-reach tier
								// adds 124 (134 to 138).
								l = (target.tier - 1) * 5 + GameManager.abs(GameManager.randomGenerator.nextInt() % 5);
								// Companions whose tier the chapter has reached greet once, then
								// open menu 2 on later talks.
								if (GameManager.chapter >= target.tier) {
									if ((talkedMask & unitBit) == 0) {
										l += 93;
										GameManager.openDialog(l, target.unitId, 5);
										talkedMask |= unitBit;
									} else {
										GameManager.setTexts(200, 200, 1, 0);
										GameManager.changeMode(1);
										GameManager.setMenu(2, 0, 0);
									}
								} else {
									l += 124;
									GameManager.openDialog(l, target.unitId, 6);
								}
							}
						}
					}
				}
			}
			// Every accepted action-key press locks input, whichever branch ran.
			GameManager.startInputLock(1);
		}
		switch (state) {
		case 0:
			updateStanceAnim(0);
			break;
		case 1:
			updateStanceAnim(1);
			// Vertical movement sets facing (bit value 2 means down); horizontal movement sets the
			// mirror bit of entry 0, leaving both alone on zero.
			if (dy > 0)
				flags |= 2;
			else if (dy < 0)
				flags &= 0xFFFFFFFD;
			if (dx > 0)
				entryFlags[0] = (short)(entryFlags[0] & 0xFFFE);
			else if (dx < 0)
				entryFlags[0] |= 1;
			// dx and dy now hold the destination instead of the step.
			dx = xs[0] + dx;
			dy = ys[0] + dy;
			int result;
			// Result 2 means inside an obstacle; the slide position from insidePolygon is retried
			// untracked. Results 1 (leaves view rect 0) and 3 (too near a unit) leave the player
			// in place.
			if ((result = checkPath(dx, dy, true)) == 2) {
				result = checkPath(pathX, pathY, false);
				dx = pathX;
				dy = pathY;
			}
			if (result == 0) {
				xs[0] = dx;
				int stepY = dy - ys[0];
				ys[0] = dy;
				if (stepY != 0)
					GameManager.reorderUnit(channel, stepY > 0);
				// After a successful step the selection and view rectangle are recomputed from the
				// new position.
				selectTarget(xs[0], ys[0]);
				updateViewTarget();
			}
			// Walking drops back to idle every frame, so movement needs the key held.
			state = 0;
			break;
		case 2:
			// Waits for the 10-frame countdown from startAction, then restores positions and
			// applies the action's effects.
			if (timer == 0) {
				applyQueuedAction();
				state = 0;
				selectTarget(xs[0], ys[0]);
			}
			break;
		case 3:
			if (target == null) {
				state = 0;
				break;
			}
			// Runs once when the player's timer equals 10.
			if (timer == 10) {
				if (actionSlot <= 6) {
					// Care slots 3 to 6 take the player animation from actionAnims in blocks of 4;
					// talk slots 7 and up use talkAnims rows of 5 per level: player, target or -1,
					// then two random target alternatives.
					setMainAnim(GameManager.actionAnims[(actionSlot - 3) * 4] & 0xff);
				} else {
					// Slot 8 is refused when (level + 1) * 20 exceeds the companion's group-1
					// stat, the unit is unavailable, or today's record for that level is 2;
					// example: level 2 needs 60.
					if ((actionSlot == 8) && (((GameManager.menuRows[actionSlot][1] + 1) * 20 > GameManager.stats[1][target.unitId]) || (!GameManager.isAvailable(target.unitId)) || ((GameManager.dailyRecords[target.unitId][4] >> (GameManager.menuRows[actionSlot][1] << 1) & 0x3) == 2))) {
						setMainAnim(39);
						target.setMainAnim(75);
					} else {
						setMainAnim(GameManager.talkAnims[actionSlot - 7][GameManager.menuRows[actionSlot][1] * 5] & 0xff);
						if (GameManager.talkAnims[actionSlot - 7][GameManager.menuRows[actionSlot][1] * 5 + 1] != -1) {
							target.setMainAnim(GameManager.talkAnims[actionSlot - 7][GameManager.menuRows[actionSlot][1] * 5 + 1] & 0xff);
						} else {
							target.setMainAnim(GameManager.talkAnims[actionSlot - 7][GameManager.menuRows[actionSlot][1] * 5 + 2 + GameManager.abs(GameManager.randomGenerator.nextInt() % 2)] & 0xff);
						}
					}
					// The sound is chosen from the target's animation after it was set above.
					if (target.animIds[0] == 47)
						GameManager.playSound(6);
					else if (target.animIds[0] == 45)
						GameManager.playSound(5);
				}
			}
			// When the player's animation ends, the companion takes over in state 3 to apply the
			// result.
			if (isMainAnimFinished()) {
				state = 0;
				target.state = 3;
			}
			// Re-arms the companion's timer at 10 every frame the player stays in this state.
			target.timer = 10;
			break;
		case 5:
			updateMovement();
			updateViewTarget();
			break;
		}
		// The idle countdown restarts at 100 on any activity or when it runs out, so idle gestures
		// fill the last 40 frames of each 100-frame idle cycle.
		if ((idleTimer == 0) || (state != 0))
			idleTimer = 100;
		// The overhead slot follows the player 44 px above its feet every frame.
		xs[secondSlot] = xs[0];
		ys[secondSlot] = (ys[0] - 44);
		advanceAnim(firstSlot);
		advanceAnim(secondSlot);
		// While stat 1 of group 0 is 40 or less in scene 0, entry 2 swaps to sprite 26 or 87 by
		// gender, copying the current palette into that sprite's palette 0.
		if ((GameManager.stats[0][1] <= 40) && (GameManager.currentScene == 0) && (GameManager.transitionType == 0)) {
			// The original sprite and palette are saved only before the swap, so later frames do
			// not overwrite them with the swapped values.
			if (spriteIds[2] != (GameManager.gender == 0 ? 26 : 87)) {
				savedSprite = spriteIds[2];
				savedPalette = paramBytes[2];
			}
			spriteIds[2] = (byte)(GameManager.gender == 0 ? 26 : 87);
			GameManager.sprites[spriteIds[2]].palettes[0] = GameManager.sprites[savedSprite].palettes[savedPalette];
			paramBytes[2] = 0;
		} else if (spriteIds[2] == (GameManager.gender == 0 ? 26 : 87)) {
			spriteIds[2] = (byte)savedSprite;
			paramBytes[2] = (byte)savedPalette;
		}
	}

	private void updateStanceAnim(int mode) {
		switch (mode) {
		case 0:
			// Finds the lowest of stats 0 to 4 below 20; stats whose bit is set in mask 44 count
			// as 100 - v. Example: stat 2 at 90 gives 10 and can win. Only the player checks this.
			int stat = -1;
			int val = 20;
			if (player == this) {
				for (int i = 0; i < 5; i++) {
					int v = GameManager.stats[0][i];
					if ((44 & (1 << i)) != 0)
						v = 100 - v;
					if (v < val) {
						stat = i;
						val = v;
					}
				}
			}
			// Idle gestures (below 40) prefer anims 8/9 when the unit's own stat is 20 or more,
			// then the low-stat gesture 143 + stat, else the plain stance for the facing.
			if ((idleTimer < 40) && (((player != this) && (GameManager.unitStats[0][unitId] >= 20)) || ((player == this) && (GameManager.stats[0][5] >= 20)))) {
				if ((flags & 0x2) != 0) {
					setMainAnim(8);
				} else {
					setMainAnim(9);
				}
			} else if ((idleTimer < 40) && (stat != -1)) {
				setMainAnim(143 + stat);
			} else if ((flags & 0x2) != 0) {
				setMainAnim(0);
			} else {
				setMainAnim(1);
			}
			break;
		case 1:
			// The same threshold of 20 picks walk anims 4/6 below it and 10/12 otherwise, by
			// facing.
			if (((player != this) && (GameManager.unitStats[0][unitId] < 20)) || ((player == this) && (GameManager.stats[0][5] < 20))) {
				if ((flags & 0x2) != 0) {
					setMainAnim(4);
				} else {
					setMainAnim(6);
				}
			} else if ((flags & 0x2) != 0) {
				setMainAnim(10);
			} else {
				setMainAnim(12);
			}
			break;
		}
	}

	private void updateMovement() {
		// A transition in scene 1 cancels the player's overhead animation and clears the timer so
		// the walk is not delayed.
		if ((GameManager.transitionType != 0) && (GameManager.currentScene == 1)) {
			GameManager.secondSlotAnims[0] = 0;
			timer = 0;
		}
		if (walkTimeout > 0)
			walkTimeout--;
		// Steps only when timer is 0 and a goal exists; timer = 1 below is counted back to 0 at
		// the end of the same update, so a walk advances every frame.
		if ((timer == 0) && ((goalX != 0) || (goalY != 0))) {
			// A pending corner lock replaces the goal, but only in scene 0.
			int x = (lockX != 0 && GameManager.currentScene == 0) ? lockX : goalX;
			int y = (lockY != 0 && GameManager.currentScene == 0) ? lockY : goalY;
			if (y - ys[0] > 0)
				flags |= 2;
			else
				flags &= 0xFFFFFFFD;
			if (x - xs[0] > 0)
				entryFlags[0] = (short)(entryFlags[0] & 0xFFFE);
			else
				entryFlags[0] |= 1;
			int dx, dy;
			// Each axis moves at most 6 px per step: 20 px away gives +6, 4 px gives exactly +4;
			// diagonals are not scaled like player input.
			if (GameManager.abs(x - xs[0]) > 6) {
				dx = xs[0] + GameManager.sign(x - xs[0]) * 6;
			} else {
				dx = xs[0] + (x - xs[0]);
			}
			if (GameManager.abs(y - ys[0]) > 6) {
				dy = ys[0] + GameManager.sign(y - ys[0]) * 6;
			} else {
				dy = ys[0] + (y - ys[0]);
			}
			int result = 0;
			// Obstacles are tested only in scene 0; elsewhere steps go through unchecked.
			if ((GameManager.currentScene == 0) && ((result = checkPath(dx, dy, true)) == 2)) {
				result = checkPath(pathX, pathY, false);
				dx = pathX;
				dy = pathY;
			}
			// When the walkTimeout runs out the unit jumps to its goal, so a blocked walk still ends.
			if ((walkTimeout == 0) && (GameManager.currentScene == 0)) {
				dx = goalX;
				dy = goalY;
				result = 0;
			}
			if (result == 0) {
				xs[0] = dx;
				int stepY = dy - ys[0];
				ys[0] = dy;
				if (stepY != 0)
					GameManager.reorderUnit(channel, stepY > 0);
			}
			// Reaching the lock corner clears it so the next step heads for the real goal.
			if ((xs[0] == lockX) && (ys[0] == lockY))
				lockX = lockY = 0;
			// Not there yet keeps the shared waitTimer at 2 and plays the walk; arrival clears the
			// goal, faces down and goes idle.
			if ((goalX != xs[0]) || (goalY != ys[0])) {
				GameManager.waitTimer = 2;
				timer = 1;
				updateStanceAnim(1);
			} else {
				goalX = (goalY = 0);
				GameManager.waitTimer = 0;
				flags |= 2;
				updateStanceAnim(0);
			}
		}
	}

	/**
	 * For each side of the unit's bounds, pulled 10 px outward, that reaches view rect 1, rect 3
	 * becomes rect 1 shifted 88 px toward that side, clamped to rect 0. Example: rect 1 x 200..440
	 * and unit left 205 (195 after the margin) give rect 3 x 112..352 if rect 0 starts at or
	 * before 112.
	 */
	private void updateViewTarget() {
		int[] b = getBounds(0);
		for (int i = 0; i < 4; i++) {
			// Sides 0 and 1 are minimum edges (f = 1), sides 2 and 3 maximum edges (f = -1); (i +
			// 2) % 4 is the opposite edge.
			int f = i < 2 ? 1 : -1;
			b[i] -= f * 10;
			if (f * b[i] <= f * GameManager.viewRects[1][i]) {
				if (f * (GameManager.viewRects[1][i] - f * 88) >= f * GameManager.viewRects[0][i]) {
					GameManager.viewRects[3][(i + 2) % 4] = GameManager.viewRects[1][(i + 2) % 4];
					GameManager.viewRects[3][i] = GameManager.viewRects[1][i];
					GameManager.viewRects[3][(i + 2) % 4] = GameManager.viewRects[1][i] - f * 88 + (GameManager.viewRects[1][(i + 2) % 4] - GameManager.viewRects[1][i]);
					GameManager.viewRects[3][i] -= f * 88;
				} else {
					GameManager.viewRects[3][(i + 2) % 4] = GameManager.viewRects[1][(i + 2) % 4];
					GameManager.viewRects[3][i] = GameManager.viewRects[1][i];
					GameManager.viewRects[3][(i + 2) % 4] = GameManager.viewRects[0][i] + (GameManager.viewRects[1][(i + 2) % 4] - GameManager.viewRects[1][i]);
					GameManager.viewRects[3][i] = GameManager.viewRects[0][i];
				}
			}
		}
	}

	private void updateCompanion() {
		if (GameManager.currentScene != 0)
			state = 5;
		// Recall request for this unit
		if ((GameManager.recallMask & (1L << unitId)) != 0L) {
			GameManager.recallMask &= ~(1L << this.unitId);
			if ((goalX == 0) && (goalY == 0)) {
				state = 6;
				walkTimeout = 100;
			} else {
				state = 7;
				walkTimeout = 100;
			}
			entryFlags[0] &= 0xFFFFFFFB;
			entryFlags[firstSlot] |= 4;
			entryFlags[secondSlot] |= 4;
		}
		switch (state) {
		case 0:
			// Assigning 2 resets all flag bits except facing down.
			flags = 2;
			// Animation 56 is left running untouched; selectTarget also skips companions showing
			// it.
			if (animIds[0] != 56) {
				if (defaultAnim == 0)
					updateStanceAnim(0);
				else
					setMainAnim(defaultAnim);
			}
			entryFlags[firstSlot] |= 4;
			entryFlags[secondSlot] |= 4;
			break;
		case 3:
			int result = 0;
			// Care slots 3 to 6 become categories 0 to 3; level is the selected row of that menu.
			int category = actionSlot - 3;
			byte level = GameManager.menuRows[actionSlot][1];
			if (timer == 10) {
				timer = 10;
				if (actionSlot <= 6) {
					int record;
					// Records pack two bits per level: value = record >> (level * 2) & 3. Below 2
					// a liked level gives +1; otherwise categories 1 and 3 give -1, and categories
					// 0 and 2 give -1 only if the other one likes it. At 2 or more the result is
					// 0.
					if (((record = GameManager.dailyRecords[unitId][category] >> (level << 1) & 3) < 2)) {
						if ((GameManager.likes[(tier - 1) * 4 + category] & (1 << level)) != 0)
							result = 1;
						else if (((category == 0) && ((GameManager.likes[(tier - 1) * 4 + (category + 2)] & (1 << GameManager.menuRows[actionSlot][1])) != 0)) || ((category == 2) && ((GameManager.likes[(tier - 1) * 4 + (category - 2)] & (1 << GameManager.menuRows[actionSlot][1])) != 0)) || (category == 3) || (category == 1))
							result = -1;
					} else {
						result = 0;
					}
					// Overhead anim 13 for +1, 12 for 0, 11 for -1; the main animation comes from
					// offset 2 - result in the slot's block of 4.
					playAnim(secondSlot, 12 + result);
					setMainAnim(GameManager.actionAnims[(actionSlot - 3) * 4 + 2 - result] & 0xff);
					if (result == 1)
						GameManager.playSound(1);
					else if (result == -1)
						GameManager.playSound(3);
					else
						GameManager.playSound(2);
					// Ending the animation drops timer to 0 so the result branch runs on a later
					// frame.
					if (isMainAnimFinished()) {
						timer = 0;
					}
				} else {
					// A refused slot-8 talk keeps whatever animation the player's refusal branch
					// set.
					if ((actionSlot != 8) || (((GameManager.menuRows[actionSlot][1] + 1) * 20 <= GameManager.stats[1][unitId]) && (GameManager.isAvailable(unitId)) && ((GameManager.dailyRecords[unitId][4] >> (level << 1) & 3) != 2)))
						setMainAnim(GameManager.talkAnims[actionSlot - 7][GameManager.menuRows[actionSlot][1] * 5 + 2 + GameManager.abs(GameManager.randomGenerator.nextInt() % 2)] & 0xff);
					if (animIds[0] == 47)
						GameManager.playSound(6);
					else if (animIds[0] == 45)
						GameManager.playSound(5);
					if (isMainAnimFinished()) {
						timer = 0;
					}
				}
			} else if (timer == 0) {
				if (actionSlot <= 6) {
					result = GameManager.dailyRecords[unitId][category] >> (level << 1) & 3;
					int i = 0;
					// Reward from the overhead anim: a liked result gives +10 the first time
					// today, +5 the second, 0 after; a disliked one gives -5; neutral gives 0.
					if ((animIds[secondSlot] & 0xFF) > 12) {
						if (result == 0)
							i = 10;
						else if (result == 1)
							i = 5;
					} else if ((animIds[secondSlot] & 0xFF) < 12) {
						i = -5;
					}
					// The level's record rises by one and stops at 2; example: level 1 bits 2-3
					// going 01 to 10.
					if (result < 2) {
						GameManager.dailyRecords[unitId][category] &= ~(3 << (level << 1));
						GameManager.dailyRecords[unitId][category] |= (result + 1 << (level << 1));
					}
					// The companion's group-1 stat always gets the reward; the tier's group-2 stat
					// only below 20, and slot 6 also raises stat 9 by 5.
					if (i != 0) {
						addPopup(unitId, 1, i, false);
						if ((tier >= 1) && (tier <= 6) && (GameManager.stats[2][tier] < 20))
							addPopup(tier, 2, i, false);
						if (actionSlot == 6)
							addPopup(9, 0, 5, false);
					}
					// Time passes for every care action, even without a reward; actionMinutes
					// keeps two values per slot and the second is used.
					addPopup(1, 3, GameManager.actionMinutes[(actionSlot - 3) * 2 + 1], false);
				} else {
					// Refused slot-8 talks open dialog 159 (too low), 160 (unavailable) or 161
					// (already done today).
					if ((actionSlot == 8) && (((GameManager.menuRows[actionSlot][1] + 1) * 20 > GameManager.stats[1][unitId]) || (!GameManager.isAvailable(unitId)))) {
						GameManager.openDialog(GameManager.isAvailable(unitId) ? 159 : 160, unitId, 6);
					} else if ((actionSlot == 8) && ((GameManager.dailyRecords[unitId][4] >> (level << 1) & 3) == 2)) {
						GameManager.openDialog(161, unitId, 6);
					} else {
						result = 0;
						// Only slot 8 advances a record; other talk slots keep result 0 and always
						// apply their effects.
						if ((actionSlot == 8) && ((result = GameManager.dailyRecords[unitId][4] >> (level << 1) & 3) < 2)) {
							GameManager.dailyRecords[unitId][4] &= ~(3 << (level << 1));
							GameManager.dailyRecords[unitId][4] |= (result + 1 << (level << 1));
						}
						if (result < 2) {
							int i = 0;
							// talkEffects stores per level a count n and n (type, value) pairs, so
							// skipping a level moves i by 1 + 2n; example: a first level with n =
							// 2 puts the second level's count at index 5.
							for (int j = 0; j < level; j++) {
								int incr = GameManager.talkEffects[actionSlot - 7][i++] * 2;
								i += incr;
							}
							byte len = GameManager.talkEffects[actionSlot - 7][i++];
							for (int j = 0; j < len; j++) {
								byte type = GameManager.talkEffects[actionSlot - 7][i++];
								result = GameManager.talkEffects[actionSlot - 7][i++];
								// Types below 12 are group-0 stats; 12 is counter 0 (a value of
								// -12 becomes -1200); 13 advances counter 1; 14 the companion's
								// group-1 stat; 15 to 17 add to unitStats rows without clamping.
								if (type < 12) {
									addPopup(type, 0, result, false);
								} else if (type == 12) {
									if (result == -12)
										result *= 100;
									addPopup(0, 3, result, false);
								} else if (type == 13) {
									addPopup(1, 3, result, false);
								} else if (type == 14) {
									addPopup(unitId, 1, result, false);
								} else if (type == 15) {
									GameManager.unitStats[0][unitId] += result;
								} else if (type == 16) {
									GameManager.unitStats[1][unitId] += result;
								} else if (type == 17) {
									GameManager.unitStats[2][unitId] += result;
								}
							}
						}
					}
				}
				entryFlags[secondSlot] |= 4;
				// Writing the id directly keeps the current frame and timer, unlike setAnimId.
				animIds[0] = (byte)defaultAnim;
				state = 0;
				target = null;
				// The player reselects from its own position now that this companion is no longer
				// the target.
				player.selectTarget(player.xs[0], player.ys[0]);
			}
			break;
		case 4:
			entryFlags[firstSlot] |= 4;
			entryFlags[secondSlot] |= 4;
			// The selection marker shows on the first effect slot at the companion's feet; the
			// second slot stays hidden.
			playAnim(firstSlot, 10);
			if (isMainAnimFinished()) {
				updateStanceAnim(0);
			}
			break;
		case 5:
			updateMovement();
			break;
		// Follow (6): walk toward the player until close, then resume normal stance
		case 6:
			goalX = player.xs[0];
			goalY = player.ys[0];
			// 612 is a squared distance, about 24.7 px.
			if (distanceSq(xs[0], ys[0], player.xs[0], player.ys[0]) < 612) {
				state = 0;
				player.selectTarget(player.xs[0], player.ys[0]);
				break;
			}
		case 7:
		case 8:
		case 9:
			updateMovement();
			// A walking companion cannot stay the player's target.
			if (target == this)
				target = null;
			if ((goalX == 0) && (goalY == 0)) {
				// Arriving in state 7 hides the companion.
				if (state == 7)
					entryFlags[0] |= 4;
				updateStanceAnim(0);
				state = 0;
			}
			break;
		}
		if (idleTimer == 0)
			idleTimer = 100;
		// A pending overhead animation is shown above the companion; while selected, anim 5
		// replaces it.
		if (GameManager.secondSlotAnims[unitId] != 0) {
			if (state != 4)
				playAnim(secondSlot, GameManager.secondSlotAnims[unitId]);
			else
				playAnim(secondSlot, 5);
		}
		advanceAnim(firstSlot);
		advanceAnim(secondSlot);
	}

	// Advances the clock by one minute; hourly stat changes and a daily reset of the action records
	public final void updateClock() {
		// Advances counter 1 through addPopup so the clock display animates.
		addPopup(1, 3, 1, false);
		// Hourly changes are quiet; unitStats row 0 of the first 47 units drops by 25 and stops at
		// 0 (30 becomes 5, 10 becomes 0).
		if (GameManager.counters[1] % 60 == 0) {
			addPopup(0, 0, -4, true);
			addPopup(1, 0, -4, true);
			addPopup(2, 0, 8, true);
			addPopup(5, 0, -25, true);
			addPopup(3, 0, 4, true);
			for (int i = 0; i < 47; i++)
				if (GameManager.unitStats[0][i] > 0)
					GameManager.unitStats[0][i] -= GameManager.unitStats[0][i] > 25 ? 25 : GameManager.unitStats[0][i];
			int stat = -1;
			int val = 20;
			for (int i = 0; i < 5; i++) {
				int v = GameManager.stats[0][i];
				if ((44 & (1 << i)) != 0)
					v = 100 - v;
				if (v < val) {
					stat = i;
					val = v;
				}
			}
			// A stat found past its limit opens dialog 237 + stat.
			if (stat != -1)
				GameManager.openDialog(237 + stat, 32, 7);
		}
		// Every 1440 minutes all daily records reset, so each level's reward counts again.
		if (GameManager.counters[1] % 1440 == 0) {
			for (int i = 0; i < GameManager.dailyRecords.length; i++) {
				for (int j = 0; j < GameManager.dailyRecords[i].length; j++) {
					GameManager.dailyRecords[i][j] = 0;
				}
			}
		}
	}

	/**
	 * Takes the first free slot (phase 0); the stat or counter change happens even if no popup is
	 * shown.
	 */
	public static void addPopup(int id, int group, int value, boolean quiet) {
		int slot = 0;
		for (int i = 0; i < 8; i++) {
			if (popups[i][0] == 0) {
				popups[i][2] = (byte)id;
				popups[i][3] = (byte)group;
				popupValues[i] = value;
				slot = i;
				break;
			}
		}
		// Group 3 changes counters unclamped; non-quiet changes to counter 0 and 1 start money
		// (phase 5) and clock (phase 6) popups over 5 frames.
		if (group == 3) {
			GameManager.counters[id] += value;
			if (!quiet) {
				if (id == 0) {
					popups[slot][0] = 5;
					popups[slot][1] = 5;
				} else if (id == 1) {
					popups[slot][0] = 6;
					popups[slot][1] = 5;
				}
			}
		} else {
			// Stats stay within 0 to 100 and the stored delta is trimmed to match; example: 95 +
			// 10 stores 5 and reaches 100.
			if (GameManager.stats[group][id] + value < 0) {
				value = -GameManager.stats[group][id];
				popupValues[slot] = value;
			} else if (GameManager.stats[group][id] + value > 100) {
				value = 100 - GameManager.stats[group][id];
				popupValues[slot] = value;
			}
			GameManager.stats[group][id] += value;
			// Group-1 changes and stat 11 of group 0 never show a card.
			if (group == 1)
				return;
			if (quiet || (id == 11 && group == 0))
				return;
			// Phase 1 is picked up by updatePopups to start the slide-in.
			popups[slot][0] = 1;
		}
	}

	// Animates popups and redraws the status bars
	private void updatePopups() {
		int clockSubAmount = 0;
		int gold = 0;
		if (slideTimer > 0)
			slideTimer--;
		// Outside scene 0 in game state 10 the bars slide away, so elapsed time runs backwards;
		// slide is 0 to 26 px, example slideTimer 3 gives 15 px in scene 0 and 10 px otherwise.
		int slideTime = (GameManager.currentScene != 0 && GameManager.gameState == 10) ? 5 - slideTimer : slideTimer;
		int slide = (slideTime) * 26 / 5;
		// Redrawing the top bar also requests both text redraws (0x600000) so money and clock are
		// repainted on top.
		if ((GameManager.redrawFlags & 0x40000) != 0) {
			if (GameManager.currentScene != 0 && GameManager.gameState == 10) {
				GameManager.screen.setColor(0x000000);
				GameManager.screen.fillRect(0, 0, 240, 40);
			}
			if (GameManager.currentScene == 0 || slideTimer != 0 || GameManager.gameState != 10) {
				GameManager.sprites[124].drawGroup(GameManager.screen, 76, 120, 160 - slide, 0, 0, 0);
				GameManager.redrawFlags |= 0x600000;
			}
			GameManager.redrawFlags &= ~0x40000;
		}
		if ((GameManager.redrawFlags & 0x80000) != 0) {
			if (GameManager.currentScene != 0 && GameManager.gameState == 10) {
				GameManager.screen.setColor(0x000000);
				GameManager.screen.fillRect(0, 280, 240, 40);
			}
			if (GameManager.currentScene == 0 || slideTimer != 0 || GameManager.gameState != 10) {
				GameManager.sprites[124].drawGroup(GameManager.screen, 77, 120, 160 + slide, 0, 0, 0);
			}
			GameManager.redrawFlags &= ~0x80000;
		}
		// With the bars hidden in this state, popups are not processed at all.
		if (GameManager.currentScene != 0 && GameManager.gameState == 10)
			return;
		if ((GameManager.redrawFlags & 0x1000000) != 0) {
			GameManager.screen.setClip(0, 274, 240, 6);
			GameManager.sprites[124].drawGroup(GameManager.screen, 78, 120, 160, 0, 0, 0);
			GameManager.screen.setClip(0, 0, 240, 320);
			GameManager.redrawFlags &= ~0x1000000;
		}
		if ((GameManager.redrawFlags & 0x100000) != 0) {
			// While notices are pending the row is clipped from x 34 for the first half of each
			// second, so its left part blinks.
			if (GameManager.pageNotices != 0 && GameManager.timeMillis % 1000 < 500) {
				GameManager.screen.setClip(34, 0, 240, 320);
			}
			GameManager.sprites[124].drawGroup(GameManager.screen, 78, 120, 160 + slide, 0, 0, 0);
			if (GameManager.pageNotices != 0)
				GameManager.screen.setClip(0, 0, 240, 320);
			GameManager.redrawFlags |= 0x800000;
			GameManager.redrawFlags &= ~0x100000;
		}
		popupActive = false;
		if (GameManager.gameState == 10) {
			// Overlay entry i is paired with popup slot i, so the overlay needs at most 8 entries.
			for (int i = 0; i < entryCount; i++) {
				int shownValue = 0;
				switch (popups[i][0]) {
				case 0:
					popupValues[i] = 0;
					entryFlags[i] |= 4;
					break;
				case 1:
					popupActive = true;
					entryFlags[i] = (short)(entryFlags[i] & 0xFFFB);
					// Cards start offscreen at x 365 and stack 20 px right and 34 px down per card
					// already active.
					xs[i] = (365 + activeCount * 20);
					ys[i] = (60 + activeCount * 34);
					activeCount++;
					popups[i][0] = 2;
					break;
				case 2:
					popupActive = true;
					// Slides in 25 px per frame; holding the countdown at 5 keeps the card still 5
					// frames after arriving, showing the old value.
					if (xs[i] > 240) {
						xs[i] -= 25;
						popups[i][1] = 5;
					}
					shownValue = GameManager.stats[popups[i][3]][popups[i][2]] - popupValues[i];
					if (popups[i][1] == 0) {
						popups[i][0] = 3;
						popups[i][1] = 20;
						GameManager.playSound(popupValues[i] > 0 ? 21 : 20);
					}
					break;
				case 3:
					popupActive = true;
					// The value counts up over 20 frames: delta 10 shows stat - 10 at 20, stat - 5
					// at 10, the final stat at 0.
					shownValue = GameManager.stats[popups[i][3]][popups[i][2]] - (popupValues[i] * popups[i][1]) / 20;
					if (popups[i][1] == 0)
						popups[i][0] = 4;
					break;
				case 4:
					popupActive = true;
					// Slides out 50 px per frame; the slot frees and the stack shrinks once the
					// held countdown expires.
					if (xs[i] < 365) {
						xs[i] += 50;
						popups[i][1] = 5;
					}
					shownValue = GameManager.stats[popups[i][3]][popups[i][2]];
					if (popups[i][1] == 0) {
						activeCount--;
						popups[i][0] = 0;
					}
					break;
				case 5:
					entryFlags[i] &= 0xFFFB;
					int idx;
					// Gains play anim 2 at (131, 18), losses anim 3 at (20, 30), on the overlay's
					// own entry.
					if (popupValues[i] > 0) {
						idx = 2;
						xs[i] = 131;
						ys[i] = 18;
					} else {
						idx = 3;
						xs[i] = 20;
						ys[i] = 30;
					}
					setAnimId(i, idx);
					advanceAnim(i);
					draw(GameManager.screen, i, 0, 0);
					GameManager.redrawFlags |= 0x240000;
					// Subtracting value / (count + 1) reaches 0 exactly on the last frame: 100
					// goes 84, 68, 51, 34, 17, 0 over counts 5 to 0.
					popupValues[i] -= popupValues[i] / (popups[i][1] + 1);
					// The money text subtracts this remainder, so the shown amount rolls toward
					// the new value.
					gold = popupValues[i];
					if (popups[i][1] == 0)
						popups[i][0] = 0;
					break;
				case 6:
					popupValues[i] -= popupValues[i] / (popups[i][1] + 1);
					clockSubAmount = popupValues[i];
					GameManager.redrawFlags |= 0x400000;
					if (popups[i][1] == 0)
						popups[i][0] = 0;
					break;
				}
				if ((popups[i][0] >= 2) && (popups[i][0] <= 4)) {
					GameManager.sprites[124].drawGroup(GameManager.screen, 18, xs[i], ys[i] + 30, 0, 0, 0);
					drawStatRow(popups[i][2], popups[i][3], popupValues[i], xs[i] - 145, ys[i] + 32, shownValue, i, 0);
				}
				// The countdown ticks after the phase logic, so each phase sees its starting count
				// first.
				if (popups[i][1] > 0)
					popups[i][1]--;
			}
		}
		if ((GameManager.redrawFlags & 0x200000) != 0) {
			GameManager.textRenderer.currentPalette = 0;
			// Counter 0 is shown minus the amount still rolling in.
			GameManager.textRenderer.drawString(GameManager.screen, formatNumber(GameManager.counters[0] - gold), 25, 22 - slide, 20);
			GameManager.redrawFlags &= ~0x200000;
		}
		if ((GameManager.redrawFlags & 0x400000) != 0) {
			GameManager.screen.setColor(0);
			GameManager.screen.fillRect(88, 18 - slide, 53, 13);
			// Hours come from counter 1 minus the pending clock remainder; languages 6, 1, 2 and 5
			// use 24 hours with a 4 px offset, others 12 hours with 0 shown as 12. Example: 810
			// minutes gives 13 or 1.
			int hours = (GameManager.counters[1] - clockSubAmount) / 60;
			int offset = 0;
			int shownHour;
			if ((GameManager.language == 6) || (GameManager.language == 1) || (GameManager.language == 2) || (GameManager.language == 5)) {
				offset = 4;
				shownHour = (hours % 24);
			} else {
				shownHour = (hours % 12 == 0 ? 12 : hours % 12);
			}
			int[] values = {shownHour, ((GameManager.counters[1] - clockSubAmount) % 60)};
			for (int z = 0; z < 2; z++) {
				for (int y = 0; y < 2; y++) {
					// y = 0 divides by 10 and y = 1 by 1, giving tens then units; hours sit at x
					// 90 and 98, minutes 3 px further at 109 and 117.
					int v = values[z] / (9 * (1 - y) + 1) % 10;
					GameManager.sprites[124].drawGroup(GameManager.screen, 63 + v, 90 + offset + ((z * 2 + y) * 8) + z * 3, 20 - slide, 0, 0, 0);
				}
			}
			GameManager.sprites[124].drawGroup(GameManager.screen, 75, 90 + offset + 11, 20 - slide, 0, 0, 0);
			if ((GameManager.language == 6) || (GameManager.language == 1) || (GameManager.language == 2) || (GameManager.language == 5)) {
			} else {
				// Groups 73 and 74 alternate every 12 hours.
				GameManager.sprites[124].drawGroup(GameManager.screen, 73 + (hours / 12 % 2), 121, 20 - slide, 0, 0, 0);
			}
			GameManager.screen.setColor(0xF86118);
			GameManager.screen.fillRect(151, 20 - slide, 31, 13);
			GameManager.textRenderer.currentPalette = 0;
			// The day name text is 211 plus the day of a 7-day week.
			GameManager.textRenderer.drawBytes(GameManager.screen, GameManager.getBytes(1, 211 + (hours / 24 % 7)), 151, 22 - slide, 20);
			GameManager.redrawFlags &= ~0x400000;
		}
		if (((GameManager.redrawFlags & 0x800000) != 0) && (GameManager.overlayState == 0)) {
			GameManager.screen.setColor(0x000000);
			GameManager.screen.fillRect(48, 287 + slide, 147, 17);
			// Companion names come from text table 2, hotspot names from table 1; with neither
			// selected the bar is only cleared.
			if ((target != null) || (selectedHotspot != -1)) {
				GameManager.textRenderer.currentPalette = 1;
				GameManager.textRenderer.drawBytes(GameManager.screen, GameManager.getBytes(target == null ? 1 : 2, nameId), 49, 291 + slide, 20);
			}
			GameManager.redrawFlags &= ~0x800000;
		}
	}

	/**
	 * Only one separator is inserted, before the last three digits: 1234567 gives "1234,567" in
	 * language 0; languages 1 and 4 use a space only above four characters, so 1234 stays "1234".
	 */
	public static String formatNumber(int value) {
		String text = value + "";
		String separator = "";
		if ((GameManager.language == 0) || (GameManager.language == 5)) {
			separator = ",";
		} else if ((GameManager.language == 2) || (GameManager.language == 3) || (GameManager.language == 6)) {
			separator = ".";
		} else if ((GameManager.language == 1) || (GameManager.language == 4)) {
			if (text.length() > 4)
				separator = " ";
		}
		if (text.length() > 3)
			text = text.substring(0, text.length() - 3) + separator + text.substring(text.length() - 3);
		return text;
	}
	public static void drawStatBar(int id, int x, int y, int gap) {
		int baseFrame;
		int blockWidth;
		// Stats of 60 or more on an available unit use the wider frames (12 px blocks).
		if (GameManager.stats[1][id] >= 60 && GameManager.isAvailable(id)) {
			baseFrame = 50;
			blockWidth = 12;
		} else {
			baseFrame = 45;
			blockWidth = 10;
		}
		GameManager.sprites[124].drawGroup(GameManager.screen, baseFrame, x - gap, y, 0, 0, 0);
		// Under this dialog condition the pips blink off for half of each second.
		if (GameManager.dialogTextId == 37 && GameManager.chapter == 0 && GameManager.pageOffset == 0 && GameManager.timeMillis % 1000 < 500)
			return;
		// Five blocks of 20 points, each showing fill / 5 pips, block 0 leftmost; example: 47
		// gives blocks 0 and 1 four pips each, block 2 one pip.
		for (int i = 4; i >= 0; i--) {
			int fill;
			if ((fill = GameManager.stats[1][id] - 20 * i) < 0)
				fill = 0;
			if (fill > 20)
				fill = 20;
			int pips;
			if ((pips = fill / 5) == 0)
				continue;
			GameManager.sprites[124].drawGroup(GameManager.screen, baseFrame + pips, x - gap - blockWidth * (4 - i), y, 0, 0, 0);
		}
	}

	public static void drawStatRow(int id, int group, int delta, int x, int y, int value, int slot, int style) {
		int textId = 0;
		int iconFrame = 0;
		// Group 0 uses text 157 + id and icon 23 + id, group 2 text 167 + id and icon 33 + id;
		// other groups fall back to 0 for both.
		if (group == 0) {
			textId = 157 + id;
			iconFrame = 23 + id;
		} else if (group == 2) {
			textId = 167 + id;
			iconFrame = 33 + id;
		}
		GameManager.sprites[124].drawGroup(GameManager.screen, 55, x - 4, y + 3, 0, 0, 0);
		GameManager.sprites[124].drawGroup(GameManager.screen, iconFrame, x - 4 + 2, y + 3 + 2, 0, 0, 0);
		GameManager.textRenderer.currentPalette = style;
		GameManager.textRenderer.drawBytes(GameManager.screen, GameManager.getBytes(1, textId), x + 23, y + 3, 20);
		GameManager.textRenderer.drawString(GameManager.screen, value + "", x + 130, y + 3, 24);
		// A nonzero delta draws an up (0) or down (1) arrow on the effects unit's entry for this
		// slot.
		if (delta != 0) {
			GameManager.effects.setAnimId(slot, delta >= 0 ? 0 : 1);
			GameManager.effects.advanceAnim(slot);
			GameManager.effects.drawRelative(GameManager.screen, slot, x + 137, y + 20);
		}
		// Colour band is value / 20 capped at 4, reversed for stats in mask 44; the bar is value *
		// 97 / 100 px wide, so 50 gives 48.
		int colorRow = value / 20;
		if (colorRow == 5)
			colorRow = 4;
		if (group == 0) {
			if ((44 & (1 << id)) != 0)
				colorRow = 4 - colorRow;
		}
		GameManager.screen.setColor(GameManager.readInt(palette, colorRow * 4));
		GameManager.screen.fillRect(x + 24, y + 17, value * 97 / 100, 8);
	}
	/**
	 * Returns the first failing check: 1 if the player's bounds at (x, y) leave view rect 0, 2 if
	 * inside an obstacle (pathX/pathY then hold the slide), 3 if the player comes within 10 px of
	 * a visible unit of kind 3 or more, else 0.
	 */
	private int checkPath(int x, int y, boolean track) {
		if ((this == player) && (!contains(fillBounds(0, x, y), GameManager.viewRects[0])))
			return 1;
		for (int i = 0; i < GameManager.obstacles.length; i++) {
			if (insidePolygon(x, y, GameManager.obstacles[i], false)) {
				pathX = x;
				pathY = y;
				// Tracking tests the current position against the same obstacle to compute a slide
				// and, for non-players, a corner lock.
				if (track)
					insidePolygon(xs[0], ys[0], GameManager.obstacles[i], true);
				return 2;
			}
		}
		if (this == player) {
			for (Unit other = GameManager.firstUnit; other != null; other = other.next) {
				if ((other.kind >= 3) && ((other.entryFlags[0] & 4) == 0) && (distanceSq(x, y, other.xs[0], other.ys[0]) < 100)) {
					return 3;
				}
			}
		}
		return 0;
	}

	public final void selectTarget(int px, int py) {
		// Candidates must also be under 1225, a squared 35 px, so the 32768 start never decides
		// alone.
		int bestDist = 32768;
		Unit nearest = null;
		int hotspot = -1;
		boolean setTarget = false;
		boolean setHotspot = false;
		if (GameManager.currentScene != 0)
			return;
		for (Unit other = GameManager.firstUnit; other != null; other = other.next) {
			int dist;
			// Only visible companions that are idle or selected and not showing anim 56 qualify.
			if ((other.kind == 3) && ((other.entryFlags[0] & 4) == 0) && ((other.state == 0) || (other.state == 4)) && (other.animIds[0] != 56) && ((dist = distanceSq(px, py, other.xs[0], other.ys[0])) < bestDist) && (dist < 1225)) {
				nearest = other;
				bestDist = dist;
			}
		}
		for (int i = 0; i < GameManager.hotspotAreas.length; i++) {
			if (insidePolygon(px, py, GameManager.hotspotAreas[i], false)) {
				// A hotspot other than the selected one wins, the last such in table order; the
				// selected one is kept only when it alone contains the point. Example: hotspots 1
				// and 3 contain the point and 3 is selected, so 1 is chosen.
				if (selectedHotspot != i) {
					hotspot = i;
				} else if (hotspot == -1) {
					hotspot = i;
				}
			}
		}

		// While a companion is selected a hotspot takes priority, otherwise the nearest companion does
		if (target != null) {
			if (hotspot != -1) {
				setHotspot = true;
			} else if (nearest != null) {
				setTarget = true;
			}
		} else if (nearest != null) {
			setTarget = true;
		} else if (hotspot != -1) {
			setHotspot = true;
		}

		// nameId: the text id shown in the bottom bar
		if ((setHotspot) && ((GameManager.storyProgress >= 5) || (hotspot == 0) || (hotspot == 4) || (GameManager.actionTable[0][GameManager.menuRows[0][1]] == 13))) {
			selectedHotspot = hotspot;
			hotspotCursor = 0;
			byte hotspotFlags;
			// Hotspot record: flag byte; if bit 0 is clear, highlight anim, x/2, y/2; then the
			// name id, then the action list read in updatePlayer.
			if (((hotspotFlags = GameManager.hotspotData[selectedHotspot][hotspotCursor++]) & 0x1) == 0) {
				// When the highlight is already showing for this hotspot its three bytes are
				// skipped so hotspotCursor still lands on the name id.
				if ((GameManager.marker[0] != -1) && ((GameManager.marker[0] == -1) || (selectedHotspot == GameManager.marker[1]))) {
					// hotspotCursor then skips the highlight bytes to land on the name id.
					hotspotCursor += 3;
				} else {
					int anim = GameManager.hotspotData[selectedHotspot][hotspotCursor++] & 0xFF;
					int x = (GameManager.hotspotData[selectedHotspot][hotspotCursor++] & 0xFF) << 1;
					int y = (GameManager.hotspotData[selectedHotspot][hotspotCursor++] & 0xFF) << 1;
					int i;
					// Anim 7 highlights through the first effect slot; any other through the
					// second, hiding the unused one.
					if (anim == 7) {
						i = leader.firstSlot;
						leader.entryFlags[leader.secondSlot] |= 4;
					} else {
						i = leader.secondSlot;
						leader.entryFlags[leader.firstSlot] |= 4;
					}
					leader.setAnim(i, anim, x, y);
				}
			}
			// A hotspot replaces the companion target, but a companion mid-interaction (state 3)
			// keeps its state.
			if (target != null) {
				if (target.state != 3)
					target.state = 0;
				target = null;
			}
			nameId = GameManager.hotspotData[selectedHotspot][hotspotCursor++] & 0xFF;
			GameManager.redrawFlags |= 0x800000;
		} else if (selectedHotspot != -1) {
			leader.entryFlags[leader.firstSlot] |= 4;
			leader.entryFlags[leader.secondSlot] |= 4;
			selectedHotspot = -1;
			GameManager.redrawFlags |= 0x800000;
		}
		if (setTarget) {
			if (target != null) {
				// A companion in state 3 keeps the selection; nothing changes until it finishes.
				if (target.state == 3)
					return;
				target.state = 0;
			}
			if (nearest.state != 3)
				nearest.state = 4;
			target = nearest;
			selectedHotspot = -1;
			GameManager.effects.timer = 15;
			GameManager.effects.scrollStep = 0;
			// Companion names are looked up by unitId in text table 2.
			nameId = (0 + target.unitId);
			GameManager.redrawFlags |= 0x800000;
		} else if ((target != null) && (target.state == 4)) {
			if (target.state != 3)
				target.state = 0;
			target = null;
			GameManager.redrawFlags |= 0x800000;
		}
	}

	/**
	 * Effect animations are anchored to entry 0; the second slot sits 64 px above it.
	 */
	private void playAnim(int i, int anim) {
		int y = ys[0];
		if (i == secondSlot)
			y -= 64;
		setAnim(i, anim, xs[0], y);
	}

	private void setAnim(int i, int anim, int px, int py) {
		setAnimId(i, anim);
		xs[i] = px;
		ys[i] = py;
		// Starting an effect animation also unhides its entry.
		entryFlags[i] &= 0xFFFFFFFB;
	}

	/**
	 * Starts the given action. Layout of the action record after the flag word at offset 1 depends on
	 * its bits, so cursor must move in the same order as the reads below; applyQueuedAction
	 * continues from the same cursor.
	 */
	public final void startAction(int action) {
		// Byte 0 of the record is the value copied to the action menu, so reading starts at 1.
		cursor = 1;
		GameManager.waitTimer = 2;
		queuedAction = action;

		// Read the action's flag word at offset 1
		short actionFlags = GameManager.readShort(GameManager.placeActions[queuedAction], cursor);
		cursor += 2;
		// -1 marks that no position was saved, so applyQueuedAction does nothing if this returns
		// early.
		savedPositions[0][0] = -1;
		// Set before any early return; with [0][0] still -1, applyQueuedAction then restores
		// nothing.
		player.state = 2;

		// bit7 clear: the action leads to another scene
		if ((actionFlags & 0x80) == 0) {
			// Skip three header bytes unless bit9 is set
			if ((actionFlags & 0x200) == 0)
				cursor += 3;

			int nextState;
			// Destination state 16 is blocked with message 233 under these story conditions unless
			// both menu choices (13 and 18) are selected.
			if (((nextState = GameManager.placeActions[queuedAction][cursor++] & 0xFF) == 16) && ((GameManager.actionTable[0][GameManager.menuRows[0][1]] != 13) || (GameManager.actionTable[10][GameManager.menuRows[10][1]] != 18)) && (((GameManager.currentLevel == 3) && (GameManager.storyProgress < 52)) || ((nextState == 16) && (GameManager.gender == 1) && (GameManager.currentLevel == 12) && (GameManager.storyProgress < 20)) || ((nextState == 16) && (GameManager.gender == 0) && (GameManager.currentLevel == 16) && (GameManager.storyProgress < 20)))) {
				GameManager.showMessage(233);
				return;
			}
			// Bit 8 clear: a location byte follows; a closed location shows message 234, otherwise
			// the action is recorded on the old level and the level changes.
			if ((actionFlags & 0x100) == 0) {
				int location = GameManager.placeActions[queuedAction][cursor++] & 0xFF;
				if ((GameManager.closedPlaces & (1 << location)) != 0) {
					GameManager.showMessage(234);
					return;
				}
				// One bit per action index in an int mask, so indexes must stay below 32.
				GameManager.usedActions[GameManager.currentLevel] |= (1 << queuedAction);
				GameManager.currentLevel = location;
			} else {
				GameManager.usedActions[GameManager.currentLevel] |= (1 << queuedAction);
			}
			GameManager.setScreen(nextState, 0, 0);
			return;
		}

		GameManager.usedActions[GameManager.currentLevel] |= (1 << queuedAction);
		// bit10 clear: the action has a money cost; action 3 at location 0 is limited to once every 8640 minutes
		if ((actionFlags & 0x400) == 0) {
			// Signed money change; it is only checked here, and applyQueuedAction adds it later
			// from offset 3. A result below 0 sets story flag bit 0 and shows 232.
			short value = GameManager.readShort(GameManager.placeActions[queuedAction], cursor);
			cursor += 2;
			if (GameManager.counters[0] + value < 0) {
				GameManager.storyFlags |= 1;
				GameManager.showMessage(232);
				return;
			}
			if ((GameManager.currentLevel == 0) && (queuedAction == 3)) {
				// 8640 minutes is six 1440-minute days; a successful run stamps the current time.
				if (GameManager.counters[1] - GameManager.baseTime <= 8640) {
					GameManager.showMessage(235);
					return;
				}
				GameManager.baseTime = GameManager.counters[1];
			}
			GameManager.storyFlags &= -2;
		}
		// applyQueuedAction runs once this countdown reaches 0 in state 2.
		player.timer = 10;
		// Saved only after every check passed, so refused actions leave the -1 marker.
		savedPositions[0][0] = xs[0];
		savedPositions[0][1] = ys[0];
		// Bit 9 clear: a signed number of minutes follows and is added to the clock now.
		if ((actionFlags & 0x200) == 0) {
			short value = GameManager.readShort(GameManager.placeActions[queuedAction], cursor);
			cursor += 2;
			addPopup(1, 3, value, false);
		}
		// bit0 clear: a player animation follows; bit1 clear: a position follows it
		if ((actionFlags & 0x1) == 0) {
			// When both animation blocks are present, the second one below replaces this
			// animation.
			setMainAnim(GameManager.placeActions[queuedAction][cursor++] & 0xFF);
			if ((actionFlags & 0x2) == 0) {
				xs[0] = (GameManager.placeActions[queuedAction][cursor++] & 0xFF) << 1;
				ys[0] = (GameManager.placeActions[queuedAction][cursor++] & 0xFF) << 1;
			}
		}
		if ((actionFlags & 0x4) == 0) {
			setMainAnim(GameManager.placeActions[queuedAction][cursor++] & 0xFF);
			// Optional coordinate override follows the animation ID (bit3 = no coords)
			if ((actionFlags & 0x8) == 0) {
				xs[0] = (GameManager.placeActions[queuedAction][cursor++] & 0xFF) << 1;
				ys[0] = (GameManager.placeActions[queuedAction][cursor++] & 0xFF) << 1;
			}
		}
		// bit4 clear: a leader entry changes animation; bit5 clear: its position follows
		if ((actionFlags & 0x10) == 0) {
			// Leader block: entry index, new animation, then, if bit 5 is clear, a position in
			// halved coordinates.
			savedSlot = GameManager.placeActions[queuedAction][cursor++] & 0xFF;
			savedPositions[1][0] = leader.xs[savedSlot];
			savedPositions[1][1] = leader.ys[savedSlot];
			// Saves the leader entry's animation state so applyQueuedAction can restore it after
			// the action.
			savedAnimState[0] = leader.animIds[savedSlot];
			savedAnimState[1] = leader.frameIndices[savedSlot];
			savedAnimState[2] = leader.frameTimers[savedSlot];
			savedAnimState[3] = (byte)(leader.entryFlags[savedSlot] & 0x3);
			leader.setAnimId(savedSlot, GameManager.placeActions[queuedAction][cursor++] & 0xFF);
			// The leader is drawn into the back buffer, so it must be redrawn to show the change.
			GameManager.redrawBackBuffer = true;
			if ((actionFlags & 0x20) == 0) {
				leader.xs[savedSlot] = (GameManager.placeActions[queuedAction][cursor++] & 0xFF) << 1;
				leader.ys[savedSlot] = (GameManager.placeActions[queuedAction][cursor++] & 0xFF) << 1;
			}
		} else {
			savedSlot = -1;
		}
		// Any y change moves the player in draw order, as for walking.
		if (savedPositions[0][1] != ys[0])
			GameManager.reorderUnit(channel, ys[0] > savedPositions[0][1]);
		// Bit 15 mirrors the player for the action; otherwise it faces unmirrored.
		if ((actionFlags & 0x8000) != 0) {
			entryFlags[0] = (short)(entryFlags[0] | 1);
		} else {
			entryFlags[0] = (short)(entryFlags[0] & 0xFFFE);
		}
		if ((GameManager.currentLevel == 0)) {
			if (queuedAction == 0) {
				GameManager.playSound(9);
			} else if ((queuedAction == 1) || (queuedAction == 2)) {
				GameManager.playSound(7);
			} else if (queuedAction == 4) {
				GameManager.playSound(8);
			}
		}
		if ((GameManager.currentLevel == 1) && (queuedAction == 8))
			GameManager.playSound(10);
	}

	/**
	 * Restores the positions saved by startAction, applies the money change at offset 3 and the stat
	 * changes listed at the cursor; returns false when nothing was saved.
	 */
	private boolean applyQueuedAction() {
		if (savedPositions[0][0] == -1)
			return false;
		// dy is restored minus current y, so dy > 0 means the player moves down.
		int dy = savedPositions[0][1] - ys[0];
		xs[0] = savedPositions[0][0];
		ys[0] = savedPositions[0][1];
		if (dy != 0)
			GameManager.reorderUnit(channel, dy > 0);
		if (savedSlot != -1) {
			leader.xs[savedSlot] = savedPositions[1][0];
			leader.ys[savedSlot] = savedPositions[1][1];
			leader.animIds[savedSlot] = savedAnimState[0];
			leader.frameIndices[savedSlot] = savedAnimState[1];
			leader.frameTimers[savedSlot] = savedAnimState[2];
			// Only the two low flag bits saved by startAction are restored; other flags keep their
			// current values.
			leader.entryFlags[savedSlot] &= ~3;
			leader.entryFlags[savedSlot] |= savedAnimState[3];
			savedSlot = -1;
			GameManager.redrawBackBuffer = true;
		}
		int j;
		// Reads the money at offset 3 directly; this matches startAction only because the cost
		// follows the flag word there when bit10 is clear.
		if (((GameManager.readShort(GameManager.placeActions[queuedAction], 1) & 0x400) == 0)) {
			addPopup(0, 3, GameManager.readShort(GameManager.placeActions[queuedAction], 3), false);
		}
		// A count and then (stat id, delta) pairs for group-0 stats; the cursor must still be
		// where startAction left it, so no other action may start in between.
		byte len = GameManager.placeActions[queuedAction][cursor++];
		for (j = 0; j < len; j++) {
			addPopup(GameManager.placeActions[queuedAction][cursor++], 0, GameManager.placeActions[queuedAction][cursor++], false);
		}
		return true;
	}
	public final void setAnimId(int i, int id) {
		// The sprite reference is refreshed from the global table on each call.
		sprites[i] = GameManager.sprites[spriteIds[i]];
		// Out-of-range ids and missing sprites are ignored, keeping the current animation.
		if ((id < 0) || (sprites[i] == null) || (sprites[i].animFrameCounts == null) || (id >= sprites[i].animFrameCounts.length)) {
			return;
		}
		// Reapplying the current id does not restart it, so per-frame calls like updateStanceAnim
		// keep animations flowing.
		if (id != (animIds[i] & 0xFF)) {
			animIds[i] = (byte)id;
			frameIndices[i] = 0;
			frameTimers[i] = 0;
		}
	}

	public final void setMainAnim(int id) {
		setAnimId(0, id);
	}

	public final void advanceMainAnim() {
		advanceAnim(0);
	}

	public final void advanceAnim(int i) {
		sprites[i] = GameManager.sprites[spriteIds[i]];
		if (sprites[i] == null)
			return;
		// Static entries (negative timer), frozen entries (flag 8) and zero-duration frames do not
		// advance.
		if (frameTimers[i] < 0)
			return;
		if ((entryFlags[i] & 8) != 0) {
			return;
		}
		int duration;
		if ((duration = sprites[i].getAnimFrameDuration(animIds[i] & 0xFF, frameIndices[i] & 0xFF)) == 0) {
			return;
		}
		// Example with duration 3: the counter reaches 1 and 2 and holds, then at 3 resets and the
		// next frame starts; after the last frame the animation loops to 0.
		frameTimers[i]++;
		if (duration > frameTimers[i]) {
			return;
		}
		// Advance to the next frame and wrap back to 0 at the end of the animation
		frameTimers[i] = 0;
		frameIndices[i]++;
		if ((frameIndices[i] & 0xFF) >= sprites[i].getAnimFrameCount(animIds[i] & 0xFF)) {
			frameIndices[i] = 0;
		}
	}
	/**
	 * True on the last frame when its counter sits at duration - 1, the tick before advanceAnim
	 * would wrap, or on any last frame with duration 0. Example: 4 frames of duration 3 finish at
	 * index 3, counter 2.
	 */
	public final boolean isAnimFinished(int i) {
		sprites[i] = GameManager.sprites[spriteIds[i]];
		if ((frameIndices[i] & 0xFF) != sprites[i].getAnimFrameCount(animIds[i] & 0xFF) - 1)
			return false;
		int duration;
		if (((duration = sprites[i].getAnimFrameDuration(animIds[i] & 0xFF, frameIndices[i] & 0xFF)) != 0) && (frameTimers[i] != duration - 1))
			return false;
		return true;
	}

	public final boolean isMainAnimFinished() {
		return isAnimFinished(0);
	}
	// Draws sub-entry i offset by (dx, dy)
	public final void draw(Graphics g, int i, int dx, int dy) {
		sprites[i] = GameManager.sprites[spriteIds[i]];
		if ((entryFlags[i] & 4) != 0)
			return;
		if (sprites[i] == null)
			return;
		// Exposes the unit being drawn to the sprite code through GameManager.
		GameManager.drawingUnit = this;
		int px = dx + xs[i];
		int py = dy + ys[i];
		// The render parameter byte is used directly as the sprite's palette.
		sprites[i].currentPalette = paramBytes[i];
		// frameTimers >= 0: tick-based animation; otherwise use the explicit animIds/frameIndices
		if (frameTimers[i] >= 0) {
			sprites[i].drawAnim(g, animIds[i] & 0xFF, frameIndices[i] & 0xFF, px, py, entryFlags[i], 0, 0);
		} else if (animIds[i] != -1) {
			sprites[i].drawFrame(g, animIds[i] & 0xFF, px, py, entryFlags[i]);
		} else if (frameIndices[i] != -1) {
			sprites[i].drawGroup(g, frameIndices[i] & 0xFF, px, py, entryFlags[i], 0, 0);
		}
	}
	/**
	 * Places the entry's own position at (refX, refY): xs 10 with refX 100 gives offset 90 and
	 * draws at 100.
	 */
	public final void drawRelative(Graphics g, int i, int refX, int refY) {
		draw(g, i, refX - xs[i], refY - ys[i]);
	}

	/**
	 * Bounds are [minX, minY, maxX, maxY] in scratchBounds; with a missing sprite, or neither id
	 * set, the buffer keeps its previous contents.
	 */
	private int[] fillBounds(int i, int px, int py) {
		sprites[i] = GameManager.sprites[spriteIds[i]];
		if (sprites[i] != null) {
			if (frameTimers[i] >= 0)
				sprites[i].getAnimBounds(scratchBounds, animIds[i] & 0xFF, frameIndices[i] & 0xFF, px, py, entryFlags[i], 0, 0);
			else if (animIds[i] != -1)
				sprites[i].getFrameBounds(scratchBounds, animIds[i] & 0xFF, px, py);
			else if (frameIndices[i] != -1)
				sprites[i].computeGroupBounds(scratchBounds, frameIndices[i] & 0xFF, px, py, entryFlags[i], 0, 0);
		}
		return scratchBounds;
	}

	public final int[] getBounds(int i) {
		return fillBounds(i, xs[i], ys[i]);
	}

	/**
	 * Edges count as touching, since all four comparisons are inclusive.
	 */
	public static boolean intersects(int[] a, int[] b) {
		if ((a[0] <= b[2]) && (a[2] >= b[0]) && (a[1] <= b[3]) && (a[3] >= b[1]))
			return true;
		return false;
	}

	// True if b fully encloses a
	private static boolean contains(int[] a, int[] b) {
		if ((a[0] >= b[0]) && (a[1] >= b[1]) && (a[2] <= b[2]) && (a[3] <= b[3]))
			return true;
		return false;
	}

	/**
	 * Callers compare against squared thresholds: 100 is 10 px, 1225 is 35 px.
	 */
	private static int distanceSq(int x1, int y1, int x2, int y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	/**
	 * Vertices are byte pairs in halved coordinates, offset by view rect 0's origin, and the last
	 * vertex connects back to the first. The point is inside only when the cross product is
	 * positive for every edge; the first failing edge ends the test.
	 */
	private boolean insidePolygon(int px, int py, byte[] path, boolean track)
	{
		int ox = GameManager.viewRects[0][0];
		int oy = GameManager.viewRects[0][1];

		for (int e = 0; e < path.length; e += 2)
		{
			int e1x = ((path[e]   & 0xff) << 1) + ox;
			int e1y = ((path[e+1] & 0xff) << 1) + oy;
			int e2x = ((path[(e+2) % path.length] & 0xff) << 1) + ox;
			int e2y = ((path[(e+3) % path.length] & 0xff) << 1) + oy;

			// Cross product not positive: the point lies on or outside this edge
			if ((e2x - e1x) * (py - e2y) - (e2y - e1y) * (px - e2x) <= 0)
			{
				if (track)
				{
					// A non-player without a lock aims for the edge endpoint nearer its goal,
					// pushed 3 px further along each axis away from the other endpoint.
					if ((this != player) && (lockX == 0) && (lockY == 0))
					{
						if (heuristic(e1x, e1y) < heuristic(e2x, e2y))
						{
							lockX = e1x;
							lockY = e1y;
							if (e1x != e2x) lockX += 3 * GameManager.sign(e1x - e2x);
							if (e1y != e2y) lockY += 3 * GameManager.sign(e1y - e2y);
						}
						else
						{
							lockX = e2x;
							lockY = e2y;
							if (e1x != e2x) lockX += 3 * GameManager.sign(e2x - e1x);
							if (e1y != e2y) lockY += 3 * GameManager.sign(e2y - e1y);
						}
					}
					// For a diagonal step one component of the blocked target is dropped: x when
					// the edge is more horizontal than vertical, y otherwise.
					if (pathX != px && pathY != py)
					{
						if (GameManager.abs(e1y - e2y) < GameManager.abs(e1x - e2x))
							pathX = px;
						else
							pathY = py;
					}
					// The step slides 6 px along the edge, its sign taken from the edge slope or,
					// on a horizontal edge, from the mirror bit; the other coordinate then backs
					// off toward the current position until it leaves the edge's inner side,
					// giving up after 12 px. Example: from (100, 100) blocked at (100, 106) on a
					// horizontal edge, unmirrored, pathX becomes 106 and pathY backs off from 106.
					if ((GameManager.abs(pathX - px) <= GameManager.abs(pathY - py) && e1x != e2x) || e1y == e2y)
					{
						int shift = 0;
						if (e2y != e1y)
							shift = GameManager.sign((pathY - py) * (e2x - e1x) / (e2y - e1y)) * 6;
						else
							shift = 6 * ((entryFlags[0] & 1) == 0 ? 1 : -1);
						pathX = px + shift;
						int testY = pathY;
						int step = GameManager.sign(testY - py);
						while ((e2x - e1x) * (testY - e2y) - (e2y - e1y) * (pathX - e2x) >= 0)
						{
							if ((testY -= step) == pathY - 12 * step)
								break;
						}
						pathY = testY;
					}
					else
					{
						int shift = 0;
						if (e2x != e1x)
							shift = GameManager.sign((pathX - px) * (e2y - e1y) / (e2x - e1x)) * 6;
						else
							shift = 6 * ((flags & 2) != 0 ? 1 : -1);
						pathY = py + shift;
						int testX = pathX;
						int step = GameManager.sign(testX - px);
						while ((e2x - e1x) * (pathY - e2y) - (e2y - e1y) * (testX - e2x) >= 0)
						{
							if ((testX -= step) == pathX - 12 * step)
								break;
						}
						pathX = testX;
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Squared distance to the goal; a corner that itself lies in an obstacle gets 16777215 so the
	 * other corner is preferred.
	 */
	private int heuristic(int x, int y)
	{
		if (checkPath(x, y, false) == 2)
			return 16777215;
		return (x - goalX) * (x - goalX) + (y - goalY) * (y - goalY);
	}
}
