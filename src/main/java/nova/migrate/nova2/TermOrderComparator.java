package nova.migrate.nova2;

import java.util.Comparator;

/**
 * Orders terms by descending sort order.
 */
final class TermOrderComparator implements Comparator {
	// the owning model is not used
	TermOrderComparator(ScriptElement.Model2 model) {
	}

	private static int compareTerms(ScriptElement.Term term1,
			ScriptElement.Term term2) {
		// Subtraction gives descending order, e.g. 5 and 2 compare as -3, so 5 sorts first; very
		// large opposite-signed values could overflow.
		return term2.sortOrder - term1.sortOrder;
	}

	@Override
	public final int compare(Object paramObject1, Object paramObject2) {
		ScriptElement.Term term1 = (ScriptElement.Term) paramObject1;
		ScriptElement.Term term2 = (ScriptElement.Term) paramObject2;
		// Throws ClassCastException if anything other than a Term is passed.
		return term2.sortOrder - term1.sortOrder;
	}

}
