/*
 * Robolectric tests for the contacts step: picking three contacts from the phone's address book,
 * editing them, and the errors for missing, landline, own or repeated numbers. AddressBook is a
 * content provider registered under the contacts authority whose rows come from the static PEOPLE
 * list. openContacts refills that list and grants contact and call-log permissions before opening
 * the step. pick answers the step's pick intent with a phone URI whose last segment indexes
 * PEOPLE.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.utils.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ContactStepTest extends ServerTestBase {

    /** The phone's address book: row i of PEOPLE at content://com.android.contacts/data/phones/i. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static and shared across tests, so openContacts clears it before each use. Each entry is
         * a name followed by a number.
         */
        static final List<String[]> PEOPLE = new ArrayList<>();

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            // Projection, selection and sort are ignored, and the row is PEOPLE at the URI's last
            // segment. An index outside the list or a non-numeric segment throws.
            cursor.addRow(PEOPLE.get(Integer.parseInt(uri.getLastPathSegment())));
            return cursor;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ArchivesActivity step;

    private ArchivesActivity openContacts(String mobile, String[]... people) throws Exception {
        registerUser(mobile, "secret1");
        AddressBook.PEOPLE.clear();
        Collections.addAll(AddressBook.PEOPLE, people);
        // The provider is registered under com.android.contacts, so the URIs that pick returns
        // resolve to PEOPLE.
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        // Also stores the step in the field that pick and error read.
        return step = openStep(15, 2, 2, 2, 0, 0);
    }

    /** Taps the slot's phone and picks person i in the contacts screen. */
    private void pick(int slot, int person) {
        step.findViewById(slot).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(step).getNextStartedActivityForResult();
        // The step must ask for a contact with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The result's data URI selects the person by index.
        shadowOf(step).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/" + person)));
    }

    private String error() {
        return ((android.widget.TextView) step.findViewById(R.id.tv_contact_error)).getText().toString();
    }

    @Test
    public void threeContactsPickedEditedAndSubmitted() throws Exception {
        openContacts("13700000021", new String[]{"王父", "139 0000-0001"}, new String[]{"李友", "13900000002"}, new String[]{"赵同", "13900000003"});
        pick(R.id.contact_fragment_my_family_phone, 0);
        pick(R.id.contact_fragment_my_friend_phone, 1);
        pick(R.id.contact_fragment_my_colleague_phone, 2);
        // "139 0000-0001" is shown as "13900000001", so spaces and dashes are stripped.
        assertTrue(shown(step).contains("[姓名] [王父] [手机号] [13900000001]"));
        type(step.findViewById(R.id.contact_fragment_my_family_name), "王大父");
        step.findViewById(R.id.contact_fragment_submit).performClick();
        waitFor(step::isFinishing);
        assertEquals(step.getString(R.string.contact_fragment_save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(homeStatus().dataing.isContactFinish);
    }

    @Test
    public void missingInvalidOwnOrRepeatedNumberShowsItsMessage() throws Exception {
        openContacts("13700000022", new String[]{"王父", "13900000001"}, new String[]{"座机", "020-87654321"},
                new String[]{"自己", "13700000022"}, new String[]{"李友", "139 0000 0001"});
        pick(R.id.contact_fragment_my_family_phone, 0);
        step.findViewById(R.id.contact_fragment_submit).performClick();
        // With only one contact picked, submit shows the common tip.
        assertEquals(step.getString(R.string.contact_fragment_common_user_tips), error());
        pick(R.id.contact_fragment_my_friend_phone, 1);
        // A landline number is refused as not a mobile.
        assertEquals(step.getString(R.string.contact_fragment_not_mobile_user_tips), error());
        pick(R.id.contact_fragment_my_friend_phone, 2);
        // The user's own number is refused.
        assertEquals(step.getString(R.string.contact_fragment_user_tips_1), error());
        pick(R.id.contact_fragment_my_friend_phone, 3);
        // "139 0000 0001" matches the family number once its spaces are removed, so it is refused
        // as a duplicate.
        assertEquals(step.getString(R.string.contact_fragment_mobile_double_tip), error());
        assertEquals(false, step.isFinishing());
    }

    @Test
    public void longNamePickedIntoTheFocusedFieldStaysWholeAndAModifiedSubmitOpensTheOverviewOnce() throws Exception {
        openContacts("13700000023", new String[]{"王父", "13900000001"}, new String[]{"李友", "13900000002"},
                new String[]{"赵同", "13900000003"}, new String[]{"上官婉儿上官婉儿上官婉儿", "13900000004"});
        // With resubmit set, a successful submit must start the overview exactly once.
        AppState.resubmit = true;
        pick(R.id.contact_fragment_my_family_phone, 0);
        pick(R.id.contact_fragment_my_friend_phone, 1);
        pick(R.id.contact_fragment_my_colleague_phone, 2);
        android.widget.EditText name = step.findViewById(R.id.contact_fragment_my_family_name);
        name.requestFocus();
        // The long name is picked while the name field has focus, and the full twelve characters
        // must remain.
        pick(R.id.contact_fragment_my_family_phone, 3);
        name.requestFocus();
        assertEquals("上官婉儿上官婉儿上官婉儿", name.getText().toString());
        step.findViewById(R.id.contact_fragment_submit).performClick();
        waitFor(step::isFinishing);
        assertEquals(1, overviewsStarted());
    }
}
