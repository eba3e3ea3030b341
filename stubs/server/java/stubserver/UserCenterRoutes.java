// Stand-in for the lender's server (used by tests and the start command): the /usercenter routes and the file upload.
package stubserver;

import static stubserver.LenderServer.obj;
import static stubserver.LenderServer.put;

import java.util.*;

import org.json.*;

/** User centre: init, SMS and image codes, register and login, passwords, profile, messages, version. */
final class UserCenterRoutes {
    private UserCenterRoutes() {
    }

    static void register(LenderServer s) {
        Store st = s.store;
        String p = "/usercenter/sys/", u = "/usercenter/user/";

        s.route(p + "init", false, q -> init(st, q));

        s.route(p + "getImagecodeCheck", false, q -> {
            String mobile = mobile(q);
            q.needInt("type");
            if (st.usersByMobile.containsKey(mobile)) throw new ApiError(1100002, "该手机号已注册");
            return null;
        });

        s.route(p + "checkImagecode", false, q -> {
            String mobile = q.need("mobile"), want = st.imageCodes.get(mobile);
            if (want == null || !want.equalsIgnoreCase(q.need("imagecode"))) throw new ApiError(1000009, "图形验证码错误");
            st.imageCodes.remove(mobile);
            return null;
        });

        s.route(p + "sendPhoneCode", false, q -> {
            String mobile = mobile(q);
            int type = q.needInt("type");
            Store.User user = st.usersByMobile.get(mobile);
            if ((type == 1 || type == 5) && user != null) throw new ApiError(1100002, "该手机号已注册");
            if ((type == 2 || type == 3) && user == null) throw new ApiError(1100001, "该手机号未注册");
            if ((type == 4 || type == 5 || type == 9) && q.user == null) throw new ApiError(1000006, "登录已失效，请重新登录");
            if ((type == 4 || type == 9) && !q.user.mobile.equals(mobile)) throw new ApiError(1100011, "手机号与当前账户不一致");
            st.issueSms(mobile, type);
            put(q.extra, "needIdcard", (type == 3 || type == 4) && user != null && user.app.idcard != null ? 1 : 0);
            return null;
        });

        s.route(p + "checkSmscode", false, q -> {
            st.checkSms(q.need("mobile"), q.needInt("type"), q.need("code"), false);
            return null;
        });

        s.route(p + "registerByCode", false, q -> {
            String mobile = mobile(q), pw = q.need("password"), code = q.need("code");
            if (st.usersByMobile.containsKey(mobile)) throw new ApiError(1100002, "该手机号已注册");
            checkPasswordRule(pw);
            st.checkSms(mobile, 1, code, true);
            Store.User user = new Store.User();
            user.id = st.nextId("u");
            user.accountid = st.nextId("a");
            user.mobile = mobile;
            user.created = q.now;
            st.setPassword(user, pw);
            st.usersByMobile.put(mobile, user);
            st.usersById.put(user.id, user);
            st.message(user, "欢迎注册", "欢迎使用！完成身份、银行卡、地址、联系人和视频资料即可申请额度。");
            return loggedIn(st, q, user);
        });

        s.route(p + "loginByPass", false, q -> {
            Store.User user = registered(st, q.need("mobile"));
            String pw = q.need("password");
            int max = Math.max(1, st.data.optJSONObject("config").optInt("max_login_error_num", 5));
            if (user.loginErrors < max && Store.checkSecret(user.salt, user.pwHash, pw)) return loggedIn(st, q, user);
            if (user.loginErrors < max) user.loginErrors++;
            if (user.loginErrors >= max) throw new ApiError(1100008, "密码错误次数过多，请使用验证码登录");
            throw new ApiError(1100003, "密码错误，还可尝试" + (max - user.loginErrors) + "次");
        });

        s.route(p + "loginByCode", false, q -> {
            Store.User user = registered(st, q.need("mobile"));
            st.checkSms(user.mobile, 2, q.need("code"), true);
            return loggedIn(st, q, user);
        });

        s.route(p + "findPassByCode", false, q -> {
            Store.User user = registered(st, q.need("mobile"));
            String pw = q.need("password"), code = q.need("code");
            checkPasswordRule(pw);
            st.checkSms(user.mobile, 3, code, false);
            if (q.optInt("needIdcard", 0) == 1) checkIdcard(user, q.opt("idcard"));
            st.checkSms(user.mobile, 3, code, true);
            changePassword(st, user, pw);
            return null;
        });

        s.route(u + "mofidyPassByCode", true, q -> {
            String mobile = q.need("mobile"), pw = q.need("password"), code = q.need("code");
            if (!q.user.mobile.equals(mobile)) throw new ApiError(1100011, "手机号与当前账户不一致");
            checkPasswordRule(pw);
            st.checkSms(mobile, 4, code, false);
            checkIdcard(q.user, q.opt("idcard"));
            st.checkSms(mobile, 4, code, true);
            changePassword(st, q.user, pw);
            return null;
        });

        s.route(p + "getUserInfo", true, q -> userJson(st, q, q.user));

        s.route(p + "logout", true, q -> {
            st.sessions.remove(q.opt("token"));
            return null;
        });

        s.route(p + "checkUpdate", false, q -> {
            JSONObject r = st.newerRelease;
            if (r == null || r.optInt("versioncode") <= q.optInt("versioncode", 0)) throw new ApiError(1000013, "已是最新版本");
            return copy(r);
        });

        s.route(u + "updateHeadimgId", true, q -> {
            String id = ownFile(st, q, q.need("headimgid")).id;
            q.user.headimgid = id;
            return obj("headimgid", id, "headimgoriginalurl", q.fileUrl(id), "headimgthumbnailurl", q.fileUrl(id));
        });

        s.route(u + "setCashPass", true, q -> {
            String pw = cashPassword(q);
            checkIdcard(q.user, q.opt("idcard"));
            st.setCashPassword(q.user, pw);
            q.user.cashErrorsByDay.clear();
            return null;
        });

        s.route(u + "mofidyCashPassByCode", true, q -> {
            String pw = cashPassword(q);
            st.checkSms(q.user.mobile, 4, q.need("code"), true);
            st.setCashPassword(q.user, pw);
            q.user.cashErrorsByDay.clear();
            return null;
        });

        s.route(u + "mofidyModileOnStep1", true, q -> {
            st.checkSms(q.user.mobile, 4, q.need("code"), true);
            return null;
        });

        s.route(u + "mofidyModile", true, q -> {
            String mobile = mobile(q), code = q.need("code");
            if (st.usersByMobile.containsKey(mobile)) throw new ApiError(1100002, "该手机号已注册");
            st.checkSms(mobile, q.optInt("type", 5), code, true);
            st.usersByMobile.remove(q.user.mobile);
            q.user.mobile = mobile;
            q.user.changephoneflag = 1;
            st.usersByMobile.put(mobile, q.user);
            return loggedIn(st, q, q.user);
        });

        s.route(u + "suggest", false, q -> {
            st.suggestions.add(obj("userid", q.user == null ? "" : q.user.id, "content", q.need("content"),
                    "contact", q.opt("contact"), "createtime", Store.fmt(q.now)));
            return null;
        });

        s.route(p + "msglist", false, q -> {
            JSONArray list = new JSONArray(), notices = st.data.optJSONArray("notices");
            for (int i = 0; i < notices.length(); i++) {
                JSONObject n = notices.optJSONObject(i);
                if (q.opt("type").isEmpty() || q.opt("type").equals(n.optString("type")))
                    list.put(obj("id", n.optString("id"), "title", n.optString("title"), "content", n.optString("content"),
                            "url", n.optString("url"), "createtime", n.optString("createtime")));
            }
            return list;
        });

        s.route(u + "msglist", true, q -> {
            int page = Math.max(0, q.optInt("pageindex", 0)), size = Math.max(1, q.optInt("pagesize", 15));
            List<Store.Message> all = q.user.messages;
            JSONArray list = new JSONArray();
            for (int i = all.size() - 1 - page * size, n = 0; i >= 0 && n < size; i--, n++) {
                Store.Message m = all.get(i);
                list.put(obj("id", m.id, "msgtitle", m.title, "msgcontent", m.content, "msgopenurl", m.url,
                        "createtime", Store.fmt(m.created), "readflag", m.read ? 1 : 0));
                m.read = true;
            }
            return list;
        });

        s.route(p + "batchInsertStatistics", false, q -> {
            JSONArray rows = new JSONArray(q.need("data"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r == null || r.optString("eventid").isEmpty()) throw new ApiError(1000002, "参数错误: data");
                st.statistics.add(obj("userid", q.user == null ? "" : q.user.id, "eventid", r.optString("eventid"),
                        "starttime", r.optString("starttime"), "result", r.optString("result")));
            }
            return null;
        });

        s.route(p + "updateDeviceToken", true, q -> {
            q.user.clientid = q.need("clientid");
            return null;
        });
    }

