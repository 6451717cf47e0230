package cz.raltaria.profesak.dlgs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import cz.raltaria.profesak.R;

import java.util.ArrayList;

/**
 * Flat list of items forming a tree through mParentID, with -1 as root. Items keep insertion order
 * and IDs are not checked for uniqueness. Column counts are capped per type when read.
 */
public class CustomMenu {
	
	public static final int ICON_TOP = 1;
	public static final int WIDE_ICON_LEFT = 2;
	public static final int WIDE_TEXT_ONLY = 3;
	
	private static final int MAX_PORT_COLUMNS_ICON_TOP = 2;
	private static final int MAX_LAND_COLUMNS_ICON_TOP = 4;
	
	
	private int mType;
	private int mPortraitColumns;
	private int mLandscapeColumns;
	private boolean mInteligentLandscape;
	
	private String mRootTitle;
	private int mItemsGravity;
	private boolean mMultiSelect;
	
	private Context mMainContext;
	private ArrayList<Item> mItems;

	
	public CustomMenu(Context context) {
		mType = ICON_TOP;
		mPortraitColumns = MAX_PORT_COLUMNS_ICON_TOP;
		// Default landscape column count is 3.
		mLandscapeColumns = MAX_PORT_COLUMNS_ICON_TOP + 1;
		mInteligentLandscape = false;
		mRootTitle = "";
		mItemsGravity = -1;
		mMultiSelect = false;
		mMainContext = null;
		mItems = new ArrayList<Item>();
		
		mMainContext = context;
		mRootTitle = mMainContext.getString(R.string.customeMenu_Title);
	}
	
	
	/**
	 * Remove all items (previously added by addMenuItem() or createMenu())
	 * - does not remove root title !
	 */
	public void clear() {
		synchronized (mItems) {
			mItems.clear();
		}
	}
	
	
	/**
	 * Set main title (caption) of root menu ID.<br>
	 * Default title = R.string.customeMenu_Title
	 * @param strID
	 *        Resource ID (value) - R.string.*
	 */
	public void setRootTitle(int strID) {
		mRootTitle = mMainContext.getString(strID);
	}
	
	
	/**
	 * Set Root title (caption) of root menu ID.<br>
	 * Default title = R.string.customeMenu_Title
	 * @param title
	 *        String
	 */
	public void setRootTitle(String title) {
		mRootTitle = title;
	}
	
	
	/**
	 * Get main title (caption) of root menu ID. 
	 * @return Root title or empty string.
	 */
	public String getRootTitle() {
		return mRootTitle;
	}
	
	
	/**
	 * Set menu type.<br>
	 * Modes:<br>
	 * <ul>
	 * <li>{@link #ICON_TOP}</li>
	 * <li>{@link #WIDE_ICON_LEFT}</li>
	 *  <li>{@link #WIDE_TEXT_ONLY}</li>
     * </ul>
     * Default: {@link #ICON_TOP}.
	 * @param type
	 *        Menu type
	 */
	public void setType(int type) {
		mType = type;
	}
	
	
	/**
	 * Get menu type.<br>
	 * Modes:<br>
	 * <ul>
	 * <li>{@link #ICON_TOP}</li>
	 * <li>{@link #WIDE_ICON_LEFT}</li>
	 *  <li>{@link #WIDE_TEXT_ONLY}</li>
     * </ul>
     * Default: {@link #ICON_TOP}.
	 * @return Menu type
	 */
	public int getType() {
		return mType;
	}
	
	
	/**
	 * Enable multiple items selection.<br>
	 * Default = false
	 * @param enable
	 */
	public void setMultiSelect(boolean enable) {
		mMultiSelect = enable;
	}
	
	
	/**
	 * Check if multiple items selection is enabled.
	 * @return True/False
	 */
	public boolean getMultiSelect() {
		return mMultiSelect;
	}
	
	
	/**
	 * Set number of columns for portrait & landscape.
	 * @param portraitCol
	 * 	      Number of columns for portrait.<br>
	 * 		  Note: {@link #ICON_TOP} mode has maximum {@link #MAX_PORT_COLUMNS_ICON_TOP},
	 *              {@link #WIDE_ICON_LEFT} and {@link #WIDE_TEXT_ONLY} modes have always   
	 *              only one column in portrait mode.
     * @param landscapeCol
     *        Number of columns for landscape.<br>
	 * 		  Note: {@link #ICON_TOP} mode has maximum {@link #MAX_LAND_COLUMNS_ICON_TOP}, 
	 *              {@link #WIDE_ICON_LEFT} and {@link #WIDE_TEXT_ONLY} modes have maximum   
	 *              {@link #MAX_PORT_COLUMNS_ICON_TOP} columns in landscape mode.
     * <br>
     * Default = Portrait: {@link #MAX_PORT_COLUMNS_ICON_TOP}, landscape: 3.
	 */
	public void setColumnNum(int portraitCol, int landscapeCol) {
		mPortraitColumns = portraitCol;
		mLandscapeColumns = landscapeCol;
	}
	
	
	/**
	 * Enable intelligent landscape.<br>
	 * When enabled, portrait and landscape columns are both set to {@link #MAX_PORT_COLUMNS_ICON_TOP}.
	 * @param enable
	 * 	     True/False
	 */
	public void setInteligentLandscape(boolean enable) {
		mInteligentLandscape = enable;
		
		if (enable) {
			// Forces both counts to 2. A later setColumnNum overrides this, and disabling does not
			// restore the earlier counts.
			mPortraitColumns = MAX_PORT_COLUMNS_ICON_TOP;
			mLandscapeColumns = MAX_PORT_COLUMNS_ICON_TOP;
		}
		
	}
	
	
	/**
	 * Check if intelligent landscape is enabled.
	 * @return True/False
	 */
	public boolean getInteligentLandscapeNum() {
		return mInteligentLandscape;
	}
	
