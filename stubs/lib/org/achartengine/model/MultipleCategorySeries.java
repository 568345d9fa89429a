/*
 * Stand-in for achartengine (org.achartengine), which no registry serves: categories of values, each
 * value with its title. The stand-in draws no chart title, so the series title is not kept.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class MultipleCategorySeries {
	private final List<String[]> titles = new ArrayList<String[]>();
	private final List<double[]> values = new ArrayList<double[]>();

	public MultipleCategorySeries(String title) {
	}

	public void add(String[] titles, double[] values) {
		this.titles.add(titles);
		this.values.add(values);
	}

	public void clear() {
		titles.clear();
		values.clear();
	}

	public int getCategoriesCount() {
		return values.size();
	}

	public String[] getTitles(int category) {
		return titles.get(category);
	}

	public double[] getValues(int category) {
		return values.get(category);
	}
}
