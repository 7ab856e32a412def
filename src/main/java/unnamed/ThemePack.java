package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

public final class ThemePack extends BaseInterpreter {
	// Slices for item widgets - Each set of slices is a horizontal row in the itemImages array
	private Image[][] itemSlices = null;
	// Full-size item images
	private Image[] itemFull = null;
	// Slices for list widgets
	private Image[][] listSlices = null;
	// Full-size list images
	private Image[] listFull = null;
	// Available fonts and sets of fonts.
	// NOTE: [fontSetIndex][fontIndex]
	private FontText[][] fontSets = new FontText[3][4];
	// Available fonts
	private FontText[] fonts = null;
	// Name of the theme
	private String themeName = "";
	// 9-patch item skins
	private NinePatch[] itemSkins = null;
	// 9-patch popup skins
	private NinePatch[] popupSkins = null;
	// 9-patch list skins
	private NinePatch[] listSkins = null;
	// Background image
	private Image background = null;
	// Support images
	private Image[] supportImages = null;

	/**
	 * config, section, currentItem and path are scratch state for load; config is cleared in its
	 * finally block.
	 */
	private JsonObject config = null;

	/**
	 * Entries whose location is null are not added, so this can hold fewer elements than
	 * supportImages has slots.
	 */
	private Vector supportPaths = null;

	private JsonObject currentItem = null;

	private JsonArray section = null;

	private String path = null;

	/**
	 * Colours are stored as int; JSON values parsed as Long are narrowed to their low 32 bits.
	 */
	public int[] listBarColors = null;
	
	private String basePath = "";
	
	// Sets the base path that this object looks in for theme components.
	private void setBasePath(String path)  {	
		// Strips one leading slash and appends a trailing one when longer than one character:
		// "/themes/dark" becomes "themes/dark/", "/" becomes "", and "a" stays "a".
		if(path.startsWith("/"))  {
			if(path.length() > 1)
				path = path.substring(1);
			else
				path = "";
		}

		if(!path.endsWith("/") && path.length() > 1)
			path = path + "/";

		basePath = path;
	}
	
	public ThemePack(String path)  {
		setBasePath(path);
	}
	
	public ThemePack()  {}
	
	private static void sliceImage(Image image, Image pieces[])
	{
			// Cells are a third of each side, so remainder pixels are dropped; pieces needs at
			// least nine slots.
			int itemWidth = image.getWidth() / 3;
			int itemHeight = image.getHeight() / 3;
			
			int x = 0;
			int y = 0;
			
			// Slice the itemImages into nine peices.
			for (int i = 0; i < 9; ++i)
			{
				// Tracing i gives: 0 top-centre, 1 top-right, 2 middle-right, 3 bottom-right, 4
				// bottom-centre, 5 bottom-left, 6 middle-left, 7 top-left, 8 centre — clockwise
				// from the top, centre last.
				if ((i > 4) && (i < 8)) {
					x = 0;
				} else if ((i > 0) && (i < 4)) {
					x = itemWidth << 1;
				} else {
					x = itemWidth;
				}
				if ((i < 2) || (i == 7)) {
					y = 0;
				} else if ((i > 2) && (i < 6)) {
					y = itemHeight << 1;
				} else {
					y = itemHeight;
				}
				pieces[i] = Image.createImage(image, x, y, itemWidth, itemHeight, 0);
			}
	}
	
	/**
	 * Sets colour i from entry i, narrowing Long values to int. A BridgeException stops the loop,
	 * keeping the colours already set.
	 */
	private static void fillSkinColors(JsonArray colorSet, NinePatch skin)  {
		try  {
		for (int i = 0, size = colorSet.size(); i < size; i++)  {
			if(colorSet.get(i).getClass() == Long.class)
				skin.setColor(i, (int)colorSet.getLong(i));
			else
				skin.setColor(i, colorSet.getInt(i));
		}
		} catch(BridgeException e)  {}
	}
	
