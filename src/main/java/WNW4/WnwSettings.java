/*
 * Holds the launcher's settings and persists them as a single record. It derives server URLs,
 * connectivity permissions, warning intervals and polling intervals from the CSD configuration and
 * document JSON. checkCsdConfigPresence starts the startup chain: it loads or seeds csdconfig.json
 * and, when that is older than a day, hands off to CsdConfigLoader. Otherwise
 * checkCsdDocumentPresence either applies the cached document or starts CsdDocumentLoader. A true
 * result means a loader thread is running, and the caller can wait on lock, which the loaders
 * notify. loadSettings and saveSettings must read and write the fields in the same order.
 */
package WNW4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import unnamed.BaseInterpreter;
import unnamed.BridgeException;
import unnamed.GameScreen;
import unnamed.FileHelper;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.RecordStoreWrapper;
import unnamed.ScriptContext;
import unnamed.TextUtil;

/**
 * Contains all settings for the launcher.
 *
 */
public final class WnwSettings extends BaseInterpreter {
	/**
	 * Singleton pattern
	 */
	private static WnwSettings instance = null;

	/**
	 * access WNWSTTINGS object globally.
	 */
	public synchronized static WnwSettings getInstance() {
		// Creates the shared instance on first use. Access is synchronized so that two threads
		// cannot both create one.
		if (instance == null)
			instance = new WnwSettings();
		return instance;
	}

	/**
	 * WNW XML proxy server hostname
	 */
	private String wnwServer;

	/**
	 * WNW XML proxy port
	 */
	private int wnwPort;

	/**
	 * Client notification platform URL Hostname
	 */
	public String notificationServer;

	/**
	 * Client notification platform URL Port
	 */
	private int notificationPort;

	/**
	 * Download server URL hostname
	 */
	private String downloadServer;

	/**
	 * Central widget gallery server hostname
	 */
	public String galleryServer;

	/**
	 * Pending widget URL
	 */
	private String pendingUrl;

	/**
	 * Last upgrade poll time in milliseconds
	 */
	public long lastUpgradeCheck;

	/**
	 * Upgrade poll interval in milliseconds
	 */
	public long upgradePollInterval;

	/**
	 * MIDlet version
	 */
	public String version;

	/**
	 * Persisted with the other settings; its value comes only from the stored record.
	 */
	public String folderName;

	/**
	 * Root of the file system holding the app folder
	 */
	public String fileRoot;

	/**
	 * Data caching switch, passed on to the file helper
	 */
	public boolean cacheEnabled;

	/**
	 * Proxy server
	 */
	public String proxyHost;

	/**
	 * Exposed to scripts through isUseToolTips and persisted with the other settings.
	 */
	private boolean useToolTips;

	/**
	 * Connect to NON Roaming (Home) total internet access allowed
	 */
	public boolean connectNotRoam;

	/**
	 * Connect to Roaming (Foreign) total internet access allowed
	 */
	public boolean connectRoaming;

	/**
	 * Prompt on connect configuration
	 */
	public int warnOnConnect;

	/**
	 * Popup show count
	 */
	private int showCount;

	/**
	 * Absolute time in milliseconds when the next connection warning is due. applyConfiguration
	 * sets it to now plus the warn interval for modes above 1, and loadSettings forces it to 0 for
	 * mode 1.
	 */
	public long nextWarnTime;

	/**
	 * Flag to indicate show popup information.
	 */
	private boolean showPopupInformation;

	/**
	 * Roaming status of the MIDlet.
	 */
	public boolean roaming;

	/**
	 * Last reset time.
	 */
	private long lastResetTime;

	/**
	 * Reset interval time.
	 */
	private long resetInterval;

	/**
	 * Used internally to detect different builds of the
	 * MIDlet.
	 */
	private int buildNumber;

	/**
	 * Launch count
	 */
	public int launchCount;

	/**
	 * Stored and restored with the other settings; its default is true.
	 */
	public boolean analyticsEnabled;

	/**
	 * Main suspend switch, set while the configuration is being reloaded
	 */
	public boolean forceSuspended;

