/*
 * Base for callbacks that report the outcome of sending one PTMessage. It carries that message and
 * translates an error object into a MessageStatus, which subclasses receive through
 * onActionPerformed along with the success flag.
 */
package com.zenmeza.android.sdk.model.message;

import com.zenmeza.android.sdk.network.AbstractActionCallback;
import com.zenmeza.android.sdk.network.ActionCallBack;

public abstract class PTMessageDeliveryCallback extends AbstractActionCallback {

    public abstract void onActionPerformed(boolean succeed, PTMessage.MessageStatus error);

    private PTMessage message;

    public PTMessage getMessage() {
        return message;
    }

    public void setMessage(PTMessage message) {
        this.message = message;
    }

    /**
     * Compares the error with error.equals against ActionCallBack constants, in order, and the
     * first match wins; null or an unmatched error maps to DeliveryFailed. For example,
     * Error_No_Client gives DeliveryFailedNoConnection.
     */
    public static PTMessage.MessageStatus getStatusByError(Object error) {
        if (error == null)
            return PTMessage.MessageStatus.DeliveryFailed;
        if (error.equals(ActionCallBack.Error_Timeout))
            return PTMessage.MessageStatus.DeliveryFailedTimeout;
        if (error.equals(ActionCallBack.Error_Empty_UserInfo) ||
                error.equals(ActionCallBack.Error_Empty_Target_ID))
            return PTMessage.MessageStatus.DeliveryFailedNoTargetID;
        if (error.equals(ActionCallBack.Error_No_Connection) ||
                error.equals(ActionCallBack.Error_No_Client))
            return PTMessage.MessageStatus.DeliveryFailedNoConnection;
        if (error.equals(ActionCallBack.Error_Empty_Message))
            return PTMessage.MessageStatus.DeliveryFailedEmptyMessage;
        if (error.equals(ActionCallBack.Error_Server_Unreachable))
            return PTMessage.MessageStatus.DeliveryFailedServerUnreachable;
        if (error.equals(ActionCallBack.Error_Netwrok_Unreachable))
            return PTMessage.MessageStatus.DeliveryFailedNetworkUnreachable;

        return PTMessage.MessageStatus.DeliveryFailed;
    }
}
