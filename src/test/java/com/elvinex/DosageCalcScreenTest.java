/*
 * Every scenario starts from AppStart.open, so the rows come from the bundled configuration. Every
 * action is followed by AppStart.settle before rows or labels are read back as text through
 * AppStart.rows.
 */
package com.elvinex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltadex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Opening the screen, Calculate and Clear, through the launcher, the screen's buttons and its rows. */
@RunWith(RobolectricTestRunner.class)
public class DosageCalcScreenTest {

	/**
	 * A row whose four texts are all empty, joined as AppStart.rows joins them; the list ends with
	 * one such row beyond its items.
	 */
	private static final String BLANK_ROW = " |  |  | ";

	/**
	 * Types the weight, picks the unit, presses Calculate and returns the rows after settling.
	 */
	private static String[] calculate(Activity activity, String weight, int unitButton) {
		((EditText) activity.findViewById(R.id.patientWeight)).setText(weight);
		activity.findViewById(unitButton).performClick();
		activity.findViewById(R.id.calculateButton).performClick();
		AppStart.settle();
		return AppStart.rows(activity);
	}

	private static float descriptionTextSizeSp(Activity activity) {
		ListView list = activity.findViewById(R.id.listView);
		TextView description = list.getAdapter().getView(0, null, list).findViewById(R.id.crDescription);
		// Dividing the pixel size by scaledDensity turns it back into sp, the unit the expected
		// sizes are given in.
		return description.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity;
	}

