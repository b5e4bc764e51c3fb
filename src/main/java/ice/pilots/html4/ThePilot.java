package ice.pilots.html4;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

class ThePilot
{
	ObjectPool objectPool = new ObjectPool();

	/**
	 * Starts loading img. True when it is already complete, and then observer is not called.
	 * Otherwise observer is registered before loading starts, so it hears of the completion.
	 */
	static boolean prepareImage(Image img, ImageObserver observer) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		if ((toolkit.checkImage(img, -1, -1, observer) & ImageObserver.ALLBITS) != 0) {
			return true;
		}
		toolkit.prepareImage(img, -1, -1, observer);
		return false;
	}
}
