/*
 * Shows the orders the activity passes in, one row each with subject, order id, formatted time and
 * amount in yuan. The adapter keeps the caller's list reference rather than a copy of its own, so
 * changes to that list appear only after the caller notifies the adapter.
 */
package top.answer.assistant.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import top.answer.assistant.R;
import top.answer.assistant.model.Order;
import top.answer.assistant.ui.OrderListActivity;
import top.answer.assistant.util.DisplayUtil;

public final class OrderListAdapter extends RecyclerView.Adapter {
    private final OrderListActivity activity;
    private final SimpleDateFormat dateFormat;
    private final List<Order> orders;

    public OrderListAdapter(OrderListActivity activity, List<Order> orders) {
        this.activity = activity;
        this.orders = orders;
        // Locale.US keeps the digits and separators produced by the pattern independent of the
        // device locale.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        OrderViewHolder holder = (OrderViewHolder) viewHolder;
        Order order = orders.get(i);
        holder.subject.setText(order.getSubject());
        holder.orderId.setText(activity.getString(R.string.order_id, order.getOrderId()));
        // order.getTime() goes to Date(long), so it is treated as milliseconds since the epoch.
        holder.time.setText(dateFormat.format(new Date(order.getTime())));
        // The amount is first formatted by DisplayUtil and then placed into the yuan string
        // resource.
        holder.amount.setText(activity.getString(R.string.yuan, DisplayUtil.formatAmount(order.getAmount())));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated against the parent for layout params but not attached, so that RecyclerView can
        // attach it itself.
        return new OrderViewHolder(LayoutInflater.from(activity).inflate(R.layout.order, viewGroup, false));
    }

    final class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView subject;
        TextView time;
        TextView amount;
        TextView orderId;

        public OrderViewHolder(View view) {
            super(view);
            subject = view.findViewById(R.id.subject);
            time = view.findViewById(R.id.time);
            amount = view.findViewById(R.id.amount);
            orderId = view.findViewById(R.id.order_id);
        }
    }

}
