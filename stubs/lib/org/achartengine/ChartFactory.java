/*
 * Stand-in for achartengine (org.achartengine), which no registry serves: builds chart views.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.DoughnutChart;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {
	public static GraphicalView getDoughnutChartView(Context context, MultipleCategorySeries dataset,
			DefaultRenderer renderer) {
		return new GraphicalView(context, new DoughnutChart(dataset, renderer));
	}
}
