/*
 * Shows a CustomMenu as a scrolling list of rows, each row holding one to four item cells, and
 * lets the user open submenus, go back, toggle items in a multi-select menu or pick a single item.
 * The constructor runs initMenu, which stores the menu and listeners, puts the root in slot 0 of
 * the history and builds the content view. onCreate then picks the column count by orientation and
 * calls fillListBox for the root. fillListBox rebuilds the shared mArray and mList, refreshes the
 * inner adapter and applies title visibility for the current mLevel. Each cell's click goes back
 * to onMenuItemPressed, which either moves deeper, toggles the item, or reports to the listener
 * and closes. The static mIsOpened and mHideUI fields are shared by every instance.
 */
package cz.raltaria.profesak.dlgs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.raltaria.profesak.R;

import java.util.ArrayList;

/**
 * Handles clicks on the cancel and back header buttons, the title bar and the custom title; item
 * cells get their own listeners from setOnClickListener in the adapter.
 */
public class CustomMenuDlg extends Dialog implements View.OnClickListener
{
    //hide ui
    private static boolean mHideUI = true;

    //titlebar or custom title visibility
    public final static int HIDE_ALWAYS = 0;
    /**
     * Values for setTitleBarVisibility and setCustomTitle. The AT_ROOT variants compare mLevel
     * with 0, so they switch whenever the user enters or leaves the root. A value outside 0 to 3
     * matches no case in showHideTitleBar or showHideCustomTitle, so the view keeps its previous
     * visibility.
     */
    public final static int SHOW_ALWAYS = 1;
    public final static int HIDE_AT_ROOT = 2;
    public final static int SHOW_AT_ROOT = 3;

    //size of the menu history
    private static final int MAX_HISTORY = 10;

    //to prevent many instances of this dialog
    private static boolean mIsOpened = false;

    //to store history of opened submenus
    private MenuHistory[] mMenuHistory = null;

    //current menu level, 0 = root
    private int mLevel = 0;

    //titlebar visibility
    private int mShowTitleBar = HIDE_ALWAYS;

    //custom title visibility
    private int mShowCustomTitle = HIDE_ALWAYS;

    //context menu item position
    private int mContextItemPos = -1;

    //orientation
    private int mOrientation = 0;

    //normal text size in pixels for wide view
    private int mNormalTextSizeInPixels = 0;

    //source menu
    private CustomMenu mMenu = null;

    //number of columns in each row
    private int mColumns = 2;

    //2D array (for item gridview) 
    private CustomMenu.Item[][] mArray = null;
    
    //adapter for item gridview
    private CustomMenuAdapter mAdapter = null;

    //list of rows
    private ArrayList<MenuRow> mList = new ArrayList<MenuRow>();

    //item click listener
    private OnMenuItemClickListener mClickListener = null;

    //detach listener
    private OnDetachedFromWindow mDetachListener = null;


    /**
     * Receives a pick or a multi-select confirmation. contextItemPos is the value given to the
     * constructor, passed back unchanged.
     */
    public interface OnMenuItemClickListener
    {
        public void menuItemPressed(int id, int contextItemPos); //id of the item or -1 (multiselect confirmed)
    }

    public interface OnDetachedFromWindow
    {
        /**
         * Called from onDetachedFromWindow after the shared open flag is cleared, so the callback
         * may open a new dialog.
         */
        public void detachedFromWindow();
    }



    public CustomMenuDlg(Context ctx,
            						CustomMenu inmenu,
            						int contextItemPos,
            						OnMenuItemClickListener clickListener,
            						OnDetachedFromWindow detachListener,
            						boolean hideUI)
    {
    	// initMenu runs after super(ctx) because requestWindowFeature and setContentView need the
    	// dialog's window, and the feature request must come before the content is set.
    	super(ctx);
        initMenu(ctx, inmenu, contextItemPos, clickListener, detachListener,hideUI);

        // The base text size in pixels that checkWideText restores and adjustTextSize scales down.
        // The float from getDimension is truncated by the cast.
        mNormalTextSizeInPixels = (int)getContext().getResources().getDimension(R.dimen.normalTextSize);
    }

    //-------------------------------------------------------------------------------------

