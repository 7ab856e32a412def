/*
 * Keeps a table of twenty widget slots and moves each widget between the file store, the remote
 * servers and the script engine. Slot 0 holds the gallery tile, so the per-slot loops start at 1.
 * widinst.json lists each slot's tmoId in slot order, and each widget keeps its definition, icons,
 * feed, settings and package in a directory named by that tmoId. Install, upgrade and removal
 * fetch definitions and packages over HTTP, unpack them, register or delete push observers, and
 * run the widget script's onActivate or onDeactivate. Three static flags affect these calls:
 * cancelRequested is polled between steps, directConnect chooses how URLs are opened, and
 * galleryInstall replaces the download with a locally stored package.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Slots are read directly through the inherited items array and size. The finders and the scan
 * loops index items[1] to items[19] without a size check, so the table is expected to be filled by
 * loadInstalledWidgets or resetWidgets first.
 */
public final class WidgetInfoHelper extends Counter implements DialogListener
{
	/**
	 * Created lazily by getInstance; the constructor is public, so other instances can still be
	 * built directly.
	 */
	private static WidgetInfoHelper instance = null;
	/**
	 * Polled between the steps of installWidget and doWidgetUpdate; a true value makes them throw
	 * and abandon the operation. Both methods reset it to false in their finally blocks, and
	 * installWidget also clears it on entry.
	 */
	public static boolean cancelRequested = false;
	/**
	 * When true, the observer and feed requests open their URL with Connector.open instead of the
	 * app's getWNWConnection. installWidget holds it true for its whole run and clears it on every
	 * exit, and scanAndInstallWidgets sets it around each install.
	 */
	public static boolean directConnect = false;
	/**
	 * When true, installWidget skips the package download and unpacks the package already stored
	 * under the widget definition id's directory; only scanAndInstallWidgets sets it, and it
	 * clears the flag again in a finally block.
	 */
	public static boolean galleryInstall = false;
	
	/**
	 * Synchronized so that two threads making the first call at the same time cannot each create
	 * an instance.
	 */
	public static synchronized WidgetInfoHelper getInstance()
	{
		if (WidgetInfoHelper.instance == null)
		{
			WidgetInfoHelper.instance = new WidgetInfoHelper();
		}
		
		return WidgetInfoHelper.instance;
	}
	
	public WidgetInfoHelper()
	{
		super(0);
	}

