/**
 * Null-tolerant equality: null equals only null, otherwise defers to equals.
 */
public final class ObjectUtils {

	public static boolean nullSafeEquals (Object o1, Object o2) {

		if (o1 == null) {
			return (o2 == null);
		}
		return o1.equals (o2);

	}

}
