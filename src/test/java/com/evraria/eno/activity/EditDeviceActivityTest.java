/*
 * Tests the icon and name editing screen that is reached from a device's screen. One test renames
 * a plug and picks a default icon, then checks both on the home list. The other adds two gallery
 * photos and covers an empty name and an unreachable plug. It reopens the screen to check the icon
 * order, then deletes an added icon. The static helpers open the screen, answer the camera or
 * gallery chooser, finish the crop screen and draw the test photo; CropActivityTest reuses them.
 */
package com.evraria.eno.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.SimulatedPlugs;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.common.BitmapUtil;
import com.evraria.eno.common.FileUtils;
import com.evraria.eno.common.Settings;
import com.evraria.eno.db.data.ManageDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics lets the saved icon files be compared pixel by pixel with sameAs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditDeviceActivityTest extends EnoTestCase {

	@Test
	public void renamedPlugWithPickedIconShowsInList() throws Exception {
		addPlug();
		ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
		EditDeviceActivity edit = openEdit(home.get());
		// The home page is stopped while the edit screen covers it; restarting it at the end makes
		// it show the saved name and icon.
		home.pause().stop();
		GridView grid = edit.findViewById(R.id.icon_grildview);
		((EditText) edit.findViewById(R.id.device_name)).setText("Reading lamp");
		// Position 3 is one of the 12 default icons.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		idle(0);
		assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.icon_selected).getVisibility());
		// Grid items are icon file paths, so the picked path can be reloaded and compared later.
		String picked = (String) grid.getAdapter().getItem(3);
		edit.findViewById(R.id.tv_save).performClick();
		waitUntil(edit::isFinishing, 3000);
		assertEquals("Reading lamp", storedDevices().get(0).getDeviceName());

		home.restart().resume();
		ListView list = home.get().findViewById(R.id.device_list);
		waitUntil(() -> "Reading lamp".equals(((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString()), 3000);
		ImageView icon = list.getChildAt(0).findViewById(R.id.device_icon);
		// The list's icon must have the same pixels as the picked file.
		assertTrue("list shows the picked icon", ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(BitmapUtil.getBitmapFromFile(new File(picked))));
	}

	@Test
	public void galleryIconsFollowDefaultsAndOnlyAddedOnesDelete() throws Exception {
		ManageDevice plug = addPlug();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		EditDeviceActivity edit = openEdit(home);
		GridView grid = edit.findViewById(R.id.icon_grildview);
		Bitmap green = photo();
		// A second photo in plain green keeps the two added icons from having the same pixels.
		green.eraseColor(Color.GREEN);
		addFromGallery(edit, photo());
		addFromGallery(edit, green);
		// Fifteen cells are the 12 defaults, the two photos and the "add" cell.
		assertEquals(15, grid.getAdapter().getCount());
		String first = (String) grid.getAdapter().getItem(12);
		String second = (String) grid.getAdapter().getItem(13);

		// An empty name is refused by the plug; a plug that does not answer gives the network error.
		EditText name = edit.findViewById(R.id.device_name);
		name.setText("");
		edit.findViewById(R.id.tv_save).performClick();
		// The empty name is refused with the value error message.
		waitUntil(() -> edit.getString(R.string.err_code_value).equals(ShadowToast.getTextOfLatestToast()), 3000);
		// Removing the plug from the network unit makes the next save go unanswered.
		EnoApplaction.mBlNetworkUnit.removeDevice(plug.getDeviceMac());
		name.setText("Porch");
		idle(550);
		edit.findViewById(R.id.tv_save).performClick();
		waitUntil(() -> edit.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertFalse(edit.isFinishing());
		// After the failure the stored name is still the first plug's "Desk lamp".
		assertEquals("Desk lamp", storedDevices().get(0).getDeviceName());
		EnoApplaction.mBlNetworkUnit.addDevice(SimulatedPlugs.joinedDevices().get(0));
		// The first photo is picked before the save that succeeds; the name is still "Porch".
		grid.performItemClick(null, 12, 12);
		idle(550);
		edit.findViewById(R.id.tv_save).performClick();
		waitUntil(edit::isFinishing, 3000);

		// Opened again: the 12 defaults, then the photos in the order they were added.
		EditDeviceActivity again = openEdit(home);
		GridView icons = again.findViewById(R.id.icon_grildview);
		for (int i = 0; i < 12; i++) {
			// The first 12 entries are the defaults copied from the assets, whose file names start
			// with "device_".
			assertTrue(new File((String) icons.getAdapter().getItem(i)).getName().startsWith("device_"));
		}
		assertEquals(first, icons.getAdapter().getItem(12));
		assertEquals(second, icons.getAdapter().getItem(13));

		// A default icon gives no delete dialog; the first photo goes with its file, the second stays ticked.
		Dialog before = ShadowDialog.getLatestDialog();
		icons.getOnItemLongClickListener().onItemLongClick(icons, null, 11, 11);
		// The same dialog object as before shows that long-pressing a default icon opened nothing.
		assertSame(before, ShadowDialog.getLatestDialog());
		// The second photo is ticked first. Deleting the first photo then moves it from 13 to 12,
		// where it must still be ticked.
		icons.performItemClick(null, 13, 13);
		icons.getOnItemLongClickListener().onItemLongClick(icons, null, 12, 12);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		assertEquals(14, icons.getAdapter().getCount());
		assertFalse(new File(first).exists());
		idle(0);
		assertEquals(View.VISIBLE, icons.getChildAt(12).findViewById(R.id.icon_selected).getVisibility());
		again.findViewById(R.id.tv_save).performClick();
		waitUntil(again::isFinishing, 3000);
		File onIcon = new File(Settings.DEVICE_ICON_PATH, plug.getDeviceMac() + "1.png");
		// The saved icon file for this plug holds the second photo's pixels.
		assertTrue(BitmapUtil.getBitmapFromFile(onIcon).sameAs(BitmapUtil.getBitmapFromFile(new File(second))));
	}

	/** Keeps the photo in the media store, picks it in the gallery and saves it through the crop screen. */
	private static void addFromGallery(EditDeviceActivity edit, Bitmap photo) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
		// The inserted media row gets a file path in its DATA column; the photo is written there
		// so the gallery result points at a real image.
		Uri picked = edit.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (Cursor c = edit.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			FileUtils.saveBitmapToFile(photo, c.getString(0));
		}
		IntentForResult gallery = chooseImageSource(edit, 1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The gallery answers with the content URI of the inserted row.
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		returnCrop(edit);
	}

	/**
	 * The default icons copied as LoadingActivity does, then the home list's first row tapped and
	 * the device info screen's title right button pressed.
	 */
	static EditDeviceActivity openEdit(HomePageActivity home) {
		// The default icons must be on disk before the edit screen lists them; they make the
		// grid's first 12 cells.
		FileUtils.copyAssetFolderToSd(home, "defaultIcon", Settings.DEVICE_ALL_ICON_PATH);
		ListView list = home.findViewById(R.id.device_list);
		waitUntil(() -> list.getChildCount() > 0, 3000);
		// Draining earlier started screens leaves startedBy with only the one the row tap starts.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens started before (the home page that configuration opened)
		}
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 3000);
		DeviceInfoActivity info = startedBy(home);
		// The title's right button on the device screen starts the edit screen.
		info.findViewById(R.id.title_right).performClick();
		return startedBy(info);
	}

	/** Taps the grid's trailing "add" cell and the list item; returns the camera or gallery request. */
	static IntentForResult chooseImageSource(EditDeviceActivity edit, int item) {
		GridView grid = edit.findViewById(R.id.icon_grildview);
		// The "add" cell is always last. With 13 cells it is position 12.
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, add, add);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		// Item 0 asks for the camera (ACTION_IMAGE_CAPTURE) and item 1 for the gallery
		// (ACTION_PICK).
		shadowOf(chooser).clickOnItem(item);
		IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
		assertNotNull(request);
		return request;
	}

	/** Saves the crop screen that the edit screen started and hands its result back. */
	static void returnCrop(EditDeviceActivity edit) {
		// After the image result, the edit screen's next request for a result is the crop screen.
		IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, request.intent).setup().get();
		crop.findViewById(R.id.btn_save).performClick();
		waitUntil(crop::isFinishing, 3000);
		// The crop's own result code and data are handed back, so a cancelled crop reaches the
		// edit screen as cancelled.
		shadowOf(edit).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** A 200 x 100 photo: left half red, right half blue. */
	static Bitmap photo() {
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.BLUE);
		// The clip limits the second fill to x 0 to 99, so only the left half turns red.
		canvas.clipRect(0, 0, 100, 100);
		canvas.drawColor(Color.RED);
		return photo;
	}
}
