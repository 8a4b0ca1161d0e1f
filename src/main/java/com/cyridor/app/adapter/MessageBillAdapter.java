/*
 * Displays PTReceipt records as rows showing the time, the date and the fee. Positive fees are
 * shown in yellow with an explicit plus sign, and all others in black. Both date formatters are
 * static, so every instance of the adapter shares them.
 */
package com.cyridor.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.model.PTReceipt;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageBillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference, so later changes to the list show only after the adapter is notified.
     */
    private final List<PTReceipt> bills;
    /**
     * Timestamps are formatted in the device's default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public MessageBillAdapter(List<PTReceipt> bills) {
        this.bills = bills;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the application context rather than the parent's context, and attached to
        // the parent later by the RecyclerView.
        View itemView = LayoutInflater.from(TimeApplication.getInstance().getApplicationContext()).inflate(R.layout.item_messagebill, parent, false);
        return new BillViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BillViewHolder) holder).timeText.setText(timeFormat.format(new Date(bills.get(position).getTimestamp())));
        ((BillViewHolder) holder).dataText.setText(dateFormat.format(new Date(bills.get(position).getTimestamp())));

        // Fees above zero get a forced plus sign, so 12.5 shows as "+12.50". Zero shows as "0.00",
        // and a negative fee such as -3 shows as "-3.00" because DecimalFormat adds the minus sign
        // itself.
        if (bills.get(position).getFee() > 0) {
            ((BillViewHolder) holder).moneyText.setTextColor(TimeApplication.getInstance().getApplicationContext().getResources().getColor(R.color.yellow));
            ((BillViewHolder) holder).moneyText.setText(new DecimalFormat("+#0.00").format(bills.get(position).getFee()));
        } else {
            ((BillViewHolder) holder).moneyText.setTextColor(TimeApplication.getInstance().getApplicationContext().getResources().getColor(R.color.black));
            ((BillViewHolder) holder).moneyText.setText(new DecimalFormat("#0.00").format(bills.get(position).getFee()));
        }
    }

    @Override
    public int getItemCount() {
        // Each receipt gives one row.
        return bills.size();
    }

    /**
     * Looks up the three text views once per inflated row.
     */
    class BillViewHolder extends RecyclerView.ViewHolder {
        private TextView timeText;
        private TextView dataText;
        private TextView moneyText;

        public BillViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.tv_item_info_time);
            dataText = (TextView) itemView.findViewById(R.id.tv_item_info_data);
            moneyText = (TextView) itemView.findViewById(R.id.tv_item_info_money);
        }
    }
}
