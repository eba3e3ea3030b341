/*
 * Static helpers shared across screens. They start activities and broadcasts, mask and normalise
 * phone numbers, and store objects by Java serialization in the app files directory. They also
 * show update dialogs with an APK download, set status-bar icons by reflection and build the
 * image-code URL. Shared state is a process-wide list of open activities, which addActivity fills,
 * removeActivity empties and hasOpenScreen and clearStack read, plus the amount saved by
 * setApplyAmount.
 */
package com.evsania.hcreditshort.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evsania.hcreditshort.activity.LoginActivity;
import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.dao.VersionRecord;
import com.evsania.hcreditshort.helper.PermissionCallback;
import com.evsania.hcreditshort.net.AmountLimits;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.AppConstants;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.net.base.ProtocolType;
import com.evsania.hcreditshort.platform.net.base.ResponseInfo;
import com.evsania.hcreditshort.platform.net.base.ResponseListener;
import com.evsania.hcreditshort.platform.net.http.download.DownloadTask;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.util.ToastUtil;
import com.evsania.hcreditshort.view.ConfirmDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 页面跳转与常用工具
 */
public final class NavigationUtils {

    /**
     * The last amount passed to setApplyAmount; it is 0 until set and is lost with the process.
     */
    private static int expectAmount;

    /** 已打开的 BasicActivity, 按打开顺序 */
    private static final List<Activity> activityStack = new ArrayList<Activity>();

