// Stand-in for ChatKit's com.stfalcon.chatkit.commons.models.IMessage.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
