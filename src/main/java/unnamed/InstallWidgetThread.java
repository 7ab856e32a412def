/*
 * Installs the gallery's selected widget on a worker thread and refuses once 20 widgets are
 * present. After install, insert and save, the progress alert is closed and the old view state is
 * pushed. The gallery then moves to view state 200 with 12 queued next. An interrupt or a script
 * stop closes the alert and deletes the widget's files under its tmoId. Other failures do the same
 * and also show an install error alert unless the file store is full.
 */
package unnamed;

import java.io.IOException;

final class InstallWidgetThread extends Thread {
   private WidgetGallery gallery;
   InstallWidgetThread(WidgetGallery gallery) {
      this.gallery = gallery;
   }

   public final void run() {
      try {
         // only 20 widgets may be installed at once
         if(WidgetInfoHelper.getInstance().getWidgetCount() < 20) {
            WidgetInfoHelper.getInstance().installWidget(this.gallery.selectedWidget);
            WidgetInfoHelper.getInstance().insertWidget(-1, this.gallery.selectedWidget);
            WidgetInfoHelper.getInstance().saveWidget(this.gallery.selectedWidget, true);
            AlertWidget.getInstance().closeAfterDelay();
            // The current state is pushed before viewState changes, so going back returns to it.
            this.gallery.backStack.push(new Integer(this.gallery.viewState));
            this.gallery.keyIndex(200);
            this.gallery.viewState = 200;
            this.gallery.nextState = 12;
         } else {
            AlertWidget.getInstance().closeAfterDelay();
            AlertWidget.getInstance().enqueueAlert(112, 1, WNW4.WnwApp.getInstance2().strings.getString("maxnumwidgetstitle"), WNW4.WnwApp.getInstance2().strings.getString("maxnumwidgetstxt"), false);
         }
      } catch (InterruptedException interrupted) {
         // This runs when Screen.onAlertResult interrupts the thread after the user cancels alert
         // 106.
         try {
            Thread.sleep(250L);
         } catch (Exception ignored) {
            ;
         }

         AlertWidget.getInstance().closeAfterDelay();

         try {
            // Leftover files are removed. A failed delete is ignored so that the cleanup does not
            // throw.
            FileHelper.getInstance().deleteFile(this.gallery.selectedWidget.tmoId);
         } catch (Exception ignored) {
            ;
         }
      } catch (ScriptStopException stopped) {
         try {
            Thread.sleep(250L);
         } catch (Exception ignored) {
            ;
         }

         AlertWidget.getInstance().closeAfterDelay();

         try {
            FileHelper.getInstance().deleteFile(this.gallery.selectedWidget.tmoId);
         } catch (Exception ignored) {
            ;
         }
      } catch (Exception failure) {
         try {
            try {
               Thread.sleep(250L);
            } catch (Exception ignored) {
               ;
            }

            AlertWidget.getInstance().closeAfterDelay();
            // isFileStoreFull can throw IOException. That skips the alert, but the file cleanup
            // below still runs.
            if(!WNW4.WnwApp.isFileStoreFull()) {
               AlertWidget.getInstance().enqueueAlert(1001, 1, WNW4.WnwApp.getInstance2().strings.getString("alertwidgeterrortitle"), WNW4.WnwApp.getInstance2().strings.getString("alertwidgetinstallerrortxt"), false);
               AlertWidget.getInstance().showNextAlert();
            }
         } catch (IOException ignored) {
            ;
         }

         try {
            FileHelper.getInstance().deleteFile(this.gallery.selectedWidget.tmoId);
         } catch (Exception ignored) {
            ;
         }
      } catch (Error error) {
         try {
            GameScreen.logStream.println("WidgetGallery: installWidgetThread - got error in install");

            try {
               Thread.sleep(250L);
            } catch (Exception ignored) {
               ;
            }

            AlertWidget.getInstance().closeAfterDelay();
            if(!WNW4.WnwApp.isFileStoreFull()) {
               AlertWidget.getInstance().enqueueAlert(1001, 1, WNW4.WnwApp.getInstance2().strings.getString("alertwidgeterrortitle"), WNW4.WnwApp.getInstance2().strings.getString("alertwidgetinstallerrortxt"), false);
               AlertWidget.getInstance().showNextAlert();
            }
         } catch (IOException ignored) {
            ;
         }

         try {
            FileHelper.getInstance().deleteFile(this.gallery.selectedWidget.tmoId);
         } catch (Exception ignored) {
            ;
         }
      } finally {
         // Both statics are reset on every exit path, including cancellation and Error.
         WidgetGallery.installThread = null;
         WidgetInfoHelper.directConnect = false;
      }

   }
}