	// Load up theme from a theme text file.
	public final int load(InputStream is) throws IOException
	{
		String s = "";
		
		int letter = 0;
		
		StringBuffer sb = new StringBuffer("");
		
		// Reads every byte as one char and closes the stream before parsing.
		while ((letter = is.read()) != -1)
		{
			sb = sb.append((char)letter);
		}

		s = sb.toString();
		
		is.close();
		
		// Any exception while parsing or loading returns -1, and arrays filled so far keep their
		// content. The finally block runs in both cases.
		try {
			config = new JsonObject(s);

			themeName = config.getString("themename", "");
			
			// Load background image.
			if (config.getString("background", null) != null) {
				path = config.getString("background");
				if(path.startsWith("http:"))
					background = HttpConnector.fetchImage(path);
				else {
					if(!path.startsWith("resource://"))
						path = basePath + path;
					else
						path = path.substring(11);
					background = FileHelper.getInstance().loadImage(path);
				}
			}
			
			// Load fonts
			section = config.getArray("fonts");
			if(section != null)  {
				if(section.size() > 0)  {
					fonts = new FontText[section.size()];
					for (int i = 0; i < fonts.length; ++i)  {
						currentItem = section.getObject(i);
						// Every font entry needs all five keys: color, face, size, style, outline.
						fonts[i] = new FontText(currentItem.getInt("color"), currentItem.getInt("face"), currentItem.getInt("size"), currentItem.getInt("style"), currentItem.getInt("outline"));
					}
				}
			}
			
			//Load fontsets
			section = config.getArray("fontsets");
			if(section != null)   {
				if(section.size() > 0)  {
					fontSets = new FontText[section.size()][4];
					for (int i = 0; i < fontSets.length; ++i)  {
						fontSets[i] = new FontText[4];
						// Each font set is an array of four indices into fonts, so the fonts
						// section has to be present.
						fontSets[i][0] = fonts[section.getArray(i).getInt(0)];
						fontSets[i][1] = fonts[section.getArray(i).getInt(1)];
						fontSets[i][2] = fonts[section.getArray(i).getInt(2)];
						fontSets[i][3] = fonts[section.getArray(i).getInt(3)];
					}
				}
			}
			
			// Load item images
			section = config.getArray("itemimages");
			if(section != null)  {
				if(section.size() > 0)  {
					itemSlices = new Image[section.size()][9];
					itemFull = new Image[section.size()];
					for (int i = 0; i < itemSlices.length; ++i)  {
						// Slice the itemFulls into nine peices.
						currentItem = section.getObject(i);

						// A copy entry shares another entry's full image and slices; e.g. entry 2
						// with copy 0 reuses entry 0. Only a lower index has been filled by then.
						if(currentItem.getInt("copy", -1) != -1)  {
							int templateID = currentItem.getInt("copy");
							itemFull[i] = itemFull[templateID];
							for(int j = 0; j < 9; j++)
								itemSlices[i][j] = itemSlices[templateID][j];
						}
						else if(currentItem.getString("itemfull", null) != null) {
							path = currentItem.getString("itemfull");
							Image image = null;
							if(path.startsWith("http:"))
								image = HttpConnector.fetchImage(path);
							else {
								if(!path.startsWith("resource://"))
									path = basePath + path;
								else
									path = path.substring(11);
								image = FileHelper.getInstance().loadImage(path);
							}
							itemFull[i] = image;
							sliceImage(image, itemSlices[i]);
						}
					}
				}
			}

			// Load item skins
			section = config.getArray("itemskins");
			if(section != null)  {
				if(section.size() > 0)  {
					itemSkins = new NinePatch[section.size()];
					for (int i = 0; i < itemSkins.length; ++i)  {
						currentItem = section.getObject(i);

						// Is this 9-patch based on an image, or just colour values?
						int imageID = currentItem.getInt("imageset", -1);
						// imageset indexes itemimages; the skin gets the nine slices in
						// sliceImage's order. Entries with neither key leave a null skin.
						if(imageID != -1)  {
							itemSkins[i] = new NinePatch();
							itemSkins[i].sourceImage = itemFull[imageID];
							for(int j = 0; j < 9; j++)
								itemSkins[i].setImage(j, itemSlices[imageID][j], 0);
						}
						else if(currentItem.getArray("colorset") != null) {
							itemSkins[i] = new NinePatch();
							fillSkinColors(currentItem.getArray("colorset"), itemSkins[i]);
						}
					}
				}
			}

			// Load popup skins
			section = config.getArray("popupskins");
			if(section != null)  {
				if(section.size() > 0)  {
					popupSkins = new NinePatch[section.size()];
					for (int i = 0; i < popupSkins.length; ++i)  {
						// Is this 9-patch based on an image, or just colour values?
						int imageID = section.getObject(i).getInt("imageset", -1);
						if(imageID != -1)  {
							popupSkins[i] = new NinePatch();
							// Popup skins draw on the item images, not the list images.
							popupSkins[i].sourceImage = itemFull[imageID];
							for(int j = 0; j < 9; j++)
								popupSkins[i].setImage(j, itemSlices[imageID][j], 0);
						}
						else if(section.getObject(i).getArray("colorset") != null) {
							popupSkins[i] = new NinePatch();
							fillSkinColors(section.getObject(i).getArray("colorset"), popupSkins[i]);
						}
					}
				}
			}
			
			// Load list images
			section = config.getArray("listimages");
			if(section != null)  {
				if(section.size() > 0)  {
					listSlices = new Image[section.size()][9];
					listFull = new Image[section.size()];
					for (int i = 0; i < listSlices.length; ++i)  {
						// Slice the itemFulls into nine peices.
						currentItem = section.getObject(i);
						// Is this list being copied from another?
						int templateID = currentItem.getInt("copy", -1);
						if(templateID != -1)  {
							listFull[i] = listFull[templateID];
							for(int j = 0; j < 9; j++)
								listSlices[i][j] = listSlices[templateID][j];
						}
						else if(currentItem.getString("listfull", null) != null) {
							path = currentItem.getString("listfull");
							Image image = null;
							if(path.startsWith("http:"))  {
								image = HttpConnector.fetchImage(path);
							}
							else {
								if(!path.startsWith("resource://"))
									path = basePath + path;
								else
									path = path.substring(11);
								image = FileHelper.getInstance().loadImage(path);
							}
							listFull[i] = image;
							sliceImage(image, listSlices[i]);
						}
					}
				}
			}
			
			// Load list skins
			section = config.getArray("listskins");
			if(section != null)  {
				if(section.size() > 0)  {
					listSkins = new NinePatch[section.size()];
					for (int i = 0; i < listSkins.length; ++i)  {
						currentItem = section.getObject(i);

						// Is this 9-patch based on an image, or just colour values?
						int listID = currentItem.getInt("listset", -1);
						// List skins use the key "listset", indexing listimages.
						if(listID != -1)  {
							listSkins[i] = new NinePatch();
							listSkins[i].sourceImage = listFull[listID];
							for(int j = 0; j < 9; j++)
								listSkins[i].setImage(j, listSlices[listID][j], 0);
						}
						else if(currentItem.getArray("colorset") != null) {
							listSkins[i] = new NinePatch();
							fillSkinColors(currentItem.getArray("colorset"), listSkins[i]);
						}
					}
				}
			}
			
			// Load list bar colours
			section = config.getArray("listbarcolors");
			if(section != null)
				if(section.size() > 0)  {
					listBarColors = new int[section.size()];
					for (int i = 0; i < listBarColors.length; ++i)  {
						if(section.get(i).getClass() == Long.class)
							listBarColors[i] = (int)section.getLong(i);
						else
							listBarColors[i] = section.getInt(i);
					}
				}
			
			// Load support image locations; the images themselves are loaded on demand
			section = config.getArray("supportimages");
			if(section != null)
				if(section.size() > 0)  {
					// Slots start null and are filled lazily by getImage.
					supportImages = new Image[section.size()];
					int numImages = section.size();
					supportPaths = new Vector(numImages);
					for(int i = 0; i < numImages; i++)  {
						path = section.getObject(i).getString("location");
						if(path != null)
							supportPaths.addElement(path);
				}
			}
		} catch(Exception e)  {
			e.getMessage();
			return -1;
		} 
		
		finally {
			config = null;
			GameScreen.printMemory();
		}

		return 0;
	}

