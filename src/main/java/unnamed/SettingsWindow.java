/*
 * Builds a settings screen that takes over the app's game slot and lists three settings as label
 * rows, each followed by radio rows that start disabled. Picking a label row hides every row and
 * shows only its radios; picking a radio writes the choice into the WnwSettings singleton, shows
 * the rows again and updates the label's second text. Turning roaming on waits for alert 300,
 * which onAlertResult answers. Save stores the settings and back closes an open choice or reloads
 * the stored settings; both restore the saved window and soft key labels.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SettingsWindow extends Container implements DialogListener, CommandListener{
	private ScrollList settingsList;

	/**
	 * Height of each setting's label row; radio rows use buttonHeight.
	 */
	private int rowHeight = 60;
	private int buttonHeight = 30;

	private JsonObject uiStrings = null;

	/**
	 * Screen that held the game slot before this one, restored on save or back.
	 */
	private Widget previousWindow;
	/**
	 * The app's three soft key labels as they were on entry, put back on close.
	 */
	private String[] savedLabels = new String[3];
	
	/**
	 * True while one setting's radio rows are shown; back then closes the choice instead of the
	 * screen.
	 */
	private boolean choiceOpen = false;

	/**
	 * Radios start disabled and are enabled when their setting's row is picked; the margin is an
	 * eighth of getRight, 30 when it is 240, and skin images 0 and 1 supply the two states, with
	 * the first image's width as icon size.
	 */
	private static void setupRadioButton(ButtonGroupItem button){
        button.setEnabled(false);
        button.setSlots(WNW4.WnwApp.getInstance2().skin.getItemSkins()[0], WNW4.WnwApp.getInstance2().skin.getItemSkins()[1], WNW4.WnwApp.getInstance2().skin.getItemSkins()[0], WNW4.WnwApp.getInstance2().skin.getItemSkins()[0]);
        button.setMargin((int)(button.getRight() / 8f));
        button.setTextAlign(6);
        button.buttons[0] = new NinePatch(WNW4.WnwApp.getInstance2().skin.getImage(0), false);
        button.buttons[1] = new NinePatch( WNW4.WnwApp.getInstance2().skin.getImage(1), false);
        button.iconSize = WNW4.WnwApp.getInstance2().skin.getImage(0).getWidth();
	}

	public SettingsWindow(int x, int y, int width, int height) {
		super(0, y, width, height);

		Image headerImage;
	
		// The current screen is kept before this one replaces it, so save and back can restore it.
		previousWindow = WNW4.WnwApp.getInstance2().game;
		
		WNW4.WnwApp.getInstance2().game = this;
		
		// Saved before setSoftKeys changes the labels.
		savedLabels[0] = WNW4.WnwApp.getInstance2().slots[0];
		savedLabels[1] = WNW4.WnwApp.getInstance2().slots[1];
		savedLabels[2] = WNW4.WnwApp.getInstance2().slots[2];
		
		// The soft keys show save, change and cancel while this screen is open.
		WNW4.WnwApp.getInstance2().setSoftKeys(WNW4.WnwApp.getInstance2().strings, "generalsave", "generalchange", "generalcancel", false);

		headerImage=WNW4.WnwApp.getInstance2().skin.getImage(4);

		addChild(new TiledImageSprite(0,0,getRight(),headerImage.getHeight(),headerImage,false));

		TextLabel label = new TextLabel(0,0,(int)getRight(),headerImage.getHeight(),WNW4.WnwApp.getInstance2().strings.getString("generalsettingstitle","w'n'w Settings"));
		label.setStyle(0, new FontText(0xFFFFFF,0x40,0,0));
		label.setTextAlign(3);
		addChild(label);

		setSlot(0, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[3]);
		setSlot(1, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[3]);

		{
			// The list is inset by a fortieth of getRight on the left and a twentieth in total, so
			// with getRight and width both 240 it gets x 6 and width 228, below the header.
			settingsList = new ScrollList(getRight() / 40f, headerImage.getHeight() , width  - getRight() / 20f, height - headerImage.getHeight(), "", this, WNW4.WnwApp.titleHeight);
			settingsList.setScrollBarWidth(3);
			settingsList.setScrollBarGap(0);
			settingsList.setScrollBarMinHeight(height / 3);
			addChild(settingsList);

			// Each of the first three cursors is passed as the group of one setting's radios; the
			// warning choice calls clearAll on its group before reopening.
			Cursor cnrButtons = new Cursor();
			Cursor craButtons = new Cursor();
			Cursor wocButtons = new Cursor();
			new Cursor();
			new Cursor();

			// 38/40 of getRight, the same 228 for 240 as the list width.
			int maxWidth = (int)(getRight() / 40f * 38f);

			try{
				uiStrings = WNW4.WnwApp.getInstance2().strings;
				LabelWidget button;
				// Mode ids drive onItemEvent: label rows 1000 to 1002, radios 2001 to 2012; rows
				// are also found again by the names set here.
				settingsList.addChild(button = new LabelWidget(0, 0, maxWidth, rowHeight, uiStrings.getString("settingsconnectionnotroam"), (WNW4.WnwSettings.getInstance().connectNotRoam == false ? uiStrings.getString("generalinactive") : uiStrings.getString("generalactive")), this, 1000, null, 0));
				button.setName("CNRButton");
				button.setSlots(WNW4.WnwApp.getInstance2().skin.getItemSkins()[4], WNW4.WnwApp.getInstance2().skin.getItemSkins()[5], WNW4.WnwApp.getInstance2().skin.getItemSkins()[4], WNW4.WnwApp.getInstance2().skin.getItemSkins()[4]);
				button.setMargin(5);
				ButtonGroupItem groupItem;
				settingsList.addChild(groupItem = new ButtonGroupItem(0, 0, maxWidth, buttonHeight, uiStrings.getString("generalactive"), this, 2001, cnrButtons));
				groupItem.setName("CNRA");
				setupRadioButton(groupItem);
				settingsList.addChild(groupItem = new ButtonGroupItem(0, 0, maxWidth, buttonHeight, uiStrings.getString("generalinactive"), this, 2002, cnrButtons));
				groupItem.setName("CNRI");
				setupRadioButton(groupItem);
				// Only the radio matching the stored value starts checked.
				if(WNW4.WnwSettings.getInstance().connectNotRoam) {
					((ButtonGroupItem)settingsList.findByName("CNRA")).setChecked(true);
				}
				else {
					((ButtonGroupItem)settingsList.findByName("CNRI")).setChecked(true);
				}
				settingsList.addChild(button = new LabelWidget(0, 0, maxWidth, rowHeight, uiStrings.getString("settingsconnectionroaming"), (WNW4.WnwSettings.getInstance().connectRoaming == false ? uiStrings.getString("generalinactive") : uiStrings.getString("generalactive")), this, 1001, null, 0));
				button.setName("CRButton");
				button.setSlots(WNW4.WnwApp.getInstance2().skin.getItemSkins()[4], WNW4.WnwApp.getInstance2().skin.getItemSkins()[5], WNW4.WnwApp.getInstance2().skin.getItemSkins()[4], WNW4.WnwApp.getInstance2().skin.getItemSkins()[4]);
				button.setMargin(5);
				settingsList.addChild(groupItem = new ButtonGroupItem(0, 0, maxWidth, buttonHeight, uiStrings.getString("generalactive"), this, 2003, craButtons));
				groupItem.setName("CRA");
				setupRadioButton(groupItem);
				settingsList.addChild(groupItem = new ButtonGroupItem(0, 0, maxWidth, buttonHeight, uiStrings.getString("generalinactive"), this, 2004, craButtons));
				groupItem.setName("CRI");
				setupRadioButton(groupItem);
				if(WNW4.WnwSettings.getInstance().connectRoaming) {
					((ButtonGroupItem)settingsList.findByName("CRA")).setChecked(true);
				}
				else {
					((ButtonGroupItem)settingsList.findByName("CRI")).setChecked(true);
				}
				// warnOnConnect indexes the warnonconnect string array, which also supplies the
				// eight radio texts.
				settingsList.addChild(button = new LabelWidget(0, 0, maxWidth, rowHeight, uiStrings.getString("settingswarnonconnect"), uiStrings.getArray("warnonconnect").getString(WNW4.WnwSettings.getInstance().warnOnConnect,""), this, 1002, null, 0));
				button.setName("WOCButton");
				button.setSlots(WNW4.WnwApp.getInstance2().skin.getItemSkins()[4], WNW4.WnwApp.getInstance2().skin.getItemSkins()[5], WNW4.WnwApp.getInstance2().skin.getItemSkins()[4], WNW4.WnwApp.getInstance2().skin.getItemSkins()[4]);
				button.setMargin(5);
				// Eight options, WOC0 to WOC7 with ids 2005 to 2012, so index i maps to id 2005 +
				// i.
				for (int iBtn = 0; iBtn < 8; iBtn++) {
					settingsList.addChild(groupItem = new ButtonGroupItem(0, 0, maxWidth, buttonHeight, uiStrings.getArray("warnonconnect").getString(iBtn,""), this, 2005 + iBtn, wocButtons));
					groupItem.setName("WOC" + iBtn);
					setupRadioButton(groupItem);
				}
				((ButtonGroupItem)settingsList.findByName("WOC" + WNW4.WnwSettings.getInstance().warnOnConnect)).setChecked(true);

				this.requestFocus(this.findFirstFocusable());
			}
			catch(BridgeException e){

			}
		}
		
		// Registered for alert results; both exits remove the listener again.
		AlertWidget.getInstance().addListener(this);

	}
	
	/**
	 * Handles only type -1; the mode is read through a ScrollingLabel cast for the four listed
	 * classes.
	 */
	public final void onItemEvent(int type, Widget source, Object[] params){
		
		switch(type){
		case -1:
			if(source.getClass() == ScrollingLabel.class || source.getClass() == ContactButton.class || source.getClass() == LabelWidget.class || source.getClass() == ButtonGroupItem.class){
				int i;
				switch(((ScrollingLabel)source).getMode()){
				case 1000:
					// Connect Not Roam Button
					for(i = 0;i < settingsList.getChildCount();i++){
						// Hides every row, then shows and enables only the two CNR radios.
						settingsList.getChild(i).setVisible(false);
					}
					settingsList.findByName("CNRA").setVisible(true);
					settingsList.findByName("CNRI").setVisible(true);
					settingsList.findByName("CNRA").setEnabled(true);
					settingsList.findByName("CNRI").setEnabled(true);
					this.requestFocus(this.findFirstFocusable());
					choiceOpen = true;
					break;
				case 2001:
				case 2002:
					// Shows every row again, then hides and disables this setting's radios.
					for(i = 0;i < settingsList.getChildCount();i++){
						settingsList.getChild(i).setVisible(true);
					}
					settingsList.findByName("CNRA").setVisible(false);
					settingsList.findByName("CNRI").setVisible(false);
					settingsList.findByName("CNRA").setEnabled(false);
					settingsList.findByName("CNRI").setEnabled(false);
					// Tested before the write below: switching from inactive to active recomputes
					// warnOnConnect with resolveWarnOnConnect and refreshes its label.
					if(WNW4.WnwSettings.getInstance().connectNotRoam == false && ((ButtonGroupItem)settingsList.findByName("CNRA")).isChecked()){
						WNW4.WnwSettings.getInstance().warnOnConnect = WNW4.WnwSettings.getInstance().resolveWarnOnConnect();
						((LabelWidget)settingsList.findByName("WOCButton")).setText2(uiStrings.getArray("warnonconnect").getString(WNW4.WnwSettings.getInstance().warnOnConnect,""));
					}
					WNW4.WnwSettings.getInstance().connectNotRoam = ((ButtonGroupItem)settingsList.findByName("CNRA")).isChecked();
			        ((LabelWidget)settingsList.findByName("CNRButton")).setText2((WNW4.WnwSettings.getInstance().connectNotRoam == false ? uiStrings.getString("generalinactive") : uiStrings.getString("generalactive")));
					// Focus returns to the label row that opened the choice.
					this.requestFocus(settingsList.findByName("CNRButton"));
					choiceOpen = false;
					break;
				case 1001:
					// Connect Roam Button
					for(i = 0;i < settingsList.getChildCount();i++){
						// Same pattern for the roaming setting's CR radios.
						settingsList.getChild(i).setVisible(false);
					}
					settingsList.findByName("CRA").setVisible(true);
					settingsList.findByName("CRI").setVisible(true);
					settingsList.findByName("CRA").setEnabled(true);
					settingsList.findByName("CRI").setEnabled(true);
					this.requestFocus(this.findFirstFocusable());
					choiceOpen = true;
					break;
				case 2003:
				case 2004:
					for(i = 0;i < settingsList.getChildCount();i++){
						settingsList.getChild(i).setVisible(true);
					}
					settingsList.findByName("CRA").setVisible(false);
					settingsList.findByName("CRI").setVisible(false);
					settingsList.findByName("CRA").setEnabled(false);
					settingsList.findByName("CRI").setEnabled(false);
					if(((ButtonGroupItem)settingsList.findByName("CRA")).isChecked()){
						// roaming needs a confirmation, answered in onAlertResult
						AlertWidget.getInstance().enqueueAlert(300, 0, uiStrings.getString("alertsettings"), uiStrings.getString("alertallowroaming"), false);
					}
					else{
						// Inactive takes effect at once, with no alert.
						WNW4.WnwSettings.getInstance().connectRoaming = ((ButtonGroupItem)settingsList.findByName("CRA")).isChecked();
				        ((LabelWidget)settingsList.findByName("CRButton")).setText2((WNW4.WnwSettings.getInstance().connectRoaming == false ? uiStrings.getString("generalinactive") : uiStrings.getString("generalactive")));
						this.requestFocus(settingsList.findByName("CRButton"));
					}
					choiceOpen = false;
					break;
				case 1002:
					for(i = 0;i < settingsList.getChildCount();i++){
						settingsList.getChild(i).setVisible(false);
					}
					((ButtonGroupItem)settingsList.findByName("WOC0")).getGroup().clearAll();
					// After the group is cleared, only the radio at the stored index is checked
					// again when the choice opens.
					for(i = 0;i < 8;i++){
						settingsList.findByName("WOC" + i).setEnabled(true);
						settingsList.findByName("WOC" + i).setVisible(true);
						if(WNW4.WnwSettings.getInstance().warnOnConnect == i){
							((ButtonGroupItem)settingsList.findByName("WOC" + i)).setChecked(true);
						}
	                }
					this.requestFocus(this.findFirstFocusable());
					choiceOpen = true;
					break;
				case 2005:
				case 2006:
				case 2007:
				case 2008:
				case 2009:
				case 2010:
				case 2011:
				case 2012:
					for(i = 0;i < settingsList.getChildCount();i++){
						settingsList.getChild(i).setVisible(true);
					}
					// The last checked radio wins; if none is checked the stored value stays.
					for(i = 0;i < 8;i++){
						if(((ButtonGroupItem)settingsList.findByName("WOC" + i)).isChecked()){
							WNW4.WnwSettings.getInstance().warnOnConnect = i;
						}
						settingsList.findByName("WOC" + i).setEnabled(false);
						settingsList.findByName("WOC" + i).setVisible(false);
					}
					// Options above 1 schedule the next warning one interval from now; 0 and 1 set
					// nextWarnTime to 0.
					if(WNW4.WnwSettings.getInstance().warnOnConnect > 1){
						WNW4.WnwSettings.getInstance().nextWarnTime = System.currentTimeMillis() + WNW4.WnwSettings.getInstance().getWarnIntervalMillis();
					}
					else{
						WNW4.WnwSettings.getInstance().nextWarnTime = 0;
					}
					try {
						((LabelWidget)settingsList.findByName("WOCButton")).setText2(uiStrings.getArray("warnonconnect").getString(WNW4.WnwSettings.getInstance().warnOnConnect,""));
					} catch (BridgeException e) {
						e.printStackTrace();
					}
					this.requestFocus(settingsList.findByName("WOCButton"));
					choiceOpen = false;
					break;
				}
			}
			break;
		}
		
	}
	
	public final void setKeyState(int key, int action, boolean repeat){
		// While an alert shows, every key goes to the base handler, so it cannot close the screen.
		if(!AlertWidget.getInstance().isShowing()){
			if(key == 24 && action == 0){
				// Save
				WNW4.WnwSettings settings = WNW4.WnwSettings.getInstance();  

				// Connection is allowed only if the setting for the current network state is on:
				// roaming with connectRoaming false, or not roaming with connectNotRoam false,
				// gives false.
				if(!settings.connectNotRoam && !WNW4.WnwApp.getInstance2().isRoaming()){
					WNW4.WnwApp.connectionAllowed = false;
				}
				else if(!settings.connectRoaming && WNW4.WnwApp.getInstance2().isRoaming()){
					WNW4.WnwApp.connectionAllowed = false;
				}
				else{
					WNW4.WnwApp.connectionAllowed = true;
				}

				// Settings are written before the previous screen and labels come back.
				settings.saveSettings(); 
				AlertWidget.getInstance().removeListener(this);
				WNW4.WnwApp.getInstance2().game = (Container)previousWindow;
				WNW4.WnwApp.getInstance2().setSlot(0, savedLabels[0], false);
				WNW4.WnwApp.getInstance2().setSlot(1, savedLabels[1], false);
				WNW4.WnwApp.getInstance2().setSlot(2, savedLabels[2], false);
			}
			else if((key == 25 || key == 27) && action == 0){
				// Back
				GameScreen.logStream.println("SettingsWindow: setKeyState - Back key press");
				if(choiceOpen == false){
					// undo the unsaved choices only: the suspension is the running app's state
					boolean suspended = WNW4.WnwSettings.getInstance().forceSuspended;
					WNW4.WnwSettings.getInstance().loadSettings("WNWSETTINGS");
					WNW4.WnwSettings.getInstance().forceSuspended = suspended;
					AlertWidget.getInstance().removeListener(this);
					WNW4.WnwApp.getInstance2().game = (Container)previousWindow;
					WNW4.WnwApp.getInstance2().setSlot(0, savedLabels[0], false);
					WNW4.WnwApp.getInstance2().setSlot(1, savedLabels[1], false);
					WNW4.WnwApp.getInstance2().setSlot(2, savedLabels[2], false);
				}
				else{
					// Closing a choice writes nothing: every row is shown, then every radio row
					// hidden and disabled.
					int i;
					for(i = 0;i < settingsList.getChildCount();i++){
						settingsList.getChild(i).setVisible(true);
						if(settingsList.getChild(i) instanceof ButtonGroupItem){
							settingsList.getChild(i).setVisible(false);
							settingsList.getChild(i).setEnabled(false);
						}
					}
					this.requestFocus(settingsList.findFirstFocusable());
					choiceOpen = false;
				}
			}
			else{
				super.setKeyState(key, action, repeat);
			}
		}
		else{
			super.setKeyState(key, action, repeat);
		}
	}

	public final void onAlertResult(AlertWidget alert, int result){
		// Only alert 300, the roaming confirmation raised in onItemEvent, is handled; the id is
		// read from the singleton, not from the alert argument.
		if(AlertWidget.getInstance().alertId == 300){
			// Result 1 applies roaming, updates its label and recomputes warnOnConnect; any other
			// result checks the inactive radio again and leaves connectRoaming as it was.
			if(result == 1){
				WNW4.WnwSettings.getInstance().connectRoaming = ((ButtonGroupItem)settingsList.findByName("CRA")).isChecked();
		        ((LabelWidget)settingsList.findByName("CRButton")).setText2((WNW4.WnwSettings.getInstance().connectRoaming == false ? uiStrings.getString("generalinactive") : uiStrings.getString("generalactive")));
				WNW4.WnwSettings.getInstance().warnOnConnect = WNW4.WnwSettings.getInstance().resolveWarnOnConnect();
				((LabelWidget)settingsList.findByName("WOCButton")).setText2(uiStrings.getArray("warnonconnect").getString(WNW4.WnwSettings.getInstance().warnOnConnect,""));
			}
			else{
				((ButtonGroupItem)settingsList.findByName("CRA")).setChecked(false);
				((ButtonGroupItem)settingsList.findByName("CRI")).setChecked(true);
			}
			// Focus goes back to the roaming label row either way.
			this.requestFocus(settingsList.findByName("CRButton"));
		}
	}


}
