/*
 * Asks the user for a whole number in an AlertDialog and reports it through
 * DialogEditNumberNotify. The constructor inflates the prompt layout, labels it with paramName,
 * fills in the current value and shows the dialog. The OK handler parses and range-checks the
 * text, then passes notifyParam back with the value so one listener can tell which setting was
 * edited.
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
import android.widget.Toast;

import com.dormevio.bpps.R;

/**
 * Building the object shows the dialog at once. Only a whole number within min..max reaches the
 * callback; anything else is refused with a message.
 */
public class DialogEditNumber {

    /**
     * param echoes the constructor's notifyParam; value is always within min..max.
     */
    interface DialogEditNumberNotify {
        void onDialogEditNumberFinished(final int param, final int value);
    }

    public DialogEditNumber(final Activity activity, String paramName, int paramVal, final int min, final int max,
                            final DialogEditNumberNotify notify, final int notifyParam) {

        final View promptView = LayoutInflater.from(activity).inflate(R.layout.layout_string_enter, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setView(promptView);

        final TextView textView = (TextView) promptView.findViewById(R.id.textView);
        textView.setText(paramName);

        final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
        // Signed numeric keyboard, so values below zero can be typed when min allows them.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setText("" + paramVal);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int value;
                        try {
                            // trim lets surrounding spaces pass; a sign alone or an empty field
                            // fails to parse.
                            value = Integer.parseInt(editText.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            // Text that doesn't parse, e.g. empty or beyond int range, becomes min
                            // - 1 so the range check below rejects it with the same message.
                            value = min - 1;
                        }
                        // With min 0 and max 100, 150 shows the range message and the callback is
                        // not called; the dialog closes either way.
                        if (value < min || value > max) {
                            Toast.makeText(activity, "Допустимые значения: " + min + " .. " + max,
                                    Toast.LENGTH_LONG).show();
                        } else if (notify != null) {
                            notify.onDialogEditNumberFinished(notifyParam, value);
                        }
                    }
                })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel closes the dialog without calling notify.
                                dialog.cancel();
                            }
                        });

        // Shown at once from the constructor.
        alertDialogBuilder.create().show();
    }
}
