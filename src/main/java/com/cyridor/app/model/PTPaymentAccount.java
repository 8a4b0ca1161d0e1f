/*
 * Holds one payment account read from a backend document: parseDocument copies the document id and
 * its type, name and account strings into the fields, and toString prints all four.
 */
package com.cyridor.app.model;

import com.zenmeza.baas.android.HubDocument;

/**
 * 用户的收款账户（account 集合）：类型、户名和账号。
 */
public class PTPaymentAccount {
    private String id;
    private String type;
    private String name;
    private String account;

    /** 从 account 集合的文档读出各项。 */
    public void parseDocument(HubDocument doc) {
        id = doc.getId();
        // Any missing key leaves its field null, because null is the default passed to getString;
        // a second parse overwrites all four fields.
        type = doc.getString("type", null);
        name = doc.getString("name", null);
        account = doc.getString("account", null);
    }

    @Override
    public String toString() {
        return "PTPaymentAccount{id='" + id + "', type='" + type + "', name='" + name + "', account='" + account + "'}";
    }
}
