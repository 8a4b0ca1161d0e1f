/*
 * A message whose type is always "data" and whose body is a plain string held by the superclass;
 * parsing is left entirely to the superclass, and getBody casts the stored body back to String.
 */
package com.zenmeza.android.sdk.model.message;

public  class PTDataMessage extends PTMessage{
    public static final String TAG = "PTDataMessage";
    private static final long serialVersionUID = 681505479667799682L;

    @Override
    public void parseMessageFromServer(String id, String to, Object body, String from, long time, Object isSend) {
        super.parseMessageFromServer(id, to, body, from, time, isSend);
    }

    @Override
    public String getType() {
        return "data";
    }

    @Override
    public String getBody() {
        return (String) super.getBody();
    }

    public void setBody(String body) {
        super.setBody(body);
    }

}
