/*
 * Caches child-view lookups in a SparseArray stored as the parent view's tag, so repeated finds by
 * id skip findViewById.
 */
package com.tortano.handheldneighbor.util;

import android.util.SparseArray;
import android.view.View;

public class ViewUtils {
	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewCached(View view, int id) {
		// The view's tag must be unused or already this cache, or the cast fails. A null result is
		// stored but searched again next time.
		SparseArray viewsCache = (SparseArray) view.getTag();
		if (viewsCache == null) {
			viewsCache = new SparseArray();
			view.setTag(viewsCache);
		}
		View needFindView = (View) viewsCache.get(id);
		if (null == needFindView) {
			needFindView = view.findViewById(id);
			viewsCache.put(id, needFindView);
		}
		return (T) needFindView;
	}
}