	/**
	 * Setting to check for installation
	 */
	public boolean needsPreInstall;

	/**
	 * Notification pending
	 */
	public boolean hasPendingNotification;

	/**
	 * Time the user was last counted as active
	 */
	public long lastActiveUserTime;

	/**
	 * Stored and restored with the other settings; its initial value is 0.
	 */
	private long lastSyncTime;

	/**
	 * CSD configuration (location of the CSD document)
	 */
	public JsonObject csdConfig;

	/**
	 * CSD document
	 */
	public JsonObject csdDocument;

	/**
	 * Notified when a CSD download finishes
	 */
	public Object lock = new Object();

	/**
	 * Defaults used until loadSettings overwrites them from the record. 24 * 60 * 60 * 1000 is one
	 * day, 86400000 ms, and warnOnConnect -1 matches no case in getWarnIntervalMillis.
	 */
	public WnwSettings() {
		super();
		// Default
		this.wnwServer = "";
		this.wnwPort = 80;
		this.notificationServer = "";
		this.notificationPort = 80;
		this.downloadServer = "";
		this.galleryServer = "";
		this.pendingUrl = "";
		this.lastUpgradeCheck = 0;
		this.upgradePollInterval = 24 * 60 * 60 * 1000;
		this.version = "";
		this.folderName = "";
		this.fileRoot = "";
		this.cacheEnabled = false;
		this.proxyHost = "";
		this.useToolTips = true;
		this.connectNotRoam = true;
		this.connectRoaming = false;
		this.showPopupInformation = true;
		this.warnOnConnect = -1;
		this.showCount = 0;
		this.nextWarnTime = 0;
		this.roaming = false;
		this.lastResetTime = 0;
		this.resetInterval = 24 * 60 * 60 * 1000;
		this.buildNumber = 9694;
		this.launchCount = 0;
		this.analyticsEnabled = true;
		this.forceSuspended = false;
		this.needsPreInstall = true;
		this.hasPendingNotification = false;
		this.lastActiveUserTime = 0;
		this.lastSyncTime = 0;

	}

	/**
	 * Resets the server and connectivity settings.
	 */
	public final synchronized void reset() {
		// Unlike the constructor, reset sets resetInterval to 0. It does not save, so the changes
		// stay in memory until saveSettings runs.
		this.wnwServer = "";
		this.connectNotRoam = true;
		this.connectRoaming = false;
		this.roaming = false;
		this.needsPreInstall = true;
		this.lastResetTime = 0;
		this.resetInterval = 0;
		// The warn mode is taken from the CSD document, not restored to the constructor's -1.
		this.warnOnConnect = resolveWarnOnConnect();
		GameScreen.logStream.println("WNWsettings - Reset - Settings are reset!");
	}

	/**
	 * Maps the document's connection-warning string to a mode from 0 to 7 by switching on its hash
	 * code. A missing document, a missing key or an unmatched value gives 5, which
	 * getWarnIntervalMillis turns into one day.
	 */
	public final int resolveWarnOnConnect() {
		try {
			final String warnConfig = (String) this.csdDocument
					.getValue("default-connectivity-settings.connection-warning");
			// switch on the hash code of the configured warning mode
			switch (warnConfig.hashCode()) {
			case -1211426191:
				return 4;
			case -791707519:
				return 6;
			case 1567:
				return 2;
			case 1629:
				return 3;
			case 95346201:
				return 5;
			case 97440432:
				return 1;
			case 104712844:
				return 0;
			case 1236635661:
				return 7;
			default:
				break;
			}
		} catch (final Exception ex) {
			GameScreen.logStream.println("WNWSettings: Reset - Error resolving default connection warn time from CSD!");
		}
		return 5;

	}

