/*
 * Runs the widget gallery: it browses, searches and installs widgets that are described by JSON
 * from a gallery server and cached on disk under "gallery/". Screens are driven by two fields. An
 * event or key press pushes where it came from onto backStack, calls keyIndex(200) to slide the
 * content away and sets nextState. paint then moves viewState to nextState once the slide tween
 * stops, and either builds a screen directly or starts a WidgetStateThread. The static enterState
 * clears the lists and rebuilds them for the browse, category, all-widgets and search states.
 * Category data flows from fetchCategoryJson through loadCategoryJson into per-widget widdef.json
 * files, which the loaders read back into the shared widgets vector.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import WNW4.AsyncFileSaver;
import WNW4.AsyncWidgetIconLoader;
import WNW4.WnwApp;
import WNW4.WnwSettings;

/**
 * Gallery window that is also the CommandListener of its own buttons; each button carries a
 * numeric mode that onItemEvent maps to a navigation step.
 */
public final class WidgetGallery extends WidgetWindow implements CommandListener {
	/**
	 * Widget infos for the view being built; enterState empties it, the load methods append to it,
	 * and list rows index into it with their mode minus 1200.
	 */
	private Vector widgets = new Vector();
	/**
	 * First HOTWIDGET entry found by enterState; it is only replaced when that lookup finds
	 * something, so it can keep a value from an earlier load.
	 */
	private WidgetInfo hotWidget;  
	/**
	 * Row showing hotWidget in the browse view, or null when none is shown; handleScrollKey checks
	 * it for null before moving focus to it.
	 */
	private LabelWidget hotWidgetCard;
	/**
	 * searchBar holds searchField and goButton, and handleScrollKey recognises the bar by
	 * comparing the focused widget's parent with it; viewAllButton is the mode-400 button at the
	 * bottom of the browse view.
	 */
	private Widget searchBar,  
				   viewAllButton;
	/**
	 * Kept in step with seeAllButtons: addCategorySection adds one entry to each or none at all,
	 * so index n in both refers to the same category section.
	 */
	private Vector sectionPanels = new Vector();
	private Vector seeAllButtons = new Vector();
	/**
	 * Number of widgets that can be listed, used for the pager and the section headers;
	 * loadCategorySection resets it and loadAllWidgets adds to it.
	 */
	private int totalWidgetCount = 0;
	ChoiceItem searchField;
	/**
	 * viewState is the screen being shown, or 200 or 100 while keyIndex slides the panel out or
	 * in; nextState is where paint goes once the slide stops. Built screens sit one above their
	 * "populate" state (0 to 1, 6 to 7, 4 to 5, 12 to 13), and -1 and 100 are handled specially in
	 * paint.
	 */
	int viewState = 0,
		nextState = 0;
	/**
	 * Each forward move pushes the current viewState, then either categoryIndex (an Integer) or
	 * the previous searchText (a String); the back handlers pop in reverse order and subtract one
	 * from the view state so the previous list is rebuilt, for example 7 becomes 6.
	 */
	Stack backStack = new Stack();
	/**
	 * Last category JSON loaded; every loadCategoryJson call inside the loops overwrites it.
	 */
	private JsonObject currentCategory = new JsonObject();
	/**
	 * Category list whose "subcategories" array gives categoryIndex its meaning; index -1 stands
	 * for LATEST and -2 for MOSTPOPULAR throughout this class.
	 */
	private JsonObject categoriesJson = new JsonObject();
	/**
	 * Pager buttons made by listPage, or null when the page has no such button; handleScrollKey
	 * compares focus against them.
	 */
	private ScrollingLabel prevButton = null,
						   nextButton = null;
	WidgetInfo selectedWidget = null;
	/**
	 * Zero-based page of ten rows, kept in step by listPage when it clamps or steps back.
	 */
	private int pageIndex = 0;
	private int categoryIndex = 0; 
	private ScrollList listPanel = null;
	/**
	 * Icon loader returned by the most recent enqueue call; enterState starts the one held once
	 * the view is built, then drops it.
	 */
	private AsyncWidgetIconLoader thumbnailTask = null;
	/**
	 * Lowercased query of the current search; the back handler for search results restores the
	 * earlier value from backStack.
	 */
	private String searchText = "";
	/**
	 * Install thread in progress; onItemEvent starts a new one only while this is null, and
	 * onAlertResult interrupts it.
	 */
	public static Thread installThread;
	
	
	/**
	 * Builds nothing; only the field initialisers run, so listPanel and the menu stay null.
	 */
	public WidgetGallery() {}
	
	/**
	 * x and y are not used: the window is always placed at the origin with the given size.
	 */
	public WidgetGallery(float x,
						 float y,
						 float width,
						 float height,
						 Screen parent) {
		super(0.0F,
			  0.0F,
			  width,
			  height, WnwApp.getInstance2().strings.getString("gallery"));
		
		this.setParent(parent);
		
		//create menu items
		createOptionsMenu();
		
		// viewState 0 makes the first paint start loading the browse view, which then lands in
		// state 1.
		this.viewState = 0;
		this.nextState = 1;

		//create list panel
		listPanel = new ScrollList(0.0F, 5.0F, contentPanel.getRight(), contentPanel.getBottom() - 10.0F, "", this, 30);
		listPanel.setShowScrollBar(true);
		listPanel.setScrollBarWidth(3);
		// The scroll thumb is never shorter than a third of the window height.
		listPanel.setScrollBarMinHeight((int)height / 3);
		listPanel.setScrollBarGap(0);
		this.contentPanel.addChild(listPanel);
	
		listPanel.removeAllChildren();
		
		this.requestFocus(bodyContainer);
		// Skin image 16 is also the iconImage every loaded WidgetInfo starts with, so rows show
		// this placeholder until their thumbnail arrives.
		AsyncWidgetIconLoader.setDefaultImage(WnwApp.getInstance2().skin.getImage(16));
	}
	
	/**
	 * Replaces the screen's loader with a GalleryLoadThread for this gallery and starts it at
	 * once.
	 */
	public final void startInitThread() {
		((Screen) WnwApp.getInstance2().game).loader = new GalleryLoadThread(this);
		((Screen) WnwApp.getInstance2().game).loader.start();
	}
	
	/**
	 * Must run after listPanel is cleared, so the bar becomes child 0; enterState and
	 * handleScrollKey treat child 1 as the first result.
	 */
	private void buildSearchBar() {
		searchBar = new Widget(0.0F, 0.0F, listPanel.getRight(), 31.0F, true);
		{
			searchBar.addChild(new TiledImageSprite(0.0F,
												 	5.0F,
												 	WnwApp.getInstance2().skin.getImage(26).getWidth(),
				  								 	WnwApp.getInstance2().skin.getImage(26).getHeight(),
				  								 	WnwApp.getInstance2().skin.getImage(26),
				  								 	false));
			
			// Width is the list width less 69, leaving room for the 40-wide Go button placed 47
			// from the right edge.
			searchBar.addChild(searchField = new ChoiceItem(20.0F, 5.0F, (int) listPanel.getRight() - 69, 21.0F, WnwApp.getInstance2().strings.getString("gallerysearch"), (Container) bodyContainer.getParent()));
			searchField.setSelectable(true);
			searchField.setScrolling(true);
			searchField.setHint(WnwApp.getInstance2().strings.getString("gallerysearch"));
			
			// Mode 100 is handled as a search by onItemEvent whatever the current view state.
			searchBar.addChild(goButton = new ScrollingLabel(listPanel.getRight() - 47.0F, 5.0F, 40.0F, 21.0F, WnwApp.getInstance2().strings.getString("gallerygo"), (CommandListener) bodyContainer.getParent(), 100));
			goButton.setScrolling(false);
			goButton.setTextAlign(3);
			
			searchField.setStyle(0,	WnwApp.getInstance2().skin.getFontSets()[2][0]);
			searchField.setStyle(1,	WnwApp.getInstance2().skin.getFontSets()[2][1]);
			
			searchField.setEditable(true);
			
			listPanel.addChild(searchBar);
			
			// Draws a grey rule across the full list width along the bar's bottom edge.
			searchBar.addChild(new VerticalLine(0.0F, searchBar.getBottom(), listPanel.getRight(), searchBar.getBottom(), 0xaaaaaa));
		}
	}

	/**
	 * Fills the category URL template, fetches it, and returns a compact form whose
	 * "widgetDefinitions" is a list of id strings. Only a fresh 200 response has etagmodified set
	 * true. In that case each full definition is written to gallery/<id>/widdef.json, and the
	 * compact form is saved as <category>_OPT.json. A cached or 304 result is the compact object
	 * from the earlier save and is returned as it is.
	 */
	private JsonObject loadCategoryJson(String category)
	{
		StringBuffer galleryURI = new StringBuffer(WnwSettings.getInstance().galleryServer + WnwSettings.getInstance().csdDocument.get("api-definitions.getsubcategory")+"?max-depth=1"); 
		// The template must contain the $CATAGORY$ token; if it does not, indexOf gives -1 and the
		// delete call throws.
		int startCategory = galleryURI.toString().indexOf("$CATAGORY$");
		galleryURI.delete(startCategory, startCategory + "$CATAGORY$".length());
		galleryURI.insert(startCategory, category);
		JsonObject retVal = fetchCategoryJson(galleryURI.toString(), category);

		// Progress is only shown while the update alert (id 200, queued by showUpdateAlert) is on
		// screen.
		if(AlertWidget.getInstance().isShowing() && AlertWidget.getInstance().alertId == 200) {
			//update progress bar
			for(int x = 0; x < categoriesJson.getArray("subcategories").size(); x++) {
				JsonObject c = categoriesJson.getArray("subcategories").getObject(x);
				if(c.getString("categoryid").compareTo(category) == 0) {
					// Progress comes from the category's position in the list: with 8
					// subcategories, 100/8 is 12 in integer maths, so index 3 shows 36 and the
					// last one shows 84.
					AlertWidget.getInstance().getProgressBar().setProgress((100 / categoriesJson.getArray("subcategories").size()) * x);
					break;
				}
			}
		}
				
		if(!retVal.getBoolean("etagmodified"))
			return retVal;
		else {
			JsonObject categoryData = new JsonObject();
			
			categoryData.put("etag", retVal.getString("etag"));
			categoryData.put("datestamp", retVal.getLong("datestamp"));
		
			categoryData.put("widgetDefinitions", new JsonArray());
			
			JsonArray widJSONs = retVal.getArray("widgetDefinitions");
			WidgetInfo winfo;
			JsonObject widJSON;
			for(int x = 0; x < widJSONs.size(); x++) {
				winfo = new WidgetInfo();

				//check memory
				if(Runtime.getRuntime().freeMemory() < (Runtime.getRuntime().totalMemory() / 10))
					System.gc();
				
				widJSON = widJSONs.getObject(x);
				// The IOException is rethrown unchecked through sneakyThrow, so one failed
				// directory aborts the whole category.
				try { FileHelper.getInstance().createDirectory("gallery/" + widJSON.getString("widgetdefinitionid")); } catch (java.io.IOException e) { throw sneakyThrow(e); }
				
				// Metadata is applied first, then id, title and category are set explicitly, so
				// these four fields always reflect this response and this category.
				winfo.applyJsonMetadata(widJSON, true, false);
				
				winfo.widgetDefinitionId = widJSON.getString("widgetdefinitionid");
				winfo.title = widJSON.getString("title");
				winfo.category = category;
				
				((JsonArray) categoryData.getValue("widgetDefinitions")).add(winfo.widgetDefinitionId);
				
				// run() writes each definition on the calling thread, so every widdef.json exists
				// before this method returns and the loaders that read it right after can find it.
				new AsyncFileSaver(new StringBuffer().append("gallery/").append(winfo.widgetDefinitionId).append("/widdef.json").toString(), winfo.toJson().toBytes()).run();
			}
		
			// The compact category file is written on a separate thread with an indent of 4.
			new AsyncFileSaver(new StringBuffer().append("gallery/").append(category).append("_OPT.json").toString(), categoryData.toJsonString(4).getBytes()).start();
			
			return categoryData;
		}
	}
		