    private void initMenu(Context ctx,
    											CustomMenu inmenu,
    											int contextItemPos,
    											OnMenuItemClickListener clickListener,
    											OnDetachedFromWindow detachListener,
    											boolean hideUI)
    {
        // Static, so it is shared by every instance; isAlreadyOpened reports it and
        // onDetachedFromWindow or resetOpened clears it.
        mIsOpened = true;
        // mHideUI is static, so the value from the most recently constructed dialog decides how
        // show behaves for every instance.
        mHideUI = hideUI;

        mMenu = inmenu;
        mContextItemPos = contextItemPos;
        mClickListener = clickListener;
        mDetachListener = detachListener;

        // Every slot gets an entry, so fillTitle never reads a null slot, even for levels that
        // were never entered.
        mMenuHistory = new MenuHistory[MAX_HISTORY];
        for (int i=0;i<MAX_HISTORY;i++)
           mMenuHistory[i] = new MenuHistory();

        mLevel = 0;
        // ROOT_ID is the same id onCreate passes to fillListBox for the root list, so Back to level 0
        // rebuilds the root.
        mMenuHistory[0].mID = CustomMenu.Item.ROOT_ID;
        // The title shown in the title bar while mLevel is 0.
        mMenuHistory[0].mTitle = mMenu.getRootTitle();

        //title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The custom title container starts hidden; setCustomTitle fills it, and
        // showHideCustomTitle makes it visible on the next fillListBox.
        setContentView(R.layout.custom_menu_dlg);
        ((LinearLayout)findViewById(R.id.CustomTitleLayout)).setVisibility(View.GONE);
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A transparent window background, so only the drawables of the layout itself are drawn.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            
        ((Button)findViewById(R.id.cancelHeaderButton)).setOnClickListener(this);
        ((Button)findViewById(R.id.backHeaderButton)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titleBarAAA)).setOnClickListener(this);

        //columns per row
        mOrientation = getContext().getResources().getConfiguration().orientation;
        // mOrientation is kept because fillListBox also checks it before repacking landscape
        // menus.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
           mColumns = mMenu.getPortraitColumns();
        else
           mColumns = mMenu.getLandscapeColumns();

