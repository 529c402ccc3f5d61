/*
 * Builds a dialog without a title bar from the dialog_custom_scroll layout. The Builder collects a
 * title, a content view and up to two buttons, in any order and with chaining. create() inflates
 * the layout, fills in the title, puts the content view inside its ScrollView and wires each
 * button. A button whose listener was never set is hidden, so a dialog given only a positive
 * button shows just that one.
 */
package com.quarilia.android.webview.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quarilia.android.webview.demo.R;

/**
 * 自定义对话框: 标题、可滚动的内容、确定/取消按钮
 */
public class WidgetCustomDialogScroll extends Dialog {

    public WidgetCustomDialogScroll(Context context) {
        super(context);
        // requestWindowFeature must be called before any content is set; this holds because
        // create() calls setContentView only after construction.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private Context context;
        private String title;
        private View contentView;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public WidgetCustomDialogScroll create() {
            WidgetCustomDialogScroll dialog = new WidgetCustomDialogScroll(context);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom_scroll, null);
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            ((ScrollView) layout.findViewById(R.id.content)).addView(contentView);
            setButton(dialog, layout.findViewById(R.id.positiveButton), positiveButtonText,
                    positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, layout.findViewById(R.id.negativeButton), negativeButtonText,
                    negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        // 未设置监听的按钮不显示
        private void setButton(final Dialog dialog, Button button, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            // Visibility depends on the listener, not on the text: a button with text but no
            // listener is hidden, and a button with a listener but null text is still shown.
            if (listener == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does not dismiss the dialog by itself; the listener must do that.
                    // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve both
                    // buttons.
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