    /** init: device info stored; lists sent only when the client's time stamp differs; addresses from the Host header. */
    private static Object init(Store st, Req q) {
        JSONObject dev = fields(q), d = new JSONObject(), data = st.data, times = data.optJSONObject("times");
        st.devices.add(dev);
        if (q.user != null) q.user.device = dev;
        String base = q.base();
        put(d, "api_all_url", obj("api_file_url", base + "/file", "api_usercenter_url", base + "/usercenter", "api_api_url", base + "/api"),
                "advert", copy(data.optJSONObject("advert")), "periodrateconfig", copy(data.optJSONObject("periodrateconfig")),
                "creditline", copy(data.optJSONObject("creditline")), "config", copy(data.optJSONObject("config")),
                "help_type_list", copy(data.optJSONArray("help_type_list")), "faq_all_url", new JSONObject());
        if (st.newerRelease != null) put(d, "updateinfo", copy(st.newerRelease));
        if (st.welcomeAdvert != null) d.optJSONObject("advert").optJSONArray("welcome").put(copy(st.welcomeAdvert));
        if (st.forceMessage != null) put(d, "is_update_version", copy(st.forceMessage));
        JSONArray notices = new JSONArray(), src = data.optJSONArray("notices");
        for (int i = 0; i < src.length(); i++)
            notices.put(obj("summary", src.optJSONObject(i).optString("content"), "url", src.optJSONObject(i).optString("url"),
                    "type", src.optJSONObject(i).optInt("type", 1)));
        put(d, "notice_list", notices);
        for (Iterator<String> it = data.optJSONObject("pages").keys(); it.hasNext(); ) {
            String k = it.next();
            put(d, k, base + "/page/" + k);
        }
        for (Iterator<String> it = data.optJSONObject("faqpages").keys(); it.hasNext(); ) {
            String k = it.next();
            put(d.optJSONObject("faq_all_url"), k, base + "/page/" + k);
        }
        JSONObject sys = obj("IOS_APP_LIST_TIME", times.optString("IOS_APP_LIST_TIME"), "banklistTime", times.optString("banklistTime"),
                "cashpurposeTime", times.optString("cashpurposeTime"), "arealistTime", times.optString("arealistTime"));
        if (!times.optString("banklistTime").equals(q.opt("banklistTime"))) {
            JSONArray debit = new JSONArray(), credit = new JSONArray(), banks = data.optJSONArray("banks");
            for (int i = 0; i < banks.length(); i++) {
                JSONObject b = banks.optJSONObject(i);
                if (Store.bankHasType(b, 1)) debit.put(bankRow(b, base));
                if (Store.bankHasType(b, 2)) credit.put(bankRow(b, base));
            }
            put(sys, "banklist", debit, "creditlist", credit);
        }
        if (!times.optString("cashpurposeTime").equals(q.opt("cashpurposeTime"))) put(sys, "cashpurpose", copy(data.optJSONArray("cashpurpose")));
        if (!times.optString("arealistTime").equals(q.opt("arealistTime"))) put(sys, "arealist", copy(data.optJSONArray("arealist")));
        return put(d, "system", sys);
    }

