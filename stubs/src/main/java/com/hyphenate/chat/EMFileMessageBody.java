// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.chat;

import java.io.File;

/**
 * A body with a file. The file stays where the caller put it (localUrl). There is no file server
 * with URLs here, so getRemoteUrl() is always null; the IM keeps a copy of a received attachment's
 * bytes instead (see EMChatManager.downloadAttachment).
 */
public abstract class EMFileMessageBody extends EMMessageBody {
    private final String localUrl;
    private final String fileName;

    EMFileMessageBody(File file) {
        localUrl = file.getAbsolutePath();
        fileName = file.getName();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return null;
    }

    public String getFileName() {
        return fileName;
    }
}
