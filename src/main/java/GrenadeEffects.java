import javax.microedition.lcdui.Graphics;

/**
 * Grenades: each flies in an arc from where it was thrown down to the player's x at the bottom of
 * the screen in FLIGHT ms, bursts there for BURST ms, then is gone.
 */
public final class GrenadeEffects {
	public static final int FLIGHT = 800;
	public static final int BURST = 300;
	public static int grenadeCount = 0;
	public static int[] startX = new int[8];
	public static int[] startY = new int[8];
	public static int[] targetX = new int[8];
	public static long[] startTimes = new long[8];

	public static void throwGrenade(int x, int y) {
		if (grenadeCount < startX.length) {
			startX[grenadeCount] = x;
			startY[grenadeCount] = y;
			targetX[grenadeCount] = Resources.targetX;
			startTimes[grenadeCount] = System.currentTimeMillis();
			++grenadeCount;
		}
	}

	public static void paint(Graphics g) {
		int groundY = Stage.screenHeight - 5;
		for (int i = grenadeCount - 1; i >= 0; --i) {
			long t = System.currentTimeMillis() - startTimes[i];
			if (t >= FLIGHT + BURST) {
				--grenadeCount;
				startX[i] = startX[grenadeCount];
				startY[i] = startY[grenadeCount];
				targetX[i] = targetX[grenadeCount];
				startTimes[i] = startTimes[grenadeCount];
			} else if (t >= FLIGHT) {
				int r = 4 + (int) (12 * (t - FLIGHT) / BURST);
				g.setColor(0xff8000);
				g.fillArc(targetX[i] - r, groundY - r, 2 * r, 2 * r, 0, 360);
			} else {
				// A straight line from the throw to the ground, lifted by a parabola that peaks
				// 30 pixels up halfway.
				int x = startX[i] + (int) ((targetX[i] - startX[i]) * t / FLIGHT);
				int y = startY[i] + (int) ((groundY - startY[i]) * t / FLIGHT) - (int) (120 * t * (FLIGHT - t) / FLIGHT / FLIGHT);
				g.setColor(0x303030);
				g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
			}
		}
	}
}
