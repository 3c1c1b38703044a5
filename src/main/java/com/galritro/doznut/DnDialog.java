/*
 * Builds a fixed-layout dialog with a title, a body and confirm/cancel buttons. Callers set the
 * texts, attach their own click listeners to the public button fields, and then call showDialog
 * and closeDialog.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvatix.doznut.R;

/**
 * App 공용 알림/확인 Dialog ( JS alert, confirm, SSL 오류 )
 * - btnConfirm, btnCancle 에 호출하는 쪽이 리스너를 단다.
 */
public class DnDialog {
    private Dialog dialog;
    private TextView title;
    private TextView body;
    public TextView btnConfirm;
    public TextView btnCancle;

    public DnDialog(Context con) {
        dialog = new Dialog(con);
        View layout = LayoutInflater.from(con).inflate(R.layout.dn_dialog, null, false);
        title = layout.findViewById(R.id.dn_dialog_title);
        body = layout.findViewById(R.id.dn_dialog_body);
        btnConfirm = layout.findViewById(R.id.dn_dialog_confirm);
        btnCancle = layout.findViewById(R.id.dn_dialog_cancel);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key or an outside tap does nothing; a button listener has to
        // call closeDialog.
        dialog.setCancelable(false);
        dialog.setContentView(layout);
    }

    public void setTitle(String text) { title.setText(text); }

    public void setBody(String text) { body.setText(text); }

    public void setConfirmBtn(String text) {
        // An empty string keeps the label defined in the layout.
        if (!"".contentEquals(text)) btnConfirm.setText(text);
    }

    public void setCancelBtn(String text) {
        if (!"".contentEquals(text)) btnCancle.setText(text);
        // The button is made visible even when text is empty; in that case the layout's label
        // stays.
        btnCancle.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the button's space as well as hiding it.
     */
    public void hideCancleBtn() { btnCancle.setVisibility(View.GONE); }

    public void showDialog() { dialog.show(); }

    public void closeDialog() { dialog.dismiss(); }
}
