/*
 * Binds ProductListItem objects to product_item rows showing a thumbnail, title, price, a
 * struck-through old price, a quick-add button and a buy button. Rows are recycled through a
 * ProductViewHolder kept as the view tag, and every field and listener is rebound on each getView
 * call, so a reused row keeps nothing from its previous item. All three click targets read the
 * item id from a view tag and report it through the abstract onItemAction with a flag. The
 * quick-add button always passes true, while the row and the buy button pass whether the first
 * item with that id has an empty offer id. Items with an offer id get a remote thumbnail and the
 * buy label; the others get a bundled default image and the alternate label.
 */
package app.catalog.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.stream.IntStream;

import utils.StringUtils;

import ru.dorsanex.R;
import ru.dorsanex.adapter.ProductListItem;

public abstract class AbstractProductAdapter extends ArrayAdapter implements ListAdapter {
    /**
     * Static, so the labels are shared by every instance and a change affects rows bound
     * afterwards.
     */
    public static String buyButtonText = "Купить", alternateButtonText = "Перейти";
    public List<ProductListItem> items;
    /**
     * imageWidth and imageHeight are the pixel size Picasso resizes each thumbnail to before
     * centre-cropping.
     */
    public int gridColumns, imageWidth, imageHeight;
    public String placeholder;

    /**
     * Only stores settings; no image is requested until getView runs.
     */
    public AbstractProductAdapter(Context ctx, List<ProductListItem> _items, boolean isGroup, int _imageWidth, int _imageHeight, String _placeholder, int _gridColumns) {
        super(ctx, R.layout.product_item, _items);

        items = _items;
        this.gridColumns = _gridColumns;
        context = ctx;
        imageWidth = _imageWidth;
        imageHeight = _imageHeight;
        placeholder = _placeholder;
    }

    public ProductListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * The holder field is replaced on every call, so it points only at the row bound most
     * recently.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        final ProductListItem item = items.get(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.product_item, parent, false);
            holder = new ProductViewHolder();
            holder.image = convertView.findViewById(R.id.productImage);
            holder.position = position;
            holder.title = convertView.findViewById(R.id.title);
            holder.price = convertView.findViewById(R.id.price);
            holder.oldPrice = convertView.findViewById(R.id.priceOld);
            holder.quickAddButton = convertView.findViewById(R.id.quickAddButton);
            holder.buyButton = convertView.findViewById(R.id.buyButton);
            convertView.setTag(holder);
        } else {
            holder = (ProductViewHolder) convertView.getTag();
        }


        TextView priceOld = holder.oldPrice;
        // The strike-through bit is OR-ed in on every bind. Repeating this is harmless, because
        // setting the bit again leaves it unchanged.
        priceOld.setPaintFlags(priceOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.title.setText(item.getTitle());
        // The same id is placed on the image and on both buttons, so each listener can read it
        // from the view it is given.
        holder.image.setTag(item.getId());
        holder.quickAddButton.setTag(item.getId());
        holder.buyButton.setTag(item.getId());
        String offerId = item.getOfferId();
        String thumbUrl = item.getThumbUrl();
        // Only the offer id decides the branch; thumbUrl is loaded without its own check.
        if (StringUtils.isNotEmpty(offerId)) {
            try {
                // Loading into the same ImageView makes Picasso drop any pending request for the
                // row's previous item. error_image replaces the thumbnail if the load fails.
                Picasso.get().load(thumbUrl).error(R.drawable.error_image).resize(imageWidth, imageHeight).centerCrop().into(holder.image);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.image.setVisibility(View.VISIBLE);
            holder.buyButton.setText(buyButtonText);
        } else {
            try {
                Picasso.get().load(R.drawable.default_product_image).resize(imageWidth, imageHeight).centerCrop().into(holder.image);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.buyButton.setText(alternateButtonText);
        }

        String price = item.getPrice();
        // An empty price sets the view to GONE, so it takes no space; the old price below follows
        // the same rule.
        if (StringUtils.isNotEmpty(price)) {
            holder.price.setText(price);
            holder.price.setVisibility(View.VISIBLE);
        } else {
            holder.price.setVisibility(View.GONE);
        }
        String priceOldText = item.getPriceOld();
        if (StringUtils.isNotEmpty(priceOldText)) {
            holder.oldPrice.setText(priceOldText);
            holder.oldPrice.setVisibility(View.VISIBLE);
        } else {
            holder.oldPrice.setVisibility(View.GONE);
        }

        // The row listener gets the row itself, so it reads the holder from the row's tag and then
        // the id from the image tag.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProductViewHolder tagHolder = (ProductViewHolder) v.getTag();
                String id = tagHolder.image.getTag().toString();
                boolean available = checkOfferAvailable(AbstractProductAdapter.this, id);
                AbstractProductAdapter.this.onItemAction(id, available);
            }
        });

        // Quick add reports true without checking the offer.
        holder.quickAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String id = v.getTag().toString();
                AbstractProductAdapter.this.onItemAction(id, true);
            }
        });

        // Behaves like a row click, but reads the id straight from the button's own tag.
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean available = checkOfferAvailable(AbstractProductAdapter.this, v.getTag().toString());
                AbstractProductAdapter.this.onItemAction(v.getTag().toString(), available);
            }
        });
        return convertView;

    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int index) {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public abstract void onItemAction(String id, boolean isProduct);

    /**
     * Returns true only when some item's id, converted to a string, equals id and the first such
     * item has an empty offer id. Any later duplicates are ignored. An empty list or an unknown id
     * gives false, and the anyMatch check ensures getAsInt is reached only when a match exists.
     * For example, a matching item with a non-empty offer id gives false.
     */
    public final boolean isOfferAvailable(String id) {
        return !items.isEmpty() && IntStream.range(0, items.size()).anyMatch(i -> items.get(i).getId().toString().equals(id)) && StringUtils.isEmpty(items.get(IntStream.range(0, items.size()).filter(i -> items.get(i).getId().toString().equals(id)).findFirst().getAsInt()).getOfferId());
    }

    /**
     * Static entry point the click listeners use; it only delegates to the adapter's own check.
     */
    public static boolean checkOfferAvailable(AbstractProductAdapter adapter, String id) {
        return adapter.isOfferAvailable(id);
    }

    public ProductViewHolder holder;
    public int selectedIndex = -1;
    public Context context;
    public String searchKey = "";

    /**
     * Views are looked up once per inflated row. position holds the position at inflation only and
     * is not updated on reuse.
     */
    public class ProductViewHolder {
        public ImageView image;
        public TextView price;
        public TextView oldPrice;
        public TextView title;
        public Button buyButton;
        public ImageButton quickAddButton;
        public int position;
    }
}
