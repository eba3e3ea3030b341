/*
 * Drives account sign-up. It checks the mobile number, password and SMS code typed into the form,
 * sends them through AccountService, and reacts to the replies that arrive as Messages in
 * handleMessage. Getting an SMS code is a chain: a mobile check, then an image-code dialog, then
 * image-code verification, then a READ_SMS permission step, and only then the SMS request, which
 * restarts the "sms_register" countdown on the get-code view. After a successful registration it
 * stores the returned user info, sets AppState tab flags from the "from" and "jumpFrom" extras,
 * notifies the device service and the home screen, and leaves.
 */
package com.evsania.hcreditshort.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tongdun.android.shell.FMAgent;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.helper.PermissionCallback;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.service.DeviceService;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.CountDownManager;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.evsania.hcreditshort.utils.SmsCodeTimer;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ClearEditText;
import com.evsania.hcreditshort.view.ImageCodeDialog;

public class RegisterActivity extends BasicActivity implements View.OnClickListener
{
	/**
	 * Request code passed to requestPermissions for READ_SMS and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_READ_SMS = 3;
	/**
	 * Both presenters are taken from ServiceManager as AccountService in initServices.
	 * registerPresenter handles registration and image-code verification; smsPresenter handles the
	 * mobile check and the SMS send.
	 */
	private AccountService registerPresenter;
	private AccountService smsPresenter;

	private ClearEditText mobileInput;
	private ClearEditText passwordInput;
	private ClearEditText codeInput;

	private ImageView passwordToggle;
	/**
	 * Password display state: 2 means masked, which is the start state and matches the
	 * PasswordTransformationMethod set in initViews; 1 means shown. onClick flips between the two.
	 */
	private int passwordVisibility = 2;
	private TextView getCodeView;

	private SmsCodeTimer countDownTimer;
	private ImageCodeDialog imageCodeDialog;

	/**
	 * Mobile number captured when the get-code button is tapped. showImageCodeDialog builds the
	 * image URL from it, while the image-refresh click and sendSmsWithImageCode reread the input
	 * field instead.
	 */
	private String mobileNumber;

	//用来区别什么地方调用了注册功能
	private int fromType;
	/**
	 * Read from the "jumpFrom" extra. On success, 7 sets AppState.jumpToLimitTab and 6 sets
	 * jumpToOpenBoxTab; fromType 1 sets jumpToHomeTab and fromType 4 makes finishRegister just
	 * close.
	 */
	private int jumpFromType;

