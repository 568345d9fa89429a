/*
 * Stand-in for achartengine (org.achartengine), which no registry serves: the series renderers and the
 * scale of a chart. The stand-in draws no labels or legend and takes no touch input, so the settings
 * for those are accepted and have no effect.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private float scale = 1;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}

	public void setFitLegend(boolean fit) {
	}

	public void setPanEnabled(boolean enabled) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setInScroll(boolean inScroll) {
	}

	public void setShowLabels(boolean show) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setLabelsColor(int color) {
	}

	public void setLegendTextSize(float size) {
	}
}
