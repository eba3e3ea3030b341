/*
 * Entry screen for face capture: its button checks the camera permission and then opens
 * LivenessTakeFaceActivity for a result. A denied request is asked again unless PermissionHelper
 * reports it permanently denied; in that case a dialog offers the app settings. onResume closes
 * that dialog once the permission has been granted there, and the opType in the capture result
 * decides whether capture starts again or this screen closes.
 */
package com.evsania.hcreditshort.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;

public class LivenessModelActivity extends BasicActivity implements View.OnClickListener {
    private LivenessModelActivity activity = this;
    private ConfirmDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveness_model);

        initViews();
    }

    void initViews() {
        findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.header_title)).setText(R.string.liveness_fragment_title);
        findViewById(R.id.tv_btn_create).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.tv_btn_create:
                // Request code 6 ties the permission reply to onRequestPermissionsResult; capture
                // opens directly only when the camera is already granted.
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA}, 6);
                } else {
                    startActivityForResult(new Intent(this, LivenessTakeFaceActivity.class), 100);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // opType 4 starts capture again, while 2 and 0 close this screen as well, and a missing
        // extra reads as 0 and also closes it; any other value, or a cancelled or empty result,
        // leaves this screen open.
        if(requestCode == 100 && resultCode == RESULT_OK && data != null) {
            int type = data.getIntExtra("opType", 0);
            switch(type) {
                case 4:
                    startActivityForResult(new Intent(this, LivenessTakeFaceActivity.class), 100);
                    break;
                case 2:
                case 0:
                    finish();
                    break;

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 6) {
            // An empty result array, which Android gives when the request is interrupted, leaves
            // everything as it was.
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // 这里的permissions[0] 是要申请的权限。我这里的参数是固定死的。
                    //shouldShowRequestPermissionRationale为申请的权限。给用户一个解释
                    if (PermissionHelper.isPermanentlyDenied(activity, permissions[0])) {
                        showPermissionDialog();
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA}, 6);
                    }
                } else {
                    startActivityForResult(new Intent(this, LivenessTakeFaceActivity.class), 100);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the user comes back from the settings screen, the dialog closes if the camera is
        // now granted; otherwise it stays showing.
        if(permissionDialog != null && permissionDialog.isShowing()) {
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.dismiss();
            }
        }
        // The flag lives in AppState, so this automatic dialog is only shown while
        // cameraDialogShown is still false there, and only while the camera is not granted.
        if(!AppState.cameraDialogShown && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            AppState.cameraDialogShown = true;
            showPermissionDialog();
        }
    }

    // 相机权限弹出框
    void showPermissionDialog() {
        // The dialog is built once and reshown on later denials; its settings button opens the app
        // settings screen given by NavigationUtils.
        if(permissionDialog == null) {
            permissionDialog = new ConfirmDialog(activity);
            permissionDialog.setMessage(getString(R.string.permission_camera_dialog));
            permissionDialog.setRightButton(getString(R.string.base_set), new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    Intent intent = NavigationUtils.getAppSettingsIntent(activity);
                    startActivity(intent);
                }
            });
        }
        permissionDialog.show();
    }
}
