package com.evraria.eno.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writing images and bytes to files, and copying an assets folder out.
 */
public class FileUtils {

	/** Saves the bitmap as PNG at the path (folders made). */
	public static void saveBitmapToFile(Bitmap bitmap, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes the bytes to the file (folders made); a write that fails throws. */
	public static void saveBytesToFile(byte[] bytes, File file) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	/** Copies each file of the assets folder to destPath; files already there are kept. */
	public static void copyAssetFolderToSd(Context context, String assetFolder, String destPath) {
		AssetManager assets = context.getAssets();
		new File(destPath).mkdirs();
		try {
			for (String name : assets.list(assetFolder)) {
				File dest = new File(destPath, name);
				if (dest.exists()) {
					continue;
				}
				InputStream in = assets.open(assetFolder + "/" + name);
				OutputStream out = new FileOutputStream(dest);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