	/**
	 * Turns warnOnConnect into a delay in milliseconds. Mode 0 gives no delay, 2 gives ten
	 * minutes, 4 one hour and 6 one week. Modes 1 and 7 use long literals because 28 days is
	 * 2419200000 ms, which exceeds the int range. An unknown mode gives one day.
	 */
	public final long getWarnIntervalMillis() {
		switch (this.warnOnConnect) {
			case 0:
				return 0;
			case 1:
				return 280L * 24 * 60 * 60 * 1000;
			case 2:
				return 10 * 60 * 1000;
			case 3:
				return 30 * 60 * 1000;
			case 4:
				return 60 * 60 * 1000;
			case 5:
				return 24 * 60 * 60 * 1000;
			case 6:
				return 7 * 24 * 60 * 60 * 1000;
			case 7:
				return 28L * 24 * 60 * 60 * 1000;
		}
		return 24 * 60 * 60 * 1000;
	}

	/**
	 * Refuses a URL containing one of the four server URLs from the document whose matching
	 * charged flag is false. The checks run in order and the first refusal wins. Any lookup
	 * failure, such as a missing entry or a null document, allows the URL.
	 */
	public final boolean isUrlAllowed(final String url) {
		try {
			if ((url.indexOf((String) this.csdDocument.getValue("widget-proxy.url")) != -1)
					&& !(Boolean) this.csdDocument
							.getValue("widget-proxy.charged"))
				return false;
			if ((url.indexOf((String) this.csdDocument
					.getValue("notification-platform.url")) != -1)
					&& !(Boolean) this.csdDocument
							.getValue("notification-platform.charged"))
				return false;
			if ((url.indexOf((String) this.csdDocument
					.getValue("download-server.url")) != -1)
					&& !(Boolean) this.csdDocument
							.getValue("download-server.charged"))
				return false;
			if ((url.indexOf((String) this.csdDocument
					.getValue("catalogue-server.url")) != -1)
					&& !(Boolean) this.csdDocument
							.getValue("catalogue-server.charged"))
				return false;
		} catch (final Exception ex) {
			return true;
		}
		return true;
	}

	/**
	 * True when no config is loaded, or when its timestamp is more than 86400000 ms (24 hours)
	 * old.
	 */
	public final boolean needsCsdConfigUpdate() {
		if ((this.csdConfig == null)
				|| ((System.currentTimeMillis() - this.csdConfig
						.getLong("CSD-LAST-MODIFIED")) > 86400000))
			return true;
		return false;
	}

	/**
	 * Loads both cached files without touching the network. applyConfiguration(false) only updates
	 * the server URLs from the document. The method returns false only when loading throws an
	 * IOException.
	 */
	public final boolean loadCachedConfigs() {

		try {
			if (FileHelper.getInstance().fileExists("csdconfig.json"))
				this.csdConfig = FileHelper.getInstance().loadJson(
						"csdconfig.json");
			if (FileHelper.getInstance().fileExists("configuration.json")) {
				this.csdDocument = FileHelper.getInstance().loadJson(
						"configuration.json");
				applyConfiguration(false);
			}

		} catch (final IOException e) {
			return false;
		}

		return true;

	}

	private void startCsdConfigLoader() {
		new CsdConfigLoader(this).start();
	}

	/**
	 * Returns true when a loader thread was started, so the caller should wait on lock. Returns
	 * false when the cached document was applied, or when an error was logged.
	 */
	final public boolean checkCsdConfigPresence() {
		// Check for CSD Config and document and start download chain if
		// necessary
		try {
			// On first run the config is seeded from the csdconfig.json bundled as a resource and
			// a copy is saved. forceSuspended is set, and a successful loader clears it.
			if (!FileHelper.getInstance().fileExists("csdconfig.json")) {
				// Force suspend
				this.forceSuspended = true;
				this.csdConfig = new JsonObject(TextUtil.bytesToString(FileHelper.getInstance().loadBytes("/WNW4/res/csdconfig.json")));
				// Optimization use the timestamp to check if it needs renewal
				final long difference = System.currentTimeMillis() - this.csdConfig.getLong("CSD-LAST-MODIFIED");
				WnwApp.logStream.println(System
						.currentTimeMillis());
				WnwApp.logStream.println(this.csdConfig.getLong("CSD-LAST-MODIFIED"));
				WnwApp.logStream.println(difference);
				FileHelper.getInstance().saveBytes("csdconfig.json",this.csdConfig.toBytes());
				// If older than 24 hours update to latest version
				if (difference > 24 * 60 * 60 * 1000) {
					// A bundled timestamp more than a day old triggers a refresh. For example, a
					// timestamp two days back gives about 172800000, which is over the 86400000
					// limit.
					startCsdConfigLoader();
					return true;
				}
				return checkCsdDocumentPresence();
			} else {
				// Otherwise the saved config is used and refreshed once it is older than a day. If
				// it is fresh, the document check follows.
				this.csdConfig = FileHelper.getInstance().loadJson("csdconfig.json");
				// Optimization use the timestamp to check if it needs a renew
				if ((System.currentTimeMillis() - this.csdConfig
						.getLong("CSD-LAST-MODIFIED")) > 86400000) {
					startCsdConfigLoader();
					return true;
				}

			}
			// Check CSD Document
			return checkCsdDocumentPresence();
		} catch (final Exception e) {
			WnwApp.logStream.println("WNWSettings: checkCSDPresence - Error confirming existence of cdsconfig.json in WNW4 folder");
		}
		return false;

	}

