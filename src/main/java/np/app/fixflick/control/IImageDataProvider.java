/*
 * Lets observers register and unregister to receive images and confirm calls from a provider.
 */
package np.app.fixflick.control;

import javafx.scene.image.Image;

public interface IImageDataProvider {
	public interface ImageObserver {
	   void setImage(Image image);
	   void confirm();
	}

	void addImageDataObserver(ImageObserver observer);
	void removeImageDataObserver(ImageObserver observer);
}