	/**
	 * Get number of columns for portrait mode.
	 * @return Number of columns.
	 */
	public int getPortraitColumns() {
		//All WIDE modes has only 1 column
		if (mType != ICON_TOP) {
			return 1;
		}
	
		// Only the upper bound is clamped. Stored values below 1 are returned unchanged.
		if (mPortraitColumns > MAX_PORT_COLUMNS_ICON_TOP) {
			return MAX_PORT_COLUMNS_ICON_TOP;
		} else {
			return mPortraitColumns;
		}
		
	}
	
	/**
	 * Get number of columns for landscape mode.
	 * @return Number of columns.
	 */
	public int getLandscapeColumns() {
		
		//All WIDE modes has at most 2 columns
		if (mType != ICON_TOP) {
			
			// A request for 6 landscape columns gives 2 in WIDE types and 4 in ICON_TOP.
			if (mLandscapeColumns > MAX_PORT_COLUMNS_ICON_TOP) {
				return MAX_PORT_COLUMNS_ICON_TOP;
			} else {
				return mLandscapeColumns;
			}
		}
		
		//ICON_TOP mode
		if (mLandscapeColumns > MAX_LAND_COLUMNS_ICON_TOP) {
			return MAX_LAND_COLUMNS_ICON_TOP;
		} else {
			return mLandscapeColumns;
		}
		
	}
	
	
	/**
	 * Add menu item to custom menu.<br>
	 * Items are stored in the same order as their add calls.
	 * Item with parent -1 is direct item of the main menu.
 	 * @param id
 	 *        ID of menu item.
	 * @param parent
	 *        ID of menu item's parent (menu with 'parent' ID contains this item).
	 * @param title
	 * 		  Item title.
	 * @param condTitle
	 *        Compact (condensed) title (header).
	 * @param iconRes
	 * 		  Resource ID of menu item icon.
	 * @return Item instance.
	 */
	public Item addMenuItem(int id, int parent, String title, String condTitle, int iconRes){
		
		// New items are enabled, unchecked, unselected and have no checkbox.
		Item nItem = new Item();
		
		nItem.mID = id;
		nItem.mParentID = parent;		
		nItem.mEnabled = true;
		nItem.mIsChecked = false;
		nItem.mHasCheckBox = false;
		nItem.mTitle = title;
		nItem.mTitleCond = condTitle;
		nItem.mIconResID = iconRes;
		
		synchronized (mItems) {
			mItems.add(nItem);
		}
		
		return nItem;		
	}
	
	
	/**
	 * Find menu item based on its ID.
	 * @param id
	 * 	      Item ID.
	 * @return Item, or null if no such id is stored.
	 */
	public Item findItem(int id) {
		
		synchronized (mItems) {
			for (Item item : mItems) {
				// With duplicate IDs the first item added wins.
				if (item.mID == id) {
					return item;
				}
			}
		}
		
		return null;
		
	}
	
	
	/**
	 * Find menu item based on its title.
	 * @param title
	 * 	      Item title.
	 * @return Item, or null if no such title is stored.
	 */
	public Item findItemByTitle(String title) {
		
		synchronized (mItems) {
			for (Item item : mItems) {
				if (item.mTitle.equals(title)) {
					return item;
				}
			}
		}
		
		return null;
		
	}
	
	
	/**
	 * Find menu item based on its title.
	 * @param title
	 * 	      Item title.
	 * @return Item, or null if no such title is stored.
	 */
	public Item findItem(String title) {
		
		synchronized (mItems) {
			for (Item item : mItems) {
				// Same search as findItemByTitle: exact, case-sensitive, first match wins.
				if (item.mTitle.equals(title)) {
					return item;
				}
			}
		}
		
		return null;
		
	}
	
	
	/**
	 * Get menu item based on its index (based on adding value).
	 * @return Item or null if no such index is availible.
	 */
	public Item getItem(int index) {
		try {
			// Any out-of-range index, negative included, returns null through the caught
			// exception.
			return mItems.get(index);
		} catch (Exception e) {
			return null;
		}
		
	}
	
	
	/**
	 * Get number of stored menu items (= all tree).
	 * @return Number of stored menu items or 0.
	 */
	public int getItemNum() {
		synchronized (mItems) {
			return mItems.size();
		}
	}
	
	
	/**
	 * Get number of stored menu items with the given parent ID, direct main menu items = parent -1 
	 * @return Number of stored menu items or 0.
	 */
	public int getItemNum(int parentID) {
		
		// Not synchronized itself. getItemArray calls it while holding the mItems lock, which Java
		// allows because locks are reentrant.
		int counter = 0;
		
		for (Item item : mItems) {
			if (item.mParentID == parentID) {
				counter++;
			}
		}		
		
		return counter;
	}
	
	
	/**
	 * True if any stored item names id as its parent.
	 */
	private boolean hasSubmenu(int id) {
		for (Item item : mItems) {
			if (item.mParentID == id) {
				return true;
			}
		}		
		
		return false;
	}
	
	
	/**
	 * Get menu item based on its parent ID.
	 * @param parentID
	 * 	      Parent ID.
	 * @return Item(s) or null.
	 */
	public Item[] getItemArray(int parentID) {
		synchronized (mItems) {
			
			int foundedItems = getItemNum(parentID);
			if (foundedItems == 0) {
				return null;
			}
			
			Item[] items = new Item[foundedItems];
			int counter = 0;
			
			for (Item item : mItems) {
				if (item.mParentID == parentID) {
					items[counter] = item;
					// Writes mHasSubmenu on the shared item, so the flag is refreshed on every
					// call.
					items[counter].mHasSubmenu = hasSubmenu(item.mID);
					counter++;
				}
			}
			
			return items;
		}
	}
	
	
	/**
	 * Get menu item based on its parent ID.
	 * @param parentID
	 * 	      Parent ID.
	 * @param columnsGrid
	 *        Number of columns for output array (includes null items for 'order effect').
	 * @return Item(s) or null.
	 */
	public Item[][] getItemArray(int parentID, int columnsGrid) {
		synchronized (mItems) {
			
			int foundedItems = getItemNum(parentID);
			if (foundedItems == 0) {
				return null;
			}
			
			//Calculate rows number
			int rowsNum = foundedItems / columnsGrid;
			if (rowsNum * columnsGrid < foundedItems) {
				rowsNum++;
			}
			
			//Create grid and fill values
			Item[][] grid = new Item[rowsNum][columnsGrid];
			int columnCounter = 0;
			int rowCounter = 0;
			
			for (Item item : mItems) {
				if (item.mParentID == parentID) {
					// Cells are filled row by row, left to right.
					grid[rowCounter][columnCounter] = item;
					grid[rowCounter][columnCounter].mHasSubmenu = hasSubmenu(item.mID);
					
					columnCounter++;
					
					if (columnCounter >= columnsGrid) {
						columnCounter = 0;
						rowCounter++;
					}
				}
			}
			
			//Unfilled cells of the last row stay null
			return grid;
		}
	}
	
	
	 /**
     * Create a menu items from xml.
     *
     * @param menuRes
     *   		Resource id of menu, stored in "[ProjectFolder]/res/menu/*.xml"
     * 		
     * @return true = OK, false = an error appeared - no menu was created
     */
    public boolean createMenu(int menuRes){
    	
    	// Replaces all current items. On any failure the list is left empty and the parser closed.
    	XmlResourceParser xPar;
    	
		try{
			xPar = mMainContext.getResources().getXml(menuRes);
		}catch (Resources.NotFoundException e){
			return false;
		}
		
		try{
			
			int eventType;
			synchronized (mItems) {
				
				//Start all over
				mItems.clear();
				
				//Go!
				for(eventType = xPar.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xPar.next()) {
					
					String tagName;
				
					switch(eventType){
					
						case XmlPullParser.START_TAG:
							
							tagName = xPar.getName();
						
							// contains() matches any tag name containing "menu". Top-level items
							// get parent -1.
							if(tagName.contains("menu")){
								//Try to parse menu
								if(!parseMenu(xPar, Item.ROOT_ID)){
									parserErrorEnd(xPar);
									return false;
								}
							}
							
							break;
							
							
						case XmlPullParser.END_TAG:
							tagName = xPar.getName();
							
							// Closing tags are ignored at this level.
							if(tagName.contains("item")){
								//Do nothing
							}
							
							break;
					}
					
				} // for(eventType ...)				
			}

		}catch(Exception e){
			e.printStackTrace();
			parserErrorEnd(xPar);
			return false;
		}
		
    	
		xPar.close();
		return true;
	}
	
	
    private void parserErrorEnd(XmlResourceParser xPar) {
    	
    	try {
			mItems.clear();
			xPar.close();
		} catch (Exception e) {
		}
		
	}
    
    
    private boolean parseItem(XmlResourceParser parser, int parentID){
		int i, attrCount, eventType;
		String tagName;
		
		attrCount = parser.getAttributeCount();
				
		//Check if there is something in attributes (if nothing = error)
		if(attrCount < 2){
			return false;
		}
		
		// A missing id or icon becomes -1 through "@-1". A missing title or titleCondensed becomes
		// an empty string through "@".
		String id = "@-1";
		String icon = "@-1";
		String title = "@";
		String titleCond = "@";
		
    	
    	try{
			//Read and store attribute name and value
			for(i = 0; i < attrCount; i++){
					
				if(parser.getAttributeName(i).equals("id")){
					id = parser.getAttributeValue(i);
				}
				if(parser.getAttributeName(i).equals("icon")){
					icon = parser.getAttributeValue(i);
				}
				if(parser.getAttributeName(i).equals("title")){
					title = parser.getAttributeValue(i);
				}
				if(parser.getAttributeName(i).equals("titleCondensed")){
					titleCond = parser.getAttributeValue(i);
				}
					
			}
			
	    	// A malformed id throws, which the catch below turns into false.
	    	int idFinal = getIDFromAttributeValue(id);
	    	addMenuItem(idFinal, parentID, getStringFromAttributeValue(title), getStringFromAttributeValue(titleCond), getIDFromAttributeValue(icon));
	    	
	    	
			//Read next items (tags) if available
			for(eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){
			
				switch(eventType){
				
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
					
						if(tagName.contains("menu")){
							//Try to parse menu
							if(!parseMenu(parser, idFinal)){
								return false;
							}
						}
						
						break;
						
						
					case XmlPullParser.END_TAG:
						tagName = parser.getName();
						
						if(tagName.contains("item")){
							//Item is parsed
							return true;
						}
						
						break;
				}
			} // for(eventType ...)
				
			return true;
			
		}catch(Exception e){
			e.printStackTrace();
			return false;						
		}
	}
    

