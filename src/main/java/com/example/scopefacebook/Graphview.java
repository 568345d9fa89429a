package com.example.scopefacebook;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class Graphview extends GraphicalView {

	public static final int COLOR_SPENT = Color.parseColor("#B7B7B7");
	public static final int COLOR_SAVED = Color.parseColor("#3B5998");
	public MultipleCategorySeries category;
	
	public Graphview(Context context, AbstractChart chart) {
		super(context, chart);
	}
	
	public GraphicalView getNewInstance(Context context, float spent, float saved) {
		// Doughnut graph
		category = getDataSet(context, spent, saved);
		return ChartFactory.getDoughnutChartView(context, category, getRenderer());
	}
	
	public static DefaultRenderer getRenderer() {
		int[] colors = new int[] { COLOR_SPENT, COLOR_SAVED };
		// Colour of the arc
		DefaultRenderer renderer = new DefaultRenderer();
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		// To fit the legend
		renderer.setFitLegend(true);
		// To disable pan function
		renderer.setPanEnabled(false);
		// To disable zoom function
		renderer.setZoomEnabled(false);
		renderer.setInScroll(false);
		renderer.setShowLabels(true);
		// To display the legend
		renderer.setShowLegend(true);
		
		renderer.setLabelsColor(Color.parseColor("#3B5998"));
		
		//Size of legend
		renderer.setLegendTextSize(40f);
		//Scale of the chart
		renderer.setScale(1.1f);
		return renderer;
	}

	/**
	 * Sets the data for the doughnut graph
	 * 
	 * @param spent
	 *            : amount of data spent
	 * @param saved
	 *            : amount of data saved
	 * @return : MultipleCategorySeries
	 */
	private MultipleCategorySeries getDataSet(Context context, double spent, double saved) {
		MultipleCategorySeries series = new MultipleCategorySeries("Chart");

		String[] name = { "Spent", "Saved" };
		double[] data = { spent, saved };
		
		series.add(name, data);
		
		Log.d("Added Series", "" + spent);
		
		return series;
	}

}
