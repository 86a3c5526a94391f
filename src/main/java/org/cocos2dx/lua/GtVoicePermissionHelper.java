/*
 * Requests the phone-state, storage and microphone permissions at runtime on Android 6.0 and
 * later, and offers the app's system settings screen if any is refused. checkPermissionAllGranted
 * must run first, because it stores the activity used by the result handler and the dialog. The
 * activity must forward onRequestPermissionsResult here for the refusal to be noticed.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class GtVoicePermissionHelper {
	/**
	 * The request code onRequestPermissionsResult checks, so results of other requests are
	 * ignored.
	 */
	private static final int MY_PERMISSION_REQUEST_CODE = 18000;
	private static Activity theActivity;

	private static final String[] thePermissions = new String[]{
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};

	public static void checkPermissionAllGranted(Activity activity) {
		theActivity = activity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 版本不低于23才申请权限。
			boolean hasAllGranted = true;

			for (String permission : thePermissions) {
				int perm = theActivity.checkSelfPermission(permission);
				if (perm != PackageManager.PERMISSION_GRANTED) {
					// 如果没有授予该权限，就去提示用户请求
					hasAllGranted = false;
					break;
				}
			}

			// If even one permission is missing, all four are requested again, including those
			// already granted.
			if (hasAllGranted)
				return;

			theActivity.requestPermissions(thePermissions, MY_PERMISSION_REQUEST_CODE);
		}
	}



	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == MY_PERMISSION_REQUEST_CODE)
		{
			boolean hasAllGranted = true;
			// An empty grantResults array, as when the request is interrupted, counts as all
			// granted and shows no dialog.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					hasAllGranted = false;
					break;
				}
			}

			if (hasAllGranted) {
				return;
			}
			openAppDetails();
		}
	}

	/**
	 *	 打开 APP 的详情设置
	 */
	private static void openAppDetails() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
		builder.setMessage("实时语言需要 “存储空间”，“电话” 和 “麦克风”权限，请到 “应用信息 -> 权限” 中授予！");
		builder.setPositiveButton("去手动授权", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + theActivity.getPackageName()));
				// The settings screen opens in a new task and is kept out of history and the
				// recents list.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				theActivity.startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

}