        //create list
        ListView lv = (ListView)findViewById(R.id.customMenuList);
        // Row spacing comes from the row layouts, not from list dividers.
        lv.setDividerHeight(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // A tap on a list row that does not land on a cell (cells have their own click
                // listeners) closes the dialog without reporting anything.
                dismissDlg();
            }
        });

        //fill list
        fillListBox(CustomMenu.Item.ROOT_ID);

        //set first visible line
        setFirstVisibleLine();

        //transparent-alpha (background)
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims whatever is behind the dialog to 40% while keeping the dialog itself fully opaque.
        lp.dimAmount = 0.4f;
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }

	//-------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
    	switch (v.getId())
	    {
	      case R.id.cancelHeaderButton:
          // CustomTitleLayout is registered with this listener only once setCustomTitle has been
          // called.
          case R.id.CustomTitleLayout:
          case R.id.titleBarAAA:
              dismissDlg();
              break;
	      case R.id.backHeaderButton:
	    	  // In a multi-select menu this button acts as OK instead of Back; see
	    	  // onBackButtonPressed.
	    	  onBackButtonPressed();
	    	  break;
	      default:
	          break;
	    }
	}

	//-------------------------------------------------------------------------------------

    @Override
    public void show()
    {
        if (mHideUI)
        {
            // When mHideUI is set, the window is attached while it cannot take focus. It is then
            // made focusable again so it still takes touch and key input.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            super.show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        else
        {
            super.show();
        }
    }

	//-------------------------------------------------------------------------------------

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Clearing the flag here lets the next dialog be created once this one has left the
        // window.
        mIsOpened = false;
        if (mDetachListener != null)
           mDetachListener.detachedFromWindow();
    }

	//-------------------------------------------------------------------------------------

    public static boolean isAlreadyOpened()
    {
        return mIsOpened;
    }

	//-------------------------------------------------------------------------------------

    public static void resetOpened()
    {
        // Clears the shared flag without touching any dialog instance.
        mIsOpened = false;
    }

	//-------------------------------------------------------------------------------------

    private void onBackButtonPressed()
    {
        // In a multi-select menu, Back never moves up a level. It reports id -1 and closes the
        // dialog.
        if (mMenu.getMultiSelect())
           multiSelectDismissOK();
        else //not multiselect
        {
            if (mLevel <= 0) return; //back to the root not deeper
            mLevel--; //existing parent menu
            // The slot at the new mLevel holds the parent's id. For example, root to A (level 1)
            // to B (level 2): Back sets mLevel to 1 and rebuilds A from mMenuHistory[1].
            fillListBox(mMenuHistory[mLevel].mID);
        }
    }

	//-------------------------------------------------------------------------------------

    private void multiSelectDismissOK()
    {
        if (mClickListener != null)
           mClickListener.menuItemPressed(-1, mContextItemPos);
        dismissDlg();
    }

	//-------------------------------------------------------------------------------------

    private void onMenuItemPressed(int id)
    {
        // An id counts as a submenu when the menu reports more than zero children for it.
        if (isSubmenu(id))
        {
            // With MAX_HISTORY 10, the guard stops at mLevel 8. Levels 0 to 8 can be reached, and
            // slot 9 is never written, so the fillTitle bounds check always passes.
            if (mLevel >= MAX_HISTORY-2) return; //too deep

            mLevel++;
            // The slot must be filled before fillListBox, because fillListBox reaches fillTitle,
            // which reads mMenuHistory[mLevel].mTitle.
            mMenuHistory[mLevel].mTitle = mMenu.findItem(id).mTitle;
            mMenuHistory[mLevel].mID = mMenu.findItem(id).mID;
            fillListBox(id);
        }
        else 
        {
            // A leaf in a multi-select menu only toggles. The dialog stays open until Back/OK
            // sends -1.
            if (mMenu.getMultiSelect())
               switchSelect(id);
            else
            {
                if (mClickListener != null)
                   mClickListener.menuItemPressed(id, mContextItemPos);
                dismissDlg();
            }
        }
    }

	//-------------------------------------------------------------------------------------

    private void switchSelect(int id)
    {
        // An id that findItem cannot resolve is ignored.
        CustomMenu.Item item = mMenu.findItem(id);
        if (item != null)
        {
            item.mSelected = !item.mSelected;
            // Redraws the rows so the toggled item's text colour changes between green and normal.
            notifyDataChanged();
        }
    }

	//-------------------------------------------------------------------------------------

    private void dismissDlg()
    {
        // Any exception from dismiss is swallowed, so every close path can call this without
        // checking the dialog's state.
        try { dismiss();}
        catch(Exception ex) {}
    }

	//-------------------------------------------------------------------------------------

    public void setTitleBarVisibility(int visibility)
    {
        // Only stored. showHideTitleBar applies it on the next fillListBox, and onCreate runs the
        // first one, so set it before show to affect the root list.
        mShowTitleBar = visibility;
    }

	//-------------------------------------------------------------------------------------

    public void setCustomTitle(View customTitle, int visibility)
    {
        // Each call adds another view to the container, and clicks on the container close the
        // dialog through onClick.
        mShowCustomTitle = visibility;
        ((LinearLayout)findViewById(R.id.CustomTitleLayout)).addView(customTitle);
        ((LinearLayout)findViewById(R.id.CustomTitleLayout)).setOnClickListener(this);
    }

	//-------------------------------------------------------------------------------------

    private boolean isSubmenu(int id)
    {
        // Relies on getItemNum returning the number of children for an id.
        return (mMenu.getItemNum(id) > 0);
    }

    //-------------------------------------------------------------------------------------

    private void notifyDataChanged()
    {
        // The first call creates the adapter over mList and attaches it to the list; later calls
        // only notify it. The adapter reads mList and mArray directly, so both must be updated
        // before this runs.
        if (mAdapter == null)
        {
            mAdapter = new CustomMenuAdapter(getContext());
            ((ListView)findViewById(R.id.customMenuList)).setAdapter(mAdapter);
        }
        else
           mAdapter.notifyDataSetChanged();

        //set list width
        if (mArray.length > 0)
        {
            // The list width is set to the natural width of row 0. The row is built through the
            // adapter into a throwaway parent and measured without constraints.
            FrameLayout fl = new FrameLayout(getContext());
            // A null convertView makes getView inflate a fresh row, which is never attached to the
            // list.
            View row = mAdapter.getView(0, null, fl);
	        row.measure(View.MeasureSpec.UNSPECIFIED , View.MeasureSpec.UNSPECIFIED);
	        final int rowWidth = row.getMeasuredWidth();
	        ((ListView)findViewById(R.id.customMenuList)).getLayoutParams().width = rowWidth;
        }
        
    }

	//-------------------------------------------------------------------------------------

    private void fillListBox(int submenu_id)
    {
        // Total child count. It decides the landscape column choice and how many cells each row
        // gets.
        int itemNum = mMenu.getItemNum(submenu_id);
        int columns = mColumns;

        // Items arrive as rows of `columns` cells; a null array returns early, before mList is
        // cleared.
        mArray = mMenu.getItemArray(submenu_id, columns);
        if (mArray == null) return; //empty menu
        mList.clear();

        //intelligent landscape (1,2,3,4 rows-of-columns)
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Landscape packing for up to 8 items, for example 5 items give 3 columns, so rows of
            // 3 and 2; 7 items give 4 columns, so rows of 4 and 3.
            if ((mMenu.getInteligentLandscapeNum() == true) && (itemNum <= 8))
            {
                switch (itemNum)
                {
                    case 1: columns = 1; break;
                    case 2:
                    case 3:
                    case 4: columns = 2; break;
                    case 5:
                    case 6: columns = 3; break;
                    case 7:
                    case 8: columns = 4; break;
                }
                // The rearranged array replaces mArray. Its length sets the number of list rows
                // built below.
                mArray = mMenu.turnArray90(mArray, columns);
            }
        }

        // Each row takes `columns` cells until fewer remain. For example, 5 items with 2 columns
        // give rows of 2, 2 and 1, as itemNum goes 5, 3, 1.
        for (int i=0;i<mArray.length;i++)
        {
            MenuRow r = new MenuRow();
            if (itemNum >= columns)
               r.mColumns = columns; //full row
            else
               r.mColumns = itemNum; //last row
            itemNum -= columns;
            mList.add(r);
        }

        // Runs after mList is rebuilt. Title visibility uses the mLevel the caller has already
        // set.
        notifyDataChanged();
        showHideTitleBar();
        showHideCustomTitle();
    }

	//-------------------------------------------------------------------------------------

    private void showHideTitleBar()
    {
        // Re-run on every fillListBox so the AT_ROOT modes follow navigation.
        switch (mShowTitleBar)
        {
        case HIDE_ALWAYS:
            hideTitleBar();
            break;
        case SHOW_ALWAYS:
            showTitleBar();
            break;
        case HIDE_AT_ROOT:
            if (mLevel == 0) hideTitleBar();
            else showTitleBar();
            break;
        case SHOW_AT_ROOT:
            if (mLevel == 0) showTitleBar();
            else hideTitleBar();
            break;
        }
    }

	//-------------------------------------------------------------------------------------

    private void showTitleBar()
    {
        ((RelativeLayout)findViewById(R.id.titleBarAAA)).setVisibility(View.VISIBLE);
        // fillTitle also sets the back button and icons, and it runs only when the bar is shown.
        fillTitle();
    }

	//-------------------------------------------------------------------------------------

    private void showHideCustomTitle()
    {
        // Same rules as showHideTitleBar, applied to the container filled by setCustomTitle.
        switch (mShowCustomTitle)
        {
        case HIDE_ALWAYS:
            hideCustomTitle();
            break;
        case SHOW_ALWAYS:
            showCustomTitle();
            break;
        case HIDE_AT_ROOT:
            if (mLevel == 0) hideCustomTitle();
            else showCustomTitle();
            break;
        case SHOW_AT_ROOT:
            if (mLevel == 0) showCustomTitle();
            else hideCustomTitle();
            break;
        }
    }

	//-------------------------------------------------------------------------------------

    private void hideCustomTitle()
    {
        ((LinearLayout)findViewById(R.id.CustomTitleLayout)).setVisibility(View.GONE);
    }

	//-------------------------------------------------------------------------------------

    private void showCustomTitle()
    {
        ((LinearLayout)findViewById(R.id.CustomTitleLayout)).setVisibility(View.VISIBLE);
    }

	//-------------------------------------------------------------------------------------

    private void hideTitleBar()
    {
        ((RelativeLayout)findViewById(R.id.titleBarAAA)).setVisibility(View.GONE);
    }

	//-------------------------------------------------------------------------------------

    private void fillTitle()
    {
        //ok icon or backheaderbtn/back icon
        if (mMenu.getMultiSelect())
           ((ImageView)findViewById(R.id.backHeaderIcon)).setVisibility(View.GONE);
        else
        {
           ((ImageView)findViewById(R.id.okIcon)).setVisibility(View.GONE);
           // At the root, Back is INVISIBLE rather than GONE, so it keeps its space and the title
           // stays in place. In multi-select the button stays visible with the OK icon, since it
           // confirms the selection.
           if (mLevel == 0)
           {
              ((Button)findViewById(R.id.backHeaderButton)).setVisibility(View.INVISIBLE);
              ((ImageView)findViewById(R.id.backHeaderIcon)).setVisibility(View.GONE);
           }
           else
           {
              ((Button)findViewById(R.id.backHeaderButton)).setVisibility(View.VISIBLE);
              ((ImageView)findViewById(R.id.backHeaderIcon)).setVisibility(View.VISIBLE);
           }
        }

        //title
        if ((mLevel < MAX_HISTORY) && (mLevel >= 0))
           ((TextView)findViewById(R.id.titleTextView)).setText(mMenuHistory[mLevel].mTitle);
        else
           ((TextView)findViewById(R.id.titleTextView)).setText("");
    }

	//-------------------------------------------------------------------------------------

    private void setFirstVisibleLine()
    {
    	// Scrolls to the first row holding a selected item; ICON_TOP menus stay at the
    	// top.
    	if (mList.size() == 0) return;

        // ICON_TOP menus always open at the top of the list.
        if (mMenu.getType() != CustomMenu.ICON_TOP)
        {
        	// An exception while scanning (for example from a null cell) ends the search and
        	// leaves the list where it is.
        	try
        	{
	        	//list view
	        	for (int i=0;i<mArray.length;i++)
	        	{
	        		for (int j=0;j<mArray[i].length;j++)
	        		{
                        // List position i is mArray row i, so the first row that holds a selected
                        // item is scrolled into view.
                        if (mArray[i][j].mSelected)
                        {
                            ((ListView) findViewById(R.id.customMenuList)).setSelection(i);
                            return;
                        }
	        		}
	        	}
        	}
        	catch(Exception e)
        	{
        	}
	    }
    }

    //-------------------------------------------------------------------------------------

    class CustomMenuAdapter extends ArrayAdapter<MenuRow>
    {
        CustomMenuAdapter(Context context)
        {
            // ArrayAdapter keeps mList itself, so clearing and refilling mList in fillListBox
            // changes what the adapter shows, and its count is mList.size().
            super(context, R.layout.custom_menu_row, mList);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Any other menu type yields a null row.
            switch (mMenu.getType())
            {
                case CustomMenu.ICON_TOP:
                    return getIconTopView(position, convertView, parent);

                case CustomMenu.WIDE_ICON_LEFT:
                    // Both wide types use the same layout. Only the icon visibility passed to
                    // fillWideItem differs.
                    return getWideView(position, convertView, parent, View.VISIBLE);

                case CustomMenu.WIDE_TEXT_ONLY:
                    return getWideView(position, convertView, parent, View.GONE);
            }
            return null;
        }

        private View getIconTopView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            // Recycled rows are reused as they are; the selector background is set only when a row
            // is inflated.
            if (row == null)
            {
                row = getLayoutInflater().inflate(R.layout.custom_menu_row, parent, false);
                row.setBackgroundResource(R.drawable.custom_menu_row_color_selector);
            }

            int columns = mList.get(position).mColumns;
            // Unused cells are set to GONE as well as used ones shown, because a recycled row may
            // have had more cells before.
            switch (columns) 
            {
                case 4:
                    ((RelativeLayout)row.findViewById(R.id.relLayout0)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout1)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout2)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout3)).setVisibility(View.VISIBLE);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout3), mArray[position][3].mID);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout2), mArray[position][2].mID);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout1), mArray[position][1].mID);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout0), mArray[position][0].mID);
                    break;
                case 3: 
                    ((RelativeLayout)row.findViewById(R.id.relLayout0)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout1)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout2)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout3)).setVisibility(View.GONE);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout2), mArray[position][2].mID);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout1), mArray[position][1].mID);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout0), mArray[position][0].mID);
                    break;
                case 2: 
                    ((RelativeLayout)row.findViewById(R.id.relLayout0)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout1)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout2)).setVisibility(View.GONE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout3)).setVisibility(View.GONE);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout1), mArray[position][1].mID);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout0), mArray[position][0].mID);
                    break;
                case 1: 
                    ((RelativeLayout)row.findViewById(R.id.relLayout0)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout1)).setVisibility(View.GONE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout2)).setVisibility(View.GONE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout3)).setVisibility(View.GONE);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout0), mArray[position][0].mID);
                    break;
            }

            // The cases fall through on purpose: a 4-cell row fills cells 3, 2, 1 and 0, and only
            // case 1 breaks.
            switch (columns) 
            {
                case 4: 
                    if (mArray[position][3] != null)
                       fillItem(mArray[position][3], row, R.id.linLayout3, R.id.name3, R.id.icon3, R.id.submenuIcon3);
                case 3: 
                    if (mArray[position][2] != null)
                       fillItem(mArray[position][2], row, R.id.linLayout2, R.id.name2, R.id.icon2, R.id.submenuIcon2);
                case 2: 
                    if (mArray[position][1] != null)
                       fillItem(mArray[position][1], row, R.id.linLayout1, R.id.name1, R.id.icon1, R.id.submenuIcon1);
                case 1:
                    if (mArray[position][0] != null)
                        fillItem(mArray[position][0], row, R.id.linLayout0, R.id.name0, R.id.icon0, R.id.submenuIcon0);
                    break;
            }

            return row;
        }

        /**
         * Wide rows hold at most two cells, so any other column count leaves the recycled row's
         * cells as they were.
         */
        private View getWideView(int position, View convertView, ViewGroup parent, int iconVisibility)
        {
            View row = convertView;
            if (row == null)
            {
                row = getLayoutInflater().inflate(R.layout.custom_menu_wide_row, parent, false);
                row.setBackgroundResource(R.drawable.custom_menu_row_color_selector);
            }

            int columns = mList.get(position).mColumns;
            // As in getIconTopView, the second cell is hidden for one-cell rows because the row
            // may be recycled.
            switch (columns)
            {
                case 2:
                    ((RelativeLayout)row.findViewById(R.id.relLayout0)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout1)).setVisibility(View.VISIBLE);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout0), mArray[position][0].mID);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout1), mArray[position][1].mID);
                    break;
                case 1:
                    ((RelativeLayout)row.findViewById(R.id.relLayout0)).setVisibility(View.VISIBLE);
                    ((RelativeLayout)row.findViewById(R.id.relLayout1)).setVisibility(View.GONE);
                    setOnClickListener((LinearLayout)row.findViewById(R.id.linLayout0), mArray[position][0].mID);
                    break;
            }

            // Case 2 falls through into case 1, so both cells are filled.
            switch (columns)
            {
                case 2:
                    if (mArray[position][1] != null)
                        fillWideItem(mArray[position][1], row, R.id.linLayout1, R.id.name1, R.id.icon1, R.id.submenuIcon1, iconVisibility);
                case 1:
                    if (mArray[position][0] != null)
                        fillWideItem(mArray[position][0], row, R.id.linLayout0, R.id.name0, R.id.icon0, R.id.submenuIcon0, iconVisibility);
                    break;
            }

            return row;
        }

        private void adjustTextSize(final TextView tv)
        {
            // Up to 2 lines keep the size checkWideText just restored. 3 lines shrink it to 80%,
            // and 4 or more to 70%; with a 40 px base that is 32 px or 28 px.
            switch (tv.getLineCount())
            {
                case 0:
                case 1:
                case 2: break;
                case 3:
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSizeInPixels*0.8F);
                    break;
                default:
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSizeInPixels*0.7F);
                    break;
            }
        }

        private void checkWideText(final TextView tv)
        {
            // The size is reset first because a recycled row may still carry a reduced size from
            // an earlier item.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSizeInPixels);
            // A line count of 0 means the TextView has not been laid out yet. Empty text needs no
            // change.
            if (tv.getLineCount() != 0)
                adjustTextSize(tv);
            else if ((tv.getLineCount() == 0) && (tv.getText().length() != 0)) //not laid out yet, adjust after layout
            {
                tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                    {
                        // The listener removes itself first, so the re-layout caused by the size
                        // change does not call it again.
                        tv.removeOnLayoutChangeListener(this);
                        adjustTextSize(tv);
                    }
                });
            }
        }

        private void fillWideItem(CustomMenu.Item item, View row, int linLayoutID, int nameID, int iconID, int submenuIconID, int iconVisibility)
        {
            TextView name = (TextView)row.findViewById(nameID);
            ImageView icon = (ImageView)row.findViewById(iconID);
            LinearLayout linLayout = (LinearLayout)row.findViewById(linLayoutID);
            ImageView submenuImage = (ImageView)row.findViewById(submenuIconID);

            //name
            if (mMenu.getItemsGravity() != -1)
                name.setGravity(mMenu.getItemsGravity());
            name.setText(item.mTitle);

            // Must follow setText so the line count refers to the new title.
            checkWideText(name);

            name.setEnabled(item.mEnabled);

            //color
            if (item.mSelected)
                name.setTextColor(Color.GREEN);
            else
                name.setTextColor(getContext().getResources().getColor(R.color.custom_menu_item_text_color));

            // The container's enabled state follows the item, as do the name and icon.
            linLayout.setEnabled(item.mEnabled);

            //icon
            icon.setEnabled(item.mEnabled);
            // Text-only rows hide the icon with GONE. Icon rows use INVISIBLE for items without an
            // icon, so their text lines up with items that have one.
            if (iconVisibility == View.VISIBLE)
            {
                // Only a positive resource id counts as an icon.
                if (item.mIconResID > 0)
                {
                    icon.setImageResource(item.mIconResID);
                    icon.setVisibility(View.VISIBLE);
                }
                else
                    icon.setVisibility(View.INVISIBLE);
            }
            else
                icon.setVisibility(View.GONE);

            //submenu icon
            if (item.mHasSubmenu)
                submenuImage.setVisibility(View.VISIBLE);
            else
                submenuImage.setVisibility(View.INVISIBLE);
        }

        private void fillItem(CustomMenu.Item item, View row, int linLayoutID, int nameID, int iconID, int submenuIconID)
        {
            TextView name = (TextView)row.findViewById(nameID);
            ImageView icon = (ImageView)row.findViewById(iconID);
            LinearLayout linLayout = (LinearLayout)row.findViewById(linLayoutID);
            ImageView submenuImage = (ImageView)row.findViewById(submenuIconID);

            //name
            if (mMenu.getItemsGravity() != -1)
               name.setGravity(mMenu.getItemsGravity());
            name.setText(item.mTitle);
            // Compact cells use white text for unselected items, where wide rows use the colour
            // resource.
            name.setEnabled(item.mEnabled);
            if (item.mSelected)
                name.setTextColor(Color.GREEN);
            else
                name.setTextColor(Color.WHITE);


            linLayout.setEnabled(item.mEnabled);

            //icon
            icon.setEnabled(item.mEnabled);
            // A missing icon is GONE here, so the cell collapses to its text.
            if (item.mIconResID > 0)
            {
                icon.setImageResource(item.mIconResID);
                icon.setVisibility(View.VISIBLE);
            }
            else
                icon.setVisibility(View.GONE);

            //submenu icon
            if (item.mHasSubmenu)
                submenuImage.setVisibility(View.VISIBLE);
            else
                submenuImage.setVisibility(View.INVISIBLE);
        }

        private void setOnClickListener(LinearLayout ll, final int id)
        {
            // Each bind replaces the cell's previous listener, so a recycled cell reports the id
            // of the item it now shows.
            ll.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                  onMenuItemPressed(id);
                }
            });
        }
    }

    //-------------------------------------------------------------------------------------

    private class MenuHistory
    {
        /**
         * ROOT_ID matches the root id given to fillListBox.
         */
        int mID = CustomMenu.Item.ROOT_ID;
        /**
         * Stays empty for levels that have not been entered.
         */
        String mTitle = "";
    }

    //-------------------------------------------------------------------------------------

    class MenuRow
    {
        /**
         * Set by fillListBox to the number of cells the row shows, from 1 to the column count.
         */
        int mColumns = 0;
    }

    //-------------------------------------------------------------------------------------

}