	public final FontText[] getFonts()
	{
		return fonts;
	}
	
	public final FontText[][] getFontSets()
	{
		return fontSets;
	}
	
	public final NinePatch[] getItemSkins()
	{
		return itemSkins;
	}
	
	public final NinePatch[] getPopupSkins()
	{
		return popupSkins;
	}
	
	public final NinePatch[] getListSkins()
	{
		return listSkins;
	}

	/**
	 * Out-of-range indices give null. A null load result is not cached, so the next call tries
	 * again.
	 */
	public final Image getImage(int index)  {
		if(supportImages == null || index >= supportImages.length || index < 0)
			return null;
		if(supportImages[index] == null)
				supportImages[index] = loadSupportImage(index);
		return supportImages[index];
	}

	/**
	 * Replaces the cached image; ignored when there are no support images or the index is past the
	 * end.
	 */
	public final void setImage(int index, Image image)  {
		if(supportImages == null || supportImages.length <= index)
			return;
		// TODO: This is hacky
		supportImages[index] = image;
	}

	// Clears all eagerly loaded support images.
	public final void clearSupportImages()  {
		// Only cached images are dropped; paths stay, so getImage reloads on demand.
		for(int i = 0; supportImages != null && i < supportImages.length; i++)
			supportImages[i] = null;
		GameScreen.printMemory();
	}

