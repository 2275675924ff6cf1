// Stand-in for LovelyDialog's two-button dialog (see AbsLovelyDialog). A button runs its listener
// with the button's view, then the dialog closes.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class LovelyStandardDialog extends AbsLovelyDialog<LovelyStandardDialog> {

    /** AlertDialog places its buttons itself; the layout is taken and not used. */
    public enum ButtonLayout {
        HORIZONTAL, VERTICAL
    }

    public LovelyStandardDialog(Context context, ButtonLayout buttonLayout) {
        super(context);
    }

    public LovelyStandardDialog setPositiveButton(int text, View.OnClickListener listener) {
        builder.setPositiveButton(text, clicks(listener));
        return this;
    }

    public LovelyStandardDialog setNegativeButton(int text, View.OnClickListener listener) {
        builder.setNegativeButton(text, clicks(listener));
        return this;
    }

    private static DialogInterface.OnClickListener clicks(final View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }
}
