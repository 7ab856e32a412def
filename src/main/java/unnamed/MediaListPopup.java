/*
 * Shows a popup file browser with a title, a scrolling list of drives, folders and files taken
 * from FileHelper, and a path bar at the bottom. reload rebuilds the list from FileHelper's
 * current folder, or from the file system roots when there is no folder listing, and gives each
 * row a command id for the listener. paint attaches scaled thumbnails to file rows as they scroll
 * into view and drops them when they leave it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaListPopup extends Container {

	private ChoiceItem pathBar = null;
	private String title;
	public ScrollList fileList;
	private static FontText titleStyle = new FontText(0xFFFFFF,0,0,1);
	private static FontText listStyle = new FontText(0,0,8,0);
	
	private Image thumbnail = null;
	
	private Widget listener;
	private TextLabel titleLabel;

	public MediaListPopup(float x, float y, float width, float height, String mainTitle, Container listener){
		super(0,0,width,height);
		
		setSlot(0, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[2]);
		setSlot(1, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[2]);

		titleStyle.setShadowColor(0);

		title = mainTitle;

		this.listener = listener;

		// An empty title skips the label, and titleLabel stays null, which the list layout below
		// checks.
		if(title.compareTo("") != 0){
			titleLabel = new TextLabel(0,5,width,titleStyle.getLineHeight(),title);
			this.addChild(titleLabel);
			titleLabel.setTextAlign(3);
			titleLabel.setStyle(0, titleStyle);
		}
		
		// The list starts under the title (its top plus getBottom), or at 15 without one, and its
		// height leaves 25 pixels for the path bar; rows are 1.5 line heights, so a 20-pixel line
		// gives 30.
		fileList = new ScrollList(6, titleLabel != null ? titleLabel.getTop() + titleLabel.getBottom() : 15, width - 12, height - (titleLabel != null ? titleLabel.getTop() + titleLabel.getBottom() : 20) - 25, mainTitle, (CommandListener)listener, (listStyle.getLineHeight() * 3) / 2);
		fileList.setShowScrollBar(false);
		fileList.setItemSkin(0, WNW4.WnwApp.getInstance2().skin.getItemSkins()[4]);
		fileList.setItemSkin(1, WNW4.WnwApp.getInstance2().skin.getItemSkins()[5]);
		fileList.setItemSkin(2, WNW4.WnwApp.getInstance2().skin.getItemSkins()[4]);
		fileList.setItemSkin(3, WNW4.WnwApp.getInstance2().skin.getItemSkins()[4]);
		
		this.addChild(fileList);
		
		this.addChild(pathBar = new ChoiceItem(6, height - 25, width - 12, 25,"Path", listener));
		pathBar.setFocusable(false);

	}

	public final void reload(){
		int cnt = fileList.getChildCount();
		
		int i;
		// Removing index 0 cnt times empties the list, since later children shift down after each
		// removal.
		for(i = 0;i < cnt;i++){
			fileList.removeChild(0);
		}
		System.gc();
		
		this.requestFocus(null);

		try{
				Widget newChild;
				Enumeration files = FileHelper.getInstance().listFiles();
				// File and folder rows get ids from 101 up; the Drives row uses 98, the up-folder
				// row 99 and root rows 90.
				int buttonIndex = 101;
				// Drops the first eight characters of the base path; a shorter path throws and
				// lands in the outer catch.
				pathBar.setText(FileHelper.getInstance().getBasePath().substring(8));

				if(FileHelper.getInstance().getRoot().compareTo("") != 0){
					fileList.addChild(newChild = new ScrollingLabel(0,0,0,(int)(ScrollingLabel.getDefaultStyle(0).getLineHeight() * 1.5f),"Drives", (CommandListener)listener,98));
					newChild.setFocusable(true);
					((ScrollingLabel)newChild).setTextAlign(6);
				}

				if(FileHelper.getInstance().getFolderName().compareTo("") != 0){
					fileList.addChild(newChild = new ScrollingLabel(0,0,0,(int)(ScrollingLabel.getDefaultStyle(0).getLineHeight() * 1.5f),"  /..", (CommandListener)listener,99));
					newChild.setFocusable(true);
					((ScrollingLabel)newChild).setTextAlign(6);
				}
				
				if(files != null && files.hasMoreElements()){
					String itemName;
					while (files.hasMoreElements()){
						itemName = (String)files.nextElement();
						// Only names containing a slash are listed here, so folders come first;
						// plain files are added in the second pass.
						if(itemName.indexOf('/') != -1){
							fileList.addChild(newChild = new ScrollingLabel(0,0,0,(int)(ScrollingLabel.getDefaultStyle(0).getLineHeight() * 1.5f),"  " + itemName, (CommandListener)listener,buttonIndex++));
							newChild.setFocusable(true);
							newChild.setName(itemName);
							((ScrollingLabel)newChild).setTextAlign(6);
						}
					}
				}
				else if(files == null){
					// no folder open yet: list the file system roots
					FileHelper.getInstance();
					files = FileSystemRegistry.listRoots();
					String item;
					while (files.hasMoreElements()){
						item = (String)files.nextElement();
						if(item.indexOf('/') != -1){
							// Reset before every root, so each root row gets id 90; setName stores
							// the root string.
							buttonIndex = 90;
							fileList.addChild(newChild = new ScrollingLabel(0,0,0,(int)(ScrollingLabel.getDefaultStyle(0).getLineHeight() * 1.5f),"  " + item, (CommandListener)listener,buttonIndex++));
							newChild.setFocusable(true);
							newChild.setName(item);
		      				((ScrollingLabel)newChild).setTextAlign(6);
						}
					}
				}
				Enumeration files2;
				// listFiles is called again because the first enumeration was used up by the
				// folder pass.
				if((files2 = FileHelper.getInstance().listFiles()) == null || !files2.hasMoreElements()){
				}
				else{
					while(files2.hasMoreElements()){
						String fileName = (String)files2.nextElement();
						String itemName = fileName.toLowerCase();
						if((itemName).indexOf('/') == -1){
							try{
								long itemSize = FileHelper.getInstance().getFileSize(fileName);
								// Integer division drops the remainder before scaling: 2048 bytes
								// gives 20 / 10 = "2.0kb", 1500000 gives 15 / 10 = "1.5mb";
								// 1024000 or more counts as mb.
								String sizeString = (itemSize < 1024 ? "" + itemSize + "b  " : (itemSize < 1024000 ? "" + (((float)(itemSize / 100)) / 10f) + "kb  " : "" + (((float)(itemSize / 100000)) / 10f) + "mb  "));
								long fileDate = FileHelper.getInstance().getLastModified(fileName);
								Calendar cal = Calendar.getInstance();
								cal.setTime(new Date(fileDate));
								// Calendar months start at zero, hence the +1.
								String dateString = sizeString + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
								// The row shows the lowercased name while setName keeps the
								// original, which the thumbnail code reads back through getName.
								fileList.addChild(newChild = new LabelWidget(0, 0, 0, 50, itemName, dateString, (CommandListener)listener,buttonIndex++,null, -1));
								newChild.setFocusable(true);
								newChild.setName(fileName);

								GameScreen.logStream.println("MediaListPopup: init - adding file " + itemName);
							}
							catch(Exception e1){
								GameScreen.logStream.println("MediaListPopup: init - error adding file " + itemName);
							}
						}
					}
				}
		}catch(Exception e){
			GameScreen.logStream.println("MediaListPopup: init - File System Error");
		}
		if(fileList.getChildCount() > 0){
			this.requestFocus(fileList.getChild(0));
		}
		fileList.applyStyles();
		fileList.centerItem(0);
	}

	protected final void paint(Graphics g, Container clip) {
		int i;
		String itemText;

		// Thumbnails are only handled while getFocus returns a widget.
		if(this.getFocus() != null){
			for(i = 0;i < this.fileList.getChildCount();i++){
				if(this.fileList.getChild(i) instanceof LabelWidget){
					LabelWidget labelChild = (LabelWidget)this.fileList.getChild(i);
					// thumbnails are only kept for rows inside the visible list area
					if(labelChild.getLeft() + labelChild.getRight() > -1 && labelChild.getLeft() < this.fileList.getRight() + 1 && labelChild.getTop() + labelChild.getBottom() > -1 && labelChild.getTop() < this.fileList.getBottom() + 1){
						// Only rows without an image are handled, and nothing is started while
						// WNW4.AsyncImageButtonLoader.current is set.
						if(labelChild.getImage() == null && WNW4.AsyncImageButtonLoader.current == null){
							Image image = WNW4.WnwApp.getInstance2().skin.getImage(2);
							if((itemText = labelChild.getText()).indexOf(".png") != -1 || itemText.indexOf(".jpg") != -1 || itemText.indexOf(".bmp") != -1){
								try{
									// JPEGs load in the background with the fallback image passed
									// along; thumbnail is nulled so the resize below is skipped
									// for this row.
									if(itemText.endsWith("jpg")){
										new WNW4.AsyncImageButtonLoader(labelChild.getName(), labelChild, image).start();
										thumbnail = null;
									}
									else{
										if(!itemText.endsWith("jpg")){
											thumbnail = FileHelper.getInstance().loadImage(labelChild.getName());
										}
									}
								}
								catch(OutOfMemoryError oome){
									GameScreen.logStream.println("MediaListPopup: init - Cant Create Thumbnail");
									thumbnail = image;
								}catch(Exception e2){
									GameScreen.logStream.println("MediaListPopup: init - General Exception Cant Create Thumbnail");
									thumbnail = image;
								}
							}
							else if(itemText.indexOf(".3gp") != -1 || itemText.indexOf(".mpg") != -1 || itemText.indexOf(".avi") != -1){
								thumbnail = image;
							}
							else{
								thumbnail = image;
							}
							if(thumbnail != null){
								// Scales to three line heights tall, keeping proportions: with a
								// 16-pixel line and a 480-pixel-high image the scale is 0.1,
								// giving 48 pixels.
								float scale = ((ScrollingLabel.getDefaultStyle(0).getLineHeight() * 3f)/thumbnail.getHeight());
								thumbnail = ImageUtil.resizeImage(thumbnail, (int)(thumbnail.getWidth() * scale), (int)(thumbnail.getHeight() * scale), 0);
								// The row takes the thumbnail height through setBottom.
								labelChild.setBottom(thumbnail.getHeight());
								labelChild.setImage(thumbnail);
							}
						}
					}
					else{
						// Rows outside the visible area lose their image, so only rows in view
						// hold thumbnails.
						labelChild.setImage(null);
					}
				}
			}
			
		}
		super.paint(g, clip);
	}
}
