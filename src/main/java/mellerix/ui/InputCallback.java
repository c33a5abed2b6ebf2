/*
 * Declares callbacks for an image loaded or removed at an index.
 */
package mellerix.ui;

public interface InputCallback
{
    void onImageLoaded(Object image, int index);

    void onImageRemoved(int index);

    int getImageIndex();
}
