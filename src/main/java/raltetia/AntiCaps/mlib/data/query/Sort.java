package raltetia.AntiCaps.mlib.data.query;

/** Sort direction for {@link QuerySpec}. */
public enum Sort {
	ASC, DESC
}
