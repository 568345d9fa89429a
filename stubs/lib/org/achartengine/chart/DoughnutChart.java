/*
 * Stand-in for achartengine (org.achartengine), which no registry serves: a doughnut chart, one ring
 * for each category of the series, one arc for each value, in the colour of its series renderer.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class DoughnutChart extends AbstractChart {
	private final MultipleCategorySeries dataset;
	private final DefaultRenderer renderer;

	public DoughnutChart(MultipleCategorySeries dataset, DefaultRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		int categories = dataset.getCategoriesCount();
		if (categories == 0) {
			return;
		}
		float radius = Math.min(width, height) * 0.4f * renderer.getScale();
		float ring = radius / (2 * categories);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ring);
		paint.setAntiAlias(true);
		for (int category = 0; category < categories; category++) {
			double[] values = dataset.getValues(category);
			double total = 0;
			for (double value : values) {
				total += value;
			}
			float r = radius - ring * (2 * category + 0.5f);
			RectF oval = new RectF(x + width / 2f - r, y + height / 2f - r, x + width / 2f + r, y + height / 2f + r);
			float start = -90;
			for (int i = 0; i < values.length && total > 0; i++) {
				float sweep = (float) (values[i] / total * 360);
				paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
				canvas.drawArc(oval, start, sweep, false, paint);
				start += sweep;
			}
		}
	}
}
