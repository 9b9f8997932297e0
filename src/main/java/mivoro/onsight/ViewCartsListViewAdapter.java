/*
 * Feeds the saved carts to a list inside a dialog. getView binds each row's name and delete button
 * to that row's cart. loadCart merges the chosen cart into the ShoppingCart singleton and closes
 * the dialog, and deleteCart removes the cart's rows from the repository and from the list. The
 * adapter shares the caller's list, cart adapter and dialog, so its changes show up in them.
 */
package mivoro.onsight;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.PersistedCart;
import mivoro.onsight.models.PersistedCartLine;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ShoppingCart;

/**
 * Rows of the saved-carts dialog. Tapping a cart adds its lines to the current cart; the delete
 * button removes the saved cart.
 */
public class ViewCartsListViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<PersistedCart> carts;
    private final ShoppingCartListAdapter cartAdapter;
    private final Dialog dialog;

    public ViewCartsListViewAdapter(Context context, List<PersistedCart> carts, ShoppingCartListAdapter cartAdapter, Dialog dialog) {
        this.context = context;
        // The list is kept, not copied, so a deleted cart also leaves the caller's list.
        this.carts = carts;
        this.cartAdapter = cartAdapter;
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        return carts.size();
    }

    @Override
    public Object getItem(int position) {
        return carts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return carts.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text and listeners are replaced, so each tap acts
        // on the cart bound to that row last.
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.view_saved_carts_list_template, parent, false);
        }
        final PersistedCart cart = carts.get(position);

        TextView cartName = (TextView) rowView.findViewById(R.id.cartName);
        cartName.setText(ShoppingCart.getInstance().checkCartName(cart.name, 1));
        cartName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCart(cart);
            }
        });

        Button deleteButton = (Button) rowView.findViewById(R.id.deleteCart);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCart(cart);
            }
        });

        return rowView;
    }

    private void loadCart(PersistedCart cart) {
        ShoppingCart shoppingCart = ShoppingCart.getInstance();
        // Lines are added to whatever the current cart already holds rather than replacing it, and
        // a line whose product comes back null is skipped.
        for (PersistedCartLine line : cart.Lines()) {
            Product product = line.withProduct();
            if (product != null) {
                shoppingCart.addProduct(product, line.quantity, 0.0);
            }
        }
        cartAdapter.notifyDataSetChanged();
        // Only a BaseFragmentActivity host gets its cart count, dialog title and menu refreshed;
        // any other context sees just the adapter update.
        if (context instanceof BaseFragmentActivity) {
            TextView itemsInCart = (TextView) ((BaseFragmentActivity) context).shoppingCartDialog.findViewById(R.id.cartItemCount);
            // For a total of 3 the label reads " (3)"; intValue drops any fraction, so a total of
            // 2.5 shows as 2.
            itemsInCart.setText(" (" + shoppingCart.totalCount().intValue() + ")");
            ((BaseFragmentActivity) context).setCartDialogTitle(false);
            ((BaseFragmentActivity) context).invalidateOptionsMenu();
        }
        dialog.dismiss();
    }

    private void deleteCart(PersistedCart cart) {
        OnSightDbRepository repository = OnSightDbRepository.getInstance();
        for (PersistedCartLine line : cart.Lines()) {
            // Each line row is deleted by its own id before the cart row itself, then the list
            // drops the cart and redraws while the dialog stays open.
            repository.deleteCartItem(line.id);
        }
        repository.deleteCart(cart.id);
        carts.remove(cart);
        notifyDataSetChanged();
    }
}
