/*
 * Robolectric tests of AbstractProductAdapter rows. The local server answers every image request
 * with a cyan PNG, and the adapter is built over two products: 501 with an offer id and both
 * prices, and 502 with an empty offer id and no prices. Tests bind fresh rows with getView, check
 * the text, visibility and thumbnails they show, and record each onItemAction call as
 * "id:isProduct".
 */
package app.catalog.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static support.TestSupport.servePng;
import static support.TestSupport.shown;
import static support.TestSupport.url;
import static support.TestSupport.waitUntil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.dorsanex.R;
import ru.dorsanex.adapter.ProductListItem;

@RunWith(RobolectricTestRunner.class)
public class AbstractProductAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    private HttpServer server;
    private AbstractProductAdapter adapter;

    @Before
    public void start() throws Exception {
        server = servePng(() -> Color.CYAN);
        adapter = new AbstractProductAdapter(context, List.of(product("501", "off-1", "1000 ₽", "1500 ₽"),
                product("502", "", null, null)), false, 80, 80, "", 1) {
            @Override
            public void onItemAction(String id, boolean isProduct) {
                actions.add(id + ":" + isProduct);
            }
        };
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ProductListItem product(String id, String offerId, String price, String priceOld) {
        ProductListItem item = new ProductListItem();
        item.id = id;
        item.title = "Product " + id;
        item.offerId = offerId;
        // Each product points at its own PNG path; the server gives cyan for any of them.
        item.thumbUrl = url(server, "/product" + id + ".png");
        item.price = price;
        item.priceOld = priceOld;
        return item;
    }

    private View row(int position) {
        return adapter.getView(position, null, new FrameLayout(context));
    }

    @Test
    public void rowShowsTitleAndPricesWithTheOldPriceStruckThrough() {
        View row = row(0);
        assertEquals("Product 501", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("1000 ₽", ((TextView) row.findViewById(R.id.price)).getText().toString());
        TextView old = row.findViewById(R.id.priceOld);
        assertEquals("1500 ₽", old.getText().toString());
        // A non-zero result means the strike-through flag is set on the old price's paint.
        assertNotEquals(0, old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        View other = row(1);
        // Null prices hide both price views.
        assertEquals(View.GONE, ((TextView) other.findViewById(R.id.price)).getVisibility());
        assertEquals(View.GONE, ((TextView) other.findViewById(R.id.priceOld)).getVisibility());
        // a recycled row shows the prices of its new item again
        View recycled = adapter.getView(0, other, new FrameLayout(context));
        // Binding item 501 into the row that held 502 has to make both price views visible again,
        // or they would stay hidden from the earlier bind.
        assertEquals(View.VISIBLE, ((TextView) recycled.findViewById(R.id.price)).getVisibility());
        assertEquals(View.VISIBLE, ((TextView) recycled.findViewById(R.id.priceOld)).getVisibility());
    }

    @Test
    public void offerLoadsItsThumbnailAndOthersTheDefaultImage() throws Exception {
        View offer = row(0);
        ImageView offerImage = offer.findViewById(R.id.productImage);
        View other = row(1);
        ImageView otherImage = other.findViewById(R.id.productImage);
        // Both images load asynchronously, so the test polls until each view shows a bitmap.
        waitUntil(() -> shown(offerImage) != null && shown(otherImage) != null);

        // The offer's thumbnail comes from the server, cyan and scaled to the 80 px cell width;
        // the item without an offer shows a fixed default image instead, and the two rows carry
        // different button labels.
        assertEquals(Color.CYAN, shown(offerImage).getPixel(40, 40));
        assertEquals(80, shown(offerImage).getWidth());
        assertEquals("Купить", ((Button) offer.findViewById(R.id.buyButton)).getText().toString());
        assertEquals(0xFF8D6E63, shown(otherImage).getPixel(40, 40));
        assertEquals("Перейти", ((Button) other.findViewById(R.id.buyButton)).getText().toString());
    }

    @Test
    public void tapsReportTheIdAndTheComputedAvailability() {
        View offer = row(0);
        View other = row(1);
        offer.findViewById(R.id.buyButton).performClick();
        other.findViewById(R.id.buyButton).performClick();
        offer.findViewById(R.id.quickAddButton).performClick();
        offer.performClick();
        other.performClick();
        // The buy button and a tap on the row report false for 501, which has an offer id, and
        // true for 502, whose offer id is empty; the quick-add button reports true for 501.
        assertEquals(List.of("501:false", "502:true", "501:true", "501:false", "502:true"), actions);
    }
}
