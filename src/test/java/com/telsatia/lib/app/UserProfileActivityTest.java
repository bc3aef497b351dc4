/*
 * Builds UserProfileActivity straight from a plain intent after a token, and in the first test a
 * saved player, are stored, then drives the photo chooser dialog and the save button. The first
 * test checks picking a photo, the empty-nickname error, and that saving stores the nickname and
 * photo URL in Preferences and sends both in the last /me/profile request. The second test shrinks
 * the grid to one row and scrolls it, so a cell's child index and its adapter position differ.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.GridViewImageItem;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import platformserver.PlatformServer;

/**
 * The profile screen as the main menu's Profile button opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

	@Test
	public void playerPicksPhotoAndSavesNickname() throws Exception {
		// The server is kept so the profile request it received can be read back.
		PlatformServer server = new ProgramLauncher(null).startServer();
		Application app = RuntimeEnvironment.getApplication();
		final Preferences prefs = ProgramLauncher.setToken("27|fb|mika-5c1e");
		Player me = new Player();
		me.setYoinkId(1001);
		me.setNickname("Mika");
		prefs.savePlayer(me);

		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(app, UserProfileActivity.class)).setup().get();
		// The nickname field starts filled with the saved player's nickname.
		EditText nickname = (EditText)profile.findViewById(R.id.et_nickname);
		assertEquals("Mika", nickname.getText().toString());

		profile.findViewById(R.id.iv_photo_edit).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		GridView grid = (GridView)chooser.findViewById(R.id.gv_selection);
		// Waits for all six cells and for the image of the cell about to be picked.
		assertTrue(ProgramLauncher.waitFor(() -> grid.getChildCount() == 6
				&& ((GridViewImageItem)grid.getChildAt(2)).getImageDrawable() != null));
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		chooser.findViewById(R.id.btn_okay).performClick();
		assertFalse(chooser.isShowing());
		// assertSame checks that the profile shows the very Drawable object of the picked cell.
		assertSame(((GridViewImageItem)grid.getChildAt(2)).getImageDrawable(),
				((ImageView)profile.findViewById(R.id.iv_user_photo)).getDrawable());

		nickname.setText("");
		profile.findViewById(R.id.btn_save).performClick();
		// Saving with an empty nickname shows the error icon.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_nickname_error).getVisibility());
		nickname.setText("Mika S");
		profile.findViewById(R.id.btn_save).performClick();
		// Saving runs in the background, so this waits until Preferences holds the new nickname.
		assertTrue(ProgramLauncher.waitFor(() -> "Mika S".equals(prefs.loadPlayer().getNickname())));
		// Picking position 2 gives a photo URL ending in 3.png.
		assertTrue(prefs.loadPlayer().getPhotoUrl1().endsWith("/images/profile/3.png"));
		// Keeps only /me/profile requests, takes the last through reduce and parses its body;
		// get() throws NoSuchElementException if none was sent.
		JSONObject sent = new JSONObject(server.getReceived().stream().filter(r -> r.optString("path").equals("/me/profile"))
				.reduce((first, last) -> last).get().getString("body"));
		assertEquals("Mika S", sent.getString("display_name"));
		assertEquals(prefs.loadPlayer().getPhotoUrl1(), sent.getString("photo_1"));
	}

	@Test
	public void photoCheckedAfterScrollingDownTheGridIsTheOneShown() throws Exception {
		new ProgramLauncher(null).startServer();
		ProgramLauncher.setToken("27|fb|mika-5c1e");
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)).setup().get();
		profile.findViewById(R.id.iv_photo_edit).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		GridView grid = (GridView)chooser.findViewById(R.id.gv_selection);
		assertTrue(ProgramLauncher.waitFor(() -> grid.getChildCount() == 6
				&& ((GridViewImageItem)grid.getChildAt(5)).getImageDrawable() != null));
		// a grid one row high, scrolled down to the second row
		grid.getLayoutParams().height = grid.getChildAt(0).getHeight();
		// The grid's height has already been cut to one cell's height so only one row fits;
		// requestLayout applies it.
		grid.requestLayout();
		grid.setSelection(5);
		ProgramLauncher.idle();
		// Scrolling to item 5 leaves the second row first on screen, beginning at position 4.
		assertEquals(4, grid.getFirstVisiblePosition());
		// Child 1 now holds position 5 (first visible position 4 plus 1), so the click passes
		// position 5 with that child's view.
		grid.performItemClick(grid.getChildAt(1), 5, 5);
		chooser.findViewById(R.id.btn_okay).performClick();
		// The profile must show child 1's drawable, the cell at position 5, not the one at child
		// index 5.
		assertSame(((GridViewImageItem)grid.getChildAt(1)).getImageDrawable(),
				((ImageView)profile.findViewById(R.id.iv_user_photo)).getDrawable());
	}
}
