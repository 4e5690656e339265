/**
 * Supplies the shared start-up with a GameScreen built from 640, 640 and "Tangram".
 */
public class WMidletTangram extends WMidlet {

	public void startWGame() {
		game = new GameScreen(this, 640, 640, "Tangram");
	}
}
