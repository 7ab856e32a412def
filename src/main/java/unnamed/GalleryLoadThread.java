/*
 * Loads the widget gallery on a worker thread while an animated loading sprite shows. On success
 * it fills the gallery from cached categories, enters state 0, sets viewState to 1 and opens
 * widget 0. An Exception shows a gallery error alert and resets the screen, and an Error
 * reinitialises the app. On every path the screen's loader field is cleared and the sprite is
 * removed, so Screen.keyIndex can start another loader.
 */
package unnamed;

final class GalleryLoadThread extends Thread {
   private WidgetGallery gallery;
   GalleryLoadThread(WidgetGallery gallery) {
      this.gallery = gallery;
   }

   public final void run() {
      try {
         // This centres the 36-pixel sprite: a 240x320 parent gives x = 102 and y = 147.5.
         TiledImageSprite loadingIcon = new TiledImageSprite((this.gallery.getParent().getRight() - 36.0F) / 2.0F, (this.gallery.getParent().getBottom() - 25.0F) / 2.0F, 36.0F, 36.0F, WNW4.WnwApp.getInstance2().skin.getImage(3), 8, false);
         WNW4.WnwApp.getInstance2().game.addChild(loadingIcon);
         // Skin slot 3 is emptied once the sprite holds its image.
         WNW4.WnwApp.getInstance2().skin.setImage(3, null);
         loadingIcon.setName("GalLoadingIcon");
         loadingIcon.setUpdater(new Tween(loadingIcon, 8));
         loadingIcon.getUpdater().setStartFrame(0);
         loadingIcon.getUpdater().setEndFrame(8);
         loadingIcon.getUpdater().setLooping(true);
         loadingIcon.getUpdater().start();
         this.gallery.loadCachedCategories();
         WidgetGallery.enterState(this.gallery, 0);
         this.gallery.viewState = 1;
         ((Screen)WNW4.WnwApp.getInstance2().game).selectWidget(0);
      } catch (Exception failure) {
         failure.printStackTrace();

         try {
            Thread.sleep(200L);
         } catch (Exception ignored) {
            ;
         }

         AlertWidget.getInstance().closeAfterDelay();

         try {
            Thread.sleep(200L);
         } catch (Exception ignored) {
            ;
         }

         AlertWidget.getInstance().enqueueAlert(1000, 1, WNW4.WnwApp.getInstance2().strings.getString("alertgalleryerrortitle"), WNW4.WnwApp.getInstance2().strings.getString("alertgalleryerrortxt"), false);
         ((Screen)WNW4.WnwApp.getInstance2().game).resetScreen();
      } catch (Error error) {
         error.printStackTrace();
         WNW4.WnwApp.getInstance2().onInit();
      } finally {
         ((Screen)WNW4.WnwApp.getInstance2().game).loader = null;
         // The sprite is found again by the name set above, whichever path ran.
         WNW4.WnwApp.getInstance2().game.removeChild(WNW4.WnwApp.getInstance2().game.findByName("GalLoadingIcon"));
      }

   }
}
