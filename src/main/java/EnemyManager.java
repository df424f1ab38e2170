/*
 * Runs the enemies and the end-of-level boss on a grid of 15 slots: three rows of five columns,
 * where slot = row * 5 + column and the two edge columns are where enemies enter and leave. Each
 * frame, paint spawns enemies at the edges and draws them row by row between the stage's scenery
 * layers. drawEnemy moves each enemy through its timed states, and advanceEnemy picks the next
 * state at random when a timer runs out. Enemy data lives in four parallel arrays that removeEnemy
 * keeps compact. Once killCount reaches the level's target, paint switches to the single boss, run
 * by drawBoss. loadImages must run before any painting.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// State codes used by enemies and the boss: 48 stand, 49 move left, 50 move right,
// 51 shoot, 52 sit, 53 hide, 54 stand up, 55 shoot sitting, 56 die, 57 spawn, 58 drop grenade.
public final class EnemyManager {
	/**
	 * Sprites shared by all enemies and filled by loadImages; the walk arrays hold two frames each
	 * and deadImages holds three.
	 */
	public static Image[] walkLeftImages;
	public static Image[] walkRightImages;
	public static Image standImage;
	public static Image[] upImages;
	public static Image[] shootSitImages;
	public static Image shootImage;
	public static Image[] deadImages;

	/**
	 * Boss sprites indexed [bossType][frame]: type 0 uses the flamer files and type 1 the gunner
	 * files.
	 */
	public static Image[][] bossIdleImages;
	public static Image[][] bossDeadImages;
	public static Image[][] bossWalkImages;
	/**
	 * Number of live enemies; only indexes below it in the parallel arrays below hold meaningful
	 * data.
	 */
	public static short enemyCount = 0;
	/**
	 * Per-enemy state code, the ms timestamp of entering that state, grid slot and current pixel
	 * x; the nine entries bound how many enemies can exist at once.
	 */
	public static short[] states = new short[9];
	public static long[] stateTimes = new long[9];
	/**
	 * A walking enemy's slot already holds its destination, so isSlotFree treats the target slot
	 * as taken and the slot it left as free.
	 */
	public static int[] slots = new int[9];
	public static int[] xPositions = new int[9];
	/**
	 * Boss counterparts of the enemy fields; bossSlot uses the same 15-slot grid.
	 */
	public static short bossState;

	public static long bossStateTime;
	public static int bossSlot;
	public static int bossX;
	public static int bossType;
	/**
	 * Reset to bossMaxHealth of the current level each time the boss spawns.
	 */
	public static int bossHealth = 100;
	/**
	 * bossFiring selects the attack phase, bossPhaseTime marks its start and bossShotCount counts
	 * the shots fired in it.
	 */
	public static boolean bossFiring = false;
	public static long bossPhaseTime;
	public static int bossShotCount = 0;

	/**
	 * Pixel x per slot and foot y per row, one table per layout; the rows read are chosen by
	 * Stage.level % 2, so for non-negative levels only the first two layouts are used.
	 */
	public static int[][] slotXTable;
	public static int[][] slotYTable;
	/**
	 * Enemies whose death animation has finished this level, compared with GameConfig.killTargets
	 * to decide when the boss appears.
	 */
	public static int killCount;

	public static int spawnTotal;
	/**
	 * Seeded from the clock so each run differs; it is read only through nextRandom.
	 */
	public static Random random = new Random(System.currentTimeMillis());

	/**
	 * Loads every sprite into fresh arrays and then builds the slot tables. A load failure is
	 * printed and swallowed, so images after the failing one stay null, but initTables still runs
	 * because it follows the try block.
	 */
	public static void loadImages() {
		walkLeftImages = new Image[2];
		walkRightImages = new Image[2];
		deadImages = new Image[3];
		shootSitImages = new Image[1];
		upImages = new Image[2];
		bossIdleImages = new Image[2][1];
		bossDeadImages = new Image[2][3];
		bossWalkImages = new Image[2][3];
		try {
			for (int i = 0; i < 2; ++i) {
				walkLeftImages[i] = Image.createImage("/nemec_walkL" + (i + 1) + ".png");
				walkRightImages[i] = Image.createImage("/nemec_walkR" + (i + 1) + ".png");
				upImages[i] = Image.createImage("/nemec_up_" + (i + 1) + ".png");
			}

			// Standing and shooting enemies use the same picture as the second stand-up frame.
			standImage = Image.createImage("/nemec_up_2.png");
			shootSitImages[0] = Image.createImage("/nemec_shootsit1.png");
			for (int i = 0; i < 3; ++i) {
				deadImages[i] = Image.createImage("/nemec_dead" + (i + 1) + ".png");
			}
			shootImage = Image.createImage("/nemec_up_2.png");
			
			bossIdleImages[0][0] = Image.createImage("/boss_flamer_1.png");
			bossIdleImages[1][0] = Image.createImage("/boss_gunner_1.png");
			
			for (int i = 0; i < 3; ++i) {
				bossDeadImages[0][i] = Image.createImage("/boss_flamer_dead_" + (i + 1) + ".png");
				bossDeadImages[1][i] = Image.createImage("/boss_gunner_dead_" + (i + 1) + ".png");
				bossWalkImages[0][i] = Image.createImage("/boss_flamer_walk_" + (i + 1) + ".png");
				bossWalkImages[1][i] = Image.createImage("/boss_gunner_walk_" + (i + 1) + ".png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		initTables();
	}

	private static void initTables() {
		// The -20 and 150 in columns 0 and 4 of each row are the entry and exit points at the two
		// edges.
		slotXTable = new int[][] { { -20, 22, 62, 103, 150, -20, 28, 63, 109, 150, -20, 27, 54, 105, 150 },
				{ -20, 28, 56, 98, 150, -20, 32, 62, 102, 150, -20, 20, 65, 100, 150 },
				{ -20, 25, 60, 110, 150, -20, 20, 58, 104, 150, -20, 25, 64, 100, 150 } };
		// Foot y for rows 0, 1 and 2; lower rows have larger y, and paint draws them last.
		slotYTable = new int[][] { { 57, 91, 116 }, { 56, 91, 125 }, { 60, 100, 133 } };
	}

	/**
	 * Draws one frame. Before the kill target is reached, row i's enemies are drawn and then
	 * Stage.drawLayer(g, i), so each layer is painted after its row's enemies; once the target is
	 * reached, the boss takes the enemies' place in the same layering.
	 */
	public static void paint(Graphics g) {
		int i, j, k;
		if (killCount < GameConfig.killTargets[Stage.level]) {

			// Spawning first lets a new enemy run its spawn step in this same frame.
			spawnEnemy();
			for (i = 0; i < 3; ++i) {
				for (j = 0; j < 5; ++j) {
					// Scans every enemy for each of the 15 slots, so rows are painted in order
					// regardless of array order.
					for (k = 0; k < enemyCount; ++k) {
						if (slots[k] == ((i * 5) + j)) {
							drawEnemy(g, k);
						}
					}
				}
				Stage.drawLayer(g, i);

			}
			// drawEnemy raises killCount when a death animation ends, so this catches the frame in
			// which the target is reached and queues the boss spawn state for the next paint.
			if (killCount == GameConfig.killTargets[Stage.level]) {
				bossState = 57;
			}
		} else {
			System.out.println("boss pos " + bossSlot);
			System.out.println("after " + GunEffects.shotCount);
			for (i = 0; i < 3; ++i) {
				// bossSlot / 5 is the boss's row, drawn just before that row's layer, as the
				// enemies are.
				if (bossSlot / 5 == i) {
					drawBoss(g);
				}
				Stage.drawLayer(g, i);
			}
			
		}
	}

	/**
	 * Runs one frame of the boss state machine: the attack timer first, then the health bar unless
	 * the boss is dying, then the drawing and state change for the current state.
	 */
	private static void drawBoss(Graphics g) {
		int frameNumber = 0;
		int frame = 0;
		updateBossAttack();
		if (bossState != 56) {
			drawHealthBar(g);
		}
		switch (bossState) {
		case 48:
			System.out.println(Stage.level + "STAND");
			// Once standTimes ms have passed, the boss is still drawn this frame and then picks a
			// new action, which restarts bossStateTime.
			if (System.currentTimeMillis() - bossStateTime < GameConfig.standTimes[Stage.level]) {
				// With the anchor HCENTER | BOTTOM, x is the sprite's center and
				// the row y is its feet.
				g.drawImage(bossIdleImages[bossType][0], slotXTable[Stage.level % 2][bossSlot], slotYTable[Stage.level % 2][bossSlot / 5], Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				g.drawImage(bossIdleImages[bossType][0], slotXTable[Stage.level % 2][bossSlot], slotYTable[Stage.level % 2][bossSlot / 5], Graphics.HCENTER | Graphics.BOTTOM);
				pickBossAction();
			}
			break;
		case 57:
			System.out.println(Stage.level + "NON");
			// nextRandom(2) * 4 gives slot 0 or 4, the left or right edge of the top row; the boss
			// then walks one slot inward, for example from slot 0 to slot 1 moving right.
			bossSlot = nextRandom(2) * 4;
			bossStateTime = System.currentTimeMillis();
			bossPhaseTime = System.currentTimeMillis();
			bossShotCount = 0;
			bossFiring = false;
			// Resets health and the attack phase, so a new boss starts in the quiet phase with
			// full health.
			bossHealth = GameConfig.bossMaxHealth[Stage.level];
			bossX = slotXTable[Stage.level % 2][bossSlot];
			if (bossSlot == 0 || bossSlot == 5 || bossSlot == 10) {
				++bossSlot;
				bossState = 50; // STATE_MOVE_R;
			} else if (bossSlot == 4 || bossSlot == 9 || bossSlot == 14) {
				--bossSlot;
				bossState = 49; // STATE_MOVE_L;
			}
			bossStateTime = System.currentTimeMillis();
			// bossType picks both the sprite set and the attack: 1 fires GunEffects shots, 0 fires
			// FlameEffects flames.
			bossType = nextRandom(2);
			break;
		case 56:
			System.out.println(Stage.level + "DIE");
			// elapsed * 3 / dieTimes gives death frame 0, 1 or 2 across the animation; with
			// dieTimes 900, 450 ms maps to frame 1.
			if (System.currentTimeMillis() - bossStateTime < GameConfig.dieTimes[Stage.level]) {
				g.drawImage(bossDeadImages[bossType][(int) ((System.currentTimeMillis() - bossStateTime) * 3 / GameConfig.dieTimes[Stage.level])], bossX, slotYTable[Stage.level % 2][bossSlot / 5],
						Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				// When the animation ends, the level's elapsed ms are stored and its whole seconds
				// added to totalTime, and bossX is set to -30 so the attack check sees the boss as
				// off screen before the stage moves on.
				Stage.state = 63;
				Stage.levelTime = (System.currentTimeMillis() - Stage.levelStartTime);
				Stage.totalTime += Stage.levelTime / 1000;
				bossX = -30;
				Stage.finishLevel();
				Stage.prepareNextLevel();
			}
			break;
		case 50:
			System.out.println(Stage.level + "MOVR");
			// draw walk right
			g.setClip(0, 0, Stage.screenWidth, Stage.screenHeight);

			// Pixels walked so far are elapsed ms times walkSpeeds (pixels per second) / 1000.
			// Walking right from slot 0 (x -20) to slot 1 (x 22) in layout 0 covers 42 px, so at
			// speed 60 the walk ends at 700 ms.
			int offset = (int) ((System.currentTimeMillis() - bossStateTime) * GameConfig.walkSpeeds[Stage.level] / 1000);
			if (offset < (slotXTable[Stage.level % 2][bossSlot] - slotXTable[Stage.level % 2][bossSlot - 1])) {
				frameNumber = 3;
				// Walk frames change every 100 ms and cycle through three.
				frame = (int) ((System.currentTimeMillis() - bossStateTime) / 100) % frameNumber;
				bossX = slotXTable[Stage.level % 2][bossSlot - 1] + offset;
				g.drawImage(bossWalkImages[bossType][frame], bossX, slotYTable[Stage.level % 2][bossSlot / 5], Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				// On arrival, x snaps exactly onto the destination slot before a new action is
				// chosen.
				bossX = slotXTable[Stage.level % 2][bossSlot];
				g.drawImage(bossWalkImages[bossType][0], bossX, slotYTable[Stage.level % 2][bossSlot / 5], Graphics.HCENTER | Graphics.BOTTOM);
				pickBossAction();
			}
			break;
		case 49:
			System.out.println(Stage.level + "MOVL");
			// draw walk left
			g.setClip(0, 0, Stage.screenWidth, Stage.screenHeight);
			frameNumber = 3;
			offset = (int) ((System.currentTimeMillis() - bossStateTime) * GameConfig.walkSpeeds[Stage.level] / 1000);
			System.out.println(bossSlot);
			// A left walk starts from the slot to the right (bossSlot + 1) and subtracts the
			// offset.
			if (offset < (slotXTable[Stage.level % 2][bossSlot + 1] - slotXTable[Stage.level % 2][bossSlot])) {
				frame = (int) ((System.currentTimeMillis() - bossStateTime) / 100) % frameNumber;
				bossX = slotXTable[Stage.level % 2][bossSlot + 1] - offset;
				g.drawImage(bossWalkImages[bossType][frame], bossX, slotYTable[Stage.level % 2][bossSlot / 5], Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				bossX = slotXTable[Stage.level % 2][bossSlot];
				g.drawImage(bossWalkImages[bossType][0], bossX, slotYTable[Stage.level % 2][bossSlot / 5], Graphics.HCENTER | Graphics.BOTTOM);
				pickBossAction();
			}
		default:
			break;
		}
	}

	/**
	 * Draws a black frame 1 px larger on every side than the coloured bar, just above the top of
	 * the boss sprite. The flamer idle sprite's size is used for either boss type.
	 */
	private static void drawHealthBar(Graphics g) {
		// draw health bar
		g.setClip(0, 0, Stage.screenWidth, Stage.screenHeight);
		g.setColor(0);
		// Width scales with remaining health: a 30 px wide sprite at 45 of 100 health gives 30 *
		// 45 / 100 = 13 px of colour.
		g.fillRect(bossX - bossIdleImages[0][0].getWidth() / 2 - 1, slotYTable[Stage.level % 2][bossSlot / 5]
				- bossIdleImages[0][0].getHeight() - 4, bossIdleImages[0][0].getWidth() * bossHealth
				/ GameConfig.bossMaxHealth[Stage.level] + 2, 4);
		// Green above 60 % of max health, yellow above 30 %, red at or below 30 %; with max 100,
		// health 45 is yellow.
		if (bossHealth > 60 * GameConfig.bossMaxHealth[Stage.level] / 100) {
			g.setColor(0xff00);
		} else if (bossHealth <= 60 * GameConfig.bossMaxHealth[Stage.level] / 100
				&& bossHealth > 30 * GameConfig.bossMaxHealth[Stage.level] / 100) {
			g.setColor(0xffff00);
		} else {
			g.setColor(0xff0000);
		}
		g.fillRect(bossX - bossIdleImages[0][0].getWidth() / 2, slotYTable[Stage.level % 2][bossSlot / 5]
				- bossIdleImages[0][0].getHeight() - 3, bossIdleImages[0][0].getWidth() * bossHealth
				/ GameConfig.bossMaxHealth[Stage.level], 2);
	}

	/**
	 * Restarts the state clock and, with equal odds, either stands or walks one slot. From column
	 * 3 it walks left, from column 1 right, otherwise either way, so a boss that enters at column
	 * 1 or 3 stays within columns 1 to 3.
	 */
	private static void pickBossAction() {
		bossStateTime = System.currentTimeMillis();
		int dice = nextRandom(2);
		switch (dice) {
		case 0:
			bossState = 48;
			break;
		case 1:
			if (bossSlot % 5 == 3) {
				bossState = 49;
				--bossSlot;
			} else if (bossSlot % 5 == 1) {
				bossState = 50;
				++bossSlot;
			} else {
				if (nextRandom(2) == 0) {
					bossState = 50;
					++bossSlot;
				} else {
					bossState = 49;
					--bossSlot;
				}
			}
		}
	}

	/**
	 * Alternates two phases of bossAttackTimes ms each, a quiet one and then a firing one.
	 * bossPhaseTime marks the start of the current phase. Nothing happens while the boss is dying or
	 * its x is outside the screen, and the phase clock is not restarted then.
	 */
	private static void updateBossAttack() {
		if (bossState == 56) {
			return;
		}
		if (bossX > 0 && bossX < Stage.screenWidth) {
			if (bossFiring) {
				if (System.currentTimeMillis() - bossPhaseTime < GameConfig.bossAttackTimes[Stage.level]) {
					// Shot n (counting from 0) is due once elapsed * rate / (n + 1) exceeds the
					// phase length. With 2000 ms and rate 4, shots fire after 500, 1000 and 1500
					// ms; a fourth would need more than 2000 ms, when the phase has already ended.
					// At most one shot fires per frame.
					if ((System.currentTimeMillis() - bossPhaseTime) * GameConfig.bossShotRates[Stage.level] / (bossShotCount + 1) > GameConfig.bossAttackTimes[Stage.level]) {
						if (bossType == 1) {
							// The shot starts at half the sprite height above the boss's feet and
							// is passed Resources.targetX and the screen height.
							GunEffects.addShot(bossX, slotYTable[Stage.level % 2][bossSlot / 5]
									- bossIdleImages[0][0].getHeight() / 2, Resources.targetX, Stage.screenHeight);
						} else if (bossType == 0) {
							FlameEffects.addFlame(bossX, slotYTable[Stage.level % 2][bossSlot / 5]
									- bossIdleImages[0][0].getHeight() / 2, Resources.targetX, Stage.screenHeight);
						}
						++bossShotCount;
					}
				} else {
					// The firing phase has ended: clear the count and start the quiet phase.
					bossFiring = false;
					bossShotCount = 0;
					bossPhaseTime = System.currentTimeMillis();
				}
			} else {
				if (System.currentTimeMillis() - bossPhaseTime < GameConfig.bossAttackTimes[Stage.level]) {
					return;
				}
				bossFiring = true;
				bossPhaseTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Draws enemy i for this frame and moves it on when its state's timer runs out. Timed states
	 * draw their sprite and return early while the timer runs; when it expires, the last frame is
	 * still drawn and advanceEnemy picks the next state.
	 */
	private static void drawEnemy(Graphics g, int i) {
		// An enemy in a left edge column (0, 5, 10) is dropped unless it is spawning, dying or
		// walking left. On the right edge (4, 9, 14), it is dropped unless spawning, dying or
		// walking right.
		if ((slots[i] == 0 || slots[i] == 5 || slots[i] == 10) && states[i] != 57 && states[i] != 56 && states[i] != 49) {
			removeEnemy(i);
		} else if ((slots[i] == 4 || slots[i] == 9 || slots[i] == 14) && states[i] != 57 && states[i] != 56 && states[i] != 50) {
			removeEnemy(i);
		} else {
			int frame = 0;

			switch (states[i]) {
			case 48:
				if (System.currentTimeMillis() - stateTimes[i] < GameConfig.standTimes[Stage.level]) {
					g.drawImage(standImage, xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					if (xPositions[i] != slotXTable[Stage.level % 2][slots[i]]) {
						System.out.println("STATE_STANDING");
					}
					return;
				}
				g.drawImage(standImage, xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
				advanceEnemy(i);
				break;
			case 50:
				// draw walk right
				g.setClip(0, 0, Stage.screenWidth, Stage.screenHeight);

				int maxFrame = 2;
				// Same walk interpolation as the boss, but with two frames.
				int offset = (int) ((System.currentTimeMillis() - stateTimes[i]) * GameConfig.walkSpeeds[Stage.level] / 1000);
				System.out.println(slots[i]);
				if (offset < (slotXTable[Stage.level % 2][slots[i]] - slotXTable[Stage.level % 2][slots[i] - 1])) {
					frame = (int) ((System.currentTimeMillis() - stateTimes[i]) / 100) % maxFrame;
					// A right walk starts from the x of the previous slot, because slots[i]
					// already names the destination.
					xPositions[i] = slotXTable[Stage.level % 2][slots[i] - 1] + offset;
					g.drawImage(walkRightImages[frame], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					xPositions[i] = slotXTable[Stage.level % 2][slots[i]];
					g.drawImage(walkRightImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5],
							Graphics.HCENTER | Graphics.BOTTOM);
					advanceEnemy(i);
				}
				break;
			case 49:
				// draw walk left
				g.setClip(0, 0, Stage.screenWidth, Stage.screenHeight);
				maxFrame = 2;
				offset = (int) ((System.currentTimeMillis() - stateTimes[i]) * GameConfig.walkSpeeds[Stage.level] / 1000);
				System.out.println(slots[i]);
				if (offset < (slotXTable[Stage.level % 2][slots[i] + 1] - slotXTable[Stage.level % 2][slots[i]])) {
					frame = (int) ((System.currentTimeMillis() - stateTimes[i]) / 100) % maxFrame;
					xPositions[i] = slotXTable[Stage.level % 2][slots[i] + 1] - offset;
					g.drawImage(walkLeftImages[frame], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5],
							Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					xPositions[i] = slotXTable[Stage.level % 2][slots[i]];
					g.drawImage(walkLeftImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					advanceEnemy(i);
				}
				break;
			case 51:
				if (slots[i] == 0 || slots[i] == 4 || slots[i] == 5 || slots[i] == 9 || slots[i] == 10
						|| slots[i] == 14) {
					return;
				}
				// After shootTimes ms, one shot leaves from the enemy's mid-height, passed
				// Resources.targetX and screenHeight - 5, and the state advances.
				if (System.currentTimeMillis() - stateTimes[i] < GameConfig.shootTimes[Stage.level]) {
					g.drawImage(shootImage, xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					if (xPositions[i] != slotXTable[Stage.level % 2][slots[i]]) {
						System.out.println("STATE_SHOTING");
					}
					return;
				}
				g.drawImage(standImage, xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
				GunEffects.addShot(xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5] - standImage.getHeight()
						/ 2, Resources.targetX, Stage.screenHeight - 5);
				advanceEnemy(i);
				break;
			case 52:
				if (System.currentTimeMillis() - stateTimes[i] < GameConfig.sitTimes[Stage.level]) {
					g.drawImage(upImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					if (xPositions[i] != slotXTable[Stage.level % 2][slots[i]]) {
						System.out.println("STATE_SITING");
					}
					return;
				}
				g.drawImage(upImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
				advanceEnemy(i);
				break;
			case 53:
				if (System.currentTimeMillis() - stateTimes[i] < GameConfig.hideTimes[Stage.level]) {
					// 1 - elapsed * 2 / hideTimes shows frame 1 in the first half and frame 0 in
					// the second; with hideTimes 400, 150 ms gives 1 and 250 ms gives 0. Standing
					// up (54) plays the same frames in reverse.
					g.drawImage(upImages[1 - (int) ((System.currentTimeMillis() - stateTimes[i]) * 2 / GameConfig.hideTimes[Stage.level])],
							xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					if (xPositions[i] != slotXTable[Stage.level % 2][slots[i]]) {
						System.out.println("STATE_HIDING");
					}
					return;
				}
				g.drawImage(upImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
				advanceEnemy(i);
				break;
			case 54:
				if (System.currentTimeMillis() - stateTimes[i] < GameConfig.hideTimes[Stage.level]) {
					g.drawImage(upImages[(int) ((System.currentTimeMillis() - stateTimes[i]) * 2 / GameConfig.hideTimes[Stage.level])],
							xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					if (xPositions[i] != slotXTable[Stage.level % 2][slots[i]]) {
						System.out.println("STATE_STANDING_UP");
					}
					return;
				}
				g.drawImage(upImages[1], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
				advanceEnemy(i);
				break;
			case 55:
				if (slots[i] == 0 || slots[i] == 4 || slots[i] == 5 || slots[i] == 9 || slots[i] == 10
						|| slots[i] == 14) {
					return;
				}
				// Every sub-period draws the same single sitting-shot frame; the shot fires only
				// once shootSitTimes has passed.
				if (System.currentTimeMillis() - stateTimes[i] < GameConfig.shootSitTimes[Stage.level]) {
					if (System.currentTimeMillis() - stateTimes[i] < GameConfig.shootSitTimes[Stage.level] / 5) {
						g.drawImage(shootSitImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					} else if (System.currentTimeMillis() - stateTimes[i] < GameConfig.shootSitTimes[Stage.level] * 2 / 5) {
						g.drawImage(shootSitImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					} else if (System.currentTimeMillis() - stateTimes[i] < GameConfig.shootSitTimes[Stage.level] * 3 / 5) {
						g.drawImage(shootSitImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					} else if (System.currentTimeMillis() - stateTimes[i] < GameConfig.shootSitTimes[Stage.level] * 4 / 5) {
						g.drawImage(shootSitImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					} else if (System.currentTimeMillis() - stateTimes[i] < GameConfig.shootSitTimes[Stage.level]) {
						g.drawImage(shootSitImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					}
				} else {
					g.drawImage(shootSitImages[0], xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
					GunEffects.addShot(xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5] - standImage.getHeight()
							/ 2, Resources.targetX, Stage.screenHeight - 5);
					advanceEnemy(i);
				}
				if (xPositions[i] != slotXTable[Stage.level % 2][slots[i]]) {
					System.out.println("STATE_SHOTING_SITING");
				}
				break;
			case 58:
				// Grenade
				g.drawImage(standImage, xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
				// Only slots 1, 3, 6 and 8, the inner side columns of the top two rows, throw a
				// grenade; elsewhere this state only draws the stand sprite.
				if (slots[i] == 1 || slots[i] == 6) {
					GrenadeEffects.throwGrenade(xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5]);
					System.out.println("GRANADE!!!!!!!!!");
				} else if (slots[i] == 3 || slots[i] == 8) {
					GrenadeEffects.throwGrenade(xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5]);
					System.out.println("GRANADE!!!!!!!!!");
				}
				if (xPositions[i] != slotXTable[Stage.level % 2][slots[i]]) {
					System.out.println("STATE_DROPING_G");
				}
				// Changes to standing without resetting stateTimes, so the stand time counts from
				// when the grenade state was chosen.
				states[i] = 48;
				break;
			case 57:
				// A spawned enemy sits in an edge column. It takes that edge's x, moves its slot
				// one column inward and walks in, or vanishes if that slot is taken. A spawn state
				// found away from the edges also removes the enemy.
				if (slots[i] == 0 || slots[i] == 5 || slots[i] == 10) {
					if (!isSlotFree(slots[i] + 1)) {
						removeEnemy(i);
					} else {
						xPositions[i] = slotXTable[Stage.level % 2][slots[i]];
						slots[i] += 1;
						states[i] = 50;
						stateTimes[i] = System.currentTimeMillis();
					}
				} else if (slots[i] == 4 || slots[i] == 9 || slots[i] == 14) {
					if (!isSlotFree(slots[i] - 1)) {
						removeEnemy(i);
					} else {
						xPositions[i] = slotXTable[Stage.level % 2][slots[i]];
						slots[i] -= 1;
						states[i] = 49;
						stateTimes[i] = System.currentTimeMillis();
					}
				} else {
					removeEnemy(i);
				}
				break;
			case 56:
				// Death frames use the same elapsed * 3 / dieTimes split as the boss; the kill is
				// counted only when the animation ends.
				if (System.currentTimeMillis() - stateTimes[i] < GameConfig.dieTimes[Stage.level]) {
					g.drawImage(deadImages[(int) ((System.currentTimeMillis() - stateTimes[i]) * 3 / GameConfig.dieTimes[Stage.level])], xPositions[i],
							slotYTable[Stage.level % 2][slots[i] / 5], Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					removeEnemy(i);
					++killCount;
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Restarts the enemy's clock and rolls nextRandom to choose its next state from the one it
	 * just finished. A walker that reaches an edge column leaves the game, and any enemy found in
	 * an edge column that is neither spawning nor walking is removed.
	 */
	private static void advanceEnemy(int i) {
		stateTimes[i] = System.currentTimeMillis();
		if ((slots[i] == 0 || slots[i] == 4 || slots[i] == 5 || slots[i] == 9 || slots[i] == 10 || slots[i] == 14)
				&& states[i] != 57 && states[i] != 49 && states[i] != 50) {
			removeEnemy(i);
		} else {
			int dice = 0;
			switch (states[i]) {
			case 48:
				// Standing in the top row rolls 0 to 3, so a grenade (3) is possible; lower rows
				// roll 0 to 2 and never drop one from standing.
				if(slots[i] / 5 == 0) {
					dice = nextRandom(4);
				} else {
					dice = nextRandom(3);
				}
				
				switch (dice) {
				case 0:
					// A move prefers the right neighbour, then the left, and falls back to hiding
					// if both are taken. isSlotFree only checks occupancy, so a move from column 3
					// can target edge column 4, and the enemy then walks out.
					if (isSlotFree(slots[i] + 1)) {
						states[i] = 50;
						++slots[i];
						break;
					}
					if (isSlotFree(slots[i] - 1)) {
						states[i] = 49;
						--slots[i];
						break;
					}
					states[i] = 53;
					break;
				case 1:
					states[i] = 51;
					break;
				case 2:
					states[i] = 53;
					break;
				case 3:
					states[i] = 58;
					break;
				}
				break;
			case 49:
				// A left walk that ended in column 0 has left the stage.
				if (slots[i] == 0 || slots[i] == 5 || slots[i] == 10) {
					removeEnemy(i);
					break;
				}
				// Each of the five outcomes has probability 1/5; walking on prefers to continue
				// left.
				dice = nextRandom(5);
				switch (dice) {
				case 0:
					states[i] = 48;
					break;
				case 1:
					states[i] = 51;
					break;
				case 2:
					states[i] = 53;
					break;
				case 3:
					if (isSlotFree(slots[i] - 1)) {
						states[i] = 49;
						--slots[i];
						break;
					}
					if (isSlotFree(slots[i] + 1)) {
						states[i] = 50;
						++slots[i];
						break;
					}
					states[i] = 48;
					break;
				case 4:
					states[i] = 58;
					break;
				}
				break;
			case 50:
				if (slots[i] == 4 || slots[i] == 9 || slots[i] == 14) {
					removeEnemy(i);
					break;
				}
				// Right walkers roll four outcomes, none of which is a grenade.
				dice = nextRandom(4);
				switch (dice) {
				case 0:
					states[i] = 48;
					break;
				case 1:
					states[i] = 51;
					break;
				case 2:
					states[i] = 53;
					break;
				case 3:
					if (isSlotFree(slots[i] + 1)) {
						states[i] = 50;
						++slots[i];
						break;
					}
					if (isSlotFree(slots[i] - 1)) {
						states[i] = 49;
						--slots[i];
						break;
					}
					states[i] = 48;
					break;
				}
				break;
			case 51:
				dice = nextRandom(4);
				switch (dice) {
				case 0:
					states[i] = 48;
					break;
				case 1:
					if (isSlotFree(slots[i] + 1)) {
						states[i] = 50;
						++slots[i];
						break;
					}
					if (isSlotFree(slots[i] - 1)) {
						states[i] = 49;
						--slots[i];
						break;
					}
					states[i] = 48;
					break;
				case 2:
					states[i] = 53;
					break;
				case 3:
					states[i] = 58;
					break;
				}
				break;
			case 52:
				// Sitting and hiding lead only to standing up, shooting while sitting, or sitting
				// again, so a hidden enemy stays low until it stands up.
				dice = nextRandom(2);
				switch (dice) {
				case 0:
					states[i] = 54;
					break;
				case 1:
					states[i] = 55;
					break;
				}
				break;
			case 53:
				dice = nextRandom(2);
				switch (dice) {
				case 0:
					states[i] = 52;
					break;
				case 1:
					states[i] = 55;
					break;
				}
				break;
			case 54:
				dice = nextRandom(4);
				switch (dice) {
				case 0:
					states[i] = 48;
					break;
				case 1:
					if (isSlotFree(slots[i] + 1)) {
						states[i] = 50;
						++slots[i];
						break;
					}
					if (isSlotFree(slots[i] - 1)) {
						states[i] = 49;
						--slots[i];
						break;
					}
					states[i] = 48;
					break;
				case 2:
					states[i] = 53;
					break;
				case 3:
					states[i] = 58;
					break;
				}
				break;
			case 55:
				dice = nextRandom(2);
				switch (dice) {
				case 0:
					states[i] = 54;
					break;
				case 1:
					states[i] = 52;
					break;
				}
				break;
			case 58:
				dice = nextRandom(4);
				switch (dice) {
				case 0:
					states[i] = 48;
					break;
				case 1:
					if (isSlotFree(slots[i] + 1)) {
						states[i] = 50;
						++slots[i];
						break;
					}
					if (isSlotFree(slots[i] - 1)) {
						states[i] = 49;
						--slots[i];
						break;
					}
					states[i] = 48;
					break;
				case 2:
					states[i] = 53;
					break;
				case 3:
					states[i] = 51;
					break;
				}
			}
		}
	}

	/**
	 * Closes the gap at index i by shifting later entries down one place, keeping their order; i
	 * must be below enemyCount. For example, with 4 enemies, removing index 1 moves entries 2 and
	 * 3 to 1 and 2 and leaves a count of 3.
	 */
	private static void removeEnemy(int i) {
		System.out.println("num = " + enemyCount);
		System.out.println("dest " + i);
		if (i != enemyCount - 1) {
			for (int j = i; j < enemyCount - 1; ++j) {
				states[j] = states[j + 1];
				slots[j] = slots[j + 1];
				stateTimes[j] = stateTimes[j + 1];
				xPositions[j] = xPositions[j + 1];
			}
		}
		--enemyCount;
	}

	/**
	 * Adds at most one enemy per call, in the spawn state at an edge slot. It stops at the level's
	 * enemy cap and once live plus killed enemies reach the kill target, so no more enemies appear
	 * than the target needs.
	 */
	private static void spawnEnemy() {
		if (enemyCount >= GameConfig.maxEnemies[Stage.level]) {
			return;
		} else if (enemyCount + killCount >= GameConfig.killTargets[Stage.level]) {
			return;
		}
		int numPossibleSpawns = 0;
		int[] possibleSlots =new int[6];
		// 20 is filler; only the first numPossibleSpawns entries are read.
		for (int i = 0; i < 6; ++i) {
			possibleSlots[i] = 20;
		}
		// An edge slot qualifies only when it and its inner neighbour are both free, so the
		// newcomer can walk in at once. Candidates are listed left edge then right edge, top row
		// first.
		if (isSlotFree(0) && isSlotFree(1)) {
			possibleSlots[0] = 0;
			++numPossibleSpawns;
		}
		if (isSlotFree(3) && isSlotFree(4)) {
			possibleSlots[numPossibleSpawns] = 4;
			++numPossibleSpawns;
		}
		if (isSlotFree(5) && isSlotFree(6)){ 
			possibleSlots[numPossibleSpawns] = 5;
			++numPossibleSpawns;
		}
		if (isSlotFree(8) && isSlotFree(9)){
			possibleSlots[numPossibleSpawns] = 9;
			++numPossibleSpawns;
		}
		if (isSlotFree(10) && isSlotFree(11)){
			possibleSlots[numPossibleSpawns] = 10;
			++numPossibleSpawns;
		}
		if (isSlotFree(13) && isSlotFree(14)){
			possibleSlots[numPossibleSpawns] = 14;
			++numPossibleSpawns;
		}

		if (numPossibleSpawns == 0) {
			return;
		}
		int choice = nextRandom(numPossibleSpawns);
		++enemyCount;
		// The new enemy goes at the end of the arrays; they hold nine entries, so maxEnemies must
		// not exceed nine.
		slots[enemyCount - 1] = possibleSlots[choice];
		xPositions[enemyCount - 1] = slotXTable[Stage.level % 2][slots[enemyCount - 1]];
		states[enemyCount - 1] = 57;
		stateTimes[enemyCount - 1] = System.currentTimeMillis();
	}

	/**
	 * Puts every live enemy into the dying state with a fresh timer and adds a death effect at its
	 * feet; the kills are counted later, as each death animation ends in drawEnemy.
	 */
	public static void killAll() {
		for (int i = 0; i < enemyCount; ++i) {
			stateTimes[i] = System.currentTimeMillis();
			states[i] = 56;
			DeathEffects.add(xPositions[i], slotYTable[Stage.level % 2][slots[i] / 5]);
		}
	}

	/**
	 * Masks to 15 non-negative bits and takes the remainder, giving 0 to i - 1; i must be
	 * positive, since a zero divisor throws ArithmeticException.
	 */
	public static int nextRandom(int i) {
		return (random.nextInt() & 0x7fff) % i;
	}
	
	/**
	 * Linear scan over the live enemies; a walker counts against its destination slot.
	 */
	private static boolean isSlotFree(int slotNumber) {
		for (int i = 0; i < enemyCount; ++i) {
			if (slots[i] == slotNumber) {
				return false;
			}
		}
		return true;
	}
}
