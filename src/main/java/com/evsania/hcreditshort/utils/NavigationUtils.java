package com.evsania.hcreditshort.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;

import com.evsania.hcreditshort.net.AmountLimits;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

/**
 * 页面跳转与常用工具
 */
public final class NavigationUtils {

    private static int expectAmount;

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

    public static void startActivity(Activity activity, Class<?> cls, Bundle extras, int requestCode) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static Intent getAppSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    public static void openBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void moveCursorToEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /**
     * 通知首页按 home_type 刷新
     */
    public static void navigateHome(Activity activity, int homeType) {
        Intent intent = new Intent("com.evsania.hcreditshort.HOME_UPDATE_STATUS");
        intent.putExtra("home_type", homeType);
        activity.sendBroadcast(intent);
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
        if (mode == 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < text.length(); i++) {
                sb.append('*');
            }
            return sb.append(text.charAt(text.length() - 1)).toString();
        }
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
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits;
    }

    public static void saveObject(Context context, String fileName, Object object) {
        ObjectOutputStream out = null;
        try {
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
        BigDecimal rate = AmountLimits.rates.get(periods == 3 ? 1 : periods == 6 ? 2 : 3);
        double fee = rate == null ? 0 : money * rate.doubleValue();
        return money / periods + fee;
    }
}