    /**
     * NEW_TASK is added only for a non-Activity context, as Android requires for starts from a
     * service or the application context. finishCurrent is ignored for such contexts, and the
     * current screen finishes only after the new start has been requested.
     */
    public static void startActivity(Context context, Class<?> cls, Bundle extras, boolean finishCurrent) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (finishCurrent && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * A start for a result; a null bundle is skipped, otherwise its extras are copied into the
     * intent.
     */
    public static void startActivity(Activity activity, Class<?> cls, Bundle extras, int requestCode) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Points to this app's own details page in system Settings, where its permissions can be
     * changed.
     */
    public static Intent getAppSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    public static void openBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void moveCursorToEnd(EditText editText) {
        // Puts the cursor after the last character, so typing continues at the end of prefilled
        // text.
        editText.setSelection(editText.getText().length());
    }

    /**
     * 通知首页按 home_type 刷新
     */
    public static void navigateHome(Activity activity, int homeType) {
        // Goes to every receiver registered for this action, with home_type carrying the requested
        // state.
        Intent intent = new Intent("com.evsania.hcreditshort.HOME_UPDATE_STATUS");
        intent.putExtra("home_type", homeType);
        activity.sendBroadcast(intent);
    }

    /**
     * After a logout: the home screen goes back to its logged-out card (home_type 2) and the login
     * screen opens with this "from".
     */
    public static void gotoLogin(Activity activity, int from) {
        navigateHome(activity, 2);
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        startActivity(activity, LoginActivity.class, bundle, false);
    }

    public static void onCreditPassed() {
        AppState.selectLimitTabOnResume = true;
    }

    public static int getColor(Context context, int res) {
        return context.getResources().getColor(res);
    }

    /**
     * mode 1: 姓名只显示最后一个字; mode 2: 手机号 3+****+4
     */
    public static String maskText(String text, int mode) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        // Mode 1 keeps only the last character, so "张三丰" gives "**丰"; a single character stays as
        // it is.
        if (mode == 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < text.length(); i++) {
                sb.append('*');
            }
            return sb.append(text.charAt(text.length() - 1)).toString();
        }
        // Any mode other than 1 masks like a phone number. Text shorter than 7 characters is
        // returned unchanged; otherwise the first 3 and last 4 stay, so "13812345678" gives
        // "138****5678".
        if (text.length() < 7) {
            return text;
        }
        return text.substring(0, 3) + "****" + text.substring(text.length() - 4);
    }

    /**
     * 号段在服务端下发的虚拟号段列表中
     */
    public static boolean isVirtualMobile(String mobile) {
        if (StringUtils.isEmpty(mobile)) {
            return false;
        }
        // The list is one comma-separated string. Blank entries are skipped and each prefix is
        // trimmed, so "170, 171," matches "17012345678".
        for (String prefix : SharedPrefs.getString("virtual_number_list").split(",")) {
            if (!ListUtils.isBlank(prefix) && mobile.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 只保留数字,去掉 86 国家码
     */
    public static String formatPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        // Only a 13-digit result that starts with 86 loses the code: "+86 138-1234-5678" becomes
        // "8613812345678" and then "13812345678". Shorter numbers that begin with 86 are kept as
        // they are.
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits;
    }

    public static void saveObject(Context context, String fileName, Object object) {
        ObjectOutputStream out = null;
        try {
            // Written with Java serialization into the app's private files directory, replacing
            // any earlier file of that name. A non-Serializable object or an I/O error is logged
            // and not thrown.
            out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName)));
            out.writeObject(object);
        } catch (Exception e) {
            Logger.error("NavigationUtils", "save " + fileName + " failed: " + e);
        } finally {
            ListUtils.closeQuietly(out);
        }
    }

    public static Object loadObject(Context context, String fileName) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), fileName)));
            return in.readObject();
        } catch (Exception e) {
            // Any failure, such as a missing file, a class that no longer matches or a corrupt
            // stream, gives null, so callers cannot tell an absent file from a broken one.
            return null;
        } finally {
            ListUtils.closeQuietly(in);
        }
    }

    public static void setApplyAmount(int amount) {
        expectAmount = amount;
    }

    public static int getExpectAmount() {
        return expectAmount;
    }

    /**
     * 每月等额: 本金/期数 + 本金*月费率(3、6、12 期对应费率 1、2、3)
     */
    public static double calculateMonthlyPayment(double money, int periods) {
        // Periods of 3 and 6 map to rate keys 1 and 2, and every other count uses key 3. With
        // money 3000 over 3 periods and rate r, the result is 1000 + 3000 × r. A missing rate
        // counts as no fee. periods is expected to be above zero.
        BigDecimal rate = AmountLimits.rates.get(periods == 3 ? 1 : periods == 6 ? 2 : 3);
        double fee = rate == null ? 0 : money * rate.doubleValue();
        return money / periods + fee;
    }

    public static void addActivity(Activity activity) {
        // Appended at the end, so the last entry is the most recently added activity.
        activityStack.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /** 是否有打开的页面 */
    public static boolean hasOpenScreen() {
        // PushReceiveService uses this to choose between posting a push on the EventBus and
        // showing a system notification.
        return !activityStack.isEmpty();
    }

    /**
     * 关闭除最后打开的页面以外的所有页面
     */
    public static void clearStack() {
        // The loop stops one short of the end so that the newest activity stays open. finish()
        // only requests closing, and the list itself is not changed here.
        for (int i = 0; i < activityStack.size() - 1; i++) {
            activityStack.get(i).finish();
        }
    }

    /**
     * 验证码已发送的提示, 手机号中间四位隐藏
     */
    public static String getSmsSentTip(Context context, String mobile) {
        // Uses phone masking, so "13812345678" appears as "138****5678" in the string resource's
        // placeholder.
        return context.getString(R.string.sms_sent_tip, maskText(mobile, 2));
    }

    /**
     * 短信权限被拒绝后的提示, 确认后照常发送验证码
     */
    public static void showPermissionDialog(Activity activity, final PermissionCallback callback) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        // It cannot be cancelled and has only the right button, so the only way out is confirming,
        // which dismisses the dialog and then calls onRetry.
        dialog.setCancelable(false);
        dialog.setMessage(activity.getString(R.string.navigation_permission_sms_tip));
        dialog.setRightButton(activity.getString(R.string.navigation_permission_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onRetry();
            }
        });
        dialog.show();
    }

    public static void showUpdateDialog(Activity activity, VersionRecord record) {
        showUpdateDialog(activity, record, true);
    }

    /**
     * 版本更新提示; 不可取消时只有更新按钮, 对话框一直显示
     */
    public static void showUpdateDialog(final Activity activity, final VersionRecord record, final boolean cancelable) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setCancelable(cancelable);
        // Touching outside never closes the dialog; Back closes it only when it is cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(record.desc);
        if (cancelable) {
            dialog.setLeftButton(activity.getString(R.string.navigation_update_later), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.setRightButton(activity.getString(R.string.navigation_update_now), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not cancelable, the dialog is never dismissed and stays over the screen
                // while the download runs.
                if (cancelable) {
                    dialog.dismiss();
                }
                // record.downurl goes straight to downloadApk, which shows a failure toast when
                // the URL is empty.
                downloadApk(activity, record.downurl, "update.apk");
            }
        });
        dialog.show();
    }

    /**
     * 下载安装包到下载目录, 完成后打开安装界面
     */
    public static void downloadApk(final Activity activity, String url, String fileName) {
        if (StringUtils.isEmpty(url)) {
            ToastUtil.showToast(activity, activity.getString(R.string.navigation_download_failed));
            return;
        }
        // Stored under fileName in the download directory, so each update with the same name
        // overwrites the previous file.
        final File file = new File(AppConstants.StoragePaths.downloadDir, fileName);
        ToastUtil.showToast(activity, activity.getString(R.string.navigation_download_start));
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMessage(activity.getString(R.string.navigation_download_start));
        // The progress dialog cannot be cancelled and closes only when the task reports a
        // finishing event.
        progress.setCancelable(false);
        progress.setMax(100);
        progress.show();
        new DownloadTask(url, file.getPath(), new ResponseListener() {
            @Override
            public void onResponse(ProtocolType.ResponseEvent event, ResponseInfo info) {
                if (event == ProtocolType.ResponseEvent.PROGRESS && info.totalSize > 0) {
                    // Percent complete: 512000 of 1024000 bytes gives 50. A total of 0 or less
                    // leaves the bar as it is.
                    progress.setProgress((int) (info.completeSize * 100 / info.totalSize));
                } else if (ProtocolType.ResponseEvent.isFinish(event)) {
                    progress.dismiss();
                }
                if (event == ProtocolType.ResponseEvent.SUCCESS) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else if (event == ProtocolType.ResponseEvent.ERROR) {
                    ToastUtil.showToast(activity, activity.getString(R.string.navigation_download_failed));
                }
            }
        }).start();
    }

    public static void finishWithDelay(final Activity activity, int seconds) {
        // The long literal keeps seconds × 1000 from overflowing int. The Runnable holds the
        // activity and calls finish() on the main looper once the delay has passed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, seconds * 1000L);
    }

    /**
     * MIUI 状态栏深色图标
     */
    public static void setMiuiStatusBarDarkMode(boolean dark, Activity activity) {
        try {
            Window window = activity.getWindow();
            // Looks up the MIUI LayoutParams class and its flag by reflection. On other systems
            // the lookup throws and the catch logs at debug level, so the call has no effect
            // there.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // The flag serves as both value and mask: dark sets it, light clears it, and other
            // extra flags are left untouched.
            setExtraFlags.invoke(window, dark ? darkFlag : 0, darkFlag);
        } catch (Exception e) {
            Logger.debug("NavigationUtils", "miui status bar: " + e);
        }
    }

    /**
     * 魅族状态栏深色图标
     */
    public static void setMeizuStatusBarDarkMode(boolean dark, Activity activity) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Read-modify-write of the one bit: dark ORs it in, light masks it out, and the
            // changed attributes are then applied to the window.
            meizuFlags.setInt(lp, dark ? value | bit : value & ~bit);
            activity.getWindow().setAttributes(lp);
        } catch (Exception e) {
            Logger.debug("NavigationUtils", "meizu status bar: " + e);
        }
    }

    /**
     * 输入框失去焦点后显示的文字: 超出宽度的部分以省略号结尾
     */
    public static String formatText(String text, EditText editText) {
        // The usable width excludes compound padding, which includes any drawables. Before layout
        // the width is 0 and the text is returned unchanged.
        int width = editText.getWidth() - editText.getCompoundPaddingLeft() - editText.getCompoundPaddingRight();
        if (text == null || width <= 0) {
            return text;
        }
        return TextUtils.ellipsize(text, editText.getPaint(), width, TextUtils.TruncateAt.END).toString();
    }

    /**
     * 嵌在滚动页面中的列表: 高度随内容撑开, 显示全部条目
     */
    public static void setupListView(final ListView listView) {
        // The listener is never removed, so the height is recomputed on every layout pass. It sets
        // layout params only when the height differs, which keeps it from triggering endless
        // relayouts.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ListAdapter adapter = listView.getAdapter();
                if (adapter == null) {
                    return;
                }
                // Before the list has a width, items are measured without a width constraint.
                int widthSpec = listView.getWidth() > 0
                        ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int height = listView.getPaddingTop() + listView.getPaddingBottom();
                for (int i = 0; i < adapter.getCount(); i++) {
                    View item = adapter.getView(i, null, listView);
                    item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    height += item.getMeasuredHeight();
                }
                // Dividers sit only between items, so there is one fewer than the item count: 3
                // items of 48 px with a 1 px divider and no padding give 144 + 2 = 146.
                height += listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                if (params != null && params.height != height) {
                    params.height = height;
                    listView.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * 图形验证码地址: time、username(手机号)、sign(手机号+time 的 md5)、productId
     */
    public static String getImageCodeUrl(String mobile) {
        String time = String.valueOf(System.currentTimeMillis());
        // A missing meta-data value becomes "", so the template still gets all four arguments.
        String productId = KeyboardUtils.getMetaData(SharedPrefs.getContext(), "SINA_IF_PRODUCT_ID");
        if (productId == null) {
            productId = "";
        }
        // The arguments fill the URL template in the order time, mobile, signature, productId. The
        // signature is the MD5 of the mobile followed by the same time value that is sent.
        return String.format(ApiUrls.getInstance().getImageCodeUrl(), time, mobile, md5(mobile + time), productId);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, giving 32 characters; any failure
                // gives "".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void reportApplyStayTime() {
        // Adds the event with an empty value, and it counts toward the batch of 20 that session
        // uploads.
        StatisticsUtils.addRecord("apply_stay_time", "");
    }
}
