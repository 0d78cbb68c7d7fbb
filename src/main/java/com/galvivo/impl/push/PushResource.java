/*
 * Holds one local push as public mutable fields set once by the constructor. PushResourceHandler
 * writes every field to JSON and reads it back through the same constructor, and copies all but
 * the three timing fields into Intent extras.
 */
package com.galvivo.impl.push;

/**
 * One registered local push, as stored by PushResourceHandler and re-armed by PushManager.
 */
public class PushResource {
    /**
     * Key of the push in PushResourceHandler's map, so a second push with the same noticeID
     * replaces the first.
     */
    public String noticeID;
    public String title;
    public String msg;
    public String bigmsg;
    public String ticker;
    public String pushID;
    public String type;
    public String icon;
    public String sound;
    public String active;
    public String packageName;
    /** SystemClock.elapsedRealtime() when the push was registered. */
    public long elapsedRealtime;
    /** System.currentTimeMillis() when the push was registered. */
    public long currentTime;
    /** Delay in milliseconds after registration (elapsedRealtime, or currentTime on re-arm). */
    public long triggerAtTime;
    public String broadcastAction;
    /**
     * Stored in JSON and Intent extras under the lower-case names buckettype and bucketsize, as
     * iconColor is under icon_color.
     */
    public int bucketType;
    public int bucketSize;
    public String bigpicture;
    public String iconColor;

    /**
     * Takes the fields in declaration order. Most neighbouring parameters are Strings, so a
     * swapped argument still compiles, and PushResourceHandler.load must keep this order.
     */
    public PushResource(String noticeID, String title, String msg, String bigmsg, String ticker,
                        String pushID, String type, String icon, String sound, String active,
                        String packageName, long elapsedRealtime, long currentTime, long triggerAtTime,
                        String broadcastAction, int bucketType, int bucketSize, String bigpicture,
                        String iconColor) {
        this.noticeID = noticeID;
        this.title = title;
        this.msg = msg;
        this.bigmsg = bigmsg;
        this.ticker = ticker;
        this.pushID = pushID;
        this.type = type;
        this.icon = icon;
        this.sound = sound;
        this.active = active;
        this.packageName = packageName;
        this.elapsedRealtime = elapsedRealtime;
        this.currentTime = currentTime;
        this.triggerAtTime = triggerAtTime;
        this.broadcastAction = broadcastAction;
        this.bucketType = bucketType;
        this.bucketSize = bucketSize;
        this.bigpicture = bigpicture;
        this.iconColor = iconColor;
    }
}