    /**
     * Expects the parser on a menu start tag. It reads items until the matching "menu" end tag,
     * and also returns true at end of document.
     */
    private boolean parseMenu(XmlResourceParser parser, int parentID){
		int eventType;
		String tagName;
    	
    	try{
			//Read next items (tags) if available
			for(eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){
			
				switch(eventType){
				
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
					
						if(tagName.contains("item")){
							//Try to parse item
							if(!parseItem(parser, parentID)){
								return false;
							}
						}
						
						break;
						
						
					case XmlPullParser.END_TAG:
						tagName = parser.getName();
						
						if(tagName.contains("menu")){
							//Everything is OK - menu is parsed
							return true;
						}
						
						break;
				}
			} // for(eventType ...)
				
		}catch(Exception e){
			e.printStackTrace();
			return false;						
		}
				
		return true;
	}
    
    
    //Format: string = @number
    private int getIDFromAttributeValue(String attrText) throws Exception{

    	//Exception is thrown if attrText does not start with @ or does not contain a number after it
    	if(attrText.charAt(0) != '@'){
    		// "@-1" gives -1. A missing '@' throws here, and a non-numeric rest throws
    		// NumberFormatException. An empty string throws from charAt.
    		throw new Exception();
    	}
    				
    	return Integer.valueOf(attrText.substring(1));			
	}
    
