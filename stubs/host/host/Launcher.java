/*
 * The start, here: runs SCOPE under Robolectric as a phone would (see Host): the Graph API stand-in, a
 * signed-in user, MainActivity and what it starts, this device announced and its Wi-Fi Direct state
 * (no group yet), then the main looper for ten seconds, and a PNG of the screen in target/scope.png. The
 * screen is xhdpi, as a phone's: the chart's text sizes are in pixels.
 * Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-xhdpi")
public class Launcher {
	@Test
	public void start() throws Exception {
		Host.prepare();
		Host.Started started = Host.start();
		Host.announceDevice("02:00:00:00:00:01");
		Host.connectionChanged(null, false, null);
		Host.idleUntil(() -> false);

		View screen = started.newsFeed.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/scope.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		started.service.serverSocket.close();
	}
}
