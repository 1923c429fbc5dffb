/*
 * Asks the user for a text value in an AlertDialog with the input masked and reports it through
 * DialogEditStringNotify. The constructor inflates the prompt layout, sets the label and the
 * current value, wires OK and Cancel and shows the dialog. OK passes notifyParam back with the
 * entered text, so one listener can tell which setting it belongs to.
 */
package com.dormevio.bpps.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormevio.bpps.R;

/**
 * Like DialogEditString, with the text entered as a password.
 */
public class DialogEditStringSec {

    /**
     * param echoes the constructor's notifyParam.
     */
    interface DialogEditStringNotify {
        void onDialogEditStringSecFinished(final int param, final String text);
    }

    public DialogEditStringSec(final Activity activity, String paramName, String paramVal,
                               final DialogEditStringNotify notify, final int notifyParam) {

        final View promptView = LayoutInflater.from(activity).inflate(R.layout.layout_string_enter, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setView(promptView);

        final TextView textView = (TextView) promptView.findViewById(R.id.textView);
        textView.setText(paramName);

        final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
        // The password variation masks each character on screen.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Starts with the current value already masked in the field.
        editText.setText("" + paramVal);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Any text is accepted, including empty, and passed without trimming; a
                        // null notify drops it.
                        if (notify != null) {
                            notify.onDialogEditStringSecFinished(notifyParam, editText.getText().toString());
                        }
                    }
                })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel reports nothing to notify.
                                dialog.cancel();
                            }
                        });

        // The dialog appears as soon as the object is constructed.
        alertDialogBuilder.create().show();
    }
}
