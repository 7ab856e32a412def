/*
 * Loads widget icons on one background thread and puts each icon, scaled, onto its button. Callers
 * add a button, widget info and gallery flag with enqueue, then call start. run drains the shared
 * Vector three elements at a time. A gallery item with no real icon is read from the gallery
 * folder when cached there; otherwise it is fetched over HTTP and the bytes are cached. Other
 * items reuse the icon already on the widget info, and any error falls back to the default image.
 * When the queue is empty the thread clears its fields and the static instance, so the next
 * getInstance builds a fresh loader.
 */
package WNW4;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import unnamed.FileHelper;
import unnamed.GameScreen;
import unnamed.HttpConnector;
import unnamed.ContactButton;
import unnamed.ImageUtil;
import unnamed.WidgetInfo;

/**
 * Asynchronous icon loader used to display icons on the widget list.
 * automatically resizes icons to fit into button.
 *
 */
public final class AsyncWidgetIconLoader extends Thread {

	/**
	 * Fallback icon supplied through setDefaultImage. It is used whenever loading fails. For
	 * gallery items it also counts as a missing icon, so a widget still showing it is fetched
	 * again.
	 */
	private static Image defaultImage = null;

	/** Only one instance at a time is allowed. */
	private static AsyncWidgetIconLoader instance = null;
	/** List containing all widgets to be loaded. */
	private Vector queue;

	/** Image loaded into button. */
	private javax.microedition.lcdui.Image thumbnail;
	/** Button to set image and size of. */
	private ContactButton currentButton;
	/** Widget info used to download image. */
	private WidgetInfo currentWidgetInfo;

	/** Flag tells if this is from the gallery. */
	private Boolean galleryItem;

	/**
	 * Lazily creates the shared loader. run nulls instance when it finishes, so a call after a
	 * finished run returns a new, unstarted thread instead of the ended one.
	 */
	public static synchronized AsyncWidgetIconLoader getInstance() {
		if (AsyncWidgetIconLoader.instance == null)
			AsyncWidgetIconLoader.instance = new AsyncWidgetIconLoader();

		return AsyncWidgetIconLoader.instance;
	}

	public static void setDefaultImage(final Image aImg) {
		AsyncWidgetIconLoader.defaultImage = aImg;
	}

	protected AsyncWidgetIconLoader() {
		super();
		this.queue = new Vector();
		this.thumbnail = null;
		this.currentButton = null;
		this.currentWidgetInfo = null;
		this.galleryItem = null;
	}

	/**
	 * Enqueue image to load.
	 *
	 * @param widgetInfo
	 *            Widget info
	 * @param imgButton
	 *            Icon button
	 * @param galItem
	 *            Gallery item boolean
	 * @return Returns the AsyncWidgetIconLoader
	 */
	public final AsyncWidgetIconLoader enqueue(
			final WidgetInfo widgetInfo,
			final ContactButton imgButton,
			final Boolean galItem) {
		// Each request adds exactly three elements in this order. run removes and casts them in
		// the same order, so the two methods must stay in step.
		this.queue.addElement(imgButton);
		this.queue.addElement(widgetInfo);
		this.queue.addElement(galItem);

		return this;
	}

	/** Start image loading. */
	public final synchronized void start() {
		// Starts the thread only when the shared instance is not already running. Items enqueued
		// while it runs are still handled, because the loop rechecks the queue size on every pass.
		if (!AsyncWidgetIconLoader.instance.isAlive())
			super.start();
	}

