// Stand-in for the TR bank-card OCR SDK (CaptureActivity); this is not that SDK's code.
package com.turui.bank.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.idcard.CardInfo;
import com.idcard.TengineID;

/**
 * No camera recognition exists: the user types the card number, picks the card class and
 * confirms. The result code is RESULT_SCAN_BANK_OK with the Serializable extra "cardinfo" (a CardInfo).
 */
public class CaptureActivity extends Activity {

    public static TengineID tengineID = TengineID.TIDBANK;
    public static String ShowCopyRightTxt = "";
    public static int RESULT_SCAN_BANK_OK = 0x1234;

    private EditText numberEdit;
    private RadioButton debitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("输入银行卡号");
        title.setTextSize(18);
        root.addView(title);

        numberEdit = new EditText(this);
        numberEdit.setHint("银行卡号");
        numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        root.addView(numberEdit);

        RadioGroup classGroup = new RadioGroup(this);
        classGroup.setOrientation(RadioGroup.HORIZONTAL);
        debitButton = new RadioButton(this);
        debitButton.setId(View.generateViewId());
        debitButton.setText("借记卡");
        RadioButton creditButton = new RadioButton(this);
        creditButton.setId(View.generateViewId());
        creditButton.setText("贷记卡");
        classGroup.addView(debitButton);
        classGroup.addView(creditButton);
        classGroup.check(debitButton.getId());
        root.addView(classGroup);

        Button confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        root.addView(confirmButton);

        setContentView(root);
    }

    void confirm() {
        String number = numberEdit.getText().toString().trim();
        if (number.length() == 0) {
            Toast.makeText(this, "请输入银行卡号", Toast.LENGTH_SHORT).show();
            return;
        }
        String cardClass = debitButton.isChecked() ? "借记卡" : "贷记卡";
        Intent data = new Intent();
        data.putExtra("cardinfo", new CardInfo(number, cardClass));
        setResult(RESULT_SCAN_BANK_OK, data);
        finish();
    }
}
