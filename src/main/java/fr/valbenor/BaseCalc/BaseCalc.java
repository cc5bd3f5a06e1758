/*
 * Solves a single relation among five values (maofd, lens focal times a factor, near distance
 * dmin, far distance dmax and base) for whichever one the user asks for, using the other four.
 * Each calculate button first calls getData, which parses every field into the shared double
 * fields in internal units (mm, m, cm). It then rearranges base = 100·maofd·dmax·dmin /
 * ((dmax−dmin)·focal·factor), writes the result back through toString with a per-field type code,
 * and refreshes the ratio. selectSystem relabels the fields and redisplays all values, and the
 * menu saves, reloads or resets them through SharedPreferences.
 */
package fr.valbenor.BaseCalc;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class BaseCalc extends ActionBarActivity {
	public static final String PREFS_NAME = "BaseCalcPrefsFile";
	Button buttonCM;
	Button buttonCF;
	Button buttonCDMin;
	Button buttonCDMax;
	Button buttonCB;
	EditText maofd;
	EditText lensf;
	EditText lensff;
	EditText dmin;
	EditText dmax;
	EditText base;
	EditText ratio;
	TextView lbl_maofd;
	TextView lbl_lensf;
	TextView lbl_dmin;
	TextView lbl_dmax;
	TextView lbl_base;
	RadioButton rbMetric;
	RadioButton rbImperial;
	private boolean _bMetric = true;
	private double dMaofd;		// in mm for internal calculations
	private double dLensF;
	private double dLensFF;
	private double dDMin;		// in m for internal calculations
	private double dDMax;		// in m for internal calculations
	/**
	 * Marks an infinite far distance; getData and toString skip the feet/metre conversion for it,
	 * so it reads 999999 in either system.
	 */
	private static final double dInf = 999999;
	private double dSB;			// in cm for internal calculations

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		buttonCM = (Button)findViewById(R.id.buttonCM);
		buttonCF = (Button)findViewById(R.id.buttonCF);
		buttonCDMin = (Button)findViewById(R.id.buttonCDMin);
		buttonCDMax = (Button)findViewById(R.id.buttonCDMax);
		buttonCB = (Button)findViewById(R.id.buttonCB);
		maofd = (EditText)findViewById(R.id.maofd);
		lensf = (EditText)findViewById(R.id.lensf);
		lensff = (EditText)findViewById(R.id.lensff);
		dmin = (EditText)findViewById(R.id.dmin);
		dmax = (EditText)findViewById(R.id.dmax);
		base = (EditText)findViewById(R.id.base);
		ratio = (EditText)findViewById(R.id.ratio);
		lbl_maofd = (TextView)findViewById(R.id.lbl_maofd);
		lbl_lensf = (TextView)findViewById(R.id.lbl_lensf);
		lbl_dmin = (TextView)findViewById(R.id.lbl_dmin);
		lbl_dmax = (TextView)findViewById(R.id.lbl_dmax);
		lbl_base = (TextView)findViewById(R.id.lbl_base);
		rbMetric = (RadioButton)findViewById(R.id.rbMetric);
		rbImperial = (RadioButton)findViewById(R.id.rbImperial);

		rbMetric.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both radio handlers read rbMetric, so either click sets the same flag;
				// redisplaying works because the internal values are kept in metric units.
				_bMetric = rbMetric.isChecked();
				// Call function to change the System
				selectSystem();
			}
		});
		rbImperial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_bMetric = rbMetric.isChecked();
				// Call function to change the System
				selectSystem();				
			}
		});

		buttonCM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getData();
				InputMethodManager imm = (InputMethodManager) BaseCalc.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(BaseCalc.this.getCurrentFocus().getWindowToken(), 0);
				if ((dDMax > 0) && (dDMin > 0)) {
					// With the defaults (base 6.5 cm, dmin 1.95 m, dmax 999999, focal 45, factor
					// 1), dmax−dmin is almost dmax, giving 6.5/1.95·45/100 = 1.5 mm.
					dMaofd = dSB / ((dDMax * dDMin))
							* (dDMax - dDMin)
							* dLensF
							* dLensFF
							/ 100;
					maofd.setText(BaseCalc.this.toString(dMaofd, 0));
					calcRatio();
				}
				else
					maofd.setText("Error!");
			}
		});
		buttonCF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getData();
				InputMethodManager imm = (InputMethodManager) BaseCalc.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(BaseCalc.this.getCurrentFocus().getWindowToken(), 0);
				// Requiring dmax above dmin keeps the denominator positive, and a positive base
				// avoids dividing by zero.
				if ((dDMax > dDMin) && (dSB > 0)) {
					dLensF = 100 * dMaofd
							* (dDMax * dDMin)
							/ (dDMax - dDMin)
							/ (dSB * dLensFF);
					// Dividing by the factor gives the focal the user enters in this field.
					lensf.setText(BaseCalc.this.toString(dLensF, 1));
					calcRatio();
				}
				else
					lensf.setText("Error!");
			}
		});
		buttonCDMin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getData();
				InputMethodManager imm = (InputMethodManager) BaseCalc.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(BaseCalc.this.getCurrentFocus().getWindowToken(), 0);
				// From maofd·dmax·dmin·100 = base·focal·factor·(dmax−dmin), setting T =
				// base·focal·factor/(maofd·dmax·100) gives dmin = T·(dmax−dmin), so dmin =
				// dmax·T/(T+1).
				if ((dDMax > 0) && (dLensF > 0) && (dSB > 0) && (dMaofd > 0)) {
					double dTmp = dSB
							* dLensF * dLensFF
							/ (dMaofd * dDMax * 100);
					dDMin = dDMax * dTmp / (dTmp + 1);
					dmin.setText(BaseCalc.this.toString(dDMin, 2));
					calcRatio();
				}
				else
					dmin.setText("Error!");
			}
		});
		buttonCDMax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getData();
				InputMethodManager imm = (InputMethodManager) BaseCalc.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(BaseCalc.this.getCurrentFocus().getWindowToken(), 0);
				if ((dDMin > 0) && (dLensF > 0) && (dSB > 0) && (dMaofd > 0)) {
					double dTmp = dSB
							* dLensF * dLensFF
							/ (dMaofd * dDMin * 100);
					// Here T uses dmin, and dmax = dmin·T/(T−1). With the defaults, T =
					// 292.5/292.5 = 1, so dmax becomes −1; toString shows any non-positive far
					// distance as 999999, which also covers T below 1.
					dDMax = dTmp==1 ? -1 : dDMin * dTmp / (dTmp - 1);
					dmax.setText(BaseCalc.this.toString(dDMax, 3));
					calcRatio();
				}
				else
					dmax.setText("Error!");
			}
		});
		buttonCB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getData();
				InputMethodManager imm = (InputMethodManager) BaseCalc.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(BaseCalc.this.getCurrentFocus().getWindowToken(), 0);
				if ((dDMax > dDMin) && (dLensF > 0)) {
					// The same relation is solved for base. The defaults give back 6.5 cm.
					dSB = 100 * dMaofd
							* (dDMax * dDMin)
							/ (dDMax - dDMin)
							/ (dLensF * dLensFF);
					base.setText(BaseCalc.this.toString(dSB, 4));
					calcRatio();
				}
				else
					base.setText("Error!");
			}
		});

		initData(true);
	}

	/**
	 * A field that fails to parse becomes 0 (the factor becomes 1), so the handlers' guards reject
	 * it. In imperial mode, inches become mm or cm and feet become metres. Focal is never
	 * converted. Always returns true.
	 */
	private boolean getData() {
		try {
			dMaofd = Double.parseDouble(maofd.getText().toString());
			if (!_bMetric)
				dMaofd = dMaofd * 25.4;
		}
		catch (Exception e) {
			dMaofd = 0;
		}
		try {
			dLensF = Double.parseDouble(lensf.getText().toString());
		}
		catch (Exception e) {
			dLensF = 0;
		}
		try {
			dLensFF = Double.parseDouble(lensff.getText().toString());
		}
		catch (Exception e) {
			dLensFF = 1;
		}
		try {
			dDMin = Double.parseDouble(dmin.getText().toString());
			if (!_bMetric)
				dDMin = dDMin * 0.3048;
		}
		catch (Exception e) {
			dDMin = 0;
		}
		try {
			dDMax = Double.parseDouble(dmax.getText().toString());
			// The 999999 value is skipped so it stays recognisable after conversion.
			if ((!_bMetric)&&(dDMax != dInf))
				dDMax = dDMax * 0.3048;
		}
		catch (Exception e) {
			dDMax = 0;
		}
		try {
			dSB = Double.parseDouble(base.getText().toString());
			if (!_bMetric)
				dSB = dSB * 2.54;
		}
		catch (Exception e) {
			dSB = 0;
		}
		return true;
	}

	/**
	 * Scales, rounds to the nearest whole number and scales back, e.g. round(1.956, 2) gives 196,
	 * then 1.96.
	 */
	private static double round(double value, int places) {
		double temp = Math.round(Math.pow(10,places) * value);
		return temp / Math.pow(10,places);
	}

	private static String DoubletoString(double d) {
		// Drops a trailing ".0" so whole values show as "45" rather than "45.0".
		String s = Double.toString(d);
		if (s.endsWith(".0"))
			s = s.substring(0, s.length()-2);
		return s;
	}

	/**
	 * Converts an internal value back to display units and picks the decimal count by type code
	 * and magnitude: 1.95 keeps 2 decimals and 12.34 becomes 12.3. Type codes outside 0 to 5
	 * return an empty string.
	 */
	private String toString(double d, int nType) {
		String s;
		s = "";
		double rd;
		switch (nType) {
		case 0:
			// MAofD
			if (!_bMetric)
				d = d / 25.4;
			// Imperial maofd is in inches, so it keeps one more decimal than millimetres.
			rd = round(d, _bMetric ? 2 : 3);
			s = DoubletoString(rd);
			break;
		case 1:
			// Lens Focal
			rd = round(d, d < 50 ? 1 : 0);
			s = DoubletoString(rd);
			break;
		case 2:
			// Dmin
			if (!_bMetric)
				d = d / 0.3048;
			rd = round(d, d < 10 ? 2 : d < 100 ? 1 : 0);
			s = DoubletoString(rd);
			break;
		case 3:
			// Dmax
			if ((!_bMetric)&&(d!=dInf))
				d = d / 0.3048;
			rd = round(d, d < 10 ? 2 : d < 100 ? 1 : 0);
			if (rd <= 0)
				s = DoubletoString(dInf);
			else
			s = DoubletoString(rd);
			break;
		case 4:
			// Base
			if (!_bMetric)
				d = d / 2.54;
			rd = round(d, d < 10 ? 2 : d < 100 ? 1 : 0);
			s = DoubletoString(rd);
			break;
		case 5:
			// Ratio
			s = DoubletoString(round(d * 100, 0));
			break;
		}
		return s;
	}

	private void calcRatio() {
		String s = "";
		double d = dDMin / dSB;
		s = "1/" + toString(d, 5); 
		ratio.setText(s);
	}

	/**
	 * Sets the defaults, which loadConfig overrides only when bLoad is true; the reset menu passes
	 * false, so stored settings are ignored. selectSystem then shows the result in the chosen
	 * units.
	 */
	private boolean initData(boolean bLoad) {
		dMaofd = 1.5;		// in mm for internal calculations
		dLensF = 45.0;
		dLensFF = 1;
		dDMin = 1.95;		// in m for internal calculations
		dDMax = dInf;		// in m for internal calculations
		dSB = 6.5;			// in cm for internal calculations
		_bMetric = true;
		if (bLoad)
			loadConfig();
		selectSystem();
		return true;
	}

	/**
	 * Stored values are floats, so each double loses precision on a save and reload. The fallbacks
	 * match initData. The display is not refreshed here, so callers follow with selectSystem.
	 */
	private boolean loadConfig() {
		SharedPreferences myPrefs = getSharedPreferences(PREFS_NAME, MODE_WORLD_READABLE);
		dMaofd = myPrefs.getFloat("maofd", 1.5f);
		dLensF = myPrefs.getFloat("lensf", 45f);
		dLensFF = myPrefs.getFloat("lensff", 1f);
		dDMin = myPrefs.getFloat("dmin", 1.95f);
		dDMax = myPrefs.getFloat("dmax", (float) dInf);
		dSB = myPrefs.getFloat("base", 6.5f);
		_bMetric = myPrefs.getBoolean("metric", true);
		return true;
	}

	/**
	 * Saves the internal metric values, not the displayed ones, along with the unit flag; commit
	 * writes synchronously.
	 */
	private boolean saveConfig() {
		SharedPreferences myPrefs = getSharedPreferences(PREFS_NAME, MODE_WORLD_READABLE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putFloat("maofd", (float) dMaofd);
		prefsEditor.putFloat("lensf", (float) dLensF);
		prefsEditor.putFloat("lensff", (float) dLensFF);
		prefsEditor.putFloat("dmin", (float) dDMin);
		prefsEditor.putFloat("dmax", (float) dDMax);
		prefsEditor.putFloat("base", (float) dSB);
		prefsEditor.putBoolean("metric", _bMetric);
		prefsEditor.commit();
		return true;
	}

	/**
	 * The factor has no unit, so it is rounded to two decimals directly instead of going through
	 * toString. The radio buttons are set here to match the flag, which matters after a load or
	 * reset.
	 */
	private void displayData() {
		maofd.setText(toString(dMaofd, 0));
		lensf.setText(toString(dLensF, 1));
		lensff.setText(DoubletoString(round(dLensFF, 2)));
		dmin.setText(toString(dDMin, 2));
		dmax.setText(toString(dDMax, 3));
		base.setText(toString(dSB, 4));
		rbMetric.setChecked(_bMetric);
		rbImperial.setChecked(!_bMetric);
		calcRatio();
	}

	/**
	 * Only the labels depend on the unit system; displayData converts the values.
	 */
	private void selectSystem() {
		if (_bMetric) {
			lbl_maofd.setText(R.string.maofd);
			lbl_dmin.setText(R.string.dmin);
			lbl_dmax.setText(R.string.dmax);
			lbl_base.setText(R.string.base);
		}
		else {
			lbl_maofd.setText(R.string.maofdI);
			lbl_dmin.setText(R.string.dminI);
			lbl_dmax.setText(R.string.dmaxI);
			lbl_base.setText(R.string.baseI);
		}
		displayData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.basecalc_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bTreated = true;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.loadsettings:
			// Reload the saved data
			loadConfig();
			// loadConfig may change the unit flag, so labels and values are refreshed together.
			selectSystem();
			break;
		case R.id.savesettings:
			// Save the current data
			saveConfig();
			break;
		case R.id.resetsettings:
			// Reset to default values
			initData(false);
			break;
		case R.id.help:
			// Display a Help message
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			String s = getString(R.string.helptext);
			// The help text holds a placeholder that is replaced with the package's version name.
			s = s.replace("vxxx", "v" + getVersionName());
			ab.setMessage(Html.fromHtml(s));
			ab.setPositiveButton(getString(R.string.ok), null);
			ab.show();
			break;
		case R.id.quit:
			// Quit the Application
			System.exit(0);
			break;
		default:
			bTreated = super.onOptionsItemSelected(item);
		}
		return bTreated;
	}

	/**
	 * Returns a message in place of the version when the package lookup throws.
	 */
	public String getVersionName() {
		String sVersion;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			sVersion = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			sVersion = "Cannot load Version!";
		}
		return sVersion;
	}
}
