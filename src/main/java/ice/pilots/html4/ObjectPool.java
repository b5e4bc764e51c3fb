package ice.pilots.html4;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images, and keeps the pretiled background images by key.
 */
class ObjectPool
{
	// Written from image loading threads
	private Map tiledImages = Collections.synchronizedMap(new HashMap());

	/** The image at url, or null for a url that cannot be used. */
	Image loadImage(String url) {
		try {
			return Toolkit.getDefaultToolkit().createImage(new URL(url));
		} catch (MalformedURLException e) {
			return null;
		}
	}

	Image getTiledImage(String key) {
		return (Image)tiledImages.get(key);
	}

	void addTiledImageToCache(String key, Image image) {
		tiledImages.put(key, image);
	}
}