    //Format: string = @number (string resource ID), empty or "@" = empty string
    private String getStringFromAttributeValue(String attrText) throws Exception{

    	// "" and "@" give an empty string. "@n" gives the string resource n.
    	if(attrText.length() <= 1){
    		return "";
    	}
    	    	
    	if(attrText.charAt(0) != '@'){
    		throw new Exception();
    	}
    	
    	int strIndex = Integer.valueOf(attrText.substring(1));
    	return mMainContext.getString(strIndex);
    }
    
    
    //Turn Grid on 90 degree if height is not asociated with zero index
    public Item[][] turnArray90(Item[][] source, int columnsGrid) {
    	
    	int rows = source.length;
    	int columns = source[0].length;
    	
    	if (columns == columnsGrid) {
    		return source;
    	}
    	
    	Item[][] target = new Item[columns][rows];
    	
    	for (int iRow = 0; iRow < rows; iRow++) {
    		for (int iColumn = 0; iColumn < columns; iColumn++) {
    			target[iColumn][iRow] = source[iRow][iColumn];
    		}
    	}
    	
    	return target;
    }
	
	
    /**
	 * Set items in menu from source array. Items' ID starts with 0.
 	 * @param source
 	 *        Array of CustomMenuSourceItem instances.
	 */
	public void setItems(CustomMenuSourceItem[] source) {
		
		// IDs are the array indexes 0..n-1 with parent -1. Items are appended without clearing, so
		// a second call repeats the same IDs.
		for (int cnt = 0; cnt < source.length; cnt++) {
			addMenuItem(cnt, Item.ROOT_ID, source[cnt].mName, "", source[cnt].mIconID);
		}
		
	}
	
	
	/**
	 * Set items in menu from string array. Items' ID starts with 0.
 	 * @param source
 	 *        Array of strings.
	 */
	public void setItems(String[] source) {
		
		for (int cnt = 0; cnt < source.length; cnt++) {
			// Items from strings have no icon, so the icon is -1.
			addMenuItem(cnt, Item.ROOT_ID, source[cnt], "", -1);
		}
		
	}
	
	
	/**
	 * Get items gravity alignment. Default = -1.
 	 * @return Gravity value (= how elements are placed in box).
	 */
	public int getItemsGravity() {
		return mItemsGravity;
	}
	
	
	/**
	 * Set items gravity alignment. Default = -1.
 	 * @param value
 	 *        Gravity value (= how elements are placed in box).
	 */
	public void setItemsGravity(int value) {
		mItemsGravity = value;
	}
	
	
	/* ***************************************************************************
	 * ****************************** CUSTOM LIST METHODS **************************
	 * ***************************************************************************/
	
