/*
 * Shows a flat list of cart rows that its caller builds: product lines, indented sub-product lines
 * and two section headers. The quantity buttons change the OrderItem in place and call
 * recalculate. Remove and remove-all only report through CartCallback, whose owner rebuilds the
 * list with setData. The currency code comes from Realm on the first lookup that finds a gadget
 * and is then reused for every row.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.OrderItem;
import com.lannoren.appmakerstorenative.data.entity.Product;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/** Cart rows: 1 product, 2 sub-product, 4 "unavailable" header (with remove-all), 3 "available" header. Java, so that data takes a list with null rows and orderItem is null on header rows. */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.Holder> {
    private final Context context;
    private final Realm realm;
    /**
     * Always a private copy made by setData; getData returns that copy, so changes made through it
     * affect the rows shown.
     */
    private List<CartItem> data = new ArrayList<>();
    private CartCallback cartCallback;
    private String currency;

    public CartAdapter(Context context, Realm realm) {
        this.context = context;
        this.realm = realm;
    }

    public List<CartItem> getData() { return data; }

    public void setData(List<CartItem> data) {
        // Because of the copy, later changes to the caller's list do not reach the rows until
        // setData is called again.
        this.data = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void setCartCallback(CartCallback cartCallback) { this.cartCallback = cartCallback; }

    @Override public int getItemCount() { return data.size(); }

    @Override public int getItemViewType(int position) { return data.get(position).getType(); }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 3 and 4 are headers and share one layout; every other type uses the item layout.
        boolean header = viewType == 3 || viewType == 4;
        return new Holder(LayoutInflater.from(context).inflate(header ? R.layout.row_cart_header : R.layout.row_cart_item, parent, false));
    }

    @Override public void onBindViewHolder(final Holder h, int position) {
        CartItem item = data.get(position);
        // Header rows have no OrderItem; only type 4 shows the remove-all button.
        if (item.getOrderItem() == null) {
            h.name.setText(item.getType() == 4 ? R.string.cart_unavailable_header : R.string.cart_available_header);
            h.remove.setVisibility(item.getType() == 4 ? View.VISIBLE : View.GONE);
            h.remove.setOnClickListener(v -> { if (cartCallback != null) cartCallback.onRemoveAllUnavailable(); });
            return;
        }
        OrderItem o = item.getOrderItem();
        // Only available product rows get the minus and plus buttons. Sub-products show their
        // quantity as a multiplier, for example "x2".
        boolean editable = item.isProduct() && item.isAvailable;
        h.name.setText(o.getName());
        // The line price is the unit price times the quantity; for example, 3.5 with quantity 2
        // shows 7.0, formatted with the cart currency.
        h.price.setText(TakeAwayFragmentAdapter.Companion.formatPrice(o.getPrice() * o.getQuantity(), currency(item.addedWidgetId)));
        h.quantity.setText(item.isProduct() ? String.valueOf(o.getQuantity()) : "x" + o.getQuantity());
        h.minus.setVisibility(editable ? View.VISIBLE : View.GONE);
        h.plus.setVisibility(editable ? View.VISIBLE : View.GONE);
        h.unavailable.setVisibility(item.isAvailable ? View.GONE : View.VISIBLE);
        h.itemView.setAlpha(item.isAvailable ? 1f : .5f);
        // The indent uses the right padding as its unit: with a right padding of 8, a sub-product
        // starts at 32 while a product starts at 8.
        int pad = h.itemView.getPaddingRight();
        h.itemView.setPadding(item.isProduct() ? pad : pad * 4, 0, pad, 0); // sub-products indented
        // getAdapterPosition is read at click time, so a click after rows were inserted or removed
        // still reaches the right row. A position of -1 is ignored by the handlers.
        h.minus.setOnClickListener(v -> changeQuantity(h.getAdapterPosition(), -1));
        h.plus.setOnClickListener(v -> changeQuantity(h.getAdapterPosition(), 1));
        h.remove.setOnClickListener(v -> remove(h.getAdapterPosition()));
    }

    /** Between 1 and the stock (unless unlimited); the total is recalculated. */
    private void changeQuantity(int position, int delta) {
        if (position < 0) return;
        OrderItem o = data.get(position).getOrderItem();
        int quantity = o.getQuantity() + delta;
        Product p = o.getProduct();
        // Example: with a stock of 3 and a quantity of 3, plus gives 4, which is above 3, so
        // nothing changes; minus at 1 gives 0 and is ignored too. A null product, or one with
        // unlimited quantity, skips the stock check.
        if (quantity < 1 || (p != null && !p.isQuantityNotLimited() && quantity > p.getMaxAvailableQuantity())) return;
        o.setQuantity(quantity);
        notifyItemChanged(position);
        if (cartCallback != null) cartCallback.recalculate();
    }

    /**
     * Does not remove the row from data itself; the owner of the callback updates the list.
     */
    private void remove(int position) {
        if (position < 0) return;
        CartItem item = data.get(position);
        if (item.getType() == 2) { // the sub-product leaves its parent's line too, so the total drops it
            for (CartItem parent : data) {
                // A parent is any product row with the same orderItemId. The sub-product's
                // OrderItem is taken out of each such parent's sub-product list.
                if (parent.isProduct() && parent.orderItemId == item.orderItemId && parent.orderItem.getSubProducts() != null) {
                    parent.orderItem.getSubProducts().remove(item.orderItem);
                }
            }
        }
        if (cartCallback != null) {
            cartCallback.onCartItemRemoved(item);
            cartCallback.recalculate();
        }
    }

    /**
     * Keeps the first code it finds; later calls return it without a query, whatever gadgetId they
     * pass. Until a gadget is found, an empty code is returned and the next call queries again.
     */
    private String currency(Long gadgetId) {
        if (currency == null && gadgetId != null) {
            RealmGadget gadget = realm.where(RealmGadget.class).equalTo("id", gadgetId).findFirst();
            if (gadget != null) currency = gadget.getSettings().getCurrency().getCode();
        }
        return currency == null ? "" : currency;
    }

    /**
     * One holder for both layouts; a header row uses only name and remove.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        final TextView name, price, quantity, unavailable;
        final View minus, plus, remove;

        Holder(View v) {
            super(v);
            name = v.findViewById(R.id.tvName);
            price = v.findViewById(R.id.tvPrice);
            quantity = v.findViewById(R.id.tvQuantity);
            unavailable = v.findViewById(R.id.tvUnavailable);
            minus = v.findViewById(R.id.btnMinus);
            plus = v.findViewById(R.id.btnPlus);
            remove = v.findViewById(R.id.btnRemove);
        }
    }

    /**
     * One cart row: its type, its OrderItem (null for headers), the gadget that added it (used for
     * the currency), the orderItemId that a product shares with its sub-products, and whether it
     * can still be ordered.
     */
    public static class CartItem {
        private final int type;
        private final OrderItem orderItem;
        private final Long addedWidgetId;
        private final long orderItemId;
        private final boolean isAvailable;

        public CartItem(int type, OrderItem orderItem, Long addedWidgetId, long orderItemId, boolean isAvailable) {
            this.type = type;
            this.orderItem = orderItem;
            this.addedWidgetId = addedWidgetId;
            this.orderItemId = orderItemId;
            this.isAvailable = isAvailable;
        }

        public int getType() { return type; }

        public boolean isProduct() { return type == 1; }

        public OrderItem getOrderItem() { return orderItem; }

        public long getOrderItemId() { return orderItemId; }

        public boolean isAvailable() { return isAvailable; }
    }

    /**
     * The adapter never removes rows itself, so onCartItemRemoved is where the owner drops one;
     * recalculate follows every change to a quantity or to a sub-product.
     */
    public interface CartCallback {
        void onCartItemRemoved(CartItem cartItem);

        void recalculate();

        void onRemoveAllUnavailable();
    }
}
