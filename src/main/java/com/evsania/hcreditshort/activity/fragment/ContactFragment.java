/*
 * Collects three contacts, one each of type 4 (family), 6 (friend) and 7 (colleague/classmate), as
 * a name and a mobile number taken from the system contact picker, then saves and submits them. On
 * first creation the view is built once, the step status comes from the intent and the saved
 * ContactRecord rows for the current account fill the fields. Tapping a phone field checks the
 * contacts and call log permissions, then opens the picker with the contact type as request code;
 * onActivityResult reads the picked row and applyPickedContact validates it into contactRecords.
 * Submit validates the three pairs, updates contactRecords in memory and calls ContactService;
 * handleMessage writes the records to the database only after a 200 reply, finishes step 3 and
 * navigates. Each name field keeps the full name, up to 15 characters, in its tag and may show a
 * shortened text, so code that needs the name reads the tag.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.contact.ContactService;
import com.evsania.hcreditshort.dao.ContactRecord;
import com.evsania.hcreditshort.helper.ErrorInfoManager;
import com.evsania.hcreditshort.helper.InputLimiter;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.model.ErrorInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.OpenAccountFlagLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 联系人信息
 */
public class ContactFragment extends BasicFragment
		implements View.OnClickListener, View.OnFocusChangeListener {
	/**
	 * Inflated once and then reused; later onCreateView calls detach it from its old parent
	 * instead of inflating again, so entered values survive when the view is recreated.
	 */
	private View rootView;
	private Activity activity;

	// 服务
	private ContactService contactService;
	// 控件初始化
	private OpenAccountFlagLinearLayout accountFlagLayout;

	/**
	 * Phone fields are never typed into; they are filled from saved records or from the contact
	 * picker, and submit reads their shown text.
	 */
	private TextView familyPhoneView;
	private TextView friendPhoneView;
	private TextView colleaguePhoneView;

	/**
	 * Name fields hold the full name in their tag and may display a shortened version ending in an
	 * ellipsis.
	 */
	private EditText familyNameView;
	private EditText friendNameView;
	private EditText colleagueNameView;

	/**
	 * The what code of a message this class sends to itself after a name field gains focus; its
	 * obj is the contact type whose cursor should move to the end.
	 */
	private final int updateMessageWhat = 6666;
	private TextView errorView;

	// 联系人数据库对象，用于保存联系人
	private List<ContactRecord> contactRecords;

	// 保存之前的状态
	private String familyName = ""; // 亲属姓名
	/**
	 * With familyName above, these keep the values loaded in restoreContacts and are not assigned
	 * anywhere else; isChanged compares the values being submitted against them.
	 */
	private String familyPhone = ""; // 亲属电话
	private String friendName = ""; // 朋友姓名
	private String friendPhone = "";// 朋友电话
	private String colleagueName = ""; // 同事/同学姓名
	private String colleaguePhone = ""; // 同事/同学电话

	/**
	 * Built on first use by showSettingsDialog and reused for both permission messages; onResume
	 * closes it once both permissions are granted.
	 */
	private ConfirmDialog permissionDialog;
	/**
	 * Set on each phone tap before the permission check, so that onRequestPermissionsResult can
	 * open the picker for the same contact type after the grant; -1 means no tap yet.
	 */
	private int pendingPickType = -1;// 请求权限时待选择的联系人类型
	/**
	 * Set when reading a picked contact throws and cleared by a good pick or a full grant; while
	 * it is set, onResume leaves the settings dialog open even if both permissions report granted.
	 */
	private boolean permissionDenied = false;// 权限被拒绝

	/**
	 * Builds the view on the first call only. initViews must run before restoreContacts, which
	 * writes into the views that initViews looks up. Later calls return the same rootView after
	 * removing it from its previous parent, because a View can have only one parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			activity = getActivity();
			rootView = activity.getLayoutInflater()
					.inflate(R.layout.fragment_contact_info, null);
			logEvent("P00010");
			initViews();
			restoreContacts();
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	/**
	 * 初始化View
	 */
	private void initViews() {

		// back
		View backImageView = rootView.findViewById(R.id.header_back);
		backImageView.setOnClickListener(this);

		// 标题
		TextView headerView = (TextView) rootView.findViewById(R.id.header_title);
		headerView.setText(R.string.contact_fragment_title);

		// 流程线
		accountFlagLayout = (OpenAccountFlagLinearLayout) rootView.findViewById(R.id.open_flag_view);

		// 亲属电话
		familyPhoneView = (TextView) rootView.findViewById(R.id.contact_fragment_my_family_phone);
		familyPhoneView.setOnClickListener(this);
		// 朋友电话
		friendPhoneView = (TextView) rootView.findViewById(R.id.contact_fragment_my_friend_phone);
		friendPhoneView.setOnClickListener(this);
		// 同事/同学电话
		colleaguePhoneView = (TextView) rootView.findViewById(R.id.contact_fragment_my_colleague_phone);
		colleaguePhoneView.setOnClickListener(this);

		// 亲属姓名
		familyNameView = (EditText) rootView.findViewById(R.id.contact_fragment_my_family_name);
		familyNameView.setOnFocusChangeListener(this);
		// 朋友姓名
		friendNameView = (EditText) rootView.findViewById(R.id.contact_fragment_my_friend_name);
		friendNameView.setOnFocusChangeListener(this);
		// 同事/同学姓名
		colleagueNameView = (EditText) rootView.findViewById(R.id.contact_fragment_my_colleague_name);
		colleagueNameView.setOnFocusChangeListener(this);

		// 输入名字
		InputLimiter.limit(activity, familyNameView, 3, 15);
		InputLimiter.limit(activity, friendNameView, 3, 15);
		InputLimiter.limit(activity, colleagueNameView, 3, 15);

		// Empty tags are needed because submit and onFocusChange call getTag().toString(), which
		// would throw on a null tag while no name has been restored or picked yet.
		familyNameView.setTag("");
		friendNameView.setTag("");
		colleagueNameView.setTag("");

		errorView = (TextView) rootView.findViewById(R.id.tv_contact_error);
		// Stays hidden until showErrorText receives a non-empty message.
		errorView.setVisibility(View.GONE);

		// 提交
		View submitBtn = rootView.findViewById(R.id.contact_fragment_submit);
		submitBtn.setOnClickListener(this);
	}

	/**
	 * 提交前验证数据合法性
	 */
	private void submit() {

		// Names come from the tag, not the shown text, because the text may be cut to ten
		// characters plus an ellipsis. The pairs are checked in order, family, friend, colleague,
		// and the first blank pair stops submission with the same tip.
		String familyName = familyNameView.getTag().toString().trim();
		String familyPhone = familyPhoneView.getText().toString();
		// 是否输入了联系人姓名
		if (ListUtils.isBlank(familyName) || ListUtils.isBlank(familyPhone)) {
			showTip(R.string.contact_fragment_common_user_tips);
			return;
		}

		String friendName = friendNameView.getTag().toString().trim();
		String friendPhone = friendPhoneView.getText().toString();
		if (ListUtils.isBlank(friendName) || ListUtils.isBlank(friendPhone)) {
			showTip(R.string.contact_fragment_common_user_tips);
			return;
		}

		String colleagueName = colleagueNameView.getTag().toString().trim();
		String colleaguePhone = colleaguePhoneView.getText().toString();
		if (ListUtils.isBlank(colleagueName) || ListUtils.isBlank(colleaguePhone)) {
			showTip(R.string.contact_fragment_common_user_tips);
			return;
		}

		// 没做改变
		if (accountFlagLayout.getStepStatus(3) == 3
				&& !isChanged(familyName, familyPhone, friendName, friendPhone,
				colleagueName, colleaguePhone)) {
			// Reached only when step 3 reports status 3 and isChanged finds no edit and no
			// resubmit flag, so an unchanged form on that step is not sent again.
			showTip(R.string.base_not_modify_tips);
			return;
		}

		showLoadingDialog(R.string.base_dialog_text_submit);
		errorView.setVisibility(View.GONE);

		// Each contact is sent as name&phone, e.g. the name A with phone 123 gives A&123. The
		// records are updated in memory before the request and are written to the database only in
		// handleMessage after a 200 reply.
		String params1 = familyName.concat("&").concat(familyPhone);
		String params2 = friendName.concat("&").concat(friendPhone);
		String params3 = colleagueName.concat("&").concat(colleaguePhone);
		//保存数据
		saveContacts(familyName, familyPhone, friendName, friendPhone,
				colleagueName, colleaguePhone);
		//上传数据
		contactService.submitContacts(params1, params2, params3);
	}

	/**
	 * 存在错误信息时展示
	 */
	void showErrorTips() {
		ErrorInfo info = ErrorInfoManager.getInstance().getErrorInfo(3);
		if (info != null) {
			if (info.errorDetails != null) {
				String errorDetail = info.errorDetails.get(0).desc;
				showErrorText(errorDetail);
			}
		}
	}

	/**
	 * 获取先前联系人信息
	 */
	private void restoreContacts() {

		// The from extra defaults to 2 and later decides the navigation on exit and after saving;
		// a statusList is applied only when it has exactly five entries.
		if (activity.getIntent() != null) {
			int from = activity.getIntent().getIntExtra("from", 2);
			accountFlagLayout.setFrom(from);

			ArrayList<Integer> statusList = activity.getIntent().getIntegerArrayListExtra("statusList");
			if (statusList != null && statusList.size() == 5) {
				accountFlagLayout.setStatusList(statusList, 3);
			}
		}

		// 回显
		contactRecords = ContactRecord.find(ContactRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
		// Saved rows for the current account are matched by contact type: 4 fills the family
		// fields, 6 the friend fields and 7 the colleague fields, and the snapshot fields take the
		// same values. If two rows share a type, the later one wins.
		if (contactRecords.size() > 0) {
			for (ContactRecord record : contactRecords) {
				if (record.contacttype == 4) {
					familyPhoneView.setText(record.contactphone);
					showName(familyNameView, record.contactname);
					familyName = record.contactname;
					familyPhone = record.contactphone;
				} else if (record.contacttype == 6) {
					friendPhoneView.setText(record.contactphone);
					showName(friendNameView, record.contactname);
					friendName = record.contactname;
					friendPhone = record.contactphone;
				} else if (record.contacttype == 7) {
					colleaguePhoneView.setText(record.contactphone);
					showName(colleagueNameView, record.contactname);
					colleagueName = record.contactname;
					colleaguePhone = record.contactphone;
				}
			}

			//展示错误信息
			showErrorTips();
		} else {
			// With no saved rows the name fields stay disabled until applyPickedContact enables
			// the field of the contact that was picked.
			familyNameView.setEnabled(false);
			friendNameView.setEnabled(false);
			colleagueNameView.setEnabled(false);
		}
	}

	// 是否有修改
	boolean isChanged(String fname, String fphone, String name, String phone,
					  String cname, String cphone) {
		// True when any submitted value differs from the snapshot taken in restoreContacts, or
		// when AppState.resubmit is set, which forces a resend of identical data. With no saved
		// rows the snapshots stay empty strings, so any filled form counts as changed.
		return !familyName.equals(fname) || !familyPhone.equals(fphone)
				|| !friendName.equals(name) || !friendPhone.equals(phone)
				|| !colleagueName.equals(cname) || !colleaguePhone.equals(cphone)
				|| AppState.resubmit;
	}

	// 清除所有焦点
	void clearFocusAll() {
		// Clearing focus fires onFocusChange with hasFocus false on the focused field, which
		// copies its typed text into the tag; submit and picked results therefore see the latest
		// edit.
		familyNameView.clearFocus();
		friendNameView.clearFocus();
		colleagueNameView.clearFocus();
	}

	/**
	 * Tips are shown in the inline error text, not as a toast.
	 */
	void showTip(int resId) {
		showErrorText(getString(resId));
	}

	// 保存联系人
	void saveContacts(String familyName, String familyPhone, String friendName,
					  String friendPhone, String colleagueName, String colleaguePhone) {
		// With no records yet it builds a new list of three records typed 4, 6 and 7; otherwise it
		// overwrites name and phone on each existing record by type, and a type absent from a
		// non-empty list is not added here.
		String accountId = UserContext.getCurrentUser().getAccountId();

		if (contactRecords.size() == 0) {
			contactRecords = new ArrayList<>();
			ContactRecord record = new ContactRecord(accountId, familyName,
					familyPhone, 4);
			contactRecords.add(record);
			ContactRecord record2 = new ContactRecord(accountId, friendName,
					friendPhone, 6);
			contactRecords.add(record2);
			ContactRecord record3 = new ContactRecord(accountId, colleagueName,
					colleaguePhone, 7);
			contactRecords.add(record3);
		} else {
			for (int i = 0; i < contactRecords.size(); i++) {
				if (contactRecords.get(i).contacttype == 4) {
					contactRecords.get(i).contactname = familyName;
					contactRecords.get(i).contactphone = familyPhone;
				} else if (contactRecords.get(i).contacttype == 6) {
					contactRecords.get(i).contactname = friendName;
					contactRecords.get(i).contactphone = friendPhone;
				} else if (contactRecords.get(i).contacttype == 7) {
					contactRecords.get(i).contactname = colleagueName;
					contactRecords.get(i).contactphone = colleaguePhone;
				}
			}
		}

	}

	@Override
	protected void handleMessage(Message msg) {
		// Three what codes are handled: the first large code carries a DynaCommonResult, the
		// second shows the server error tip, and updateMessageWhat moves a name cursor.
		super.handleMessage(msg);

		if (msg.what == 1342177281) {

			DynaCommonResult response = (DynaCommonResult) msg.obj;
			// Only retcode 200 writes the records, all in one transaction through saveInTx, and
			// finishes step 3; any other code shows the reply's msg and keeps the page open.
			if (200 == response.retcode) {

				showToast(R.string.contact_fragment_save_success);

				ContactRecord.saveInTx(contactRecords);
				logEvent("R00007");
				//SP存储进度
				boolean hasFlag = accountFlagLayout.finishStep(3);
				// The result of finishStep and the stored home_status choose the exits. Example:
				// from 1, no resubmit, home_status 4 and finishStep false skip the first branch
				// and open ArchivesActivity in the second; from 3 goes home with 5 and also opens
				// the archives when finishStep returned false.
				int homeStatus = SharedPrefs.getInt("home_status");

				if (accountFlagLayout.getFrom() == 3 || AppState.resubmit || homeStatus == 5) {
					NavigationUtils.navigateHome(activity, 5);
					if (!hasFlag && accountFlagLayout.getFrom() != 2) {
						ActivityNavigator.start(activity, ArchivesActivity.class, 14);
					}
				}

				// From 1 the archives page opens here, unless the branch above has opened it.
				if (!hasFlag && accountFlagLayout.getFrom() == 1 && !AppState.resubmit && homeStatus != 5) {
					//跳转到档案
					ActivityNavigator.start(activity, ArchivesActivity.class, 14);
				}

				// The activity closes after every successful save, whichever navigation ran
				// before.
				activity.finish();
			} else {
				String error = response.msg;
				showToast(error);
				logEvent("R00008", error);
			}
		} else if (msg.what == 1342177282) {
			// This path logs R00008 with no error text, unlike a non-200 reply, which logs the
			// server's message.
			showToast(R.string.base_server_error_tip);
			logEvent("R00008");
		} else if (msg.what == updateMessageWhat) {
			// Sent from onFocusChange after the full name has been set back into the field, so the
			// cursor moves to the end of the new text.
			if (msg.obj != null) {
				if (msg.obj instanceof Integer) {
					int type = (Integer) msg.obj;
					if (type == 4) {
						NavigationUtils.moveCursorToEnd(familyNameView);
					} else if (type == 6) {
						NavigationUtils.moveCursorToEnd(friendNameView);
					} else if (type == 7) {
						NavigationUtils.moveCursorToEnd(colleagueNameView);
					}
				}
			}

		}
	}

	@Override
	protected void initServices() {
		// contactService stays null until this runs, and submit calls it.
		contactService = ServiceManager.getService(ContactService.class);
	}

	// 退出页面
	void exitPage() {
		// From 1 or 3 it opens ArchivesActivity with 14 before finishing; from any other value it
		// only finishes.
		if (accountFlagLayout.getFrom() == 1
				|| accountFlagLayout.getFrom() == 3) {
			ActivityNavigator.start(activity, ArchivesActivity.class, 14);
		}
		activity.finish();
	}

	@Override
	public void onBackPressed() {
		// A step that is not done asks for confirmation before leaving; a done step leaves at
		// once.
		if (!accountFlagLayout.isStepDone(3)) {
			showLeaveDialog();
		} else {
			exitPage();
		}
	}

	void showErrorText(String text) {
		// Null or empty text hides the view, which applyPickedContact uses to clear an earlier
		// error after a good pick.
		if (!StringUtils.isEmpty(text)) {
			errorView.setText(text);
			errorView.setVisibility(View.VISIBLE);
		} else {
			errorView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_back:
				onBackPressed();
				break;
			case R.id.contact_fragment_my_family_phone:

				// The type is stored before the check so that a permission prompt can resume the
				// same pick; when the check passes, the picker opens at once with the type as
				// request code.
				pendingPickType = 4;
				if (PermissionHelper.checkPermissions(activity,
						new String[]{
								android.Manifest.permission.READ_CONTACTS,
								android.Manifest.permission.READ_CALL_LOG,
						}, 2)) {
					startContactPick(4);
				}
				break;
			case R.id.contact_fragment_my_friend_phone:
				pendingPickType = 6;
				if (PermissionHelper.checkPermissions(activity,
						new String[]{
								android.Manifest.permission.READ_CONTACTS,
								android.Manifest.permission.READ_CALL_LOG,
						}, 2)) {
					startContactPick(6);
				}
				break;
			case R.id.contact_fragment_my_colleague_phone:
				pendingPickType = 7;
				if (PermissionHelper.checkPermissions(activity,
						new String[]{
								android.Manifest.permission.READ_CONTACTS,
								android.Manifest.permission.READ_CALL_LOG,
						}, 2)) {
					startContactPick(7);
				}
				break;
			case R.id.contact_fragment_submit:
				// Focus is cleared first so the name being edited is copied into its tag before
				// submit reads the tags.
				StatisticsUtils.addRecord("E00031", null);
				clearFocusAll();
				submit();
				break;
			default:
				break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
			case R.id.contact_fragment_my_family_name:
				// Losing focus passes the trimmed text through showName, which stores it in the
				// tag and may shorten the shown text; gaining focus puts the full tag back into
				// the field for editing and posts a cursor move for type 4. The two cases below
				// work the same way for types 6 and 7.
				if (!hasFocus) {
					String name = familyNameView.getText().toString().trim();
					showName(familyNameView, name);
					StatisticsUtils.addRecord("E00028", familyNameView.getText()
							.toString().trim());
				} else {
					String name = familyNameView.getTag().toString().trim();
					familyNameView.setText(name);
					sendMessage(updateMessageWhat, 4);
				}
				break;
			case R.id.contact_fragment_my_friend_name:
				if (!hasFocus) {
					String name = friendNameView.getText().toString().trim();
					showName(friendNameView, name);
					StatisticsUtils.addRecord("E00029", friendNameView.getText()
							.toString().trim());
				} else {
					String name = friendNameView.getTag().toString().trim();
					friendNameView.setText(name);
					sendMessage(updateMessageWhat, 6);
				}
				break;
			case R.id.contact_fragment_my_colleague_name:
				if (!hasFocus) {
					String name = colleagueNameView.getText().toString().trim();
					showName(colleagueNameView, name);
					StatisticsUtils.addRecord("E00030", colleagueNameView.getText()
							.toString().trim());
				} else {
					String name = colleagueNameView.getTag().toString().trim();
					colleagueNameView.setText(name);
					sendMessage(updateMessageWhat, 7);
				}
				break;
			default:
				break;
		}
	}

	private void applyPickedContact(EditText nameView, TextView phoneView,
									HashMap<String, String> contact, int contactType) {
		// A null contact means the pick could not be read, so the contact permission dialog is
		// shown. Spaces and dashes are stripped before the checks, e.g. 12 3-4 becomes 1234.
		if (contact == null) {
			showPermissionDialog(android.Manifest.permission.READ_CONTACTS);
		} else {
			permissionDenied = false;
			String number = contact.get("number");
			if (StringUtils.isEmpty(number)) {
				showTip(R.string.contact_fragment_mobile_null_user_tips);
			} else {
				number = number.replaceAll(" ", "");
				number = number.replaceAll("-", "");

				// Checks run in order: mobile format, virtual number, own number. The own-number
				// check also refuses any number that contains the user's mobile, so a prefixed
				// form of it is refused too.
				if (StringUtils.isMobile(number)) {
					if (NavigationUtils.isVirtualMobile(number)) {
						showTip(R.string.contact_fragment_not_mobile_dummy_tips);
						return;
					}

					if (number.equals(UserContext.getCurrentUser().getMobile())
							|| number.indexOf(UserContext.getCurrentUser().getMobile()) != -1) {
						showTip(R.string.contact_fragment_user_tips_1);
						return;
					}

					// The duplicate check uses the formatted number: the same number stored under
					// another type is refused, while the record of the same type is kept for
					// overwriting. Without such a record a new one is appended, so saveContacts
					// and handleMessage see it later.
					number = NavigationUtils.formatPhone(number);
					ContactRecord tmpRecord = null;
					if (contactRecords.size() > 0) {
						for (ContactRecord record : contactRecords) {
							if (record.contactphone.equals(number) && record.contacttype != contactType) {
								showTip(R.string.contact_fragment_mobile_double_tip);
								return;
							} else if (record.contacttype == contactType) {
								tmpRecord = record;
							}
						}
					}

					if (tmpRecord != null) {
						tmpRecord.contactname = contact.get("name");
						tmpRecord.contactphone = number;
					} else {
						tmpRecord = new ContactRecord(
								UserContext.getCurrentUser().getAccountId(),
								contact.get("name"), number, contactType);
						contactRecords.add(tmpRecord);
					}

					// The name field is enabled here, which is how fields disabled in
					// restoreContacts become editable; the cursor is then put at the end of the
					// shown name.
					phoneView.setText(number);
					showName(nameView, tmpRecord.contactname);
					nameView.setEnabled(true);
					if (!StringUtils.isEmpty(tmpRecord.contactname)) {
						nameView.setSelection(nameView.getText().length());
					}
					showErrorText(null);
					if (contactType == 4) {
						StatisticsUtils.addRecord("E00025", number);
					} else if (contactType == 6) {
						StatisticsUtils.addRecord("E00026", number);
					} else if (contactType == 7) {
						StatisticsUtils.addRecord("E00027", number);
					}
				} else {
					showTip(R.string.contact_fragment_not_mobile_user_tips);
				}
			}
		}
	}

	private void showName(EditText nameView, String name) {

		// The tag keeps at most 15 characters and the field shows at most 10 plus an ellipsis;
		// e.g. a 12-character name keeps all 12 in the tag and displays its first 10 followed by
		// three dots.
		if (!StringUtils.isEmpty(name) && name.length() > 15) {
			name = name.substring(0, 15);
		}
		nameView.setTag(name);
		if (!StringUtils.isEmpty(name) && name.length() > 10) {
			nameView.setText(name.substring(0, 10).concat("..."));
		} else {
			nameView.setText(name);
		}
	}

	private HashMap<String, String> readContact(int resultCode, Intent data) {
		HashMap<String, String> contact = null;
		// Only RESULT_OK is read, other codes return null. Name and number come from the first row
		// of the picked phone URI; any exception while querying returns null and sets
		// permissionDenied, and the cursor is closed either way.
		if (Activity.RESULT_OK == resultCode) {
			Cursor cursor = null;
			try {
				Uri uri = data.getData();
				String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER};
				cursor = activity.getContentResolver().query(uri, projection, null, null, null);
				cursor.moveToFirst();
				int nameFieldColumnIndex = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				int numberFieldColumnIndex = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				String contactName = cursor.getString(nameFieldColumnIndex);
				String contactNumber = cursor.getString(numberFieldColumnIndex);
				contact = new HashMap<>();
				contact.put("name", contactName);
				contact.put("number", contactNumber);
			} catch (Exception e) {
				contact = null;
				permissionDenied = true;
				Logger.debug(TAG, e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return contact;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are the contact types given to startContactPick, so each result goes to
		// its own pair of fields; focus is cleared first so a field being edited stores its name
		// before the pick overwrites it.
		if (resultCode != Activity.RESULT_CANCELED) {
			if (requestCode == 4) {
				clearFocusAll();
				applyPickedContact(familyNameView, familyPhoneView, readContact(resultCode, data), 4);
			} else if (requestCode == 6) {
				clearFocusAll();
				applyPickedContact(friendNameView, friendPhoneView, readContact(resultCode, data), 6);
			} else if (requestCode == 7) {
				clearFocusAll();
				applyPickedContact(colleagueNameView, colleaguePhoneView, readContact(resultCode, data), 7);
			}
		}
	}

	void showLeaveDialog() {
		// The left button dismisses the dialog and leaves through exitPage; the right button only
		// dismisses it and keeps the page open.
		final ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setMessage(getString(R.string.identity_auto_dialog_message));
		dialog.setLeftButton(getString(R.string.identity_auto_dialog_back),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						exitPage();
					}
				});
		dialog.setRightButton(getString(R.string.identity_auto_dialog_stay_on),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// An empty result array is ignored. A permanently denied permission opens the
				// settings dialog for that permission and stops; a plain denial of either one
				// requests both again with code 2.
				if (grantResults.length == 0) {
					return;
				}

				boolean granted = true;
				if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (PermissionHelper.isPermanentlyDenied(activity, permissions[0])) {
						showPermissionDialog(permissions[0]);
						return;
					} else {
						granted = false;
					}
				}

				boolean callLogGranted = true;
				if (grantResults.length > 1) {
					if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
						if (PermissionHelper.isPermanentlyDenied(activity, permissions[1])) {
							showPermissionDialog(permissions[1]);
							return;
						} else {
							callLogGranted = false;
						}
					}
				}

				// With both granted, the pick stored in pendingPickType resumes; the initial -1
				// starts nothing.
				if (granted && callLogGranted) {
					logEvent("E00046");
					permissionDenied = false;
					if (pendingPickType == 4) {
						startContactPick(4);
					} else if (pendingPickType == 6) {
						startContactPick(6);
					} else if (pendingPickType == 7) {
						startContactPick(7);
					}
				} else {
					logEvent("E00047");
					String[] permissionArray = new String[]{
							android.Manifest.permission.READ_CONTACTS,
							android.Manifest.permission.READ_CALL_LOG
					};
					PermissionHelper.checkPermissions(activity, permissionArray, 2);
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	void showSettingsDialog(String message) {
		// The dialog is built once. Each show carries the message of its own call.
		if (permissionDialog == null) {
			permissionDialog = new ConfirmDialog(activity);
			// The settings button does not dismiss the dialog; onResume closes it when the user
			// comes back with both permissions granted.
			permissionDialog.setRightButton(getString(R.string.base_set),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = NavigationUtils.getAppSettingsIntent(activity);
							startActivity(intent);
						}
					});
		}
		permissionDialog.setMessage(message);
		permissionDialog.show();
	}

	void showPermissionDialog(String permission) {
		String message;
		// Any permission other than READ_CONTACTS gets the call log message.
		if (permission.equals(android.Manifest.permission.READ_CONTACTS)) {
			message = getString(R.string.permission_contact_dialog);
		} else {
			message = getString(R.string.permission_call_log_dialog);
		}
		showSettingsDialog(message);
	}

	private void startContactPick(int type) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		// The phone_v2 directory type makes the picker return a single phone-number row, which
		// readContact queries for name and number; the contact type doubles as the request code.
		intent.setType("vnd.android.cursor.dir/phone_v2");
		startActivityForResult(intent, type);
		PermissionHelper.handlePermissionGranted(activity, 3);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on return from the settings screen as well: the dialog closes only when both
		// permissions are granted and the last read of a picked contact did not fail.
		if (permissionDialog != null && permissionDialog.isShowing()) {
			int contact = ContextCompat.checkSelfPermission(activity,
					android.Manifest.permission.READ_CONTACTS);
			int call = ContextCompat.checkSelfPermission(activity,
					android.Manifest.permission.READ_CALL_LOG);
			if (contact == PackageManager.PERMISSION_GRANTED
					&& call == PackageManager.PERMISSION_GRANTED
					&& !permissionDenied) {
				permissionDialog.dismiss();
			}
		}
	}
}