	private void startCsdDocumentLoader() {
		new CsdDocumentLoader(this).start();
	}

	/**
	 * Returns true when CsdDocumentLoader was started and false otherwise, mirroring
	 * checkCsdConfigPresence.
	 */
	final public boolean checkCsdDocumentPresence() {
		// Check for CSD Document and start download chain if necessary
		try {
			// With no cached document, the settings are suspended and a download starts.
			if (!FileHelper.getInstance().fileExists("configuration.json")) {
				// Force suspend
				this.forceSuspended = true;
				startCsdDocumentLoader();
				return true;
			} else {
				// The document's own polling interval, given in seconds, sets its maximum age, so
				// "3600" allows 3600000 ms before a reload. A missing or unparsable interval
				// throws and is logged, and the document is not applied although csdDocument is
				// already assigned.
				this.csdDocument = FileHelper.getInstance().loadJson(
						"configuration.json");
				// Optimization use the timestamp to check if it needs renewal
				if ((System.currentTimeMillis() - this.csdDocument
						.getLong("CSD-LAST-MODIFIED")) > (Long
						.parseLong(this.csdDocument
								.getString("client-settings-document-update-params.polling-interval")) * 1000)) {
					startCsdDocumentLoader();
					return true;
				}
				// Apply
				applyConfiguration(false);
			}
		} catch (final Exception e) {
			WnwApp.logStream.println("WNWSettings: checkCSDDocumentPresence - Error confirming existence of csd document json in WNW4 folder");
		}
		return false;

	}

