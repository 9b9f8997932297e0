package mivoro.onsight.utils;

/**
 * Process-wide singleton holding at most one listener.
 */
public class ImageExistsWatcher {
    public boolean isUpdatedOrNewImage = false;
    private static ImageExistsWatcher instance;
    private ImageExistsListener listener = null;

    public static synchronized ImageExistsWatcher getInstance() {
        if (instance == null) {
            instance = new ImageExistsWatcher();
        }

        return instance;
    }

    // Note that this interface is how subscribers of
    // the class will receive notification, so if notification
    // is to be tied to the Ui, these methods must be called
    // on the UI thread
    public interface ImageExistsListener {
        public void onNonExistingImageFound();
    }

    // Setter method for the updated value
    public void setIsUpdatedOrNewImage(boolean isUpdatedOrNewImage) {
        // The listener runs on the thread that calls this setter, whether the value is true or
        // false.
        this.isUpdatedOrNewImage = isUpdatedOrNewImage;

        // Call in the interface back
        if (listener != null) {
            listener.onNonExistingImageFound();
        }
    }

    // Method to attach a subscriber
    public void setImageExistsListener(ImageExistsListener listener) {
        // A new listener replaces the previous one; null detaches it.
        this.listener = listener;
    }
}
