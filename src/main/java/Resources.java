/** The player's position: the x at the bottom of the screen where enemy shots, flames and grenades aim. */
public final class Resources {
	// Set to the middle of the screen when the Stage is made.
	public static int targetX;
}
