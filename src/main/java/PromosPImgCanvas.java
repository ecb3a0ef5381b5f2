import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

/**
 * A canvas made from an image URL; image holds the image, loaded before the constructor returns.
 */
public class PromosPImgCanvas extends Canvas {

	public Image image;

	public PromosPImgCanvas(URL url, int mode, PromosProtApplet applet) {
		image = Toolkit.getDefaultToolkit().getImage(url);
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(image, 0);
		try {
			mt.waitForID(0);
		} catch (InterruptedException e) {
		}
	}
}
