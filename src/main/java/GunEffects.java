import javax.microedition.lcdui.Graphics;

/** Shots in flight: each flies straight from where it was fired to its target in FLIGHT ms, then is gone. */
public final class GunEffects {
	public static final int FLIGHT = 250;
	public static int shotCount = 0;
	public static int[] startX = new int[16];
	public static int[] startY = new int[16];
	public static int[] targetX = new int[16];
	public static int[] targetY = new int[16];
	public static long[] startTimes = new long[16];

	public static void addShot(int x, int y, int tx, int ty) {
		if (shotCount < startX.length) {
			startX[shotCount] = x;
			startY[shotCount] = y;
			targetX[shotCount] = tx;
			targetY[shotCount] = ty;
			startTimes[shotCount] = System.currentTimeMillis();
			++shotCount;
		}
	}

	public static void paint(Graphics g) {
		g.setColor(0xffff00);
		for (int i = shotCount - 1; i >= 0; --i) {
			long t = System.currentTimeMillis() - startTimes[i];
			if (t >= FLIGHT) {
				// The last entry, already drawn, takes the place of the one that arrived.
				--shotCount;
				startX[i] = startX[shotCount];
				startY[i] = startY[shotCount];
				targetX[i] = targetX[shotCount];
				targetY[i] = targetY[shotCount];
				startTimes[i] = startTimes[shotCount];
			} else {
				g.fillRect(startX[i] + (int) ((targetX[i] - startX[i]) * t / FLIGHT) - 1,
						startY[i] + (int) ((targetY[i] - startY[i]) * t / FLIGHT) - 1, 3, 3);
			}
		}
	}
}