    private static JSONObject bankRow(JSONObject b, String base) {
        String code = b.optString("bankcode");
        return obj("bankcode", code, "bankname", b.optString("bankname"), "orderno", b.optInt("orderno"),
                "commonflag", b.optInt("commonflag", 1), "icon", base + "/file/logo/" + code, "background", base + "/file/bg/" + code);
    }

    /** POST /file/upload (multipart: token, type, mode, file...): stores each file; data is the first {id, url, turl} plus "list". */
    static Object upload(LenderServer s, Req q, Map<String, Multipart.Part> parts) {
        if (parts == null) throw new ApiError(1000002, "请使用 multipart/form-data 上传");
        JSONArray list = new JSONArray();
        for (Multipart.Part part : parts.values()) {
            if (part.filename == null && !part.name.equals("file")) continue;
            if (part.body.length == 0) throw new ApiError(1000002, "文件为空");
            Store.FileRec f = new Store.FileRec();
            f.id = s.store.hex(8);
            f.owner = q.user.id;
            f.type = q.opt("type"); f.mode = q.opt("mode");
            f.name = part.filename == null ? "file" : part.filename;
            f.contentType = part.contentType;
            f.bytes = part.body;
            f.created = q.now;
            s.store.files.put(f.id, f);
            list.put(obj("id", f.id, "url", q.fileUrl(f.id), "turl", q.fileUrl(f.id)));
        }
        if (list.length() == 0) throw new ApiError(1000002, "缺少参数: file");
        return put(copy(list.optJSONObject(0)), "list", list);
    }

