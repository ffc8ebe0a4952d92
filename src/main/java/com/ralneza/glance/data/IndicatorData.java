package com.ralneza.glance.data;

/**
 * What the glance view shows besides time and battery: missed calls, unread mails and messages,
 * and the next calendar event of today.
 */
public class IndicatorData {
    private final int mCall;
    private final int mMail;
    private final int mMessage;
    private final String mCalendarEvent;

    public IndicatorData(int call, int mail, int message, String calendarEvent) {
        mCall = call;
        mMail = mail;
        mMessage = message;
        mCalendarEvent = calendarEvent;
    }

    public int getCall() {
        return mCall;
    }

    public int getMail() {
        return mMail;
    }

    public int getMessage() {
        return mMessage;
    }

    public String getCalendarEvent() {
        return mCalendarEvent;
    }
}
