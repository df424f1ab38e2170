import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The phone-side start: loads the art, shows the game screen and runs its loop. */
public final class GameMIDlet extends MIDlet {
	public static Stage stage;

	protected void startApp() {
		if (stage == null) {
			EnemyManager.loadImages();
			stage = new Stage();
			// Level 0 begins at once.
			Stage.levelStartTime = System.currentTimeMillis();
		}
		Display.getDisplay(this).setCurrent(stage);
		stage.start();
	}

	protected void pauseApp() {
		stage.stop();
	}

	protected void destroyApp(boolean unconditional) {
		stage.stop();
	}
}
