/*
 * An IOException that appends the line and column to its message and prints the cause's trace
 * after its own.
 */
package unnamed;

import java.io.IOException;

public class ParseException extends IOException {

   private Exception cause;


   public ParseException(String message, Exception cause, int line, int column) {
      super((message == null?"ParseException":message) + " @" + line + ":" + column);
      this.cause = cause;
   }

   public void printStackTrace() {
      super.printStackTrace();
      if(this.cause != null) {
         this.cause.printStackTrace();
      }

   }
}
