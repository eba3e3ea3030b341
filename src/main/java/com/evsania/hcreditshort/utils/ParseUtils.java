/*
 * Turns server responses, held as ResultItem trees, into model objects, local database records and
 * SharedPrefs entries. saveAppConfig handles the app configuration: it falls back to a bundled
 * asset when given null and fills ApiUrls, AmountLimits, the lookup tables and many URL
 * preferences, handing its system section to saveAreaList. parseHomeStatus maps the home status
 * string to a numeric code and, per branch, delegates to parseDataingInfo, parseErrorList and
 * parseRepaymentInfo. The per-account writers read the account id from
 * UserContext.getCurrentUser(), so a user saved through parseUserInfo has to be current when they
 * run. Some branches also start background threads through saveBankCardAsync and write display
 * flags that persist between calls.
 */
package com.evsania.hcreditshort.utils;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.net.AmountLimits;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.dao.AddressUserRecord;
import com.evsania.hcreditshort.dao.AdvertRecord;
import com.evsania.hcreditshort.dao.AreaRecord;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.dao.BankUserRrecord;
import com.evsania.hcreditshort.dao.CashPurposeRecord;
import com.evsania.hcreditshort.dao.ContactRecord;
import com.evsania.hcreditshort.dao.ForceMsg;
import com.evsania.hcreditshort.dao.HelpTypeRecord;
import com.evsania.hcreditshort.dao.IDCardUserRecord;
import com.evsania.hcreditshort.dao.LivingBodyUserRecord;
import com.evsania.hcreditshort.dao.MediaRecord;
import com.evsania.hcreditshort.dao.NoticeRecord;
import com.evsania.hcreditshort.dao.OperationsAdRecord;
import com.evsania.hcreditshort.dao.VersionRecord;
import com.evsania.hcreditshort.model.BankInfo;
import com.evsania.hcreditshort.model.ErrorDetailInfo;
import com.evsania.hcreditshort.model.ErrorInfo;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.model.UserInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.util.FileCleaner;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields; all state it touches lives in SharedPrefs, UserContext,
 * AppState, AmountLimits, ApiUrls, NavigationUtils and the record tables.
 */
public class ParseUtils {

    /**
     * Reads each update-info key once and builds the record from them; updatetime is assigned to
     * the field after construction because the constructor takes no such argument. saveAppConfig
     * is the caller that stores the result, after deleting every earlier version row.
     */
    public static VersionRecord parseVersion(ResultItem result) {
        String versionNo = result.getString("versionno");
        String versionName = result.getString("versionname");
        String desc = result.getString("updatedesc");
        String downUrl = result.getString("downloadurl");
        String updateTime = result.getString("updatetime");
        int isForce = result.getInt("updateforce");
        int deviceType = result.getInt("deviceType");
        int promptRate = result.getInt("promptrate");
        Logger.debug("ParseUtils","--> version data parse success.");
        VersionRecord versionRecord = new VersionRecord(versionNo, versionName, downUrl, desc, isForce, deviceType, promptRate);
        versionRecord.updatetime = updateTime;
        return versionRecord;
    }

    /**
     * Builds one ErrorInfo from a single error section. The status text maps "completed" to 1,
     * "error" to 2 and "dataing" to 0; any other text, or a missing key, leaves status at whatever
     * ErrorInfo starts with. The type argument is the section code chosen by parseErrorList. When
     * detail is absent errorDetails is not assigned at all, while an empty detail array gives an
     * empty list.
     */
    private static ErrorInfo parseErrorInfo(ResultItem item, int type) {


        ErrorInfo errorInfo = new ErrorInfo();


        String saveStatus = item.getString("status");
        if ("completed".equals(saveStatus)) {
            errorInfo.status = 1;
        } else if ("error".equals(saveStatus)) {
            errorInfo.status = 2;
        } else if ("dataing".equals(saveStatus)) {
            errorInfo.status = 0;
        }


        errorInfo.errorMsg = item.getString("msg");

        errorInfo.type = type;

        if (item.getItems("detail") != null) {
            List<ResultItem> errorDetails = item.getItems("detail");

            List<ErrorDetailInfo> infos = new ArrayList<>();

            // Each detail entry keeps only its code and desc, in the order the server sent them.
            for (ResultItem detailItem : errorDetails) {
                ErrorDetailInfo errorDetailInfo = new ErrorDetailInfo();
                errorDetailInfo.code = detailItem.getString("code");
                errorDetailInfo.desc = detailItem.getString("desc");
                infos.add(errorDetailInfo);
            }
            errorInfo.errorDetails = infos;
        }
        return errorInfo;
    }

    /**
     * 解析并保存用户信息
     */
    public static void parseUserInfo(DynaCommonResult userResult) {
        // The token and its expiry come from the top level of the response, while every profile
        // field comes from the nested "data" object. Values go into the builder unchanged, and
        // UserContext.saveUser makes this user the current one whose account id the per-account
        // methods below key their records on.
        ResultItem result = userResult.data;
        String token = result.getString("token");
        long tokenExpire = result.getLong("token_expire");

        ResultItem userItem = (ResultItem) result.get("data");

        String id = userItem.getString("id");
        String accountId = userItem.getString("accountid");
        String city = userItem.getString("city");
        String createTime = userItem.getString("createtime");
        String idcard = userItem.getString("idcard");
        String username = userItem.getString("username");


        String nickname = userItem.getString("nickname");
        String realname = userItem.getString("realname");
        String mobile = userItem.getString("mobile");
        String remark = userItem.getString("remark");
        int sex = userItem.getInt("sex");
        int status = userItem.getInt("status");
        int usertype = userItem.getInt("usertype");

        String headimgid = userItem.getString("headimgid");
        String headimgoriginalurl = userItem.getString("headimgoriginalurl");
        String headimgthumbnailurl = userItem.getString("headimgthumbnailurl");

        String videoId = userItem.getString("videoId");
        int passwordflag = userItem.getInt("passwordflag");
        int cashpassflag = userItem.getInt("cashpassflag");
        int messageCount = userItem.getInt("messagecount");
        String carrier = userItem.getString("carriercode");
        double totalincome = userItem.getDouble("totalincome");
        int invitedcount = userItem.getInt("invitedcount");
        int changephoneflag = userItem.getInt("changephoneflag");
        String zmxyAuthUrl = userItem.getString("zmxyAuthUrl");

        UserInfo userInfo = new UserInfo.UserInfoBuilder()
                .accountId(accountId)
                .city(city)
                .createTime(createTime)
                .headImgId(headimgid)
                .headImgOriginalUrl(headimgoriginalurl)
                .headImgThumbnailUrl(headimgthumbnailurl)
                .id(id)
                .idCard(idcard)
                .mobile(mobile)
                .nickname(nickname)
                .realname(realname)
                .remark(remark)
                .username(username)
                 .userType(usertype)
                .sex(sex)
                .status(status)
                .token(token)
                .tokenExpire(tokenExpire)
                .videoId(videoId)
                .passwordFlag(passwordflag)
                .cashPassFlag(cashpassflag)
                .messageCount(messageCount)
                .carrierCode(carrier)
                 .totalIncome(totalincome)
                .invitedCount(invitedcount)
                .changePhoneFlag(changephoneflag)
                .zmxyAuthUrl(zmxyAuthUrl)
                .build();
        UserContext.saveUser(userInfo);
    }


