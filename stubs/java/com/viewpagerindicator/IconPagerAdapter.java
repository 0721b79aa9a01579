// Stand-in for ViewPagerIndicator's IconPagerAdapter, written from this project's callers: pager
// adapters implement it to give IconPageIndicator one icon per page.
package com.viewpagerindicator;

public interface IconPagerAdapter {

	/** Drawable resource shown in the indicator for the page at index. */
	int getIconResId(int index);

	/** Number of pages (the PagerAdapter's own getCount()). */
	int getCount();
}
