/**
 * Per-level settings, one entry per level (three levels). Times are in ms, walkSpeeds in pixels
 * per second. maxEnemies must not exceed 9, the size of EnemyManager's per-enemy arrays.
 */
public final class GameConfig {
	public static int[] killTargets = { 10, 15, 20 };
	public static int[] maxEnemies = { 4, 6, 9 };
	public static int[] standTimes = { 1000, 800, 600 };
	public static int[] shootTimes = { 500, 400, 300 };
	public static int[] sitTimes = { 800, 700, 600 };
	public static int[] hideTimes = { 600, 500, 400 };
	public static int[] shootSitTimes = { 1000, 800, 600 };
	public static int[] dieTimes = { 900, 900, 900 };
	public static int[] walkSpeeds = { 40, 50, 60 };
	public static int[] bossMaxHealth = { 100, 150, 200 };
	public static int[] bossAttackTimes = { 2000, 1800, 1500 };
	public static int[] bossShotRates = { 4, 5, 6 };
}
