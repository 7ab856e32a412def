package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FileHelper extends BaseInterpreter {
	/**
	 * Shared instance created on first getInstance call; every caller therefore sees the same
	 * root, folder and mode.
	 */
	private static FileHelper instance;
	private String root;
	private String folderName;
	/**
	 * URL prefix that relative names are appended to; several methods insert a '/' themselves when
	 * it lacks one.
	 */
	private String basePath;
	/**
	 * Prefix for the classpath lookup loadBytes falls back to when the file cannot be read.
	 */
	private String resourcePath = "";
	/**
	 * When true, loadImage, loadBytes, saveBytes and deleteFile use record stores named after the
	 * file, and the stream, size and date methods throw instead.
	 */
	private boolean rmsMode = false;

	/**
	 * Synchronized so two threads calling it first cannot each create an instance.
	 */
	public static synchronized FileHelper getInstance() {
		if (instance == null) {
			instance = new FileHelper();
		}
		return instance;
	}

	/**
	 * Paths start empty, so until openFolder, setRoot or changeDirectory runs, names are passed to
	 * Connector.open with no prefix.
	 */
	private FileHelper() {
		this.root = "";
		this.folderName = "";
		this.basePath = "";
	}

	/**
	 * Counts roots whose name contains ':' and reports a card only when there are at least two.
	 * For roots "C:/" and "E:/" the count is 2 and the result is true; a single "C:/" gives false.
	 * Security and other failures are logged and give false.
	 */
	public final boolean hasMemoryCard() {
		try {
			Enumeration enumeration = FileSystemRegistry.listRoots();
			int driveCount = 0;
			while (enumeration.hasMoreElements()) {
				String root = (String) enumeration.nextElement();
				GameScreen.logStream.println("HAS MEM CARD " + root);
				if (root.indexOf(':') != -1) {
					driveCount++;
				}
			}
			if (driveCount > 1) {
				return true;
			} else {
				return false;
			}
		} catch (SecurityException securityexception) {
			securityexception.printStackTrace();
			GameScreen.logStream.println(securityexception.getMessage());
		} catch (Exception exception) {
			exception.printStackTrace();
			GameScreen.logStream.println(exception.getMessage());
		}
		return false;
	}

	/**
	 * Picks a root, then looks for a directory named folder directly under it and makes it the
	 * working folder, creating it when absent. Returns 1 only on SecurityException; success and
	 * other failures both return 0.
	 */
	public final int openFolder(String folder, int i) {
		try {
			Enumeration enumeration = FileSystemRegistry.listRoots();
			// Takes the first root containing ':' or ending in '/'; when none qualifies, root is
			// left at the last one enumerated.
			while (enumeration.hasMoreElements()) {
				this.root = (String) enumeration.nextElement();
				if (this.root.indexOf(':') != -1 || this.root.endsWith("/")) {
					GameScreen.logStream.println("fileSystemSetup " + this.root);
					break;
				}
			}

			this.basePath = "file:///" + this.root;
			GameScreen.logStream.println("FileHelper: fileSystemSetup - " + this.basePath);
			FileConnection fc = (FileConnection) Connector.open(this.basePath);
			Enumeration e = fc.list();

			while (e.hasMoreElements()) {
				try {
					String tempPath = this.basePath + ((String) e.nextElement());
					GameScreen.logStream.println("FileHelper: fileSystemSetup - " + tempPath);

					// One connection variable is reused, so the previous connection is closed
					// before each entry is opened.
					fc.close();
					fc = (FileConnection) Connector.open(tempPath);
					if (fc.isDirectory()) {
						// Exact name comparison; the first matching directory ends the search with
						// basePath pointing at it.
						if (fc.getName().compareTo(folder) == 0) {
							this.basePath = tempPath;
							this.folderName = folder;
							GameScreen.logStream.println("FileHelper: Found candidate at - " + tempPath);
							fc.close();
							return 0;
						}
					}
				} catch (Exception ex) {
				}
			}

			this.folderName = folder;
			GameScreen.logStream.println("FileHelper: Creating requested folder - " + folder);
			if (this.root.indexOf(':') == -1) {
				this.basePath = "file:///" + this.root + this.folderName + "/";
			} else {
				if (this.root.endsWith(":/") && GameScreen.getInstance().platform != null) {
					this.basePath = "file:///" + this.root + this.folderName + "/";
				} else {
					if (this.folderName.length() > 0)
						this.basePath = "file:///" + this.root + "/" + this.folderName + "/";
					else {
						this.basePath = "file:///" + this.root + "/";
					}
				}
			}
			// Closes the connection left from the listing loop before a new one is opened.
			fc.close();
			if (this.folderName.length() > 0) {
				fc = (FileConnection) Connector.open(this.basePath);
				GameScreen.logStream.println("FileHelper: Creating requested folder at full path - " + this.basePath);
				if (!fc.exists()) {
					fc.mkdir();
				}
				GameScreen.logStream.println("FileHelper: Finished");
				fc.close();
			}
			return 0;
		} catch (SecurityException securityexception) {
			securityexception.printStackTrace();
			GameScreen.logStream.println(securityexception.getMessage());
			return 1;
		} catch (Exception exception) {
			exception.printStackTrace();
			GameScreen.logStream.println(exception.getMessage());
		}
		return 0;
	}

	/**
	 * The name is given a trailing '/' because JSR-75 directory URLs end with one; "maps" becomes
	 * basePath + "maps/". Returns 0 after creating it and -1 when it already exists.
	 */
	public final int createDirectory(String dir) throws IOException {
		if (dir.endsWith("/") == false) {
			dir += "/";
		}
		FileConnection fc = (FileConnection) Connector.open(this.basePath + dir);
		if (fc.exists() == false) {
			fc.mkdir();
			fc.close();
			return 0;
		} else {
			fc.close();
			return -1;
		}
	}

	/**
	 * The name is appended directly to basePath, so basePath must already end with '/';
	 * getBasePath ensures that.
	 */
	public final boolean fileExists(String path) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(this.basePath + path);
		if (fc.exists()) {
			fc.close();
			return true;
		} else {
			fc.close();
			return false;
		}
	}

	/**
	 * False both for a missing path and for an existing plain file.
	 */
	public final boolean isDirectory(String path) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(this.basePath + path);
		if (fc.exists()) {
			if (fc.isDirectory()) {
				fc.close();
				return true;
			}
		}
		fc.close();
		return false;
	}

	/**
	 * Free bytes on the file system holding basePath; the connection is closed in finally and any
	 * failure is rethrown unchecked.
	 */
	public final long getAvailableSize() {
		try {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(this.basePath);
				return fc.availableSize();
			} finally {
				if (fc != null) {
					fc.close();
				}
			}
		} catch (Throwable t) {
			throw FileHelper.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Returns the whole decoder rather than one frame; non-GIF names and read failures give null.
	 * The ".gif" test is a case-insensitive substring test on the name as given, so "a.GIF.bak"
	 * also qualifies.
	 */
	private GifDecoder decodeGif(String filename) {
		String path = filename;
		InputStream ips = null;
		if (filename.startsWith("file://") == false) {
			path = this.basePath + filename;
		}
		try {
			if (filename.toLowerCase().indexOf(".gif") != -1) {
				GifDecoder gifDecoder = new GifDecoder();
				ips = (InputStream) openInputStream(path)[0];
				gifDecoder.read(ips);
				return gifDecoder;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Names containing ".pic" or ".kimg" get a blank 32x32 mutable image, as does any exception.
	 * Other names are read as bytes and decoded, giving null when no bytes are found.
	 */
	public final Image loadImage(String filename) {
		String path = filename;
		byte bytes[] = null;
		InputStream ips = null;
		if (filename.startsWith("file://") == false) {
			path = this.basePath + filename;
		}
		try {
			if (filename.toLowerCase().indexOf(".gif") != -1) {
				GifDecoder gifDecoder = new GifDecoder();
				ips = (InputStream) openInputStream(path)[0];
				gifDecoder.read(ips);
				return gifDecoder.getFrame(0);
			} else if (filename.toLowerCase().indexOf(".pic") != -1) {
				return Image.createImage(32, 32);
			} else if (filename.toLowerCase().indexOf(".kimg") != -1) {
				return Image.createImage(32, 32);
			} else {
				// The record store is named by the text before the first '.', so "icons/hero.png"
				// reads store "icons/hero", and record 1 holds the image bytes.
				if (this.rmsMode) {
					RecordStoreWrapper recordStoreWrapper = new RecordStoreWrapper();
					if (filename.indexOf('.') != -1) {
						filename = filename.substring(0, filename.indexOf('.'));
					}
					if (recordStoreWrapper.open(filename, false) != -1) {
						bytes = recordStoreWrapper.getRecord(1);
						recordStoreWrapper.close();
					}
				} else {
					// Passes the original name, not path, since loadBytes adds basePath itself.
					bytes = loadBytes(filename);
				}
				if (bytes == null) {
					return null;
				} else {
					return Image.createImage(bytes, 0, bytes.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return Image.createImage(32, 32);
		}

	}

	/**
	 * Returns a two-element array: the DataInputStream and the file size as a Long. Names
	 * containing "://" are opened as full URLs; others are joined to basePath with one '/'.
	 */
	public final Object[] openInputStream(String path) {
		try {
			FileConnection file = null;
			if (this.rmsMode) {
				throw new IOException("FileHelper Exception: Cant open input stream to RMWS files");
			}
			if (path.indexOf("://") == -1) {
				if (this.basePath.endsWith("/") == false) {
					file = (FileConnection) Connector.open(this.basePath + "/" + path, Connector.READ_WRITE);
				} else {
					file = (FileConnection) Connector.open(this.basePath + path, Connector.READ_WRITE);
				}
			} else {
				file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			}
			GameScreen.logStream.println("Loading " + this.basePath + path);
			DataInputStream in = file.openDataInputStream();
			long fileSize = file.fileSize();
			// Closing the connection does not close the stream already opened from it; the Generic
			// Connection Framework keeps the connection until its streams are closed, so the
			// caller must close the returned stream.
			file.close();
			return new Object[] { in, new Long(fileSize) };
		} catch (Throwable t) {
			throw FileHelper.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Returns null on any failure after logging it; the reader and stream are closed in every
	 * case.
	 */
	public final JsonObject loadJson(String path) {
		JsonObject json = null;
		InputStream inStream = null;
		InputStreamReader reader = null;
		try {
			int ch;
			inStream = (InputStream) this.openInputStream(path)[0];
			// The encoding is only logged; the reader uses the platform default encoding.
			String encoding = System.getProperty("microedition.encoding");
			GameScreen.logStream.println("FileHelper: loadJSON - Loading JSON with encoding " + encoding);
			reader = new InputStreamReader(inStream);
			StringBuffer result = new StringBuffer("");
			// Reads one char at a time into the buffer until end of stream.
			while ((ch = reader.read()) != -1)
				result.append((char) ch);
			String jsonStr;
			if ((jsonStr = result.toString()) != null)
				json = new JsonObject(jsonStr);

		} catch (Exception e) {
			GameScreen.logStream.println("FileHelper: loadJSON - Loading JSON file " + path + " failed.");
			GameScreen.logStream.println(e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (inStream != null)
					inStream.close();
			} catch (Exception e) {
			}
		}
		return json;
	}

	/**
	 * Tries, in order, the record store (RMS mode only), the file at basePath + name, then the
	 * classpath resource resourcePath + name. Returns null when none yields data or when closing
	 * fails.
	 */
	public final byte[] loadBytes(String name) {
		if (name == null) {
			return null;
		}

		byte[] array = null;
		String fileName = name;
		if (!name.startsWith("file://")) {
			fileName = this.basePath + name;
		}
		// A missing store does not return; the method goes on to the file system even in RMS mode.
		if (this.rmsMode) {
			RecordStoreWrapper recordStoreWrapper = new RecordStoreWrapper();
			if (name.indexOf('.') != -1) {
				name = name.substring(0, name.indexOf('.'));
			}
			if (recordStoreWrapper.open(name, false) != -1) {
				byte data[] = recordStoreWrapper.getRecord(1);
				recordStoreWrapper.close();
				return data;
			}
		}
		try {
			FileConnection fc = null;
			InputStream in = null;
			try {
				fc = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
				GameScreen.logStream.println("Loading " + fileName);
				in = fc.openDataInputStream();
				// The buffer is sized from fileSize cast to int and filled completely by
				// readFully.
				array = new byte[(int) fc.fileSize()];
				new DataInputStream(in).readFully(array);
			} catch (Exception e) {
				GameScreen.logStream.println("FileHelper: Load " + fileName + "- Not found, trying from resource");
				in = getClass().getResourceAsStream(this.resourcePath + name);
				if (in != null) {
					array = WNW4.WnwApp.readBytes(new DataInputStream(in));
				}
			}
			if (in != null) {
				in.close();
			}
			if (fc != null) {
				fc.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			GameScreen.logStream.println(e.getMessage());
			GameScreen.logStream.println("Load Bytes EX:" + fileName);
			array = null;
		} catch (Exception e) {
			e.printStackTrace();
			GameScreen.logStream.println(e.getMessage());
			GameScreen.logStream.println("Load Bytes EX:" + fileName);
			array = null;
		}
		return array;
	}

	public final long getFileSize(String filename) {
		try {
			if (this.rmsMode) {
				throw new Exception("FileHelper Exception: Cant get file size of RMS files");
			} else {
				FileConnection fileConnection = null;
				if (filename.startsWith("file://") == false) {
					if (this.basePath.endsWith("/") == false) {
						fileConnection = (FileConnection) Connector.open(this.basePath + "/" + filename,
								Connector.READ_WRITE);
					} else {
						fileConnection = (FileConnection) Connector.open(this.basePath + filename,
								Connector.READ_WRITE);
					}
					GameScreen.logStream.println("Getting Size Of " + this.basePath + "/" + filename);
				} else {
					fileConnection = (FileConnection) Connector.open(filename, Connector.READ_WRITE);
					GameScreen.logStream.println("Getting Size Of " + filename);
				}
				long size = fileConnection.fileSize();
				fileConnection.close();
				return size;
			}
		} catch (Throwable t) {
			throw FileHelper.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Resolves the name like getFileSize and returns the platform's last-modified time in
	 * milliseconds, with 0 meaning unknown per JSR-75.
	 */
	public final long getLastModified(String filename) {
		try {
			if (this.rmsMode) {
				throw new Exception("FileHelper Exception: Cant get file size of RMS files");
			} else {
				FileConnection fileConnection = null;
				if (filename.startsWith("file://") == false) {
					if (this.basePath.endsWith("/") == false) {
						fileConnection = (FileConnection) Connector.open(this.basePath + "/" + filename,
								Connector.READ_WRITE);
					} else {
						fileConnection = (FileConnection) Connector.open(this.basePath + filename,
								Connector.READ_WRITE);
					}
					GameScreen.logStream.println("Getting Date Of " + this.basePath + filename);
				} else {
					fileConnection = (FileConnection) Connector.open(filename, Connector.READ_WRITE);
					GameScreen.logStream.println("Getting Date Of " + filename);
				}
				long lastModified = fileConnection.lastModified();
				fileConnection.close();
				return lastModified;
			}
		} catch (Throwable t) {
			throw FileHelper.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * In RMS mode the store named by the text before the first '.' is created if needed; record 1
	 * is overwritten, or added when the store is empty.
	 */
	public final void saveBytes(String path, byte byteArray[]) {
		try {
			if (this.rmsMode) {
				RecordStoreWrapper recordStoreWrapper = new RecordStoreWrapper();
				if (path.indexOf('.') != -1) {
					path = path.substring(0, path.indexOf('.'));
				}
				recordStoreWrapper.open(path, true);
				int recordCount = recordStoreWrapper.getRecordCount();
				if (recordCount > 0)
					recordStoreWrapper.setRecord(1, byteArray);
				else
					recordStoreWrapper.addRecord(byteArray);
				recordStoreWrapper.close();
			} else {
				FileConnection fc = null;
				DataOutputStream out = null;
				try {
					if (path.startsWith("file:///")) {
						fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
					} else {
						if (this.basePath.endsWith("/") == false) {
							fc = (FileConnection) Connector.open(this.basePath + "/" + path, Connector.READ_WRITE);
						} else {
							fc = (FileConnection) Connector.open(this.basePath + path, Connector.READ_WRITE);
						}
					}
					GameScreen.logStream.println("Saving " + this.basePath + "/" + path);

					// An existing file is truncated first so a shorter write leaves no old bytes
					// behind.
					if (!fc.exists())
						fc.create();
					else
						fc.truncate(0);
					out = fc.openDataOutputStream();
					out.write(byteArray);
					out.flush();
					out.close();
					fc.close();
				} catch (SecurityException e) {
					if (out != null) {
						out.close();
					}
					if (fc != null) {
						fc.close();
					}
					e.printStackTrace();
					GameScreen.logStream.println(e.getMessage());
				} catch (Exception e) {
					if (out != null) {
						out.close();
					}
					if (fc != null) {
						fc.close();
					}
					throw e;
				}
			}
		} catch (Throwable t) {
			throw FileHelper.<RuntimeException>sneakyThrow(t);
		}
	}

	public final void deleteFile(String path) throws IOException {
		if (path.length() == 0) return; // "" names the whole widget store (a failed install's tmoId), never one file
		try {
			FileConnection fc = null;
			try {
				// Record stores are named by the text before the first '.'; a missing store throws
				// a RecordStoreException, which the generic branch below logs and swallows.
				if (this.rmsMode) {
					String storeName = path;
					if (storeName.indexOf('.') != -1) {
						storeName = storeName.substring(0, storeName.indexOf('.'));
					}
					RecordStore.deleteRecordStore(storeName);
				} else {
					if (path.startsWith("file:///")) {
						fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
					} else {
						if (this.basePath.endsWith("/") == false) {
							fc = (FileConnection) Connector.open(this.basePath + "/" + path, Connector.READ_WRITE);
						} else {
							fc = (FileConnection) Connector.open(this.basePath + path, Connector.READ_WRITE);
						}
					}
					GameScreen.logStream.println("Deleting " + this.basePath + path);
					// JSR-75 cannot delete a non-empty directory, so its entries are deleted
					// first, recursively. For path "saves", entry "slot1.dat" becomes
					// "saves/slot1.dat"; subdirectory entries end in '/', so recursion continues
					// from "saves/sub/".
					if (fc.isDirectory()) {
						Enumeration eFileList = fc.list();
						while (eFileList.hasMoreElements()) {
							String sCurFileName = (String) eFileList.nextElement();
							deleteFile(path + (path.endsWith("/") ? "" : "/") + sCurFileName);
						}

					}
					if (fc.exists()) {
						fc.delete();
					}
					GameScreen.logStream.println("Delete successful " + this.basePath + path);

					fc.close();
				}
			} catch (IOException e) {
				if (fc != null) {
					fc.close();
				}
				GameScreen.logStream.println(e.getMessage());
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				GameScreen.logStream.println(e.getMessage());
			}
		} catch (Throwable t) {
			throw FileHelper.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Appends '/' to the stored folder name itself, so the change persists; an empty name becomes
	 * "/".
	 */
	public final String getFolderName() {
		if (this.folderName.endsWith("/") == false) {
			this.folderName += "/";
		}
		return this.folderName;
	}

	/**
	 * ".." drops the last segment and its slash: "games/saves/" has length 12, lastIndexOf('/',
	 * 10) is 5, leaving "games"; "games/" finds no '/' and becomes "". Any other name becomes the
	 * whole folder, gaining a '/' when non-empty.
	 */
	public final void changeDirectory(String dir) {
		if (dir.compareTo("..") == 0) {
			int from = folderName.length() - 2;
			int cutPos = folderName.lastIndexOf('/', from);
			if (cutPos == -1) {
				this.folderName = "";
			} else {
				this.folderName = folderName.substring(0, cutPos);
			}
		} else {
			this.folderName = dir + ((dir.length() > 0 && !dir.endsWith("/")) ? "/" : "");
		}
		if (this.root != null && this.root.compareTo("") != 0) {
			this.basePath = "file:///" + this.root + this.folderName
					+ ((this.folderName.length() > 0 && !this.folderName.endsWith("/")) ? "/" : "");
		}
	}

	public final String getRoot() {
		return this.root;
	}

	/**
	 * Rebuilds basePath from the new root and the current folder in the same way as
	 * changeDirectory.
	 */
	public final void setRoot(String root) {
		this.root = root;
		if (this.root != null && this.root.compareTo("") != 0) {
			this.basePath = "file:///" + this.root + this.folderName
					+ ((this.folderName.length() > 0 && !this.folderName.endsWith("/")) ? "/" : "");
		}
	}

	/**
	 * Appends '/' to basePath itself, so later joins that append names directly get a separator.
	 */
	public final String getBasePath() {
		if (this.basePath.endsWith("/") == false) {
			this.basePath += "/";
		}
		return this.basePath;
	}

	/**
	 * Returns null when no root is set or the listing fails.
	 */
	public final Enumeration listFiles() {
		Enumeration eFileList = null;
		try {
			FileConnection fc = null;
			if (!"".equals(root)) {
				fc = (FileConnection) Connector.open(this.basePath);
				eFileList = fc.list();
				fc.close();
			}
			return eFileList;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Counter listFilesRecursive(String dir, Object[] filterList) {
		Counter files = new Counter();
		try {
			FileConnection fc = null;
			Enumeration eFileList = null;
			String fullPath = "file:///" + dir;
			fc = (FileConnection) Connector.open(fullPath);
			eFileList = fc.list();
			fc.close();

			while (eFileList.hasMoreElements()) {
				String sCurFileName = (String) eFileList.nextElement();
				fullPath = "file:///" + dir + sCurFileName;
				fc = (FileConnection) Connector.open(fullPath);
				if (fc.isDirectory()) {
					fc.close();
					Counter subDirFiles = listFilesRecursive(dir + sCurFileName, filterList);
					for (int i = 0; i < subDirFiles.size; i++) {
						files.add(subDirFiles.get(i));
					}
				} else {
					fc.close();
					// A file is kept when its lower-cased name contains any filter entry; the
					// entries are not lower-cased, so ".png" matches "Hero.PNG" but ".PNG" matches
					// nothing. A null or empty filter keeps every file.
					if (filterList != null && filterList.length > 0) {
						boolean fileIsValid = false;
						for (int i = 0; i < filterList.length; i++) {
							if (sCurFileName.toLowerCase().indexOf((String) filterList[i]) != -1) {
								fileIsValid = true;
								break;
							}
						}
						if (fileIsValid) {
							files.add(dir + sCurFileName);
						}
					} else {
						files.add(dir + sCurFileName);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return files;
	}

	/**
	 * Collects the root names in the order FileSystemRegistry reports them.
	 */
	private static Counter listRoots() {
		Counter roots = new Counter();
		Enumeration eRootList = FileSystemRegistry.listRoots();
		while (eRootList.hasMoreElements()) {
			roots.add((String) eRootList.nextElement());
		}
		return roots;
	}

	public final boolean isRmsMode() {
		return rmsMode;
	}

	public final void setRmsMode(boolean rmsMode) {
		this.rmsMode = rmsMode;
	}

	/**
	 * The decompressed archive holds an int count followed by that many entries, each a UTF name,
	 * an int size and that many bytes. Each entry is written through saveBytes to path + "/" +
	 * name.
	 */
	public final void unpackArchive(String file, String path) throws IOException {
		GameScreen.logStream.println("FileHelper: unpackJWA - Decompressing " + file + " to " + path);
		byte[] archive = loadBytes(file);
		archive = ByteDecompressor.decompress(archive);
		InputStream byteStream = new ByteArrayInputStream(archive);
		DataInputStream dataStream = new DataInputStream(byteStream);
		int numOfFiles = dataStream.readInt();
		GameScreen.logStream.println("FileHelper: unpackJWA - Decompressing " + numOfFiles + " files.");
		for (int i = 0; i < numOfFiles; i++) {
			// Yields between entries so other threads can run during a long unpack.
			Thread.yield();
			String fileName = dataStream.readUTF();
			// Wrapping the name in slashes catches a ".." segment anywhere: "a/../b" becomes
			// "/a/../b/" and "../x" becomes "/../x/", and both contain "/../".
			if (("/" + fileName + "/").indexOf("/../") != -1) {
				throw new IOException("FileHelper: unpackJWA - " + fileName + " is outside " + path);
			}
			GameScreen.logStream.print("FileHelper: unpackJWA - Decompressing " + fileName + "...");
			int fileSize = dataStream.readInt();
			byte[] fileBytes = new byte[fileSize];
			dataStream.read(fileBytes, 0, fileSize);
			fileName = path + "/" + fileName;
			saveBytes(fileName, fileBytes);
		}
		GameScreen.logStream.println("FileHelper: unpackJWA - Decompress complete.");
	}

	// Script calls are dispatched on the hash code of the method name.
	public final Object callMethod(String name, Object[] parameters, ScriptContext scope) {
		// Unmatched names, and any Exception raised by the chosen operation, give null. Checked
		// exceptions rethrown through sneakyThrow are also caught here.
		final int hash = name.hashCode();
		try {
			if (hash == -75248485) {
				return this.getBasePath();
			} else if (hash == 1984861095) {
				// Assigns basePath as given, without the slash handling setRoot and
				// changeDirectory apply.
				this.basePath = (String) parameters[0];
				return null;
			} else if (hash == -75175592) {
				return this.getRoot();
			} else if (hash == 1984933988) {
				this.setRoot((String) parameters[0]);
				return null;
			} else if (hash == -905814837) {
				this.changeDirectory((String) parameters[0]);
				return null;
			} else if (hash == 1369052181) {
				return this.loadImage((String) parameters[0]);
			} else if (hash == "getInputStream".hashCode()) {
				return this.openInputStream((String) parameters[0])[0];
			} else if (hash == "getOutputStream".hashCode()) {

				// Opens the file the same way openInputStream does, creating it or truncating it
				// to zero, and returns a stream the caller must close; closing the connection
				// first leaves the stream usable.
				String filename = ((String) parameters[0]);
				if (rmsMode) {
					throw new IOException("FileHelper Exception: Cant open output stream to RMWS files");
				}
				FileConnection file = null;
				if (filename.indexOf("://") == -1) {
					if (basePath.endsWith("/") == false) {
						file = (FileConnection) Connector.open(basePath + "/" + filename, Connector.READ_WRITE);
					} else {
						file = (FileConnection) Connector.open(basePath + filename, Connector.READ_WRITE);
					}
					GameScreen.logStream.println("FileHelper: openOutputStream - " + basePath + filename);
				} else {
					file = (FileConnection) Connector.open(filename, Connector.READ_WRITE);
					GameScreen.logStream.println("FileHelper: openOutputStream - " + filename);
				}
				if (!file.exists()) {
					file.create();
				} else {
					file.truncate(0);
				}
				OutputStream outputStream = file.openOutputStream();
				file.close();
				return outputStream;

			} else if (hash == "loadGIF".hashCode()) {
				return this.decodeGif((String) parameters[0]);

			} else if (hash == 1845282510) {
				return this.loadJson((String) parameters[0]);

			} else if (hash == 3327206) {
				return this.loadBytes((String) parameters[0]);

			} else if (hash == 163601886) {
				String filename = ((String) parameters[0]);
				Image img = ((Image) parameters[1]);
				int quality = ((Integer) parameters[2]);
				// Only names containing ".jpg" are encoded and saved; any other name is skipped
				// and null is returned.
				if (filename.toLowerCase().indexOf(".jpg") != -1) {
					try {
						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						long start = System.currentTimeMillis();
						GameScreen.logStream.print("Starting jpg comp on " + filename + "- ");

						// Encodes img at the given quality into byteStream, whose bytes are then
						// saved through saveBytes.
						Bundle jpegEncoder = new Bundle(img, quality, byteStream);
						jpegEncoder.encode();
						GameScreen.logStream.println("finished in " + (System.currentTimeMillis() - start) + "ms");
						this.saveBytes(filename, byteStream.toByteArray());
					} catch (OutOfMemoryError error) {
						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						long start = System.currentTimeMillis();
						GameScreen.logStream.print("Starting jpg comp on " + filename + "- ");

						Bundle jpegEncoder = new Bundle(img, quality, byteStream);
						jpegEncoder.encode();
						GameScreen.logStream.println("finished in " + (System.currentTimeMillis() - start) + "ms");
						this.saveBytes(filename, byteStream.toByteArray());
					}
				}
				return null;

			} else if (hash == 3522941) {
				this.saveBytes((String) parameters[0], (byte[]) parameters[1]);
				return null;
			} else if (hash == -615324122) {
				return new Boolean(this.fileExists((String) parameters[0]));
			} else if (hash == -1335458389) {
				this.deleteFile((String) parameters[0]);
				return null;

			} else if (hash == 598342129) {
				return new Integer(this.createDirectory((String) parameters[0]));

			} else if (hash == 1270535817) {
				String dir = (String) parameters[0];
				((Boolean) parameters[1]).booleanValue();
				return this.listFilesRecursive(dir, (Object[]) parameters[2]);

			} else if (hash == -1249364649) {
				return this.getFolderName();

			} else if (hash == 1341880512) {
				// milliseconds since 2000-01-01 00:00 UTC
				return new Integer((int) (this.getLastModified((String) parameters[0]) - 946684800000L));

			} else if (hash == 215834723) {
				return new Boolean(this.isDirectory((String) parameters[0]));

			} else if (hash == 1342335251) {
				// The long size is cast to int, so sizes above Integer.MAX_VALUE wrap.
				return new Integer((int) this.getFileSize((String) parameters[0]));

			} else if (hash == -1224426013) {
				return FileHelper.listRoots();

			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable leaves here as is; the
		// RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
		// treats the path as ending.
		throw (T) thrown;
	}
}