	/**
	 * Reads the caller's extras and wires up the countdown and the image-code dialog. It must run
	 * after initViews because the timer is bound to getCodeView. The activity itself listens for
	 * the dialog's cancel, submit and image clicks, so onClick handles them.
	 */
	private void handleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Missing extras fall back to 3, which matches none of the values tested later. A
			// plain launch therefore sets no tab flag, and finishRegister opens MainActivity.
			fromType = getIntent().getIntExtra("from", 3);
			jumpFromType = getIntent().getIntExtra("jumpFrom", 3);
		}
		// Fetches the timer kept under the "sms_register" key for the get-code view. handleMessage
		// clears this key and fetches the timer again before starting a new countdown.
		countDownTimer = CountDownManager.getTimer(getCodeView, "sms_register");
		imageCodeDialog = new ImageCodeDialog(this);
		imageCodeDialog.setCancelButton(null, this);
		imageCodeDialog.setSubmitButton(null, this);
		imageCodeDialog.setImageClickListener(this);
	}

	/**
	 * Shared by every validation step: it shows the message and moves focus to the failing field
	 * so it can be corrected.
	 */
	private void showErrorAndFocus(EditText editText, String message)
	{
		showToast(message);
		editText.requestFocus();
	}

	private void initViews()
	{
		findViewById(R.id.header_back).setOnClickListener(this);

		TextView headerTitle = findViewById(R.id.header_title);
		headerTitle.setText(R.string.registier_activity_resister_title);

		mobileInput = findViewById(R.id.et_register_mobile);
		passwordInput = findViewById(R.id.et_register_password);
		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		codeInput = findViewById(R.id.et_register_code);
		passwordToggle = findViewById(R.id.iv_register_password_visibility);
		passwordToggle.setOnClickListener(this);
		findViewById(R.id.tv_register_register).setOnClickListener(this);
		findViewById(R.id.tv_register_go_login).setOnClickListener(this);
		findViewById(R.id.tv_register_agreement).setOnClickListener(this);
		getCodeView = findViewById(R.id.tv_register_get_code);
		getCodeView.setOnClickListener(this);
	}

	/**
	 * Runs only after a successful registration. It asks DeviceService to do its work (action
	 * SERVICE_TYPE, do_type 7) and broadcasts HOME_UPDATE_STATUS with home_type 3. It then either
	 * simply closes, returning to the opener (fromType 4), or opens MainActivity.
	 */
	private void finishRegister()
	{
		Intent intent = new Intent(RegisterActivity.this, DeviceService.class);
		intent.setAction("com.evsania.hcreditshort.action.device.SERVICE_TYPE");
		intent.putExtra("do_type", 7);
		startService(intent);

		Intent intent2 = new Intent();
		intent2.setAction("com.evsania.hcreditshort.HOME_UPDATE_STATUS");
		intent2.putExtra("home_type", 3);
		sendBroadcast(intent2);

		if (fromType == 4)
			finish();
		else
			NavigationUtils.startActivity(this, MainActivity.class, null, true);
	}

	/**
	 * Checks the fields top to bottom and stops at the first failure, so only one error toast
	 * shows. Only when every check passes does it show the loading dialog and send the request;
	 * the reply arrives as message 536870921 or 536870922.
	 */
	private void submitRegister()
	{
		String mobile = mobileInput.getText().toString().trim();
		if (!StringUtils.isMobile(mobile))
		{
			showErrorAndFocus(mobileInput,getString(R.string.register_activity_mobile_error));
			return;
		}
		String password = passwordInput.getText().toString().trim();
		if (!StringUtils.isValidPassword(password))
		{
			showErrorAndFocus(passwordInput, getString(R.string.register_activity_password_error));
			return;
		}
		String code = codeInput.getText().toString().trim();

		if(StringUtils.isEmpty(code)){
			showErrorAndFocus(codeInput,getString(R.string.register_activity_code_hint_tip));
			return;
		}

		// An empty code and a short code get separate messages. For example, "12345" passes the
		// empty check and fails here because its length is 5, which is below 6.
		if(code.length() < 6){
			showErrorAndFocus(codeInput,getString(R.string.login_code_limit_six_number_tip));
			return;
		}

		showLoadingDialog(R.string.base_dialog_text_submit);
		//注册的fmToken
		String fmToken = FMAgent.onEvent(this);
		// The token returned by FMAgent.onEvent is sent together with the credentials in the
		// register call.
		registerPresenter.register(mobile, password, code, fmToken);
		KeyboardUtils.hideKeyboard(this);
	}

	//请求短信验证码
	private void requestSmsCode()
	{
		// Last link of the SMS chain, reached after the image code is accepted or after the
		// READ_SMS decision. It rereads and revalidates the mobile field rather than using
		// mobileNumber. The send reply comes back as 268435562 or 268435564.
		String mobile = mobileInput.getText().toString().trim();
		if (!StringUtils.isMobile(mobile))
			showErrorAndFocus(mobileInput, getString(R.string.register_activity_mobile_error));
		else
			smsPresenter.sendSmsCode(mobile, 1);
	}

	private void showImageCodeDialog()
	{
		// Clears the typed code and loads a new image for mobileNumber before showing, so every
		// retry starts with an empty input and a fresh picture.
		imageCodeDialog.clearCode();
		imageCodeDialog.loadImage(NavigationUtils.getImageCodeUrl(mobileNumber));
		imageCodeDialog.focusCodeInput();
		imageCodeDialog.show();
	}

	//发送短信验证码
	void onGetCodeClick()
	{
		// First step toward an SMS code. After validation the number is kept in mobileNumber and
		// passed to checkMobile; the reply (268435480 or 268435481) decides whether the image-code
		// dialog opens.
		mobileNumber = mobileInput.getText().toString().trim();
		if (!StringUtils.isMobile(mobileNumber))
		{
			showErrorAndFocus(mobileInput, getString(R.string.register_activity_mobile_error));
			return;
		}

		KeyboardUtils.hideKeyboard(this);
		smsPresenter.checkMobile(mobileNumber, 1);
	}

	@Override
	protected void handleMessage(Message message)
	{
		// BasicActivity handles the message first; then this method dispatches on the what codes
		// of the AccountService replies.
		super.handleMessage(message);
		if (message.what == 268435562)
		{
			DynaCommonResult response = (DynaCommonResult)message.obj;
			// A non-200 reply means the SMS was not sent: the server message is shown and the
			// countdown is not touched.
			if (200 != response.retcode)
				showToast(response.msg);
			else
			{
				// Clearing the key, fetching the timer again and then starting it begins a new
				// countdown on getCodeView for each successful send.
				CountDownManager.clear("sms_register");
				countDownTimer = CountDownManager.getTimer(getCodeView, "sms_register");
				countDownTimer.start();

				String mobile = mobileInput.getText().toString().trim();
				showToast(NavigationUtils.getSmsSentTip(this, mobile));
            }
        }
        else if (message.what == 268435564)
			showToast(R.string.base_server_error_tip);
        else if (message.what == 536870921)
        {
			DynaCommonResult responseDyna = (DynaCommonResult)message.obj;
			// On failure the server message is shown and logged under R00034, the same event that
			// is tracked for a server error below.
			if (200 != responseDyna.retcode)
			{
                showToast(responseDyna.msg);
				logError("R00034", responseDyna.msg);
            }
            else
			{
				showToast(R.string.register_activity_register_success);
				trackEvent("R00033");

				//注册成功，立即清除上次的短信倒计时
				CountDownManager.clear("sms_register");
				ParseUtils.parseUserInfo(responseDyna);

				// The success flag is stored before the tab flags are set and finishRegister runs.
				// The countdown key was already cleared above, so a later visit starts without a
				// running timer.
				SharedPrefs.put("key_register_success",true);

				if(fromType == 1) AppState.jumpToHomeTab = true;

				if(jumpFromType == 7){
					AppState.jumpToLimitTab = true;
				}else if(jumpFromType == 6){
					AppState.jumpToOpenBoxTab = true;
				}

				finishRegister();
			}
		}
		else if (message.what == 536870922)
		{
			showToast(R.string.base_server_error_tip);
			trackEvent("R00034");
		}
		else if (message.what == 536870937)
		{
			DynaCommonResult response = (DynaCommonResult)message.obj;

			// Image-code verification reply. Any non-200 result reopens the dialog with a new
			// image and an empty input. Retcode 1000009 shows the app's own wrong-code text; other
			// codes show the server message.
			if (response.retcode != 200)
			{
				if (response.retcode == 1000009)
				{
					showImageCodeDialog();
					showToast(R.string.img_dynamic_code_error);
				}

				else
				{
					showImageCodeDialog();
					showToast(response.msg);
				}
			}
			else
			{
				// Accepted: the dialog closes. If READ_SMS is missing, the SMS request waits for
				// the permission result; otherwise it is sent at once.
				imageCodeDialog.dismiss();

				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, REQUEST_CODE_READ_SMS);
				}
				else
				{
					requestSmsCode();
					PermissionHelper.handlePermissionGranted(this, 1);
				}
			}
		}
		else if (message.what == 536870938)
		{
			// This reply reopens the image-code dialog without a toast.
			showImageCodeDialog();
		}
		else if (message.what == 268435480)
		{
			DynaCommonResult dynaCommonResult = (DynaCommonResult) message.obj;
			// Mobile-check reply. A non-200 result stops here with the server message, so no image
			// code is asked for; 200 moves on to the dialog.
			if (dynaCommonResult.retcode != 200)
			{
				showToast(dynaCommonResult.msg);
				return;
			}

			showImageCodeDialog();
		}
		else if (message.what == 268435481)
		{
			showToast(R.string.base_server_error_tip);
		}
	}

	//弹出图形验证码result
	void sendSmsWithImageCode()
	{
		// Submit handler of the image-code dialog. An empty entry only prompts. Otherwise the code
		// and the current mobile field go to verifyImageCode, and the answer comes back as
		// 536870937 or 536870938.
		String code = imageCodeDialog.getCode();
		if (StringUtils.isEmpty(code))
		{
			showToast(R.string.img_dynamic_code_hint);
			return;
		}

		String mobile = mobileInput.getText().toString().trim();
		showLoadingDialog(R.string.base_dialog_text_request);
		registerPresenter.verifyImageCode(mobile, code);
	}

	@Override
	protected void initServices()
	{
		smsPresenter = ServiceManager.getService(AccountService.class);
		registerPresenter = ServiceManager.getService(AccountService.class);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.header_back:
				KeyboardUtils.hideKeyboard(this);
				finish();
				break;
			case R.id.iv_register_password_visibility:
				// Toggle: 2 changes to 1 and shows plain text through
				// HideReturnsTransformationMethod, while 1 changes to 2 and masks again. The
				// selected state drives the icon, and the cursor is put back at the end after each
				// switch.
				if (passwordVisibility == 2)
				{
					passwordVisibility = 1;
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					NavigationUtils.moveCursorToEnd(passwordInput);
					passwordToggle.setSelected(true);
				}
				else
				{
					passwordVisibility = 2;
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					NavigationUtils.moveCursorToEnd(passwordInput);
					passwordToggle.setSelected(false);
				}
				break;
			case R.id.tv_register_get_code:
				onGetCodeClick();
				StatisticsUtils.addRecord("E00118", null);
				break;
			case R.id.tv_register_register:
				StatisticsUtils.addRecord("E00117", null);
				submitRegister();
				break;
			case R.id.tv_register_go_login:
				NavigationUtils.startActivity(this,LoginActivity.class,null,false);
				StatisticsUtils.addRecord("E00119", null);
				break;
			case R.id.tv_register_agreement:
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.h5_register_agreement_title));
				bundle.putString("url", SharedPrefs.getString("register_agreement_url"));
				NavigationUtils.startActivity(this, WebActivity.class, bundle, false);
				StatisticsUtils.addRecord("E00120", null);
				break;
			// Tapping the image reloads it for the number currently in the mobile field, not for
			// mobileNumber.
			case R.id.iv_dialog_image_code:
				String mobile = mobileInput.getText().toString().trim();
				imageCodeDialog.loadImage(NavigationUtils.getImageCodeUrl(mobile));
				StatisticsUtils.addRecord("E00121", null);
				break;
			case R.id.tv_dialog_image_code_cancel:
				imageCodeDialog.dismiss();
				break;
			case R.id.tv_dialog_image_code_submit:
				sendSmsWithImageCode();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		trackEvent("P00004");

		setContentView(R.layout.activity_register);

		initViews();

		handleIntent(getIntent());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result array means the permission request was interrupted, so nothing is done.
		if (grantResults.length == 0)
			return;

		if (requestCode == REQUEST_CODE_READ_SMS)
		{
			// The SMS code is requested whether or not READ_SMS was granted. A permanent denial
			// first shows a permission dialog whose retry sends the request, a normal denial sends
			// it right away, and a grant also calls handlePermissionGranted.
			if (grantResults[0] == PackageManager.PERMISSION_DENIED)
			{
				if (PermissionHelper.isPermanentlyDenied(this, permissions[0]))
				{
					NavigationUtils.showPermissionDialog(this, new PermissionCallback()
					{
						@Override
						public void onRetry()
						{
							requestSmsCode();
						}
					});
				}
				else
					requestSmsCode();
			}
			else
			{
				requestSmsCode();
				PermissionHelper.handlePermissionGranted(this, 1);
			}
		}
	}
}
