/*
 * Opens container activities with a "FRAGMNET_TYPE" int extra and maps that type, or a home status
 * code, to a new fragment. Every start overload goes through buildIntent and then starts either
 * plainly or for a result. createFragment is the lookup for the type extra, and getHomeFragment
 * picks the card for a home status code. Both lookups fall back to a default page instead of
 * failing, so an unlisted number still produces a screen.
 */
package com.evsania.hcreditshort.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evsania.hcreditshort.activity.fragment.AddBankFragment;
import com.evsania.hcreditshort.activity.fragment.AddBankMyFragment;
import com.evsania.hcreditshort.activity.fragment.AddCreditBankFragment;
import com.evsania.hcreditshort.activity.fragment.BasicFragment;
import com.evsania.hcreditshort.activity.fragment.BasicInfoFragment;
import com.evsania.hcreditshort.activity.fragment.ChangeCashPasswordFragment;
import com.evsania.hcreditshort.activity.fragment.ChangeMobileFragment;
import com.evsania.hcreditshort.activity.fragment.BillListFragment;
import com.evsania.hcreditshort.activity.fragment.ContactFragment;
import com.evsania.hcreditshort.activity.fragment.CreateBorrowPlanFragment;
import com.evsania.hcreditshort.activity.fragment.FeedbackFragment;
import com.evsania.hcreditshort.activity.fragment.ForgetPasswordFragment;
import com.evsania.hcreditshort.activity.fragment.IdentityAuthFragment;
import com.evsania.hcreditshort.activity.fragment.LoanProgressFragment;
import com.evsania.hcreditshort.activity.fragment.MessageListFragment;
import com.evsania.hcreditshort.activity.fragment.MyBankListFragment;
import com.evsania.hcreditshort.activity.fragment.MyCreditDetailFragment;
import com.evsania.hcreditshort.activity.fragment.OperatorAuthFragment;
import com.evsania.hcreditshort.activity.fragment.ReplaceCreditFragment;
import com.evsania.hcreditshort.activity.fragment.SafeSetFragment;
import com.evsania.hcreditshort.activity.fragment.TemplateFragment;
import com.evsania.hcreditshort.activity.fragment.VideoFragment;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.activity.fragment.home.ComputerAuditFragment;
import com.evsania.hcreditshort.activity.fragment.home.DrawingsFragment;
import com.evsania.hcreditshort.activity.fragment.home.DrawingsPasswordFragment;
import com.evsania.hcreditshort.activity.fragment.home.DrawingsProgressFragment;
import com.evsania.hcreditshort.activity.fragment.home.ErrorFragment;
import com.evsania.hcreditshort.activity.fragment.home.OverdueAffirmFragment;
import com.evsania.hcreditshort.activity.fragment.home.OverdueFragment;
import com.evsania.hcreditshort.activity.fragment.home.QuestionTimeoutFragment;
import com.evsania.hcreditshort.activity.fragment.home.RepayFragmentCurrentFinish;
import com.evsania.hcreditshort.activity.fragment.home.RepaymentAffirmFragment;
import com.evsania.hcreditshort.activity.fragment.home.RepaymentFragment;
import com.evsania.hcreditshort.activity.fragment.home.RepaymentIngFragment;
import com.evsania.hcreditshort.activity.fragment.home.UnapprovedFragment;
import com.evsania.hcreditshort.activity.fragment.tab.HomeFragment;

/**
 * 按类型打开承载 Fragment 的页面, 并给出各类型对应的 Fragment
 */
public final class ActivityNavigator {

    /**
     * A screen for a type that has no page of its own: it shows nothing, and Back closes it.
     */
    public static class PlainFragment extends BasicFragment {

        /**
         * Back finishes the host activity outright.
         */
        @Override
        public void onBackPressed() {
            getActivity().finish();
        }
    }

    /**
     * The overloads differ only in whether extras are merged and whether the start is for a
     * result. With a negative requestCode, startActivityForResult returns no result and acts like
     * a plain start.
     */
    public static void start(Activity activity, Class<?> cls, int type) {
        start(activity, cls, type, null);
    }

    public static void start(Activity activity, Class<?> cls, int type, Bundle extras) {
        activity.startActivity(buildIntent(activity, cls, type, extras));
    }

    public static void start(Activity activity, Class<?> cls, int type, int requestCode) {
        start(activity, cls, type, requestCode, null);
    }

    public static void start(Activity activity, Class<?> cls, int type, int requestCode, Bundle extras) {
        activity.startActivityForResult(buildIntent(activity, cls, type, extras), requestCode);
    }

    private static Intent buildIntent(Activity activity, Class<?> cls, int type, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The type is written after the extras are merged, so a "FRAGMNET_TYPE" already in the
        // bundle is overwritten by the argument.
        intent.putExtra("FRAGMNET_TYPE", type);
        return intent;
    }

    /**
     * The page for a "FRAGMNET_TYPE" value, always a new instance.
     */
    public static Fragment createFragment(int type) {
        // Unlisted types, such as 1, 3, 8, 17, 18, 23 and 24, or anything above 30 except 101, get
        // the empty PlainFragment, so the screen opens blank and Back closes it. Each call builds
        // a new object, so two screens never share a fragment instance.
        switch (type) {
            case 2:
                return new MessageListFragment();
            case 4:
                return new ForgetPasswordFragment();
            case 5:
                return new ChangeMobileFragment();
            case 6:
                return new SafeSetFragment();
            case 7:
                return new BillListFragment();
            case 9:
                return new AddBankFragment();
            case 10:
                return new MyBankListFragment();
            case 11:
                return new AddCreditBankFragment();
            case 12:
                return new IdentityAuthFragment();
            case 13:
                return new BasicInfoFragment();
            case 14:
                return new TemplateFragment();
            case 15:
                return new ContactFragment();
            case 16:
                return new VideoFragment();
            case 19:
                return new FeedbackFragment();
            case 20:
                return new ChangeCashPasswordFragment();
            case 21:
                return new DrawingsPasswordFragment();
            case 22:
                return new LoanProgressFragment();
            case 25:
                return new OperatorAuthFragment();
            case 26:
                return new MyCreditDetailFragment();
            case 27:
                return new CreateBorrowPlanFragment();
            case 28:
                return new ReplaceCreditFragment();
            case 29:
                return new RepaymentAffirmFragment();
            case 30:
                return new OverdueAffirmFragment();
            case 101:
                return new AddBankMyFragment();
            default:
                return new PlainFragment();
        }
    }

    /**
     * The home card for a home status code, always a new instance.
     */
    public static BaseHomeFragment getHomeFragment(int code) {
        // Several codes share one card: 3 and 41 give ComputerAuditFragment, 4 and 15
        // QuestionTimeoutFragment, 6 and 91 DrawingsFragment, 10 and 12 RepaymentFragment, and 11
        // and 17 RepaymentIngFragment.
        switch (code) {
            case 3:
            case 41:
                return new ComputerAuditFragment();
            case 4:
            case 15:
                return new QuestionTimeoutFragment();
            case 5:
                return new UnapprovedFragment();
            case 6:
            case 91:
                return new DrawingsFragment();
            case 9:
                return new DrawingsProgressFragment();
            case 10:
            case 12:
                return new RepaymentFragment();
            case 11:
            case 17:
                return new RepaymentIngFragment();
            case 13:
                return new OverdueFragment();
            case 14:
                return new ErrorFragment();
            case 16:
                return new RepayFragmentCurrentFinish();
            // Any other code, for example 7, 8 or a negative one, gets HomeFragment.
            default:
                return new HomeFragment();
        }
    }
}