    /** A file the request's user uploaded, else 1000004. */
    static Store.FileRec ownFile(Store st, Req q, String id) {
        Store.FileRec f = st.files.get(id);
        if (f == null || !f.owner.equals(q.user.id)) throw new ApiError(1000004, "文件不存在: " + id);
        return f;
    }

    /** The user object, as ParseUtils.parseUserInfo and MeFragment read it. */
    static JSONObject userJson(Store st, Req q, Store.User u) {
        return obj("id", u.id, "accountid", u.accountid, "city", "", "createtime", Store.fmt(u.created), "idcard", u.idcard,
                "username", u.mobile, "nickname", u.mobile.substring(0, 3) + "****" + u.mobile.substring(7), "realname", u.realname,
                "mobile", u.mobile, "remark", "", "sex", u.sex, "status", 1, "usertype", 1, "headimgid", u.headimgid,
                "headimgoriginalurl", q.fileUrl(u.headimgid), "headimgthumbnailurl", q.fileUrl(u.headimgid),
                "videoId", u.app.mediaId == null ? "" : u.app.mediaId, "passwordflag", 1, "cashpassflag", u.cashHash == null ? 0 : 1,
                "messagecount", st.unread(u), "carriercode", "", "totalincome", 0, "invitedcount", 0,
                "changephoneflag", u.changephoneflag, "zmxyAuthUrl", "");
    }

    /** All fields but the token, plus the time received. */
    static JSONObject fields(Req q) {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : q.fields.entrySet()) if (!e.getKey().equals("token")) put(o, e.getKey(), e.getValue());
        return put(o, "receivedtime", Store.fmt(q.now));
    }

    private static JSONObject loggedIn(Store st, Req q, Store.User user) {
        user.loginErrors = 0;
        Store.Session session = st.issueToken(user);
        put(q.extra, "token", session.token, "token_expire", session.expire);
        return userJson(st, q, user);
    }

    private static void changePassword(Store st, Store.User user, String pw) {
        st.setPassword(user, pw);
        user.loginErrors = 0;
        st.revokeTokens(user);
    }

    private static Store.User registered(Store st, String mobile) {
        Store.User user = st.usersByMobile.get(mobile);
        if (user == null) throw new ApiError(1100001, "该手机号未注册");
        return user;
    }

    private static String mobile(Req q) {
        if (!Store.mobileOk(q.need("mobile"))) throw new ApiError(1100010, "手机号格式不正确");
        return q.need("mobile");
    }

    private static void checkPasswordRule(String pw) {
        if (pw.length() < 6 || pw.length() > 12) throw new ApiError(1100006, "密码须为6-12位");
    }

    private static String cashPassword(Req q) {
        String pw = q.need("password");
        if (!pw.matches("\\d{6}")) throw new ApiError(1100012, "交易密码须为6位数字");
        return pw;
    }

    /** When the user has an ID card on file, the given number must match it (else 1100005). */
    private static void checkIdcard(Store.User user, String idcard) {
        if (user.app.idcard != null && !user.app.idcard.cardno.equalsIgnoreCase(idcard)) throw new ApiError(1100005, "身份证号不正确");
    }

    /** A deep copy of a JSONObject or JSONArray, so a reply never shares the reference data. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T json) {
        try {
            return (T) new JSONTokener(json.toString()).nextValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