	@Override
	public final void run() {
		while (this.queue.size() != 0) {
			try {
				this.currentButton = (ContactButton) this.queue.firstElement();
				this.queue.removeElementAt(0);
				this.currentWidgetInfo = (WidgetInfo) this.queue.firstElement();
				this.queue.removeElementAt(0);
				this.galleryItem = (Boolean) this.queue.firstElement();
				this.queue.removeElementAt(0);
				GameScreen.logStream.println("AsyncWidgetIconLoader: imgButton - "
						+ this.currentButton.toString());
				GameScreen.logStream.println("AsyncWidgetIconLoader: widgetInfo - "
						+ this.currentWidgetInfo.toString());
				GameScreen.logStream.println("AsyncWidgetIconLoader: galItem - "
						+ this.galleryItem.toString());

				// Only gallery items whose icon is null or still the default image are loaded
				// here. The cache file is gallery/<widgetDefinitionId>/ followed by the part of
				// iconUrl after its last slash, so an iconUrl of a/b/icon.png maps to
				// gallery/<id>/icon.png.
				if ((this.galleryItem)
						&& (this.currentWidgetInfo.iconImage == null
								|| (this.currentWidgetInfo.iconImage == AsyncWidgetIconLoader.defaultImage))) {

					if (FileHelper.getInstance().fileExists(
							"gallery/" + this.currentWidgetInfo.widgetDefinitionId + "/"
									+ this.currentWidgetInfo.iconUrl
									.substring(this.currentWidgetInfo.iconUrl.lastIndexOf('/') + 1))) {
						// A cache hit loads the image from the file system, and the result goes to
						// both thumbnail and the widget info.
						this.thumbnail = this.currentWidgetInfo.iconImage = FileHelper
								.getInstance().loadImage(
										"gallery/" + this.currentWidgetInfo.widgetDefinitionId + "/"
												+ this.currentWidgetInfo.iconUrl.substring(this.currentWidgetInfo.iconUrl.lastIndexOf('/') + 1));
					} else {

						final WidgetInfo widgetInfo = this.currentWidgetInfo;
						final boolean galItem = this.galleryItem;

						HttpConnection con = null;
						DataInputStream in = null;
						Object[] connParams = null;

						// An empty iconUrl, or one equal to "icon", skips the download and leaves
						// iconImage as it was.
						if ((widgetInfo.iconUrl.length() > 0)
								&& (widgetInfo.iconUrl.compareTo("icon") != 0)) {
							if (!widgetInfo.iconUrl.startsWith("http://"))
								con = WnwApp
										.getInstance2()
										.getWNWConnection(
												((WnwSettings.getInstance().galleryServer + widgetInfo.iconUrl)));
							else
								con = WnwApp
										.getInstance2().getWNWConnection(
												(widgetInfo.iconUrl));
							// When a cached copy exists, its modification time is sent as
							// If-Modified-Since so the server can answer 304 instead of resending
							// the icon.
							if (FileHelper.getInstance().fileExists(
									"gallery/" + widgetInfo.widgetDefinitionId + "/"
											+ widgetInfo.iconUrl
											.substring(widgetInfo.iconUrl
													.lastIndexOf('/') + 1)))
								con.setRequestProperty(
										"If-Modified-Since",
										HttpConnector
												.formatHttpDate(FileHelper
														.getInstance()
														.getLastModified(
																"gallery/"
																		+ widgetInfo.widgetDefinitionId
																		+ "/"
																		+ widgetInfo.iconUrl
																		.substring(widgetInfo.iconUrl
																				.lastIndexOf('/') + 1))));
							// openConnection returns an array with the connection at index 0 and
							// its data stream at index 1, and both locals are replaced with those.
							connParams = WnwApp.getInstance2().openConnection(
									con, "GET", "");
							con = (HttpConnection) connParams[0];
							in = (DataInputStream) connParams[1];
							final int responseCode = con.getResponseCode();
							if (responseCode == HttpConnection.HTTP_OK) {
								// Reads exactly Content-Length bytes. If the server sends no
								// length, getLength returns -1, the array allocation throws, and
								// the generic catch below substitutes the default image.
								final byte[] iconBytes = new byte[(int) con.getLength()];
								in.readFully(iconBytes);
								widgetInfo.iconImage = Image
										.createImage(iconBytes, 0, iconBytes.length);
								// The downloaded bytes are written to the gallery cache by a
								// separate AsyncFileSaver thread, while the decoded image is used
								// straight away.
								if (galItem)
									new AsyncFileSaver("gallery/"
											+ widgetInfo.widgetDefinitionId + "/"
											+ widgetInfo.iconUrl
											.substring(widgetInfo.iconUrl
													.lastIndexOf('/') + 1), iconBytes)
											.start();
								// After a download iconUrl is reduced to its file name, so
								// a/b/icon.png becomes icon.png.
								widgetInfo.iconUrl = widgetInfo.iconUrl
										.substring(widgetInfo.iconUrl
												.lastIndexOf('/') + 1);

							} else if (responseCode == HttpConnection.HTTP_NOT_MODIFIED) {
								// A 304 reply also reduces iconUrl to its file name and leaves
								// iconImage untouched. Any other status empties iconUrl, so the
								// length check above skips downloading on later passes.
								widgetInfo.iconUrl = widgetInfo.iconUrl
										.substring(widgetInfo.iconUrl
												.lastIndexOf('/') + 1);
							} else
								widgetInfo.iconUrl = "";

							in.close();
							con.close();
						}

						// thumbnail may be null here if nothing was downloaded, and it is passed
						// to resizeImage as it is.
						this.thumbnail = widgetInfo.iconImage;

					} // set image
				} else
					this.thumbnail = this.currentWidgetInfo.iconImage;
				// Target side length is the button's image size minus 6, or the height of the
				// image the button already shows. For example, an image size of 40 and no current
				// image gives 34.
				int maxSize = this.currentButton.getImageSize() - 6;
				if ((this.currentButton != null)
						&& (this.currentButton.getImage() != null))
					maxSize = this.currentButton.getImage().getHeight();
				this.thumbnail = ImageUtil.resizeImage(this.thumbnail,
						maxSize, maxSize, 1);
			} catch (final OutOfMemoryError e) {
				// On out-of-memory the default image is scaled to the same target size instead.
				GameScreen.logStream
						.println("AsyncWidgetIconLoader: init - General Exception Cant Create Thumbnail");
				this.thumbnail = AsyncWidgetIconLoader.defaultImage;
				int maxSize = this.currentButton.getImageSize() - 6;
				if (this.currentButton.getImage() != null)
					maxSize = this.currentButton.getImage().getHeight();
				this.thumbnail = ImageUtil.resizeImage(this.thumbnail,
						maxSize, maxSize, 0);
			} catch (final Exception e) {
				// Any other failure, including a bad HTTP body or a short read, also substitutes
				// the scaled default image.
				GameScreen.logStream
						.println("AsyncWidgetIconLoader: init - General Exception Cant Create Thumbnail");
				this.thumbnail = AsyncWidgetIconLoader.defaultImage;
				int maxSize = this.currentButton.getImageSize() - 6;
				if (this.currentButton.getImage() != null)
					maxSize = this.currentButton.getImage().getHeight();
				this.thumbnail = ImageUtil.resizeImage(this.thumbnail,
						maxSize, maxSize, 0);
			}
			GameScreen.logStream.println("AsyncWidgetIconLoader: run - Applying to "
					+ this.currentButton.toString());

			// The button is updated after every dequeued item, whether or not loading succeeded.
			this.currentButton.setImage(this.thumbnail); // Set the icon
		} // end while

		GameScreen.logStream
				.println("AsyncWidgetIconLoader: run - Setting jpgloader to null");
		// So the gc knows to destroy when done.
		this.thumbnail = null;
		this.currentButton = null;
		this.currentWidgetInfo = null;
		this.galleryItem = null;
		// Clearing the static instance lets getInstance create a new loader, because a Java Thread
		// that has ended cannot be started again.
		AsyncWidgetIconLoader.instance = null;
	}

}
