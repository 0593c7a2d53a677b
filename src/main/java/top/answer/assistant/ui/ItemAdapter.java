/*
 * Shows a list of product items as selectable cards, each with a name, a struck-through original
 * price, a current price and either a hint icon or an info line, depending on whether a fixed
 * deadline has passed. Binding stores each row's position as its view tag. A tap reads that tag
 * back, records it as the selected position and rebinds every row so only that card is blue. It
 * then notifies the listener and logs an add-to-cart analytics event.
 */
package top.answer.assistant.ui;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;

import android.app.Activity;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.List;

import top.answer.assistant.R;
import top.answer.assistant.model.ProductItem;
import top.answer.assistant.util.DisplayUtil;

public final class ItemAdapter extends RecyclerView.Adapter {

    final Activity activity;
    List<ProductItem> items;
    ItemSelectListener listener;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis on every bind; a row only
     * switches from hint icon to info text when it is rebound after this time passes.
     */
    private final long deadline;
    /**
     * Starts at zero, so the first row is drawn as selected before any tap.
     */
    private int selectedPosition;

    ItemAdapter(Activity activity, long deadline) {
        this.activity = activity;
        this.deadline = deadline;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound until it is assigned.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = ((ItemViewHolder) holder);
        final ProductItem item = items.get(position);
        // The tag carries the bound position to onItemClick; it is refreshed on every bind, so a
        // recycled view reports its current row.
        itemHolder.itemView.setTag(position);
        // Only a CardView root gets the blue or white selection color; other roots keep their
        // layout background.
        if (itemHolder.itemView instanceof CardView) {
            ((CardView) itemHolder.itemView).setCardBackgroundColor(
                    ContextCompat.getColor(activity,
                            position == selectedPosition ? R.color.blue : R.color.white));
        }
        itemHolder.nameView.setText(item.getName());
        itemHolder.originalPriceView.setText(activity.getString(R.string.item_original_price,
                DisplayUtil.formatPrice(item.getOriginalPrice())));
        // setFlags replaces the paint's flags outright, so anti-aliasing is set again alongside
        // the strike-through.
        itemHolder.originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        itemHolder.priceView.setText(activity.getString(R.string.item_price,
                DisplayUtil.formatPrice(item.getPrice())));
        // While the deadline lies ahead, the hint icon is shown instead of the info text
        final boolean beforeDeadline = deadline - System.currentTimeMillis() > 0;
        if (beforeDeadline) {
            itemHolder.infoView.setVisibility(View.GONE);
            itemHolder.hintIcon.setVisibility(View.VISIBLE);
        } else {
            itemHolder.hintIcon.setVisibility(View.GONE);
            // Empty info is cleared as well as hidden so a recycled row cannot keep an earlier
            // item's text.
            if (TextUtils.isEmpty(item.getInfo())) {
                itemHolder.infoView.setText("");
                itemHolder.infoView.setVisibility(View.GONE);
            } else {
                itemHolder.infoView.setText(item.getInfo());
                itemHolder.infoView.setVisibility(View.VISIBLE);
            }
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        return new ItemViewHolder(LayoutInflater
                .from(activity)
                .inflate(R.layout.item_item_layout, parent, false));
    }


    public interface ItemSelectListener {

        void onItemSelected(ProductItem item);
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, originalPriceView, priceView, infoView;
        ImageView hintIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            originalPriceView = itemView.findViewById(R.id.price);
            priceView = itemView.findViewById(R.id.dprice);
            infoView = itemView.findViewById(R.id.info);
            hintIcon = itemView.findViewById(R.id.hint_iv);
            // The view passed to the handler is this itemView, whose tag is set in
            // onBindViewHolder.
            itemView.setOnClickListener(this::onItemClick);
        }

        public void onItemClick(View view) {
            Object tag = view.getTag();
            // A view that has never been bound has no Integer tag, and the tap is ignored.
            if (tag instanceof Integer) {
                selectedPosition = (int) tag;
                ProductItem item = items.get(selectedPosition);
                // Rebinding every row is what moves the highlight from the old card to the new
                // one.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemSelected(item);
                }
                // Reports the selection as an add-to-cart analytics event
                String itemId = String.valueOf(item.getId());
                String itemName = item.getName();
                String itemType = String.valueOf(item.getType());
                // The price is in minor units, so it is divided to two decimal places (1999 gives
                // 19.99); digits beyond them are rounded half up.
                BigDecimal itemPrice = BigDecimal.valueOf(item.getPrice()).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
                // The price is always reported in Chinese yuan, whatever the item.
                Currency currency = Currency.getInstance("CNY");
                Answers.getInstance().logAddToCart(new AddToCartEvent().putItemId(itemId).putItemName(itemName)
                        .putItemType(itemType).putItemPrice(itemPrice).putCurrency(currency));
            }
        }
    }
}
