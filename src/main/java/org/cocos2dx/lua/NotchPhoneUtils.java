/*
 * Detects whether the screen has a notch or cutout and reports its size, with a separate probe per
 * device family. Some probes load hidden system classes by reflection, some read framework
 * resource identifiers or a package feature flag, and one reads the window's display cutout on
 * Android P and later. The reflective probes catch their errors and return false or 0, and the
 * resource readers return 0 when an identifier is not found. Most methods read the static context,
 * so the constructor must run before them, and the cutout-height method also needs that context to
 * be an Activity.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.List;

public class NotchPhoneUtils {
    private static final String TAG = "NotchPhoneUtils";

    /**
     * Shared by every instance and static method; each constructor call replaces it, so the static
     * methods use the most recently passed context.
     */
    private static Context context;
    /**
     * Only the insets listener in hasNotchGoogle writes this field.
     */
    private static boolean hasCutout = false;

    /**
     * Only stores the context; constructing an instance is what makes the context-based static
     * probes usable.
     */
    public NotchPhoneUtils(Context c) {
        context = c;
    }

    // 华为刘海屏判断
    public static boolean hasNotchHuawei() {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The looked-up method is static, so invoke ignores the class object passed as
            // receiver. The result's text is compared to TRUE after toUpperCase, so any letter
            // case matches.
            Object obj = get.invoke(HwNotchSizeUtil);
            Log.e(TAG, "Huawei obj:" + obj.toString());
            if (obj != null) {
                ret = obj.toString().toUpperCase().equals("TRUE");
            } else {
                Log.e(TAG, "Huawei obj is null!");
            }
            Log.e(TAG, "hasNotchAtHuawei-ret:" + ret);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "hasNotchAtHuawei Exception");
        } finally {
            // Returning from finally makes every path, including a caught exception, return ret,
            // which stays false unless the reflective call succeeded; the probes below use the
            // same pattern.
            return ret;
        }
    }

    // 华为刘海屏尺寸
    public static int[] getNotchSizeHuawei() {
        // Defaults to {0, 0}; only a successful reflective call replaces it with the array that
        // the system method returns.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getNotchSizeAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getNotchSizeAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "getNotchSizeAtHuawei Exception");
        } finally {
            return ret;
        }
    }

    // 小米刘海屏判断
    public static boolean hasNotchXiaoMi() {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //反射方法
            Method get = SystemProperties.getMethod("get", new Class[]{String.class});

            // Reads a system property through the hidden static get(String) method. Only the exact
            // text "1" counts as a notch, and any other value leaves false.
            Object obj = get.invoke(SystemProperties, "ro.miui.notch");
            Log.e(TAG, "Xiaomi obj:" + obj.toString());
            if (obj != null) {
                ret = obj.toString().equals("1");
            } else {
                Log.e(TAG, "Xiaomi obj is null!");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "error hasNotchAtXiaomi ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "error hasNotchAtXiaomi NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "error hasNotchAtXiaomi Exception:" + e.getMessage());
        } finally {
            return ret;
        }
    }

    // 小米刘海屏宽度
    public  static  int getNotWidthXiaoMi()
    {
        int ret = 0;
        int resourceId = context.getResources().getIdentifier("notch_width", "dimen", "android");
        // getIdentifier returns 0 when the framework defines no such dimension, so this check
        // leaves ret at 0 instead of reading an invalid id.
        if (resourceId > 0) {
            ret = context.getResources().getDimensionPixelSize(resourceId);
        }
        return ret;
    }

    // 小米刘海屏高度
    public  static  int getNotHeightXiaoMi()
    {
        int ret = 0;
        int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
        // Same lookup as the width method; the result is 0 when the dimension is absent.
        if (resourceId > 0) {
            ret = context.getResources().getDimensionPixelSize(resourceId);
        }
        return ret;
    }

    // OPPO刘海屏宽度
    public static int getNotWidthOPPO() {
        // A fixed pixel value, not read from the device.
        return 324;
    }

    // OPPO刘海屏高度
    public static  int getNotHeightOPPO()
    {
        // Reuses the status bar height as the notch height.
        return getStatusBarHeight();
    }

    // OPPO刘海屏判断
    public static boolean hasNotchOPPO() {
        // True only when the package manager reports this named system feature; needs the static
        // context to be set.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    // vivo FtFeature 查询标志
    public final static int VIVO_NOTCH = 0x00000020;
    public final static int VIVO_NOTCHO = 0x00000008;

    // vivo刘海屏判断
    public static boolean hasNotchVivo() {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            //反射方法
            Method get = FtFeature.getMethod("isFeatureSupport", new Class[]{int.class});
            // The feature check runs once per flag above. The result is true when either call
            // returns a value whose text is TRUE in any letter case.
            Object obj = get.invoke(FtFeature, VIVO_NOTCH);
            Object obj1 = get.invoke(FtFeature, VIVO_NOTCHO);
            Log.e(TAG, "Vivo obj:" + obj.toString() + "--obj1:" + obj1.toString());
            if (obj != null || obj1 != null) {
                ret = obj.toString().toUpperCase().equals("TRUE") || obj1.toString().toUpperCase().equals("TRUE");
            } else {
                Log.e(TAG, "Vivo obj is null!");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "hasNotchAtVivo Exception");
        } finally {
            return ret;
        }
    }

    // vivo刘海屏宽度
    public static int getNotWidthVivo() {
        // dp2px scales by the current display density, so 100 dp becomes 300 px at density 3.0.
        return dp2px(context, 100);
    }

    // vivo刘海屏高度
    public static int getNotHeightVivo() {
        // 27 dp becomes 81 px at density 3.0; at density 2.75 it is 74.25, which is truncated to
        // 74.
        return dp2px(context, 27);
    }

    //魅族刘海屏判断
    public static boolean hasNotchMeiZu()
    {
        final boolean[] ret = {false};
        try {
            Class fringeFeatureCls = Class.forName("flyme.config.FlymeFeature");
            // The field is static, hence get(null). If it holds null, unboxing throws, and the
            // catch and the finally both yield false.
            Boolean IS_FRINGE_DEVICE = (Boolean)fringeFeatureCls.getDeclaredField("IS_FRINGE_DEVICE").get(null);

            ret[0] = IS_FRINGE_DEVICE;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            return ret[0];
        }
    }

    //魅族刘海屏宽度
    public static int getNotWidthMeiZu() {
        int ret = 0;
        // Returns 0 when the framework defines no dimension with this name.
        int resourceId = context.getResources().getIdentifier("fringe_width", "dimen", "android");
        if (resourceId > 0) {
            ret = context.getResources().getDimensionPixelSize(resourceId);
        }
        return ret;
    }

     //魅族刘海屏高度
    public  static  int getNotHeightMeiZu()
    {
        int ret = 0;
        // Same lookup as the width method with the height dimension name; 0 when absent.
        int resourceId = context.getResources().getIdentifier("fringe_height", "dimen", "android");
        if (resourceId > 0) {
            ret = context.getResources().getDimensionPixelSize(resourceId);
        }
        return ret;
    }

    //联想刘海屏判断
    public static boolean hasNotchLenovo()
    {
        boolean ret = false;
        try {
            Resources resources = context.getResources();
            // A missing resource leaves value null, and Boolean.parseBoolean(null) is false, so
            // the method then returns false.
            int resourceId = resources.getIdentifier("config_screen_has_notch", "bool", "android");
            String value = null;
            if (resourceId > 0) {
                value = resources.getString(resourceId);
            }
            // The boolean resource reads as "true" or "false".
            ret = Boolean.parseBoolean(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return  ret;
        }
    }

    /**
     * 判断三星是否有刘海
     */
    public static boolean hasNotchSamsung() {
        boolean ret = false;
        try {
            Resources resources = context.getResources();
            // Any non-empty cutout description string counts as a notch. A missing identifier or
            // an empty string gives false.
            int resourceId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            String value = null;
            if (resourceId > 0) {
                value = resources.getString(resourceId);
            }
            ret = (null != value && !TextUtils.isEmpty(value));
        } catch (Exception e) {
            Log.e("Unity-Samsung", "Can not update hasDisplayCutout. " + e.toString());
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Only available for Android P.
     */
    public static int smHeight() {
        int phHeight = 0;
        try {
            // Calls getDisplayCutout by reflection on the decor view's root insets. Those insets
            // are null before the view is attached, and a null cutout makes the next lookup throw;
            // in both cases the catch sets 0.
            Method getDisplayCutout = WindowInsets.class.getDeclaredMethod("getDisplayCutout");
            // The cast throws ClassCastException unless the stored context is an Activity, which
            // also ends in 0.
            Object windowInsets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
            Object displayCutout = getDisplayCutout.invoke(windowInsets);

            Method safeTop = displayCutout.getClass().getDeclaredMethod("getSafeInsetTop");
            // The reported height is the cutout's safe top inset in pixels.
            phHeight = (Integer) safeTop.invoke(displayCutout);
        } catch (Exception e) {
            Log.e("Unity-Samsung", "Can not get smHeight. " + e.toString());
            e.printStackTrace();
            phHeight = 0;
        } finally {
            return phHeight;
        }
    }

    /**
     * 判断Lg是否有刘海
     */
    public static boolean hasNotchLg() {
        boolean ret = false;
        try {
            Resources resources = context.getResources();
            // Same test as the method above: a non-empty cutout description string means true.
            int resourceId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            String value = null;
            if (resourceId > 0) {
                value = resources.getString(resourceId);
            }
            ret = (null != value && !TextUtils.isEmpty(value));
        } catch (Exception e) {
            Log.e("Unity-Lg", "Can not update hasDisplayCutout. " + e.toString());
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    // Android原生p
    public static boolean hasNotchGoogle(Activity activity) {
        // This installs a listener that stores the result whenever insets are dispatched, and runs
        // it once on the insets the decor view already has, so this call returns the current value.
        // Each call replaces any insets listener already set on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Each dispatch rewrites hasCutout. It is false when there is no cutout or the cutout
            // has no bounding rectangles, and true when there is at least one. The insets are
            // returned unchanged.
            View.OnApplyWindowInsetsListener listener = new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout == null) {
                        Log.e(TAG, "cutout==null, is not notch screen");
                        hasCutout = false;
                    } else {
                        List<Rect> rects = cutout.getBoundingRects();
                        if (rects == null || rects.size() == 0) {
                            Log.e(TAG, "rects==null || rects.size()==0, is not notch screen");
                            hasCutout = false;
                        } else {
                            Log.e(TAG, "rect size:" + rects.size());
                            hasCutout = true;
                        }
                    }
                    return insets;
                }
            };
            View decorView = activity.getWindow().getDecorView();
            decorView.setOnApplyWindowInsetsListener(listener);
            // getRootWindowInsets is null until the view is attached. In that case this call
            // returns the previously stored value, and a later dispatch updates it.
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                listener.onApplyWindowInsets(decorView, insets);
            }
        }
        // Below Android P nothing runs, so the stored value is returned: false unless an earlier
        // call on P or later set it.
        return hasCutout;
    }

    private static int dp2px(Context context, int dp) {
        // applyDimension multiplies dp by the display density, and the cast truncates the float:
        // 10 dp at density 2.75 gives 27.5, returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the framework status bar height in pixels, 0 when the dimension is absent. One of the
     * notch height methods above returns this value directly.
     */
    public static int getStatusBarHeight() {
        int ret = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            ret = context.getResources().getDimensionPixelSize(resourceId);
        }
        return ret;
    }
}