	@Test
	public void launcherOpensOnTheConfiguredRows() {
		Activity activity = AppStart.open();

		assertEquals("Medicine", ((TextView) activity.findViewById(R.id.medicineLabel)).getText().toString());
		assertEquals(0xFF990000, ((TextView) activity.findViewById(R.id.patientWeightForCalcsLabel)).getCurrentTextColor());
		// Before any Calculate the weight counts as zero, so weight-based doses read 0.0, while
		// the fixed amount shows its text unchanged.
		assertArrayEquals(new String[] {
				"Example single dose | 0.1 mg per kg | 0.1 mg/kg | 0.0 mg",
				"Example range | 0.01 to 0.02 mg per kg, at most 1.0 mg | 0.01-0.02 mg/kg | 0.0-0.0 mg",
				"Example capped dose | 0.02 mg per kg, at most 1.0 mg | 0.02 mg/kg | 0.0 mg",
				"Example fixed amount | the same for every weight | 5 mg | 5 mg",
				"Example rate | 2 mcg per kg per minute | 2.0 mcg/kg/min | 0.0 mcg/min",
				BLANK_ROW }, AppStart.rows(activity));
		// 10 sp on a default-size screen; the xlarge case below expects 12 sp.
		assertEquals(10f, descriptionTextSizeSp(activity), 0.01f);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void largeScreenTakesTheLargeDeviceStyleKeys() {
		assertEquals(12f, descriptionTextSizeSp(AppStart.open()), 0.01f);
	}

	@Test
	public void calculateInPoundsAndInKilograms() {
		Activity activity = AppStart.open();
		TextView weightLine = activity.findViewById(R.id.patientWeightForCalcsLabel);

		String[] rows = calculate(activity, "150", R.id.lbsButton);
		// 150 lbs is expected to give 68.0 kgs, and 0.1 mg/kg of that gives 6.8 mg.
		assertEquals("Patient Weight for Calculations: 68.0 kgs 150 lbs", weightLine.getText().toString());
		assertEquals("Example single dose | 0.1 mg per kg | 0.1 mg/kg | 6.8 mg", rows[0]);

		rows = calculate(activity, "70", R.id.kgsButton);
		// In kilograms, the entered 70 is shown as typed and converted to 154.0 lbs, that is 70 ×
		// 2.2.
		assertEquals("Patient Weight for Calculations: 70 kgs 154.0 lbs", weightLine.getText().toString());
		// At 70 kg: 0.1 × 70 = 7.0 mg; the range 0.7-1.4 mg has its high end capped at 1.0; 0.02 ×
		// 70 = 1.4 is capped to 1.0; the fixed 5 mg stays; 2 × 70 = 140 mcg/min.
		assertArrayEquals(new String[] {
				"Example single dose | 0.1 mg per kg | 0.1 mg/kg | 7.0 mg",
				"Example range | 0.01 to 0.02 mg per kg, at most 1.0 mg | 0.01-0.02 mg/kg | 0.7-1.0 mg",
				"Example capped dose | 0.02 mg per kg, at most 1.0 mg | 0.02 mg/kg | 1.0 mg",
				"Example fixed amount | the same for every weight | 5 mg | 5 mg",
				"Example rate | 2 mcg per kg per minute | 2.0 mcg/kg/min | 140.0 mcg/min",
				BLANK_ROW }, rows);
	}

	@Test
	public void emptyWeightCalculatesAsZero() {
		Activity activity = AppStart.open();
		String[] rows = calculate(activity, "", R.id.lbsButton);
		// An empty weight in lbs shows as 0 and converts to 0.0 kgs, leaving the range at 0.0-0.0.
		assertEquals("Patient Weight for Calculations: 0.0 kgs 0 lbs",
				((TextView) activity.findViewById(R.id.patientWeightForCalcsLabel)).getText().toString());
		assertEquals("Example range | 0.01 to 0.02 mg per kg, at most 1.0 mg | 0.01-0.02 mg/kg | 0.0-0.0 mg", rows[1]);

		// A lone dot, which is not a number, also counts as 0 and shows as "0 kgs".
		rows = calculate(activity, ".", R.id.kgsButton);
		assertEquals("Patient Weight for Calculations: 0 kgs 0.0 lbs",
				((TextView) activity.findViewById(R.id.patientWeightForCalcsLabel)).getText().toString());
		assertEquals("Example single dose | 0.1 mg per kg | 0.1 mg/kg | 0.0 mg", rows[0]);
	}

	@Test
	public void rowsComeBackWhenTheScreenReturnsFromTheBackStack() {
		Activity activity = AppStart.open();
		// Replacing the screen with an empty fragment on the back stack removes its view; popping
		// rebuilds it, and all six rows must come back.
		activity.getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
		AppStart.settle();
		activity.getFragmentManager().popBackStackImmediate();
		AppStart.settle();

		assertEquals(6, AppStart.rows(activity).length);
	}

	@Test
	public void clearEmptiesTheWeightAndZeroesTheRows() {
		Activity activity = AppStart.open();
		calculate(activity, "70", R.id.kgsButton);

		// Clear empties the typed weight and sets the rows back to zero, so the capped row goes
		// from 1.0 to 0.0 mg.
		activity.findViewById(R.id.clearButton).performClick();
		AppStart.settle();

		assertEquals("", ((EditText) activity.findViewById(R.id.patientWeight)).getText().toString());
		assertEquals("Example capped dose | 0.02 mg per kg, at most 1.0 mg | 0.02 mg/kg | 0.0 mg", AppStart.rows(activity)[2]);
	}

	@Test
	public void rowRulesForUnitsCapsAndFixedAmounts() {
		Activity activity = AppStart.open();
		// The screen fragment is fetched from the content container so parseScreenData can be
		// called directly with hand-written items instead of the configured ones.
		cr_dosageCalc screen = (cr_dosageCalc) activity.getFragmentManager().findFragmentById(android.R.id.content);
		((EditText) activity.findViewById(R.id.patientWeight)).setText("10");
		screen.parseScreenData("{\"childItems\":["
				+ "{\"itemId\":\"a\",\"dosageAmount\":\"1\",\"dosageMeasurement\":\"gKg\"},"
				+ "{\"itemId\":\"b\",\"dosageAmount\":\"1\",\"dosageMeasurement\":\"mcgKgHr\"},"
				+ "{\"itemId\":\"c\",\"dosageAmount\":\"1\",\"dosageMeasurement\":\"unKgHr\"},"
				+ "{\"itemId\":\"d\",\"dosageAmount\":\"1\",\"dosageMeasurement\":\"unknown\"},"
				+ "{\"itemId\":\"e\",\"dosageAmount\":\"1\",\"maxDosageAmount\":\"none\"},"
				+ "{\"itemId\":\"f\",\"staticDosageAmount\":\"1 tablet\",\"dosageAmount\":\"9\"},"
				+ "{\"itemId\":\"g\",\"staticDosageAmount\":\"0\",\"dosageAmount\":\"1\"},"
				+ "{\"itemId\":\"h\",\"dosageAmount\":\"0\",\"dosageAmountLow\":\"0.2\",\"dosageAmountHigh\":\"0.4\",\"maxDosageAmount\":\"1.0\"},"
				+ "{\"itemId\":\"\",\"titleText\":\"no id\",\"dosageAmount\":\"1\"}]}");
		AppStart.settle();

		String[] rows = AppStart.rows(activity);
		// Each unit code picks both labels: gKg gives g/kg and g, mcgKgHr gives mcg/kg/hr and
		// mcg/hr, and unKgHr gives units/kg/hr and units/hr.
		assertEquals(" |  | 1.0 g/kg | 10.0 g", rows[0]);
		assertEquals(" |  | 1.0 mcg/kg/hr | 10.0 mcg/hr", rows[1]);
		assertEquals(" |  | 1.0 units/kg/hr | 10.0 units/hr", rows[2]);
		// An unknown unit code falls back to mg, and a maxDosageAmount of "none" applies no cap.
		assertEquals(" |  | 1.0 mg/kg | 10.0 mg", rows[3]);
		assertEquals(" |  | 1.0 mg/kg | 10.0 mg", rows[4]);
		// A staticDosageAmount replaces both the dosage and the result, ignoring dosageAmount 9;
		// the value "0" counts as absent.
		assertEquals(" |  | 1 tablet | 1 tablet", rows[5]);
		assertEquals(" |  | 1.0 mg/kg | 10.0 mg", rows[6]);
		// The range 0.2-0.4 × 10 gives 2.0-4.0 mg, and each end is capped at 1.0, giving 1.0-1.0.
		assertEquals(" |  | 0.2-0.4 mg/kg | 1.0-1.0 mg", rows[7]);
		// An item with an empty itemId still takes a row but shows nothing, not even its
		// titleText.
		assertEquals(BLANK_ROW, rows[8]);
		// Nine items plus the trailing blank row make ten.
		assertEquals(10, rows.length);
	}

}
