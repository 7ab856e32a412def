/*
 * Saves byte arrays to files off the calling thread. Each constructor queues a file name and its
 * data on a shared static queue. run() drains that queue while holding its lock and saves each
 * pair through the file helper. The static current field makes a second saver return while one is
 * draining.
 */
package WNW4;

import java.util.Vector;

import unnamed.FileHelper;
import unnamed.GameScreen;

public final class AsyncFileSaver extends Thread{

  private static AsyncFileSaver current = null;
  private static Vector queue = new Vector();;
  private Object data = null;
  private String fileName =null;

  public AsyncFileSaver(String name,byte[] data){
    // Name and data go in as a pair, and run() takes them off two at a time.
    synchronized (queue) {
    queue.addElement(name);
    queue.addElement(data);
    }
  }


  public final void run(){
    // one saver at a time, in the order queued; run() saves synchronously
    synchronized (queue) {
    if (current != null){
      return;
    }

    current = this;

    while (!(queue.size() == 0)){
      try {
          fileName =  (String)queue.firstElement();
          queue.removeElementAt(0);
          data =  queue.firstElement();
          queue.removeElementAt(0);
          FileHelper.getInstance().saveBytes(fileName,(byte[])data);
      }
      catch (OutOfMemoryError err){
        GameScreen.logStream.println("AsyncFileSaveStack: run - Out of memory");
      }
      catch (Exception ex){
        GameScreen.logStream.println("AsyncFileSaveStack: run - General Exception");
        GameScreen.logStream.println(ex.getMessage());
        ex.printStackTrace();
      }
  }
    GameScreen.logStream.println("AsyncFileSaveStack: run - Setting saver to null");
    current = null;

    }
  }


}
