/*
 * Stand-in for achartengine (org.achartengine), which no registry serves: a doughnut chart, one ring
 * for each category of the series, one arc for each value, in the colour of its series renderer. When
 * the renderer shows labels, each value's title stands beside its arc of the outer ring; when it shows
 * the legend, rows under the ring hold a box in each series colour and the title. Both are drawn at the
 * legend text size in the labels colour. With fitLegend, the ring shrinks so that labels and legend fit.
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
		String[] titles = dataset.getTitles(0);
		float textSize = renderer.getLegendTextSize();
		float gap = textSize / 4;
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);

		// the legend's entries, left to right, in as many rows as the width needs
		float line = textSize * 1.5f;
		float box = textSize * 0.6f;
		float[] left = new float[titles.length];
		int[] row = new int[titles.length];
		int rows = 1;
		float at = 0;
		float widest = 0;
		for (int i = 0; i < titles.length; i++) {
			float text = paint.measureText(titles[i]);
			widest = Math.max(widest, text);
			float entry = box + gap + text;
			if (at > 0 && at + entry > width) {
				rows++;
				at = 0;
			}
			left[i] = at;
			row[i] = rows - 1;
			at += entry + textSize;
		}
		float legendHeight = renderer.isShowLegend() ? rows * line : 0;

		float radius = Math.min(width, height) * 0.4f * renderer.getScale();
		if (renderer.isFitLegend()) {
			float side = 0;
			float below = legendHeight;
			if (renderer.isShowLabels()) {
				side = widest + gap;
				below += textSize + gap;
			}
			radius = Math.min(radius, Math.min(width / 2f - side, height / 2f - below));
		}
		float ring = radius / (2 * categories);
		float cx = x + width / 2f;
		float cy = y + height / 2f;
		for (int category = 0; category < categories; category++) {
			double[] values = dataset.getValues(category);
			double total = 0;
			for (double value : values) {
				total += value;
			}
			float r = radius - ring * (2 * category + 0.5f);
			RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
			float start = -90;
			for (int i = 0; i < values.length && total > 0; i++) {
				float sweep = (float) (values[i] / total * 360);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(ring);
				paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
				canvas.drawArc(oval, start, sweep, false, paint);
				if (category == 0 && renderer.isShowLabels()) {
					drawLabel(canvas, titles[i], cx, cy, radius + gap, start + sweep / 2, paint);
				}
				start += sweep;
			}
		}

		if (renderer.isShowLegend()) {
			paint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < titles.length; i++) {
				float top = y + height - legendHeight + row[i] * line;
				paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
				canvas.drawRect(x + left[i], top + (line - box) / 2, x + left[i] + box, top + (line + box) / 2, paint);
				paint.setColor(renderer.getLabelsColor());
				canvas.drawText(titles[i], x + left[i] + box + gap, top + line / 2 + textSize * 0.35f, paint);
			}
		}
	}

	// the title leans away from the ring: left of its point on the left side, above it at the top
	private void drawLabel(Canvas canvas, String title, float cx, float cy, float distance, float angle,
			Paint paint) {
		double a = Math.toRadians(angle);
		float cos = (float) Math.cos(a);
		float sin = (float) Math.sin(a);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getLabelsColor());
		canvas.drawText(title, cx + distance * cos + paint.measureText(title) * (cos - 1) / 2,
				cy + distance * sin + paint.getTextSize() * 0.4f * (1 + sin), paint);
	}
}
