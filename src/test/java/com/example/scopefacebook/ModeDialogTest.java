/*
 * Tests the mode dialog opened from the menu: OK stores the bar's value as
 * ModeSelectorFragment.mode and starts loading for that mode, Cancel leaves the earlier mode in
 * place, and each bar position colours the three source labels.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;

import host.Host;

import org.junit.Test;

/** The mode dialog. */
public class ModeDialogTest extends AppTest {
	@Test
	public void okStoresTheModeAndLoadsItsFeed() {
		Host.Started app = start();
		chooseMode(app, 1);

		// The stored mode is the bar's progress, 1 here.
		assertEquals(1, ModeSelectorFragment.mode);
		// mode 1 loads the feed's ids from Facebook (the video left out) before asking the peers
		assertTrue(Host.idleUntil(() -> app.service.idList.size() == 7));
	}

	@Test
	public void cancelKeepsTheOldMode() {
		Host.Started app = start();
		chooseMode(app, 2);
		// Cancel, with the bar moved to 0, must leave the mode at the 2 chosen just before.
		openModeDialog(app, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();

		assertEquals(2, ModeSelectorFragment.mode);
	}

	@Test
	public void theBarColoursTheLabelsOfEachMode() {
		Host.Started app = start();
		int none = 0, yellow = color(app, R.color.yellow), green = color(app, R.color.green), blue = color(app, R.color.blue);
		// There is one row per bar position from 0 to 3 and one column per label in the order of
		// ids; 0 is a transparent label.
		int[][] labels = { { yellow, none, none }, { yellow, green, none }, { none, green, blue }, { none, none, blue } };
		for (int mode = 0; mode < 4; mode++) {
			AlertDialog dialog = openModeDialog(app, mode);
			int[] ids = { R.id.publicPosts, R.id.overlappingPosts, R.id.top50posts };
			for (int i = 0; i < 3; i++) {
				assertEquals("mode " + mode + " label " + i, labels[mode][i],
						((ColorDrawable) dialog.findViewById(ids[i]).getBackground()).getColor());
			}
			// The dialog is dismissed so that the next pass reads its labels from a newly opened
			// dialog.
			dialog.dismiss();
		}
	}

	private static int color(Host.Started app, int id) {
		return app.newsFeed.get().getResources().getColor(id);
	}
}
