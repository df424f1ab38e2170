/*
 * The tests share one running game and one offscreen Graphics, both made once in startGame. Reset
 * puts the level, state, counts, boss state, effects and mark back before each test. Tests place
 * enemies with enemy(), press keys through keyPressed, and advance the game by calling
 * EnemyManager.paint, which changes states, spawns, shoots and counts kills. They then check the
 * static arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts GameMIDlet in MicroEmulator's headless phone, stops its loop and then drives frames by
 * hand on an offscreen Graphics, moving state times back instead of waiting.
 */
public class GameTest {
	static Graphics g;

	@BeforeClass
	public static void startGame() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		// With the loop stopped, no repaint can advance the game between a test's own paint calls
		// and its asserts.
		GameMIDlet.stage.stop();
		Thread.sleep(200); // lets the loop's last sleep end
		g = Image.createImage(Stage.screenWidth, Stage.screenHeight).getGraphics();
	}

	@Before
	public void reset() {
		Stage.level = 0;
		Stage.state = 62;
		Stage.finishLevel();
		EnemyManager.enemyCount = 0;
		EnemyManager.killCount = 0;
		EnemyManager.bossState = 0;
		Resources.targetX = Stage.screenWidth / 2;
	}

	/**
	 * Appends an enemy at its slot's x for the current level's table; fire takes its row as slot /
	 * 5, so slots 0 to 4 are row 0 and 10 to 14 are row 2.
	 */
	static void enemy(int slot, int state, long stateTime) {
		int k = EnemyManager.enemyCount++;
		EnemyManager.slots[k] = slot;
		EnemyManager.xPositions[k] = EnemyManager.slotXTable[Stage.level % 2][slot];
		EnemyManager.states[k] = (short) state;
		EnemyManager.stateTimes[k] = stateTime;
	}

	/**
	 * Sends the key code the phone maps to the action, so keyPressed resolves it through
	 * getGameAction as it would a real key.
	 */
	static void press(int gameAction) {
		GameMIDlet.stage.keyPressed(GameMIDlet.stage.getKeyCode(gameAction));
	}

	@Test
	public void gameStartsAndEnemiesComeInAtTheEdges() {
		assertTrue(GameMIDlet.stage.isShown());
		assertTrue(Stage.levelStartTime > 0);
		EnemyManager.paint(g);
		assertEquals(1, EnemyManager.enemyCount);
		// Spawned at an edge slot and, in the same frame, walking one column inward from the edge's x.
		int slot = EnemyManager.slots[0];
		boolean right = EnemyManager.states[0] == 50;
		assertTrue(right || EnemyManager.states[0] == 49);
		int edge = right ? slot - 1 : slot + 1;
		assertEquals(right ? 0 : 4, edge % 5);
		assertEquals(EnemyManager.slotXTable[0][edge], EnemyManager.xPositions[0]);
		// Setting the state time 2 s back stands for a walk long enough to reach the slot's own x.
		EnemyManager.stateTimes[0] -= 2000;
		EnemyManager.paint(g);
		assertEquals(EnemyManager.slotXTable[0][slot], EnemyManager.xPositions[0]);
	}

	@Test
	public void shootingEnemySendsShotToThePlayer() {
		Resources.targetX = 30;
		// A state time shootTimes[0] + 1 ms old makes the shooting state end in this paint, which
		// fires one shot at the mark.
		enemy(7, 51, System.currentTimeMillis() - GameConfig.shootTimes[0] - 1);
		EnemyManager.paint(g);
		assertEquals(1, GunEffects.shotCount);
		assertEquals(30, GunEffects.targetX[0]);
		assertEquals(Stage.screenHeight - 5, GunEffects.targetY[0]);
		// The shot's age now equals FLIGHT, which GunEffects.paint treats as arrived and removes.
		GunEffects.startTimes[0] -= GunEffects.FLIGHT;
		GunEffects.paint(g);
		assertEquals(0, GunEffects.shotCount);
	}

	@Test
	public void rowZeroEnemyThrowsAGrenadeAtThePlayerAndRowTwoDoesNot() {
		long now = System.currentTimeMillis();
		// Slot 3 is in row 0 and slot 13 in row 2; both leave state 58 for 48, but only the row 0
		// enemy throws.
		enemy(3, 58, now);
		enemy(13, 58, now);
		EnemyManager.paint(g);
		assertEquals(1, GrenadeEffects.grenadeCount);
		assertEquals(EnemyManager.slotXTable[0][3], GrenadeEffects.startX[0]);
		assertEquals(Resources.targetX, GrenadeEffects.targetX[0]);
		assertEquals(48, EnemyManager.states[0]);
		assertEquals(48, EnemyManager.states[1]);
	}

	@Test
	public void failedImageStillLeavesSlotTables() throws Exception {
		// Hiding one image file makes loadImages fail partway. The asserts expect the image before
		// it loaded, later images null, and both slot tables, nulled first, built anyway.
		File image = new File(GameMIDlet.class.getResource("/nemec_dead2.png").toURI());
		File hidden = new File(image.getPath() + ".hidden");
		assertTrue(image.renameTo(hidden));
		EnemyManager.slotXTable = null;
		EnemyManager.slotYTable = null;
		try {
			EnemyManager.loadImages();
		} finally {
			hidden.renameTo(image);
		}
		assertNotNull(EnemyManager.deadImages[0]);
		assertNull(EnemyManager.deadImages[1]);
		assertNull(EnemyManager.bossWalkImages[1][2]);
		assertEquals(150, EnemyManager.slotXTable[1][14]);
		assertEquals(125, EnemyManager.slotYTable[1][2]);
		// Reloads with the file back so later tests have every image.
		EnemyManager.loadImages();
	}

	@Test
	public void fireKillsTheNearestEnemyUnderTheMarkOnly() {
		long now = System.currentTimeMillis();
		enemy(2, 48, now); // x 62, row 0
		enemy(7, 48, now); // x 63, row 1
		enemy(8, 48, now); // x 109, row 1
		enemy(12, 57, now); // x 54, row 2, still spawning
		// At x 150 no enemy lies within half the stand image's width, so this FIRE kills none.
		Resources.targetX = 150;
		press(Canvas.FIRE);
		for (int k = 0; k < 4; ++k) {
			assertTrue(EnemyManager.states[k] != 56);
		}
		press(Canvas.LEFT);
		assertEquals(144, Resources.targetX);
		// At 58, enemy 0 is 4 off in row 0, enemy 1 is 5 off in row 1, and enemy 3 is 4 off but
		// spawning. Fire ranks the higher row first, so enemy 1 dies.
		Resources.targetX = 58;
		press(Canvas.FIRE);
		assertEquals(48, EnemyManager.states[0]);
		assertEquals(56, EnemyManager.states[1]);
		assertEquals(48, EnemyManager.states[2]);
		assertEquals(57, EnemyManager.states[3]);
		assertEquals(1, DeathEffects.count);
		// A kill counts only once the dying state's dieTimes has passed, on the next paint.
		EnemyManager.stateTimes[1] -= GameConfig.dieTimes[0];
		EnemyManager.paint(g);
		assertEquals(1, EnemyManager.killCount);
	}

	@Test
	public void killAllKillsEveryEnemyAndTheyCountWhenTheyHaveFallen() {
		long now = System.currentTimeMillis();
		enemy(2, 48, now);
		enemy(6, 53, now);
		enemy(13, 51, now);
		// KEY_STAR is checked before any game action, so the raw key code is sent.
		GameMIDlet.stage.keyPressed(Canvas.KEY_STAR);
		for (int k = 0; k < 3; ++k) {
			assertEquals(56, EnemyManager.states[k]);
		}
		assertEquals(3, DeathEffects.count);
		EnemyManager.paint(g);
		assertEquals(0, EnemyManager.killCount);
		for (int k = 0; k < EnemyManager.enemyCount; ++k) {
			EnemyManager.stateTimes[k] -= GameConfig.dieTimes[0];
		}
		EnemyManager.paint(g);
		assertEquals(3, EnemyManager.killCount);
	}

	@Test
	public void meetingTheKillTargetBringsTheBoss() {
		EnemyManager.killCount = GameConfig.killTargets[0] - 1;
		// This dying enemy's time is up, so paint counts the kill that meets the target and sets
		// the boss to 57.
		enemy(2, 56, System.currentTimeMillis() - GameConfig.dieTimes[0]);
		EnemyManager.paint(g);
		assertEquals(57, EnemyManager.bossState);
		// The next paint places the boss at slot 1 with state 50 or at slot 3 with 49, with full
		// health.
		EnemyManager.paint(g);
		assertTrue(EnemyManager.bossSlot == 1 || EnemyManager.bossSlot == 3);
		assertEquals(EnemyManager.bossSlot == 1 ? 50 : 49, EnemyManager.bossState);
		assertEquals(GameConfig.bossMaxHealth[0], EnemyManager.bossHealth);
	}

	@Test
	public void hitsKillTheBossAndItsDeathCompletesTheLevel() {
		EnemyManager.killCount = GameConfig.killTargets[0];
		EnemyManager.bossState = 48;
		EnemyManager.bossStateTime = System.currentTimeMillis();
		EnemyManager.bossSlot = 2;
		EnemyManager.bossType = 1;
		EnemyManager.bossX = EnemyManager.slotXTable[0][2];
		EnemyManager.bossHealth = GameConfig.bossMaxHealth[0];
		// 20 pixels off misses this boss; 10 off hits it.
		Resources.targetX = EnemyManager.bossX + 20;
		press(Canvas.FIRE);
		assertEquals(GameConfig.bossMaxHealth[0], EnemyManager.bossHealth);
		Resources.targetX = EnemyManager.bossX + 10;
		// Nine hits of 100 / 10 take health from 100 to 10; the tenth, below, reaches 0 and sets
		// 56.
		for (int i = 1; i < 10; ++i) {
			press(Canvas.FIRE);
		}
		assertEquals(GameConfig.bossMaxHealth[0] / 10, EnemyManager.bossHealth);
		assertEquals(48, EnemyManager.bossState);
		press(Canvas.FIRE);
		assertEquals(56, EnemyManager.bossState);
		GunEffects.addShot(0, 0, 10, 10);
		long total = Stage.totalTime;
		// A start 61 s ago adds 61 to totalTime when the boss's elapsed death ends the level,
		// which also clears the shot added above.
		Stage.levelStartTime = System.currentTimeMillis() - 61000;
		EnemyManager.bossStateTime -= GameConfig.dieTimes[0];
		EnemyManager.paint(g);
		assertEquals(63, Stage.state);
		assertEquals(total + 61, Stage.totalTime);
		assertEquals(1, Stage.level);
		assertEquals(0, EnemyManager.killCount);
		assertEquals(0, GunEffects.shotCount);
	}

	@Test
	public void fireOnTheLevelCompleteScreenResumesPlay() {
		Stage.state = 63;
		// A zero start time shows that FIRE set a new one.
		Stage.levelStartTime = 0;
		press(Canvas.FIRE);
		assertEquals(62, Stage.state);
		assertTrue(Stage.levelStartTime > 0);
	}
}
