/*
 * Reads the scanned card from the "EXTRA_KEY_RESULT" extra and shows its number in an editable
 * field and its card class as fixed text. Confirm hands back whatever the field then holds. The
 * class is fixed at creation and never edited, so only the number can be corrected.
 */
package com.evsania.hcreditshort.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.helper.AddSpaceTextWatcher;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.idcard.CardInfo;

/**
 * 银行卡识别结果: the user checks or corrects the recognised number. Confirm returns RESULT_OK
 * with String extras "bankNumber" (may hold spaces) and "bankClass" ("借记卡" or "贷记卡").
 */
public class BankORCResultActivity extends BasicActivity implements View.OnClickListener {

    private static final String DEBIT = "借记卡";
    private static final String CREDIT = "贷记卡";

    private EditText numberEdit;
    private String bankClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_ocr_result);
        findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.c_bank_ocr_title);
        findViewById(R.id.bank_ocr_confirm).setOnClickListener(this);

        CardInfo cardInfo = (CardInfo) getIntent().getSerializableExtra("EXTRA_KEY_RESULT");
        // A missing CardInfo or number starts the field empty; the user then types the number, and
        // confirm refuses an empty field.
        String number = cardInfo == null || cardInfo.number == null ? "" : cardInfo.number;
        // Only an exact "贷记卡" counts as credit; a null card, a null class or any other text falls
        // back to debit.
        bankClass = cardInfo != null && CREDIT.equals(cardInfo.cardClass) ? CREDIT : DEBIT;

        numberEdit = (EditText) findViewById(R.id.bank_ocr_number);
        new AddSpaceTextWatcher(numberEdit, 19 + 4);
        numberEdit.setText(number);
        // Puts the cursor after the preset number so editing starts at its end.
        numberEdit.setSelection(numberEdit.getText().length());
        ((TextView) findViewById(R.id.bank_ocr_class)).setText(bankClass);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.header_back) {
            finish();
        } else if (id == R.id.bank_ocr_confirm) {
            // trim only drops spaces at the ends, so a field of spaces alone counts as empty while
            // inner spaces stay in the returned number.
            String number = numberEdit.getText().toString().trim();
            if (StringUtils.isEmpty(number)) {
                showToast(getString(R.string.c_bank_ocr_number_empty));
                return;
            }
            Intent data = new Intent();
            data.putExtra("bankNumber", number);
            data.putExtra("bankClass", bankClass);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
