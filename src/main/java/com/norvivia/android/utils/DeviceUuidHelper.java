/*
 * Returns a lasting id for this install, kept both in a file phone_uuid.tmp under Gt/uuinfo and in
 * private SharedPreferences. getDeviceUuid tries the file on external storage first (or the app
 * files dir when storage is not mounted). It then tries a second location chosen by write
 * permission, then the preference, and generates a new id only if all of these are empty.
 * readTextFile does both file lookups.
 */
package com.norvivia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class DeviceUuidHelper {
	private static String TAG = DeviceUuidHelper.class.getSimpleName();
	public static String getDeviceUuid(Context act) {
		String phoneUUID ="";

		String path = "";
		// The first lookup ignores permissions and uses any mounted external storage. An id found
		// here is returned at once, without touching preferences or writing a file.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getPath();
		} else {
			path = act.getFilesDir().getAbsolutePath();
		}
		String uuidPath = path + File.separator + "Gt"+"/uuinfo";
		phoneUUID = readTextFile(uuidPath, "phone_uuid.tmp");
		if (!TextUtils.isEmpty(phoneUUID)) {
			return phoneUUID;
		}

		path = "";
		// The second lookup uses external storage only if WRITE_EXTERNAL_STORAGE is granted, so
		// the file written below lands where the app may write. With storage mounted but no
		// permission, this path differs from the first one.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			PackageManager pkgManager = act.getPackageManager();
			boolean sdCardWritePermission = pkgManager.checkPermission(
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					act.getPackageName()) == PackageManager.PERMISSION_GRANTED;
			if (sdCardWritePermission) {
				path = Environment.getExternalStorageDirectory().toString();
			} else {
				path = act.getFilesDir().getAbsolutePath();
			}
		} else {
			path = act.getFilesDir().getAbsolutePath();
		}
		 uuidPath = path + File.separator + "Gt"+"/uuinfo";
		phoneUUID = readTextFile(uuidPath, "phone_uuid.tmp");

		// readTextFile returns null for an empty file, hence the explicit null check beside the
		// length test.
		if (phoneUUID == null || phoneUUID.length() == 0) {
			SharedPreferences spuuid = act.getSharedPreferences("dev_sp", Context.MODE_PRIVATE);
			phoneUUID = spuuid.getString("dev_uuid", "");
			if (TextUtils.isEmpty(phoneUUID)
					|| phoneUUID.length() == 0) {
				// randomUUID gives 36 characters with four dashes, and removing them leaves 32 hex
				// characters. For example, 123e4567-e89b-12d3-a456-426614174000 becomes
				// 123e4567e89b12d3a456426614174000.
				phoneUUID = UUID.randomUUID().toString().replaceAll("-", "").trim();
				// commit writes synchronously, so the id persists in preferences even if the file
				// write below fails.
				spuuid.edit().putString("dev_uuid", phoneUUID).commit();
			}

			BufferedWriter buffw = null;
			try {
				// mkdirs creates the whole Gt/uuinfo chain, and FileWriter then overwrites any
				// earlier file. An IOException is swallowed, leaving the preference as the only
				// copy.
				File uuidFile = new File(uuidPath);
				if (!uuidFile.exists()) {
					uuidFile.mkdirs();
				}
				buffw = new BufferedWriter(new FileWriter(uuidPath + File.separator + "phone_uuid.tmp"));
				buffw.write(phoneUUID);
				buffw.flush();
			} catch (IOException e) {

			} finally {
				if (buffw != null) {
					try {
						buffw.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return phoneUUID;
	}

	/**
	 * Reads the first line of the given file; returns "" if the file does not exist.
	 */
	private static String readTextFile(String dirPath, String fileName) {
		BufferedReader bdr = null;
		String ret = "";
		try {
			File file = new File(dirPath + File.separator + fileName);
			if(!file.exists()){
				return ret;
			}
			bdr = new BufferedReader(new FileReader(file));
			// Only the first line is returned. An empty file yields null, and an IOException
			// leaves the result as the empty string.
			ret = bdr.readLine();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bdr != null) {
				try {
					bdr.close();
				} catch (IOException e) {
				}
			}
		}

		return ret;
	}
}
