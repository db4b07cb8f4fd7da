// Stand-in for a store billing library (none is served by Maven Central): no store is reached,
// nothing is owned, no price is known and no purchase is paid.
package store;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The store the app buys from; {@link #store} is the one in use. */
public class Billing {
    public static Billing store = new Billing();

    /** The products the user owns. */
    public List<String> queryOwnedProducts() {
        return new ArrayList<String>();
    }

    /** The display price of a product, or null while the store gives none. */
    public String queryPrice(String sku) {
        return null;
    }

    /** Buys a product; true when it was paid. */
    public boolean purchase(Activity activity, String sku) {
        return false;
    }
}