	/**
	 * Applies the CSD document to the settings and saves them.
	 * @param loadConnectivityConfig
	 *            also resolve the connectivity and polling settings
	 */
	final public void applyConfiguration(
			final boolean loadConnectivityConfig) {
		// Server URLs are copied from each section that is present. An error here sets
		// forceSuspended, but the method carries on.
		try {
			// Optimization Update important params
			if (this.csdDocument.get("widget-proxy") != null)
				this.wnwServer = this.csdDocument.getObject("widget-proxy")
						.getString("url");
			if (this.csdDocument.get("notification-platform") != null)
				this.notificationServer = this.csdDocument.getObject(
						"notification-platform").getString("url");
			if (this.csdDocument.get("download-server") != null)
				this.downloadServer = this.csdDocument.getObject(
						"download-server").getString("url");
			if (this.csdDocument.get("catalogue-server") != null)
				this.galleryServer = this.csdDocument.getObject(
						"catalogue-server").getString("url");
		} catch (final Exception e) {
			this.forceSuspended = true;
		}
		// Without loadConnectivityConfig only the URLs change and nothing is saved.
		if (!loadConnectivityConfig) {
			return;
		}

		// Home access is allowed when the value equals "allowed" ignoring case. A BridgeException
		// also allows it, and any other value forbids it.
		try {
			// Resolve Connectivity default values based on congiguration
			if (((String) this.csdDocument
					.getValue("default-connectivity-settings.home-network"))
					.toLowerCase().compareTo("allowed") == 0) {
				this.connectNotRoam = true;
			} else {
				this.connectNotRoam = false;
			}
		} catch (final BridgeException ex) {
			this.connectNotRoam = true;
		}
		// The roaming permission is re-read only while the device is roaming; otherwise the
		// earlier value is kept. A lookup failure forbids roaming.
		if (WnwApp.getInstance2().isRoaming()) {
			try {
				if (((String) this.csdDocument
						.getValue("default-connectivity-settings.roaming-network"))
						.toLowerCase().compareTo("allowed") == 0) {
					this.connectRoaming = true;
				} else {
					this.connectRoaming = false;
				}

			} catch (final BridgeException ex) {
				this.connectRoaming = false;
			}
		}
		this.warnOnConnect = resolveWarnOnConnect();
		// For example, mode 3 puts the next warning 30 minutes from now. Modes 0 and 1, and the
		// fallback 5 only when resolved, follow the condition shown.
		if (this.warnOnConnect > 1) // timed warning modes set the next
									// warn time
			this.nextWarnTime = System.currentTimeMillis()
					+ getWarnIntervalMillis();

		// Configure MIDlet upgrade polling
		try {
			// The interval is given in seconds and multiplied by 1000. An absent or unparsable
			// value gives one day.
			if (this.csdDocument
					.getValue("client-upgrade-update-params.polling-interval") != null)
				this.upgradePollInterval = (Long
						.parseLong((String) this.csdDocument
								.getValue("client-upgrade-update-params.polling-interval")) * 1000);
			else
				this.upgradePollInterval = 24 * 60 * 60 * 1000; // Daily
		} catch (final Exception e) {
			this.upgradePollInterval = 24 * 60 * 60 * 1000; // Daily
		}
		// Persisting here means the full, connectivity-resolving path always writes the updated
		// settings to the record store.
		saveSettings();
	}

	/**
	 * Reads the document interval in seconds and returns milliseconds, so "7200" gives 7200000.
	 * Any failure, including a missing document, gives one day.
	 */
	public final long getWidgetUpgradeInterval() {
		try {
			return (Long.parseLong((String) this.csdDocument
					.getValue("widget-upgrade-update-params.polling-interval")) * 1000);
		} catch (final Exception e) {
			return 24 * 60 * 60 * 1000;
		}
	}

	/**
	 * True when the URL contains the url-pattern of any entry in open-browser-on-redirect. A
	 * missing or empty array, or a BridgeException while reading an entry, gives false.
	 */
	public final boolean shouldOpenInBrowser(final String url) {
		final JsonArray redirectTable = this.csdDocument
				.getArray("open-browser-on-redirect");
		if ((redirectTable == null) || (redirectTable.size() == 0))
			return false;
		try {
			for (int i = 0; i < redirectTable.size(); i++)
				if (url.indexOf(redirectTable.getObject(i).getString(
						"url-pattern")) > -1)
					return true;
		} catch (final BridgeException ex) {
			return false;
		}
		return false;
	}

