package fr.valbenor.BaseCalc;

import static fr.valbenor.BaseCalc.StartTest.FIELDS;
import static fr.valbenor.BaseCalc.StartTest.assertFields;
import static fr.valbenor.BaseCalc.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseCalcTest {
	private BaseCalc activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(BaseCalc.class).setup().get();
	}

	/** Types deviation, focal, factor, near, far and base, focusing each field as typing does, then taps the button. */
	private void calc(int button, String... values) {
		for (int i = 0; i < values.length; i++) {
			EditText field = (EditText) activity.findViewById(FIELDS[i]);
			shadowOf(activity).setCurrentFocus(field);
			field.setText(values[i]);
		}
		activity.findViewById(button).performClick();
	}

	@Test
	public void calcDeviation() {
		calc(R.id.buttonCM, "", "50", "1.5", "2.5", "30", "10");
		assertFields(activity, "2.75", "50", "1.5", "2.5", "30", "10", "1/25");
	}

	@Test
	public void calcFocalWithTheFocalFieldEmpty() {
		calc(R.id.buttonCF, "1.2", "", "1.6", "2", "999999", "6");
		assertFields(activity, "1.2", "25", "1.6", "2", "999999", "6", "1/33");
	}

	@Test
	public void calcNearDistance() {
		calc(R.id.buttonCDMin, "2.75", "50", "1.5", "", "30", "10");
		assertFields(activity, "2.75", "50", "1.5", "2.5", "30", "10", "1/25");
	}

	@Test
	public void calcFarDistance() {
		calc(R.id.buttonCDMax, "2.75", "50", "1.5", "2.5", "", "10");
		assertFields(activity, "2.75", "50", "1.5", "2.5", "30", "10", "1/25");
	}

	@Test
	public void calcBase() {
		calc(R.id.buttonCB, "2.75", "50", "1.5", "2.5", "30", "");
		assertFields(activity, "2.75", "50", "1.5", "2.5", "30", "10", "1/25");
	}

	@Test
	public void calcErrors() {
		calc(R.id.buttonCM, "", "50", "1.5", "0", "30", "10");
		assertEquals("Error!", text(activity, R.id.maofd));
		calc(R.id.buttonCF, "2.75", "50", "1.5", "2.5", "30", "0");
		assertEquals("Error!", text(activity, R.id.lensf));
		calc(R.id.buttonCDMin, "", "50", "1.5", "", "30", "10");
		assertEquals("Error!", text(activity, R.id.dmin));
		calc(R.id.buttonCDMax, "2.75", "50", "1.5", "0", "", "10");
		assertEquals("Error!", text(activity, R.id.dmax));
		// Infinity itself gives less deviation than asked for.
		calc(R.id.buttonCDMax, "5", "50", "1.5", "2.5", "", "10");
		assertEquals("999999", text(activity, R.id.dmax));
		calc(R.id.buttonCB, "2.75", "50", "1.5", "30", "30", "");
		assertEquals("Error!", text(activity, R.id.base));
	}

	@Test
	public void unitSwitch() {
		activity.findViewById(R.id.rbImperial).performClick();
		assertEquals(activity.getString(R.string.maofdI), text(activity, R.id.lbl_maofd));
		assertFields(activity, "0.059", "45", "1", "6.4", "999999", "2.56", "1/30");
		calc(R.id.buttonCM, "", "50", "1.5", "10", "100", "4");
		assertFields(activity, "0.089", "50", "1.5", "10", "100", "4", "1/30");

		activity.findViewById(R.id.rbMetric).performClick();
		assertEquals(activity.getString(R.string.maofd), text(activity, R.id.lbl_maofd));
		assertFields(activity, "2.25", "50", "1.5", "3.05", "30.5", "10.2", "1/30");
	}
}
