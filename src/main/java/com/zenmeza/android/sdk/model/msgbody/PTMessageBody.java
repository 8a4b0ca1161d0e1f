package com.zenmeza.android.sdk.model.msgbody;

import java.io.Serializable;

/**
 * Body of a chat message. Each kind writes itself as JSON in toString, with its "bodyType".
 */
public abstract class PTMessageBody implements Serializable {

    private static final long serialVersionUID = 3208415823474101542L;
}
