// Stand-in for the lender's server (used by tests and the start command): the /api routes, the status machine and the loan arithmetic.
//
// ID-card "OCR" (third/face/idcard): no recognition engine exists here, so the reading is taken from what the
// uploaded image itself carries as text. The server decodes the stored file's bytes as UTF-8 and looks for the card's
// printed labels, "姓名" followed by the name and "公民身份号码" followed by the 18-character number, wherever they
// stand: in a text chunk of the PNG or a comment of the JPEG, or simply appended after the image data. An image that
// carries neither gives empty fields, and the user types them.
package stubserver;

import static stubserver.LenderServer.obj;
import static stubserver.LenderServer.put;

import java.math.*;
import java.util.*;

import org.json.*;

/** Credit, card and loan endpoints and the state machine with the loan arithmetic. */
final class CreditRoutes {
    private CreditRoutes() {
    }

    /** The application items: five screens plus the living body (stored by saveCard's mediaid). */
    static final String[] ITEMS = {"idcard", "bank", "address", "contact", "media", "vivocheck"};

    /** How long the quick (machine) review of an application may take before it goes to a reviewer. */
    static final long MACHINE_REVIEW = 30 * Store.MINUTE;

    static void register(LenderServer s) {
        Store st = s.store;
        String c = "/api/credit/", u = "/api/user/";

        s.route(c + "saveCard", true, q -> {
            String name = q.need("cardname"), no = q.need("cardno").toUpperCase(), media = q.opt("mediaid");
            if (!Store.idValid(no)) throw new ApiError(1100007, "身份证号码不正确");
            for (Store.User other : st.usersById.values())
                if (other != q.user && no.equalsIgnoreCase(other.idcard)) throw new ApiError(1100013, "该身份证已被其他账户使用");
            String pos = UserCenterRoutes.ownFile(st, q, q.need("posimageid")).id, opp = UserCenterRoutes.ownFile(st, q, q.need("oppimageid")).id;
            if (!media.isEmpty()) UserCenterRoutes.ownFile(st, q, media);
            Store.Application a = q.user.app;
            Store.IdCard card = a.idcard == null ? new Store.IdCard() : a.idcard;
            card.id = card.id == null ? st.nextId("c") : card.id;
            card.cardname = name;
            card.cardno = no;
            card.posimageid = pos;
            card.oppimageid = opp;
            card.entertype = q.optInt("entertype", 1);
            card.starttime = q.opt("starttime");
            card.endtime = q.opt("endtime");
            a.idcard = card;
            if (!media.isEmpty()) {
                a.vivoMediaId = media;
                a.vivoId = a.vivoId == null ? st.nextId("v") : a.vivoId;
                a.errors.remove("vivocheck");
            }
            q.user.realname = name;
            q.user.idcard = no;
            q.user.sex = (no.charAt(16) - '0') % 2 == 1 ? 1 : 2;
            touch(a, "idcard");
            return obj("isModify", editable(a), "isModifyImages", editable(a));
        });

        s.route("/api/third/face/idcard", true, q -> {
            // The "OCR" reads the card's printed lines from the text the stored image carries (see the top of this file)
            String text = new String(UserCenterRoutes.ownFile(st, q, q.need("imageid")).bytes, java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("姓名\\s*(\\p{IsHan}{2,15})").matcher(text),
                    no = java.util.regex.Pattern.compile("公民身份号码\\s*(\\d{17}[\\dXx])").matcher(text);
            return obj("cardName", name.find() ? name.group(1) : "", "cardNo", no.find() ? no.group(1) : "");
        });

        s.route("/api/third/getBankInfo", true, q -> {
            Object[] hit = bin(st, q.need("banknumber"));
            JSONObject bank = (JSONObject) hit[0];
            return obj("bankcode", bank.optString("bankcode"), "bankname", bank.optString("bankname"), "cardType", hit[1]);
        });

        s.route(c + "saveBank", true, q -> {
            Store.Application a = q.user.app;
            int op = q.optInt("operatetype", 1);
            if (op == 3) {
                creditCard(a, q.need("id")).repayday = repayday(q);
                return null;
            }
            Store.Card card;
            if (op == 2) {   // credit card: the number comes in "bankcode", the bank in "bankno"
                JSONObject bank = st.banks.get(q.need("bankno"));
                String no = q.need("bankcode").replaceAll("\\s", ""), validity = q.need("validityday");
                if (bank == null) throw new ApiError(1200001, "暂不支持该银行");
                if (!Store.luhn(no)) throw new ApiError(1200002, "银行卡号不正确");
                if (st.binLookup(no) != null && (Integer) st.binLookup(no)[1] != 2) throw new ApiError(1200005, "请添加信用卡");
                if (!validity.matches("\\d{4}(0[1-9]|1[0-2])")) throw new ApiError(1200007, "有效期格式应为YYYYMM");
                for (Store.Card other : a.credits) if (other.banknumber.equals(no)) throw new ApiError(1200008, "该信用卡已添加");
                card = new Store.Card(st.nextId("k"), bank, no, 2);
                card.repayday = repayday(q);
                card.validityday = validity;
                a.credits.add(card);
            } else {         // the user's single debit card: bound or replaced
                Object[] hit = bin(st, q.need("banknumber"));
                if ((Integer) hit[1] != 1) throw new ApiError(1200004, "请绑定借记卡");
                card = new Store.Card(a.debit == null ? st.nextId("k") : a.debit.id, (JSONObject) hit[0], q.need("banknumber").replaceAll("\\s", ""), 1);   // a change keeps the card's id
                card.openprovince = q.opt("openprovince");
                card.opencity = q.opt("opencity");
                a.debit = card;
                touch(a, "bank");
            }
            return obj("id", card.id);
        });

        s.route(c + "deleteBank", true, q -> {
            Store.Application a = q.user.app;
            if (a.debit != null && a.debit.id.equals(q.need("id"))) throw new ApiError(1200003, "借记卡不能删除，请更换");
            a.credits.remove(creditCard(a, q.need("id")));
            return null;
        });

        s.route(c + "queryBankList", true, q -> {
            Store.Application a = q.user.app;
            JSONArray card = new JSONArray(), credit = new JSONArray();
            if (a.debit != null) card.put(cardJson(q, a.debit));
            for (Store.Card k : a.credits) credit.put(cardJson(q, k));
            return obj("card", card, "credit", credit);
        });

        s.route(c + "saveAddress", true, q -> {
            Store.Application a = q.user.app;
            Store.Address home = address(st, q.need("livearea"), q.need("liveaddr"), 1), work = address(st, q.need("workarea"), q.need("workaddr"), 2);
            work.companyname = q.need("companyname");
            work.companyzone = q.opt("companyzone");
            work.comptelephone = q.opt("companyphone");
            work.compextensionnum = q.opt("companyext");
            for (Store.Address ad : new Store.Address[]{home, work}) {
                ad.id = a.addresses.containsKey(ad.type) ? a.addresses.get(ad.type).id : st.nextId("d");
                a.addresses.put(ad.type, ad);
            }
            touch(a, "address");
            return null;
        });

        s.route(c + "saveContact", true, q -> {
            Store.Application a = q.user.app;
            Map<Integer, Store.Contact> next = new LinkedHashMap<>();
            for (int type : new int[]{4, 6, 7}) {   // "name&phone": family, friend, colleague
                String raw = q.need("contact" + type);
                int amp = raw.lastIndexOf('&');
                Store.Contact ct = new Store.Contact(a.contacts.containsKey(type) ? a.contacts.get(type).id : st.nextId("t"),
                        amp < 0 ? "" : raw.substring(0, amp).trim(), raw.substring(amp + 1).replaceAll("[^0-9]", "").replaceFirst("^86(1\\d{10})$", "$1"), type);
                if (ct.name.isEmpty()) throw new ApiError(1000002, "联系人姓名不能为空");
                if (!Store.mobileOk(ct.phone)) throw new ApiError(1300001, "联系人手机号须为11位手机号");
                if (ct.phone.equals(q.user.mobile)) throw new ApiError(1300001, "联系人手机号不能是本人手机号");
                for (Store.Contact other : next.values()) if (other.phone.equals(ct.phone)) throw new ApiError(1300001, "联系人手机号不能重复");
                next.put(type, ct);
            }
            a.contacts.putAll(next);
            touch(a, "contact");
            return null;
        });

        s.route(c + "saveMedia", true, q -> {
            Store.Application a = q.user.app;
            a.mediaId = UserCenterRoutes.ownFile(st, q, q.need("mediaid")).id;
            a.mediaId2 = q.opt("mediaid2").isEmpty() ? "" : UserCenterRoutes.ownFile(st, q, q.opt("mediaid2")).id;
            a.mediaRowId = a.mediaRowId == null ? st.nextId("e") : a.mediaRowId;
            touch(a, "media");
            return null;
        });

        s.route(c + "saveApplyAmount", true, q -> {
            long amount = Store.cents(q.need("applyamount"));
            if (amount < 0) throw new ApiError(1000002, "金额不能为负");
            q.user.app.applyamount = amount;
            return null;
        });

        s.route(c + "queryCreditStatus", true, q -> {
            Store.Application a = q.user.app;
            JSONObject list = new JSONObject();
            for (String item : ITEMS)
                put(list, item, a.errors.containsKey(item) ? errorItem(item, a.errors.get(item))
                        : obj("status", has(a, item) ? "completed" : "dataing", "msg", ""));
            return obj("errorlist", list, "sendSyncList", new JSONArray());
        });

        s.route(c + "submitCredit", true, q -> {
            Store.Application a = q.user.app;
            if (!editable(a)) throw new ApiError(1260000, "申请已提交，请勿重复提交");
            List<String> missing = new ArrayList<>();
            for (String item : ITEMS) if (!has(a, item)) missing.add(item);
            if (!missing.isEmpty()) throw new ApiError(1260001, "资料不完整: " + String.join(",", missing));
            q.user.device = UserCenterRoutes.fields(q);
            a.status = "PREP";
            a.committime = q.now;
            a.pretime = q.now + s.reviewDelayMillis;
            a.decidedAt = 0;
            a.errors.clear();
            return obj("isMore", false);
        });

        // Authorizations on the limit tab: type 0 sesame (third-party, stays 0), type 1 the operator (carrier)
        s.route(c + "queryMoreinfoList", true, q -> new JSONArray().put(obj("type", 0, "authstatus", 0))
                .put(obj("type", 1, "authstatus", q.user.operatorAuthTime > 0 ? 1 : 0)));

        // The operator authorization: the account's own number with its carrier service password (6 digits)
        s.route(c + "submitMoreInfo", true, q -> {
            if (q.optInt("type", -1) != 1) throw new ApiError(1000002, "不支持的授权类型");
            if (!q.need("mobile").equals(q.user.mobile)) throw new ApiError(1400001, "只能授权本人手机号");
            if (!q.need("servicepwd").matches("\\d{6}")) throw new ApiError(1400002, "服务密码为6位数字");
            q.user.operatorAuthTime = q.now;
            return obj("authstatus", 1);
        });

        s.route(c + "queryMainStatus", true, q -> {
            JSONObject d = mainData(s, q);
            if (st.operationsAdvert != null) put(d, "optshowconfig", UserCenterRoutes.copy(st.operationsAdvert));
            return d;
        });

        s.route(c + "saveGps", true, q -> {
            double lat = number(q, "latitude"), lng = number(q, "longitude");
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new ApiError(1000002, "经纬度超出范围");
            q.user.gps = obj("latitude", lat, "longitude", lng, "time", Store.fmt(q.now));
            return null;
        });

        s.route(c + "saveDeviceinfo", true, q -> {
            st.devices.add(q.user.device = UserCenterRoutes.fields(q));
            return null;
        });

        s.route(c + "queryProgress", true, CreditRoutes::progress);

        s.route(u + "applyWithdrawYh", true, q -> withdraw(s, q));

        s.route(u + "applyRepaymentYh", true, q -> repay(s, q));

        s.route(u + "repaymentBasePage", true, q -> {
            int page = Math.max(0, q.optInt("pageindex", 0)), size = Math.max(1, q.optInt("pagesize", 20));
            JSONArray list = new JSONArray();
            for (int i = q.user.loans.size() - 1 - page * size, n = 0; i >= 0 && n < size; i--, n++) list.put(loanSummary(q, q.user.loans.get(i)));
            return list;
        });

        s.route(u + "repaymentBaseSubList", true, q -> periodsJson(q, loan(q)));

        s.route(u + "repaymentInfo", true, q -> {
            Store.Loan l = loan(q);
            JSONArray pays = new JSONArray();
            for (long[] p : l.payments) pays.put(obj("amount", Store.yuan(p[0]), "time", Store.fmt(p[1])));
            return put(loanSummary(q, l), "periods", periodsJson(q, l), "payments", pays, "rate", l.rate, "purpose", l.purpose);
        });
    }

    // ------------------------------------------------------------------ the state machine

    /** Runs before every call that carries a valid token: review decision, disbursement, overdue. */
    static void evolve(LenderServer s, Store.User u) {
        Store st = s.store;
        long now = st.now();
        Store.Application a = u.app;
        if ("DATA".equals(a.status) || "DATAING".equals(a.status)) a.status = anyItem(a) ? "DATAING" : "DATA";
        boolean reviewing = "PREP".equals(a.status) || "APPROVALING".equals(a.status);
        if (reviewing && now >= a.pretime) decide(st, u, now);
        else if (reviewing && now - a.committime > MACHINE_REVIEW) a.status = "APPROVALING";   // past the quick review: by hand
        Store.Loan l = activeLoan(u);
        if (l != null && l.pending != null && now >= l.pending[2]) {   // the debit has gone through
            settle(st, u, l, l.pending[0], l.pending[1]);
            l.pending = null;
            l = activeLoan(u);
        }
        if (l == null) return;
        if ("WITHDRAWING".equals(l.state) && now >= l.expecttime) {
            l.state = "REPAYING";
            l.disbursedAt = now;
            l.showDisbursed = true;
            Store.Period first = l.periods.get(0);
            st.message(u, "放款成功", Store.yuanText(l.principal) + "元已发放至尾号" + Store.tail(a.debit.banknumber) + "的银行卡，首期应还"
                    + Store.yuanText(first.capital + first.fee) + "元，还款日" + Store.fmt(first.due).substring(0, 10) + "。");
        }
        if (l.pending != null) a.status = overdue(l, l.pending[1]) ? "OVERDUEREPAYMENTING" : "REPAYMENTING";
        else a.status = "WITHDRAWING".equals(l.state) ? "WITHDRAWING" : overdue(l, now) ? "OVERDUE" : now <= billOpens(l) ? "NOTSTARTREPAYMENT" : "REPAYMENT";
    }

    /** Approve when every item is there, the ID number checks, the holder is 18 to 60 and the name is set. */
    private static void decide(Store st, Store.User u, long now) {
        Store.Application a = u.app;
        Map<String, String> errs = new LinkedHashMap<>();
        for (String item : ITEMS) if (!has(a, item)) errs.put(item, "资料缺失，请补充");
        if (a.idcard != null) {
            int age = Store.idValid(a.idcard.cardno) ? Store.age(a.idcard.cardno, now) : -1;
            if (a.idcard.cardname == null || a.idcard.cardname.trim().isEmpty()) errs.put("idcard", "姓名不能为空");
            else if (age < 0) errs.put("idcard", "身份证号码校验未通过");
            else if (age < 18 || age > 60) errs.put("idcard", "申请人年龄须在18至60周岁之间");
        }
        a.decidedAt = now;
        a.errors.clear();
        a.errors.putAll(errs);
        if (errs.isEmpty()) {
            a.creditline = a.applyamount == 0 ? st.creditMax() : Math.max(st.creditMin(), Math.min(st.creditMax(), a.applyamount));
            a.status = "WITHDRAWAL";
            a.grantedAt = now;
            a.showCreditSuccess = true;
            st.message(u, "额度已通过", "恭喜，您的借款额度" + Store.yuanText(a.creditline) + "元已审核通过，可以申请提现。");
        } else {
            a.status = "REFUSE";
            st.message(u, "审核未通过", "很抱歉，您的申请未通过审核：" + String.join("；", errs.values()) + "。修改资料后可重新提交。");
        }
    }

    /** After an item is saved it is no longer a refusal reason, and an empty or refused application is being filled again. */
    private static void touch(Store.Application a, String item) {
        a.errors.remove(item);
        if ("DATA".equals(a.status) || "REFUSE".equals(a.status)) a.status = "DATAING";
    }

    private static boolean editable(Store.Application a) {
        return "DATA".equals(a.status) || "DATAING".equals(a.status) || "REFUSE".equals(a.status);
    }

    static boolean has(Store.Application a, String item) {
        switch (item) {
            case "idcard": return a.idcard != null;
            case "bank": return a.debit != null;
            case "address": return a.addresses.containsKey(1) && a.addresses.containsKey(2);
            case "contact": return a.contacts.size() == 3;
            case "media": return a.mediaId != null;
            default: return a.vivoMediaId != null;
        }
    }

    private static boolean anyItem(Store.Application a) {
        for (String item : ITEMS) if (has(a, item)) return true;
        return !a.addresses.isEmpty() || !a.contacts.isEmpty();
    }

    // ------------------------------------------------------------------ loans

    static Store.Loan activeLoan(Store.User u) {
        for (Store.Loan l : u.loans) if (!"SETTLED".equals(l.state)) return l;
        return null;
    }

    /** The loan named by "id" (or "loanid"); without one, the active or else the latest loan. */
    private static Store.Loan loan(Req q) {
        String id = q.opt("id").isEmpty() ? q.opt("loanid") : q.opt("id");
        List<Store.Loan> loans = q.user.loans;
        for (Store.Loan l : loans) if (l.id.equals(id)) return l;
        Store.Loan l = activeLoan(q.user) != null ? activeLoan(q.user) : loans.isEmpty() ? null : loans.get(loans.size() - 1);
        if (!id.isEmpty() || l == null) throw new ApiError(1000004, "借款不存在");
        return l;
    }

    static Store.Period current(Store.Loan l) {
        for (Store.Period p : l.periods) if (p.settledAt == 0) return p;
        return null;
    }

    /** 0.5 % of the period's capital plus fee for each started day past its due date; frozen once the period is settled. */
    static long late(Store.Period p, long now) {
        if (p.lateFrozen >= 0) return p.lateFrozen;
        return now <= p.due ? 0 : Math.round((p.capital + p.fee) * 0.005 * ((now - p.due - 1) / Store.DAY + 1));
    }

    /** The current period's bill opens when the period before it falls due (the first one at once). */
    static long billOpens(Store.Loan l) {
        Store.Period cur = current(l);
        return cur == null || cur.index == 1 ? 0 : l.periods.get(cur.index - 2).due;
    }

    static long owed(Store.Period p, long now) {
        return p.capital - p.paidCapital + p.fee - p.paidFee + late(p, now) - p.paidLate;
    }

    /** All that is still owed on the unsettled periods. */
    static long surplus(Store.Loan l, long now) {
        long surplus = 0;
        for (Store.Period p : l.periods) if (p.settledAt == 0) surplus += owed(p, now);
        return surplus;
    }

    static boolean overdue(Store.Loan l, long now) {
        Store.Period p = current(l);
        return p != null && now > p.due;
    }

    /** Credit line minus the principal still outstanding. */
    static long available(Store.User u) {
        long out = 0;
        for (Store.Loan l : u.loans) if (!"SETTLED".equals(l.state)) for (Store.Period p : l.periods) out += p.capital - p.paidCapital;
        return Math.max(0, u.app.creditline - out);
    }

    /** applyWithdrawYh: status, trade password (5 wrong a day lock), 30-day grant, SMS type 9, amount, periods; then the loan. */
    private static Object withdraw(LenderServer s, Req q) {
        Store st = s.store;
        Store.User u = q.user;
        Store.Application a = u.app;
        String amountText = q.need("amount"), pw = q.need("password"), code = q.need("code"), day = Store.day(q.now);
        int n = q.needInt("periods"), errors = u.cashErrorsByDay.getOrDefault(day, 0);
        if (!"WITHDRAWAL".equals(a.status)) throw new ApiError(1120001, "当前状态不能申请提现");
        if (errors >= 5) throw new ApiError(1120008, "交易密码错误次数过多，请明日再试或找回交易密码");
        if (u.cashHash == null) throw new ApiError(1120003, "请先设置交易密码");
        if (!Store.checkSecret(u.cashSalt, u.cashHash, pw)) {
            u.cashErrorsByDay.put(day, ++errors);
            if (errors >= 5) throw new ApiError(1120008, "交易密码错误次数过多，请明日再试或找回交易密码");
            throw new ApiError(1120002, "交易密码错误，还可输入" + (5 - errors) + "次");
        }
        if (q.now - a.grantedAt > 30 * Store.DAY) throw new ApiError(1120007, "额度已过期，请重新申请");
        st.checkSms(u.mobile, 9, code, false);
        long amount = Store.cents(amountText);
        if (amount % 10000 != 0 || amount < st.creditMin() || amount > available(u))
            throw new ApiError(1120006, "借款金额须为100的整数倍，且在" + Store.yuanText(st.creditMin()) + "元至可用额度" + Store.yuanText(available(u)) + "元之间");
        String rate = st.rate(n), purpose = q.opt("purpose"), cardId = q.opt("creditcardid"), bankId = q.opt("bankid");
        if (rate == null) throw new ApiError(1120005, "借款期数只能是3、6或12期");
        boolean known = purpose.isEmpty();
        for (int i = 0; i < st.data.optJSONArray("cashpurpose").length(); i++)
            known |= purpose.equals(st.data.optJSONArray("cashpurpose").optJSONObject(i).optString("purposecode"));
        if (!known) throw new ApiError(1000002, "借款用途无效");
        for (String id : new String[]{cardId, bankId}) if (!id.isEmpty() && findCard(a, id) == null) throw new ApiError(1000004, "银行卡不存在: " + id);
        st.checkSms(u.mobile, 9, code, true);

        Store.Loan l = new Store.Loan();
        l.id = st.nextId("L");
        l.principal = amount;
        l.rate = rate;
        l.purpose = purpose;
        l.creditcardid = cardId;
        l.bankid = bankId.isEmpty() ? a.debit.id : bankId;
        l.created = q.now;
        l.expecttime = q.now + s.disburseDelayMillis;
        long capital = amount / n, fee = new BigDecimal(rate).multiply(BigDecimal.valueOf(amount)).setScale(0, RoundingMode.HALF_UP).longValue();
        for (int i = 1; i <= n; i++)   // the last period takes the rounding
            l.periods.add(new Store.Period(i, Store.monthsLaterEndOfDay(q.now, i), i == n ? amount - capital * (n - 1) : capital, fee));
        u.loans.add(l);
        a.status = "WITHDRAWING";
        a.showCreditSuccess = a.showAllRepaid = false;
        st.message(u, "提现申请已受理", "您申请的" + Store.yuanText(amount) + "元借款（" + n + "期）正在放款，请留意到账通知。");
        return obj("id", l.id);
    }

    /**
     * applyRepaymentYh: "0" pays the current period; else 0 < amount ≤ all owed. With a settlement delay the debit is
     * held in progress until it passes (evolve settles it then); else it settles at once.
     */
    private static Object repay(LenderServer s, Req q) {
        Store.User u = q.user;
        Store.Application a = u.app;
        Store.Loan l = activeLoan(u);
        String amountText = q.need("amount"), bankId = q.opt("bankid");
        if (l == null || !"REPAYING".equals(l.state)) throw new ApiError(1130002, "当前没有待还款项");
        if (l.pending != null) throw new ApiError(1130003, "还款处理中，请稍候");
        if (!bankId.isEmpty() && findCard(a, bankId) == null) throw new ApiError(1000004, "银行卡不存在: " + bankId);
        long now = q.now, surplus = surplus(l, now), amount = Store.cents(amountText);
        Store.Period cur = current(l);
        if (amount == 0) amount = owed(cur, now);
        if (amount <= 0 || amount > surplus) throw new ApiError(1130001, "还款金额须大于0且不超过剩余应还" + Store.yuanText(surplus) + "元");
        if (s.settleDelayMillis > 0) l.pending = new long[]{amount, now, now + s.settleDelayMillis};
        else settle(s.store, u, l, amount, now);
        return obj("amount", Store.yuan(amount), "surplusAmount", Store.yuan(surplus - amount));
    }

    /** Applies a repayment made at this time: late fee, fee, capital, oldest period first. */
    private static void settle(Store st, Store.User u, Store.Loan l, long amount, long now) {
        Store.Application a = u.app;
        long surplus = surplus(l, now);
        boolean wasOverdue = overdue(l, now);
        Store.Period cur = current(l);
        long left = amount;
        for (Store.Period p : l.periods) {
            if (p.settledAt != 0 || left == 0) continue;
            long lateNow = late(p, now), pay = Math.min(left, lateNow - p.paidLate);
            p.paidLate += pay;
            left -= pay;
            pay = Math.min(left, p.fee - p.paidFee);
            p.paidFee += pay;
            left -= pay;
            pay = Math.min(left, p.capital - p.paidCapital);
            p.paidCapital += pay;
            left -= pay;
            if (owed(p, now) == 0) {
                p.lateFrozen = lateNow;
                p.settledAt = now;
            }
        }
        l.payments.add(new long[]{amount, now});
        Store.Period next = current(l);
        if (next == null) {
            l.state = "SETTLED";
            l.settledAt = a.grantedAt = now;   // the line is available again
            a.status = "WITHDRAWAL";
            a.showAllRepaid = true;
            st.message(u, "借款已结清", "已还款" + Store.yuanText(amount) + "元，借款已全部结清，额度已恢复。");
        } else {
            boolean nowOverdue = overdue(l, now);
            l.showOverdueOne = wasOverdue && nowOverdue;
            l.showOverdueSuccess = wasOverdue && !nowOverdue;
            l.showRepaymentSuccess = !wasOverdue && next != cur;
            a.status = nowOverdue ? "OVERDUE" : now <= billOpens(l) ? "NOTSTARTREPAYMENT" : "REPAYMENT";
            st.message(u, "还款成功", "已还款" + Store.yuanText(amount) + "元，剩余应还" + Store.yuanText(surplus - amount) + "元。");
        }
    }

    // ------------------------------------------------------------------ replies

    /** mainData as ParseUtils.parseHomeStatus reads it; one-shot flags are cleared once reported. */
    private static JSONObject mainData(LenderServer s, Req q) {
        Store.User u = q.user;
        Store.Application a = u.app;
        Store.Loan l = activeLoan(u);
        JSONObject d = obj("status", a.status);
        switch (a.status) {
            case "REFUSE":
                put(d, "isModify", true, "destroyflag", false, "diversionUrl", s.diversion ? q.base() + "/page/diversion_url" : "", "needAskInLoan", false);
                // fall through: the refused application carries every DATAING key
            case "DATAING":
                return dataing(q, a, d);
            case "APPROVALING":
                return put(d, "askStatus", "");
            case "PREP":
                return put(d, "preptime", obj("committime", Store.fmt(a.committime), "pretime", Store.fmt(a.pretime),
                        "countdowntime", Math.max(0, a.pretime - q.now)));
            case "WITHDRAWAL":
                put(d, "bankinfo", cardJson(q, a.debit), "limitreturn", obj("isDayWithdraw", true, "openmode", 0, "content", ""),
                        "bocCredit", obj("creditline", Store.yuan(available(u)), "showSuccess", a.showCreditSuccess, "showWithdrawFail", false),
                        "errormsg", "", "withdrawfailtip", "");
                if (a.showAllRepaid) put(d, "lostlocation", obj("showRepaymentAllSuccess", true));
                a.showCreditSuccess = a.showAllRepaid = false;
                return d;
            case "WITHDRAWING":
                return put(d, "bankinfo", cardJson(q, a.debit), "wirhdeaw", withdrawJson(l, false),
                        "bocCredit", obj("creditline", Store.yuan(available(u))));
            case "REPAYMENT":
            case "REPAYMENTING":
            case "OVERDUEREPAYMENTING":
            case "NOTSTARTREPAYMENT":   // the current period paid early; the next bill not open yet
            case "OVERDUE":
                put(d, "bankinfo", cardJson(q, a.debit), "limitreturn", obj("isDayRepayment", true, "openmode", 0, "content", ""),
                        "wirhdeaw", put(withdrawJson(l, true), "showSuccess", l.showDisbursed), "repayment", repaymentJson(u, l, q.now),
                        "lostlocation", obj("errormsgA", "", "errormsgB", "", "errormsgC", "",
                                "showOverdueOneSuccess", l.showOverdueOne && "OVERDUE".equals(a.status), "showOverdueSuccess", l.showOverdueSuccess,
                                "showRepaymentFail", false, "showRepaymentSuccess", l.showRepaymentSuccess),
                        "bocCredit", obj("creditline", Store.yuan(available(u)), "showRepaymentFail", false));
                l.showDisbursed = l.showOverdueSuccess = l.showRepaymentSuccess = false;
                return d;
            default:
                return d;
        }
    }

    private static JSONObject dataing(Req q, Store.Application a, JSONObject d) {
        JSONArray contacts = new JSONArray(), media = new JSONArray(), addrs = new JSONArray(), vivo = new JSONArray();
        for (Store.Contact c : a.contacts.values())
            contacts.put(obj("id", c.id, "contactname", c.name, "contactphone", c.phone, "contacttype", c.type));
        if (a.mediaId != null)
            media.put(obj("id", a.mediaRowId, "mediaid", a.mediaId, "mediaurl", q.fileUrl(a.mediaId), "mediathumurl", q.fileUrl(a.mediaId), "mediatype", 2));
        for (Store.Address ad : a.addresses.values())
            addrs.put(obj("id", ad.id, "addrarea", ad.area, "addrcity", ad.city, "addrprovince", ad.province, "addrtype", ad.type,
                    "compextensionnum", ad.compextensionnum, "comptelephone", ad.comptelephone, "companyname", ad.companyname,
                    "companyzone", ad.companyzone, "fulladdr", ad.fulladdr));
        if (a.vivoMediaId != null)
            vivo.put(obj("id", a.vivoId, "mediaid", a.vivoMediaId, "thumurl", q.fileUrl(a.vivoMediaId), "url", q.fileUrl(a.vivoMediaId)));
        put(d, "applyamount", Store.yuan(a.applyamount), "contactList", contacts, "mediaList", media, "addressList", addrs, "vivoInfo", vivo);
        if (a.debit != null) put(d, "bankinfo", cardJson(q, a.debit));
        if (a.idcard != null) {
            Store.IdCard c = a.idcard;
            put(d, "idcard", obj("id", c.id, "cardno", c.cardno, "cardname", c.cardname, "entertype", c.entertype,
                    "posimageid", c.posimageid, "oppimageid", c.oppimageid, "posimageurl", q.fileUrl(c.posimageid),
                    "oppimageurl", q.fileUrl(c.oppimageid), "posimagethumurl", q.fileUrl(c.posimageid),
                    "oppimagethumurl", q.fileUrl(c.oppimageid), "isModify", editable(a), "isModifyImages", editable(a)));
        }
        if (!a.errors.isEmpty()) {
            JSONObject list = new JSONObject();
            for (Map.Entry<String, String> e : a.errors.entrySet()) put(list, e.getKey(), errorItem(e.getKey(), e.getValue()));
            put(d, "errorlist", list);
        }
        return d;
    }

    private static JSONObject errorItem(String item, String msg) {
        return obj("status", "error", "msg", msg, "detail", new JSONArray().put(obj("code", item, "desc", msg)));
    }

    private static JSONObject withdrawJson(Store.Loan l, boolean disbursed) {
        Store.Period first = l.periods.get(0);
        return obj("applyamount", Store.yuan(l.principal), "factamount", disbursed ? Store.yuan(l.principal) : 0,
                "repaytime", Store.fmt(first.due), "expecttime", Store.fmt(l.expecttime),
                "installAmount", Store.yuan(first.capital + first.fee), "periodnumber", String.valueOf(l.periods.size()));
    }

    /** The repayment section; diffcount is the days left to the due date, negative days when overdue (as the overdue screens read it). */
    private static JSONObject repaymentJson(Store.User u, Store.Loan l, long now) {
        Store.Period cur = current(l);
        long capLeft = 0, fees = 0, total = 0, surplus = 0, lateLeft = 0;
        for (Store.Period p : l.periods) {
            capLeft += p.capital - p.paidCapital;
            fees += p.fee;
            total += p.capital + p.fee + late(p, now);
            surplus += owed(p, now);
            lateLeft += late(p, now) - p.paidLate;
        }
        boolean od = now > cur.due;
        long repaying = l.pending != null ? l.pending[0] : l.principal - capLeft;   // the repaying card shows the debit
        return obj("id", l.id, "applyamount", Store.yuan(l.principal), "totalamount", Store.yuan(total),
                "nowrepayamount", Store.yuan(owed(cur, now)), "capitalamount", Store.yuan(capLeft),
                "applyrepaymentamount", Store.yuan(repaying), "nowcapitalamount", Store.yuan(cur.capital - cur.paidCapital),
                "nowhandfeeamount", Store.yuan(cur.fee - cur.paidFee), "nowlatefeeamount", Store.yuan(late(cur, now) - cur.paidLate),
                "returnedamount", Store.yuan(cur.paidCapital + cur.paidFee + cur.paidLate), "feeamount", Store.yuan(fees),
                "creditline", Store.yuan(available(u)), "interestamount", "0.00", "latefeeamount", Store.yuanText(lateLeft),
                "loantime", Store.fmt(l.created),
                "diffcount", od ? -Math.max(1, Store.daysBetween(cur.due, now)) : Math.max(0, Store.daysBetween(now, cur.due)),
                "repaytime", Store.fmt(cur.due), "nextbilltime", Store.fmt(Math.max(l.created, billOpens(l))),
                "nextrepaytime", Store.fmt(cur.due), "surplusAmount", Store.yuan(surplus),
                "repayperiod", String.valueOf(cur.index), "totalperiod", String.valueOf(l.periods.size()), "repaystatus", od ? "OVERDUE" : "UNPAID");
    }

    private static JSONObject loanSummary(Req q, Store.Loan l) {
        long surplus = 0;
        int paid = 0;
        for (Store.Period p : l.periods) {
            paid += p.settledAt != 0 ? 1 : 0;
            surplus += p.settledAt != 0 ? 0 : owed(p, q.now);
        }
        Store.Period cur = current(l), first = l.periods.get(0);
        String status = "REPAYING".equals(l.state) ? (overdue(l, q.now) ? "OVERDUE" : "REPAYMENT") : l.state;
        return obj("id", l.id, "applyamount", Store.yuan(l.principal), "factamount", l.disbursedAt > 0 ? Store.yuan(l.principal) : 0,
                "loantime", Store.fmt(l.created), "settletime", Store.fmt(l.settledAt), "totalperiod", l.periods.size(),
                "repayperiod", paid, "status", status, "surplusAmount", Store.yuan(surplus),
                "nextrepaytime", cur == null ? "" : Store.fmt(cur.due), "installAmount", Store.yuan(first.capital + first.fee));
    }

    private static JSONArray periodsJson(Req q, Store.Loan l) {
        JSONArray list = new JSONArray();
        for (Store.Period p : l.periods) {
            long lateFee = late(p, q.now);
            list.put(obj("id", l.id + "-" + p.index, "loanid", l.id, "period", p.index, "repaytime", Store.fmt(p.due),
                    "capitalamount", Store.yuan(p.capital), "feeamount", Store.yuan(p.fee), "latefeeamount", Store.yuan(lateFee),
                    "amount", Store.yuan(p.capital + p.fee + lateFee), "returnedamount", Store.yuan(p.paidCapital + p.paidFee + p.paidLate),
                    "surplusAmount", Store.yuan(owed(p, q.now)), "status", p.settledAt != 0 ? "PAID" : q.now > p.due ? "OVERDUE" : "UNPAID",
                    "paytime", Store.fmt(p.settledAt)));
        }
        return list;
    }

    /** queryProgress: the application's and the latest loan's steps with their times. */
    private static JSONObject progress(Req q) {
        Store.Application a = q.user.app;
        Store.Loan l = q.user.loans.isEmpty() ? null : q.user.loans.get(q.user.loans.size() - 1);
        boolean decided = a.decidedAt > 0 && !"PREP".equals(a.status) && !"APPROVALING".equals(a.status);
        JSONArray steps = new JSONArray().put(obj("title", "提交申请", "time", Store.fmt(a.committime), "done", a.committime > 0))
                .put(obj("title", decided ? (a.grantedAt > 0 ? "审核通过" : "审核未通过") : "审核中", "time", Store.fmt(a.decidedAt), "done", decided));
        if (l != null) steps.put(obj("title", "申请提现", "time", Store.fmt(l.created), "done", true))
                .put(obj("title", "放款成功", "time", Store.fmt(l.disbursedAt), "done", l.disbursedAt > 0))
                .put(obj("title", "借款结清", "time", Store.fmt(l.settledAt), "done", l.settledAt > 0));
        if (l != null && l.pending != null) steps.put(obj("title", "还款" + Store.yuanText(l.pending[0]) + "元扣款中", "done", false));
        else if (l != null && !l.payments.isEmpty())
            steps.put(obj("title", "还款" + Store.yuanText(l.payments.get(l.payments.size() - 1)[0]) + "元成功", "time",
                    Store.fmt(l.payments.get(l.payments.size() - 1)[1]), "done", true));
        return obj("status", a.status, "applyamount", Store.yuan(a.applyamount), "creditline", Store.yuan(a.creditline),
                "availablecredit", Store.yuan(available(q.user)), "steps", steps, "loan", l == null ? null : loanSummary(q, l));
    }

    // ------------------------------------------------------------------ small helpers

    /** Luhn (else 1200002) and the longest BIN prefix in the bank table (else 1200001). */
    private static Object[] bin(Store st, String number) {
        String no = number.replaceAll("\\s", "");
        if (!Store.luhn(no)) throw new ApiError(1200002, "银行卡号不正确");
        Object[] hit = st.binLookup(no);
        if (hit == null) throw new ApiError(1200001, "暂不支持该银行");
        return hit;
    }

    /** A card as queryBankList and every mainData "bankinfo" carry it (the status replies read "bankid", the others "id"). */
    private static JSONObject cardJson(Req q, Store.Card c) {
        return obj("id", c.id, "bankid", c.id, "bankcode", c.bankcode, "bankname", c.bankname, "banknumber", c.banknumber, "banktype", c.banktype,
                "opencity", c.opencity, "openprovince", c.openprovince, "repayday", c.repayday, "validityday", c.validityday,
                "bankLogo", q.base() + "/file/logo/" + c.bankcode, "bankBackground", q.base() + "/file/bg/" + c.bankcode);
    }

    private static Store.Card creditCard(Store.Application a, String id) {
        for (Store.Card k : a.credits) if (k.id.equals(id)) return k;
        throw new ApiError(1000004, "银行卡不存在: " + id);
    }

    private static Store.Card findCard(Store.Application a, String id) {
        if (a.debit != null && a.debit.id.equals(id)) return a.debit;
        for (Store.Card k : a.credits) if (k.id.equals(id)) return k;
        return null;
    }

    private static String repayday(Req q) {
        int day = q.needInt("repayday");
        if (day < 1 || day > 28) throw new ApiError(1200006, "还款日须在1至28日之间");
        return String.valueOf(day);
    }

    /** An address whose area code is in the area table (else 1300002); province and city follow the parent chain. */
    private static Store.Address address(Store st, String code, String detail, int type) {
        if (!st.areas.containsKey(code)) throw new ApiError(1300002, "地区不存在: " + code);
        Store.Address ad = new Store.Address();
        ad.type = type;
        ad.fulladdr = detail;
        for (JSONObject x = st.areas.get(code); x != null; x = st.areas.get(x.optString("parentcode"))) {
            int level = x.optInt("datalevel");
            if (level == 1) ad.province = x.optString("areacode");
            else if (level == 2) ad.city = x.optString("areacode");
            else ad.area = x.optString("areacode");
        }
        return ad;
    }

    private static double number(Req q, String k) {
        try {
            return Double.parseDouble(q.need(k));
        } catch (NumberFormatException e) {
            throw new ApiError(1000002, "参数格式错误: " + k);
        }
    }
}
