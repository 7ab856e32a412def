/*
 * Exposes media calls to scripts by name hash. One call logs the supported content types and
 * protocols, then builds a PlayerWrapper from a stream and content type or from a locator string.
 * Another plays a tone from three integer arguments. Any exception is printed and the call returns
 * null.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;

public final class MediaBridge extends BaseInterpreter {
   
   public final Object callMethod(String method, Object[] args, ScriptContext context)
   {
      try {
         switch (method.hashCode())
         {
            case 1442020093:
            { 
                  String[] types = Manager.getSupportedContentTypes(null);
                  for(int i = 0; i < types.length; i++) {
                     GameScreen.logStream.println(types[i]);
                  }
                  types = Manager.getSupportedProtocols(null);
                  for(int i = 0; i < types.length; i++) {
                     GameScreen.logStream.println(types[i]);
                  }
                                    
                  // Two arguments mean a stream plus a content type, a single string is a locator,
                  // and anything else gives null.
                  if(args.length == 2) {
                     return new PlayerWrapper(Manager.createPlayer( (InputStream)args[0], (String)args[1]) );
                  } else if(args[0] instanceof String) {
                     return new PlayerWrapper(Manager.createPlayer( (String)args[0]) );
                  } else {
                     return null;
                  }
            }
            case 1878765254:
            {
               Manager.playTone( ((Integer)args[0]), ((Integer)args[1]), ((Integer)args[2]) );
               break;
            }

         }
      } catch(Exception e) {
         e.printStackTrace();
      }
      // Unknown method names and the tone call return null.
      return null;
   }

}
