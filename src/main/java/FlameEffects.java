/*
 * Keeps up to 16 flames in parallel arrays that addFlame fills and paint, called once per frame,
 * draws and expires. A flame added while all 16 are in use is dropped. Paint walks from the last
 * entry down and removes a flame whose age reaches FLIGHT by moving the last entry into its place,
 * so the moved entry has already been drawn this frame.
 */
import javax.microedition.lcdui.Graphics;

/** The flamer boss's flames: a ball of fire that grows as it flies to its target in FLIGHT ms, then is gone. */
public final class FlameEffects {
	public static final int FLIGHT = 600;
	public static int flameCount = 0;
	public static int[] startX = new int[16];
	public static int[] startY = new int[16];
	public static int[] targetX = new int[16];
	public static int[] targetY = new int[16];
	public static long[] startTimes = new long[16];

	public static void addFlame(int x, int y, int tx, int ty) {
		if (flameCount < startX.length) {
			startX[flameCount] = x;
			startY[flameCount] = y;
			targetX[flameCount] = tx;
			targetY[flameCount] = ty;
			startTimes[flameCount] = System.currentTimeMillis();
			++flameCount;
		}
	}

	public static void paint(Graphics g) {
		for (int i = flameCount - 1; i >= 0; --i) {
			long t = System.currentTimeMillis() - startTimes[i];
			if (t >= FLIGHT) {
				--flameCount;
				startX[i] = startX[flameCount];
				startY[i] = startY[flameCount];
				targetX[i] = targetX[flameCount];
				targetY[i] = targetY[flameCount];
				startTimes[i] = startTimes[flameCount];
			} else {
				// At t = 300 of 600 the radius is 3 + 5 * 300 / 600 = 5 and the centre is halfway
				// to the target; the yellow core drawn below it has half that width.
				int r = 3 + (int) (5 * t / FLIGHT);
				int x = startX[i] + (int) ((targetX[i] - startX[i]) * t / FLIGHT);
				int y = startY[i] + (int) ((targetY[i] - startY[i]) * t / FLIGHT);
				g.setColor(0xff6000);
				g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
				g.setColor(0xffd000);
				g.fillArc(x - r / 2, y - r / 2, r, r, 0, 360);
			}
		}
	}
}
