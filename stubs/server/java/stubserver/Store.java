// Stand-in for the lender's server (used by tests and the start command): in-memory state, reference data and checks.
package stubserver;

import java.math.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;

import org.json.*;

/** Everything the server remembers. All access happens under the server's single lock (the Store instance). */
final class Store {
    static final long MINUTE = 60_000L, DAY = 86_400_000L;

    static final class User {
        String id, accountid, mobile, salt, pwHash, cashSalt, cashHash;
        String realname = "", idcard = "", headimgid = "", clientid = "";
        long created, operatorAuthTime;
        int loginErrors, changephoneflag, sex;
        final Application app = new Application();
        final List<Message> messages = new ArrayList<>();
        final List<Loan> loans = new ArrayList<>();
        final Map<String, Integer> cashErrorsByDay = new HashMap<>();
        JSONObject device = new JSONObject(), gps;
    }

    static final class IdCard { String id, cardname, cardno, posimageid, oppimageid, starttime, endtime; int entertype; }

    static final class Card {
        String id, bankcode, bankname, banknumber, openprovince = "", opencity = "", repayday = "", validityday = "";
        int banktype;

        Card(String id, JSONObject bank, String number, int type) {
            this.id = id;
            bankcode = bank.optString("bankcode");
            bankname = bank.optString("bankname");
            banknumber = number;
            banktype = type;
        }
    }

    static final class Address {
        String id, area = "", city = "", province = "", fulladdr, companyname = "", companyzone = "", comptelephone = "", compextensionnum = "";
        int type;
    }

    static final class Contact {
        String id, name, phone;
        int type;

        Contact(String id, String name, String phone, int type) { this.id = id; this.name = name; this.phone = phone; this.type = type; }
    }

    /** The credit application: its items, its status and the granted line (amounts in cents). */
    static final class Application {
        String status = "DATA";
        long applyamount, committime, pretime, decidedAt, grantedAt, creditline;
        IdCard idcard;
        String vivoId, vivoMediaId;             // living body, from saveCard's mediaid
        String mediaRowId, mediaId, mediaId2;   // saveMedia
        Card debit;
        final List<Card> credits = new ArrayList<>();
        final Map<Integer, Address> addresses = new TreeMap<>();
        final Map<Integer, Contact> contacts = new TreeMap<>();
        final Map<String, String> errors = new LinkedHashMap<>();   // item -> reason of the refusal
        boolean showCreditSuccess, showAllRepaid;
    }

    static final class Loan {
        String id, purpose = "", creditcardid = "", bankid = "", rate, state = "WITHDRAWING";  // WITHDRAWING, REPAYING, SETTLED
        long principal, created, expecttime, disbursedAt, settledAt;
        final List<Period> periods = new ArrayList<>();
        final List<long[]> payments = new ArrayList<>();   // {cents, time}
        long[] pending;   // a repayment the bank is still debiting: {cents, made at, settles at}
        boolean showDisbursed, showRepaymentSuccess, showOverdueSuccess, showOverdueOne;
    }

    static final class Period {
        int index;
        long due, capital, fee, paidCapital, paidFee, paidLate, settledAt, lateFrozen = -1;

        Period(int index, long due, long capital, long fee) { this.index = index; this.due = due; this.capital = capital; this.fee = fee; }
    }

    static final class Message { String id, title, content, url = ""; long created; boolean read; }

    static final class FileRec { String id, owner, type, mode, name, contentType; byte[] bytes; long created; }

    static final class Session {
        String token, userId;
        long expire;

        Session(String token, String userId, long expire) { this.token = token; this.userId = userId; this.expire = expire; }
    }

    static final class Code { String code; long issued; boolean used; }

    final JSONObject data;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, User> usersByMobile = new HashMap<>(), usersById = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Code> smsCodes = new HashMap<>();          // "mobile#type"
    final Map<String, String> imageCodes = new HashMap<>();      // mobile -> code
    final Map<String, FileRec> files = new HashMap<>();
    final List<JSONObject> suggestions = new ArrayList<>(), devices = new ArrayList<>();
    final Map<String, JSONObject> areas = new HashMap<>(), banks = new HashMap<>();
    JSONObject newerRelease, welcomeAdvert, forceMessage, operationsAdvert;
    final List<JSONObject> statistics = new ArrayList<>();
    long clockOffset;
    private int seq = 1000;

    Store(JSONObject data) {
        this.data = data;
        JSONArray a = data.optJSONArray("arealist"), b = data.optJSONArray("banks");
        for (int i = 0; i < a.length(); i++) areas.put(a.optJSONObject(i).optString("areacode"), a.optJSONObject(i));
        for (int i = 0; i < b.length(); i++) banks.put(b.optJSONObject(i).optString("bankcode"), b.optJSONObject(i));
    }

    long now() { return System.currentTimeMillis() + clockOffset; }

