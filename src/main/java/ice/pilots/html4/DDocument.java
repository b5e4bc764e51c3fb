package ice.pilots.html4;

import java.net.MalformedURLException;
import java.net.URL;

class DDocument
{
	private ThePilot pilot;
	private URL url;

	DDocument(ThePilot pilot, URL url) {
		this.pilot = pilot;
		this.url = url;
	}

	ThePilot getPilot() {
		return pilot;
	}

	/** url resolved against the document's own URL; url itself when it cannot be. */
	String resolveUrl(String url) {
		try {
			return new URL(this.url, url).toString();
		} catch (MalformedURLException e) {
			return url;
		}
	}
}