	/**
	 * Loads settings from Record Store.
	 *
	 * @param recordName
	 *            : The record name used to store settings.
	 */
	public final int loadSettings(final String recordName) {
		// default warn mode from the CSD document
		this.warnOnConnect = resolveWarnOnConnect();

		final RecordStoreWrapper recordStore = new RecordStoreWrapper();
		// A nonzero result means the store could not be opened. The settings then keep their
		// current values and the CSD-derived warn mode.
		if (recordStore.openWithMode(recordName, true, RecordStore.AUTHMODE_ANY,
				true) != 0)
			; // error trying to open or re-open
		else {
			recordStore.setMode(RecordStore.AUTHMODE_ANY, true);
			if (recordStore.getRecordCount() > 0) {
				DataInputStream dataInputStream = null;
				final ByteArrayInputStream byteArrayInputStream;
				byte[] dataBuffer;

				// Every setting lives in record 1. The fields are read in exactly the order
				// saveSettings writes them, so a new field must be added at the same position in
				// both methods.
				dataBuffer = recordStore.getRecord(1);
				byteArrayInputStream = new ByteArrayInputStream(dataBuffer);
				dataInputStream = new DataInputStream(byteArrayInputStream);
				// A read error, such as the stream ending early, is swallowed. Fields read before
				// the error take their stored values and the rest keep their current ones.
				try {
					this.wnwPort = dataInputStream.readInt();
					this.wnwServer = dataInputStream.readUTF();
					this.fileRoot = dataInputStream.readUTF();
					this.folderName = dataInputStream.readUTF();
					this.cacheEnabled = dataInputStream.readBoolean();
					// The cache switch is passed to FileHelper as soon as it is read.
					FileHelper.getInstance().setRmsMode(this.cacheEnabled);
					this.proxyHost = dataInputStream.readUTF();
					this.useToolTips = dataInputStream.readBoolean();
					this.connectNotRoam = dataInputStream.readBoolean();
					this.connectRoaming = dataInputStream.readBoolean();
					// The stored warn mode overrides the one resolved from the CSD document at the
					// start of this method.
					this.warnOnConnect = dataInputStream.readInt();
					this.showCount = dataInputStream.readInt();
					this.showPopupInformation = dataInputStream.readBoolean();
					this.lastResetTime = dataInputStream.readLong();
					this.resetInterval = dataInputStream.readLong();
					this.roaming = dataInputStream.readBoolean();
					this.buildNumber = dataInputStream.readInt();
					this.launchCount = dataInputStream.readInt();
					this.analyticsEnabled = dataInputStream.readBoolean();
					this.forceSuspended = dataInputStream.readBoolean();
					this.pendingUrl = dataInputStream.readUTF();
					this.lastUpgradeCheck = dataInputStream.readLong();
					this.upgradePollInterval = dataInputStream.readLong();
					this.nextWarnTime = dataInputStream.readLong();
					// Mode 1 discards the stored next warn time.
					if (this.warnOnConnect == 1)
						this.nextWarnTime = 0;
					this.needsPreInstall = dataInputStream.readBoolean();
					this.notificationPort = dataInputStream.readInt();
					this.notificationServer = dataInputStream.readUTF();
					this.hasPendingNotification = dataInputStream.readBoolean();
					this.downloadServer = dataInputStream.readUTF();
					this.lastActiveUserTime = dataInputStream.readLong();
					this.galleryServer = dataInputStream.readUTF();
					this.lastSyncTime = dataInputStream.readLong();
				} catch (final Exception e) {
				}
			}
			recordStore.close();
		}

		// In emulator mode both server URLs are replaced by the TMO-DevURL application property.
		if (WnwApp.emulatorMode) {
			this.wnwServer = WnwApp.getInstance2().midlet.getAppProperty("TMO-DevURL");
			this.notificationServer = WnwApp.getInstance2().midlet.getAppProperty("TMO-DevURL");
		}
		// The version is always taken from the MIDlet-Version property, not from the record. The
		// method returns 0 whatever happened above.
		this.version = WnwApp.getInstance2().midlet
				.getAppProperty("MIDlet-Version");
		return 0;
	}

