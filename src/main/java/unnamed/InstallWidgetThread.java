package unnamed;

import java.io.IOException;

final class InstallWidgetThread extends Thread {
   private WidgetGallery installer;
   InstallWidgetThread(WidgetGallery installer) {
      this.installer = installer;
   }

   public final void run() {
      try {
         // only 20 widgets may be installed at once
         if(WidgetInfoHelper.getInstance().getWidgetCount() < 20) {
            WidgetInfoHelper.getInstance().installWidget(this.installer.selectedWidget);
            WidgetInfoHelper.getInstance().insertWidget(-1, this.installer.selectedWidget);
            WidgetInfoHelper.getInstance().saveWidget(this.installer.selectedWidget, true);
            AlertWidget.getInstance().closeAfterDelay();
            this.installer.backStack.push(new Integer(this.installer.viewState));
            this.installer.keyIndex(200);
            this.installer.viewState = 200;
            this.installer.nextState = 12;
         } else {
            AlertWidget.getInstance().closeAfterDelay();
            AlertWidget.getInstance().enqueueAlert(112, 1, WNW4.WnwApp.getInstance2().strings.getString("maxnumwidgetstitle"), WNW4.WnwApp.getInstance2().strings.getString("maxnumwidgetstxt"), false);
         }
      } catch (InterruptedException interrupted) {
         try {
            Thread.sleep(250L);
         } catch (Exception ignored) {
            ;
         }

         AlertWidget.getInstance().closeAfterDelay();

         try {
            FileHelper.getInstance().deleteFile(this.installer.selectedWidget.tmoId);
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
            FileHelper.getInstance().deleteFile(this.installer.selectedWidget.tmoId);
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
            if(!WNW4.WnwApp.isFileStoreFull()) {
               AlertWidget.getInstance().enqueueAlert(1001, 1, WNW4.WnwApp.getInstance2().strings.getString("alertwidgeterrortitle"), WNW4.WnwApp.getInstance2().strings.getString("alertwidgetinstallerrortxt"), false);
               AlertWidget.getInstance().showNextAlert();
            }
         } catch (IOException ignored) {
            ;
         }

         try {
            FileHelper.getInstance().deleteFile(this.installer.selectedWidget.tmoId);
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
            FileHelper.getInstance().deleteFile(this.installer.selectedWidget.tmoId);
         } catch (Exception ignored) {
            ;
         }
      } finally {
         WidgetGallery.installThread = null;
         WidgetInfoHelper.directConnect = false;
      }

   }
}
