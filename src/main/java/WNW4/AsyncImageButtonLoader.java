/*
 * Loads thumbnail images for contact buttons on a background thread. Each constructor queues a
 * button, a file name and a placeholder image as three consecutive entries of a shared static
 * queue. run() takes them off in that order, loads each image, scales it to a square and hands it
 * to its button. While another loader is draining, the static current field makes run() return at
 * once and leaves its entries to that loader.
 */
package WNW4;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.ContactButton;
import unnamed.FileHelper;
import unnamed.GameScreen;
import unnamed.ImageUtil;

public final class AsyncImageButtonLoader extends Thread{
  private Image noThumbImage = null;
  /**
   * Non-null while a loader is draining the queue; cleared once the queue is empty.
   */
  public static AsyncImageButtonLoader current = null;
  private static Vector queue = new Vector();;
  private Image thumbnail = null;
  private ContactButton imgButton =null;
  private String fileName =null;

  public AsyncImageButtonLoader(String fileName,ContactButton imgButton,Image nothumbImage){

    queue.addElement(imgButton);
    queue.addElement(fileName);
    queue.addElement(nothumbImage);

  }


  public final void run(){
    if (current != null){
      return;
    }

    current = this;

    while (!(queue.size() == 0)){
      try {
        imgButton = (ContactButton) queue.firstElement();
        queue.removeElementAt(0);
        fileName = (String) queue.firstElement();
        queue.removeElementAt(0);
        noThumbImage = (Image) queue.firstElement();
        queue.removeElementAt(0);
        GameScreen.logStream.println("AsyncImageButtonLoader: imgButton - " + imgButton.toString());
        GameScreen.logStream.println("AsyncImageButtonLoader: fileName - " + fileName.toString());
        GameScreen.logStream.println("AsyncImageButtonLoader: nothumbImg - " + noThumbImage.toString());
        // Tries the helper's JPEG thumbnail loader first and falls back to loading the full image
        // when it returns null.
        thumbnail = ImageUtil.loadJpegThumb(fileName);
        if (thumbnail == null){
          thumbnail = FileHelper.getInstance().loadImage(fileName);
        }
        // a button sized -1 shows its image at two thirds of its height (ContactButton.setImage)
        int thumbHeight = this.imgButton.getImageSize() == -1 ? (int)(this.imgButton.getBottom() * 2) / 3 : this.imgButton.getImageSize() - 6;
        // A button that already shows an image keeps that image's height, so the new thumbnail
        // replaces it at the same size.
        if (imgButton != null && this.imgButton.getImage() != null){
          thumbHeight = this.imgButton.getImage().getHeight();
        }
        thumbnail = ImageUtil.resizeImage(thumbnail,thumbHeight,thumbHeight,0);
      }
      catch (OutOfMemoryError err){
        GameScreen.logStream.println("MediaListPopup: init - General Exception Cant Create Thumbnail");
        // On failure the placeholder is scaled by the same size rules and used instead.
        thumbnail = noThumbImage;
        int thumbHeight = this.imgButton.getImageSize() == -1 ? (int)(this.imgButton.getBottom() * 2) / 3 : this.imgButton.getImageSize() - 6;
        if (imgButton.getImage() != null){
          thumbHeight = imgButton.getImage().getHeight();
        }
        thumbnail = ImageUtil.resizeImage(thumbnail,thumbHeight,thumbHeight,0);
      }
      catch (Exception ex){
        GameScreen.logStream.println("MediaListPopup: init - General Exception Cant Create Thumbnail");
        thumbnail = noThumbImage;
        int thumbHeight = this.imgButton.getImageSize() == -1 ? (int)(this.imgButton.getBottom() * 2) / 3 : this.imgButton.getImageSize() - 6;
        if (imgButton.getImage() != null){
          thumbHeight = imgButton.getImage().getHeight();
        }
        thumbnail = ImageUtil.resizeImage(thumbnail,thumbHeight,thumbHeight,0);
      }

    GameScreen.logStream.println("CustomJpegLoader: run - Applying to " + imgButton.toString());
    imgButton.setImage(thumbnail);
  }
    GameScreen.logStream.println("CustomJpegLoader: run - Setting jpgloader to null");
    current = null;

  }


}
