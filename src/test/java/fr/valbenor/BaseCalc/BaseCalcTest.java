/*
 * Drives the BaseCalc activity under Robolectric. Each test starts from a freshly launched
 * activity. It types values into the input fields through calc, taps a compute button, radio
 * button or menu item, and then checks what the screen shows with the assertFields and text
 * helpers from StartTest. calc and assertFields both index StartTest.FIELDS, so the position of a
 * value means the same field in the typed list and in the expected list. The quit test swaps in a
 * temporary SecurityManager so the exit call can be observed without ending the test run.
 */
package fr.valbenor.BaseCalc;

import static fr.valbenor.BaseCalc.StartTest.FIELDS;
import static fr.valbenor.BaseCalc.StartTest.assertFields;
import static fr.valbenor.BaseCalc.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;
import android.widget.RadioButton;
import java.security.Permission;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseCalcTest {
	/**
	 * Replaced before every test by launch, and replaced again inside a test that calls launch to
	 * get a new instance.
	 */
	private BaseCalc activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(BaseCalc.class).setup().get();
	}

	/** Types deviation, focal, factor, near, far and base, focusing each field as typing does, then taps the button. */
	private void calc(int button, String... values) {
		// Value i goes to FIELDS[i], and fields past the last value are left untouched. Every call
		// here passes six values, so the ratio field is never typed.
		for (int i = 0; i < values.length; i++) {
			EditText field = (EditText) activity.findViewById(FIELDS[i]);
			shadowOf(activity).setCurrentFocus(field);
			field.setText(values[i]);
		}
		activity.findViewById(button).performClick();
	}

	/** Picks an item of the options menu that the activity creates. */
	private void choose(int item) {
		// A new menu is filled by the activity on each call, so item ids resolve to the activity's
		// own items.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(item));
	}

	@Test
	public void calcDeviation() {
		// The empty slot marks the unknown this button computes, and the other five are its
		// inputs.
		calc(R.id.buttonCM, "", "50", "1.5", "2.5", "30", "10");
		assertFields(activity, "2.75", "50", "1.5", "2.5", "30", "10", "1/25");
	}

	@Test
	public void calcFocalWithTheFocalFieldEmpty() {
		calc(R.id.buttonCF, "1.2", "", "1.6", "2", "999999", "6");
		assertFields(activity, "1.2", "25", "1.6", "2", "999999", "6", "1/33");
		// The focal is kept as typed, so redisplaying it does not apply the factor again.
		activity.findViewById(R.id.rbImperial).performClick();
		assertEquals("25", text(activity, R.id.lensf));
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
		// A zero near distance must make the computation show the error text in the output field
		// instead of a number.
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
		// The metric defaults come back scaled: 1.95 becomes 6.4 (times about 3.28), 6.5 becomes
		// 2.56 (divided by 2.54) and 1.5 becomes 0.059 (divided by 25.4). Focal, factor, ratio and
		// 999999 stay as they are.
		assertFields(activity, "0.059", "45", "1", "6.4", "999999", "2.56", "1/30");
		calc(R.id.buttonCM, "", "50", "1.5", "10", "100", "4");
		assertFields(activity, "0.089", "50", "1.5", "10", "100", "4", "1/30");

		activity.findViewById(R.id.rbMetric).performClick();
		assertEquals(activity.getString(R.string.maofd), text(activity, R.id.lbl_maofd));
		// Converting back gives 10 to 3.05, 100 to 30.5, 4 to 10.2 and 0.089 to 2.25, so a value
		// computed in imperial survives the round trip.
		assertFields(activity, "2.25", "50", "1.5", "3.05", "30.5", "10.2", "1/30");
	}

	@Test
	public void resetShowsTheDefaultsInMetric() {
		calc(R.id.buttonCM, "", "50", "1.5", "2.5", "30", "10");
		activity.findViewById(R.id.rbImperial).performClick();
		choose(R.id.resetsettings);
		// Reset gives the same values StartTest sees at startup and selects metric even though
		// imperial was chosen.
		assertFields(activity, "1.5", "45", "1", "1.95", "999999", "6.5", "1/30");
		assertTrue(((RadioButton) activity.findViewById(R.id.rbMetric)).isChecked());
		assertEquals(activity.getString(R.string.maofd), text(activity, R.id.lbl_maofd));
	}

	@Test
	public void savedSettingsComeBackOnLoadAndOnANewLaunch() {
		calc(R.id.buttonCM, "", "50", "1.5", "2.5", "30", "10");
		activity.findViewById(R.id.rbImperial).performClick();
		choose(R.id.savesettings);
		choose(R.id.resetsettings);
		choose(R.id.loadsettings);
		// The loaded values are the imperial view of the saved calculation, for example 2.5 to 8.2
		// and 10 to 3.94.
		assertFields(activity, "0.108", "50", "1.5", "8.2", "98.4", "3.94", "1/25");
		assertTrue(((RadioButton) activity.findViewById(R.id.rbImperial)).isChecked());

		// A new activity instance shows the saved values and units, so the save outlives the
		// activity.
		launch();
		assertFields(activity, "0.108", "50", "1.5", "8.2", "98.4", "3.94", "1/25");
		assertEquals(activity.getString(R.string.maofdI), text(activity, R.id.lbl_maofd));
	}

	@Test
	public void helpShowsTheVersion() {
		choose(R.id.help);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith("BaseCalc v1.0"));
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void quitExitsWithZero() {
		SecurityManager previous = System.getSecurityManager();
		// Starts at -1 so that a quit that never reaches checkExit fails the final check instead
		// of passing as 0.
		int[] status = {-1};
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing stops the exit from ending the test run, and the exception unwinds out
				// of choose.
				throw new SecurityException("exit " + code);
			}
		});
		try {
			choose(R.id.quit);
			fail("quit did not exit");
		} catch (SecurityException expected) {
		} finally {
			// Restored in every case so later tests run without the intercepting manager.
			System.setSecurityManager(previous);
		}
		assertEquals(0, status[0]);
	}
}
