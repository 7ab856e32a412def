/*
 * Exposes an HTTP connection to scripts through callMethod. The stateful path uses the shared
 * connection, input and output fields: open(url) or the HttpConnection constructor sets the
 * connection, request method and properties are set before openOutput and writeData, and openInput
 * and readData then read the reply before the close calls. Each helper catches its exceptions and
 * reports failure as -1 or a fallback value, so script code must check results. fetchData and
 * fetchImage instead open, read and close their own connections, and formatHttpDate builds a GMT
 * date string for HTTP headers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class HttpConnector extends BaseInterpreter {

  public HttpConnection connection = null;
  public InputStream input = null;
  private OutputStream output = null;
  /**
   * Builds the date in GMT. The day name is cut to three letters with only the first one a
   * capital. The day of month, hours, minutes and seconds are zero-padded to two digits, and the
   * year is appended whole.
   */
  public static String formatHttpDate(long ms) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date(ms));

    StringBuffer header=new StringBuffer();
    // DAY_NAMES is indexed by Calendar.DAY_OF_WEEK, which runs 1 to 7, and MONTH_NAMES by
    // Calendar.MONTH, which runs 0 to 11, so both tables must be laid out to match.
    header.append(GameScreen.DAY_NAMES[c.get(Calendar.DAY_OF_WEEK)].charAt(0)).append(GameScreen.DAY_NAMES[c.get(Calendar.DAY_OF_WEEK)].substring(1, 3).toLowerCase());
    header.append(", ").append(c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "").append(c.get(Calendar.DAY_OF_MONTH));
    // Unlike the day name, the whole month name after its first letter is appended in lower case,
    // so the table decides whether it is abbreviated.
    header.append(" ").append(GameScreen.MONTH_NAMES[c.get(Calendar.MONTH)].charAt(0)).append(GameScreen.MONTH_NAMES[c.get(Calendar.MONTH)].substring(1).toLowerCase());
    header.append(" ").append(c.get(Calendar.YEAR));
    header.append(" ").append(c.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "").append(c.get(Calendar.HOUR_OF_DAY));
    header.append(":").append(c.get(Calendar.MINUTE) < 10 ? "0" : "").append(c.get(Calendar.MINUTE));
    header.append(":").append(c.get(Calendar.SECOND) < 10 ? "0" : "").append(c.get(Calendar.SECOND));
    header.append(" ").append("GMT");

    return header.toString();
  }
  public HttpConnector() {
      super();
  }
  public HttpConnector(HttpConnection c) {
    connection = c;
  }
  /**
   * Returns 0 on success or -1 on any failure, including a URL whose connection is not an
   * HttpConnection and so fails the cast.
   */
  public int open(String url) {
    try {
      connection = (HttpConnection)Connector.open(url);
      return 0;
    }
    catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Must follow open; the stream is kept in input for readData and closeInput. Returns 0 or -1.
   */
  private int openInput() {
    try {
      input = connection.openInputStream();
      return 0;
    }
    catch (Exception ex) {
      return -1;
    }
  }

  /**
   * The stream is kept in output for writeData and closeOutput; returns 0 or -1.
   */
  private int openOutput() {
    try {
      output = connection.openOutputStream();
      return 0;
    }
    catch (Exception ex) {
      return -1;
    }
  }
  private int closeConnection() {
    try {
      connection.close();
      return 0;
    }
    catch (Exception ex) {
      return -1;
    }
  }

  private int closeInput() {
    try {
      input.close();
      return 0;
    }
    catch (Exception ex) {
      return -1;
    }
  }

  private int closeOutput() {
    try {
      output.close();
      return 0;
    }
    catch (Exception ex) {
      return -1;
    }
  }
  /**
   * The getters below map any exception, a null connection included, to a fallback: -1 for date,
   * expiration and header date or int, an empty string for text, and 0 for last-modified, length,
   * port and response code.
   */
  private long readDate() {
    try {
      return connection.getDate();
    }
    catch (Exception ex) {
      return -1;
    }
  }

  private String readEncoding() {
    try {
      return connection.getEncoding();
    }
    catch (Exception ex) {
      return "";
    }
  }
  private long readExpiration() {
    try {
      return connection.getExpiration();
    }
    catch (Exception ex) {
      return -1;
    }
  }

  private String readFile() {
    try {
      return connection.getFile();
    }
    catch (Exception ex) {
      return "";
    }
  }

  private String getHeaderFieldAt(int ix) {
    try {
      return connection.getHeaderField(ix);
    }
    catch (Exception ex) {
      return "";
    }
  }
  private String getHeaderField(String key) {
    try {
      return connection.getHeaderField(key);
    }
    catch (Exception ex) {
      return "";
    }
  }

  private long getHeaderFieldDate(String field, long ifNotSet) {
    try {
      return connection.getHeaderFieldDate(field, ifNotSet);
    }
    catch (Exception ex) {
      return -1;
    }
  }
  private int getHeaderFieldInt(String field, int ifNotSet) {
    try {
      return connection.getHeaderFieldInt(field, ifNotSet);
    }
    catch (Exception ex) {
      return -1;
    }
  }
  private String getHeaderFieldKey(int ix) {
    try {
      return connection.getHeaderFieldKey(ix);
    }
    catch (Exception ex) {
      return "";
    }
  }
  private String readHost() {
    try {
      return connection.getHost();
    }
    catch (Exception ex) {
      return "";
    }
  }
  private long readLastModified() {
    try {
      return connection.getLastModified();
    }
    catch (Exception ex) {
      return 0;
    }
  }
  /**
   * HttpConnection reports an unknown length as -1, while an error here gives 0, so the two
   * results can be told apart.
   */
  private long readLength() {
    try {
      return connection.getLength();
    }
    catch (Exception ex) {
      return 0;
    }
  }
  private int readPort() {
    try {
      return connection.getPort();
    }
    catch (Exception ex) {
      return 0;
    }
  }

  private String readProtocol() {
    try {
      return connection.getProtocol();
    }
    catch (Exception ex) {
      return "";
    }
  }


  private String readQuery() {
    try {
      return connection.getQuery();
    }
    catch (Exception ex) {
      return "";
    }
  }
  private String readRef() {
    try {
      return connection.getRef();
    }
    catch (Exception ex) {
      return "";
    }
  }


  private String readRequestMethod() {
    try {
      return connection.getRequestMethod();
    }
    catch (Exception ex) {
      return "";
    }
  }

  private String getRequestProperty(String key) {
    try {
      return connection.getRequestProperty(key);
    }
    catch (Exception ex) {
      return "";
    }
  }
  /**
   * Under HttpConnection rules, asking for the response code sends the request if it has not been
   * sent, so request setup must come first.
   */
  private int readResponseCode() {
    try {
      return connection.getResponseCode();
    }
    catch (Exception ex) {
      return 0;
    }
  }
  private String readResponseMessage() {
    try {
      return connection.getResponseMessage();
    }
    catch (Exception ex) {
      return "";
    }
  }
  private String readType() {
    try {
      return connection.getType();
    }
    catch (Exception ex) {
      return "";
    }
  }
  private String readURL() {
    try {
      return connection.getURL();
    }
    catch (Exception ex) {
      return "";
    }
  }

  private int setRequestMethod(String method) {
    try {
      connection.setRequestMethod(method);
      return 0;
    }
    catch (Exception ex) {
      return -1;
    }
  }

  private int setRequestProperty(String key, String property) {
    try {
      connection.setRequestProperty(key, property);
      return 0;
    }
    catch (Exception ex) {
      return -1;
    }
  }

  /**
   * With a size, reads into a new array of that length, looping because read may return fewer
   * bytes; on an early end of stream the tail stays zero and the full-length array is still
   * returned. Size -1 reads to end of stream instead.
   */
  private Object readData(int size) {

    try {
      if (size != -1) {
        byte[] data = new byte[size];
        int count = 0;
        while (count < size) {
          int n = input.read(data, count, size-count);
          if (n == -1) {
            break;
          }
          count += n;
        }
        return data;
      }
      else {
        // Each byte is kept as one char below 256, and ISO-8859-1 maps such chars back to the same
        // byte values, so the bytes come back unchanged; an empty stream gives null.
        StringBuffer buf = new StringBuffer();
        int read = -1;
        while ((read = input.read()) != -1) {
          buf.append((char)read);
        }
        if (buf.length() > 0) {
          return buf.toString().getBytes("ISO-8859-1");
        }
        else {
          return null;
        }
      }
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Self-contained fetch that leaves the connection fields alone: it follows redirects, reads the
   * whole body and closes connection and stream, and returns null on any failure.
   */
  public Object fetchData(String url) {
    HttpConnection c = null;
    DataInputStream dis = null;

    try {
      c = (HttpConnection)Connector.open(url);
      dis = c.openDataInputStream();

      // Follows 301, 302, 303 and 307 responses by reopening at the Location header until a code
      // that is not a redirect comes back.
      while ((c.getResponseCode() == c.HTTP_MOVED_PERM) || (c.getResponseCode()==c.HTTP_MOVED_TEMP) || (c.getResponseCode()==c.HTTP_SEE_OTHER) || (c.getResponseCode()==c.HTTP_TEMP_REDIRECT)) {
        String newUrl = c.getHeaderField("location"); // location header field
        if (c != null) {
          c.close();
        }
        if (dis != null) {
          dis.close();
        }
        c = (HttpConnection)Connector.open(newUrl);
        dis = c.openDataInputStream();

      }

      byte[] bytes = null;

        // A known length is read in chunks of at most 4096 bytes, so 10000 bytes arrive as 4096,
        // 4096 and 1808; an early end of stream stops the loop and only what arrived is returned.
        long length = c.getLength();
        if (length != -1L) {
          ByteArrayOutputStream received = new ByteArrayOutputStream();
          byte[] chunk = new byte[(int)Math.min(length, 4096L)];

          long remaining = length;
          while (remaining > 0) {
            int n = dis.read(chunk, 0, (int)Math.min(remaining, chunk.length));
            if (n == -1) {
              break;
            }
            received.write(chunk, 0, n);
            remaining -= n;
          }
          bytes = received.toByteArray();
          if (c != null) {
            c.close();
          }
          if (dis != null) {
            dis.close();
          }
          return bytes;
        }
        else {
          // An unknown length of -1 falls back to byte-by-byte reading with the same ISO-8859-1
          // round trip as readData; an empty body returns null.
          StringBuffer buf = new StringBuffer();
          int read = -1;
          while ((read = dis.read()) != -1) {
            buf.append((char)read);
          }
          if (c != null) {
            c.close();
          }
          if (dis != null) {
            dis.close();
          }
          if (buf.length() > 0) {
            bytes = buf.toString().getBytes("ISO-8859-1");
          }
          else {
            bytes = null;
            if (c != null) {
              c.close();
            }
            if (dis != null) {
              dis.close();
            }
            return bytes;
          }
          return bytes;
      }
    }
    catch (Exception ex) {
      // On failure, whatever was opened is closed, close errors are ignored, and control falls
      // through to return null.
      try {
          if (c != null) {
            c.close();
          }
          if (dis != null) {
            dis.close();
          }
      }
      catch (Exception cex) {

      }
    }
    return null;

  }

  /**
   * Strings are encoded with the platform default charset through getBytes(); anything else must
   * be a byte array. Needs openOutput first; returns 0 or -1.
   */
  private int writeData(Object o) {
    byte[] toWrite = null;
    try {
      if (o instanceof String) {
        toWrite = ((String)o).getBytes();
      }
      else {
        toWrite = (byte[])o;
      }
      output.write(toWrite);
      return 0;
    }
    catch (Exception ex) {
      return -1;
    }
  }


  /**
   * Static and self-contained: opens the URL, decodes one image, and always closes the stream and
   * connection in finally; on failure it logs and returns null.
   */
  public static Image fetchImage(String request) {
    Image image = null;
    HttpConnection valueConnection = null;
    InputStream valueInput = null;
    try {
        valueConnection = (HttpConnection)Connector.open(request);

        valueInput = valueConnection.openInputStream();
        // Any URL containing .gif in any case and in any position, the query included, is decoded
        // with GifDecoder and only its first frame is kept; other URLs go to Image.createImage.
        if (request.toLowerCase().indexOf(".gif") == -1) {
          image = Image.createImage(valueInput);
        }
        else {
          GifDecoder gifDecoder = new GifDecoder();
          gifDecoder.read(valueInput);
          image = gifDecoder.getFrame(0);
        }
    }
    catch (Exception ex) {
      GameScreen.logStream.println("HttpConnection: getImage - Unable to get image from URL " + request);
    }
    finally {

      try {
        if (valueInput != null) {
          valueInput.close();
        }
        if (valueConnection != null) {
          valueConnection.close();
        }
      }
      catch (java.io.IOException ioex) {

      }
    }

    return image;
  }

  public Object callMethod(String method, Object[] args, ScriptContext context) {
    // Dispatches on precomputed hash codes of method names; unmatched names return null without
    // reaching the superclass. int results are boxed as Integer and long results as Long.
    switch (method.hashCode()) {
      case 1956138917:
        return fetchImage((String)args[0]);
      case 3417674:
        return new Integer(open((String)args[0]));
      case -2141281472:
        return new Integer(openInput());
      case -1190057141:
        return new Integer(openOutput());
      case 94756344:
        return new Integer(closeConnection());
      case -1841106222:
        return new Integer(closeInput());
      case -474558983:
        return new Integer(closeOutput());
      case -1389091204:
        return connection;
      case -75605984:
        // This case chooses by argument type: a Long is a byte count truncated to int, a String is
        // a URL for fetchData, and anything else must be an Integer count, where -1 means read to
        // end.
        if (args[0] instanceof Long) {
          return readData((int)((Long)args[0]).longValue());
        }
        else if (args[0] instanceof String) {
          return fetchData((String)args[0]);
        }
        else {
          return readData(((Integer)args[0]).intValue());
        }
      case -75605980:
        return new Long(readDate());
      case -505845047:
        return readEncoding();
      case -1135213915:
        return new Long(readExpiration());
      case -75538958:
        return readFile();
      case 520463671:
        // One Integer argument reads a header value by index, one String argument reads it by
        // name, and two arguments read a named header as an int with args[1] as the default.
        if (args.length == 1) {
          if (args[0] instanceof Integer) {
            return getHeaderFieldAt(((Integer)args[0]).intValue());
          }
          else {
            return getHeaderField((String)args[0]);
          }
        }
        else {
          return new Integer(getHeaderFieldInt((String)args[0], ((Integer)args[1]).intValue()));
        }
      case 751998341:
        return new Long(getHeaderFieldDate((String)args[0], ((Long)args[1]).longValue()));
      case 301359528:
        return getHeaderFieldKey(((Integer)args[0]).intValue());
      case -75473378:
        return readHost();
      case -709454347:
        return new Long(readLastModified());
      case 589651420:
        return new Long(readLength());
      case -75235081:
        return new Integer(readPort());
      case 1088736270:
        return readProtocol();
      case 1963769618:
        return readQuery();
      case -1249351331:
        return readRef();
      case 100074650:
        return readRequestMethod();
      case 1132529486:
        return getRequestProperty((String)args[0]);
      case -1229733820:
        return new Integer(readResponseCode());
      case 1083980368:
        return readResponseMessage();
      case -75106384:
        return readType();
      case -1249349063:
        return readURL();
      case -219941031:
        return new Integer(writeData(args[0]));
      case -1731368178:
        return new Integer(setRequestMethod((String)args[0]));
      case 2052563138:
        return new Integer(setRequestProperty((String)args[0], (String)args[1]));

    }

    return null;
  }

}
