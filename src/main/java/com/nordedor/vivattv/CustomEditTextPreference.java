/*
 * Extends the text-edit preference for the parental code so that a new code is stored through
 * VivatTV only after the old one is typed into a second, numeric dialog. The positive click
 * captures the new code and opens that dialog. Its confirm button compares the entered text with
 * the stored code from a fresh VivatTV built on the saved context.
 */
package com.nordedor.vivattv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class CustomEditTextPreference extends EditTextPreference {

    /**
     * Kept from the constructor for the confirm dialog, the VivatTV it builds and the toasts.
     */
    Context context;

    /**
     * defStyleRes is accepted but not passed on to the superclass.
     */
    public CustomEditTextPreference(Context context,AttributeSet attrs, int defStyleAttr,int defStyleRes){
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public CustomEditTextPreference(Context context,  AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }

    public CustomEditTextPreference(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * On the positive button, the new code is read from the preference field before asking for
     * the old one. It is saved through setParentCode only when the old code matches
     * getParent_lock_code.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(which == DialogInterface.BUTTON_POSITIVE){
            final String code = getEditText().getText().toString();

            // Single-line numeric field, at most 4 ems wide, for the old code.
            final EditText editText = new EditText(context);
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setMaxEms(4);
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.parent_code))
                    .setMessage("Введите старый пароль")
                    .setView(editText)
                    .setPositiveButton("Сменить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new VivatTV is built on each confirm, so the comparison uses
                                // the stored code at that moment.
                                VivatTV vivat = new VivatTV(context);
                                if (vivat.getParent_lock_code().equals(editText.getText().toString())) {
                                    vivat.setParentCode(code);

                                    Toast.makeText(context, "Пароль изменен", Toast.LENGTH_SHORT).show();
                                } else
                                    Toast.makeText(context, "Не верный старый пароль", Toast.LENGTH_SHORT).show();
                            }
                        })
                    .setNegativeButton("Отмена", null)
                    .setCancelable(true)
                    .show();
        }
        // Runs for every button, the positive one included, right after the confirm dialog is
        // opened and without waiting for it.
        super.onClick(dialog, which);
    }
}
