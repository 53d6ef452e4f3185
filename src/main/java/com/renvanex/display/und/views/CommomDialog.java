/*
 * A two-button confirmation dialog. The setters only store the title and button labels, and
 * onCreate applies them when it inflates the layout, so they must be set before the dialog is
 * first shown. Both buttons are wired by bindButton, which reports which button was pressed and
 * then dismisses; cancelling goes to onClickCancel instead.
 */
package com.renvanex.display.und.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvanex.display.und.R;

/**
 * A prompt with a title, a message and two buttons. A button tells the listener onClick(dialog,
 * confirm) and closes the dialog; Back or a touch outside tells it onClickCancel().
 */
public class CommomDialog extends Dialog {

    private final String content;
    private final OnCloseListener listener;
    private CharSequence title;
    private String positiveName;
    private String negativeName;

    public CommomDialog(Context context, int themeResId, String content, final OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
        // A touch outside cancels and runs the cancel listener below. dismiss() from a button does
        // not, so each close reaches onClick or onClickCancel but not both.
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onClickCancel();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides Dialog.setTitle to store the text for the layout's title view instead of the
        // window title; a change after onCreate is not shown.
        this.title = title;
    }

    public void setPositiveButton(String name) {
        this.positiveName = name;
    }

    public void setNegativeButton(String name) {
        this.negativeName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
        bindButton(R.id.dialog_positive, positiveName, true);
        bindButton(R.id.dialog_negative, negativeName, false);
    }

    private void bindButton(int id, String name, final boolean confirm) {
        Button button = findViewById(id);
        // A null name keeps the label defined in the layout.
        if (name != null) {
            button.setText(name);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(CommomDialog.this, confirm);
                // The listener runs before dismiss and receives this dialog as its argument.
                dismiss();
            }
        });
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);

        void onClickCancel();
    }
}