	/**
	 * Get selected items. Note: only items with .mSelected = true are returned.
 	 * @return Array of selected items' IDs, or null.
	 */
	public int[] getSelectedItemsID() {
		
		// Two passes: count, then fill. Returns null when nothing is selected. IDs come back in
		// insertion order.
		int alocate = 0;
		
		synchronized (mItems) {

			//Calculate items to alocate
			int cnt = mItems.size();
			for (int cnt2 = 0; cnt2 < cnt; cnt2++) {
				if (mItems.get(cnt2).mSelected) {
					alocate++;
				}
			}
			
			//Err - no objects are checked
			if (alocate == 0) {
				return null;
			}
		
			//Alocate validate objects
			int[] ID = new int[alocate];
			
			for (int cnt2 = 0, IDFill = 0; cnt2 < cnt; cnt2++) {
				
				Item item = mItems.get(cnt2);
				
				if (item.mSelected) {
					ID[IDFill] = item.mID;
					IDFill++;
				}
			}
			
			return ID;
		}
		
	}
	
	
	/* ***************************************************************************
	 * ****************************** SUPPORT CLASSES ******************************
	 * ***************************************************************************/
	
	public class Item {

		/** Root menu (= parent to all items) */
		public static final int ROOT_ID = -1;
		
		/**
		 * Menu item ID.
		 *  Default value = -1.
		 */
		public int mID = -1;
		
