/*
 * Robolectric tests for the basic-info step: home and work address, company name and company
 * phone, including its validation messages and a resubmit. openBasicInfo loads init data,
 * registers a user and opens the step. The city pickers and the phone dialog are popups, and
 * popup() reads the latest one each time. Saving must finish the step, start the next step, and
 * mark the address as done in the home status; refused saves leave the status at 1.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.utils.AppState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BasicInfoStepTest extends ServerTestBase {

    private View popup() {
        // The content is read again on each call, so it always follows the popup shown most
        // recently.
        return shadowOf((Application) app).getLatestPopupWindow().getContentView();
    }

    /**
     * Area and number are typed into the phone dialog. The confirm tap is where both are
     * validated.
     */
    private void companyPhone(ArchivesActivity step, String area, String number) {
        step.findViewById(R.id.basic_fragment_company_phone).performClick();
        type(popup().findViewById(R.id.view_phone_area), area);
        type(popup().findViewById(R.id.view_phone_number), number);
        popup().findViewById(R.id.view_phone_confirm).performClick();
    }

    private ArchivesActivity openBasicInfo(String mobile) throws Exception {
        loadInitData();
        registerUser(mobile, "secret1");
        return openStep(13, 2, 2, 0, 0, 0);
    }

    @Test
    public void homeAndWorkAddressAreSaved() throws Exception {
        ArchivesActivity step = openBasicInfo("13700000011");
        step.findViewById(R.id.basic_fragment_live_city_picker).performClick();
        // OK without moving the pickers accepts the default province, city and district asserted
        // below.
        popup().findViewById(R.id.view_picker_ok).performClick();
        type(step.findViewById(R.id.basic_fragment_my_address), "天河路100号");
        step.findViewById(R.id.basic_fragment_my_work_city_picker).performClick();
        popup().findViewById(R.id.view_picker_ok).performClick();
        type(step.findViewById(R.id.basic_fragment_my_work_address), "科技园南区8栋");
        type(step.findViewById(R.id.basic_fragment_company_name), "某某科技公司");
        companyPhone(step, "020", "87654321");
        // shown() gives the visible texts in brackets; the chosen region, label and typed address
        // appear in order.
        assertTrue(shown(step).contains("[广东省 广州市 天河区] [详细地址] [天河路100号]"));
        assertTrue(shown(step).contains("[020-87654321]"));

        step.findViewById(R.id.base_info_fragment_save).performClick();
        waitFor(step::isFinishing);
        assertEquals(step.getString(R.string.basic_personal_fragment_save_success), ShadowToast.getTextOfLatestToast());
        // The next started activity asks for FRAGMNET_TYPE 14, the step after this one.
        Intent next = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(14, next.getIntExtra("FRAGMNET_TYPE", 0));
        assertTrue(homeStatus().dataing.isAddressFinish);
    }

    @Test
    public void emptyOrShortFieldsShowTheirMessages() throws Exception {
        ArchivesActivity step = openBasicInfo("13700000012");
        step.findViewById(R.id.base_info_fragment_save).performClick();
        // An empty save shows the missing-field prompts inline.
        assertTrue(shown(step).contains("[请选择居住地址] [工作信息] [所在地区] [请选择工作地址] [单位名称] [请填写工作单位名称和工作单位电话]"));

        step.findViewById(R.id.basic_fragment_live_city_picker).performClick();
        popup().findViewById(R.id.view_picker_ok).performClick();
        // An address as short as "天河路" draws the detailed-address prompt, and the missing company
        // phone draws the phone error.
        type(step.findViewById(R.id.basic_fragment_my_address), "天河路");
        type(step.findViewById(R.id.basic_fragment_company_name), "某某科技公司");
        step.findViewById(R.id.base_info_fragment_save).performClick();
        assertTrue(shown(step).contains("[请填写详细居住地址]"));
        assertTrue(shown(step).contains(step.getString(R.string.basic_personal_fragment_telphone_error)));

        // An empty area code gives the area toast. An 8765 number with area 020 gives the number
        // toast, and the dialog stays open for retyping.
        companyPhone(step, "", "87654321");
        assertEquals(step.getString(R.string.basic_personal_fragment_company_phone_are_null), ShadowToast.getTextOfLatestToast());
        type(popup().findViewById(R.id.view_phone_area), "020");
        type(popup().findViewById(R.id.view_phone_number), "8765");
        popup().findViewById(R.id.view_phone_confirm).performClick();
        assertEquals(step.getString(R.string.basic_personal_fragment_company_phone_number_null), ShadowToast.getTextOfLatestToast());
        // The save button is still shown and the home status is still 1, so nothing was saved.
        assertTrue(step.findViewById(R.id.base_info_fragment_save).isShown());
        assertEquals(1, homeStatus().status);
    }

    @Test
    public void cityWithNoDistrictIsKeptAndAModifiedSaveOpensTheOverviewOnce() throws Exception {
        ArchivesActivity step = openBasicInfo("13700000013");
        // With resubmit set, a successful save must start the overview exactly once.
        AppState.resubmit = true;
        step.findViewById(R.id.basic_fragment_live_city_picker).performClick();
        NumberPicker city = popup().findViewById(R.id.view_picker_2);
        city.setValue(2);
        // setValue alone does not fire the listener, so it is called by hand with old value 0 and
        // new value 2 to refresh the district column.
        shadowOf(city).getOnValueChangeListener().onValueChange(city, 0, 2);
        popup().findViewById(R.id.view_picker_ok).performClick();
        type(step.findViewById(R.id.basic_fragment_my_address), "东城大道100号");
        step.findViewById(R.id.basic_fragment_my_work_city_picker).performClick();
        popup().findViewById(R.id.view_picker_ok).performClick();
        type(step.findViewById(R.id.basic_fragment_my_work_address), "科技园南区8栋");
        type(step.findViewById(R.id.basic_fragment_company_name), "某某科技公司");
        companyPhone(step, "020", "87654321");
        step.findViewById(R.id.base_info_fragment_save).performClick();
        waitFor(step::isFinishing);
        assertEquals(1, overviewsStarted());
        // Reopening the step shows the saved city with an empty district: "广东省 东莞市 " keeps a
        // trailing space.
        assertTrue(shown(openStep(13, 2, 2, 0, 0, 0)).contains("[广东省 东莞市 ] [详细地址] [东城大道100号]"));
    }
}