	/**
	 * Queues the update alert only when alert 200 is not already current, so several uncached
	 * categories in one load lead to a single alert.
	 */
	private static void showUpdateAlert() {
		if(AlertWidget.getInstance().alertId != 200)
			AlertWidget.getInstance().enqueueAlert(200, -1, WnwApp.getInstance2().strings.getString("galleryupdatetitle"), WnwApp.getInstance2().strings.getString("galleryupdatetxt"), true);
	}
	
	/**
	 * Returns a category JSON from disk or the server. A cache younger than a day is used with no
	 * network access. Otherwise a conditional GET is sent. A 200 response is parsed and stamped
	 * with the time and etag; a 304 response refreshes the cache stamp. Any failure closes the
	 * streams, swaps the progress alert for an error alert and rethrows.
	 */
	private JsonObject fetchCategoryJson(String url, String category)
	{
		try {
			JsonObject retVal = null;
			
			HttpConnection conn = null;
			DataInputStream dis = null;
		
			JsonObject cachedJSON = null;
			
			try {
				
				//check for a cached copy on disk
				if(FileHelper.getInstance().fileExists("gallery/" + category + "_OPT.json")) {
					cachedJSON = FileHelper.getInstance().loadJson("gallery/" + category + "_OPT.json");
					
					//if cached json is less than a day old, don't make a network connection;
					if(((System.currentTimeMillis() - cachedJSON.getLong("datestamp")) < (1000 * 60 * 60 * 24)))
						return cachedJSON;
				}
				else 
					showUpdateAlert();
				
				conn = (HttpConnection) Connector.open(url);
				
				// Sending the cached etag lets the server answer 304 when nothing has changed.
				if(cachedJSON != null && cachedJSON.get("etag") != null)
					conn.setRequestProperty("If-None-Match", cachedJSON.getString("etag"));
				
				WnwApp.getInstance2().applyCookies(conn);
				
				// openConnection returns the connection and its stream as a pair; both locals are
				// replaced because the connection it returns is the one to read from and close.
				Object[] opened = WnwApp.getInstance2().openConnection(conn, "GET", "");
				conn = (HttpConnection) opened[0];
				dis = (DataInputStream) opened[1];
				
				//response code must be 200 or 304
				if(conn.getResponseCode() == HttpConnection.HTTP_OK || conn.getResponseCode() == HttpConnection.HTTP_NOT_MODIFIED) {
					
					//200 means new data, parse as normal;
					if(conn.getResponseCode() != HttpConnection.HTTP_NOT_MODIFIED) {
						String response = WnwApp.getInstance2().readStream(dis);
						//deserialise gallery json
						retVal = new JsonObject(response);
						// The stamp is set to now, which restarts the one-day window for this
						// category.
						retVal.put("datestamp", System.currentTimeMillis());
						
						if(conn.getHeaderField("etag") != null)
							retVal.put("etag", conn.getHeaderField("etag"));
						
						// The raw parsed response is written to <category>.json; the compact _OPT
						// file is written later by loadCategoryJson.
						new AsyncFileSaver("gallery/" + category + ".json", retVal.toBytes()).start();
						retVal.put("etagmodified", true);
					}
					else {
						//if chached json is null, catastrophic FUBAR
						if(cachedJSON == null)
							throw new Exception("Widget Gallery: categoryJSONRetriever - Serious FUBARNESS!");
											
						// Re-stamping the unchanged cache gives it another full day before the
						// next request.
						cachedJSON.put("datestamp", System.currentTimeMillis());
						new AsyncFileSaver("gallery/" + category + "_OPT.json", cachedJSON.toBytes()).start();
						
						retVal = cachedJSON;
					}
						
					//else there is an error
				} 
				else {
					// Streams are closed before the exception, and the catch below tries to close
					// them again.
					conn.close();
					dis.close();
					throw new Exception("WidgetGallery: standardJSONRetriever - Unable to connect to server");
				}
				
				if(conn != null)
					conn.close();
				if(dis != null)
					dis.close();
			}
			catch (Exception e) {
				if(conn != null)
					conn.close();
				if(dis != null)
					dis.close();
				
				//close the progress alert and show the error alert
				AlertWidget.getInstance().closeAfterDelay();
				
				// Pauses 50 ms between closing the progress alert and queuing the error alert.
				Thread.sleep(50);
				
				AlertWidget.getInstance().enqueueAlert(1000, 1, WnwApp.getInstance2().strings.getString("alertgalleryerrortitle"), WnwApp.getInstance2().strings.getString("alertgalleryerrortxt"), false);
				
				// The caller still gets the exception after the alert, so loading stops.
				throw e;
			}
			
			return retVal;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Same cache and conditional GET steps as fetchCategoryJson, but reads and writes the one
	 * given filename and shows no alerts on failure.
	 */
	private JsonObject fetchJsonCached(String url, String filename)
	{
		try {
			JsonObject retVal = null;
			
			HttpConnection conn = null;
			DataInputStream dis = null;
		
			JsonObject cachedJSON = null;

			try {
				
				//check for a cached copy on disk
				if(FileHelper.getInstance().fileExists(filename)) {
					cachedJSON = FileHelper.getInstance().loadJson(filename);
					
					//if cached json is less than a day old, don't make a network connection;
					if(((System.currentTimeMillis() - cachedJSON.getLong("datestamp")) < (1000 * 60 * 60 * 24)))
						return cachedJSON;
				}
				else 
					showUpdateAlert();
				
				conn = (HttpConnection) Connector.open(url);
				
				if(cachedJSON != null && cachedJSON.get("etag") != null)
					conn.setRequestProperty("If-None-Match", cachedJSON.getString("etag"));
				
				WnwApp.getInstance2().applyCookies(conn);
				
				Object[] opened = WnwApp.getInstance2().openConnection(conn, "GET", "");
				conn = (HttpConnection) opened[0];
				dis = (DataInputStream) opened[1];
				
				//response code must be 200 or 304
				if(conn.getResponseCode() == HttpConnection.HTTP_OK || conn.getResponseCode() == HttpConnection.HTTP_NOT_MODIFIED) {
					
					//200 means new data, parse as normal;
					if(conn.getResponseCode() != HttpConnection.HTTP_NOT_MODIFIED) {
						String response = WnwApp.getInstance2().readStream(dis);
						//deserialise gallery json
						retVal = new JsonObject(response);
						retVal.put("datestamp", System.currentTimeMillis());
						
						if(conn.getHeaderField("etag") != null)
							retVal.put("etag", conn.getHeaderField("etag"));
						
						new AsyncFileSaver(filename, retVal.toBytes()).start();
						retVal.put("etagmodified", true);
					}
					else {
						//if chached json is null, catastrophic FUBAR
						if(cachedJSON == null)
							throw new Exception("Widget Gallery: categoryJSONRetriever - Serious FUBARNESS!");
											
						cachedJSON.put("datestamp", System.currentTimeMillis());
						new AsyncFileSaver(filename, cachedJSON.toBytes()).start();
						
						retVal = cachedJSON;
					}
						
					//else there is an error
				} 
				else {
					conn.close();
					dis.close();
					throw new Exception("WidgetGallery: standardJSONRetriever - Unable to connect to server");
				}
				
				if(conn != null)
					conn.close();
				if(dis != null)
					dis.close();
			}
			catch (Exception e) {
				if(conn != null)
					conn.close();
				if(dis != null)
					dis.close();
				throw e;
			}
			
			return retVal;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
			
	/**
	 * Loads one page of the "all widgets" list across every subcategory into widgets and returns
	 * widgets.size(). counter starts at -start, so the first start new ids are only skipped;
	 * loading then goes on until counter reaches end - start. For example start 10 and end 20 skip
	 * ten ids, then load ten. Installed and duplicate ids are never counted or loaded.
	 * totalWidgetCount is added to, not reset, so it relies on loadCategorySection having set it
	 * to 0.
	 */
	private int loadAllWidgets(int start, int end) {
		int counter = 0;
		WidgetInfo winfo;
		JsonArray subCats;
		JsonArray widJSONs;
		Vector listed = new Vector();
		
		try {
			
			subCats = categoriesJson.getArray("subcategories");
			counter = -start;
			int limit = end - start;
			
			for(int x = 0; x < subCats.size(); x++) {
				currentCategory = loadCategoryJson(subCats.getObject(x).getString("categoryid"));
				
				widJSONs = currentCategory.getArray("widgetDefinitions");
				// Every id is counted first, then installed, duplicate and unreadable ones are
				// taken back off, so the total ends as the number of listable widgets.
				totalWidgetCount += widJSONs.size();
				
				for(int y = 0; y < widJSONs.size(); y++) {
					
					// An id seen in an earlier category is dropped, so a widget in two categories
					// appears once.
					if(WidgetInfoHelper.getInstance().findWidgetByDefinitionId(widJSONs.getString(y, "")) != null || listed.contains(widJSONs.getString(y, ""))) {
						totalWidgetCount--;
					}
					else {
						listed.addElement(widJSONs.getString(y, ""));
						// While counter is negative the id is only skipped, which is how earlier
						// pages are passed over without reading their files.
						if(counter < 0)
							counter++;
						else if(counter == limit)
							continue;
						else {
							winfo = new WidgetInfo();
							
							try {
								winfo.readWidgetInfo(FileHelper.getInstance().loadJson("gallery/" + widJSONs.getString(y, "") + "/widdef.json"));
							} 
							catch (Exception e2) {
								totalWidgetCount--;
								continue;
							}
							// Shows the placeholder icon until listPage queues the real thumbnail.
							winfo.iconImage = WnwApp.getInstance2().skin.getImage(16);
							widgets.addElement(winfo);
							counter++;
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Logs the failure and rethrows it, so the caller's page load stops.
			GameScreen.logStream.println("WidgetGallery: loadAllCategorySection - Error getting all widgets results");
			GameScreen.logStream.println(e.getMessage());
			e.printStackTrace();
			throw e;
		}
	
		return widgets.size();
	}

	/**
	 * Removes winfo's id from each category named in its comma-separated category string and saves
	 * each updated _OPT file. For "A,B": endIndex 1 gives "A"; then beginIndex becomes 2 and the
	 * next search finds no comma, so "B" runs to the end. endIndex -1 then makes beginIndex 0,
	 * which ends the loop.
	 */
	public final void removeWidgetFromCategories(WidgetInfo winfo)
	{
		int beginIndex = 0;
		int endIndex = 0;
		String categoryId = null;
		int definitionIndex = 0;
		
		endIndex = winfo.category.indexOf(",", beginIndex);
		
		do {
			//accomodate single categories
			if(endIndex != -1)
				categoryId = winfo.category.substring(beginIndex, endIndex);
			else
				categoryId = winfo.category.substring(beginIndex);
			
			try {
				currentCategory = loadCategoryJson(categoryId); 
				JsonArray widJSONs = currentCategory.getArray("widgetDefinitions");
				
				for(definitionIndex = 0; definitionIndex < widJSONs.size(); definitionIndex++) {
					// The index steps back after each removal so the element that moves into its
					// slot is checked too, and every copy of the id is removed.
					if(widJSONs.getString(definitionIndex, "").compareTo(winfo.widgetDefinitionId) == 0)
						currentCategory.getArray("widgetDefinitions").remove(definitionIndex--);
				}

				//should remove the widget definition from the category optional json file
				FileHelper.getInstance().saveBytes("gallery/" + categoryId + "_OPT.json", currentCategory.toBytes());
			}
			catch(Exception e2) {}
			
			//iterate through categories
			beginIndex = endIndex + 1;
			if(endIndex != -1)
				endIndex = winfo.category.indexOf(",", beginIndex);
		}
		while(beginIndex != 0);
	}
	
	/**
	 * Appends the widgets at positions start to count - 1 of one category to widgets and returns
	 * how many were added; count is an end index, not a length. The category is uppercased, and
	 * "ALL" goes to loadAllWidgets instead. Installed ids are removed before totalWidgetCount is
	 * taken. On failure widgets is emptied and the total reset, then the exception is rethrown.
	 * widgets is not cleared on success, so in the browse view every section adds to the same
	 * vector and filterWidgets picks each section's part.
	 */
	private int loadCategorySection(String category, int start, int count)
	{
		GameScreen.logStream.println("Loading catSec "+category + " from "+ start+ " to "+count);
		int retVal = 0;
		WidgetInfo winfo;
		JsonArray widJSONs;
		// Reset up front so a failed or empty load reports no widgets.
		totalWidgetCount = 0;
		
		if(start < 0)
			start = 0;
		
		// The uppercased name is what gets stored in each WidgetInfo.category below.
		category = category.toUpperCase();
		
		//special catergory for ALL
		if(category.compareTo("ALL") == 0)
			return loadAllWidgets(start, count);
		
		try {
			
			if(categoriesJson == null)
				categoriesJson = fetchJsonCached(WnwSettings.getInstance().galleryServer + WnwSettings.getInstance().csdDocument.get("api-definitions.getcategories"), "gallery/categories.json");
			
			currentCategory = loadCategoryJson(category); 
			
			widJSONs = currentCategory.getArray("widgetDefinitions");
			
			//check for installed widgets
			for(int x = 0; x < widJSONs.size(); x++) {
				// Installed ids are removed in place, with x stepping back after each removal;
				// errors for a single entry are ignored.
				try {
					if(widJSONs.getString(x, "").length() > 0) {
						if(WidgetInfoHelper.getInstance().findWidgetByDefinitionId(widJSONs.getString(x, "")) != null) {
							widJSONs.remove(x);
							x--;
						}
					}
				} catch (Exception e) {}
			}
			
			// The total counts every remaining id, including any whose file later fails to load.
			totalWidgetCount = widJSONs.size();
			
			//check for invalid counts;
			if(count > widJSONs.size())
				count = widJSONs.size();
				
			//load the sections widget infos
			for(int x = start; x < count; x++) {
				winfo = new WidgetInfo();

				try {
					winfo.readWidgetInfo(FileHelper.getInstance().loadJson("gallery/" + widJSONs.getString(x, "") + "/widdef.json"));
				} 
				catch (Exception e) {
					// A definition that cannot be read is skipped and not counted in the return
					// value.
					continue;
				}
				// filterWidgets matches on this field by substring.
				winfo.category = category;
				winfo.iconImage = WnwApp.getInstance2().skin.getImage(16);
				widgets.addElement(winfo);
				retVal++;
			}
			
		}
		catch (Exception e) {
			GameScreen.logStream.println("WidgetGallery: loadCategorySection - Error loading category " + category);
			GameScreen.logStream.println(e.getMessage());
			e.printStackTrace();
			widgets.removeAllElements();
			totalWidgetCount = 0;
			throw e;
		}
		
		return retVal;
	}

	/**
	 * Makes sure the gallery folder exists, then reads categories.json from disk; either step may
	 * throw IOException.
	 */
	public final void loadCachedCategories() throws java.io.IOException {
		//ensure gallery folder exists
		FileHelper.getInstance().createDirectory("gallery");
		
		//load the categories file
		categoriesJson = FileHelper.getInstance().loadJson("gallery/categories.json");
	}
	
	/**
	 * Handles presses (response -1) on ScrollingLabel buttons by mode. Search works from any view.
	 * Modes 101, 201 to 205, 220 and 400 work in the browse view, 1302 on the details screen, and
	 * 1400 to 1402 after an install. In the list views (3, 7, 9, 11), rows and pager buttons are
	 * handled. Forward moves push their return point, start the slide-out and set nextState for
	 * paint. Anything that does not return here goes to the superclass.
	 */
	public final void onItemEvent(int response, Widget parent, Object[] userData) {
		
		if(response == -1) {
			if(parent instanceof ScrollingLabel) {
				
				//search button
				if (((ScrollingLabel) parent).getMode() == 100){
					// The previous searchText, a String, is pushed instead of a category index;
					// the back handler for state 11 uses its type to tell which one it popped.
					backStack.push(new Integer(viewState));
					backStack.push(searchText);
					
					searchText = searchField.getText().toLowerCase();
					
					totalWidgetCount = 0;
					
					pageIndex = 0;
					
					keyIndex(200);
					
					viewState = 200;
					// paint shows state 10 once the slide stops, and that state starts the
					// background search.
					nextState = 10;
					return;
				}
				
				if(viewState == 1) {
					switch (((ScrollingLabel) parent).getMode()) {
					case 101: //show the hot widget details
						backStack.push(new Integer(viewState));
						backStack.push(new Integer(categoryIndex));
						
						selectedWidget = hotWidget;
						
						keyIndex(200);
						
						viewState = 200;
						nextState = 4;
						return;
						
				
					case 201: //show the details of a widget in a category section
					case 202:
					case 203:
					case 204:
					case 205:
						// Modes 201 to 205 give a position 0 to 4 in the section's filtered list,
						// and the parent panel's name is its category index. For example mode 203
						// in panel "2" picks the third listed widget of subcategory 2.
						int x = ((ScrollingLabel) parent).getMode() - 201;
						
						categoryIndex = Integer.parseInt(parent.getParent().getName());
						
						Vector curWidgets = null;
						
						if(categoryIndex >= 0) {
							curWidgets = filterWidgets(categoriesJson.getArray("subcategories").getObject(categoryIndex).getString("categoryid"));
						}
						else if(categoryIndex == -1) {
							curWidgets = filterWidgets("LATEST");
						}
						
						if(categoryIndex == -2) {
							curWidgets = filterWidgets("MOSTPOPULAR");
						}
							
						//error check
						if(x >= curWidgets.size())
							return;
						
						try {
							selectedWidget = (WidgetInfo) curWidgets.elementAt(x);
							
							backStack.push(new Integer(viewState));
							backStack.push(new Integer(categoryIndex));
							
							keyIndex(200);
							
							viewState = 200;
							nextState = 4;
							return;
							
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}

					case 220: //see all widgets of a category
						// The category comes from the focused see-all button, which
						// addCategorySection names with its category index.
						categoryIndex = Integer.parseInt(WnwApp.getInstance2().game.getFocus().getName());
						backStack.push(new Integer(viewState));
						backStack.push(new Integer(categoryIndex));
						
						keyIndex(200);
						
						viewState = 200;
						nextState = 6;
						return;
						
					case 400: //view all widgets
						backStack.push(new Integer(viewState));
						backStack.push(new Integer(categoryIndex));
						
						keyIndex(200);
						
						viewState = 200;
						nextState = 8;
						return;
					}
				}
				
				else if(viewState != 3 &&
					    viewState != 7 &&
					    viewState != 9 &&
					    viewState != 11) {
					
					//widget details
					if(viewState == 5) {
						switch (((ScrollingLabel) parent).getMode()) {
						case 1302: //download the widget
							// Both checks must pass, so a second install cannot start while one is
							// running or direct connect is already set.
							if(!WidgetInfoHelper.directConnect && installThread == null) {
								WidgetInfoHelper.directConnect = true;
								
								installThread = new InstallWidgetThread(this);
		
								installThread.start();
							}
							return;
						}
					}
					//widget install done
					else if(viewState == 13) {
						switch (((ScrollingLabel) parent).getMode()) {
						case 1400: //open the widget
							keyIndex(200);
							nextState = 100;
							return;
						// Drops the top backStack entry, then restores categoryIndex and the
						// target state from the next two entries.
						case 1401: //back to the gallery
							keyIndex(200);
							backStack.pop();
							categoryIndex = (Integer) backStack.pop();
							nextState = ((Integer) backStack.pop()) - 1;
							return;
						case 1402: //close the gallery
							keyIndex(200);
							((Screen) WnwApp.getInstance2().game).selectedIndex = WidgetInfoHelper.getInstance().getWidgetCount() - 1;
							nextState = -1;
							return;
						}
					}
				} 
				else {
					
					// Rows carry mode 1200 plus their index in widgets, which listPage assigns, so
					// subtracting 1200 finds the widget.
					if(((ScrollingLabel) parent).getMode() >= 1200) {
						selectedWidget = (WidgetInfo) widgets.elementAt(((ScrollingLabel) parent).getMode() - 1200);
					
						backStack.push(new Integer(viewState));
						backStack.push(new Integer(categoryIndex));
						
						keyIndex(200);
						
						viewState = 200;
						nextState = 4;
					}
					
					// Pager modes 1001 and 1002 change pageIndex and start a background reload
					// with target state -1.
					try {
						if(((ScrollingLabel) parent).getMode() == 1001)
						{
							pageIndex--;
							enterStateInBackground(-1, null);
						}
	
						if(((ScrollingLabel) parent).getMode() == 1002)
						{
							pageIndex++;
							enterStateInBackground(-1, null);
						}
					} 
					catch (Exception e2) {}
				}
			}
		}

		// Reached for anything not handled above, including presses that went on to details or to
		// a page change without returning.
		super.onItemEvent(response, parent, userData);
	}
	
	public final Widget focusDown() {
		return WnwApp.getInstance2().game.focusDown();
	}

	public final Widget focusUp() {
		return WnwApp.getInstance2().game.focusUp();
	}
	
	/**
	 * Slide control. 200 moves the content panel down below the body with a zero clip and speed
	 * 3.5; 100 and 0 bring it back to the top with a -15 clip and extra damping. Both cases put
	 * viewState at the direction value, so paint waits for the tween before showing nextState.
	 * Every call also gives the window a new tween, and other directions go to the superclass.
	 */
	public final void keyIndex(int direction) {
		this.setUpdater(new Tween(this, 4));
		if(direction == 200) {
			this.viewState = direction;
			this.contentPanel.setUpdater(new Tween(contentPanel, 4));
			contentPanel.getUpdater().setBounds(contentPanel.getLeft(), bodyContainer.getBottom() + 20.0f, contentPanel.getRight(), contentPanel.getBottom());
			contentPanel.getUpdater().setClip(0.0F, 0.0F, 0.0F, 0.0F);
			contentPanel.getUpdater().setSpeed(3.5f);
			contentPanel.getUpdater().start();
		}
		else if(direction == 100 ||
				direction == 0) {
			this.viewState = direction;
			this.contentPanel.setUpdater(new Tween(contentPanel, 4));
			contentPanel.getUpdater().setBounds(contentPanel.getLeft(), 0.0F, contentPanel.getRight(), contentPanel.getBottom());
			contentPanel.getUpdater().setClip(0.0F, -15.0F, 0.0F, 0.0F);
			contentPanel.getUpdater().setDamping(8.5f);
			contentPanel.getUpdater().setTolerance(0.5f);
			contentPanel.getUpdater().setSpeed(3.5f);
			contentPanel.getUpdater().start();
		}
		else 
			super.keyIndex(direction);
	}
	
	/**
	 * Returns the loaded widgets whose category string contains the given name, or all of them for
	 * "all" in any case. Entries that are null, have an empty id or have no icon are left out.
	 * Installed widgets are kept only if they allow several instances. The match is a substring
	 * test, so a comma-joined category string matches each of its parts.
	 */
	private Vector filterWidgets(String category)
	{
		Vector filteredWidgets = new Vector();

		for(int x = 0; x < widgets.size(); x++) {
			if(category.toLowerCase().compareTo("all") == 0 || ((WidgetInfo) widgets.elementAt(x)).category.indexOf(category) != -1) {
				
				if(widgets.elementAt(x) == null ||
						((WidgetInfo) widgets.elementAt(x)).widgetDefinitionId.length() == 0 ||
						((WidgetInfo) widgets.elementAt(x)).iconImage == null) {
					continue;
				}
					
				if(((WidgetInfo) widgets.elementAt(x)).widgetDefinitionId.length() > 0 &&
				   (WidgetInfoHelper.getInstance().findWidgetByDefinitionId(((WidgetInfo) widgets.elementAt(x)).widgetDefinitionId) == null ||
				    ((WidgetInfo) widgets.elementAt(x)).allowMultipleInstance)) 
					filteredWidgets.addElement(widgets.elementAt(x));
			}
		}
		
		return filteredWidgets;
	}
	
	/**
	 * Loads every subcategory (which may hit the network) and returns the widgets whose title
	 * contains the query, ignoring case. Installed and repeated ids are left out. An empty query
	 * matches every title because indexOf("") is 0.
	 */
	private Vector searchWidgets(String searchQuery)
	{
		Vector searchResults = new Vector();
		Vector listed = new Vector();
		WidgetInfo winfo;
		JsonArray subCats;
		JsonArray widJSONs;
		
		try {
			subCats = categoriesJson.getArray("subcategories");
			
			for(int x = 0; x < subCats.size(); x++) {
				currentCategory = loadCategoryJson(subCats.getObject(x).getString("categoryid")); 
				
				widJSONs = currentCategory.getArray("widgetDefinitions");
				
				for(int y = 0; y < widJSONs.size(); y++) {
					
					//check that widget is not already installed or listed from another category, before adding to search collection	
					if(WidgetInfoHelper.getInstance().findWidgetByDefinitionId(widJSONs.getString(y, "")) == null && !listed.contains(widJSONs.getString(y, ""))) {
						listed.addElement(widJSONs.getString(y, ""));
						winfo = new WidgetInfo();
						
						try {
							winfo.readWidgetInfo(FileHelper.getInstance().loadJson("gallery/" + widJSONs.getString(y, "") + "/widdef.json"));
						} 
						catch (Exception e2) {
							continue;
						}
						
						if(winfo.title.toLowerCase().indexOf(searchQuery.toLowerCase()) != -1) {
							winfo.iconImage = WnwApp.getInstance2().skin.getImage(16);
							searchResults.addElement(winfo);
						}
					}
				}
			}
		} 
		catch (Exception e) {
			GameScreen.logStream.println("WidgetGallery: getWidgetsBySearch - Error getting search results for " + searchQuery );
			throw e;
		}
		
		return searchResults;
	}
	
	/**
	 * Search path: the category argument carries the search text. It replaces widgets with the
	 * results, sets the total from them, and pages through that vector with delPrevious set to
	 * true.
	 */
	private int listCategory(String category, int pageIndex)
	{		
		try {
			widgets = searchWidgets(category);
			
			totalWidgetCount = widgets.size();
			
			listPage(category, widgets, pageIndex, true);
			
		} catch (Exception e) {
			GameScreen.logStream.print("WidgetGallery: listCategory - Problem listing category page");
			e.printStackTrace();
			throw e;
		}
		
		return widgets.size();
	}
	
	/**
	 * Rebuilds the search bar as child 0, then has listPage load the page from disk; failures are
	 * only logged, leaving a list with just the bar.
	 */
	private int listCategoryRefreshed(String category, int pageIndex)
	{		
		buildSearchBar();
		
		try {
			
			listPage(category, widgets, pageIndex, false);
			
		} catch (Exception e) {
			GameScreen.logStream.println("WidgetGallery: listCategory - Problem listing category page");
			e.printStackTrace();
		}
		
		return widgets.size();
	}
	
	/**
	 * Builds one browse section: a header label, a see-all button (mode 220) in column 0, and up
	 * to four icon buttons in columns 1 to 4. The first four widgets of the category are added to
	 * the shared widgets vector, and nothing is built when none load. The header shows the
	 * category total less the installed widgets found in its filtered list.
	 */
	private void addCategorySection(String categoryID, int index, int itemWidth) {
		Widget catSection = null;
		TextLabel label;
		int installedWidgets = 0;
		int counter = sectionPanels.size();
		ContactButton seeAllBtn = null;
		ContactButton button = null;
		Vector categoryWidgets = null;
		
		// Returns before touching either vector, which keeps sectionPanels and seeAllButtons the
		// same length.
		if(loadCategorySection(categoryID, 0, 4) == 0)
			return;
		
		// The panel is 1.4 item widths tall (56 for an item width of 40) and is named with the
		// category index used by onItemEvent.
		sectionPanels.addElement(new Widget(0.0F, 0.0F, listPanel.getRight(), (int) (itemWidth * 1.4), true));
		((Widget) sectionPanels.lastElement()).setName(String.valueOf(index));

		// The header is added to the list before the panel, so it appears above its icons.
		listPanel.addChild(label = new TextLabel(0.0F, 0.0F, 0.0F, (int) (25.0f * GameScreen.scale), ""));
		label.setTextAlign(36);
		
		catSection = (Widget) sectionPanels.elementAt(counter);
		// Centres the button vertically: a 56-high panel with 40-high items gives a top of 8.
		seeAllBtn = new ContactButton(0.0F,
					 				  (catSection.getBottom() - itemWidth) / 2.0F,
									  itemWidth,
									  itemWidth,
									  WnwApp.getInstance2().strings.getString("galleryseeall"),
									  (CommandListener) bodyContainer.getParent(),
									  220,
									  null, 
									  itemWidth,
									  (byte) 0);
		seeAllButtons.addElement(seeAllBtn);
		catSection.addChild(seeAllBtn);
		seeAllBtn.setTextAlign(5);
		seeAllBtn.setScrolling(false);
		seeAllBtn.setName(String.valueOf(index));
		seeAllBtn.setAlignment(3);
		
		seeAllBtn.setSlots(WnwApp.getInstance2().skin.getItemSkins()[12],
				  WnwApp.getInstance2().skin.getItemSkins()[13],
				  WnwApp.getInstance2().skin.getItemSkins()[12],
				  WnwApp.getInstance2().skin.getItemSkins()[12]);
		seeAllBtn.setStyles(WnwApp.getInstance2().skin.getFontSets()[6][1],
			  	  	  WnwApp.getInstance2().skin.getFontSets()[6][1],
					  WnwApp.getInstance2().skin.getFontSets()[6][1],
					  WnwApp.getInstance2().skin.getFontSets()[6][1]);
		
		categoryWidgets = filterWidgets(categoryID);
		
		// y is the index in the filtered list and sets the mode y+201, matching how onItemEvent
		// looks the widget up again. x is the column, starting at 1 because column 0 holds
		// see-all, and the loop stops after four icons.
		for (int y = 0, x = 1; y < categoryWidgets.size(); y++) {
			//installed widgets are counted but not shown
			if(WidgetInfoHelper.getInstance().findWidgetByDefinitionId(((WidgetInfo) categoryWidgets.elementAt(y)).widgetDefinitionId) != null) {
				installedWidgets++;
				continue;
			}

			catSection.addChild(button = new ContactButton(x * (itemWidth + 2),(catSection.getBottom() - (itemWidth)) / 2.0F,itemWidth, itemWidth, "", (CommandListener) bodyContainer.getParent(), y + 201, (y < categoryWidgets.size()? ((WidgetInfo) categoryWidgets.elementAt(y)).iconImage : null), itemWidth - 8, (byte) 0));
			// Only the loader held at the end is started, by enterState.
			thumbnailTask = AsyncWidgetIconLoader.getInstance().enqueue((WidgetInfo) categoryWidgets.elementAt(y), (ContactButton) catSection.getLastChild(), new Boolean(true));
			
			catSection.getLastChild().setName(categoryID + y);
			
			((ScrollingLabel) catSection.getLastChild()).setSlots(null, 
					WnwApp.getInstance2().skin.getItemSkins()[13],
					null, null);
			
			x++;
			if(x > 4)
				break;
		}
		
		listPanel.addChild(catSection);
		
		//create section header
		if(index == -2) {
			// Index -2 is MOSTPOPULAR and -1 is LATEST; other indexes take the title from
			// categoriesJson.
			label.setText("Top " + (totalWidgetCount - installedWidgets) + " Most Popular");
		}
		else if(index == -1)
			label.setText(WnwApp.getInstance2().strings.getString("gallerylatest") + " (" + (totalWidgetCount - installedWidgets) + ")");
		else
			label.setText(categoriesJson.getArray("subcategories").getObject(index).getString("title") + " (" + (totalWidgetCount - installedWidgets) + ")");

		// Draws the separator at 1.33 item widths, inside the panel's 1.4 height.
		catSection.addChild(new VerticalLine(0.0F, itemWidth * 1.33f ,listPanel.getRight(), itemWidth * 1.33f, 0xaaaaaa));
	}
	
	/**
	 * Builds one page of up to ten rows plus a pager bar. With delPrevious false, the page is
	 * loaded from disk into widgets and rows run from 0. With delPrevious true, it pages over the
	 * given vector. A page past the end is clamped to the last page: 23 results on page 5 gives
	 * start 20 and page 2, so rows 20 to 22. An empty page steps back while the page number is
	 * above 0.
	 */
	private void listPage(String category, Vector widgets, int pageNumber, boolean delPrevious)
	{
		Widget bar;
		LabelWidget row;
		int end = (pageNumber * 10) + 10;
		int count;
		int start = 0;
		LabelWidget firstRow = null;
		
		//step back a page while the requested page is empty
		do {
			//load category results
			if(!delPrevious) {
				count = loadCategorySection(category, pageNumber * 10, end);
			}
			else {
				start = pageNumber * 10;
				count = widgets.size();
				
				// (count - 1)/10 is the last page index; for an empty vector it is 0 in integer
				// maths.
				if(start >= count) {
					start = ((count - 1)/10) * 10;
					pageNumber = ((count-1)/10);
					pageIndex = pageNumber;
				}
				
				// count becomes the end index: with 23 results on page 1, 13 is more than 10, so
				// rows 10 to 19 are shown.
				count = (count - start) > 10 ? (start) + 10 : count;
			}
			if(count == 0 && pageNumber > 0) {
				pageNumber--;
				pageIndex--;
			}
			else
				break;
		}
		while(true);

		//list results
		for (int x = start; x < count; x++) 
		{
			// The row is as tall as the icon, and its mode x + 1200 lets onItemEvent find the
			// widget again.
			row = new LabelWidget(0.0F,
								 0.0F,
								 0.0F,
								 ((WidgetInfo) widgets.elementAt(x)).iconImage.getHeight(),
								 ((WidgetInfo) widgets.elementAt(x)).title,
								 ((WidgetInfo) widgets.elementAt(x)).shortDesc,
								 (CommandListener) bodyContainer.getParent(),
								 x + 1200,
								 ((WidgetInfo) widgets.elementAt(x)).iconImage,
								 ((WidgetInfo) widgets.elementAt(x)).iconImage.getHeight() - 8);
			
			if(firstRow == null)
				firstRow = row;
			
			row.setTextAlign(15);
			int strWidth = 0;
			
			//truncate text to width
			strWidth = row.getStyle(0).getTextWidth(((WidgetInfo) widgets.elementAt(x)).title);
			// Room for the text is the list width less three paddings and the icon width; wider
			// text is cut to fit and ends in "...".
			if(strWidth > listPanel.getRight() - ((row.getPadding() * 3) + ((WidgetInfo) widgets.elementAt(x)).iconImage.getWidth())) {
				
				//truncate!
				row.setText( new StringBuffer().append(row.getStyle(0).truncateToWidth(row.getText(), (int) (listPanel.getRight() - ((row.getPadding() * 3) +
																								 ((WidgetInfo) widgets.elementAt(x)).iconImage.getWidth())))).append("...").toString());
			}
			
			strWidth = row.getStyle(0).getTextWidth(((WidgetInfo) widgets.elementAt(x)).shortDesc);
			if(strWidth > listPanel.getRight() - ((row.getPadding() * 3) + ((WidgetInfo) widgets.elementAt(x)).iconImage.getWidth())) {
				
				//truncate!
				row.setText2(new StringBuffer().append(row.getStyle(0).truncateToWidth(row.getText2(), (int) (listPanel.getRight() - ((row.getPadding() * 3) +
																																((WidgetInfo) widgets.elementAt(x)).iconImage.getWidth())))).append("...").toString());
			}
			
			row.setMargin(6);
			row.setScrolling(false);
			
			row.setSlots(	WnwApp.getInstance2().skin.getItemSkins()[4],
				WnwApp.getInstance2().skin.getItemSkins()[5],
				WnwApp.getInstance2().skin.getItemSkins()[4],
				WnwApp.getInstance2().skin.getItemSkins()[4]);	
			
			listPanel.addChild(row);
			
			thumbnailTask = AsyncWidgetIconLoader.getInstance().enqueue((WidgetInfo) widgets.elementAt(x), row, new Boolean(true));
		}

		nextButton = null;
		prevButton = null;
			
		// The bar only appears when there is more than one page: 23 widgets give a last page index
		// of 2, shown as "1 of 3".
		if(pageNumber > 0 || 
		   pageNumber < ((totalWidgetCount - 1) / 10)) {
			
			bar = new Widget(0.0F, 0.0F, listPanel.getRight() -  listPanel.getScrollBarWidth(), (int) (33.0f * GameScreen.scale), true);
			
			bar.addChild(new TextLabel(bar.getRight() / 3.0F,
						   			   5.0F,
						   			   bar.getRight() / 3.0F,
						   			  (int) (27.0f * GameScreen.scale),
						   			  (new StringBuffer(String.valueOf(pageNumber + 1))).append(" ").append(WnwApp.getInstance2().strings.getString("generalof")).append(" ").append(((totalWidgetCount - 1) / 10) + 1).toString()));
			((TextLabel) bar.getLastChild()).setTextAlign(3);
		
		
			if(pageNumber < ((totalWidgetCount - 1) / 10)) {
				
				bar.addChild(nextButton = new ScrollingLabel(bar.getRight() - ((bar.getRight() / 3.0F) + 5.0F), 5.0F ,bar.getRight() / 3.0F, (int) (27.0f * GameScreen.scale), WnwApp.getInstance2().strings.getString("generalnext"), (CommandListener) bodyContainer.getParent(), 1002));
				nextButton.setScrolling(false);
				nextButton.setTextAlign(2);
			}
			else
				nextButton = null;
			if(pageNumber > 0) {
				
				bar.addChild(prevButton = new ScrollingLabel(0.0F, 5.0F, bar.getRight() / 3.0F, (int) (27.0f * GameScreen.scale), WnwApp.getInstance2().strings.getString("generalprev"), (CommandListener) bodyContainer.getParent(), 1001));
				prevButton.setScrolling(false);
				prevButton.setTextAlign(2);
			}
			else
				prevButton = null;
			
			if(prevButton != null || nextButton != null)
				listPanel.addChild(bar);
		}
		
		//focus the first result
		if(firstRow != null)
			((Container) this.getParent()).requestFocus(firstRow);
		else
			((Container) this.getParent()).requestFocus(bodyContainer.findFirstFocusable());
	}

	/**
	 * Starts a WidgetStateThread with the target state and search text.
	 */
	private void enterStateInBackground(int targetState, String searchText)
	{
		new WidgetStateThread(this, targetState, searchText).start();
	}
	
	/**
	 * Drives the state machine on each frame. When the slide tween stops it moves viewState to
	 * nextState. It then builds the details (4) and install-result (12) screens directly, or
	 * starts background loads for the browse (0), all (8), search (10) and category (2 or 6)
	 * states. After painting, it sets the three soft-key labels from the view state.
	 */
	protected final void paint(Graphics g, Container parent)
	{
		//while not open, only finish a pending widget open
		if(this.state != 0 &&
		   this.state != 4 &&
		   this.state != 5) {
			super.paint(g, parent);
			
			// Once the window's own tween has stopped, a pending open (nextState 100) selects the
			// chosen widget on the screen and clears the request.
			if(getUpdater().getState() == 0 && nextState == 100) {
				((Screen) WnwApp.getInstance2().game).keyIndex(WidgetInfoHelper.getInstance().indexOf((Object) selectedWidget));
				nextState = -1;
			}
			return;
		}
		
		//switch to the next state once the slide animation has stopped
		if(viewState == 100) {
			if (contentPanel.getUpdater().getState() == 0)
				viewState = nextState;
		}
		else if(viewState == 200 && contentPanel.getUpdater().getState() == 0) {
			// When nextState is -1 or 100 the gallery goes to the superclass keyIndex(2) instead
			// of a new view.
			if(nextState != -1 && nextState != 100)
				viewState = nextState;
			else {
				keyIndex(2);
				
				if(nextState == 100)
					nextState = 100;
			}
		}
		
		try {
			if (viewState == 0) {
				enterStateInBackground(1, null);
				WnwApp.getInstance2().setSlot(0, WnwApp.getInstance2().strings.getString("generaloptions"), false);
				WnwApp.getInstance2().setSlot(1, "", false);
				WnwApp.getInstance2().setSlot(2, WnwApp.getInstance2().strings.getString("generalclose"), false);
			}
			
			else if(viewState != 6 &&
					viewState != 2) {
				
				//populate all widgets
				if(viewState == 8) {
					listPanel.removeAllChildren();
					contentPanel.setScrollable(false);
					
					setTitle(WnwApp.getInstance2().strings.getString("gallery") + ": " + WnwApp.getInstance2().strings.getString("galleryseeall") + " Widgets");
					
					WnwApp.getInstance2().setSoftKeys(WnwApp.getInstance2().strings, "generaloptions", "generalselect", "menuback", false);
					
					enterStateInBackground(9, null);
				}
				
				//populate gallery search results
				else if(viewState == 10) {
					listPanel.removeAllChildren();
					contentPanel.setScrollable(false);
					
					if(WnwSettings.getInstance().launchCount != 2)
						setTitle(WnwApp.getInstance2().strings.getString("gallery") + ": " + WnwApp.getInstance2().strings.getString("gallerysearch"));
					else
						setTitle(WnwApp.getInstance2().strings.getString("gallerysearchat"));
					
					WnwApp.getInstance2().setSoftKeys(WnwApp.getInstance2().strings, "generaloptions", "generalselect", "menuback", false);
					
					enterStateInBackground(11, searchText); 
				}
				
				//widget details
				else if(viewState == 4) {
					
					listPanel.removeAllChildren();
					contentPanel.setScrollable(true);
					contentPanel.setScrollable(true);
					listPanel.setShowScrollBar(false);
					
					setTitle(WnwApp.getInstance2().strings.getString("gallerydetails"));
					
					WnwApp.getInstance2().setSoftKeys(WnwApp.getInstance2().strings, "generaloptions", "generalselect", "menuback", false);
					
					Widget con;
					ScrollingLabel downloadButton = null;
					int strWidth = 0;

					// The icon is four fifteenths of the window width: 64 units on a 240-wide
					// window.
					float galWidth = this.getRight() / 15.0F * 4.0F;
					int fontHeight = TextLabel.getDefaultStyle(0).getLineHeight() + 2;
					
					//add description container
					con = new Widget(0.0F,
									 0.0F,
									 listPanel.getRight() - ( 2 + (listPanel.getScrollBarWidth() << 1)),
									 0.0F,
									 true);
					int yPos = 0;
					
					
					//add image
					con.addChild(new TiledImageSprite(0.0F, yPos, (int) galWidth, (int) galWidth, selectedWidget.iconImage, true));



					//add title
					con.addChild(new TextLabel((int) galWidth + 5, yPos, (int) (con.getRight() - ((int) galWidth + 5)), (int) galWidth, selectedWidget.title));
					((TextLabel) con.getLastChild()).setTextAlign(6);
						
					strWidth = ((TextLabel) con.getLastChild()).getStyle(0).getTextWidth(((TextLabel) con.getLastChild()).getText());
					// Titles wider than their label are cut 20 units short of it and end in "...".
					if(strWidth > ((TextLabel) con.getLastChild()).getRight())
						((TextLabel) con.getLastChild()).setText(new StringBuffer(String.valueOf(((TextLabel) con.getLastChild()).getStyle(0).truncateToWidth(((TextLabel) con.getLastChild()).getText(), (int) ((TextLabel) con.getLastChild()).getRight() - 20))).append("...").toString());
					
					yPos += (int) (galWidth + 5.0F);

					//add desc
					con.addChild(new TextLabel(0.0F, yPos, con.getRight(), fontHeight << 1, selectedWidget.longDesc));
					((TextLabel) con.getLastChild()).setTextAlign(0);
					((TextLabel) con.getLastChild()).setWrapWidth((int) con.getRight());
					((TextLabel) con.getLastChild()).setBottom((float) ((TextLabel) con.getLastChild()).getContentHeight());

					yPos += ((TextLabel) con.getLastChild()).getBottom() + 15.0F;

					//add author
					strWidth = TextLabel.getDefaultStyle(0).getTextWidth(WnwApp.getInstance2().strings.getString("galleryauthor")) -
							   TextLabel.getDefaultStyle(0).getTextWidth(WnwApp.getInstance2().strings.getString("gallerycost"));
					
					con.addChild(new TextLabel(0 + 5 - (strWidth < 0? strWidth : 0), yPos, (int) con.getRight() - (0 + 5 - (strWidth < 0? strWidth : 0)), fontHeight, (new StringBuffer(String.valueOf(WnwApp.getInstance2().strings.getString("galleryauthor")))).append(": ").append(selectedWidget.author).toString()));
					((TextLabel) con.getLastChild()).setTextAlign(0);
					yPos += fontHeight;
					
					String costString = null;
					// cost is in hundredths: 250 becomes "2.5", where length 3 minus the dot's
					// index 1 is 2, so a "0" is added to give "2.50".
					if(selectedWidget.cost != 0) {
						costString = String.valueOf(selectedWidget.cost / 100.0f);
					
						if((costString.length() - costString.indexOf(".")) == 2)
							costString = (new StringBuffer(String.valueOf(costString))).append("0").toString();
						
						con.addChild(new TextLabel(0 + 5  + (strWidth > 0? strWidth : 0), yPos, (int) con.getRight() - (0 + 5 + (strWidth > 0? strWidth : 0)), fontHeight, (new StringBuffer(String.valueOf(WnwApp.getInstance2().strings.getString("gallerycost")))).append(": ").append('\u00a3').append(costString).toString()));
					}
					else 
						con.addChild(new TextLabel(0 + 5  + (strWidth > 0? strWidth : 0), yPos, (int) con.getRight() - (0 + 5 + (strWidth > 0? strWidth : 0)), fontHeight, (new StringBuffer(String.valueOf(WnwApp.getInstance2().strings.getString("gallerycost")))).append(": ").append(WnwApp.getInstance2().strings.getString("galleryfree")).toString()));
					
					((TextLabel) con.getLastChild()).setTextAlign(0);
					
					yPos += 20;

					// add download button
					if(!(WidgetInfoHelper.getInstance().findWidgetByDefinitionId(selectedWidget.widgetDefinitionId) != null && 
					   !selectedWidget.allowMultipleInstance)) {
						con.addChild(downloadButton = new ScrollingLabel(0.0F,
															 yPos,
															 (int) con.getRight(),
															 33.0F,
															 WnwApp.getInstance2().strings.getString("gallerydownload", "Download"),
															 this,
															 1302));
						
						
						downloadButton.setSlots( WnwApp.getInstance2().skin.getItemSkins()[8],
									  		WnwApp.getInstance2().skin.getItemSkins()[9],
											WnwApp.getInstance2().skin.getItemSkins()[8],
											WnwApp.getInstance2().skin.getItemSkins()[8]);
						downloadButton.setTextAlign(5);
					
						
						downloadButton.setStyles(	WnwApp.getInstance2().skin.getFontSets()[6][0],
				  				WnwApp.getInstance2().skin.getFontSets()[6][1],
								WnwApp.getInstance2().skin.getFontSets()[6][2],
								WnwApp.getInstance2().skin.getFontSets()[6][3]);
						
						yPos += 33;
					}

					else {
						con.addChild(downloadButton = new ScrollingLabel(0.0F,
															 yPos,
															 (int) con.getRight(),
															 33.0F,
															 "Already Installed",
															 this,
															 1302));
						
						downloadButton.setSlots(WnwApp.getInstance2().skin.getItemSkins()[8],
							 				WnwApp.getInstance2().skin.getItemSkins()[9],
											WnwApp.getInstance2().skin.getItemSkins()[8],
											WnwApp.getInstance2().skin.getItemSkins()[8]);
						downloadButton.setTextAlign(5);
						downloadButton.setStyles(	WnwApp.getInstance2().skin.getFontSets()[6][0],
				  				WnwApp.getInstance2().skin.getFontSets()[6][1],
								WnwApp.getInstance2().skin.getFontSets()[6][2],
								WnwApp.getInstance2().skin.getFontSets()[6][3]);
						downloadButton.setFocusable(false);
						
						yPos += 33;
					}
				
					// The container's height is set to the total of the rows stacked above.
					con.setBottom(yPos);
					
					listPanel.addChild(con);
					
					((Container) this.getParent()).requestFocus(con.findFirstFocusable());
					// Slides the details back in; state 5 is where onItemEvent handles the
					// download mode.
					keyIndex(100);
					nextState = 5;
				}
				
				//widget install success message 
				else if(viewState == 12) {
					WnwApp.getInstance2().setSoftKeys(WnwApp.getInstance2().strings, null, "generalselect", null, false);
					
					listPanel.removeAllChildren();
					contentPanel.setScrollable(true);
					contentPanel.setScrollable(true);
					this.setTitle(WnwApp.getInstance2().strings.getString("galleryfinished"));
					
					this.contentPanel.addChild(new TiledImageSprite((this.getRight() - WnwApp.getInstance2().skin.getImage(19).getWidth()) / 2.0F, 
																	0.0F,
																	WnwApp.getInstance2().skin.getImage(19).getWidth(),
																	WnwApp.getInstance2().skin.getImage(19).getHeight(),
																	WnwApp.getInstance2().skin.getImage(19),
																	false));
					this.contentPanel.getLastChild().setVisible(false);
					this.contentPanel.getLastChild().setName("TICK");
					
					try {
						int textHeight;
						String message;	
						TextLabel messageLabel = null;
						ScrollingLabel button = null;
						message = null;
						
						// A different success message is shown when the widget count is exactly
						// 20.
						if(WidgetInfoHelper.getInstance().getWidgetCount() == 20)
							message = WnwApp.getInstance2().strings.getString("installsuccess2");
						else
							message = WnwApp.getInstance2().strings.getString("installsuccess1");
						
						
						textHeight = TextLabel.getDefaultStyle(0).getWrappedHeight(message, (int) this.contentPanel.getRight());
						
						this.contentPanel.addChild(messageLabel = new TextLabel(0.0F,
																	  WnwApp.getInstance2().skin.getImage(19).getHeight(),
																	  contentPanel.getRight(),
																	  textHeight, message));
										
						messageLabel.setWrapWidth((int) this.contentPanel.getRight());
						
						// Each button is placed below the previous child, using that child's top
						// plus its height as the offset.
						this.contentPanel.addChild(button = new ScrollingLabel(0.0F,
																		   this.contentPanel.getLastChild().getTop() + this.contentPanel.getLastChild().getBottom() + TextLabel.getDefaultStyle(0).getLineHeight(),
																		   listPanel.getRight(),
																		   33.0F,
																		   WnwApp.getInstance2().strings.getString("galleryopenwidget"),
																		   this,
																		   1400));
					
						button.setSlots(WnwApp.getInstance2().skin.getItemSkins()[8],
						  		WnwApp.getInstance2().skin.getItemSkins()[9],
											WnwApp.getInstance2().skin.getItemSkins()[8],
											WnwApp.getInstance2().skin.getItemSkins()[8]);
						button.setTextAlign(5);
							button.setStyles(	WnwApp.getInstance2().skin.getFontSets()[6][0],
				  					WnwApp.getInstance2().skin.getFontSets()[6][1],
									WnwApp.getInstance2().skin.getFontSets()[6][2],
									WnwApp.getInstance2().skin.getFontSets()[6][3]);
						
						((Container) this.getParent()).requestFocus(button);
						button.setName("OPEN");
						
						
						this.contentPanel.addChild(new ScrollingLabel(0.0F,
																	  this.contentPanel.getLastChild().getTop() + this.contentPanel.getLastChild().getBottom() + 5.0f,
																	  listPanel.getRight(),
																	  33.0F,
																	  WnwApp.getInstance2().strings.getString("galleryiconmorewidgets"),
																	  this,
																	  1401));
						
						((ScrollingLabel) this.contentPanel.getLastChild()).setSlots(WnwApp.getInstance2().skin.getItemSkins()[8],
						  		WnwApp.getInstance2().skin.getItemSkins()[9],
											WnwApp.getInstance2().skin.getItemSkins()[8],
											WnwApp.getInstance2().skin.getItemSkins()[8]);
						((ScrollingLabel) this.contentPanel.getLastChild()).setTextAlign(5);
						((ScrollingLabel) this.contentPanel.getLastChild()).setStyle(0, WnwApp.getInstance2().skin.getFontSets()[6][0]);
						((ScrollingLabel) this.contentPanel.getLastChild()).setStyle(1, WnwApp.getInstance2().skin.getFontSets()[6][1]);
						((ScrollingLabel) this.contentPanel.getLastChild()).setStyle(2, WnwApp.getInstance2().skin.getFontSets()[6][2]);
						((ScrollingLabel) this.contentPanel.getLastChild()).setStyle(3, WnwApp.getInstance2().skin.getFontSets()[6][3]);
						
						this.contentPanel.addChild(button = new ScrollingLabel(0.0F,
																		   this.contentPanel.getLastChild().getTop() + this.contentPanel.getLastChild().getBottom() + 5.0f,
																		   listPanel.getRight(),
																		   33.0F,
																		   WnwApp.getInstance2().strings.getString("generalclose"),
																		   this,
																		   1402));
						
						button.setSlots(WnwApp.getInstance2().skin.getItemSkins()[8],
						  		WnwApp.getInstance2().skin.getItemSkins()[9],
											WnwApp.getInstance2().skin.getItemSkins()[8],
											WnwApp.getInstance2().skin.getItemSkins()[8]);
						button.setTextAlign(5);
							button.setStyles(	WnwApp.getInstance2().skin.getFontSets()[6][0],
				  					WnwApp.getInstance2().skin.getFontSets()[6][1],
									WnwApp.getInstance2().skin.getFontSets()[6][2],
									WnwApp.getInstance2().skin.getFontSets()[6][3]);
						
						button.setName("CLOSE");
					} catch (Exception e) {}			
					
					keyIndex(100);
					
					nextState = 13;
					
					//check to see if a scroll bar is needed;
					if(contentPanel.measure(0, true, false) > bodyContainer.getBottom())
						contentPanel.findByName("TICK").setVisible(true);
					
					WnwApp.getInstance2().setSoftKeys(WnwApp.getInstance2().strings, null, "generalselect", null, false);
					
				}
			}
			
			//populate a category
			else {
				// States 2 and 6 land here; the title follows categoryIndex and the list is loaded
				// in the background as state 7.
				listPanel.removeAllChildren();
				contentPanel.setScrollable(false);
				
				if(categoryIndex == -2)
					setTitle(WnwApp.getInstance2().strings.getString("gallery") + ": Popular");
				else if(categoryIndex == -1)
					setTitle(WnwApp.getInstance2().strings.getString("gallery") + ": " + WnwApp.getInstance2().strings.getString("gallerylatest"));
				else
					setTitle(WnwApp.getInstance2().strings.getString("gallery") + ": " + categoriesJson.getArray("subcategories").getObject(categoryIndex).getString("title"));
				
				WnwApp.getInstance2().setSoftKeys(WnwApp.getInstance2().strings, "generaloptions", "generalselect", "menuback", false);
				
				enterStateInBackground(7, null);
			}
			
		} 
		catch (Exception e) {
		}
	
		//paint superclass
		super.paint(g, parent);
		
		// Soft keys are only updated while no alert is showing; the centre key is blanked outside
		// child windows when nothing, or a text field, has focus.
		if(!AlertWidget.getInstance().isShowing()) {
			if (WnwApp.getInstance2().game.getParentWindow() == null &&
				(WnwApp.getInstance2().game.getFocus() == null || WnwApp.getInstance2().game.getFocus() instanceof ChoiceItem))
				WnwApp.getInstance2().setSlot(1, "", false);
			else
				WnwApp.getInstance2().setSlot(1, WnwApp.getInstance2().strings.getString("generalselect"), false);
				
			if (viewState == 13 ||
				nextState == 13 ||
				nextState == 100)
				WnwApp.getInstance2().setSlot(0, "", false);
			else
				WnwApp.getInstance2().setSlot(0, WnwApp.getInstance2().strings.getString("generaloptions"), false);
			
			if (WnwApp.getInstance2().game.getParentWindow() == null) {
				if (viewState == 1)
					WnwApp.getInstance2().setSlot(2, WnwApp.getInstance2().strings.getString("generalclose"), false);
				else if (viewState == 13 ||
						 nextState == 13 ||
						 nextState == 100)
					WnwApp.getInstance2().setSlot(2, "", false);
				else
					WnwApp.getInstance2().setSlot(2, WnwApp.getInstance2().strings.getString("menuback"), false);
			}
		}
	}
	
	/**
	 * Key handling while no alert is showing. Key 24 opens the options menu outside the browse
	 * view when no install result is shown and no slide is running. Keys 25 and 27 close an open
	 * menu or go back one screen. Key 8 is swallowed, and other keys go to the superclass.
	 */
	public final void setKeyState(int keyCode, int action, boolean held) {
		
		if(!AlertWidget.getInstance().isShowing()) {
			//key just got pressed down
			if(keyCode == 24 && 
			   action == 0 &&
			   viewState != 1) {
				
				if(viewState != 13 &&
				   (state == 0 || state == 3) &&
				   nextState != 100 &&
				   (contentPanel.getUpdater() == null || contentPanel.getUpdater().getState() != 2)) { 
					((Screen) this.getParent()).activeMenu = optionsMenu;
					((Screen) this.getParent()).activeMenu.toggle(((Screen) this.getParent()));
				}
			}
			else if ((keyCode == 25 || 
					  keyCode == 27)  && 
					 action == 0 && 
					 (contentPanel.getUpdater() == null || contentPanel.getUpdater().getState() != 2) &&
					 (getUpdater() == null || getUpdater().getState() != 2)) {
				
				//close the options menu if it is open
					if(((Screen) this.getParent()).getParentWindow() == optionsMenu) {
						optionsMenu.setPending(((Screen) this.getParent()));
					}
					else {
						if(viewState == 5 ||
								viewState == 7 ||
								viewState == 9 ||
								viewState == 3) {
							// Back from details or a list pops categoryIndex, then the saved view
							// state minus one. For example, details opened from list 7 return with
							// nextState 6, which reloads that list.
							keyIndex(200);
							
							categoryIndex = (Integer) backStack.pop();
							
							nextState = ((Integer) backStack.pop()) - 1;
							
							return;
						}
						
						if(viewState == 11) {
							keyIndex(200);
							
							// Search results pushed either a category index or the earlier query;
							// the popped type decides which one is restored.
							Object back = backStack.pop();
							
							if(back instanceof Integer) {
								categoryIndex = (Integer) back;
							}
							else if(back instanceof String) {
								searchText = (String) back;
							}
							
							nextState = ((Integer) backStack.pop()) - 1;
							
							return;
						}

						//else quit overlay and show screen
						if(viewState == 1) {
							keyIndex(200);
							nextState = -1;
						}
					}
			}
			else if(keyCode != 8 && 
					keyCode != 25 && 
					keyCode != 27)
				super.setKeyState(keyCode, action, held);
		}
	}
	
	/**
	 * Builds the options menu under the body at three quarters of its size; the first three items
	 * are added disabled.
	 */
	public final void createOptionsMenu()
	{
		//create new menu
		optionsMenu = new WidgetPickerPanel(0.0F,
											bodyContainer.getTop() + bodyContainer.getBottom(),
											bodyContainer.getRight() * 0.75f,
											bodyContainer.getBottom() * 0.75f,
											"",
											bodyContainer,
											this);
		
		optionsMenu.addItem("Refresh", -13).setEnabled(false);
		optionsMenu.addItem("Next Widget", -7).setEnabled(false);
		optionsMenu.addItem("Prev Widget", -8).setEnabled(false);
		optionsMenu.addItem(WnwApp.getInstance2().strings.getString("menugeneralsettings"), -10);
		optionsMenu.addItem(WnwApp.getInstance2().strings.getString("menuaboutwnw"), -11);
		optionsMenu.addItem(WnwApp.getInstance2().strings.getString("generalclose"), -12);
	}
	
	public final void onAlertResult(AlertWidget alert, int action) {
		
		// Dismissing alert 100 requests cancellation from the widget helper and interrupts the
		// install thread; other alerts go to the superclass.
		if(AlertWidget.getInstance().alertId == 100) {
			//force closure of alert
			WidgetInfoHelper.cancelRequested = true;
			if(installThread != null) installThread.interrupt();
		}
		else
			super.onAlertResult(alert, action);
	}
	
	/**
	 * Moves focus by hand for the browse and list layouts and always consumes the key. Repeats are
	 * ignored: a key whose press count is not 1 returns at once. Each press is checked against the
	 * indexes 1, 6, 2 and 5, labelled up, down, left and right by the comments below. Anything
	 * left falls back to the generic focusUp and focusDown.
	 */
	public final boolean handleScrollKey(long key) {
		//Enhanced scroll keys
		if(getKeyPressCount((int) key) != 1)
			return true;
		
		Container parent = WnwApp.getInstance2().game;
		Widget curItem = parent.getFocus();
		
		Widget checkPanel = null;
		int n = 0;
		
		if(viewState == 1) {
			int curSection = -1;
			
			//get the section holding the selected item
			for(n = 0; n < sectionPanels.size(); n++) {
				if(((Widget) sectionPanels.elementAt(n)).indexOfChild(curItem) != -1) {
					curSection = n;
					checkPanel = (Widget) sectionPanels.elementAt(n);
					break;
				}
				else
					checkPanel = null;
			}
			
			//NAVIGATE UP
			if(getKeyPressCount(1) == 1) {
				// Up from any section but the first goes to the see-all button of the section
				// above.
				if(curSection != -1 &&
				   curSection > 0) {
					parent.requestFocus(((Widget) seeAllButtons.elementAt(curSection - 1)));
					return true;
				}
				else if(curItem.getParent() ==  this.searchBar) {
					parent.requestFocus(viewAllButton);
					return true;
				}
				//special circumstance up ViewAll button
				else if(curItem == viewAllButton && seeAllButtons.size() > 0) {
					parent.requestFocus((Widget) seeAllButtons.lastElement());
					return true;
				}
				//last button goes to see all
				else if(curItem == prevButton || curItem == nextButton) {
					parent.requestFocus((Widget) seeAllButtons.lastElement());
					return true;
				}
			}
			
			//NAVIGATE DOWN
			if(getKeyPressCount(6) == 1) {
				if(curSection != -1 &&
				   curSection < seeAllButtons.size() - 1) {
					parent.requestFocus(((Widget) seeAllButtons.elementAt(curSection + 1)));
					return true;
				}
				else if(curSection == sectionPanels.size() - 1 && curItem != viewAllButton) {
					parent.requestFocus(viewAllButton);
					return true;
				}
				else if(curItem.getParent() ==  this.searchBar) {
					if(hotWidgetCard != null) {
						parent.requestFocus(hotWidgetCard);
						return true;
					}
					else if(seeAllButtons.size() > 0) {
						parent.requestFocus((Widget) seeAllButtons.firstElement());
						return true;
					}
					else {
						parent.requestFocus(viewAllButton);
						return true;
					}
				}
			}
				
			//NAVIGATE LEFT
			if(getKeyPressCount(2) == 1) {
				
				if(curItem == goButton) {
					parent.requestFocus(searchField);
					return true;
				}
				else if(curSection != -1) {
					// Moves one child left, stopping at child 0, the see-all button.
					n = checkPanel.indexOfChild(curItem);
					n--;
					if(n < 0)
						n = 0;
					parent.requestFocus(checkPanel.getChild(n));
					return true;
				}
			}
			
			//NAVIGATE RIGHT
			if(getKeyPressCount(5) == 1) {
				if(curItem == searchField) {
					parent.requestFocus(goButton);
					return true;
				}
				else {
					if(curSection != -1) {
						// Moves one child right, stopping at the panel's last child.
						n = checkPanel.indexOfChild(curItem);
						n++;
						if(n > checkPanel.getChildCount() - 1)
							n = checkPanel.getChildCount() - 1;
						parent.requestFocus(checkPanel.getChild(n));
						return true;
					}
				}
			}
			
			if(getKeyPressCount((int) key) == 1) {
				switch (keyToDirection((int) key)) {
				case 2:
					parent.requestFocus(parent.focusUp());
				break;
				case 4:
					parent.requestFocus(parent.focusDown());
				break;
				}
			}
		}
		else {
			//NAVIGATE UP
			if(getKeyPressCount(1) == 1) {
				// Up from the search bar wraps to the pager buttons, or to the last focusable row
				// when there is no pager.
				if(curItem.getParent() ==  this.searchBar) {
					if(nextButton != null && nextButton.isEnabled())
						parent.requestFocus(nextButton);
					else if(prevButton != null && prevButton.isEnabled())
						parent.requestFocus(prevButton);
					else
						parent.requestFocus(listPanel.findLastFocusable());
						
					return true;
				}
				
				//page buttons go to the last result
				else if(curItem == prevButton || curItem == nextButton) {
					// The pager bar is the list's last child, so child count minus 2 is the last
					// row.
					parent.requestFocus(listPanel.getChild(listPanel.getChildCount() - 2));
					return true;
				}
			}
			
			//NAVIGATE DOWN
			if(getKeyPressCount(6) == 1) {
				if(curItem.getParent() ==  this.searchBar && listPanel.getChildCount() > 1) {
					// Child 0 is the search bar, so child 1 is the first result.
					parent.requestFocus(listPanel.getChild(1));
					return true;
				}
				else if(curItem == prevButton || curItem == nextButton) {
					parent.requestFocus(listPanel.findFirstFocusable());
					return true;
				}
			}
			
			//NAVIGATE LEFT
			if(getKeyPressCount(2) == 1) {
				
				if(curItem == goButton) {
					parent.requestFocus(searchField);
					return true;
				}
				else if(curItem == nextButton) {
					parent.requestFocus(this.prevButton);
					return true;
				}
			}
			
			//NAVIGATE RIGHT
			if(getKeyPressCount(5) == 1) {
				if(curItem == searchField) {
					parent.requestFocus(goButton);
					return true;
				}
				else if(curItem == prevButton) {
					parent.requestFocus(this.nextButton);
					return true;
				}
			}
			
			if(getKeyPressCount((int) key) == 1) {
				switch (keyToDirection((int) key)) {
				case 2:
					parent.requestFocus(focusUp());
				break;
				case 4:
					parent.requestFocus(focusDown());
				break;
				}
			}
		}
			
		// Rechecks whether the install-result content now needs the tick image.
		if(viewState == 13 && contentPanel.measure(0, true, false) > bodyContainer.getBottom())
			contentPanel.findByName("TICK").setVisible(true);
		
		return true;
	}
	
	/**
	 * Rebuilds the gallery for a view state, usually off the paint thread. It empties widgets,
	 * both panels and the section vectors, and resets scrolling, then builds the browse, category,
	 * all-widgets or search list. At the end it starts the held thumbnail loader and closes the
	 * update alert. The loading indicator is always hidden in the finally block.
	 */
	static void enterState(WidgetGallery widgetGallery, int viewState)
	{
		widgetGallery.widgets.removeAllElements();
		widgetGallery.contentPanel.removeAllChildren();
		widgetGallery.listPanel.removeAllChildren();
		// The list panel is added back because the install-result screen adds its parts straight
		// to the content panel.
		widgetGallery.contentPanel.addChild(widgetGallery.listPanel);
		widgetGallery.contentPanel.setScrollable(false);
		widgetGallery.listPanel.setShowScrollBar(true);
		widgetGallery.contentPanel.setScrollX(0);
		widgetGallery.contentPanel.setScrollY(0);
		widgetGallery.contentPanel.setTargetX(0);
		widgetGallery.contentPanel.setTargetY(0);
		
		widgetGallery.seeAllButtons.removeAllElements();
		widgetGallery.sectionPanels.removeAllElements();
		
		widgetGallery.thumbnailTask = null;
		
		try {
			Screen.showLoading(widgetGallery);
			
			if(viewState == 0) { //widget browse 
				long timer = System.currentTimeMillis();
				
				widgetGallery.pageIndex = 0;
				
				WnwApp.getInstance2().setSoftKeys(WnwApp.getInstance2().strings, "generaloptions", "generalselect", "generalclose", false);
				
				widgetGallery.setTitle(WnwApp.getInstance2().strings.getString("gallery"));
				widgetGallery.buildSearchBar();
				
				//update hottest widget
				try {
					// Loads HOTWIDGET entries into widgets and takes the first that passes
					// filterWidgets; a failure is only logged, so the browse view still builds.
					widgetGallery.loadCategorySection("HOTWIDGET", 0, 4);
					if(widgetGallery.filterWidgets("HOTWIDGET").size() > 0)
						widgetGallery.hotWidget = (WidgetInfo) widgetGallery.filterWidgets("HOTWIDGET").elementAt(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				widgetGallery.hotWidgetCard = null;
				
				//add hot widget
				if(widgetGallery.hotWidget != null &&
				   widgetGallery.hotWidget.widgetDefinitionId.length() > 0 &&
				   (WidgetInfoHelper.getInstance().findWidgetByDefinitionId(widgetGallery.hotWidget.widgetDefinitionId) == null ||
				    widgetGallery.hotWidget.allowMultipleInstance)) {
					
					widgetGallery.hotWidgetCard = new LabelWidget(0.0F,
																	(int) (30.0F * GameScreen.scale),
																	(int) widgetGallery.listPanel.getRight(),
																	(int) (56.0F * GameScreen.scale),
																	WnwApp.getInstance2().strings.getString("galleryhotwidget"),
																	widgetGallery.hotWidget.title,
																	(CommandListener) widgetGallery.bodyContainer.getParent(),
																	101,
																	widgetGallery.hotWidget.iconImage,
																	0);
					widgetGallery.hotWidgetCard.setSlots(	WnwApp.getInstance2().skin.getItemSkins()[4],
												WnwApp.getInstance2().skin.getItemSkins()[5],
												WnwApp.getInstance2().skin.getItemSkins()[4],
												WnwApp.getInstance2().skin.getItemSkins()[4]);	
					
					//set icon size
					widgetGallery.hotWidgetCard.setAltFont(widgetGallery.hotWidgetCard.getStyle(0));
					
					widgetGallery.hotWidgetCard.setStyles(	WnwApp.getInstance2().skin.getFonts()[10],
				  			WnwApp.getInstance2().skin.getFonts()[10],
							WnwApp.getInstance2().skin.getFonts()[10],
							WnwApp.getInstance2().skin.getFonts()[10]);	
					
					widgetGallery.hotWidgetCard.setTextAlign(5);
					widgetGallery.hotWidgetCard.setScrolling(false);

					widgetGallery.thumbnailTask = AsyncWidgetIconLoader.getInstance().enqueue(widgetGallery.hotWidget, widgetGallery.hotWidgetCard, new Boolean(true));
					
					widgetGallery.listPanel.addChild(widgetGallery.hotWidgetCard);
				}
				
				// Five items across the list less 20 units: one see-all button plus four icons, so
				// a 240-wide list gives 44.
				int wHeight = (int) (widgetGallery.listPanel.getRight() - 20.0F) / 5;
				
				//add a section for each category
				for(int x = 0; x < widgetGallery.categoriesJson.getArray("subcategories").size(); x++) {
					String c = widgetGallery.categoriesJson.getArray("subcategories").getObject(x).getString("categoryid");
				
					// Special categories get no section of their own; HOTWIDGET is shown as the
					// hot card above.
					if(c.compareTo("HOTWIDGET") != 0 &&
					   c.compareTo("LATEST") != 0 &&
					   c.compareTo("MOSTPOPULAR") != 0)
						widgetGallery.addCategorySection(c, x, wHeight);
				}
				
				widgetGallery.listPanel.addChild(widgetGallery.viewAllButton = new ScrollingLabel(0.0F,
									    									 0.0F,
									    									 0.0F,
									    									 (int) (33.0f * GameScreen.scale),
									    									 WnwApp.getInstance2().strings.getString("galleryviewallwidgets"),
									    									 (CommandListener) widgetGallery.bodyContainer.getParent(),
									    									 400));
				   ((ScrollingLabel) widgetGallery.viewAllButton).setSlots(	WnwApp.getInstance2().skin.getItemSkins()[8],
							WnwApp.getInstance2().skin.getItemSkins()[9],
							WnwApp.getInstance2().skin.getItemSkins()[8],
							WnwApp.getInstance2().skin.getItemSkins()[8]);
				   
		           ((ScrollingLabel) widgetGallery.viewAllButton).setTextAlign(5);
		           
					((ScrollingLabel) widgetGallery.viewAllButton).setStyles(	WnwApp.getInstance2().skin.getFontSets()[6][0],
							  				WnwApp.getInstance2().skin.getFontSets()[6][1],
											WnwApp.getInstance2().skin.getFontSets()[6][2],
											WnwApp.getInstance2().skin.getFontSets()[6][0]);
					
				if(widgetGallery.hotWidgetCard != null)
					((Container) widgetGallery.getParent()).requestFocus(widgetGallery.hotWidgetCard);
				else {
					if(widgetGallery.seeAllButtons.size() > 0)
						((Container) widgetGallery.getParent()).requestFocus((Widget) widgetGallery.seeAllButtons.elementAt(0));
					else
						((Container) widgetGallery.getParent()).requestFocus(widgetGallery.viewAllButton);
				}
				
				// Sets nextState to 1, the built browse view, and sets the window state to 0.
				widgetGallery.nextState = 1;
				widgetGallery.state = 0;
				
				GameScreen.logStream.println("Gal Load Time = " + (System.currentTimeMillis() - timer));
			}
			else if(viewState == 7 ||
					viewState == 6) { /*populate a category*/
				
				String category = "";
	
				if(widgetGallery.categoryIndex >= 0)
					category = widgetGallery.categoriesJson.getArray("subcategories").getObject(widgetGallery.categoryIndex).getString("categoryid");
				else if(widgetGallery.categoryIndex == -1)
					category = "LATEST";
					
				if(widgetGallery.categoryIndex == -2)
					category = "MOSTPOPULAR";
				
				widgetGallery.listCategoryRefreshed(category, widgetGallery.pageIndex);
				
				 ((Container) widgetGallery.getParent()).requestFocus(widgetGallery.listPanel.getChild(1));
				
				GameScreen.logStream.println("WidgetGallery: populateWidgetData - " + category);
				
			}
			
			if(viewState == 8 ||
				viewState == 9) {
				
				widgetGallery.listCategoryRefreshed("ALL", widgetGallery.pageIndex);
				
				 // With no result rows, focus goes to the search field and its text is cleared.
				 if(widgetGallery.listPanel.getChildCount() > 1 &&
						 widgetGallery.listPanel.getChild(1) != null)
					 ((Container) widgetGallery.getParent()).requestFocus(widgetGallery.listPanel.getChild(1));
					else {
						((Container) widgetGallery.getParent()).requestFocus(widgetGallery.searchField);
						widgetGallery.searchField.setText("");
					}
			}
			
			if(viewState == 10 ||
					viewState == 11) {
				widgetGallery.buildSearchBar();
				int res = widgetGallery.listCategory(widgetGallery.searchText, widgetGallery.pageIndex);
				// An empty search shows a message in place of rows, hides the scroll bar and
				// blanks the centre soft key.
				if(res == 0) {
					widgetGallery.listPanel.addChild(new TextLabel(0.0F, 0.0F, widgetGallery.listPanel.getRight(), 150.0F, WnwApp.getInstance2().strings.getString("gallerynowidgets")));
					((TextLabel) widgetGallery.listPanel.getLastChild()).setTextAlign(3);
					((TextLabel) widgetGallery.listPanel.getLastChild()).setWrapWidth((int) widgetGallery.listPanel.getRight());
					widgetGallery.listPanel.setShowScrollBar(false);
					WnwApp.getInstance2().setSlot(1, "", false);
				}
				else
					widgetGallery.listPanel.setShowScrollBar(true);
			}
				
			
			// Started once here, after every enqueue in this view has been made.
			if(widgetGallery.thumbnailTask != null) {
				widgetGallery.thumbnailTask.start();
				widgetGallery.thumbnailTask = null;
			}
			
			// The update alert is only closed after a delay when the alert's keyIndex(200) returns
			// false and alert 200 is current.
			if(!AlertWidget.getInstance().keyIndex(200) && AlertWidget.getInstance().alertId == 200)
				AlertWidget.getInstance().closeAfterDelay();
			
		}
		finally {
			Screen.hideLoading(widgetGallery);
		}
	}
	
	/**
	 * @return the searchText
	 */
	static String getSearchText(WidgetGallery gal) {
		return gal.searchText;
	}
	
	//rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at compile time, so the checked exception is thrown without
		// being declared; the RuntimeException return type only lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}
}
