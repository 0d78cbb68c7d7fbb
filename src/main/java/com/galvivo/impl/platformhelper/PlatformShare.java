/*
 * A mutable holder of a share request: its type, subject, text and media URIs, set and read
 * through plain accessors with no checks.
 */
package com.galvivo.impl.platformhelper;

/**
 * 공유 요청 정보 (PlatformHelper.share).
 */
public class PlatformShare {

    /** 1: text, 2: media */
    private int shareType;
    private String subject;
    private String text;
    /** 공유할 미디어 URI 들 */
    private String[] media;

    public int getShareType() {
        return shareType;
    }

    /**
     * Any int is accepted; nothing here limits it to the two documented values.
     */
    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String[] getMedia() {
        return media;
    }

    /**
     * Stores the caller's array itself, so later changes to it show through getMedia.
     */
    public void setMedia(String[] media) {
        this.media = media;
    }
}
