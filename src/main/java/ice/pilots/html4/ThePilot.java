package ice.pilots.html4;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

class ThePilot
{
	ObjectPool objectPool = new ObjectPool();

	/** Starts loading img; true when it is already complete. */
	static boolean prepareImage(Image img, ImageObserver observer) {
		return Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, observer);
	}
}
