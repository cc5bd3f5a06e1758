/*
 * Launches BaseCalc with a launcher intent and renders its window into target/basecalc.png. It
 * then checks the startup values, the selected units and two labels. FIELDS, text and assertFields
 * are shared with BaseCalcTest.
 */
package fr.valbenor.BaseCalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts BaseCalc as the launcher does and saves the screen to target/basecalc.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/**
	 * The six input fields in typing order, followed by the ratio, which is only read.
	 */
	static final int[] FIELDS = {R.id.maofd, R.id.lensf, R.id.lensff, R.id.dmin, R.id.dmax, R.id.base, R.id.ratio};

	@Test
	public void startShowsTheDefaultsInMetric() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs the activity through its lifecycle so the decor view is laid out and has a
		// size to draw.
		BaseCalc activity = Robolectric.buildActivity(BaseCalc.class, launcher).setup().get();
		View screen = activity.getWindow().getDecorView();
		// Native graphics mode makes this drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The stream is closed by try-with-resources. The target directory must already exist, or
		// the constructor throws and the test fails.
		try (FileOutputStream png = new FileOutputStream("target/basecalc.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}

		assertFields(activity, "1.5", "45", "1", "1.95", "999999", "6.5", "1/30");
		assertTrue(((RadioButton) activity.findViewById(R.id.rbMetric)).isChecked());
		assertEquals(activity.getString(R.string.dmin), text(activity, R.id.lbl_dmin));
		assertEquals(activity.getString(R.string.base), text(activity, R.id.lbl_base));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Deviation, focal, factor, near, far, base and ratio as the screen shows them. */
	static void assertFields(Activity activity, String... expected) {
		// Only as many fields as there are expected values are checked, so callers can pass a
		// prefix of FIELDS.
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], text(activity, FIELDS[i]));
	}
}
