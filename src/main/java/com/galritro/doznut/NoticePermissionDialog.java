/*
 * A title-less dialog that fills the notice layout with the permission title and body; its confirm
 * button stores "Y" through ClsSetting.setCheckNoticePermission and then dismisses it.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvatix.doznut.R;

/**
 * 첫 실행 시 접근권한 안내 ( 국내앱 ) : 확인 후 다시 표시하지 않는다.
 */
public class NoticePermissionDialog extends Dialog {

    public NoticePermissionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses a window feature that is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notice_dialog);

        ((TextView) findViewById(R.id.notice_dialog_title)).setText(R.string.notice_permission_title);
        ((TextView) findViewById(R.id.notice_dialog_body)).setText(R.string.notice_permission_body);
        findViewById(R.id.notice_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this button writes the flag; closing the dialog any other way, such as with
                // back, leaves it unset.
                new ClsSetting(getContext()).setCheckNoticePermission("Y");
                dismiss();
            }
        });
    }
}
