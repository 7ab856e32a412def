/*
 * Holds one widget's metadata and runtime state and exposes it to scripts. The fields are filled
 * either from a widget definition through applyJsonMetadata or from a saved record through
 * readWidgetInfo. toJson writes the same keys that readWidgetInfo reads, so a field added to one
 * must be added to the other. Feed, assets and settings are not in that record; they are loaded on
 * first use from files under the tmoId folder through FileHelper and then kept in fields.
 * runScripts adds the feed and a fresh record to the assets object before loading the widget's
 * script, and callMethod lets scripts read and set fields by the hash of a method name.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Overrides callMethod without delegating to BaseInterpreter, so the built-in script functions of
 * the base class are not reached through an instance of this class.
 */
public final class WidgetInfo extends BaseInterpreter {
    /**
     * The ID of the Widget Definition that this Widget came from.
     */
    public String widgetDefinitionId = "";

    /**
     * The widget's title.
     */
    public String title = "";

    /**
     * The widget's long description.
     */
    public String longDesc = "";

    /**
     * The author of this widget.
     */
    public String author = "";

    /**
     * The ID used as the folder name for this widget's files.
     */
    public String tmoId = "";

    /**
     * The base URL for this widget.
     */
    private String widgetUrl = "";

    /**
     * The asset URL for this widget.
     */
    private String assetUrl = "";

    /**
     * The URL to pull the icon image from
     */
    public String iconUrl = "";

    /**
     * The texts used to describe this widget.
     */
    public String overlay = "";
    /**
     * Set only by readWidgetInfo, written by toJson and returned to scripts by callMethod.
     */
    private String info = "";

    /**
     * A short description of this widget.
     */
    public String shortDesc = "";

    /**
     * The position of the widget.
     */
    public int position = 0;

    /**
     * A JSON object full of data.
     */
    public JsonObject feed = null;

    /**
     * A JSON object holding all of the widget's assets.
     */
    public JsonObject assets = null;

    /**
     * A JSON object holding the widget's settings; null until getSettings loads them.
     */
    public JsonObject settings = null;

    /**
     * Not written by toJson, so it is not part of the persisted record.
     */
    public JsonObject upgradeInfo = null;

    /**
     * The widget's icon image.
     */
    public Image iconImage = null;

    /**
     * A banner image for this widget.
     */
    public Image bannerImage = null;

    /*
     * The starting time in milliseconds for the next expected update of the widget.
     */
    public long nextFeedUpdate = System.currentTimeMillis();

    /*
     * The feed update interval in milliseconds.
     */
    public long feedUpdateInterval = 30 * 60000;

    /**
     * Whether or not this widget has soft alerts.
     */
    public boolean hasSoftAlerts = false;

    /**
     * Starts true on a new instance, but readWidgetInfo uses false when the saved record lacks the
     * key.
     */
    public boolean active = true;

    /**
     * If true the widget has no feed.
     */
    public boolean noFeed = false;

    /**
     * Whether or not this widget uses push.
     */
    public boolean usePush = true;

    /**
     * The internal type of the widget.
     */
    private int type = 0;

    /**
     * The version of the widget.
     */
    public String version = "0/0";

    /**
     * This is the next time scheduled to check for an update.
     */
    public long nextUpdateCheck = System.currentTimeMillis();

    /**
     * Persisted under userActionType and restored with 0 when absent.
     */
    public int userActionType = 0;

    /**
     * If true the widget can be installed more than once.
     */
    public boolean allowMultipleInstance = false;

    /**
     * This widget's category name.
     */
    public String category = "";

    /**
     * If true the widget can be deleted.
     */
    public boolean deletable = true;

    /**
     * Persisted and restored like active, with false when absent; nothing in this class sets it.
     */
    public boolean hasUpdateAvailable = false;

