/*
 * Builds and immediately shows a modal prompt whose label is set to paramName and whose text field
 * is prefilled with paramVal. Pressing OK hands the typed text, together with the caller's integer
 * tag, to the supplied callback. Cancel just closes the dialog. The result arrives later through
 * the callback, never as a return value.
 */
package com.dormevio.bpps.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormevio.bpps.R;

public class DialogEditString {

    /**
     * The int tag lets one listener tell which of several edited values a result belongs to.
     */
    interface DialogEditStringNotify {
        void onDialogEditStringFinished(final int param, final String text);
    }

    DialogEditStringNotify notify = null;
    int notifyParam = 0;

    public DialogEditString(final Activity activity, String paramName, String paramVal, final DialogEditStringNotify notify, final int notifyParam) {

        this.notify = notify;
        this.notifyParam = notifyParam;

        final View promptView = LayoutInflater.from(activity).inflate(R.layout.layout_string_enter, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setView(promptView);

        final TextView textView = (TextView) promptView.findViewById(R.id.textView);
        textView.setText(paramName);

        final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
        // String concatenation turns a null paramVal into the text "null" rather than an empty
        // field.
        editText.setText(""+paramVal);

        // setup a dialog window
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String newString = editText.getText().toString();
                        // With a null notify, OK simply closes the dialog and the entered text is
                        // discarded.
                        if (notify != null) {
                            // Inside this listener, notify and notifyParam resolve to the
                            // constructor's final parameters rather than the fields, which hold
                            // the same values.
                            notify.onDialogEditStringFinished(notifyParam, newString);
                        }
                    }
                })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // No callback fires on cancel, so the caller's stored value stays
                                // unchanged.
                                dialog.cancel();
                            }
                        });

        // create an alert dialog
        final AlertDialog alert = alertDialogBuilder.create();
        // Showing happens inside the constructor, so creating the object is all a caller needs to
        // do.
        alert.show();
    }
}
