// Stand-in for ChatKit's com.stfalcon.chatkit.commons.models.MessageContentType: messages that carry more than text.
package com.stfalcon.chatkit.commons.models;

import androidx.annotation.Nullable;

public interface MessageContentType extends IMessage {

    /** A picture message: drawn with the adapter's image loader while getImageUrl is not null. */
    interface Image extends IMessage {
        @Nullable
        String getImageUrl();
    }
}