    /**
     * The widget's cost from its static extensions, -1 if not set.
     */
    public int widgetCost = -1;
    /*
     * The cost of this widget.
     */
    public int cost = 0;
    /**
     * User rating for this widget.
     */
    private int rating = 0;
    /**
     * The next time the observer is refreshed.
     */
    public long nextObserverRefresh = -1;
    /**
     * Stored as int but handed to scripts by callMethod wrapped in a Long.
     */
    public int observerPoll = 0;
    /**
     * Like observerPoll, restored with 0 when absent and returned to scripts as a Long.
     */
    public int observerDelay = 0;
    /**
     * The observer URL.
     */
    public String observerUrl = "";

    /**
     * Read by getCachedInfo; while it is null that method returns a freshly built toJson record
     * instead.
     */
    JsonObject cachedInfo = null;

    /**
     * Leaves every field at its declared default, so tmoId stays empty and the file helpers look
     * under "/" until readWidgetInfo sets it.
     */
    public WidgetInfo() {
    }

    /**
     * Loads the icon by resource name and sets the given position; other fields keep their
     * defaults.
     */
    public WidgetInfo(String iconUrl, int position) {
        Image iconImage = null;
        try {
            // Image.createImage(String) reads a resource by name; on IOException the icon stays
            // null and construction still succeeds.
            iconImage = Image.createImage(iconUrl);
        } catch (IOException e) {
        }
        this.iconImage = iconImage;
        this.position = position;
        this.widgetDefinitionId = "";
        this.type = 0;
    }

    /**
     * Takes an already decoded icon, which may be null.
     */
    public WidgetInfo(Image iconImage, int position) {
        this.iconImage = iconImage;
        this.position = position;
        this.widgetDefinitionId = "";
        this.type = 0;
    }

