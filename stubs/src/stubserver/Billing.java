package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server replacement (stubs/): the billing stand-in. Nobody has bought anything: every user's
 * purchase list is empty, so only free titles are offered and downloads of the others are
 * refused. Only a test may record a purchase, through grant().
 */
public final class Billing {

	/** A purchased product: its isbn (= issue.product_id), type ("libro", "campus") and expiry (ms, 0 = none). */
	static final class Purchase {
		final String isbn, type;
		final long expires;

		Purchase(String isbn, String type, long expires) {
			this.isbn = isbn;
			this.type = type;
			this.expires = expires;
		}

		boolean expired() {
			return expires != 0 && expires < System.currentTimeMillis();
		}
	}

	private static final Map<String, List<Purchase>> purchases = new HashMap<String, List<Purchase>>();

	/** For tests only: records that the user bought the product. */
	public static synchronized void grant(String userId, String isbn, String type, long expires) {
		if (!purchases.containsKey(userId))
			purchases.put(userId, new ArrayList<Purchase>());
		purchases.get(userId).add(new Purchase(isbn, type, expires));
	}

	static synchronized void clear() {
		purchases.clear();
	}

	static synchronized List<Purchase> of(String userId) {
		List<Purchase> list = purchases.get(userId);
		return list == null ? new ArrayList<Purchase>() : new ArrayList<Purchase>(list);
	}

	static synchronized Purchase find(String userId, String isbn) {
		for (Purchase p : of(userId))
			if (p.isbn.equals(isbn))
				return p;
		return null;
	}
}
