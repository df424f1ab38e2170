import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: the three rows of enemies with their cover, the effects and the player's mark
 * in play, and the level-complete screen. State codes: 62 play, 63 level complete.
 */
public final class Stage extends Canvas implements Runnable {
	public static int level = 0;
	public static int screenWidth;
	public static int screenHeight;
	public static int state = 62;
	public static long levelStartTime;
	public static long levelTime;
	public static long totalTime;

	private Thread thread;

	public Stage() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		Resources.targetX = screenWidth / 2;
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		thread = null;
	}

	public void run() {
		Thread current = Thread.currentThread();
		while (thread == current) {
			repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(state == 63 ? 0 : 0xa0c8e8);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (state == 63) {
			g.setColor(0xffffff);
			g.drawString("Level complete", screenWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);
			g.drawString("Time: " + levelTime / 1000 + " s", screenWidth / 2, 70, Graphics.HCENTER | Graphics.TOP);
			g.drawString("Total: " + totalTime + " s", screenWidth / 2, 90, Graphics.HCENTER | Graphics.TOP);
			g.drawString("FIRE: next level", screenWidth / 2, 130, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		EnemyManager.paint(g);
		GunEffects.paint(g);
		FlameEffects.paint(g);
		GrenadeEffects.paint(g);
		DeathEffects.paint(g);
		g.setColor(0xff0000);
		g.fillTriangle(Resources.targetX, screenHeight - 8, Resources.targetX - 5, screenHeight - 1, Resources.targetX + 5, screenHeight - 1);
	}

	/** Row i's cover: a band from 14 pixels above the row's feet line down to the bottom, hiding the row's legs. */
	public static void drawLayer(Graphics g, int i) {
		int top = EnemyManager.slotYTable[level % 2][i] - 14;
		g.setColor(0x806040 + i * 0x101008);
		g.fillRect(0, top, screenWidth, screenHeight - top);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == KEY_STAR) {
			EnemyManager.killAll();
			return;
		}
		int action = getGameAction(keyCode);
		if (action == LEFT) {
			Resources.targetX = Math.max(0, Resources.targetX - 6);
		} else if (action == RIGHT) {
			Resources.targetX = Math.min(screenWidth - 1, Resources.targetX + 6);
		} else if (action == FIRE && state == 63) {
			state = 62;
			levelStartTime = System.currentTimeMillis();
		} else if (action == FIRE) {
			fire();
		}
	}

	/**
	 * In the enemy phase the nearest enemy under the mark dies: the highest row first, then the
	 * smallest distance. In the boss phase a boss under the mark loses a tenth of its health and dies
	 * at 0. Spawning (57) and dying (56) ones are not hit.
	 */
	private static void fire() {
		if (EnemyManager.killCount < GameConfig.killTargets[level]) {
			int hit = -1;
			for (int k = 0; k < EnemyManager.enemyCount; ++k) {
				int dx = Math.abs(EnemyManager.xPositions[k] - Resources.targetX);
				if (dx <= EnemyManager.standImage.getWidth() / 2 && EnemyManager.states[k] != 56 && EnemyManager.states[k] != 57
						&& (hit < 0 || EnemyManager.slots[k] / 5 > EnemyManager.slots[hit] / 5 || EnemyManager.slots[k] / 5 == EnemyManager.slots[hit] / 5
								&& dx < Math.abs(EnemyManager.xPositions[hit] - Resources.targetX))) {
					hit = k;
				}
			}
			if (hit >= 0) {
				EnemyManager.stateTimes[hit] = System.currentTimeMillis();
				EnemyManager.states[hit] = 56;
				DeathEffects.add(EnemyManager.xPositions[hit], EnemyManager.slotYTable[level % 2][EnemyManager.slots[hit] / 5]);
			}
		} else if (EnemyManager.bossState != 56 && EnemyManager.bossState != 57
				&& Math.abs(EnemyManager.bossX - Resources.targetX) <= EnemyManager.bossIdleImages[EnemyManager.bossType][0].getWidth() / 2) {
			EnemyManager.bossHealth -= GameConfig.bossMaxHealth[level] / 10;
			if (EnemyManager.bossHealth <= 0) {
				EnemyManager.bossState = 56;
				EnemyManager.bossStateTime = System.currentTimeMillis();
			}
		}
	}

	/** Clears what the ended level left: every effect's entries. */
	public static void finishLevel() {
		GunEffects.shotCount = 0;
		FlameEffects.flameCount = 0;
		GrenadeEffects.grenadeCount = 0;
		DeathEffects.count = 0;
	}

	/** Moves to the next level, back to level 0 after the last, starting with its enemy phase. */
	public static void prepareNextLevel() {
		level = (level + 1) % GameConfig.killTargets.length;
		EnemyManager.killCount = 0;
		EnemyManager.enemyCount = 0;
	}
}