    /**
     * Applies widget info from a widget definition JsonObject.
     */
    public final void applyJsonMetadata(JsonObject metadata, boolean usePush, boolean doesHaveChanges) {
        // Only the definition id and title are read directly; everything else comes from the
        // staticextensions array below.
        widgetDefinitionId = metadata.getString("widgetdefinitionid");
        title = metadata.getString("title");
        // The size is read once, while the array is fetched again on every pass; an empty array
        // makes the loop return at once.
        int staticExtensionsSize = metadata.getArray("staticextensions").size();
        int i = 0;
        while (true) {
            if (i < staticExtensionsSize) {
                JsonObject staticExtension = metadata.getArray("staticextensions").getObject(i);
                // compareTo(...) == 0 is an exact, case-sensitive match; names that match no
                // branch are skipped, and a repeated name overwrites the value set earlier.
                if (staticExtension.getString("name").compareTo("longdesc") == 0) {
                    longDesc = staticExtension.getString("value");
                } else if (staticExtension.getString("name").compareTo("shortdesc") == 0) {
                    shortDesc = staticExtension.getString("value");
                } else if (staticExtension.getString("name").compareTo("weblinkw") == 0) {
                    widgetUrl = staticExtension.getString("value");
                } else if (staticExtension.getString("name").compareTo("author") == 0) {
                    author = staticExtension.getString("value");
                } else if (staticExtension.getString("name").compareTo("hassoftalerts") == 0) {
                    hasSoftAlerts = staticExtension.getBoolean("value");
                } else if (staticExtension.getString("name").compareTo("nofeed") == 0) {
                    noFeed = staticExtension.getBoolean("value");
                }  else if (staticExtension.getString("name").compareTo("deletable") == 0) {
                    // Passes false as the fallback when the extension has no value.
                    deletable = staticExtension.getBoolean("value", false);
                } else if (staticExtension.getString("name").compareTo("usepush") == 0) {
                    // The qualifier is needed because the usePush parameter shadows the field.
                    this.usePush = staticExtension.getBoolean("value");
                } else if (staticExtension.getString("name").compareTo("version") == 0) {
                    version = staticExtension.getString("value");
                } else if (staticExtension.getString("name").compareTo("widgetcost") == 0) {
                    // A missing value yields "-1" and so -1; a non-numeric value throws
                    // NumberFormatException out of this method, leaving the extensions after it
                    // unread.
                    widgetCost = Integer.parseInt(staticExtension.getString("value", "-1"));
                } else if (staticExtension.getString("name").compareTo("allowMultipleInstance") == 0) {
                    allowMultipleInstance = staticExtension.getBoolean("value", false);
                } else if (staticExtension.getString("name").compareTo("cost") == 0) {
                    // A missing value or "FREE" in any letter case gives 0; for example "free"
                    // gives 0 and "250" gives 250, while any other non-numeric text throws
                    // NumberFormatException.
                    if (staticExtension.getString("value") != null && staticExtension.getString("value").toUpperCase().compareTo("FREE") != 0) {
                        cost = Integer.parseInt(staticExtension.getString("value"));
                    } else {
                        cost = 0;
                    }
                } else if (staticExtension.getString("name").compareTo("icon") == 0) {
                    iconUrl = staticExtension.getString("value");
                }
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Prepares the widget's assets and runs its script, if any.
     */
    public final void runScripts(Widget widget, final CommandListener listener) {
        // Any failure here is printed and the method goes on, so a later null assets simply skips
        // the script step.
        try {
            if (assets == null) {
                assets = FileHelper.getInstance().loadJson(tmoId + "/assets.json");
            }
            // The path is the base path plus the widget folder, for example base + "w1/" when
            // tmoId is "w1".
            assets.put("assetspath", FileHelper.getInstance().getBasePath() + tmoId + "/");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (feed != null && feed.size() != 0) {
            if (type == 4) {
                feed.size();
            }
        }

        //////////////////////////////////////
        // Execute the widget script if found
        //////////////////////////////////////
        if (assets != null) {
            // The feed is stored under "data" only when one is loaded; otherwise any earlier
            // "data" entry stays in assets.
            if (feed != null) {
                assets.put("data", feed);
            }
            // A fresh record is built on each run, so the assets object sees the current field
            // values.
            assets.put("widdef", toJson());

            // delete all children
            widget.removeAllChildren();

            // find widget script files
            if (assets.get("kscript") != null) {
                // The script file name comes from the savename entry of the kscript object and is
                // read from the widget's own folder.
                String javaScript = TextUtil.bytesToString(FileHelper.getInstance().loadBytes(tmoId + "/" + assets.getObject("kscript").getString("savename")));


                WNW4.WnwApp.getInstance2().loadScript(javaScript, true);
            }
        }
    }

    /**
     * Reads this WidgetInfo's fields from JsonObject data.
     *
     * @param data The JsonObject to extract WidgetInfo data from.
     * @return Returns 0 on success, 2 on error.
     */
    public final int readWidgetInfo(JsonObject data) {
        // A BridgeException from any read ends the method at that key; fields before it are
        // already overwritten and those after it keep their old values.
        try {
            widgetDefinitionId = data.getString("widdefid");
            tmoId = data.getString("tmoid");
            title = data.getString("title");
            shortDesc = data.getString("shortdesc");
            longDesc = data.getString("longdesc");
            overlay = data.getString("overlay");
            info = data.getString("info");
            author = data.getString("author");
            widgetUrl = data.getString("widgetURL");
            assetUrl = data.getString("assetURL");
            type = data.getInt("type");
            cost = data.getInt("cost");
            rating = data.getInt("rating");
            position = data.getInt("pos");
            iconUrl = data.getString("iconURL");
            // Keys read with a fallback cannot end the method when absent; the fallback is used
            // instead.
            active = data.getBoolean("active", false);
            allowMultipleInstance = data.getBoolean("allowMultipleInstance", false);
            hasUpdateAvailable = data.getBoolean("hasUpdateAvailable", false);
            userActionType = data.getInt("userActionType", 0);
            noFeed = data.getBoolean("nofeed", false);
            usePush = data.getBoolean("usePush", false);
            hasSoftAlerts = data.getBoolean("hassoftalerts", false);
            // When absent, the next feed update is due now and the interval is 30 minutes (30 ×
            // 60000 = 1800000 ms).
            nextFeedUpdate = data.getLong("nextFeedUpdate", System.currentTimeMillis());
            feedUpdateInterval = data.getLong("feedUpdateInterval", 30 * 60000);
            version = data.getString("version", "0/0");
            // When absent, the next upgrade check is set one upgrade interval from now.
            nextUpdateCheck = data.getLong("nextUpdateCheck", System.currentTimeMillis() + WNW4.WnwSettings.getInstance().getWidgetUpgradeInterval());
            category = data.getString("category");
            deletable = data.getBoolean("deletable", false);
            widgetCost = data.getInt("widgetcost",-1);
            nextObserverRefresh = data.getLong("nextObserverRefresh", -1);
            observerPoll = data.getInt("observerPoll", 0);
            observerDelay = data.getInt("observerDelay", 0);
            observerUrl = data.getString("observerURL", "");
        } catch (BridgeException e) {
            GameScreen.logStream.println("WIDGETINFO: createFromJSON - Error creating WidgetInfo from JSONObject");
            // 2 is the only failure code; 0 means every key was read.
            return 2;
        }
        return 0;
    }

    /**
     * Builds a new object on every call; images, feed, assets, settings and upgradeInfo are not
     * included.
     */
    public final JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.put("widdefid", widgetDefinitionId);
        data.put("tmoid", tmoId);
        data.put("title", title);
        data.put("shortdesc", shortDesc);
        data.put("longdesc", longDesc);
        data.put("overlay", overlay);
        data.put("info", info);
        data.put("author", author);
        data.put("widgetURL", widgetUrl);
        data.put("assetURL", assetUrl);
        data.put("type", type);
        data.put("cost", cost);
        data.put("rating", rating);
        data.put("pos", position);
        data.put("iconURL", iconUrl);
        data.put("active", active);
        data.put("allowMultipleInstance", allowMultipleInstance);
        data.put("hasUpdateAvailable", hasUpdateAvailable);
        data.put("userActionType", userActionType);
        data.put("nofeed", noFeed);
        data.put("usePush", usePush);
        data.put("hassoftalerts", hasSoftAlerts);
        data.put("nextFeedUpdate", nextFeedUpdate);
        data.put("feedUpdateInterval", feedUpdateInterval);
        data.put("version", version);
        data.put("nextUpdateCheck", nextUpdateCheck);
        data.put("category", category);
        data.put("deletable", deletable);
        data.put("widgetcost", widgetCost);
        data.put("nextObserverRefresh", nextObserverRefresh);
        data.put("observerPoll", observerPoll);
        data.put("observerDelay", observerDelay);
        data.put("observerURL", observerUrl);
        return data;
    }

    /**
     * Retrieves the widget's saved feed.
     */
    public final JsonObject getFeed() {
        // Loads feed.json only when the field is null and the file exists; if the file is missing
        // or loading fails, the field stays null and the next call tries again.
        if (feed == null) {
            try {
                if (FileHelper.getInstance().fileExists(tmoId + "/feed.json")) {
                    feed = FileHelper.getInstance().loadJson(tmoId + "/feed.json");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return feed;
    }

    /**
     * Retrieves the widget's saved assets.
     */
    public final JsonObject getAssets() {
        // Same lazy pattern as getFeed, for assets.json; runScripts sets this field as well.
        if (assets == null) {
            try {
                if (FileHelper.getInstance().fileExists(tmoId + "/assets.json")) {
                    assets = FileHelper.getInstance().loadJson(tmoId + "/assets.json");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return assets;
    }

    /**
     * Returns the cached record when one is set, or else a fresh toJson result.
     */
    private JsonObject getCachedInfo() {
        if (cachedInfo == null) {
            try {
                return toJson();
            } catch (BridgeException be) {
                be.printStackTrace();
            }
        }
        return cachedInfo;
    }

    /**
     * Dispatches a script call by the hash code of the method name.
     */
    public final Object callMethod(String key, Object[] parameters, ScriptContext sc) {
        // Each branch compares the hash of the name, not the name itself, so any other name with
        // an equal hash takes the same branch.
        int hash = key.hashCode();
        try {
            if (hash == -2065623441) {
                // Branches that only perform an action fall through to the final return null.
                WidgetInfoHelper.getInstance().saveWidget(this, (Boolean) parameters[0]);
            } else if (hash == 1979708790) {
                return toJson();
            } else if (hash == -322412370) {
                readWidgetInfo((JsonObject) parameters[0]);
            } else if (hash == 107897165) {
                return getMethodMap();
            } else if (hash == 562751404) {
                return getPropertyMap();
            } else if (hash == -75622333) {
                return new Integer(cost);
            } else if (hash == -75444956) {
                return info;
            } else if (hash == 1704687061) {
                return assetUrl;
            } else if (hash == 1305364770) {
                return getAssets();
            } else if (hash == -435156523) {
                return widgetUrl;
            } else if (hash == -748916528) {
                return new Boolean(active);
            } else if (hash == 14266779) {
                return new Boolean(hasSoftAlerts);
            } else if (hash == -367030071) {
                return new Boolean(noFeed);
            } else if (hash == -727903049) {
                return new Boolean(usePush);
            } else if (hash == -75455249) {
                return iconImage;
            } else if (hash == 1984654331) {
                iconImage = (Image) parameters[0];
            } else if (hash == 179538044) {
                bannerImage = (Image) parameters[0];
            } else if (hash == 1119690864) {
                return bannerImage;
            } else if (hash == 1966196898) {
                return title;
            } else if (hash == -75106384) {
                return new Integer(type);
            } else if (hash == 757912723) {
                return new Integer(rating);
            } else if (hash == -1249352930) {
                return new Integer(position);
            } else if (hash == 1965326107) {
                return tmoId;
            } else if (hash == 1885669628) {
                return getFeed();
            } else if (hash == 440333825) {
                // Casting to Boolean and unboxing throws on a null or non-Boolean argument; the
                // catch below prints it and the call returns null.
                noFeed = (Boolean) parameters[0];
            } else if (hash == 1359991897) {
                hasSoftAlerts = (Boolean) parameters[0];
            } else if (hash == 3957891) {
                return longDesc;
            } else if (hash == -2037164457) {
                return shortDesc;
            } else if (hash == -54427622) {
                return overlay;
            } else if (hash == 646362308) {
                return widgetDefinitionId;
            } else if (hash == 289686657) {
                return author;
            } else if (hash == -1619342848) {
                return iconUrl;
            } else if (hash == 1014250065) {
                return getCachedInfo();
            } else if (hash == 1388468386) {
                return version;
            } else if (hash == -1469426049) {
                usePush = (Boolean) parameters[0];
            } else if (hash == -2134414847) {
                // Never returns null, because getSettings creates an empty object when nothing is
                // loaded.
                return getSettings();
            } else if (hash == 1102455923) {
                // The four arguments must arrive in this order and with these types, or the cast
                // exception is caught below.
                WidgetInfoHelper.getInstance().setupNotificationObserver((String) parameters[0], (WidgetInfo) parameters[1], ((Integer) parameters[2]).intValue(), ((Integer) parameters[3]).intValue());
            } else if (hash == -1245844614) {
                WidgetInfoHelper.getInstance();
                WidgetInfoHelper.removeNotificationObserver(this);
            } else if (hash == "getNextObserverRefresh".hashCode()) {
                return new Long(nextObserverRefresh);
            } else if (hash == "getObserverPoll".hashCode()) {
                return new Long(observerPoll);
            } else if (hash == "getObserverDelay".hashCode()) {
                return new Long(observerDelay);
            } else if (hash == "getObserverURL".hashCode()) {
                return observerUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Retrieves the settings of the widget, loading settings.json if none are held (empty settings if it has none).
     *
     * @return Returns the widget's settings.
     */
    public final JsonObject getSettings() {
        // After the first call this never returns null; an empty object created here is not
        // written to settings.json.
        if (settings == null) {
            try {
                if (FileHelper.getInstance().fileExists(tmoId + "/settings.json")) {
                    settings = FileHelper.getInstance().loadJson(tmoId + "/settings.json");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (settings == null) {
                settings = new JsonObject();
            }
        }

        return settings;
    }

}