	// Load support images with an explicit index and a path that may or may not contain an image.
	private Image loadSupportImage(int index)   {
	Image image = null;
	try{
		// Needs a non-empty stored path. HTTP images are read here through Connector. Any error is
		// logged and null is returned.
		if(supportPaths != null && supportPaths.size() > 0 && ((String)supportPaths.elementAt(index)).length() > 0)  {
			String path = (String)supportPaths.elementAt(index);
			if(path.startsWith("http:"))  {
				InputStream stream = Connector.openInputStream(path);
				image = Image.createImage(stream);
				stream.close();
			}
			else {
				if(!path.startsWith("resource://"))
					path = basePath + path;
				else
					path = path.substring(11);
				image = FileHelper.getInstance().loadImage(path);
			}
		}
		} catch(Exception e)  { GameScreen.logStream.println("ThemePack: reloadSupportImage - Error reloading support image " + index); }
		return image;
	}

	/**
	 * Dispatches on the hash of functionName. Indexed cases expect an Integer in params[0], and
	 * any exception, such as a bad cast or index, yields null. The load case opens the theme
	 * through FileHelper, takes element 0 of the result as the stream and returns load's 0 or -1
	 * wrapped in an Integer. The base-path setter case returns null.
	 */
	public final Object callMethod(String functionName, Object[] params, ScriptContext sc)
    { 
    	try {
        switch(functionName.hashCode())
        {
            case 355917149:
                    return getFontSets()[((Integer)params[0]).intValue()];
            case 61494594:
                    return getImage(((Integer)params[0]).intValue());
            case 761541315:
                    return basePath;
            case -1245032990:
                    return getListSkins();
            case 1953440846:
                    return getFonts();
            case -625801837:
                    return getPopupSkins()[((Integer)params[0]).intValue()];
            case -1629942492:
                    return background;
            case 546924239:
                    setBasePath((String)params[0]);
                    break;
            case 3327206:
                    String theme = (String)params[0];
            
                    if(theme.startsWith("resource://"))
                            return new Integer(load((InputStream)FileHelper.getInstance().openInputStream(theme.substring(11))[0]));
                    return new Integer(load((InputStream)FileHelper.getInstance().openInputStream(basePath+theme)[0]));
            case -871446351:
                    return listSkins[((Integer)params[0]).intValue()];
            case 2074979648:
                    return getPopupSkins();
            case -1851470154:
                    return getFontSets();
            case 7588158:
                    return themeName;
            case -1039576922:
                    return itemSkins[((Integer)params[0]).intValue()];
            case 2132853901:
                    return getItemSkins();
            case -11953976:
                    return listBarColors;
            default:
                    return null;
        }
    	} catch (Exception e) {}
        return null;
    }
}
