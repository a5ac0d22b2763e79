/*
 * Runs a camera photo through the edit screen's image path: the photo is written, rotated and
 * saved in the crop screen, and the result returns as a new icon in the grid. It then checks that
 * a crop whose cache folder cannot be written to comes back cancelled. The EditDeviceActivityTest
 * helpers open the edit screen, pick the image source and draw the test photo.
 */
package com.evraria.eno.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.common.BitmapUtil;
import com.evraria.eno.common.FileUtils;
import com.evraria.eno.common.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode draws real pixels, so the saved bitmap can be read back and checked colour
 * by colour.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest extends EnoTestCase {

	@Test
	public void cameraPhotoRotatedCroppedAndReturnedAsNewIcon() throws IOException {
		addPlug();
		EditDeviceActivity edit = EditDeviceActivityTest.openEdit(Robolectric.buildActivity(HomePageActivity.class).setup().get());

		// The camera writes its photo to the file the request names and returns no data.
		IntentForResult camera = EditDeviceActivityTest.chooseImageSource(edit, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileUtils.saveBitmapToFile(EditDeviceActivityTest.photo(), output.getPath());
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// After the camera result, the edit screen starts the crop screen for a result; that
		// request's intent builds the crop activity.
		IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, request.intent).setup().get();
		crop.findViewById(R.id.btn_rotate).performClick();
		// Runs queued main-thread work so the rotation is applied before the save.
		idle(0);
		crop.findViewById(R.id.btn_save).performClick();
		waitUntil(crop::isFinishing, 3000);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

		// Red left half, blue right half, turned a quarter clockwise: red on top, blue below; square.
		Bitmap saved = BitmapUtil.getBitmapFromFile(new File(shadowOf(crop).getResultIntent().getStringExtra("data")));
		assertEquals(saved.getWidth(), saved.getHeight());
		// The 200 x 100 photo is red for x below 100. After a clockwise turn it is 100 wide and
		// 200 tall with red on top, so the samples at one fifth and four fifths of the height fall
		// in red and blue.
		assertEquals(Color.RED, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 5));
		assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 4 / 5));

		shadowOf(edit).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		idle(0);
		GridView grid = edit.findViewById(R.id.icon_grildview);
		// Fourteen cells are the 12 default icons, the new photo and the trailing "add" cell, so
		// the photo sits at position 12.
		assertEquals(14, grid.getAdapter().getCount());
		grid.setSelection(12);
		idle(0);
		// getChildAt counts only visible children, so the position is shifted by the first visible
		// one.
		assertEquals(View.VISIBLE, grid.getChildAt(12 - grid.getFirstVisiblePosition()).findViewById(R.id.icon_selected).getVisibility());

		// With no cache folder to write into, the crop comes back cancelled, not with a path to no file.
		CropActivity failed = Robolectric.buildActivity(CropActivity.class, request.intent).setup().get();
		File cache = new File(Settings.CACHE_PATH);
		for (File file : cache.listFiles()) {
			file.delete();
		}
		// File.delete removes only an empty directory, hence the loop above. A plain file then
		// takes the folder's name, so the crop cannot write into it.
		assertTrue(cache.delete() && cache.createNewFile());
		failed.findViewById(R.id.btn_save).performClick();
		waitUntil(failed::isFinishing, 3000);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
	}
}
