package com.zenmeza.android.sdk.manager;

class PTCallManager$22 implements PTCallManager.TimeoutAction
{
    final PTCallManager manager;

    PTCallManager$22( PTCallManager manager )
    {
        this.manager = manager;
    }

    /**
     * Empty on purpose. When this checker expires, it is only removed from the map and nothing
     * else happens.
     */
    public void timeout()
    {

    }
}
