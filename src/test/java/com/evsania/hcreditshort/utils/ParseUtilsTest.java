/*
 * Runs hand-built server replies through ParseUtils and checks where their contents land: the
 * record tables, SharedPrefs, ApiUrls, AmountLimits, NavigationUtils and UserContext. reply wraps
 * a JSON string as a result object, and init builds a full app-config reply in which only the
 * "system" block varies, so each test chooses which lists are sent. Tables keep their rows between
 * calls within a test, so later calls are checked against what earlier ones left.
 */
package com.evsania.hcreditshort.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.dao.AdvertRecord;
import com.evsania.hcreditshort.dao.AreaRecord;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.dao.CashPurposeRecord;
import com.evsania.hcreditshort.dao.ContactRecord;
import com.evsania.hcreditshort.dao.VersionRecord;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.net.AmountLimits;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.net.base.ResultItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseUtilsTest {

    /**
     * A bare JSON member without braces, meant to be spliced into the system block. It holds a
     * level-1 row 310000 and a level-2 row 310100 whose parentcode points at it.
     */
    private static final String AREAS = "\"arealist\":[{\"areacode\":\"310000\",\"areaname\":\"上海市\",\"datalevel\":1,\"orderno\":1,\"parentcode\":\"0\"},"
            + "{\"areacode\":\"310100\",\"areaname\":\"上海市\",\"datalevel\":2,\"orderno\":1,\"parentcode\":\"310000\"}]";

    @Before
    public void setUp() {
    }

    /**
     * The whole JSON body becomes result.data, and retcode is copied from its "retcode" key, so
     * result.retcode always matches the body; every reply here sends 200.
     */
    static DynaCommonResult reply(String json) throws Exception {
        DynaCommonResult result = new DynaCommonResult();
        result.data = new ResultItem(new JSONObject(json));
        result.retcode = result.data.getInt("retcode");
        return result;
    }

    /**
     * The system argument goes between the braces of "system", so it must be zero or more
     * comma-separated members with no trailing comma; init("\"arealist\":[]") yields
     * "system":{"arealist":[]}.
     */
    private static String init(String system) {
        return "{\"retcode\":200,\"data\":{"
                + "\"updateinfo\":{\"versionno\":\"3\",\"versionname\":\"1.3\",\"downloadurl\":\"http://h/file/app\",\"updateforce\":1},"
                + "\"advert\":{\"welcome\":[{\"adverttype\":1,\"adverturl\":\"http://h/ad.png\",\"opencontent\":\"http://h/ad\",\"openmode\":1}],\"hometop\":[]},"
                + "\"api_all_url\":{\"api_file_url\":\"http://h/file\",\"api_usercenter_url\":\"http://h/usercenter\",\"api_api_url\":\"http://h/api\"},"
                + "\"periodrateconfig\":{\"3\":\"0.03\",\"6\":\"0.02\",\"12\":\"0.01\"},\"creditline\":{\"min\":\"600\",\"max\":\"9000\"},"
                + "\"config\":{\"max_login_error_num\":4,\"virtual_number_list\":\"170\"},\"abouturl\":\"http://h/about\","
                + "\"system\":{" + system + "}}}";
    }

    @Test
    public void initReplyFillsTablesSettingsAndServerAddresses() throws Exception {
        // banklist rows are stored with banktype 1 and creditlist rows with banktype 2, which is
        // how the two lists are told apart when queried.
        ParseUtils.saveAppConfig(reply(init("\"banklistTime\":\"t1\",\"banklist\":[{\"bankcode\":\"ICBC\",\"bankname\":\"工商银行\"}],"
                + "\"creditlist\":[{\"bankcode\":\"CMB\",\"bankname\":\"招商银行\"}],\"cashpurpose\":[{\"purposecode\":\"1\",\"purposename\":\"旅游\"}]," + AREAS)));

        assertEquals(1, BankRecord.find(BankRecord.class, "banktype = ?", "1").size());
        assertEquals("CMB", BankRecord.find(BankRecord.class, "banktype = ?", "2").get(0).bankcode);
        assertEquals(1, CashPurposeRecord.count(CashPurposeRecord.class));
        assertEquals("上海市", AreaBankLookup.getAreaName("310100"));
        assertEquals("1.3", VersionRecord.listAll(VersionRecord.class).get(0).versionname);
        assertEquals(1, AdvertRecord.count(AdvertRecord.class));
        assertEquals("http://h/api/credit/queryMainStatus", ApiUrls.getInstance().getMainStatusUrl());
        assertEquals("http://h/usercenter", SharedPrefs.getString("api_usercenter_url"));
        assertEquals("http://h/about", SharedPrefs.getString("about_url"));
        assertEquals("t1", SharedPrefs.getString("bank_list_time"));
        // The rate sent under periodrateconfig key "3" (0.03) is read back as rates.get(1). The
        // creditline max arrives as the string "9000" but is stored as the number 9000.
        assertEquals(0.03, AmountLimits.rates.get(1).doubleValue(), 1e-9);
        assertEquals(9000, AmountLimits.maxAmount, 0);
        assertEquals(4, AmountLimits.maxLoginErrorNum);
        assertTrue(NavigationUtils.isVirtualMobile("17012345678"));
    }

    @Test
    public void bundledAssetKeepsServerAreasWhileEmptyListsClearAndMissingListsKeep() throws Exception {
        ParseUtils.saveAppConfig(reply(init("\"banklist\":[{\"bankcode\":\"ICBC\"}]," + AREAS)));
        // A null reply leaves the two areas from the earlier reply in place, yet raises the type-1
        // banks from one to four and fills the cash purposes. So null does not clear the tables
        // but does replace some lists.
        ParseUtils.saveAppConfig(null);
        assertEquals(2, AreaRecord.count(AreaRecord.class));
        assertEquals(4, BankRecord.find(BankRecord.class, "banktype = ?", "1").size());
        assertTrue(CashPurposeRecord.count(CashPurposeRecord.class) > 0);

        // An empty arealist deletes every area row, while banklist, absent from this reply, leaves
        // the four bank rows as they were.
        ParseUtils.saveAppConfig(reply(init("\"arealist\":[]")));
        assertEquals(0, AreaRecord.count(AreaRecord.class));
        assertEquals(4, BankRecord.find(BankRecord.class, "banktype = ?", "1").size());
    }

    @Test
    public void homeStatusStringsMapToTheirCodes() throws Exception {
        UserContext.saveUser(new com.evsania.hcreditshort.model.UserInfo.UserInfoBuilder().accountId("7").mobile("13800000002").build());
        String[] statuses = {"DATA", "PREP", "REFUSE", "WITHDRAWAL", "WITHDRAWING", "REPAYMENT", "OVERDUE", "WITHDRAWFAIL", "NOTSTARTREPAYMENT", "SOMETHING_NEW"};
        // codes[i] is the status expected for statuses[i]; for example, WITHDRAWFAIL maps to 91
        // and the unknown SOMETHING_NEW maps to 0. The status string is the assertion message, so
        // a failure names it.
        int[] codes = {1, 3, 5, 6, 9, 10, 13, 91, 16, 0};
        for (int i = 0; i < statuses.length; i++) {
            HomeStatusInfo info = ParseUtils.parseHomeStatus(reply("{\"retcode\":200,\"data\":{\"status\":\"" + statuses[i] + "\"}}"));
            assertEquals(statuses[i], codes[i], info.status);
        }
        // A reply with no data object gives status 14, which differs from the 0 given for an
        // unknown string.
        assertEquals(14, ParseUtils.parseHomeStatus(reply("{\"retcode\":200}")).status);
    }

    @Test
    public void dataingStatusMirrorsTheApplicationIntoLocalTables() throws Exception {
        UserContext.saveUser(new com.evsania.hcreditshort.model.UserInfo.UserInfoBuilder().accountId("8").mobile("13800000003").build());
        // DATAING maps to 2, and its applyamount of 3000 becomes the expected amount. A non-empty
        // contactList marks the contact step finished while the bank step stays unfinished, and
        // the contacts are saved under the current user's accountId 8.
        HomeStatusInfo info = ParseUtils.parseHomeStatus(reply("{\"retcode\":200,\"data\":{\"status\":\"DATAING\",\"applyamount\":3000,"
                + "\"contactList\":[{\"contactname\":\"王五\",\"contactphone\":\"13900000000\",\"contacttype\":4}]}}"));
        assertEquals(2, info.status);
        assertEquals(3000, NavigationUtils.getExpectAmount());
        assertTrue(info.dataing.isContactFinish);
        assertFalse(info.dataing.isBankFinish);
        assertEquals("王五", ContactRecord.find(ContactRecord.class, "accountId = ?", "8").get(0).contactname);

        // A later DATA status deletes the contact rows mirrored for this account.
        ParseUtils.parseHomeStatus(reply("{\"retcode\":200,\"data\":{\"status\":\"DATA\"}}"));
        assertEquals(0, ContactRecord.find(ContactRecord.class, "accountId = ?", "8").size());
    }

    @Test
    public void userReplyBecomesTheCurrentUser() throws Exception {
        // token and token_expire are read from the top level of the reply, beside data, while the
        // user fields come from inside data. headimgthumbnailurl is returned by getHeadimgUrl, and
        // cashpassflag is also written to SharedPrefs.
        ParseUtils.parseUserInfo(reply("{\"retcode\":200,\"token\":\"abc\",\"token_expire\":99,"
                + "\"data\":{\"accountid\":\"9\",\"mobile\":\"13800000009\",\"realname\":\"李四\",\"cashpassflag\":1,\"headimgthumbnailurl\":\"http://h/file/1\"}}"));
        assertEquals("abc", UserContext.token);
        assertEquals(99, UserContext.tokenExpire);
        assertEquals("9", UserContext.getCurrentUser().getAccountId());
        assertEquals("李四", UserContext.getCurrentUser().getRealname());
        assertEquals("http://h/file/1", UserContext.getCurrentUser().getHeadimgUrl());
        assertEquals(1, SharedPrefs.getInt("cashpass_flag"));
    }

    @Test
    public void bankCardsAreSplitByList() throws Exception {
        // Without a data object, parseBankCards returns null rather than an empty map.
        assertNull(ParseUtils.parseBankCards(reply("{\"retcode\":200}").data));
        // Cards are grouped by banktype: a credit card with banktype 2 fills key 2, and key 1 is
        // absent rather than mapped to an empty list.
        java.util.Map<Integer, java.util.ArrayList<com.evsania.hcreditshort.model.BankInfo>> cards = ParseUtils.parseBankCards(
                reply("{\"retcode\":200,\"data\":{\"credit\":[{\"id\":\"c1\",\"banktype\":2,\"repayday\":\"5\"}]}}").data);
        assertNotNull(cards);
        assertFalse(cards.containsKey(1));
        assertEquals("5", cards.get(2).get(0).repayday);
    }
}
