package com.example.scopefacebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The doughnut chart of spent and saved bytes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphviewTest extends AppTest {
	@Test
	public void chartDrawsSpentAndSavedInTheirColours() {
		Context context = RuntimeEnvironment.getApplication();
		Graphview graphview = new Graphview(context, null);
		View chart = graphview.getNewInstance(context, 3, 1);
		assertArrayEquals(new double[] { 3, 1 }, graphview.category.getValues(0), 0);

		chart.layout(0, 0, 400, 400);
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		// three quarters of the ring, clockwise from the top, are spent; the last quarter is saved
		assertEquals(Graphview.COLOR_SPENT, bitmap.getPixel(267, 200));
		assertEquals(Graphview.COLOR_SPENT, bitmap.getPixel(200, 267));
		assertEquals(Graphview.COLOR_SAVED, bitmap.getPixel(153, 153));
	}
}