    String nextId(String prefix) { return prefix + (++seq); }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return toHex(b);
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha256(String salt, String secret) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + secret).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void setPassword(User u, String pw) { u.salt = hex(8); u.pwHash = sha256(u.salt, pw); }

    void setCashPassword(User u, String pw) { u.cashSalt = hex(8); u.cashHash = sha256(u.cashSalt, pw); }

    static boolean checkSecret(String salt, String hash, String pw) {
        return hash != null && MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), sha256(salt, pw).getBytes(StandardCharsets.UTF_8));
    }

    Session issueToken(User u) {
        Session s = new Session(hex(16), u.id, now() + 7 * DAY);
        sessions.put(s.token, s);
        return s;
    }

    void revokeTokens(User u) { sessions.values().removeIf(s -> s.userId.equals(u.id)); }

    /** A random 6-digit code for (mobile, type): valid 5 minutes, at most one a minute. */
    void issueSms(String mobile, int type) {
        Code old = smsCodes.get(mobile + "#" + type), c = new Code();
        if (old != null && now() - old.issued < MINUTE) throw new ApiError(1100009, "验证码发送过于频繁，请稍后再试");
        c.code = String.format("%06d", rnd.nextInt(1_000_000));
        c.issued = now();
        smsCodes.put(mobile + "#" + type, c);
        // The code is only printed to standard output here, so no text message reaches the phone,
        // unlike the lender's server, which sends the code to the mobile number.
        System.out.println("[SMS] mobile=" + mobile + " type=" + type + " code=" + c.code);
    }

    /** Throws 1100004 unless code is the live code for (mobile, type); consumes it when asked. */
    void checkSms(String mobile, int type, String code, boolean consume) {
        Code c = smsCodes.get(mobile + "#" + type);
        if (c == null || c.used || now() - c.issued > 5 * MINUTE || !c.code.equals(code)) throw new ApiError(1100004, "验证码错误或已过期");
        if (consume) c.used = true;
    }

    String issueImageCode(String mobile) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
        imageCodes.put(mobile, sb.toString());
        System.out.println("[IMAGECODE] username=" + mobile + " code=" + sb);
        return sb.toString();
    }

    void message(User u, String title, String content) {
        Message m = new Message();
        m.id = nextId("m");
        m.title = title; m.content = content; m.created = now();
        u.messages.add(m);
    }

    int unread(User u) { return (int) u.messages.stream().filter(m -> !m.read).count(); }

    /** {bank, Integer cardType} for the longest matching BIN prefix, or null. */
    Object[] binLookup(String number) {
        Object[] best = null;
        int bestLen = 0;
        for (JSONObject bank : banks.values()) {
            JSONArray bins = bank.optJSONArray("bins");
            for (int i = 0; i < bins.length(); i++) {
                String p = bins.optJSONObject(i).optString("prefix");
                if (number.startsWith(p) && p.length() > bestLen) {
                    bestLen = p.length();
                    best = new Object[]{bank, bins.optJSONObject(i).optInt("type")};
                }
            }
        }
        return best;
    }

    static boolean bankHasType(JSONObject bank, int type) {
        JSONArray bins = bank.optJSONArray("bins");
        for (int i = 0; i < bins.length(); i++) if (bins.optJSONObject(i).optInt("type") == type) return true;
        return false;
    }

    /** The monthly rate text for n periods, or null if n is not offered. */
    String rate(int periods) {
        String r = data.optJSONObject("periodrateconfig").optString(String.valueOf(periods), "");
        return r.isEmpty() ? null : r;
    }

    long creditMin() { return cents(data.optJSONObject("creditline").optString("min")); }

    long creditMax() { return cents(data.optJSONObject("creditline").optString("max")); }

    static boolean luhn(String n) {
        if (!n.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        return sum % 10 == 0;
    }

    /** GB 11643 check digit and a real birth date. */
    static boolean idValid(String no) {
        if (no == null || !no.matches("\\d{17}[\\dXx]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (no.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(no.charAt(17)) && birth(no) != null;
    }

    static Calendar birth(String no) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            f.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(no.substring(6, 14)));
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    static int age(String no, long now) {
        Calendar b = birth(no), n = Calendar.getInstance();
        n.setTimeInMillis(now);
        int age = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        return n.get(Calendar.MONTH) * 100 + n.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.MONTH) * 100 + b.get(Calendar.DAY_OF_MONTH) ? age - 1 : age;
    }

    static boolean mobileOk(String m) { return m != null && m.matches("1\\d{10}"); }

    static String fmt(long t) { return t <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }

    static String day(long t) { return new SimpleDateFormat("yyyyMMdd").format(new Date(t)); }

    /** The end (23:59:59.999) of the day the given months after t. */
    static long monthsLaterEndOfDay(long t, int months) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.add(Calendar.MONTH, months);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    /** Calendar days from the day of a to the day of b. */
    static int daysBetween(long a, long b) {
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTimeInMillis(a);
        y.setTimeInMillis(b);
        x.set(x.get(Calendar.YEAR), x.get(Calendar.MONTH), x.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
        y.set(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
        return (int) Math.round((y.getTimeInMillis() - x.getTimeInMillis()) / (double) DAY);
    }

    /** Yuan text ("1500", "99.5") to cents; 1000002 when not a number. */
    static long cents(String yuan) {
        try {
            return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (Exception e) {
            throw new ApiError(1000002, "金额格式错误");
        }
    }

    static double yuan(long cents) { return cents / 100.0; }

    static String yuanText(long cents) { return BigDecimal.valueOf(cents, 2).toPlainString(); }

    static String tail(String number) { return number.length() > 4 ? number.substring(number.length() - 4) : number; }
}
