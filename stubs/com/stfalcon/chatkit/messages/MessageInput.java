// Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessageInput: a text field with attach and send buttons.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {

    public interface InputListener {
        /** Returns true when the input was accepted and the field should be cleared. */
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    private final EditText messageInput;
    private final ImageButton messageSendButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
        // This stub always adds the attachment button. ChatKit shows it only when the
        // showAttachmentButton attribute is set.
        ImageButton attachmentButton = new ImageButton(context);
        attachmentButton.setImageResource(android.R.drawable.ic_menu_add);
        attachmentButton.setBackground(null);
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        });
        messageInput = new EditText(context);
        messageInput.setMaxLines(5);
        messageSendButton = new ImageButton(context);
        messageSendButton.setImageResource(android.R.drawable.ic_menu_send);
        messageSendButton.setBackground(null);
        messageSendButton.setEnabled(false);
        messageSendButton.setOnClickListener(v -> {
            CharSequence text = messageInput.getText();
            if (inputListener != null && inputListener.onSubmit(text)) {
                messageInput.setText("");
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messageSendButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(attachmentButton, new LayoutParams(size, size));
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(messageSendButton, new LayoutParams(size, size));
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }
}
