// Stand-in for LovelyDialog's base dialog (com.yarolegovich:lovely-dialog), which no registry here
// serves: only the members the app calls, handed on to android.app.AlertDialog.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

@SuppressWarnings("unchecked")
public abstract class AbsLovelyDialog<T extends AbsLovelyDialog<T>> {
    protected final AlertDialog.Builder builder;

    protected AbsLovelyDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public T setTitle(String title) {
        builder.setTitle(title);
        return (T) this;
    }

    public T setMessage(String message) {
        builder.setMessage(message);
        return (T) this;
    }

    public Dialog show() {
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