    /**
     * Fills a new Dataing section and brings the per-account contact, media, bank, address, id
     * card and living-body records in line with the server copy. Each section follows one rule:
     * when the server sends data, the account's old rows are deleted and the new ones saved, and
     * the matching isXxxFinish flag is set; when it sends nothing, the account's rows are deleted
     * and the flag stays unset. parseHomeStatus calls this for the DATAING and REFUSE statuses,
     * and the section is attached to info.dataing only at the end.
     */
    public static void parseDataingInfo(HomeStatusInfo info, ResultItem resultItem) {
        HomeStatusInfo.Dataing dataing = new HomeStatusInfo.Dataing();

        dataing.applyamount = resultItem.getDouble("applyamount");

        // The cast truncates toward zero, so 1500.75 is passed as 1500. A zero amount is treated
        // as absent, which leaves an apply amount set earlier in NavigationUtils in place.
        if (dataing.applyamount != 0) {
            NavigationUtils.setApplyAmount((int) dataing.applyamount);
        }

        //保存联系人信息
        List<ResultItem> contactItems = resultItem.getItems("contactList");
        if (contactItems != null && contactItems.size() > 0) {
            // Every record is stamped with the current account id, the same key the delete below
            // uses, so rows of other accounts are never touched.
            List<ContactRecord> contactList = new ArrayList<>();
            for (ResultItem item : contactItems) {
                ContactRecord record = new ContactRecord();
                record.contactname = item.getString("contactname");
                record.contactphone = item.getString("contactphone");
                record.contacttype = item.getInt("contacttype");
                record.id = item.getString("id");
                record.accountId = UserContext.getCurrentUser().getAccountId();
                contactList.add(record);
            }

            // The delete runs only after all items were read, so an exception while reading an
            // item leaves the old rows for this account in place.
            ContactRecord.deleteAll(ContactRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
            ContactRecord.saveInTx(contactList);
            dataing.isContactFinish = true;
        } else {
            // An absent or empty contactList means the server holds no contacts, so the local
            // copies for this account are removed and isContactFinish stays false.
            ContactRecord.deleteAll(ContactRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
        }

        //保存媒体信息
        List<ResultItem> mediaItems = resultItem.getItems("mediaList");
        if (mediaItems != null && mediaItems.size() > 0) {
            List<MediaRecord> mediaList = new ArrayList<>();
            for (ResultItem item : mediaItems) {
                MediaRecord record = new MediaRecord();
                record.mediaid = item.getString("mediaid");
                record.mediaurl = item.getString("mediaurl");
                record.mediathumurl = item.getString("mediathumurl");
                record.mediatype = item.getInt("mediatype");
                record.id = item.getString("id");
                record.accountId = UserContext.getCurrentUser().getAccountId();
                mediaList.add(record);
            }

            // Unlike the other sections, existing rows are looked up first and deleted only when
            // some are found; the end state matches a plain delete.
            List<MediaRecord> hasList = MediaRecord.find(MediaRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
            if (hasList != null && hasList.size() > 0) {
                MediaRecord.deleteAll(MediaRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
            }

            MediaRecord.saveInTx(mediaList);

            dataing.isMediaFinish = true;
        } else {
            // As with contacts, an absent or empty mediaList clears the stored media of this
            // account.
            MediaRecord.deleteAll(MediaRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
        }

        String bankInfoString = resultItem.getString("bankinfo");
        // The bank info is first read as text, and both an empty string and the literal text
        // "null" count as absent. Only otherwise is it fetched as an object; if that lookup yields
        // null, nothing is deleted or saved, so the stored bank row survives.
        if (!StringUtils.isEmpty(bankInfoString) && !"null".equals(bankInfoString)) {

            ResultItem bankInfoItem = (ResultItem) resultItem.get("bankinfo");

            if (bankInfoItem != null) {
                BankUserRrecord record = new BankUserRrecord();
                record.id = bankInfoItem.getString("id");
                record.bankCode = bankInfoItem.getString("bankcode");
                record.bankName = bankInfoItem.getString("bankname");
                record.bankNumber = bankInfoItem.getString("banknumber");
                record.bankType = bankInfoItem.getInt("banktype");
                record.openCity = bankInfoItem.getString("opencity");
                record.openProvince = bankInfoItem.getString("openprovince");
                record.accountId = UserContext.getCurrentUser().getAccountId();
                // Deleting by account id just before the save keeps at most one bank row per
                // account.
                BankUserRrecord.deleteAll(BankUserRrecord.class, "accountId = ?", record.accountId);
                BankUserRrecord.save(record);
                dataing.isBankFinish = true;
            }
        } else {
            BankUserRrecord.deleteAll(BankUserRrecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
        }


        //addressList 保存联系地址信息
        List<ResultItem> addressItems = resultItem.getItems("addressList");
        // Address entries hold both home and company fields; addrtype is copied as sent, and every
        // entry of the list is stored regardless of its type.
        if (addressItems != null && addressItems.size() > 0) {
            List<AddressUserRecord> addressLists = new ArrayList<>();
            for (ResultItem item : addressItems) {
                AddressUserRecord record = new AddressUserRecord();
                record.addrarea = item.getString("addrarea");
                record.addrcity = item.getString("addrcity");
                record.addrprovince = item.getString("addrprovince");
                record.addrtype = item.getInt("addrtype");
                record.compextensionnum = item.getString("compextensionnum");
                record.comptelephone = item.getString("comptelephone");
                record.companyname = item.getString("companyname");
                record.companyzone = item.getString("companyzone");
                record.fulladdr = item.getString("fulladdr");
                record.id = item.getString("id");
                record.accountId = UserContext.getCurrentUser().getAccountId();
                addressLists.add(record);
            }
            AddressUserRecord.deleteAll(AddressUserRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
            AddressUserRecord.saveInTx(addressLists);
            dataing.isAddressFinish = true;
        } else {
            AddressUserRecord.deleteAll(AddressUserRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
        }


        String idCardStr = resultItem.getString("idcard");

        // Same text-then-object test as the bank info. A successful parse also sets the
        // id_card_finish preference to true; the else branch removes the record but leaves that
        // preference as it was.
        if (!StringUtils.isEmpty(idCardStr) && !"null".equals(idCardStr)) {

            ResultItem idcardItem = (ResultItem) resultItem.get("idcard");

            if (idcardItem != null) {
                IDCardUserRecord record = new IDCardUserRecord();
                record.id = idcardItem.getString("id");
                record.cardno = idcardItem.getString("cardno");
                record.cardname = idcardItem.getString("cardname");
                record.entertype = idcardItem.getInt("entertype");
                record.oppimagethumurl = idcardItem.getString("oppimagethumurl");
                record.oppimageurl = idcardItem.getString("oppimageurl");
                record.posimagethumurl = idcardItem.getString("posimagethumurl");
                record.posimageurl = idcardItem.getString("posimageurl");
                record.oppimageid = idcardItem.getString("oppimageid");
                record.posimageid = idcardItem.getString("posimageid");
                record.accountId = UserContext.getCurrentUser().getAccountId();
                // When the server omits these two keys they default to true, so the id card number
                // and images count as editable.
                record.isModify = idcardItem.getBoolean("isModify", true);  //是否可以修改身份证号
                record.isModifyImages = idcardItem.getBoolean("isModifyImages", true);//是否可以修改身份证图片

                IDCardUserRecord.deleteAll(IDCardUserRecord.class, "accountId = ?", record.accountId);
                IDCardUserRecord.save(record);
                SharedPrefs.put("id_card_finish", true);
                dataing.isIdCardFinish = true;
            }
        } else {
            IDCardUserRecord.deleteAll(IDCardUserRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
        }


        //vivoInfo 活体信息
        List<ResultItem> vivoInfos = resultItem.getItems("vivoInfo");
        // Only the first vivoInfo entry is stored; any further entries are ignored.
        // live_body_finish is set to true alongside the saved record.
        if (vivoInfos != null && vivoInfos.size() > 0) {
            ResultItem vivoInfo = vivoInfos.get(0);

            LivingBodyUserRecord livingBodyUserRecord = new LivingBodyUserRecord();
            livingBodyUserRecord.accountId = UserContext.getCurrentUser().getAccountId();
            livingBodyUserRecord.id = vivoInfo.getString("id");
            livingBodyUserRecord.mediaid = vivoInfo.getString("mediaid");
            livingBodyUserRecord.thumurl = vivoInfo.getString("thumurl");
            livingBodyUserRecord.url = vivoInfo.getString("url");

            LivingBodyUserRecord.deleteAll(LivingBodyUserRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
            LivingBodyUserRecord.saveInTx(livingBodyUserRecord);
            SharedPrefs.put("live_body_finish", true);

        } else {
            // This clears isIdCardFinish even when the id card section above set it, so the id
            // card step counts as finished only when both id card data and a living-body entry are
            // present.
            dataing.isIdCardFinish = false;
            LivingBodyUserRecord.deleteAll(LivingBodyUserRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
        }

        // Table changes above are committed one by one, so an exception partway leaves earlier
        // deletes and saves in place while info.dataing stays unset.
        info.dataing = dataing;
    }

    /**
     * 保存地区列表
     *
     * @param result    存放有地区列表数据的
     * @param isInAsset 是否是通过assets 文件读取的结果
     */
    public static void saveAreaList(ResultItem result, boolean isInAsset) {
        // Returns without writing when there is no result, or when the data comes from the bundled
        // asset and the area table already has rows, so bundled areas only seed an empty table and
        // never replace rows already saved.
        if (result == null || (isInAsset && AreaRecord.count(AreaRecord.class) > 0)) {
            return;
        }

        //arealistTime
        String arealistTime = result.getString("arealistTime");
        // The list timestamp is stored even when arealist itself is missing; an empty value keeps
        // the previous timestamp.
        if (!StringUtils.isEmpty(arealistTime)) {
            SharedPrefs.put("area_list_time", arealistTime);
        }

        List<ResultItem> areaList = result.getItems("arealist");
        if (areaList != null) {

            List<AreaRecord> areaRecords = new ArrayList<>();

            // Each entry keeps its code, its parent code and its level, which together describe
            // the nesting of areas; the method copies them without checking that parents exist.
            for (ResultItem item : areaList) {
                String areaCode = item.getString("areacode");
                String areaName = item.getString("areaname");
                int databLevel = item.getInt("datalevel");
                int orderNo = item.getInt("orderno");
                String parentCode = item.getString("parentcode");
                AreaRecord areaRecord = new AreaRecord(areaCode, areaName, databLevel, orderNo, parentCode);
                areaRecords.add(areaRecord);
            }


            // A full replace: every area row is deleted before the new list is saved, so a present
            // but empty arealist leaves the table empty.
            AreaRecord.deleteAll(AreaRecord.class);
            AreaRecord.saveInTx(areaRecords);
        }
    }

    /**
     * Stores the card on a newly started thread, so the caller returns before the row exists and a
     * read right after may still see the previous row. The account id is read inside run(), so the
     * row belongs to whichever user is current when the thread executes. Delete then save keeps
     * one bank row per account.
     */
    private static void saveBankCardAsync(final String bankNumber, final String bankName, final String bankLogo, final String bankBackground,
                                          final String bankCode, final int bankType, final String openProvince, final String openCity) {
        new Thread() {
            @Override
            public void run() {
                BankUserRrecord rrecord = new BankUserRrecord(UserContext.getCurrentUser().getAccountId(),
                        bankCode, bankNumber, bankName, bankType, openProvince, openCity);

                rrecord.bankLogo = bankLogo;
                rrecord.bankBackground = bankBackground;

                BankUserRrecord.deleteAll(BankUserRrecord.class, "accountId = ?", rrecord.accountId);
                BankUserRrecord.save(rrecord);
            }
        }.start();
    }

    /**
     * Returns null when the input or its errorlist object is missing; otherwise returns a list,
     * possibly empty, holding one ErrorInfo per present section. Sections are checked in a fixed
     * order with fixed type codes: idcard 1, bank 2, address 3, contact 4, media 5, vivocheck 6,
     * other 7, so a response with only bank and other errors yields two entries typed 2 and 7.
     */
    public static List<ErrorInfo> parseErrorList(ResultItem resultItem) {
        List<ErrorInfo> errorList = null;

        if (resultItem != null) {
            ResultItem errorItems = (ResultItem) resultItem.get("errorlist");
            if (errorItems != null) {
                errorList = new ArrayList<>();

                if (errorItems.get("idcard") != null) {
                    ErrorInfo errorInfo = parseErrorInfo((ResultItem) errorItems.get("idcard"), 1);
                    errorList.add(errorInfo);
                }

                if (errorItems.get("bank") != null) {
                    ErrorInfo errorInfo = parseErrorInfo((ResultItem) errorItems.get("bank"), 2);
                    errorList.add(errorInfo);
                }

                if (errorItems.get("address") != null) {
                    ErrorInfo errorInfo = parseErrorInfo((ResultItem) errorItems.get("address"), 3);
                    errorList.add(errorInfo);
                }


                if (errorItems.get("contact") != null) {
                    ErrorInfo errorInfo = parseErrorInfo((ResultItem) errorItems.get("contact"), 4);
                    errorList.add(errorInfo);
                }


                if (errorItems.get("media") != null) {
                    ErrorInfo errorInfo = parseErrorInfo((ResultItem) errorItems.get("media"), 5);
                    errorList.add(errorInfo);
                }

                if (errorItems.get("vivocheck") != null) {
                    ErrorInfo errorInfo = parseErrorInfo((ResultItem) errorItems.get("vivocheck"), 6);
                    errorList.add(errorInfo);
                }

                if (errorItems.get("other") != null) {
                    ErrorInfo errorInfo = parseErrorInfo((ResultItem) errorItems.get("other"), 7);
                    errorList.add(errorInfo);
                }
            }
        }

        return errorList;
    }

    /**
     * 保存app 基本信息以及状态成功后的返回信息
     */
    public static void saveAppConfig(DynaCommonResult config) {
        // isDefault records whether the config came from the bundled asset and is passed to
        // saveAreaList, so bundled area data cannot overwrite stored areas. With a null config the
        // asset named "data" is read as UTF-8 and parsed into a JSONObject; any failure is printed
        // and isDefault stays false.
        boolean isDefault = false;

        if (config == null) {
            config = new DynaCommonResult();

            InputStream inputStream = null;
            try {
                inputStream = SharedPrefs.getContext().getAssets().open("data");
                String result = FileCleaner.readString(inputStream, "UTF-8");
                config.data = new ResultItem(new JSONObject(result));
                isDefault = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                // Runs whether the open, the read or the JSON parse failed, so the stream is
                // released on every path.
                ListUtils.closeQuietly(inputStream);
            }
        }

        ResultItem configItem = config.data;
        // Everything below sits inside this check, so a config without data changes no table,
        // preference or in-memory setting.
        if (configItem != null) {
            ResultItem allConfig = (ResultItem) configItem.get("data");
            ResultItem updateInfo = (ResultItem) allConfig.get("updateinfo");

            //版本更新信息
            if (updateInfo != null) {
                //删除以前的版本更新记录
                VersionRecord.deleteAll(VersionRecord.class);
                // Every old version row is removed first, so exactly one version record remains;
                // when updateinfo is absent the stored one is kept.
                VersionRecord.save(parseVersion(updateInfo));
            }

            //广告内容保存
            ResultItem advertItem = (ResultItem) allConfig.get("advert");
            // Welcome entries are tagged 1 in the last constructor argument and hometop entries 2
            // below. The two lists spell their keys differently (adverttype against advertType,
            // opencontent against openContent, and so on), so each loop reads its own spelling.
            List<ResultItem> welcomeItems = advertItem.getItems("welcome");
            List<AdvertRecord> advertLists = new ArrayList<>();
            if (welcomeItems != null) {
                for (ResultItem item : welcomeItems) {
                    int adType = item.getInt("adverttype");
                    String advertUrl = item.getString("adverturl");
                    String content = item.getString("content");
                    String oContent = item.getString("opencontent");
                    int openMode = item.getInt("openmode");
                    int priority = item.getInt("priority");
                    String puTime = item.getString("publishtime");

                    AdvertRecord advertRecord = new AdvertRecord(adType, advertUrl, content, oContent, openMode, priority, puTime, 1);
                    advertLists.add(advertRecord);
                }
            }

            List<ResultItem> homeTopItems = advertItem.getItems("hometop");

            if (homeTopItems != null) {
                for (ResultItem item : homeTopItems) {
                    int adType = item.getInt("advertType");
                    String advertUrl = item.getString("advertUrl");
                    String content = item.getString("content");
                    String oContent = item.getString("openContent");
                    int openMode = item.getInt("openMode");
                    int priority = item.getInt("priority");
                    String puTime = item.getString("publishTime");
                    AdvertRecord advertRecord = new AdvertRecord(adType, advertUrl, content, oContent, openMode, priority, puTime, 2);
                    advertLists.add(advertRecord);
                }
            }

            // The advert table is replaced only when at least one advert was parsed; a response
            // without adverts keeps the stored ones.
            if (advertLists.size() > 0) {
                AdvertRecord.deleteAll(AdvertRecord.class);
                AdvertRecord.saveInTx(advertLists);
            }


            //服务url 保存
            ResultItem serverUrlItem = (ResultItem) allConfig.get("api_all_url");
            // Each of the three URLs is applied to ApiUrls and persisted only when non-empty, so a
            // blank entry keeps the value already in use.
            if (serverUrlItem != null) {
                String api_file_url = serverUrlItem.getString("api_file_url");
                if (!StringUtils.isEmpty(api_file_url)) {
                    ApiUrls.getInstance().setFileUrl(api_file_url);
                    SharedPrefs.put("api_file_url", api_file_url);
                }

                String api_userceter_url = serverUrlItem.getString("api_usercenter_url");
                if (!StringUtils.isEmpty(api_userceter_url)) {
                    ApiUrls.getInstance().setUserCenterUrl(api_userceter_url);
                    SharedPrefs.put("api_usercenter_url", api_userceter_url);
                }


                String api_url = serverUrlItem.getString("api_api_url");
                if (!StringUtils.isEmpty(api_url)) {
                    ApiUrls.getInstance().setBaseUrl(api_url);
                    SharedPrefs.put("api_api_url", api_url);
                }
            }else{
                // When the whole URL block is missing, fixed defaults are set in ApiUrls for this
                // run only; they are not written to SharedPrefs, so saved URLs there stay
                // unchanged.
                ApiUrls.getInstance().setFileUrl("https://api.lender.example/file");
                ApiUrls.getInstance().setUserCenterUrl("https://api.lender.example/usercenter");
                ApiUrls.getInstance().setBaseUrl("https://api.lender.example/api");
            }



            //获取公句信息
            List<ResultItem> noticeMsgs = allConfig.getItems("notice_list");
            // Entries with an empty summary are skipped. The notice table is cleared either way;
            // hadMsg turns true exactly when a record is added, so the save runs only when at
            // least one notice had a summary.
            if (noticeMsgs != null && noticeMsgs.size() > 0) {
                List<NoticeRecord> recordList = new ArrayList<>();
                boolean hadMsg = false;
                for (ResultItem item : noticeMsgs) {

                    String content = item.getString("summary");
                    if (!StringUtils.isEmpty(content)) {
                        hadMsg = true;
                        String url = item.getString("url");
                        int type = item.getInt("type");
                        NoticeRecord record = new NoticeRecord(url, content, type);
                        recordList.add(record);
                    }
                }

                NoticeRecord.deleteAll(NoticeRecord.class);

                if (hadMsg || recordList.size() > 0) {
                    NoticeRecord.saveInTx(recordList);
                }
            } else {
                NoticeRecord.deleteAll(NoticeRecord.class);
            }

            //获取APP强制更新或者提示更新信息
            ResultItem resultItem = (ResultItem) allConfig.get("is_update_version");
            // At most one ForceMsg row exists: it is replaced when the block is present and
            // cleared when it is absent.
            if (resultItem != null) {
                String content = resultItem.getString("content");
                String title = resultItem.getString("title");
                int promptRate = resultItem.getInt("promptrate");
                ForceMsg forceMsg = new ForceMsg(content, promptRate, title);
                ForceMsg.deleteAll(ForceMsg.class);
                ForceMsg.save(forceMsg);
            } else {
                ForceMsg.deleteAll(ForceMsg.class);
            }

            //期数费率
            ResultItem periodrateconfig = (ResultItem) allConfig.get("periodrateconfig");
            // Keys 1, 2 and 3 take the rates sent under "3", "6" and "12". Building BigDecimal
            // from the string keeps the decimal text exactly, so "0.0125" stays 0.0125 without
            // binary rounding.
            AmountLimits.rates.put(1, new BigDecimal(periodrateconfig.getString("3")));
            AmountLimits.rates.put(2, new BigDecimal(periodrateconfig.getString("6")));
            AmountLimits.rates.put(3, new BigDecimal(periodrateconfig.getString("12")));

            ResultItem creditlineItem = (ResultItem) allConfig.get("creditline");

            // Both limits are parsed from strings; if min parses and max does not, min is already
            // updated while max keeps its previous value, and the failure is only logged.
            try {
                AmountLimits.minAmount = Double.valueOf(creditlineItem.getString("min"));
                AmountLimits.maxAmount = Double.valueOf(creditlineItem.getString("max"));
            }catch (Exception e){
                Logger.error("ParseUtils","初始化最大、小值失败");
            }



            ResultItem configItems = (ResultItem) allConfig.get("config");

            // The login error limit is kept both in memory and in SharedPrefs.
            AmountLimits.maxLoginErrorNum = configItems.getInt("max_login_error_num");
            SharedPrefs.put("max_login_error_num", AmountLimits.maxLoginErrorNum);

            // A missing show flag is stored as 0.
            SharedPrefs.put("show_user_income", configItems.getInt("show_user_income", 0));
            SharedPrefs.put("show_user_invite", configItems.getInt("show_user_invite", 0));


            // From here the strings are put without the emptiness checks used for the server URLs,
            // so each call overwrites the stored value with whatever the response holds.
            SharedPrefs.put("virtual_number_list", configItems.getString("virtual_number_list"));
            SharedPrefs.put("boc_customer_service_line", configItems.getString("boc_customer_service_line"));
            SharedPrefs.put("idcard_username_same", configItems.getString("idcard_username_same"));
            //获取帮助中心url加载地址
            SharedPrefs.put("helper_center_url", allConfig.getString("helpcenterurl"));
            //获取关于页面加载的url
            SharedPrefs.put("about_url", allConfig.getString("abouturl"));
            SharedPrefs.put("register_agreement_url", allConfig.getString("register_agreement_url"));
            SharedPrefs.put("loan_agrennment_url", allConfig.getString("loan_agrennment_url"));
            SharedPrefs.put("basicinfo_rule_url", allConfig.getString("basicinfo_rule_url"));
            SharedPrefs.put("rate_calculate_url", allConfig.getString("rate_calculate_url"));
            SharedPrefs.put("staging_details_url", allConfig.getString("staging_details_url"));
            //我要钱加载的url
            SharedPrefs.put("get_money_url", allConfig.getString("get_money_url"));
            SharedPrefs.put("creditline_up_url", allConfig.getString("creditline_up_url"));
            //我的收益
            SharedPrefs.put("myincome_url", allConfig.getString("myincome_url"));
//            邀请好友显示链接
            SharedPrefs.put("show_user_invite_url", allConfig.getString("show_user_invite_url"));
            //收益明细
            SharedPrefs.put("income_list_url", allConfig.getString("income_list_url"));
            //成功入账
            SharedPrefs.put("apply_success_url", allConfig.getString("apply_success_url"));
            SharedPrefs.put("disclaimer_url", allConfig.getString("disclaimer_url"));
            //邀请列表
            SharedPrefs.put("invited_list_url", allConfig.getString("invited_list_url"));

            //保密协议
            SharedPrefs.put("secrecy_agreement_url", allConfig.getString("secrecy_agreement_url"));
            //中行到账协议
            SharedPrefs.put("loan_agren_boc_url", allConfig.getString("loan_agren_boc_url"));
            SharedPrefs.put("loan_agren_my_url", allConfig.getString("loan_agren_my_url"));

            SharedPrefs.put("credit_card_list_url", allConfig.getString("credit_card_list_url"));
            SharedPrefs.put("loan_agren_myinfo_url", allConfig.getString("loan_agren_myinfo_url"));

            //FAQ地址
            ResultItem faqUrls = (ResultItem) allConfig.get("faq_all_url");
            // The FAQ URLs are only updated when the block is present; otherwise the stored values
            // remain.
            if (faqUrls != null) {
                SharedPrefs.put("faq_loan_fail_url", faqUrls.getString("faq_loan_fail_url"));
                SharedPrefs.put("faq_bankcard_fail_url", faqUrls.getString("faq_bankcard_fail_url"));
                SharedPrefs.put("faq_bankcard_fail_add_url", faqUrls.getString("faq_bankcard_fail_add_url"));
                SharedPrefs.put("faq_payback_fail_url", faqUrls.getString("faq_payback_fail_url"));
                SharedPrefs.put("faq_follow_weixin_url", faqUrls.getString("faq_follow_weixin_url"));
                SharedPrefs.put("service_on_line_url", faqUrls.getString("service_on_line_url"));
            }

            ResultItem systemItem = (ResultItem) allConfig.get("system");

            // List timestamps are stored only when non-empty, so a blank value keeps the last one.
            String app_list_time = systemItem.getString("IOS_APP_LIST_TIME");
            if (!StringUtils.isEmpty(app_list_time)) {
                SharedPrefs.put("ios_app_list_time", app_list_time);
            }

            //银行卡俩表
            String bankListTime = systemItem.getString("banklistTime");
            if (!StringUtils.isEmpty(bankListTime)) {
                SharedPrefs.put("bank_list_time", bankListTime);
            }

            // Bank list entries are saved with banktype 1 and a commonflag defaulting to 1. The
            // delete is limited to banktype "1" rows, so credit entries saved with type 2 survive,
            // and the credit delete below spares type 1 in turn.
            List<ResultItem> bankList = systemItem.getItems("banklist");
            if (bankList != null) {
                List<BankRecord> bankRecords = new ArrayList<>();
                for (ResultItem item : bankList) {
                    String bankCode = item.getString("bankcode");
                    String bankName = item.getString("bankname");
                    int orderNo = item.getInt("orderno");
                    String backgroud = item.getString("background");

                    int commonFlag = item.getInt("commonflag", 1);
                    String icon = item.getString("icon");

                    BankRecord bankRecord = new BankRecord(bankCode, bankName, orderNo, 1, icon, backgroud, commonFlag);
                    bankRecords.add(bankRecord);
                }

                BankRecord.deleteAll(BankRecord.class, "banktype = ?", "1");
                BankRecord.saveInTx(bankRecords);
            }

            //解析信用卡银行卡
            List<ResultItem> creditLists = systemItem.getItems("creditlist");
            if (creditLists != null) {
                List<BankRecord> creditRecords = new ArrayList<>();
                for (ResultItem item : creditLists) {
                    String bankCode = item.getString("bankcode");
                    String bankName = item.getString("bankname");
                    int orderNo = item.getInt("orderno");
                    String backgroud = item.getString("background");
                    int commonFlag = item.getInt("commonflag", 1);
                    String icon = item.getString("icon");

                    BankRecord bankRecord = new BankRecord(bankCode, bankName, orderNo, 2, icon, backgroud, commonFlag);
                    creditRecords.add(bankRecord);
                }
                // Replaces only the type 2 rows; an absent creditlist leaves the stored credit
                // entries in place.
                BankRecord.deleteAll(BankRecord.class, "banktype = ?", "2");
                BankRecord.saveInTx(creditRecords);
            }

            //解析资金用途表
            String cashPurposeTime = systemItem.getString("cashpurposeTime");
            if (!StringUtils.isEmpty(cashPurposeTime)) {
                SharedPrefs.put("cashpurpose_list_time", cashPurposeTime);
            }

            // The purpose table is fully replaced whenever the list is present, even when it is
            // empty.
            List<ResultItem> cashPurposes = systemItem.getItems("cashpurpose");

            if (cashPurposes != null) {
                List<CashPurposeRecord> cashPurposeRecords = new ArrayList<>();
                for (ResultItem item : cashPurposes) {
                    String cashCode = item.getString("purposecode");
                    String cashName = item.getString("purposename");
                    int orderNo = item.getInt("orderno");
                    CashPurposeRecord cashPurposeRecord = new CashPurposeRecord(cashCode, cashName, orderNo);
                    cashPurposeRecords.add(cashPurposeRecord);
                }

                CashPurposeRecord.deleteAll(CashPurposeRecord.class);
                CashPurposeRecord.saveInTx(cashPurposeRecords);
            }

            //保存地区列表数据
            saveAreaList(systemItem, isDefault);

            //保存帮助中心数据
            List<ResultItem> helpers = allConfig.getItems("help_type_list");
            // Help types are saved with a constant 0 for the middle argument and replace the whole
            // table whenever the list is present.
            if (helpers != null) {
                List<HelpTypeRecord> typeRecords = new ArrayList<>();
                for (ResultItem item : helpers) {
                    String helptypeId = item.getString("helptypeid");
                    String typeName = item.getString("typename");
                    HelpTypeRecord typeRecord = new HelpTypeRecord(helptypeId, 0, typeName);
                    typeRecords.add(typeRecord);
                }

                HelpTypeRecord.deleteAll(HelpTypeRecord.class);
                HelpTypeRecord.saveInTx(typeRecords);
            }
        }
    }

    /**
     * Builds the Repayment section shared by the six repayment statuses. info.money is overwritten
     * by each later section that is present: the wirhdeaw applyamount, then the repayment
     * capitalamount, then the bocCredit creditline. With wirhdeaw applyamount 3000 and repayment
     * capitalamount 2000 the result is 2000; if bocCredit also sends creditline 5000 it ends at
     * 5000; with none present money is left untouched.
     */
    private static void parseRepaymentInfo(HomeStatusInfo info, ResultItem item) {
        HomeStatusInfo.Repayment repayment = new HomeStatusInfo.Repayment();

        ResultItem bankinfo = (ResultItem) item.get("bankinfo");

        if (bankinfo != null) {
            repayment.bankid = bankinfo.getString("bankid");
            repayment.bankkNumber = bankinfo.getString("banknumber");
            repayment.bankName = bankinfo.getString("bankname");
            repayment.bankLogo = bankinfo.getString("bankLogo");
            repayment.bankBackground = bankinfo.getString("bankBackground");

            String bankCode = bankinfo.getString("bankcode");
            int bankType = bankinfo.getInt("banktype");
            String openProvince = bankinfo.getString("openprovince");
            String openCity = bankinfo.getString("opencity");

            // Besides filling the section, the card is stored as this account's bank row on a
            // background thread.
            saveBankCardAsync(repayment.bankkNumber, repayment.bankName, repayment.bankLogo, repayment.bankBackground,
                    bankCode, bankType, openProvince, openCity);
        }

        ResultItem limitreturn = (ResultItem) item.get("limitreturn");

        if (limitreturn != null) {
            repayment.isDayRepayment = limitreturn.getBoolean("isDayRepayment");
            repayment.openmode = limitreturn.getInt("openmode");
            repayment.content = limitreturn.getString("content");
        }


        String withdawlStr = item.getString("wirhdeaw");
        // Each nested block is first read as text and skipped when empty, then fetched as an
        // object and skipped when that is null.
        if (!StringUtils.isEmpty(withdawlStr)) {
            ResultItem wirhdeaw = (ResultItem) item.get("wirhdeaw");
            if (wirhdeaw != null) {
                repayment.applyamount = wirhdeaw.getDouble("applyamount");
                repayment.factamount = wirhdeaw.getDouble("factamount");
                repayment.repaytime = wirhdeaw.getString("repaytime");
                repayment.expecttime = wirhdeaw.getString("expecttime");
                repayment.showSuccess = wirhdeaw.getBoolean("showSuccess");
                repayment.installAmount = wirhdeaw.getDouble("installAmount");
                repayment.periodnumber = wirhdeaw.getString("periodnumber");


                // The flag is sticky: this line only ever writes true, so once set it stays true
                // even when later responses report showSuccess false.
                if (SharedPrefs.getBoolean("is_show_apply_drawings_fragment", false) || repayment.showSuccess) {
                    SharedPrefs.put("is_show_apply_drawings_fragment", true);
                }

                info.money = repayment.applyamount;
            }
        }

        String repayMenStr = item.getString("repayment");
        if (!StringUtils.isEmpty(repayMenStr)) {
            ResultItem repaymentItem = (ResultItem) item.get("repayment");
            if (repaymentItem != null) {
                repayment.repaymentID = repaymentItem.getString("id");
                // Overwrites the applyamount taken from wirhdeaw when both sections are present.
                repayment.applyamount = repaymentItem.getDouble("applyamount");
                repayment.totalamount = repaymentItem.getDouble("totalamount");
                repayment.nowrepayamount = repaymentItem.getDouble("nowrepayamount");//当期应还总额
                repayment.capitalamount = repaymentItem.getDouble("capitalamount");//剩余待还本金
                // Fields read with an explicit 0 fall back to 0 when missing; the others rely on
                // getDouble's own fallback.
                repayment.applyrepaymentamount = repaymentItem.getDouble("applyrepaymentamount", 0);//已还本金
                repayment.nowcapitalamount = repaymentItem.getDouble("nowcapitalamount", 0);//	当期应还本金
                repayment.nowhandfeeamount = repaymentItem.getDouble("nowhandfeeamount", 0);//	当前手续费
                repayment.nowlatefeeamount = repaymentItem.getDouble("nowlatefeeamount", 0);//	当期滞纳金
                repayment.returnedamount = repaymentItem.getDouble("returnedamount", 0);//	当期已还款总额
                repayment.feeamount = repaymentItem.getDouble("feeamount");
                repayment.creditline = repaymentItem.getDouble("creditline");
                repayment.interestamount = repaymentItem.getString("interestamount");//	利息
                repayment.latefeeamount = repaymentItem.getString("latefeeamount");//	逾期费
                repayment.loantime = repaymentItem.getString("loantime");
                repayment.diffcount = repaymentItem.getInt("diffcount");
                repayment.repaytime = repaymentItem.getString("repaytime");//	本期应还款日期
                repayment.nextbilltime = repaymentItem.getString("nextbilltime");
                repayment.nextrepaytime = repaymentItem.getString("nextrepaytime");//	下期应还款日期
                repayment.surplusAmount = repaymentItem.getDouble("surplusAmount");//	剩余应还总款
                repayment.repayperiod = repaymentItem.getString("repayperiod");
                repayment.totalperiod = repaymentItem.getString("totalperiod");
                repayment.repaystatus = repaymentItem.getString("repaystatus");//	当期还款状态

                info.money = repayment.capitalamount;
            }
        }

        String lostLocationString = item.getString("lostlocation");
        if (StringUtils.isNotEmpty(lostLocationString)) {
            ResultItem lostlocation = (ResultItem) item.get("lostlocation");
            if (lostlocation != null) {
                repayment.errormsgA = lostlocation.getString("errormsgA");
                repayment.errormsgB = lostlocation.getString("errormsgB");
                repayment.errormsgC = lostlocation.getString("errormsgC");
                // The three parts are joined in A, B, C order with no separator.
                repayment.errormsgAll = repayment.errormsgA + repayment.errormsgB + repayment.errormsgC;

                repayment.showOverdueOneSuccess = lostlocation.getBoolean("showOverdueOneSuccess");
                repayment.showOverdueSuccess = lostlocation.getBoolean("showOverdueSuccess");
                repayment.showRepaymentFail = lostlocation.getBoolean("showRepaymentFail");
                repayment.showRepaymentSuccess = lostlocation.getBoolean("showRepaymentSuccess");

                // The flag mirrors showOverdueSuccess on every call that carries lostlocation;
                // without that block it keeps its old value.
                if (repayment.showOverdueSuccess) {
                    SharedPrefs.put("is_show_overdue_success_can_repay_current_fragmnet", true);
                } else {
                    SharedPrefs.put("is_show_overdue_success_can_repay_current_fragmnet", false);

                }
            }
        }

        String bocCreditString = item.getString("bocCredit");
        if (!StringUtils.isEmpty(bocCreditString)) {
            ResultItem bocCredit = (ResultItem) item.get("bocCredit");
            if (bocCredit != null) {
                // Overrides the creditline from the repayment section and the showRepaymentFail
                // read from lostlocation.
                repayment.creditline = bocCredit.getDouble("creditline");
                repayment.showRepaymentFail = bocCredit.getBoolean("showRepaymentFail");
                info.money = repayment.creditline;
            }
        }

        info.repayment = repayment;
    }


    /**
     * parse home status data
     */
    public static HomeStatusInfo parseHomeStatus(DynaCommonResult result) {
        // Maps the status string to a code: DATA 1, DATAING 2, PREP 3, APPROVALING 4, REFUSE 5,
        // WITHDRAWAL 6, WITHDRAWING 9, WITHDRAWFAIL 91, REPAYMENT 10, REPAYMENTING 11,
        // REPAYMENTFAIL 12, OVERDUE 13, NOTSTARTREPAYMENT 16, OVERDUEREPAYMENTING 17. An unlisted
        // status leaves the code at HomeStatusInfo's own default but still runs the ad check
        // below. Any exception, such as a missing data object, ends parsing with code 14, while
        // table and preference writes made before it remain.
        HomeStatusInfo homeStatusInfo = new HomeStatusInfo();
        try {
            ResultItem mainData = (ResultItem) result.data.get("data");
            String status = mainData.getString("status");

            // Reset on every call, so only the REFUSE branch can leave this flag true.
            SharedPrefs.put("open_account_is_modify", false);

            // In the DATA state the per-account id card, bank, address, contact and media rows are
            // all deleted and live_body_finish is reset, so no earlier entries carry over.
            if ("DATA".equals(status)) {
                homeStatusInfo.status = 1;

                //清空信息
                IDCardUserRecord.deleteAll(IDCardUserRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());

                SharedPrefs.put("live_body_finish", false);

                BankUserRrecord.deleteAll(BankUserRrecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());

                AddressUserRecord.deleteAll(AddressUserRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());

                ContactRecord.deleteAll(ContactRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());

                MediaRecord.deleteAll(MediaRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());


            } else if ("DATAING".equals(status)) {
                homeStatusInfo.status = 2;

                //借款数据
                parseDataingInfo(homeStatusInfo, mainData);

                //解析errorList

                List<ErrorInfo> errorList = parseErrorList(mainData);

                //处理身份信息的可修改状态
                if (errorList != null && errorList.size() > 0) {
                    // A Fefuse section is attached in DATAING only when at least one error section
                    // exists, and it is then always marked modifiable and dataing.
                    HomeStatusInfo.Fefuse fefuse = new HomeStatusInfo.Fefuse();
                    fefuse.isModify = true;
                    fefuse.isDataing = true;
                    fefuse.errorList = errorList;
                    homeStatusInfo.fefuse = fefuse;
                }

            } else if ("PREP".equals(status)) {
                homeStatusInfo.status = 3;
                //审核状态，就是借款审核状态

                ResultItem prepTimeItems = (ResultItem) mainData.get("preptime");

                if (prepTimeItems != null) {
                    HomeStatusInfo.Prep prep = new HomeStatusInfo.Prep();

                    prep.committime = prepTimeItems.getString("committime");
                    prep.pretime = prepTimeItems.getString("pretime");
                    prep.countdowntime = prepTimeItems.getLong("countdowntime");

                    homeStatusInfo.prep = prep;
                }
            } else if ("APPROVALING".equals(status)) {
                homeStatusInfo.status = 4;
                String askStatus = mainData.getString("askStatus");
                homeStatusInfo.askStatus = askStatus;
            } else if ("REFUSE".equals(status)) {
                homeStatusInfo.status = 5;

                HomeStatusInfo.Fefuse fefuse = new HomeStatusInfo.Fefuse();
                // In REFUSE the modifiable flag comes from the server and is also saved as
                // open_account_is_modify below.
                fefuse.isModify = mainData.getBoolean("isModify");
                fefuse.destroyflag = mainData.getBoolean("destroyflag");
                fefuse.diversionUrl = mainData.getString("diversionUrl");

                fefuse.needAskInLoan = mainData.getBoolean("needAskInLoan");

                ResultItem askInLoanInfo = (ResultItem) mainData.get("askInLoanInfo");

                if (askInLoanInfo != null) {
                    fefuse.askIndexUrl = askInLoanInfo.getString("askIndexUrl");
                    fefuse.servicetime = askInLoanInfo.getString("servertime");
                    fefuse.expecttime = askInLoanInfo.getString("expecttime");
                    fefuse.apkFileUrl = askInLoanInfo.getString("apkFileUrl");

                    // The download URL preference changes only when askInLoanInfo is present.
                    SharedPrefs.put("refuse_down_apk_url", fefuse.apkFileUrl);
                }
                SharedPrefs.put("open_account_is_modify", fefuse.isModify);
                //errorList 解析允许修改的错误信息

                fefuse.errorList = parseErrorList(mainData);

                homeStatusInfo.fefuse = fefuse;

                // Runs after fefuse is attached, so a REFUSE response also syncs the record tables
                // and fills info.dataing.
                parseDataingInfo(homeStatusInfo, mainData);
            } 
            else if ("WITHDRAWAL".equals(status)) {
                homeStatusInfo.status = 6;
                ResultItem bankinfo = (ResultItem) mainData.get("bankinfo");
                HomeStatusInfo.WithDrawal withDrawal = new HomeStatusInfo.WithDrawal();

                //提现
                if (bankinfo != null) {
                    withDrawal.bankkNumber = bankinfo.getString("banknumber");
                    withDrawal.bankName = bankinfo.getString("bankname");
                    withDrawal.bankLogo = bankinfo.getString("bankLogo");
                    withDrawal.bankBackground = bankinfo.getString("bankBackground");

                    withDrawal.bankid = bankinfo.getString("bankid");
                    String bankCode = bankinfo.getString("bankcode");
                    int bankType = bankinfo.getInt("banktype");
                    String openProvince = bankinfo.getString("openprovince");
                    String openCity = bankinfo.getString("opencity");

                    saveBankCardAsync(withDrawal.bankkNumber, withDrawal.bankName, withDrawal.bankLogo, withDrawal.bankBackground,
                            bankCode, bankType, openProvince, openCity);
                }

                ResultItem bocCredit = (ResultItem) mainData.get("bocCredit");

                if (bocCredit != null) {
                    withDrawal.creditline = bocCredit.getDouble("creditline");
                    withDrawal.showSuccess = bocCredit.getBoolean("showSuccess");
                    withDrawal.showWithdrawFail = bocCredit.getBoolean("showWithdrawFail");
                    // The section is attached here and again at the end of the branch; both refer
                    // to the same object, so fields set later are still visible.
                    homeStatusInfo.withDrawal = withDrawal;
                    homeStatusInfo.money = homeStatusInfo.withDrawal.creditline;
                }

                ResultItem limitReturn = (ResultItem) mainData.get("limitreturn");

                if (limitReturn != null) {
                    withDrawal.isDayWithdraw = limitReturn.getBoolean("isDayWithdraw");
                    withDrawal.openmode = limitReturn.getInt("openmode");
                    withDrawal.content = limitReturn.getString("content");
                }

                String lostLocationJsonString = mainData.getString("lostlocation");

                if (StringUtils.isNotEmpty(lostLocationJsonString)) {
                    ResultItem lostlocationitem = (ResultItem) mainData.get("lostlocation");

                    if (lostlocationitem != null) {
                        withDrawal.showRepaymentAllSuccess = lostlocationitem.getBoolean("showRepaymentAllSuccess");
                    }

                }
                // The stored flag mirrors showRepaymentAllSuccess, which stays false when
                // lostlocation is absent.
                if (withDrawal.showRepaymentAllSuccess) {
                    SharedPrefs.put("is_show_repayment_all_success_fragmnet", true);
                } else {
                    SharedPrefs.put("is_show_repayment_all_success_fragmnet", false);

                }

                // Each call with showWithdrawFail true flips the stored flag: a stored false
                // becomes true, and the next such call turns it back to false, so of two
                // consecutive failure responses only the first leaves it true. A response without
                // the failure flag resets it to false.
                if (withDrawal.showWithdrawFail) {
                    boolean isShowWithdrawFail = SharedPrefs.getBoolean("is_show_withdraw_fail", false);
                    if (isShowWithdrawFail) {
                        SharedPrefs.put("is_show_withdraw_fail", false);
                    } else {
                        SharedPrefs.put("is_show_withdraw_fail", true);
                    }
                } else {
                    SharedPrefs.put("is_show_withdraw_fail", false);
                }
                withDrawal.errormsg = mainData.getString("errormsg");
                withDrawal.withdrawfailtip = mainData.getString("withdrawfailtip");
                homeStatusInfo.withDrawal = withDrawal;
            } else if ("WITHDRAWING".equals(status)) {
                homeStatusInfo.status = 9;
                ResultItem bankinfo = (ResultItem) mainData.get("bankinfo");
                //提现中
                HomeStatusInfo.WithDrawalIng withDrawalIng = new HomeStatusInfo.WithDrawalIng();
                if (bankinfo != null) {
                    withDrawalIng.bankid = bankinfo.getString("bankid");
                    withDrawalIng.bankkNumber = bankinfo.getString("banknumber");
                    // The card number is also placed in AppState, where it outlives this result
                    // object.
                    AppState.bankNumber = withDrawalIng.bankkNumber;
                    withDrawalIng.bankName = bankinfo.getString("bankname");
                    withDrawalIng.bankLogo = bankinfo.getString("bankLogo");
                    withDrawalIng.bankBackground = bankinfo.getString("bankBackground");
                }

                ResultItem wirhdeaw = (ResultItem) mainData.get("wirhdeaw");
                if(wirhdeaw!= null){
                    withDrawalIng.applyamount = wirhdeaw.getDouble("applyamount");
                    withDrawalIng.factamount = wirhdeaw.getDouble("factamount");
                    withDrawalIng.repaytime = wirhdeaw.getString("repaytime");
                    withDrawalIng.expecttime = wirhdeaw.getString("expecttime");
                    withDrawalIng.installAmount = wirhdeaw.getDouble("installAmount");
                    withDrawalIng.periodnumber = wirhdeaw.getString("periodnumber");
                    //首页显示金额
                    homeStatusInfo.money = withDrawalIng.applyamount;

                }

                // When both blocks are present the creditline replaces the applyamount as the home
                // amount: applyamount 3000 with creditline 8000 ends at 8000.
                ResultItem bocCredit = (ResultItem) mainData.get("bocCredit");

                if (bocCredit != null) {
                    withDrawalIng.creditline = bocCredit.getDouble("creditline");
                    homeStatusInfo.money = withDrawalIng.creditline;
                }

                homeStatusInfo.withDrawalIng = withDrawalIng;
            } else if ("WITHDRAWFAIL".equals(status)) {

                // WITHDRAWFAIL reuses the WithDrawal type with code 91 but reads neither
                // lostlocation nor showSuccess, so those fields keep their defaults.
                homeStatusInfo.status = 91;
                ResultItem bankinfo = (ResultItem) mainData.get("bankinfo");
                HomeStatusInfo.WithDrawal withDrawal = new HomeStatusInfo.WithDrawal();
                //提现
                if (bankinfo != null) {
                    withDrawal.bankkNumber = bankinfo.getString("banknumber");
                    withDrawal.bankid = bankinfo.getString("bankid");
                    withDrawal.bankName = bankinfo.getString("bankname");
                    withDrawal.bankLogo = bankinfo.getString("bankLogo");
                    withDrawal.bankBackground = bankinfo.getString("bankBackground");

                    String bankCode = bankinfo.getString("bankcode");
                    int bankType = bankinfo.getInt("banktype");
                    String openProvince = bankinfo.getString("openprovince");
                    String openCity = bankinfo.getString("opencity");

                    saveBankCardAsync(withDrawal.bankkNumber, withDrawal.bankName, withDrawal.bankLogo, withDrawal.bankBackground,
                            bankCode, bankType, openProvince, openCity);
                }

                ResultItem limitReturn = (ResultItem) mainData.get("limitreturn");

                if (limitReturn != null) {
                    withDrawal.isDayWithdraw = limitReturn.getBoolean("isDayWithdraw");
                    withDrawal.openmode = limitReturn.getInt("openmode");
                    withDrawal.content = limitReturn.getString("content");
                }

                ResultItem bocCredit = (ResultItem) mainData.get("bocCredit");

                if (bocCredit != null) {
                    withDrawal.creditline = bocCredit.getDouble("creditline");
                    withDrawal.showWithdrawFail = bocCredit.getBoolean("showWithdrawFail");
                    homeStatusInfo.money = withDrawal.creditline;
                }

                // Same alternating flag as in the WITHDRAWAL branch, stored under the same key.
                if (withDrawal.showWithdrawFail) {
                    boolean isShowWithdrawFail = SharedPrefs.getBoolean("is_show_withdraw_fail", false);
                    if (isShowWithdrawFail) {
                        SharedPrefs.put("is_show_withdraw_fail", false);
                    } else {
                        SharedPrefs.put("is_show_withdraw_fail", true);
                    }
                } else {
                    SharedPrefs.put("is_show_withdraw_fail", false);
                }

                withDrawal.errormsg = mainData.getString("errormsg");
                withDrawal.withdrawfailtip = mainData.getString("withdrawfailtip");
                homeStatusInfo.withDrawal = withDrawal;

            } else if ("REPAYMENT".equals(status)) {
                homeStatusInfo.status = 10;
                //还款
                parseRepaymentInfo(homeStatusInfo, mainData);
            } else if ("REPAYMENTING".equals(status)) {
                homeStatusInfo.status = 11;
                //还款中
                parseRepaymentInfo(homeStatusInfo, mainData);
            }else if ("OVERDUEREPAYMENTING".equals(status)) {
                homeStatusInfo.status = 17;
                //逾期还款中
                parseRepaymentInfo(homeStatusInfo, mainData);
            }
            else if ("REPAYMENTFAIL".equals(status)) {
                //还款失败
                homeStatusInfo.status = 12;
                parseRepaymentInfo(homeStatusInfo, mainData);
            }else if ("NOTSTARTREPAYMENT".equals(status)) {
                homeStatusInfo.status = 16;
                parseRepaymentInfo(homeStatusInfo, mainData);
            } else if ("OVERDUE".equals(status)) {
                homeStatusInfo.status = 13;
                //逾期
                parseRepaymentInfo(homeStatusInfo, mainData);
            }

            //运营广告配置，广告id变化时重新保存
            if (StringUtils.isNotEmpty(mainData.getString("optshowconfig"))) {
                // The operations ad is compared by adid with the one stored for this account; only
                // a changed id replaces the stored record and sets AppState.operationsAdShown back
                // to false. With nothing stored savedAdId is empty, so any non-empty adid counts
                // as new.
                ResultItem optShowConfig = (ResultItem) mainData.get("optshowconfig");

                if (optShowConfig != null) {
                    String adid = optShowConfig.getString("adid");
                    String accountId = UserContext.getCurrentUser().getAccountId();
                    // The userId column is queried with the account id, the same value the new
                    // record is built with.
                    List<OperationsAdRecord> adList = OperationsAdRecord.find(OperationsAdRecord.class, "userId = ?", accountId);
                    String savedAdId = "";
                    if (adList != null && adList.size() > 0) {
                        savedAdId = adList.get(0).operationsAdId;
                    }

                    if (!adid.equals(savedAdId)) {
                        AppState.operationsAdShown = false;
                        String adUrl = optShowConfig.getString("url");
                        int promptrate = optShowConfig.getInt("promptrate");
                        int times = optShowConfig.getInt("times");

                        OperationsAdRecord adRecord = new OperationsAdRecord(accountId, adid, adUrl, promptrate, times);

                        OperationsAdRecord.deleteAll(OperationsAdRecord.class, "userId = ?", accountId);
                        OperationsAdRecord.save(adRecord);
                    }
                }
            }


        } catch (Exception e) {
            // Every failure inside the parse, including a null lookup or a bad cast, collapses
            // into this one status code.
            homeStatusInfo.status = 14;
        }

        return homeStatusInfo;
    }

    /**
     * Returns null when the result or its data object is missing; otherwise a map with key 1 for
     * the "card" list and key 2 for the "credit" list, each key present only when its list is.
     * Both lists copy the same fields in the same way, so an entry with no credit array gives a
     * map holding only key 1.
     */
    public static Map<Integer, ArrayList<BankInfo>> parseBankCards(ResultItem result) {
        Map<Integer, ArrayList<BankInfo>> bankInfoMap = null;

        if (result != null) {
            ResultItem resultItem = (ResultItem) result.get("data");

            if (resultItem != null) {
                bankInfoMap = new HashMap<>();

                List<ResultItem> bankCards = resultItem.getItems("card");

                if (bankCards != null) {
                    ArrayList<BankInfo> bankInfos = new ArrayList<>();

                    for (ResultItem cardItem : bankCards) {
                        BankInfo bankInfo = new BankInfo();

                        bankInfo.bankBackground = cardItem.getString("bankBackground");
                        bankInfo.bankLogo = cardItem.getString("bankLogo");
                        bankInfo.bankcode = cardItem.getString("bankcode");
                        bankInfo.bankname = cardItem.getString("bankname");
                        bankInfo.banknumber = cardItem.getString("banknumber");
                        bankInfo.banktype = cardItem.getInt("banktype");
                        bankInfo.id = cardItem.getString("id");
                        bankInfo.opencity = cardItem.getString("opencity");
                        bankInfo.openprovince = cardItem.getString("openprovince");
                        bankInfo.repayday = cardItem.getString("repayday");
                        bankInfo.validityday = cardItem.getString("validityday");
                        bankInfos.add(bankInfo);
                    }

                    bankInfoMap.put(1, bankInfos);
                }

                List<ResultItem> creditCards = resultItem.getItems("credit");

                if (creditCards != null) {
                    ArrayList<BankInfo> creditInfos = new ArrayList<>();

                    for (ResultItem cardItem : creditCards) {
                        BankInfo bankInfo = new BankInfo();

                        bankInfo.bankBackground = cardItem.getString("bankBackground");
                        bankInfo.bankLogo = cardItem.getString("bankLogo");
                        bankInfo.bankcode = cardItem.getString("bankcode");
                        bankInfo.bankname = cardItem.getString("bankname");
                        bankInfo.banknumber = cardItem.getString("banknumber");
                        bankInfo.banktype = cardItem.getInt("banktype");
                        bankInfo.id = cardItem.getString("id");
                        bankInfo.opencity = cardItem.getString("opencity");
                        bankInfo.openprovince = cardItem.getString("openprovince");
                        bankInfo.repayday = cardItem.getString("repayday");
                        bankInfo.validityday = cardItem.getString("validityday");

                        creditInfos.add(bankInfo);
                    }

                    bankInfoMap.put(2, creditInfos);
                }
            }
        }
        return bankInfoMap;
    }

}
