/*
 * Dialog telling the user the service is under maintenance. The caller passes the message and the
 * end date, and onCreate fills the title and body from the language pack with Korean fallbacks.
 * The confirm button closes the dialog and finishes the host activity when there is one.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvatix.doznut.R;

/**
 * 서버 점검 안내 ( init_app_info.cm 이 INSPECTION 을 응답한 경우 ) : 확인을 누르면 앱 종료
 */
public class InspectionDialog extends Dialog {
    private String endDate;
    private String content;
    private Context con;

    public InspectionDialog(Context context, String endDate, String content) {
        super(context);
        this.con = context;
        this.endDate = endDate;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notice_dialog);

        // Both lookups return "" when the pack lacks the key, which triggers the fallbacks below.
        ClsLang lang = new ClsLang(getContext());
        String title = lang.getLang("inspection_title");
        // The body is the message, a blank line, then the label, " : " and the end date exactly as
        // given.
        String endDateStr = lang.getLang("inspection_end_date");

        ((TextView) findViewById(R.id.notice_dialog_title)).setText((!"".contentEquals(title)) ? title : "서비스 점검 안내");
        ((TextView) findViewById(R.id.notice_dialog_body)).setText(content + "\n\n" + ((!"".contentEquals(endDateStr)) ? endDateStr : "점검 종료 예정") + " : " + endDate);
        findViewById(R.id.notice_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Finishes the host only when the context is an Activity; with any other context
                // the dialog is just dismissed.
                if (con instanceof Activity) ((Activity) con).finish();
            }
        });
    }
}
