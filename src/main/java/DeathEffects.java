import javax.microedition.lcdui.Graphics;

/** A short burst where an enemy dies: a ring that widens for TIME ms above the given feet point, then is gone. */
public final class DeathEffects {
	public static final int TIME = 300;
	public static int count = 0;
	public static int[] x = new int[16];
	public static int[] y = new int[16];
	public static long[] startTimes = new long[16];

	public static void add(int feetX, int feetY) {
		if (count < x.length) {
			x[count] = feetX;
			y[count] = feetY - 15;
			startTimes[count] = System.currentTimeMillis();
			++count;
		}
	}

	public static void paint(Graphics g) {
		g.setColor(0xff2020);
		for (int i = count - 1; i >= 0; --i) {
			long t = System.currentTimeMillis() - startTimes[i];
			if (t >= TIME) {
				--count;
				x[i] = x[count];
				y[i] = y[count];
				startTimes[i] = startTimes[count];
			} else {
				int r = 4 + (int) (12 * t / TIME);
				g.drawArc(x[i] - r, y[i] - r, 2 * r, 2 * r, 0, 360);
			}
		}
	}
}
