/*
 * Moves the gallery to a new view state on a worker thread. viewState is -100 while enterState
 * runs for the previous state.
 */
package unnamed;

final class WidgetStateThread extends Thread {
   private WidgetGallery gallery;
   private final int targetState;
   private final String searchText;
   WidgetStateThread(WidgetGallery gallery, int targetState, String searchText) {
      this.gallery = gallery;
      this.targetState = targetState;
      this.searchText = searchText;
   }

   public final void run() {
      try {
         int previousState = this.gallery.viewState;
         this.gallery.viewState = -100;
         WidgetGallery.enterState(this.gallery, previousState);
         // With a target, it waits 100 ms, calls keyIndex(100) and queues the target as nextState.
         // With -1 it restores the previous state.
         if(this.targetState != -1) {
            Thread.sleep(100L);
            this.gallery.keyIndex(100);
            this.gallery.nextState = this.targetState;
         } else {
            this.gallery.viewState = previousState;
         }

         if(this.searchText == null) {
            return;
         }

         // A non-null searchText refills the field with the gallery's stored search text.
         this.gallery.searchField.setText(WidgetGallery.getSearchText(this.gallery));
         return;
      } catch (Exception ignored) {
         ;
      } catch (Error error) {
         // An Error reinitialises the app, and Exceptions are dropped.
         WNW4.WnwApp.getInstance2().onInit();
      }

   }
}
