package com.zenmeza.android.sdk.network;

/**
 * Result of a connect, disconnect or subscribe request. userdata is null on success, else one of
 * the Error_ values below (or the error text the server sent).
 */
public abstract class ActionCallBack extends AbstractActionCallback {

    public static final String Error_Timeout = "Error_Timeout";
    public static final String Error_Empty_UserInfo = "Error_Empty_UserInfo";
    public static final String Error_Empty_Target_ID = "Error_Empty_Target_ID";
    public static final String Error_Empty_Message = "Error_Empty_Message";
    public static final String Error_No_Connection = "Error_No_Connection";
    public static final String Error_No_Client = "Error_No_Client";
    public static final String Error_Server_Unreachable = "Error_Server_Unreachable";
    public static final String Error_Netwrok_Unreachable = "Error_Netwrok_Unreachable";

    public abstract void onActionPerformed(boolean r, Object userdata);
}