		/**
		 * Parent menu ID for item.
		 * Parent id = -1 == main menu (a root)
		 * Parent id = 1 == parent  of the menu is menu/item with ID 1
		 *  Default value = -1.
		 */
		public int mParentID = ROOT_ID;
		
		/**
		 * Enabled for user click
		 *  Default value = true.
		 */
		public boolean mEnabled = true;
		
		/**
		 * Is item selected ?
		 *  Default value = false.
		 */
		public boolean mSelected = false;
		
		/**
		 * Is checked whether item's checkbox is set.
		 *  Default value = false.
		 */
		public boolean mIsChecked = false;
		
		/**
		 * Has item visible checkbox ?
		 *  Default value = false.
		 */
		public boolean mHasCheckBox = false;
		
		/**
		 * Has item submenu under it ?
		 *  This value is set internally by getItemArray() !
		 *  Default value = false.
		 */
		public boolean mHasSubmenu = false;
		
		/**
		 * Item title.
		 */
		public String mTitle = "";
		
		/**
		 * Compact (condensed) title (header).
		 */
		public String mTitleCond = "";
		
		/**
		 * Icon resource ID.
		 */
		public int mIconResID = -1;
		
		
		public Item() {

		}


		public void setEnabled(boolean enabled) {
			mEnabled = enabled;
		}
		
		public void setTitle(String title) {
			mTitle = title;
		}
		
		public void setTitleCondensed(String titleC) {
			mTitleCond = titleC;
		}
		
		public void setIcon(int resID) {
			mIconResID = resID;
		}
		
		public void setSelected(boolean selected) {
			mSelected = selected;
		}
	}

}