	/**
	 * Save all settings to RecordStore..
	 *
	 * @return 0 if success. 1 if failure.
	 */
	public final int saveSettings() {

		final RecordStoreWrapper recordStore = new RecordStoreWrapper();
		int iResult = 0;

		// open returns 0 on success. If it fails, nothing is written and the method still returns
		// 0.
		if (recordStore.open("WNWSETTINGS", true) == 0) {

			byte[] dataBuffer = null;

			dataBuffer = recordStore.getRecord(1);
			final ByteArrayOutputStream byteArrayOutputStream;
			DataOutputStream dataOutputStream = null;

			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			try {
				// This write order defines the record layout and must match the read order in
				// loadSettings.
				dataOutputStream.writeInt(this.wnwPort);
				dataOutputStream.writeUTF(this.wnwServer);
				dataOutputStream.writeUTF(this.fileRoot);
				dataOutputStream.writeUTF(this.folderName);
				dataOutputStream.writeBoolean(this.cacheEnabled);
				dataOutputStream.writeUTF(this.proxyHost);
				dataOutputStream.writeBoolean(this.useToolTips);
				dataOutputStream.writeBoolean(this.connectNotRoam);
				dataOutputStream.writeBoolean(this.connectRoaming);
				dataOutputStream.writeInt(this.warnOnConnect);
				dataOutputStream.writeInt(this.showCount);
				dataOutputStream.writeBoolean(this.showPopupInformation);
				dataOutputStream.writeLong(this.lastResetTime);
				dataOutputStream.writeLong(this.resetInterval);
				dataOutputStream.writeBoolean(this.roaming);
				dataOutputStream.writeInt(this.buildNumber);
				dataOutputStream.writeInt(this.launchCount);
				dataOutputStream.writeBoolean(this.analyticsEnabled);
				dataOutputStream.writeBoolean(this.forceSuspended);
				dataOutputStream.writeUTF(this.pendingUrl);
				dataOutputStream.writeLong(this.lastUpgradeCheck);
				dataOutputStream.writeLong(this.upgradePollInterval);
				dataOutputStream.writeLong(this.nextWarnTime);
				dataOutputStream.writeBoolean(this.needsPreInstall);
				dataOutputStream.writeInt(this.notificationPort);
				dataOutputStream.writeUTF(this.notificationServer);
				dataOutputStream
						.writeBoolean(this.hasPendingNotification);
				dataOutputStream.writeUTF(this.downloadServer);
				dataOutputStream.writeLong(this.lastActiveUserTime);
				dataOutputStream.writeUTF(this.galleryServer);
				dataOutputStream.writeLong(this.lastSyncTime);

			} catch (final Exception e) {
				// A write failure closes the store and returns 1 without touching the record.
				recordStore.close();
				return 1;
			}
			dataBuffer = byteArrayOutputStream.toByteArray();

			// Record 1 is replaced when the store has records; otherwise the data is added as the
			// first record.
			if (recordStore.getRecordCount() > 0) {
				if (recordStore.setRecord(1, dataBuffer) != 0) {
					iResult = 1;
				}
			} else {
				if (recordStore.addRecord(dataBuffer) != 0) {
					iResult = 1;
				}
			}

			recordStore.close();
		}

		return iResult;
	}

	/**
	 * Defines the methods available to scripting.
	 *
	 * @param name
	 *            : Name of method called
	 * @param params
	 *            : Parameters passed to method.
	 * @param ctx
	 *            : The current context.
	 * @return : The result of the method call, if any.
	 */
	public final Object callMethod(final String name, final Object params[],
			final ScriptContext ctx) {
		// Dispatches by comparing the hash of name with the hashes of the script method names, so
		// the first branch with an equal hash wins. Any unmatched name returns null.
		final int hash = name.hashCode();
		if (hash == "isConnectNotRoam".hashCode())
			return new Boolean(this.connectNotRoam);
		if (hash == "isConnectRoaming".hashCode())
			return new Boolean(this.connectRoaming);
		if (hash == "isForceSuspended".hashCode())
			return new Boolean(this.forceSuspended);
		if (hash == "hasPendingNotification".hashCode())
			return new Boolean(this.hasPendingNotification);
		if (hash == "needsPreInstall".hashCode())
			return new Boolean(this.needsPreInstall);
		if (hash == "isShowPopupInformation".hashCode())
			return new Boolean(this.showPopupInformation);
		if (hash == "isRoaming".hashCode())
			return new Boolean(this.roaming);
		if (hash == "isUseToolTips".hashCode())
			return new Boolean(this.useToolTips);
		if (hash == "getCSDConfig".hashCode())
			return this.csdConfig;
		if (hash == "getCSDDocument".hashCode())
			return this.csdDocument;
		if (hash == 464310478)
			return new Integer(this.launchCount);
		if (hash == "getWarnOnConnect".hashCode())
			return new Integer(this.warnOnConnect);
		if (hash == "getVersion".hashCode())
			return this.version;
		if (hash == "getNotificationServer".hashCode())
			return this.notificationServer;
		if (hash == "getWNWServer".hashCode())
			return this.wnwServer;
		if (hash == "getDownloadServer".hashCode())
			return this.downloadServer;
		if (hash == "getGalleryServer".hashCode())
			return this.galleryServer;
		return null;
	}

}