	/**
	 * Compares the definition id of slots 1 to 19 in order and returns the first match, or null.
	 * Blank slots have an empty definition id, so an empty argument matches the first blank slot.
	 */
	public final Object findWidgetByDefinitionId(String definitionId)
	{
		for (int i = 1; i < 20; ++i)
		{
			if (((WidgetInfo)items[i]).widgetDefinitionId.compareTo(definitionId) == 0)
			{
				return items[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Unlike findWidgetByDefinitionId, this skips slots whose tmoId is empty, so an empty argument
	 * never matches a blank slot. processObservationResponse uses it to map an observation's
	 * correlationId back to its widget.
	 */
	private Object findWidgetByTmoid(String tmoId)
	{
		for (int i = 1; i < 20; ++i)
		{
			if (((WidgetInfo)items[i]).tmoId.length() != 0 && ((WidgetInfo)items[i]).tmoId.compareTo(tmoId) == 0)
			{
				return items[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the index of the first slot after 0 whose definition id is empty, or size when none
	 * is. Slot 0 is never tested, so the count includes the gallery tile: with the gallery in slot
	 * 0, widgets in slots 1 and 2 and slot 3 empty, the result is 3.
	 */
	public final int getWidgetCount()
	{
		int count = size;

		for (int i = 1; i < size; ++i)
		{
			if (((WidgetInfo)items[i]).widgetDefinitionId.length() == 0)
			{
				count = i;
				break;
			}
		}
		
		return count;
	}
	
	/**
	 * Nothing happens for slot 0 or for a slot with no tmoId. Otherwise the observer is deleted,
	 * the widget's onDeactivate runs, the later slots shift down and the widget's stored files are
	 * deleted. Failures are logged with the definition id and propagated.
	 */
	public final void removeWidget(int idx) throws ScriptStopException
	{
		try
		{
			if (((WidgetInfo)get(idx)).tmoId.length() == 0 || idx == 0)
				return;
			
			if (((WidgetInfo)get(idx)).usePush)
			{
				try
				{
					removeNotificationObserver((WidgetInfo)get(idx));
				}
				catch (Exception excep)
				{
					// A ScriptStopException aborts the whole removal. Any other observer failure
					// is only logged, so the widget is still removed locally even when the
					// server-side observer could not be deleted.
					if (excep instanceof ScriptStopException)
					{
						GameScreen.logStream.println("WidgetInfoHelper: removeWidget - data cost exception observer removal failed");
						throw (ScriptStopException)excep;
					}
					GameScreen.logStream.println("WidgetInfoHelper: removeWidget - observer removal failed, continuing");
				}
			}		
			
			// loadWidgetScript does nothing when a script is already loaded, so the script that
			// receives onDeactivate can be one that is already loaded.
			WidgetInfoHelper.loadWidgetScript((WidgetInfo)get(idx));
			
			if (WNW4.WnwApp.getInstance2().getScriptContext()!=null && WNW4.WnwApp.getInstance2().getScriptScope()!=null && WNW4.WnwApp.getInstance2().getScriptRunner()!=null)
			{
				try
				{
					 // The deactivate hook runs before the script is unloaded; a failure in either
					 // step is printed, and scripting is reset afterwards in both cases.
					 WNW4.WnwApp.getInstance2().getScriptRunner().callMethod("onDeactivate", (Object[])null,  WNW4.WnwApp.getInstance2().getScriptScope());
					 WNW4.WnwApp.getInstance2().unloadScript();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Unloaded, so the next widget's own script loads
				WNW4.WnwApp.getInstance2().resetScripting();
			}
		
			// Read before the shift below, because the shift overwrites items[idx].
			String tmoId = ((WidgetInfo)items[idx]).tmoId;			
			// The tmoId is captured here because it names the widget's directory, which is deleted
			// once the slots have moved.
			GameScreen.logStream.println("WidgetInfoHelper: removeWidget - Removing widget index " +  String.valueOf(idx) + " with TMOID of " + tmoId);

			// Shift the following widgets down unless this is the last one
			if (idx != getWidgetCount() - 1)
			{
				// getWidgetCount is evaluated again on each pass, yet it stays the same: the last
				// occupied slot keeps its widget until it is blanked afterwards. Example: count 5
				// and idx 2 gives items[2]=items[3], then items[3]=items[4], then slot 4 becomes
				// blank.
				for (int i = idx + 1; i < getWidgetCount(); ++i)
				{
					items[i - 1] = items[i];
				}

				// Blank end of array
				items[getWidgetCount() - 1] = new WidgetInfo(Screen.blankImage, getWidgetCount() - 1);
			}
			else
			{
				// The removed widget is the last one, so its slot is simply overwritten with a
				// blank tile through insertWidget, which also sets the tile's position.
				insertWidget(idx, new WidgetInfo(Screen.blankImage, idx));
			}
			
			try
			{
				// The widget's storage is deleted by tmoId; an IOException is only logged, so the
				// slot change above stands even when the files remain.
				FileHelper.getInstance().deleteFile(tmoId);
			}
			catch (IOException e)
			{
				GameScreen.logStream.println("WidgetInfoHelper: removeWidget - Error removing widget " +  String.valueOf(idx));
			}
		}
		catch (Exception e)
		{
			// Reached for failures other than the observer ones handled above; the exception is
			// printed and rethrown to the caller.
			GameScreen.logStream.println("WidgetInfoHelper: removeWidget - Error removing notification from server for widget " + ((WidgetInfo)get(idx)).widgetDefinitionId);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * An idx of -1 picks the first slot from 1 to 19 with an empty definition id and returns -1
	 * when all are full. Any other index is used as given, with no range check. The widget's
	 * position is set to the chosen slot, and the slot is returned.
	 */
	public final int insertWidget(int idx, Object widget)
	{
		if (idx == -1)
		{
			boolean foundEmpty = false;
			for (int i = 1; i < 20; ++i)
			{
				if (((WidgetInfo)items[i]).widgetDefinitionId.length() == 0)
				{
					foundEmpty = true;
					idx = i;
					break;
				}
			}
			
			if (!foundEmpty)
				return -1;
		}
		
		// reserve is called on the index before the widget is stored there with set.
		reserve(idx);
		((WidgetInfo)widget).position = idx;
		set(idx, widget);
		return idx;
	}

	/**
	 * Installs every widget package found in the file store that is not already in a slot. Only
	 * directories qualify, and a name is skipped if it contains "gallery" or parses as an integer.
	 * Each widget passes through installWidget, insertWidget and saveWidget, and both install
	 * flags are set for it. Always returns 0.
	 */
	public final int scanAndInstallWidgets() throws IOException
	{
		Enumeration files = FileHelper.getInstance().listFiles();

		if (files != null && files.hasMoreElements())
		{
			while (files.hasMoreElements())
			{
				String wnwDir = (String) files.nextElement();
				// Turns a listing entry such as "news/" into "news": the slash becomes a space and
				// trim removes it. A slash inside the name becomes a space too.
				String savedWidget = wnwDir.replace('/', ' ').trim();
				
				if (FileHelper.getInstance().isDirectory(savedWidget))
				{
					if (savedWidget.indexOf("gallery") == -1)
					{
						// Skip directories named by a numeric id
						try
						{
							// When parsing succeeds there is no exception and the directory is
							// skipped. Only a name that fails to parse, for example "news" but not
							// "123", reaches the install code in the catch block.
							Integer.parseInt(savedWidget);
						}
						catch(Exception e)
						{
							WidgetInfo widInfo = new WidgetInfo();

							try
							{
								// Any failure reading the definition or the icon makes the
								// continue below skip the directory with no alert.
								JsonObject widDef = FileHelper.getInstance().loadJson(savedWidget + "/widdef.json");
								
								// After the definition is read, the icon is loaded from the
								// directory unless iconUrl is empty or is the literal "icon"; in
								// those cases the skin's default image is used.
								widInfo.readWidgetInfo(widDef);

								// Load the icon
								if (widInfo.iconUrl.length() > 0 && widInfo.iconUrl.compareTo("icon") != 0)
								{
									// Try to load the icon
									widInfo.iconImage = FileHelper.getInstance().loadImage(savedWidget + "/" + widInfo.iconUrl);
								}
								else
								{
									// Load in the default icon
									widInfo.iconImage = WNW4.WnwApp.getInstance2().skin.getImage(16);
								}
								
							}
							catch (Exception e1)
							{
								continue;
							}

							// Make sure its not a duplicate
							boolean isDuplicate = false;
							// The scan stops at the first empty slot, so it assumes the installed
							// widgets are packed from slot 1 with no gaps.
							for (int idx = 1; idx < 20; ++idx)
							{
								if (((WidgetInfo)items[idx]).widgetDefinitionId.length() == 0)
								{
									break;
								}

								if (((WidgetInfo)items[idx]).widgetDefinitionId.compareTo(widInfo.widgetDefinitionId) == 0)
								{
									isDuplicate = true;
									break;
								}
							}
							
							if(!isDuplicate)
							{
								// Both flags are set before the install so that its feed and
								// observer requests use Connector.open and the package comes from
								// local storage; the finally block below clears them.
								WidgetInfoHelper.directConnect = true;
								WidgetInfoHelper.galleryInstall = true;
								
								try
								{

									// getWidgetCount includes slot 0, so a count below 20 means at
									// least one of slots 1 to 19 is free. Example: a count of 19
									// leaves slot 19 free.
									if (this.getWidgetCount() < 20)
									{
										// The order matters: installWidget obtains the tmoId from
										// the server and unpacks the files, insertWidget then
										// takes the first free slot, and saveWidget with true
										// writes the widget files and the slot list.
										this.installWidget(widInfo);
										this.insertWidget(-1, widInfo);
										this.saveWidget(widInfo, true);
										AlertWidget.getInstance().closeAfterDelay();
									}
									else
									{
										AlertWidget.getInstance().closeAfterDelay();
										// The table is full, so the progress alert is closed and a
										// queued alert reports the widget limit instead.
										AlertWidget.getInstance().enqueueAlert(112, 1, WNW4.WnwApp.getInstance2().strings.getString("maxnumwidgetstitle"), WNW4.WnwApp.getInstance2().strings.getString("maxnumwidgetstxt"), false);
									}
								
								}
								
								catch (Exception ex)
								{
									// An InterruptedException is raised only by the cancel checks
									// in installWidget; the partly created storage under the tmoId
									// is deleted with no error alert.
									if (ex instanceof InterruptedException)
									{
										// User cancelled
										AlertWidget.getInstance().closeAfterDelay();

										try
										{
											FileHelper.getInstance().deleteFile(widInfo.tmoId);
										}
										catch (Exception e2)
										{
										}
									}
									else
									{
										try
										{
											AlertWidget.getInstance().closeAfterDelay();
											// The install error alert is shown only when the file
											// store is not full; an IOException from this check
											// leaves the alert unshown but still deletes the
											// partial install below.
											if (!WNW4.WnwApp.isFileStoreFull())
											{
												AlertWidget.getInstance().enqueueAlert(1001, 1, WNW4.WnwApp.getInstance2().strings.getString("alertwidgeterrortitle"), WNW4.WnwApp.getInstance2().strings.getString("alertwidgetinstallerrortxt"), false);
												AlertWidget.getInstance().showNextAlert();
											}
										}
										catch(IOException exh){}
										
										try
										{
											FileHelper.getInstance().deleteFile(widInfo.tmoId);
										}
										catch (Exception e2)
										{
										}
									}
								}

								finally
								{
									// Runs after every install attempt, so a later scan or install
									// starts with both flags false.
									WidgetInfoHelper.directConnect = false;
									WidgetInfoHelper.galleryInstall = false;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			//Nothing found
			return 0;
		}
		
		// Returns 0 both when files were found and when none were.
		return 0;
	}

	/**
	 * Installs one widget in stages: it posts the definition id to the gallery server, takes the
	 * tmoId and version from the reply, creates the widget directory, fetches the feed, downloads
	 * the package, registers a push observer and unpacks the package. Progress goes 30, 50, 75,
	 * 100, and cancelRequested is polled between stages. Any failure closes the open streams,
	 * clears directConnect and is rethrown.
	 */
	public final int installWidget(WidgetInfo widInfo) throws InterruptedException, ScriptStopException
	{
		HttpConnection conn = null;
		DataOutputStream os = null;
		DataInputStream is = null;
		
		// reset cancel request
		WidgetInfoHelper.cancelRequested = false;
		// Held true for the whole install so that refreshWidgetFeed and setupNotificationObserver,
		// called below, open their URLs with Connector.open.
		WidgetInfoHelper.directConnect = true;
		
		GameScreen.logStream.println("Install start heap = " + Runtime.getRuntime().freeMemory());
		
		try
		{
			// A progress alert is queued and shown before any network work starts.
			AlertWidget.getInstance().enqueueAlert(100, 2, WNW4.WnwApp.getInstance2().strings.getString("installtitle"), WNW4.WnwApp.getInstance2().strings.getString("installtxt"), true);
			AlertWidget.getInstance().showNextAlert();
			
			conn = WNW4.WnwApp.getInstance2().getWNWConnection(WNW4.WnwSettings.getInstance().galleryServer + 
					WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.postwidgetrecord"));

			// Read after getWNWConnection returns; when false, the install stops with a
			// ScriptStopException, and the handler below closes the connection.
			if(WNW4.WnwApp.connectionAllowed == false)
				throw new ScriptStopException();
			
			conn.setRequestMethod(HttpConnection.POST);			
			conn.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + " TMobileWNWMM/4.0 (KDB 2.0; " +
					WNW4.WnwApp.getInstance2().midlet.getAppProperty("TMO-PlatformToken") +")");
			
			if (WNW4.WnwApp.emulatorMode)
			{
				conn.setRequestProperty("x-up-calling-line-id", WNW4.WnwSettings.getInstance().proxyHost);
			}

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			os = conn.openDataOutputStream();
			// The request body is one form field that carries the widget definition id.
			os.write(("widget-definition-id=" + widInfo.widgetDefinitionId).getBytes());

			is = conn.openDataInputStream();

			// Cancellation is checked once the response stream is open and again after the reply
			// has been read and the connection closed.
			if (WidgetInfoHelper.cancelRequested)
				throw new InterruptedException("WidgetInfoHelper: installWidget - Install cancelled");

			WNW4.WnwApp.updateProgress(30);
			String json = WNW4.WnwApp.getInstance2().readStream(is);
			
			is.close();
			os.close();
			conn.close();
			
			if (WidgetInfoHelper.cancelRequested)
				throw new InterruptedException("WidgetInfoHelper: installWidget - Install cancelled");
	
			// The reply must contain a widgetdescriptor object with widgetid and version; if
			// either is missing the lookup fails and the install aborts before any directory
			// exists.
			widInfo.cachedInfo = new JsonObject(json);
			widInfo.tmoId = widInfo.cachedInfo.getObject("widgetdescriptor").getString("widgetid");
			widInfo.version = widInfo.cachedInfo.getObject("widgetdescriptor").getString("version");

			// The first upgrade check is scheduled one interval after the install, so
			// checkWidgetUpgrade skips this widget until then.
			widInfo.nextUpdateCheck = System.currentTimeMillis() + WNW4.WnwSettings.getInstance().getWidgetUpgradeInterval();
			
			// Provision the directory structure
			FileHelper.getInstance().createDirectory(widInfo.tmoId);
			GameScreen.logStream.println("Create Dir heap = " + Runtime.getRuntime().freeMemory());
			
			// The directory has to exist before the feed fetch below, because refreshWidgetFeed
			// writes feed.json into it.
			if (WidgetInfoHelper.cancelRequested)
			{
				throw new InterruptedException("WidgetInfoHelper: installWidget - Install cancelled");
			}
			
			// Load up the feed data
			if (widInfo.noFeed == false)
				refreshWidgetFeed(widInfo, true);
			
			// refreshWidgetFeed returns without fetching when the network or roaming settings
			// forbid a connection or the widget is not active, and the install then carries on
			// with no feed.
			if (WidgetInfoHelper.cancelRequested)
				throw new InterruptedException("WidgetInfoHelper: installWidget - Install cancelled");			
			
			WNW4.WnwApp.updateProgress(50);
			
			GameScreen.logStream.println("updateFeedData heap = " + Runtime.getRuntime().freeMemory());

			// Only a normal install downloads the package, from the downloadurl in the descriptor
			// the server returned.
			if (WidgetInfoHelper.galleryInstall == false)
			{
				// Open up a reference to the widget package
				conn = (HttpConnection)Connector.open(widInfo.cachedInfo.getObject("widgetdescriptor").getString("downloadurl"));
				
				// The helper returns the connection to read from as element 0 and its input stream
				// as element 1, so both variables are replaced.
				Object objs[] = WNW4.WnwApp.getInstance2().openConnection(conn, HttpConnection.GET, "");
				
				conn = (HttpConnection)objs[0];
				is = (DataInputStream)objs[1];
	
				// Only continue if the cancel wasn't pushed
				if (WidgetInfoHelper.cancelRequested)
					throw new InterruptedException("WidgetInfoHelper: installWidget - Install cancelled");
	
				// Any status other than 200 throws an exception with an empty message, which takes
				// the generic failure path.
				if (conn.getResponseCode() != HttpConnection.HTTP_OK)
					throw new Exception("");
	
				// Load up the WND Pack
				byte[] encryptedWidget = conn.getLength() < 0 ? WNW4.WnwApp.readBytes(is) : new byte[(int)conn.getLength()];
				
				// An unknown length (negative) is read to the end of the stream by readBytes. A
				// known length, such as 5120, gets an array of exactly that size, filled by
				// readFully.
				if (conn.getLength() >= 0)
					is.readFully(encryptedWidget);	
				is.close();
				conn.close();
				
				GameScreen.logStream.println("Wid Download heap = " + Runtime.getRuntime().freeMemory());
				
				// Save off the wnw pack
				FileHelper.getInstance().saveBytes(widInfo.tmoId + "/" + widInfo.tmoId + ".wnw", encryptedWidget);
				// The package is saved as <tmoId>/<tmoId>.wnw, the file that the unpack step below
				// reads back.
				GameScreen.logStream.println("save Wid heap = " + Runtime.getRuntime().freeMemory());
	
			}
			
			WNW4.WnwApp.updateProgress(75);
			
			// Register the notification observer
			if (widInfo.usePush && !widInfo.noFeed)
			{
				// The observed URL is the same feed URL that refreshWidgetFeed fetches, built from
				// the notification server, the getwidgetfeed path and the definition id, and both
				// timing arguments are 30.
				setupNotificationObserver(WNW4.WnwSettings.getInstance().notificationServer + 
						WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.getwidgetfeed") + 
						widInfo.widgetDefinitionId, widInfo, 30, 30);
				
				GameScreen.logStream.println("setupNotificationObserver heap = " + Runtime.getRuntime().freeMemory());
			}
			
			// Only continue if the cancel wasn't pushed
			if (WidgetInfoHelper.cancelRequested)
				throw new InterruptedException("WidgetInfoHelper: installWidget - Install cancelled");
			
			// The package is unpacked into the tmoId directory either way; a gallery install reads
			// the package stored under the definition id's directory instead of the one just
			// downloaded.
			if (WidgetInfoHelper.galleryInstall == false)
			{
				// Unpack the downloaded widget
				FileHelper.getInstance().unpackArchive(widInfo.tmoId + "/" + widInfo.tmoId + ".wnw", widInfo.tmoId);
			}
			else
			{
				// Unpack the widget from its definition directory
				FileHelper.getInstance().unpackArchive(widInfo.widgetDefinitionId + "/" + widInfo.widgetDefinitionId + ".wnw", widInfo.tmoId);
			}
			GameScreen.logStream.println("Unpack Wid heap = " + Runtime.getRuntime().freeMemory());
			
			// If a cancel was requested stop here
			if (WidgetInfoHelper.cancelRequested)
				throw new InterruptedException("WidgetInfoHelper: installWidget - Install cancelled");

			WNW4.WnwApp.updateProgress(100);
			
			// Cleared on success as well; the finally block clears it again together with
			// cancelRequested.
			WidgetInfoHelper.directConnect = false;
		}
		catch (Error e)
		{
			// Errors get the same stream cleanup as exceptions, and close failures are ignored so
			// that the original error is the one rethrown.
			try
			{
				if (os != null)
					os.close();

				if (is != null)
					is.close();
				
				if (conn != null)
					conn.close();
			}
			catch(Exception e2)
			{
			}

			WidgetInfoHelper.directConnect = false;
			throw e;
		}
		catch (Exception e)
		{
			try
			{
				if (os != null)
					os.close();

				if (is != null)
					is.close();
				
				if (conn != null)
					conn.close();
			}
			catch(Exception e2)
			{
			}

			WidgetInfoHelper.directConnect = false;
			// rethrow lets checked exceptions such as IOException or InterruptedException reach
			// the caller unchanged, even though the method does not declare them.
			throw rethrow(e);
		}
		finally
		{
			// Runs on every exit, so a cancel request made during one install cannot cancel the
			// next one.
			WidgetInfoHelper.directConnect = false;
			WidgetInfoHelper.cancelRequested = false;
		}
		
		return 0;
	}

	/**
	 * Returns -1 with no requests when there is no network, or when the roaming state is not
	 * allowed: roaming needs connectRoaming, and not roaming needs connectNotRoam. Otherwise every
	 * active, non-blank widget in slots 1 to 19 whose observer refresh is due is registered again
	 * with its stored URL and timings, then saved. A failure on one widget is logged and the loop
	 * moves on.
	 */
	public final int checkAndRefreshObservers()
	{
		// Bail if no network
		if (WNW4.WnwApp.getInstance2().checkNetwork() == false)
			return -1;
		
		if ((WNW4.WnwApp.getInstance2().isRoaming() == true && WNW4.WnwSettings.getInstance().connectRoaming == false) ||
			 (WNW4.WnwApp.getInstance2().isRoaming() == false && WNW4.WnwSettings.getInstance().connectNotRoam == false))
		{
			return -1;
		}

		WidgetInfo widInfo = null;
		// Skip the gallery entry
		
		for (int idx = 1; idx < 20; ++idx)
		{
			
			try
			{
				widInfo = (WidgetInfo)items[idx];
				GameScreen.logStream.println("WidgetInfoHelper: checkAndRefreshObservers - Checking widget " + widInfo.title);
				
				//skip blank widgets
				if (widInfo.tmoId.compareTo("blank") == 0 || widInfo.tmoId.length() == 0)
				{
					continue;
				}
				
				//Skip non active widgets
				if (widInfo.active == false)
				{
					continue;
				}
				
				// -1 is the value removeNotificationObserver stores once an observer is deleted,
				// so widgets with no observer are never registered again here.
				if (widInfo.nextObserverRefresh == -1)
				{
					continue;
				}
				
				// The refresh is due once the current time reaches nextObserverRefresh. Example: a
				// due time of 1000 and a current time of 999 gives -1, so the widget is skipped.
				if ((System.currentTimeMillis() - widInfo.nextObserverRefresh) < 0)
				{
					continue;
				}
				
				// The arguments stored by the last successful registration are reused, and the
				// widget is saved without rewriting the slot list.
				setupNotificationObserver(widInfo.observerUrl, widInfo, widInfo.observerPoll, widInfo.observerDelay);
				saveWidget(widInfo, false);
			}
			catch (Exception e)
			{
				// widInfo always holds the slot being processed here, because the exceptions this
				// catch handles can only come after it is assigned.
				GameScreen.logStream.println("WidgetInfoHelper: checkAndRefreshObservers - Problem refreshing observer for widget " + widInfo.title);
				GameScreen.logStream.println("WidgetInfoHelper: checkAndRefreshObservers - URL " + widInfo.observerUrl);
				GameScreen.logStream.println("WidgetInfoHelper: checkAndRefreshObservers - POLL " + widInfo.observerPoll);
				GameScreen.logStream.println("WidgetInfoHelper: checkAndRefreshObservers - DELAY " + widInfo.observerDelay);
			}
		}
		
		return 0;
	}
	/**
	 * This forces a overwrite every time
	 */
	public final void setupNotificationObserver(String url, WidgetInfo widInfo, int pollingInterval, int maxStoreTime)
	{
		//If we are in the emulator, don't try to register
		if (WNW4.WnwApp.emulatorMode)
		{
			// In emulator mode nothing is sent, and the widget's observer fields keep their old
			// values.
			GameScreen.logStream.println("WidgetInfoHelper: setupNotificationObserver - Notification platform not available on emulator");
			return;
		}
		
		try
		{
			// force a delete of any old one
			try
			{
				// Any existing observer is deleted first, and a failure to delete is logged and
				// ignored, so that registration replaces rather than adds.
				removeNotificationObserver(widInfo);
			}
			catch(Exception e)
			{
				GameScreen.logStream.println("WidgetInfoHelper: setupNotificationObserver - Removal of any old observer failed, continuing");
			}
			
			HttpConnection conn = null;
			DataInputStream is = null;
			DataOutputStream os = null;

			try
			{
				// Register widget update notification
				String observerUrl = WNW4.WnwSettings.getInstance().notificationServer + 
					WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.postobserver") + widInfo.tmoId + ".json";
				
				// Connector.open is used while an install holds directConnect; at other times the
				// app's connection helper is used.
				if (WidgetInfoHelper.directConnect)
				{
					conn = (HttpConnection)Connector.open(observerUrl);
				}
				else
				{
					conn = WNW4.WnwApp.getInstance2().getWNWConnection(observerUrl);
				}
				
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("User-Agent", System.getProperty("microedition.platform") +
						" TMobileWNWMM/4.0 (KDB 2.0; " +
						WNW4.WnwApp.getInstance2().midlet.getAppProperty("TMO-PlatformToken") +")");
				
				if (WNW4.WnwApp.emulatorMode)
				{
					conn.setRequestProperty("x-up-calling-line-id", WNW4.WnwSettings.getInstance().proxyHost);
				}
				
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				os = conn.openDataOutputStream();
				
				// Build JSON Params
				JsonObject params = new JsonObject();
				// The body is JSON text with the observed URL and the two timing values from the
				// caller.
				params.put("url", url);
				params.put("pollingInterval", pollingInterval);
				params.put("maxStoreTime", maxStoreTime);
				
				GameScreen.logStream.println("WidgetInfoHelper: setupNotificationObserver - Widget " + widInfo.widgetDefinitionId + " params " + url + " " + pollingInterval + " " + maxStoreTime);

				os.write(params.toString().getBytes());
				
				is = conn.openDataInputStream();

				WNW4.WnwApp.updateProgress(90);

				// Both 200 and 303 count as success; any other status closes the streams and
				// throws, leaving the observer fields unchanged.
				if (conn.getResponseCode() != HttpConnection.HTTP_SEE_OTHER && conn.getResponseCode() != HttpConnection.HTTP_OK)
				{
					os.close();
					is.close();
					conn.close();
					throw new Exception("WidgetInfoHelper: setupNotificationObserver - Failed on widget " + widInfo.title);
				}

				if (conn.getResponseCode() == HttpConnection.HTTP_SEE_OTHER)
				{
					// For a 303 the redirects are followed, and the reply is read from the final
					// connection and stream that come back.
					Object objs[] = WNW4.WnwApp.getInstance2().resolveRedirects(conn, is);
					conn = (HttpConnection)objs[0];
					is = (DataInputStream)objs[1];
				}
				
				String result = WNW4.WnwApp.getInstance2().readStream(is);
				
				GameScreen.logStream.println("WidgetInfoHelper: setupNotificationObserver - Widget " + widInfo.widgetDefinitionId + " success " + result);

				// 60 * 60000 * 48 = 172,800,000 ms, which fits in an int; the stored URL, poll and
				// delay let checkAndRefreshObservers send this same registration again when the
				// time passes.
				widInfo.nextObserverRefresh = System.currentTimeMillis() + (60 * 60000 * 48); // 48 Hours
				widInfo.observerUrl = url;
				widInfo.observerPoll = pollingInterval;
				widInfo.observerDelay = maxStoreTime;

				is.close();
				os.close();
				conn.close();

			}
			catch (Exception e)
			{
				try
				{
					if (os != null)
						os.close();
					if (is != null)
						is.close();
					if (conn != null)
						conn.close();
				}
				catch(Exception e2)
				{
				}
				
				// Streams are closed, ignoring close failures, and the exception is rethrown; the
				// outer catch passes checked exceptions through rethrow.
				throw e;
			}
		} 
		catch (Exception e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Sends a POST to the deleteobserver path followed by the tmoId and "/delete"; only a 204
	 * reply counts as success. On success the observer fields are cleared, and -1 stops
	 * checkAndRefreshObservers from registering again. Any other reply throws and leaves the
	 * fields as they were.
	 */
	public static void removeNotificationObserver(WidgetInfo widInfo)
	{
		try
		{
			HttpConnection conn = null;
			DataInputStream is = null;
			
			try
			{
				// Remove widget update notification
				String observerUrl = WNW4.WnwSettings.getInstance().notificationServer +
					WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.deleteobserver") + widInfo.tmoId + "/delete";
				
				// The connection method is chosen as in setupNotificationObserver, so deletions
				// made during an install also use Connector.open.
				if (WidgetInfoHelper.directConnect)
					conn = (HttpConnection)Connector.open(observerUrl);
				else
					conn = WNW4.WnwApp.getInstance2().getWNWConnection(observerUrl);

				Object objs[] = WNW4.WnwApp.getInstance2().openConnection(conn, HttpConnection.POST, "");
				
				conn = (HttpConnection)objs[0];
				is = (DataInputStream)objs[1];
				
				if (conn.getResponseCode() != HttpConnection.HTTP_NO_CONTENT)
				{
					is.close();
					conn.close();
					throw new Exception("WidgetInfoHelper: removeNotificationObserver - Failed on widget " + widInfo.title);
				}
				
				GameScreen.logStream.println("WidgetInfoHelper: removeNotificationObserver - Widget " + widInfo.widgetDefinitionId + " removed");

				is.close();
				conn.close();
				
				widInfo.nextObserverRefresh = -1;
				widInfo.observerUrl = "";
				widInfo.observerPoll = 0;
				widInfo.observerDelay = 0;
			}
			catch (Exception e)
			{
				// A failure while closing here replaces the original exception, and that failure
				// is what the outer catch rethrows.
				if (is != null)
					is.close();

				if (conn != null)
					conn.close();
				
				throw e;
			}
		} 
		catch (Exception e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Pulls the pending observations from the notification server and writes the decoded reply to
	 * bgnotification.json, then clears hasPendingNotification and saves the settings. Only the
	 * roaming settings are checked, and a forbidden state returns early with the reason logged.
	 * Request failures are logged and swallowed; only a failure while closing reaches the outer
	 * rethrow.
	 */
	public static void getNotificationObservations()
	{
		try
		{
			HttpConnection conn = null;
			DataInputStream is = null;
			
			try
			{
				GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Checking connection is allowed (roaming/flight mode)");
				if ((WNW4.WnwApp.getInstance2().isRoaming() == true && WNW4.WnwSettings.getInstance().connectRoaming == false) ||
					 (WNW4.WnwApp.getInstance2().isRoaming() == false && WNW4.WnwSettings.getInstance().connectNotRoam == false))
				{
					GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Connection check returned FALSE:");
					GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - isRoaming = " + String.valueOf(WNW4.WnwApp.getInstance2().isRoaming()));
					GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - connectNotRoam = " + String.valueOf(WNW4.WnwSettings.getInstance().connectNotRoam));	
					GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - connectRoaming = " + String.valueOf(WNW4.WnwSettings.getInstance().connectRoaming));	
					return;
				}
					
				GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Building connection to " + WNW4.WnwSettings.getInstance().notificationServer + WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.popobservations"));
				
				conn = WNW4.WnwApp.getInstance2().getWNWConnection(WNW4.WnwSettings.getInstance().notificationServer + WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.popobservations"));

				Object objs[] = WNW4.WnwApp.getInstance2().openConnection(conn, HttpConnection.POST, "");
				
				conn = (HttpConnection)objs[0];
				is = (DataInputStream)objs[1];
				
				GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Getting Connection to Obs Server " + WNW4.WnwSettings.getInstance().notificationServer + WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.popobservations"));
				
				// Any status other than 200 closes the streams and throws, and the catch below
				// swallows it, so the pending flag stays set for a later attempt.
				if (conn.getResponseCode() != HttpConnection.HTTP_OK)
				{
					is.close();
					conn.close();
					throw new Exception("WidgetInfoHelper: UpdateFeedData - Unexpected response code - " + String.valueOf(conn.getResponseCode()) + ":" + conn.getResponseMessage());
				}
				
				// Sort out the responses			
				GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - At destination URL, pulling stream");
				String json = WNW4.WnwApp.getInstance2().readStream(is).toString();
				// The reply is decoded with TextUtil before it is saved, and the same decoding is
				// applied to feeds in refreshWidgetFeed.
				json = TextUtil.decode(json);
				
				is.close();
				conn.close();
				
				GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - " + String.valueOf(json));
				GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Complete, building JSON objects");
				FileHelper.getInstance().saveBytes( "bgnotification.json", json.getBytes());
				
				// The flag is cleared only after the file has been saved, so a failed save leaves
				// the notification pending.
				WNW4.WnwSettings.getInstance().hasPendingNotification = false;
				WNW4.WnwSettings.getInstance().saveSettings();
			}
			catch(Exception e)
			{
				GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - " + String.valueOf(e.getMessage()));
				GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Failure getting observation notifications");
				
				if (is != null)
					is.close();

				if (conn != null)
					conn.close();
			}
		}
		catch (Exception e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Applies each entry of the resourceevents array to the widget whose tmoId equals its
	 * correlationId. An entry is used only when it has status 200 and a body that is neither
	 * missing nor JSON null; a missing status counts as 0 and a missing correlationId as "-1".
	 * Matched widgets get their feed replaced, run their soft alert script if they have one, and
	 * are saved.
	 */
	public final void processObservationResponse(JsonObject response)
	{
		
		try
		{
			WidgetInfo widInfo = null;
			JsonObject feed = null;
			JsonObject obsJson = null;
			JsonArray obs = null;
			
			GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Complete, building JSON objects");
	
			GameScreen.logStream.println(response.toString());
			obs = response.getArray("resourceevents");
	
			if(obs != null)
			{
	
				// For each returned widget
				for(int idx = 0; idx < obs.size(); ++idx)
				{
					GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Processing observer " + String.valueOf(idx));
					obsJson = obs.getObject(idx);
					// Bail we have no information
					if(obsJson == null)
					{
						continue;
					}
					// An absent status reads as 0, so entries without a status are skipped like
					// failed ones.
					if(obsJson.getInt("status", 0) != 200)
					{
						continue;
					}
					if(obsJson.get("body") == null || obsJson.get("body") ==  JsonObject.NULL)
					{
						continue;
					}

					// Find the installed widget that matches
					widInfo = (WidgetInfo)findWidgetByTmoid(obsJson.getString("correlationId", "-1"));

					// if we didn't find a matching widget, bail
					if(widInfo == null)
					{
						continue;
					}
					GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Found WidInfo");

					if(widInfo.noFeed == false)
					{
						GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Getting feed");
						// The body arrives as a string, so it is parsed into a JSON object before
						// it becomes the widget's feed.
						feed = new JsonObject(obsJson.getString("body"));
						
						GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Getting realwiddef");
						
						GameScreen.logStream.println("WidgetInfoHelper: getNotificationObservations - Setting feed JSON");
						widInfo.feed = feed;
						// 48 * 60 * 60000 = 172,800,000 ms, the same 48 hours that
						// setupNotificationObserver uses; receiving an observation pushes the next
						// re-registration back.
						widInfo.nextObserverRefresh = System.currentTimeMillis() + 48 * 60 * 60000;
					}

					if(widInfo.hasSoftAlerts == true)
					{
						// Run the widget's soft alert script
						try
						{
							GameScreen.logStream.println("WidgetInfo: runSoftAlert - Parsing softalertkscript from " + widInfo.tmoId);
							// The script file name comes from the savename field of the
							// softalertkscript asset, and the file is read from the widget's
							// directory.
							byte[] script = FileHelper.getInstance().loadBytes(widInfo.tmoId + "/" + widInfo.getAssets().getObject("softalertkscript").getString("savename"));
							String source = TextUtil.bytesToString(script);
							// The widget is set as a script variable before the script is loaded,
							// while loadWidgetScript sets it only after loading.
							WNW4.WnwApp.getInstance2().getScriptContext().setVariable("widgetInfo", widInfo);
							WNW4.WnwApp.getInstance2().loadScript(source, true);
						}
						catch(BridgeException e)
						{
							e.printStackTrace();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						catch(Error e)
						{
							e.printStackTrace();
							// Script exceptions are only printed, but an Error also calls onInit
							// on the app before the loop continues.
							WNW4.WnwApp.getInstance2().onInit();
						}
					}

					// save the widget state
					saveWidget(widInfo, false);
				}
			}
		}
		catch(Exception e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Fetches the widget's feed, parses it, rejects it when its state is present and not "live",
	 * and stores it on the widget and in feed.json. Returns 1 both when it skips (no network,
	 * roaming forbidden, inactive widget or no tmoId) and on success; returns 0 only when decoding
	 * yields null. Failures are rethrown unchanged.
	 */
	public static int refreshWidgetFeed(WidgetInfo widInfo, boolean bWillSave)
	{
		String server;
		
		// Bail if no network
		if (WNW4.WnwApp.getInstance2().checkNetwork() == false)
			return 1;

		if ((WNW4.WnwApp.getInstance2().isRoaming() == true && WNW4.WnwSettings.getInstance().connectRoaming == false) ||
				 (WNW4.WnwApp.getInstance2().isRoaming() == false && WNW4.WnwSettings.getInstance().connectNotRoam == false))
		{
				return 1;
		}
		
		//Don't refresh for non-active widgets
		if ((widInfo.active == false) || (widInfo.tmoId.length() == 0))
			return 1;
		
		HttpConnection conn = null;
		DataInputStream is = null;

		try
		{
			server = WNW4.WnwSettings.getInstance().notificationServer + 
				WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.getwidgetfeed") + widInfo.widgetDefinitionId;

			// directConnect is true when this runs during installWidget, so the request then uses
			// Connector.open.
			if (WidgetInfoHelper.directConnect)
				conn = (HttpConnection)Connector.open(server);
			else
				conn = WNW4.WnwApp.getInstance2().getWNWConnection(server);

			Object objs[] = WNW4.WnwApp.getInstance2().openConnection(conn, HttpConnection.GET, "");
			
			conn = (HttpConnection)objs[0];
			is = (DataInputStream)objs[1];

			// Make sure we got what we wanted
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
			{
				is.close();
				conn.close();
				throw new Exception("WidgetInfoHelper: UpdateFeedData - Unexpected response code - " + String.valueOf(conn.getResponseCode()) + ":" + conn.getResponseMessage());
			}

			// Sort out the responses			
			String json = WNW4.WnwApp.getInstance2().readStream(is).toString();
			json = TextUtil.decode(json);

			is.close();
			conn.close();
			
			if (json == null)
				return 0;
			
			JsonObject feed = new JsonObject(json);

			// Make sure the widget hasn't been disabled
			if (feed.get(widInfo.widgetDefinitionId + ".state") != null)
			{
				// The state is compared in lower case, so "LIVE" passes while "disabled" throws
				// before the feed is stored.
				if (((String)feed.get(widInfo.widgetDefinitionId + ".state")).toLowerCase().compareTo("live") != 0)
					throw new Exception("WidgetInfoHelper: UpdateFeedData - Unexpected JSON state - " + feed.get(widInfo.widgetDefinitionId + ".state"));
			}
			
			// Set the feed
			widInfo.feed = feed;

			// Save the feed
			FileHelper.getInstance().saveBytes(widInfo.tmoId + "/feed.json", json.getBytes());
			
			// The next feed update time is set only after a successful save, as the current time
			// plus the widget's feedUpdateInterval.
			widInfo.nextFeedUpdate = System.currentTimeMillis() + widInfo.feedUpdateInterval;
		}
		catch(Exception e)
		{
			throw rethrow(e);
		}

		catch(Error e)
		{
			// Errors are rethrown as they are, without going through rethrow.
			throw e;
		}
		return 1;
	}

	/**
	 * Returns 1 without any request when there is no network, roaming is forbidden, the widget is
	 * inactive or has no tmoId, or its check is not yet due. A found upgrade is saved to
	 * <tmoId>/upgrade.json, the widget is flagged and 1 is returned. A 304, an empty action list
	 * or a failure returns 0. Every path past the checks schedules the next check.
	 */
	public final int checkWidgetUpgrade(WidgetInfo widInfo, boolean bPromptUser)
	{		
		// Bail if no network
		if (WNW4.WnwApp.getInstance2().checkNetwork() == false)
			return 1;
		
		if ((WNW4.WnwApp.getInstance2().isRoaming() == true && WNW4.WnwSettings.getInstance().connectRoaming == false) ||
				 (WNW4.WnwApp.getInstance2().isRoaming() == false && WNW4.WnwSettings.getInstance().connectNotRoam == false))
		{
			return 1;
		}
		
		if ((widInfo.active == false) || (widInfo.tmoId.length() == 0))
			return 1;
		
		if (widInfo.nextUpdateCheck > System.currentTimeMillis())
			return 1;

		GameScreen.logStream.println("WidgetInfoHelper: checkWidgetUpgrade - Performing widget update check - " + widInfo.tmoId);
		
		HttpConnection conn = null;
		DataInputStream is = null;
		
		try
		{
			StringBuffer tempUrl = new StringBuffer(WNW4.WnwSettings.getInstance().galleryServer + WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.getupgradewidget"));
	
			// The 8 is the length of "$WIDDEF$". Example: "a/$WIDDEF$/b?v=" with id w1 and version
			// 1.2 becomes "a/w1/b?v=" followed by the encoded version. A template without the
			// placeholder makes indexOf return -1, and delete then throws into the handler below.
			int startIdx = tempUrl.toString().indexOf("$WIDDEF$");
			tempUrl.delete(startIdx, startIdx + 8);
			tempUrl.insert(startIdx, widInfo.widgetDefinitionId);
			tempUrl.append(TextUtil.encode(widInfo.version));
			// Waits in one-second steps while an alert is showing, so the check does not begin
			// while one is on screen; an interrupt here takes the generic failure path.
			boolean waiting=true;		
			while(waiting)
			{
				if(AlertWidget.getInstance().isShowing())
				{					
					Thread.sleep(1000);
				}
				else
				{
					waiting=false;
				}
			}
			GameScreen.logStream.println("WidgetInfoHelper: checkWidgetUpgrade - Check URL - " + tempUrl.toString());
	
			conn = WNW4.WnwApp.getInstance2().getWNWConnection(tempUrl.toString());

			Object objs[] = WNW4.WnwApp.getInstance2().openConnection(conn, HttpConnection.GET, "");
			
			conn = (HttpConnection)objs[0];
			is = (DataInputStream)objs[1];
				
			// Return code 304
			if (conn.getResponseCode() == HttpConnection.HTTP_NOT_MODIFIED)
			{
				is.close();
				conn.close();
				GameScreen.logStream.println("WidgetInfoHelper: checkWidgetUpgrade - No Change in widget - 304");
				return 0;
			}
			
			// Make sure we got what we wanted
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
			{
				is.close();
				conn.close();
				GameScreen.logStream.println("WidgetInfoHelper: checkWidgetUpgrade - Unexpected response code - " + String.valueOf(conn.getResponseCode()) + ":" + conn.getResponseMessage());
				throw new Exception("WidgetInfoHelper: checkWidgetUpgrade - Unexpected response code - " + String.valueOf(conn.getResponseCode()) + ":" + conn.getResponseMessage());
			}
			
			GameScreen.logStream.println("WidgetInfoHelper: checkWidgetUpgrade - Got response - " + String.valueOf(conn.getResponseCode()) + ":" + conn.getResponseMessage());
	
			// Sort out the responses			
			String json = WNW4.WnwApp.getInstance2().readStream(is);
	
			is.close();
			conn.close();
			
			GameScreen.logStream.println("WidgetInfoHelper: checkWidgetUpgrade - Server response:");
			GameScreen.logStream.println(json);
			
			if (json == null)
				return 0;
				
			// Bail if a response blank
			JsonObject jsonObj = new JsonObject(json);

			// An empty actions array means there is nothing to apply, so nothing is stored and 0
			// is returned.
			if (jsonObj.getObject("upgradewidgetactions").getArray("actions").size() <= 0)
			{
				return 0;
			}
			
			// The slot index is stored in the saved upgrade document, so a later reader can tell
			// which slot it belongs to.
			jsonObj.put("widgetindex", new Integer(indexOf(widInfo)));
			
			FileHelper.getInstance().saveBytes(widInfo.tmoId + "/upgrade.json", jsonObj.toBytes());
			widInfo.hasUpdateAvailable = true;
			
	        // The first action decides the type: OPTIONAL_UPGRADE gives 1, MANDATORY_UPGRADE gives
	        // 2 and MANDATORY_REVOKE gives 3. Any other value leaves userActionType unchanged, and
	        // a missing value fails at compareTo and takes the generic path.
	        String userAction = (String)jsonObj.get("upgradewidgetactions.actions.0.actiontoperform");
	        if (userAction.compareTo("OPTIONAL_UPGRADE") == 0)
	        {
	        	widInfo.userActionType = 1;
	        }
	        else if (userAction.compareTo("MANDATORY_UPGRADE") == 0)
	        {
	        	widInfo.userActionType = 2;
	        }
	        else if (userAction.compareTo("MANDATORY_REVOKE") == 0)
	        {
	        	widInfo.userActionType = 3;
	        }
			
			widInfo.nextUpdateCheck = System.currentTimeMillis() + WNW4.WnwSettings.getInstance().getWidgetUpgradeInterval();
			saveWidget(widInfo, false);
			return 1;
			
		} 
		catch(ScriptStopException sse)
		{
			sse.printStackTrace();
		}
		catch (Exception e)
		{
			try
			{
				GameScreen.logStream.println("WidgetInfoHelper: checkWidgetUpgrade - EXCEPTION THROWN!");
				e.printStackTrace();
				if (is != null)
					is.close();
				if (conn != null)
					conn.close();
				// Other failures close the streams and show the feed update error alert, and any
				// exception from that cleanup is ignored.
				AlertWidget.getInstance().closeAfterDelay();
				AlertWidget.getInstance().showFeedUpdateError();
	
			}
			catch(Exception e2)
			{
			}
		}
		finally
		{
			// Runs on every path that passed the early checks, including the returns above, so
			// even a failed check waits a full interval before the next one.
			widInfo.nextUpdateCheck = System.currentTimeMillis() + WNW4.WnwSettings.getInstance().getWidgetUpgradeInterval();
			saveWidget(widInfo, false);
		}

		return 0;
	}

	/**
	 * Downloads the package described by widInfo.upgradeInfo, saves it over <tmoId>/<tmoId>.wnw
	 * and unpacks it into the widget directory. Progress goes 10, 25, 50, 75, 100, and
	 * cancelRequested is checked after the connection opens, after saving and after unpacking. On
	 * failure the old version string is restored, an alert is shown when the file store is not
	 * full, and the exception is rethrown. Returns 1 on success.
	 */
	static public int doWidgetUpdate(WidgetInfo widInfo)
	{
		HttpConnection conn = null;
		DataInputStream is = null;
		String oldVersion = widInfo.version;
		
		try
		{
			WNW4.WnwApp.updateProgress(10);

			// upgradeInfo must already hold the upgrade document; when it is null the lookup fails
			// at once and takes the failure path.
			conn = WNW4.WnwApp.getInstance2().getWNWConnection((String)widInfo.upgradeInfo.get("upgradewidgetactions.actions.0.widgetdescriptor.downloadurl"));
			
			Object objs[] = WNW4.WnwApp.getInstance2().openConnection(conn, HttpConnection.GET, "");
			
			conn = (HttpConnection)objs[0];
			is = (DataInputStream)objs[1];
			
			// User hit cancel, so terminate
			if (WidgetInfoHelper.cancelRequested)
			{
				throw new Exception("WidgetInfoHelper: doWidgetUpdate - Update cancelled");
			}
			
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception("");

			WNW4.WnwApp.updateProgress(25);

			// Load up the WND Pack
			byte[] encryptedWidget = conn.getLength() < 0 ? WNW4.WnwApp.readBytes(is) : new byte[(int)conn.getLength()];			
			// Reads the package the same way installWidget does: readBytes when the length is
			// unknown, readFully into an exactly sized array otherwise.
			if (conn.getLength() >= 0)
				is.readFully(encryptedWidget);			

			// Close connection
			is.close();
			conn.close();
			
			// The new version string is set before the package is saved, so a failure after this
			// point relies on the catch below to put the old string back.
			WNW4.WnwApp.updateProgress(50);
			
			//Update the version number for use in chkupdate
			widInfo.version = (String)widInfo.upgradeInfo.get("upgradewidgetactions.actions.0.widgetdescriptor.version"); 
			
			// Save off the wnw pack
			FileHelper.getInstance().saveBytes(widInfo.tmoId + "/" + widInfo.tmoId + ".wnw", encryptedWidget);
			
			// User hit cancel, so terminate
			if (WidgetInfoHelper.cancelRequested)
			{
				throw new Exception("WidgetInfoHelper: doWidgetUpdate - Update cancelled");
			}
			WNW4.WnwApp.updateProgress(75);

			// Unpack the downloaded widget
			FileHelper.getInstance().unpackArchive(widInfo.tmoId + "/" + widInfo.tmoId + ".wnw", widInfo.tmoId);
			
			// User hit cancel, so terminate
			if (WidgetInfoHelper.cancelRequested)
			{
				throw new Exception("WidgetInfoHelper: doWidgetUpdate - Update cancelled");
			}

			WNW4.WnwApp.updateProgress(100);

			if (AlertWidget.getInstance().isShowing())
				AlertWidget.getInstance().closeAfterDelay();
			
		}
		catch(Exception e)
		{
			// The old files stay, so the old version does too
			widInfo.version = oldVersion;
			try
			{
				if (is != null)
					is.close();
	
				if (conn != null)
					conn.close();
	
				Thread.sleep(50);
				AlertWidget.getInstance().closeAfterDelay();
				Thread.sleep(50);

				// The error alert is skipped when the file store is full; an IOException from this
				// check is swallowed, and the original exception is still rethrown.
				if (!WNW4.WnwApp.isFileStoreFull())
				{
					AlertWidget.getInstance().enqueueAlert(1001, 1, WNW4.WnwApp.getInstance2().strings.getString("alertwnwalerttitle"), WNW4.WnwApp.getInstance2().strings.getString("alertwidgetfeedupdateerrortxt"), false);
					AlertWidget.getInstance().showNextAlert();
				}
				e.printStackTrace();
			}
			catch(Exception e2)
			{

			}
			throw rethrow(e);
		}
		finally
		{
			// Runs on every exit, so each update needs freshly set upgradeInfo, and a cancel
			// cannot carry over to the next operation.
			widInfo.upgradeInfo=null;
			WidgetInfoHelper.cancelRequested = false;
		}

		return 1;
	}

	
	/**
	 * Rebuilds all twenty slots from widinst.json and falls back to resetWidgets when the file
	 * cannot be loaded. The entry at each index decides that slot: "blank" gives a blank tile;
	 * "gallery" gives the built-in gallery tile unless gallery/widgetdef.json exists; any other id
	 * loads <id>/widgetdef.json with its settings and icons. A definition that fails to read
	 * leaves a blank tile, so later widgets keep their slots. Always returns 0.
	 */
	public final int loadInstalledWidgets()
	{
		WidgetInfo widInfo = new WidgetInfo();
		JsonObject installedList = null;
		JsonObject jobj = null;
		
		try
		{
			// Load the install definitions
			installedList = FileHelper.getInstance().loadJson("widinst.json");
		}
		catch (Exception e)
		{
			GameScreen.logStream.println("WIDGETINFOHELPER: loadInstalledWidgets - Couldnt find/load widinst.json");
		}
		
		// If the file doesn't exist, bail
		if (installedList == null)
		{
			// Reset widgets
			this.resetWidgets();
			return 0;
		}

		this.clear();

		// For each of the widgets
		for (int idx = 0; idx < 20; ++idx)
		{
			widInfo = new WidgetInfo();
			
			// Load up the widget info
			try
			{
				// Entries are compared in lower case, so "Blank" or "GALLERY" in the file are
				// recognized too.
				if(installedList.getArray("ids").getString(idx, "").toLowerCase().compareTo("blank") == 0)
				{
					this.add(new WidgetInfo(Screen.blankImage, idx));
					continue;
				}
				else if (installedList.getArray("ids").getString(idx, "").toLowerCase().compareTo("gallery") == 0)
				{
					try
					{
						// The built-in tile is added only when no saved gallery definition exists
						// or the check itself fails; when one exists nothing is added here, and
						// the code below loads gallery/widgetdef.json like any other entry.
						if (!FileHelper.getInstance().fileExists("gallery/widgetdef.json"))
						{
							this.addGalleryWidget();
						}
					}
					catch (IOException e)
					{
						this.addGalleryWidget();
					}
					
					// save the add in case it needs updated (a saved gallery tile loads below)
					if (size > idx)
					{
						// items[0] is saved, so this relies on the gallery entry being the first
						// id in the list.
						this.saveWidget((WidgetInfo)items[0], false);
						continue;
					}
				}
				
				jobj = FileHelper.getInstance().loadJson(((String)installedList.getArray("ids").get(idx)).toLowerCase() + "/widgetdef.json");
										
				// readWidgetInfo returns 0 on success; the widget is added before its settings and
				// icons load, so a later failure still leaves it in its slot.
				if (jobj != null && widInfo.readWidgetInfo(jobj) == 0)
				{
					this.add(widInfo);
					
                    // load up settings too
					if (widInfo.tmoId != null && widInfo.tmoId.length() > 0 && widInfo.tmoId.compareTo("gallery") != 0)
                    {
	                    try
	                    {
	                    	// Settings are loaded only for real widgets, not the gallery tile, and
	                    	// a failure to load them is printed without removing the widget.
	                    	if (FileHelper.getInstance().fileExists(widInfo.tmoId + "/settings.json") == true)
	                    	{
	                    		widInfo.settings = FileHelper.getInstance().loadJson(widInfo.tmoId + "/settings.json");
	                    	}
	                    }
	                    catch (Exception e)
	                    {
	                    	e.printStackTrace();
	                    }
                    }
					
					// Load up the icon
					if (jobj.getObject("icon") != null)
					{
						// The icon is rebuilt from the raw pixels in icon.kimg using the width and
						// height that saveWidget wrote, and it is resized to 40 by 40 when the
						// stored size differs.
						widInfo.iconImage = Image.createRGBImage(
								ImageUtil.unpackPixels(FileHelper.getInstance().loadBytes(widInfo.tmoId + "/icon.kimg")),
								jobj.getObject("icon").getInt("width"),
								jobj.getObject("icon").getInt("height"), true);
						
						if (widInfo.iconImage.getWidth() != 40 || widInfo.iconImage.getHeight() != 40)
						{
							widInfo.iconImage = ImageUtil.resizeImage(widInfo.iconImage, 40, 40, 1);
						}
					}
					
					if (jobj.getObject("saicon") != null)
					{
						// The banner is rebuilt the same way from saicon.kimg but keeps its stored
						// size.
						widInfo.bannerImage = Image.createRGBImage(
								ImageUtil.unpackPixels(FileHelper.getInstance().loadBytes(widInfo.tmoId + "/saicon.kimg")),
								jobj.getObject("saicon").getInt("width"),
								jobj.getObject("saicon").getInt("height"), true);
					}					
				}
				else
				{
					// Keep the slot, so the widgets after it stay in theirs
					this.add(new WidgetInfo(Screen.blankImage, idx));
				}
			}
			catch(BridgeException e)
			{
				GameScreen.logStream.println("WIDGETINFOHELPER: loadInstalledWidgets - Error creating widget idx = " + idx);
				// A blank tile is added only when nothing was added yet for this index, so a
				// failure after add(widInfo) cannot create a second entry and shift the later
				// slots.
				if (size == idx)
					this.add(new WidgetInfo(Screen.blankImage, idx));
				continue;
			}
		}
		
		return 0;
	}
	
	/**
	 * Appends the built-in gallery tile, then edits items[0], so it must run while the table is
	 * empty, as resetWidgets ensures by calling clear first. The image is scaled to 80 percent on
	 * each side: 50 by 50 becomes 40 by 40.
	 */
	private void addGalleryWidget()
	{
		this.add(new WidgetInfo("/WNW4/res/WNW/addwidget.png", 0));
		((WidgetInfo)items[0]).iconImage = ImageUtil.resizeImage(((WidgetInfo)items[0]).iconImage, (int)(((WidgetInfo)items[0]).iconImage.getWidth() * 0.80f), (int)(((WidgetInfo)items[0]).iconImage.getHeight() * 0.80f), 1);
		((WidgetInfo)items[0]).tmoId = "gallery";
		((WidgetInfo)items[0]).title = WNW4.WnwApp.getInstance2().strings.getString("galleryiconmorewidgets");
		
		return;
	}
	
	/**
	 * Leaves the gallery tile in slot 0 and nineteen blank tiles whose tmoId is "blank", then
	 * saves. saveAllWidgets writes the slot list but skips the blank slots, so the list comes out
	 * as "gallery" followed by nineteen "blank" entries.
	 */
	public final void resetWidgets()
	{
		this.clear();
				
		this.addGalleryWidget();
		
		for (int idx = 1; idx < 20; ++idx)
		{
			this.add(new WidgetInfo(Screen.blankImage, idx));
			((WidgetInfo)items[idx]).tmoId = "blank";
		}
		
		this.saveAllWidgets();
	}
	
	/**
	 * Returns -1 when the app is force-suspended and 1 when Screen.busy is set, writing nothing in
	 * either case; otherwise it returns 0. The slot list is written first, then each non-blank
	 * slot's definition, icon, banner, feed and settings. A failure on one slot is logged and the
	 * loop continues, while BridgeException is ignored without a log.
	 */
	public final int saveAllWidgets()
	{
		if(WNW4.WnwSettings.getInstance().forceSuspended)
		{
			return -1;
		}
		GameScreen.logStream.println("WIDGETINFOHELPER: saveWidgetInfo - Saving");
		long start = System.currentTimeMillis();
		if(Screen.busy)
		{
			return 1;
		}
		JsonObject jobj = null;
		WidgetInfo widInfo = null;

		this.saveInstalledList();
		
		// Save all widget info
		for (int idx = 0; idx < 20; ++idx)
		{
			if (((WidgetInfo) items[idx]).tmoId.compareTo("blank") == 0 || ((WidgetInfo) items[idx]).tmoId.length() == 0)
				continue;

			try
			{
				widInfo = (WidgetInfo) items[idx];
				jobj = widInfo.toJson();

				// If the tmoid directory doesn't exist, build it
				if (!FileHelper.getInstance().fileExists(widInfo.tmoId))
				{
					FileHelper.getInstance().createDirectory(widInfo.tmoId);
				}

				// Save the icon
				if (widInfo.iconImage != null && widInfo.iconImage != Screen.blankImage)
				{
					// Icons are saved at 40 by 40, so the stored width and height are always 40
					// and the loader's resize does nothing for them.
					if (widInfo.iconImage.getWidth() != 40 || widInfo.iconImage.getHeight() != 40)
					{
						widInfo.iconImage = ImageUtil.resizeImage(widInfo.iconImage, 40, 40, 1);
					}

					jobj.put("icon", new JsonObject());
					jobj.getObject("icon").put("width", widInfo.iconImage.getWidth());
					jobj.getObject("icon").put("height", widInfo.iconImage.getHeight());

					FileHelper.getInstance().saveBytes(widInfo.tmoId + "/icon.kimg", ImageUtil.getPixelBytes(widInfo.iconImage));
				}
				
				if (widInfo.bannerImage != null)
				{
					jobj.put("saicon", new JsonObject());
					jobj.getObject("saicon").put("width", widInfo.bannerImage.getWidth());
					jobj.getObject("saicon").put("height", widInfo.bannerImage.getHeight());

					FileHelper.getInstance().saveBytes(widInfo.tmoId + "/saicon.kimg", ImageUtil.getPixelBytes(widInfo.bannerImage));
				}
				else
				{
					// With no banner the saicon key is removed, so the written definition
					// describes a banner only when saicon.kimg was written alongside it.
					jobj.remove("saicon");
				}

				// Save the widget def, feed and settings
				if (widInfo.tmoId.length() > 0 && widInfo.tmoId.compareTo("gallery") != 0)
				{
					// Only real widgets get widgetdef.json, feed.json and settings.json in their
					// own directory.
					FileHelper.getInstance().saveBytes(widInfo.tmoId + "/widgetdef.json", jobj.toBytes());

					if (widInfo.getFeed() != null)
						FileHelper.getInstance().saveBytes(widInfo.tmoId + "/feed.json", widInfo.feed.toBytes());

					if (widInfo.getSettings() != null)
						FileHelper.getInstance().saveBytes(widInfo.tmoId + "/settings.json", widInfo.settings.toBytes());
				}
				else if (idx == 0)
				{
					// The gallery definition is written only from slot 0, to
					// gallery/widgetdef.json, which loadInstalledWidgets checks for.
					FileHelper.getInstance().saveBytes("gallery/widgetdef.json", jobj.toBytes());
				}
			} 
			catch (BridgeException ex)
			{
			} 
			catch (Exception e)
			{
				GameScreen.logStream.println("WidgetInfoHelper: saveWidgetInfo - Error saving all widget infos");

				try
				{
					// Called after a failure with its result unused; an IOException from it is
					// ignored.
					WNW4.WnwApp.isFileStoreFull();
				} 
				catch (IOException e2)
				{
				}
			}
		}
		long t = (System.currentTimeMillis() - start);
		GameScreen.logStream.println("Widget Save Time = " + t);
		return 0;
	}
	
	
	/**
	 * Saves one widget the same way saveAllWidgets saves a slot, and rewrites the slot list when
	 * bSaveList is true. Returns -1 when force-suspended and 1 for a blank or tmoId-less widget,
	 * in which case the list is not saved either. Unlike saveAllWidgets it ignores Screen.busy,
	 * and a null widget only saves the list.
	 */
	public final int saveWidget(WidgetInfo widInfo, boolean bSaveList)
	{
		if(WNW4.WnwSettings.getInstance().forceSuspended)
		{
			return -1;
		}
		long start = System.currentTimeMillis();
		JsonObject jobj = null;
		
		// Update the installed widgets
		if (widInfo != null)
		{
			try
			{
				if (widInfo.tmoId.compareTo("blank") == 0 || widInfo.tmoId.length() == 0)
					return 1;

				jobj = widInfo.toJson();

				// If the tmoid directory doesn't exist, build it
				if (!FileHelper.getInstance().fileExists(widInfo.tmoId))
				{
					FileHelper.getInstance().createDirectory(widInfo.tmoId);
				}

				// Save the icon
				if (widInfo.iconImage != null && widInfo.iconImage != Screen.blankImage)
				{
					if (widInfo.iconImage.getWidth() != 40 || widInfo.iconImage.getHeight() != 40)
					{
						widInfo.iconImage = ImageUtil.resizeImage(widInfo.iconImage, 40, 40, 1);
					}

					jobj.put("icon", new JsonObject());
					jobj.getObject("icon").put("width", widInfo.iconImage.getWidth());
					jobj.getObject("icon").put("height", widInfo.iconImage.getHeight());

					FileHelper.getInstance().saveBytes(widInfo.tmoId + "/icon.kimg", ImageUtil.getPixelBytes(widInfo.iconImage));
				}
				
				if (widInfo.bannerImage != null)
				{
					jobj.put("saicon", new JsonObject());
					jobj.getObject("saicon").put("width", widInfo.bannerImage.getWidth());
					jobj.getObject("saicon").put("height", widInfo.bannerImage.getHeight());

					FileHelper.getInstance().saveBytes(widInfo.tmoId + "/saicon.kimg", ImageUtil.getPixelBytes(widInfo.bannerImage));
				}
				else
				{
					jobj.remove("saicon");
				}

				// Save the widget def, feed and settings
				if (widInfo.tmoId.length() > 0 && widInfo.tmoId.compareTo("gallery") != 0)
				{
					FileHelper.getInstance().saveBytes(widInfo.tmoId + "/widgetdef.json", jobj.toBytes());

					if (widInfo.getFeed() != null)
						FileHelper.getInstance().saveBytes(widInfo.tmoId + "/feed.json", widInfo.feed.toBytes());

					if (widInfo.getSettings() != null)
						FileHelper.getInstance().saveBytes(widInfo.tmoId + "/settings.json", widInfo.settings.toBytes());
				}
				else if (widInfo.tmoId.compareTo("gallery") == 0)
				{		
					// The gallery definition is chosen by tmoId here, not by slot, so the gallery
					// tile is written wherever it sits.
					FileHelper.getInstance().saveBytes("gallery/widgetdef.json", jobj.toBytes());
				}
			} 
			catch (BridgeException ex)
			{
			}
			catch (Exception e)
			{
				GameScreen.logStream.println("WidgetInfoHelper: saveWidgetInfo - Error saving widget " + widInfo.title);

				try
				{
					WNW4.WnwApp.isFileStoreFull();
				} 
				catch(IOException e2)
				{
				}
			}
		}

		if (bSaveList == true)
			saveInstalledList();
			
		long t = (System.currentTimeMillis() - start);
		GameScreen.logStream.println("Widget Save Time = " + t);
		return 0;
	}
	
	/**
	 * Writes every slot's tmoId in slot order, with an empty tmoId written as "blank". Example:
	 * gallery, w1 and an empty slot give ["gallery","w1","blank"]. loadInstalledWidgets reads this
	 * list back index by index, so the order must match the slots.
	 */
	public final void saveInstalledList()
	{
		JsonObject jobj = null;
		try
		{
			jobj = new JsonObject();
			jobj.put("ids", new JsonArray());
			
			for (int idx = 0; idx < size; idx++)
			{
				if (((WidgetInfo) items[idx]).tmoId.length() > 0)
				{
					jobj.getArray("ids").add(((WidgetInfo) items[idx]).tmoId);
				} 
				else
				{
					jobj.getArray("ids").add("blank");
				}
			}
			
			FileHelper.getInstance().saveBytes("widinst.json", jobj.toBytes());
		} 
		catch (BridgeException ex)
		{
		}
		catch (Exception ex)
		{
			GameScreen.logStream.println("WidgetInfoHelper: saveWidgetInstallDef - Error saving installed widget definitions");
			try
			{
				WNW4.WnwApp.isFileStoreFull();
			}
			catch(IOException e2)
			{
			}
		}
	}
	
	/**
	 * Acts only when the script context, scope or runner is missing. It puts the feed under "data"
	 * and the definition under "widdef" in the assets, then returns if there is no kscript asset.
	 * Otherwise it loads the file named by that asset's savename and sets the widget as the
	 * widgetInfo variable. A NullPointerException or an Error also calls onInit on the app.
	 */
	private static void loadWidgetScript(WidgetInfo widInfo)
	{
		if (WNW4.WnwApp.getInstance2().getScriptContext()==null || WNW4.WnwApp.getInstance2().getScriptScope()==null
				|| WNW4.WnwApp.getInstance2().getScriptRunner()==null)
		{
			try
			{
				if (widInfo.getFeed() != null)
					widInfo.getAssets().put("data", widInfo.getFeed());
				
				widInfo.getAssets().put("widdef", widInfo.toJson());

				if (widInfo.getAssets().get("kscript") == null)
					return;
				
				byte[] kscript = FileHelper.getInstance().loadBytes(widInfo.tmoId + "/" + widInfo.getAssets().getObject("kscript").getString("savename"));
				String source = TextUtil.bytesToString(kscript);
				WNW4.WnwApp.getInstance2().loadScript(source, false);
				
				WNW4.WnwApp.getInstance2().getScriptContext().setVariable("widgetInfo", widInfo);
			}
			catch(BridgeException ex)
			{
				ex.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				if (e instanceof NullPointerException)
					WNW4.WnwApp.getInstance2().onInit();
			}
			catch(Error e)
			{
				e.printStackTrace();
				WNW4.WnwApp.getInstance2().onInit();
			}

		}
	}
	
	/**
	 * Pauses half a second before and after the observer step while progress moves from 25 to 95.
	 * A push widget's observer is deleted, then its script is loaded if needed and onDeactivate
	 * runs. The script stays loaded. active becomes false only when every step finishes; a
	 * ScriptStopException only closes the alert, and other failures also show the feed update
	 * error.
	 */
	public final void deactivateWidget(WidgetInfo widInfo)
	{
		try
		{
			 WNW4.WnwApp.updateProgress(25);
			 Thread.sleep(500);
			 if (widInfo.usePush && !widInfo.noFeed)
			 { 
				 WNW4.WnwApp.updateProgress(45);
				
				 try
				 {
					 removeNotificationObserver(widInfo);
				 }
				 catch (Exception excep)
				 {
					 if (excep instanceof ScriptStopException)
					 {
						 GameScreen.logStream.println("WidgetInfoHelper: removeWidget - data cost exception observer removal failed");
						 throw (ScriptStopException)excep;
					 }
					 GameScreen.logStream.println("WidgetInfoHelper: deactivateWidget - Removal of observer failed, continuing");
				 }
				 
				 WNW4.WnwApp.updateProgress(65); 
			 }
			 WNW4.WnwApp.updateProgress(95);
			 Thread.sleep(500);
			 WidgetInfoHelper.loadWidgetScript(widInfo);
				
			 if (WNW4.WnwApp.getInstance2().getScriptContext()!=null && WNW4.WnwApp.getInstance2().getScriptScope()!=null && WNW4.WnwApp.getInstance2().getScriptRunner()!=null)
			 {
				 try
				 {
					 WNW4.WnwApp.getInstance2().getScriptRunner().callMethod("onDeactivate", (Object[])null,  WNW4.WnwApp.getInstance2().getScriptScope());
				 }
				 catch(Exception e)
				 {
					 e.printStackTrace();
				 }
			 }
			 widInfo.active = false;
		}
		catch(ScriptStopException sse)
		{
			AlertWidget.getInstance().closeAfterDelay();
		}
		catch(Exception e)
		{
			AlertWidget.getInstance().closeAfterDelay();
			AlertWidget.getInstance().showFeedUpdateError();
		}
   }
	
	/**
	 * The observer is registered only when an inactive widget with push and a feed is activated,
	 * and a registration failure shows an alert without stopping activation. The script is then
	 * loaded if needed and onActivate runs, and the widget is marked active whether or not those
	 * steps succeeded.
	 */
	public final void activateWidget(WidgetInfo widInfo)
	{ 
		if (widInfo.active == false && widInfo.usePush && !widInfo.noFeed)
		{
			try
			{
				// Register the notification observer
				setupNotificationObserver(WNW4.WnwSettings.getInstance().notificationServer + 
						WNW4.WnwSettings.getInstance().csdDocument.get("api-definitions.getwidgetfeed") + 
						widInfo.widgetDefinitionId, widInfo, 30, 30);
			}
			catch(Exception e)
			{
				AlertWidget.getInstance().closeAfterDelay();
				AlertWidget.getInstance().showFeedUpdateError();
			}
		}
		
		WidgetInfoHelper.loadWidgetScript(widInfo);
		
		if (WNW4.WnwApp.getInstance2().getScriptContext()!=null && WNW4.WnwApp.getInstance2().getScriptScope()!=null && WNW4.WnwApp.getInstance2().getScriptRunner()!=null)
		{
			try
			{
				 WNW4.WnwApp.getInstance2().getScriptRunner().callMethod("onActivate", (Object[])null,  WNW4.WnwApp.getInstance2().getScriptScope());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		 widInfo.active = true;
	}
	
	/**
	 * Left empty; it exists to meet the DialogListener contract, and alert results are not handled
	 * here.
	 */
	public final void onAlertResult(AlertWidget sender, int eventId)
	{
	}

	// Lets a checked exception pass through a method that does not declare it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// At each call T is inferred as RuntimeException and the cast is erased, so the original
		// exception object, checked or not, is thrown unchanged. The method never returns, and the
		// throw written at each call site only shows the compiler that the path ends there.
		throw (T) thrown;
	}
}
