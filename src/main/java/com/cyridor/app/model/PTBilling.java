/*
 * Reads billing records between two users. getBillingByType runs fetch for one calling direction,
 * then for the other, and both add to one shared list; only after the second succeeds is the list
 * sorted and trimmed. fetch either appends parsed records and runs its next step, or reports null
 * and stops the chain, so the callback fires once.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.cyridor.app.TimeApplication;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 计费记录（通话等），存在 billing 集合，由服务器写入：type 类型，from 主叫，to 被叫，
 * ts 开始时间，et 结束时间，s 状态（-1 未接通），fee 费用。
 */
public class PTBilling {
    private static final String Tag = "PTBilling";
    private static final String collection = "billing";

    private String id;
    private String from;
    private String to;
    private long timestamp;
    private long endTime;
    private int status;
    private double fee;

    public interface GetCallback {
        void getCallback(List<PTBilling> list);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStatus() {
        return status;
    }

    public double getFee() {
        return fee;
    }

    /**
     * Missing keys fall back to null or 0, so a record without "s" reads as status 0.
     */
    void parse(HubDocument doc) {
        id = doc.getId();
        from = doc.getString("from", null);
        to = doc.getString("to", null);
        timestamp = doc.getLong("ts", 0);
        endTime = doc.getLong("et", 0);
        status = doc.getInt("s", 0);
        fee = doc.getDouble("fee", 0);
    }

    /**
     * 两人之间某类计费记录（双方各作主叫的都算），新的在前，每页 size 条。出错时为 null。
     */
    public static void getBillingByType(final String userA, final String userB, final String type, final int page, final int size,
                                        final GetCallback callback) {
        // Shared by both fetches; the second only starts after the first has appended, so adds
        // never overlap.
        final List<PTBilling> result = new ArrayList<>();
        fetch(userA, userB, type, page, size, result, new Runnable() {
            @Override
            public void run() {
                fetch(userB, userA, type, page, size, result, new Runnable() {
                    @Override
                    public void run() {
                        Collections.sort(result, new Comparator<PTBilling>() {
                            @Override
                            public int compare(PTBilling a, PTBilling b) {
                                // The reversed arguments sort newest first: ts 100 against ts 200
                                // compares as 1, which puts 200 ahead.
                                return Long.compare(b.timestamp, a.timestamp);
                            }
                        });
                        // Both directions used the same page and size, so up to 2 × size records
                        // arrive; with size 10, 7 + 6 records keep the newest 10. The sublist is
                        // copied, so the caller gets no view into result.
                        List<PTBilling> pageList = result.size() > size ? new ArrayList<>(result.subList(0, size)) : result;
                        if (callback != null) {
                            callback.getCallback(pageList);
                        }
                    }
                }, callback);
            }
        }, callback);
    }

    // 取 from 打给 to 的记录放进 result，成功后执行 next，失败时回调 null
    private static void fetch(String from, String to, String type, int page, int size, final List<PTBilling> result,
                              final Runnable next, final GetCallback callback) {
        HubDocument.fetchAll(collection, HubQuery.builder()
                .where("from = ? AND to = ? AND type = ?").whereParams(from, to, type)
                .orderBy("ts desc").pagination(page, size).criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> res) {
                // On error the callback gets null and next never runs, so a failed first direction
                // skips the second.
                if (!res.isSuccess()) {
                    Log.e(Tag, "getBillingByType Error", res.error());
                    TimeApplication.handleHubException(res.error());
                    if (callback != null) {
                        callback.getCallback(null);
                    }
                    return;
                }
                // A null value counts as no records; next still runs, so one empty direction does
                // not stop the result.
                if (res.value() != null) {
                    for (HubDocument doc : res.value()) {
                        PTBilling billing = new PTBilling();
                        billing.parse(doc);
                        result.add(billing);
                    }
                }
                next.run();
            }
        });
    }
}
