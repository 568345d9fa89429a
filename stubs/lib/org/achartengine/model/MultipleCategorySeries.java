/*
 * Stand-in for achartengine (org.achartengine), which no registry serves: categories of values. The
 * stand-in draws no labels, so the title and the value titles are not kept.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class MultipleCategorySeries {
	private final List<double[]> values = new ArrayList<double[]>();

	public MultipleCategorySeries(String title) {
	}

	public void add(String[] titles, double[] values) {
		this.values.add(values);
	}

	public void clear() {
		values.clear();
	}

	public int getCategoriesCount() {
		return values.size();
	}

	public double[] getValues(int category) {
		return values.get(category);
	}
}
