/*
 * Robolectric tests for CustomMenu and CustomMenuDlg. show builds the dialog at position 7 with
 * callbacks that record into pressed. tap and back click views and then idle the main looper so
 * the dialog redraws. shown renders the title and visible cells as text, so each level can be
 * asserted in one string. The tests cover submenu navigation and back, title bar modes, landscape
 * regrouping, column caps per type, and the item grid that CustomMenu builds.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cz.raltaria.profesak.dlgs.CustomMenu;
import cz.raltaria.profesak.dlgs.CustomMenuDlg;

@RunWith(RobolectricTestRunner.class)
public class CustomMenuTest {

	private static final int[] NAMES = {R.id.name0, R.id.name1, R.id.name2, R.id.name3};
	private static final int[] ICONS = {R.id.icon0, R.id.icon1, R.id.icon2, R.id.icon3};
	private static final int[] ARROWS = {R.id.submenuIcon0, R.id.submenuIcon1, R.id.submenuIcon2, R.id.submenuIcon3};

	/**
	 * JUnit creates a new instance for each test, so every test gets a fresh host activity and an
	 * empty pressed.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * The pick callback appends "id@position" and the close callback appends " closed", so the
	 * order of calls shows in one string.
	 */
	private final StringBuilder pressed = new StringBuilder();

	private CustomMenuDlg show(CustomMenu menu) {
		CustomMenuDlg dlg = new CustomMenuDlg(activity, menu, 7,
				(id, pos) -> pressed.append(id).append('@').append(pos), () -> pressed.append(" closed"), false);
		dlg.setTitleBarVisibility(CustomMenuDlg.SHOW_ALWAYS);
		dlg.show();
		// Idling the main looper runs the dialog's posted layout work, so list rows exist before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		return dlg;
	}

	/** The title and the shown cells row by row: "[A* B>]", * = icon shown, > = submenu arrow. */
	private static String shown(CustomMenuDlg dlg) {
		StringBuilder out = new StringBuilder(((TextView) dlg.findViewById(R.id.titleTextView)).getText());
		ListView list = dlg.findViewById(R.id.customMenuList);
		for (int r = 0; r < list.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) list.getChildAt(r);
			out.append(" [");
			for (int c = 0; c < row.getChildCount(); c++) {
				// Hidden cells pad short rows, so they are skipped. Cell c is read through
				// NAMES[c], ICONS[c] and ARROWS[c].
				if (row.getChildAt(c).getVisibility() != View.VISIBLE) continue;
				out.append(c == 0 ? "" : " ").append(((TextView) row.findViewById(NAMES[c])).getText());
				if (row.findViewById(ICONS[c]).getVisibility() == View.VISIBLE) out.append('*');
				if (row.findViewById(ARROWS[c]).getVisibility() == View.VISIBLE) out.append('>');
			}
			out.append(']');
		}
		return out.toString();
	}

	private static void tap(CustomMenuDlg dlg, int row, int cell) {
		ListView list = dlg.findViewById(R.id.customMenuList);
		// A cell index selects the clickable linLayoutN in the chosen row child.
		list.getChildAt(row).findViewById(new int[] {R.id.linLayout0, R.id.linLayout1, R.id.linLayout2, R.id.linLayout3}[cell]).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(CustomMenuDlg dlg) {
		dlg.findViewById(R.id.backHeaderButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The README example: two columns, a submenu level and back, a tap reports the id. */
	@Test
	public void readmeExampleReportsTheTappedItem() {
		CustomMenu menu = new CustomMenu(activity);
		menu.addMenuItem(1, -1, "Testy", "", R.drawable.group_logo_c);
		menu.addMenuItem(2, -1, "Výsledky", "", R.drawable.group_logo_d);
		menu.addMenuItem(3, -1, "Skupina", "", R.drawable.group_logo_cd);
		menu.addMenuItem(31, 3, "C", "", R.drawable.group_logo_c3);
		menu.addMenuItem(32, 3, "D", "", R.drawable.group_logo_d3);
		int position = 7;
		CustomMenuDlg dlg = new CustomMenuDlg(activity, menu, position,
				(id, pos) -> pressed.append(id).append('@').append(pos), null, false);
		dlg.setTitleBarVisibility(CustomMenuDlg.SHOW_ALWAYS);
		dlg.show();
		shadowOf(Looper.getMainLooper()).idle();

		// Skupina has children, so its cell shows an arrow. Tapping it opens a level instead of
		// reporting, which is why pressed stays empty until a leaf is tapped.
		assertEquals("Nabídka [Testy* Výsledky*] [Skupina*>]", shown(dlg));
		ImageView icon = ((ListView) dlg.findViewById(R.id.customMenuList)).getChildAt(0).findViewById(R.id.icon1);
		assertEquals(R.drawable.group_logo_d, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// At the root the back button is invisible; inside a submenu the back icon shows.
		assertEquals(View.INVISIBLE, dlg.findViewById(R.id.backHeaderButton).getVisibility());
		tap(dlg, 1, 0);
		assertEquals("Skupina [C* D*]", shown(dlg));
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.backHeaderIcon).getVisibility());
		back(dlg);
		assertEquals("Nabídka [Testy* Výsledky*] [Skupina*>]", shown(dlg));
		assertEquals("", pressed.toString());

		tap(dlg, 0, 1);
		assertEquals("2@7", pressed.toString());
		// Picking a leaf reports it, closes the dialog and clears isAlreadyOpened; the close
		// callback here is null.
		assertFalse(dlg.isShowing());
		assertFalse(CustomMenuDlg.isAlreadyOpened());
	}

	@Test
	public void wideMenuHasOneColumnAndBackWalksUpEachLevel() {
		CustomMenu menu = new CustomMenu(activity);
		menu.setType(CustomMenu.WIDE_ICON_LEFT);
		// Even with three columns requested, this wide type shows one cell per row.
		menu.setColumnNum(3, 3);
		menu.addMenuItem(1, -1, "A", "", R.drawable.group_logo_c);
		// Icon -1 means no icon, so B and B1 are shown without '*'.
		menu.addMenuItem(2, -1, "B", "", -1);
		menu.addMenuItem(21, 2, "B1", "", -1);
		menu.addMenuItem(22, 2, "B2", "", R.drawable.group_logo_d);
		menu.addMenuItem(221, 22, "B2a", "", -1);
		CustomMenuDlg dlg = show(menu);

		assertEquals("Nabídka [A*] [B>]", shown(dlg));
		tap(dlg, 1, 0);
		// The first tap opens B. In B, row 1 is B2, which has a child and opens the next level.
		tap(dlg, 1, 0);
		assertEquals("B2 [B2a]", shown(dlg));
		back(dlg);
		assertEquals("B [B1] [B2*>]", shown(dlg));
		back(dlg);
		// The second back is pressed at the root, and the dialog must still be showing.
		back(dlg);
		assertEquals("Nabídka [A*] [B>]", shown(dlg));
		assertTrue(dlg.isShowing());
		tap(dlg, 1, 0);
		tap(dlg, 0, 0);
		// Tapping leaf B1 (id 21) calls the pick callback, then the close callback.
		assertEquals("21@7 closed", pressed.toString());
	}

	@Test
	public void titleBarFollowsItsModeOnEachLevel() {
		CustomMenu menu = new CustomMenu(activity);
		menu.addMenuItem(1, -1, "A", "", -1);
		menu.addMenuItem(11, 1, "A1", "", -1);
		CustomMenuDlg dlg = new CustomMenuDlg(activity, menu, 0, (id, pos) -> pressed.append(id), null, false);
		dlg.show();
		shadowOf(Looper.getMainLooper()).idle();
		View bar = dlg.findViewById(R.id.titleBarAAA);
		assertEquals(View.GONE, bar.getVisibility());      // HIDE_ALWAYS unless a caller sets another mode

		// HIDE_AT_ROOT, set while the dialog is open, takes effect on the next level: visible in
		// A's submenu and hidden again on return.
		dlg.setTitleBarVisibility(CustomMenuDlg.HIDE_AT_ROOT);
		tap(dlg, 0, 0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		back(dlg);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void intelligentLandscapeRegroupsIntoColumns() {
		CustomMenu menu = new CustomMenu(activity);
		menu.setInteligentLandscape(true);
		for (int i = 0; i < 5; i++)
			menu.addMenuItem(i, -1, "I" + i, "", -1);
		CustomMenuDlg dlg = show(menu);

		// In landscape the five items fill columns first: I0, I1 go down column one, I2, I3 column
		// two, I4 column three. Row 1, cell 1 is therefore I3, reported as 3@7.
		assertEquals("Nabídka [I0 I2 I4] [I1 I3]", shown(dlg));
		tap(dlg, 1, 1);
		assertEquals("3@7 closed", pressed.toString());
	}

	@Test
	public void columnsAreCappedPerType() {
		CustomMenu menu = new CustomMenu(activity);
		menu.setColumnNum(5, 6);
		// Requests of 5 and 6 columns are capped to 2 and 4 for the default type, and to 1 and 2
		// for WIDE_TEXT_ONLY.
		assertArrayEquals(new int[] {2, 4}, new int[] {menu.getPortraitColumns(), menu.getLandscapeColumns()});
		menu.setType(CustomMenu.WIDE_TEXT_ONLY);
		assertArrayEquals(new int[] {1, 2}, new int[] {menu.getPortraitColumns(), menu.getLandscapeColumns()});
		menu.setColumnNum(1, 1);
		assertArrayEquals(new int[] {1, 1}, new int[] {menu.getPortraitColumns(), menu.getLandscapeColumns()});
		menu.setType(CustomMenu.ICON_TOP);
		menu.setInteligentLandscape(true);
		// ICON_TOP with intelligent landscape reports 2 and 2, even though 1 and 1 were set last.
		assertArrayEquals(new int[] {2, 2}, new int[] {menu.getPortraitColumns(), menu.getLandscapeColumns()});
	}

	@Test
	public void itemArrayFillsRowsAndMarksSubmenus() {
		CustomMenu menu = new CustomMenu(activity);
		// setItems numbers the items from 0, so E has id 4, and the item added with parent 4 makes
		// E a submenu.
		menu.setItems(new String[] {"A", "B", "C", "D", "E"});
		menu.addMenuItem(41, 4, "E1", "", -1);

		// Five items in two columns give three rows filled row by row: C opens row 1, E alone
		// opens row 2, and its second slot is null. Leaf 41 has no children, so its grid is null.
		CustomMenu.Item[][] grid = menu.getItemArray(-1, 2);
		assertEquals(3, grid.length);
		assertEquals("C", grid[1][0].mTitle);
		assertEquals("E", grid[2][0].mTitle);
		assertNull(grid[2][1]);
		assertTrue(grid[2][0].mHasSubmenu);
		assertFalse(grid[0][0].mHasSubmenu);
		assertNull(menu.getItemArray(41, 2));

		// Given the three-row count, turnArray90 moves [r][c] to [c][r]. Given 2, it returns the
		// same grid object.
		CustomMenu.Item[][] turned = menu.turnArray90(grid, 3);
		assertEquals(2, turned.length);
		assertSame(grid[2][0], turned[0][2]);
		assertSame(grid[1][1], turned[1][1]);
		assertSame(grid, menu.turnArray90(grid, 2));
	}
}
