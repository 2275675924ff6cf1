// Stand-in for LovelyDialog's base dialog (com.yarolegovich:lovely-dialog), which no registry here
// serves: only the members the app calls, handed on to android.app.AlertDialog.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public abstract class AbsLovelyDialog {
    protected final AlertDialog.Builder builder;

    protected AbsLovelyDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AbsLovelyDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AbsLovelyDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public Dialog show() {
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
