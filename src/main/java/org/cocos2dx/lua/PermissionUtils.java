/*
 * Runs runtime permission requests for a game activity through one shared instance.
 * checkPermission picks a permission group and a request code from a flag and asks only for the
 * permissions not yet granted. It answers at once through the callback when nothing is missing or
 * the system predates Android M. Otherwise the activity must pass its onRequestPermissionsResult
 * on to this object, which matches the code, shows a settings dialog or a toast on any denial, and
 * then calls onFailed or onSuccess. Each check overwrites the activity, callback, group and code
 * fields, so only the latest request is answered.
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
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    
    private final String TAG = "PermissionUtils";

    private Activity mActivity;
    /**
     * Code of the latest request, starting at 0. Results carrying any other code are ignored.
     */
    private int mRequestCode;
    /**
     * 初始化请求权限 存储 读取
     */
    public static final int INIT = 1;
    /**
     * 登录时请求权限
     */
    public static final int LOGIN = 2;
    /**
     * 录音时请求权限
     */
    public static final int AUDIO = 3;
    private PermissionCallBack permissionCallBack;

    /**
     * Starts empty and keeps the last group. An unknown flag reuses it, so a first call with an
     * unknown flag requests nothing and fires onSuccess.
     */
    private String[] permissions_Group = {};

    private PermissionUtils() {
    }

    public static PermissionUtils getInstance() {
        return PermissionHolder.instance;
    }

    /**
     * The instance is created when getInstance first touches this holder class, and class
     * initialisation makes that happen only once.
     */
    private static class PermissionHolder {
        private static PermissionUtils instance = new PermissionUtils();
    }


    public void checkPermission(Activity mActivity, int requestFlg, PermissionCallBack permissionCallBack) {
        Log.d(TAG, "checkPermission");
        this.mActivity = mActivity;
        this.permissionCallBack = permissionCallBack;
        // 判断系统版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // These three codes are compared again in onRequestPermissionsResult to choose which
            // denial notice to show.
            if (requestFlg == INIT) {
                permissions_Group = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE
                };
                mRequestCode = 10010;
            } else if (requestFlg == LOGIN) {
                permissions_Group = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                };
                mRequestCode = 10086;

            } else if (requestFlg == AUDIO) {
                permissions_Group = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                };
                mRequestCode = 10011;
            }
            List<String> needRequest = new ArrayList<String>();
            for (String premisson : permissions_Group) {
                // 遍历每一个申请的权限，把没有通过的权限放在集合中
                if (this.mActivity.checkSelfPermission(premisson) != PackageManager.PERMISSION_GRANTED) {
                    needRequest.add(premisson);
                    Log.d(TAG, "needRequest add");
                }
            }

            // 申请权限
            if (needRequest.size() != 0 && !needRequest.isEmpty()) {
                Log.d(TAG, "checkPermission有权限未允许");
                // 由于不能直接创建String数组，所以需要用toArray
                this.mActivity.requestPermissions(needRequest.toArray(new String[needRequest.size()]), mRequestCode);
            } else {
                Log.d(TAG, "checkPermission权限都已允许");
                permissionCallBack.onSuccess();
            }
        } else {
            // 权限回调
            permissionCallBack.onSuccess();
        }
    }

    /**
     * 执行返回结果信息
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResultCode：" + requestCode);
        // A result whose code differs from the latest request's code is ignored, so no callback
        // fires for it.
        if (requestCode == mRequestCode) {
            List<String> reject = new ArrayList<String>();
            List<String> reject1 = new ArrayList<String>();

            // A result with empty arrays, such as an interrupted request, grants nothing and so
            // ends in onFailed.
            for (int i = 0; i < permissions.length; i++) {
                // grantResults runs parallel to permissions, so index i holds the grant state of
                // permissions[i].
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //没有点击不再询问的被拒绝权限
                    if (mActivity.shouldShowRequestPermissionRationale(permissions[i])) {
                        reject.add(permissions[i]);
                        Log.d(TAG, "拒绝Permissions");
                    } else {
                        //点击不再询问的被拒绝权限
                        reject1.add(permissions[i]);
                        Log.d(TAG, "勾选不再询问Permissions");
                    }
                }
            }
            // For example, two permissions with one denied put one entry in a rejection list, so
            // the code-specific notice is shown and onFailed is called. onSuccess needs both lists
            // empty and at least one result.
            if (reject.size() > 0 || reject1.size() > 0 || grantResults.length == 0) {
                //说明被拒绝
                if (requestCode == 10010) {
                    openAppDetails();
                }else if(requestCode == 10086){
                    Toast.makeText(mActivity,"游戏所需相关权限未允许，可能造成游戏无法正常运行",Toast.LENGTH_LONG).show();
                }else if(requestCode == 10011){
                    Toast.makeText(mActivity,"使用语音的权限未允许，将无法正常使用语音功能",Toast.LENGTH_LONG).show();
                }

                permissionCallBack.onFailed();
            } else if (reject.size() == 0 && reject1.size() == 0) {
                Log.d(TAG, "onRequestPermissionsResult权限都已允许");
                permissionCallBack.onSuccess();
            }
        }
    }

    /**
     * 打开 APP 的详情设置
     */
    private void openAppDetails() {
        // Cancel has no listener and only closes the dialog. The positive button opens this app's
        // system details screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("游戏授权提示");
        builder.setMessage("游戏需要“存储空间”，“电话” 和 “麦克风”权限，未允许可能造成游戏无法正常运行！");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("前往设置手动授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                // These flags start the settings screen in its own task, keep it out of the back
                // stack once the user leaves it, and hide it from the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mActivity.startActivity(intent);
            }
        });
        // 显示
        builder.create().show();
    }


    /**
     * onSuccess fires when every needed permission is granted, nothing had to be asked, or the
     * system is below Android M. onFailed fires after any denial or an empty result.
     */
    public interface PermissionCallBack {
        /**
         * 权限已允许
         */
        void onSuccess();

        /**
         * 权限未允许
         */
        void onFailed();
    }
}
