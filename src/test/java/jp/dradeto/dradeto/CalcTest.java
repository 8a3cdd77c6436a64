/*
 * Drives KawaseCalcActivity key by key and reads its two displays: the main one holds the yen sum
 * and the sub one its exchange at the current rate. Most tests reach the calculator from the home
 * list through the drawer button and AppTestSupport.startNext; openCalcController does the same
 * steps but keeps the controller for tests that recreate or destroy the screen. Tests that change
 * rates do it through serveChangedData, and tearDown points the shared server back at api.json
 * before resetting the process, so a changed rate never reaches the next test.
 */
package jp.dradeto.dradeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import jp.dradeto.dradeto.activities.KawaseCalcActivity;
import jp.dradeto.dradeto.activities.PostListActivity;
import jp.dradeto.stub.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The currency calculator (job 14), opened from the right drawer, with the rates of the stand-in
 * server's metadata (US dollar 0.0067, Taiwan dollar 0.21, tax 8%).
 */
@RunWith(RobolectricTestRunner.class)
public class CalcTest {

	@After
	public void tearDown() throws Exception {
		// The server is shared across tests, so a data file swapped in by serveChangedData would
		// otherwise keep being served.
		AppTestSupport.server().setDataFile(new File("stubs/data/api.json"));
		AppTestSupport.resetProcess();
	}

	private static KawaseCalcActivity openCalc() throws Exception {
		PostListActivity home = AppHost.launch().get();
		home.findViewById(R.id.kawase_calc).performClick();
		return AppTestSupport.startNext(home);
	}

	/**
	 * Opens the calculator as openCalc does, with its controller to recreate or leave it.
	 */
	private static ActivityController<KawaseCalcActivity> openCalcController() throws Exception {
		PostListActivity home = AppHost.launch().get();
		home.findViewById(R.id.kawase_calc).performClick();
		// Idles the main looper so that the click's startActivity has been recorded before
		// getNextStartedActivity reads it, as startNext does.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Kept as a controller, unlike startNext's result, because recreate, pause, stop and
		// destroy are called on it.
		return Robolectric.buildActivity(KawaseCalcActivity.class, intent).setup();
	}

	/**
	 * Presses the keys, given by their ids, in order.
	 */
	private static void press(KawaseCalcActivity calc, int... keys) {
		for (int key : keys) calc.findViewById(key).performClick();
	}

	private static String main(KawaseCalcActivity calc) {
		return ((TextView) calc.findViewById(R.id.calc_main_display_label)).getText().toString();
	}

	private static String sub(KawaseCalcActivity calc) {
		return ((TextView) calc.findViewById(R.id.calc_sub_display_label)).getText().toString();
	}

	private static String text(KawaseCalcActivity calc, int id) {
		return ((TextView) calc.findViewById(id)).getText().toString();
	}

	@Test
	public void aSumIsShownWithItsExchange() throws Exception {
		KawaseCalcActivity calc = openCalc();
		assertEquals("JPY", text(calc, R.id.calc_from_flag_title));
		assertEquals("USD", text(calc, R.id.calc_to_flag_title));
		assertEquals("8%", text(calc, R.id.calc_tax_label));

		// The plus key stays selected as the pending operator until equal clears it.
		press(calc, R.id.calc_1_btn, R.id.calc_2_btn, R.id.calc_0_btn, R.id.calc_0_btn, R.id.calc_tasu_btn);
		assertTrue(calc.findViewById(R.id.calc_tasu_btn).isSelected());
		press(calc, R.id.calc_3_btn, R.id.calc_0_btn, R.id.calc_0_btn, R.id.calc_equal_btn);
		// 1,200 + 300 = 1,500 yen on the main display, and 1,500 × 0.0067 = 10.05 dollars on the
		// sub one.
		assertEquals("1,500", main(calc));
		assertEquals("10.05", sub(calc));
		assertTrue(!calc.findViewById(R.id.calc_tasu_btn).isSelected());
	}

	@Test
	public void discountTaxDivisionByZeroAndClears() throws Exception {
		KawaseCalcActivity calc = openCalc();
		// 200 with 15 taken off by the discount key gives 200 × 0.85 = 170.
		press(calc, R.id.calc_2_btn, R.id.calc_0_btn, R.id.calc_0_btn, R.id.calc_waribiki_btn, R.id.calc_1_btn, R.id.calc_5_btn, R.id.calc_equal_btn);
		assertEquals("170", main(calc));

		// The tax key takes the 8% out of the typed sum: 108 / 1.08 = 100.
		press(calc, R.id.calc_1_btn, R.id.calc_0_btn, R.id.calc_8_btn, R.id.calc_tax_btn);
		assertEquals("100", main(calc));

		// Two AC presses clear everything, the first acting as C; then 5 ÷ 0 puts the error text
		// on both displays.
		press(calc, R.id.calc_ac_btn, R.id.calc_ac_btn, R.id.calc_5_btn, R.id.calc_waru_btn, R.id.calc_0_btn, R.id.calc_equal_btn);
		assertEquals(calc.getString(R.string.error), main(calc));
		assertEquals(calc.getString(R.string.error), sub(calc));

		// C clears the number being typed, then AC everything
		press(calc, R.id.calc_7_btn, R.id.calc_kakeru_btn, R.id.calc_9_btn, R.id.calc_ac_btn);
		// Only the typed 9 is cleared, so 7 × stays pending and the 3 that follows gives 7 × 3 =
		// 21.
		assertEquals("0", main(calc));
		press(calc, R.id.calc_3_btn, R.id.calc_equal_btn);
		assertEquals("21", main(calc));
		// Two presses clear the pending 7 × as well, so 3 = shows just 3.
		press(calc, R.id.calc_ac_btn, R.id.calc_ac_btn, R.id.calc_3_btn, R.id.calc_equal_btn);
		assertEquals("3", main(calc));
	}

	@Test
	public void aNumberTypedAfterEqualStartsAFreshSumAndSignsAndPointsHold() throws Exception {
		KawaseCalcActivity calc = openCalc();
		press(calc, R.id.calc_2_btn, R.id.calc_tasu_btn, R.id.calc_3_btn, R.id.calc_equal_btn);
		assertEquals("5", main(calc));
		// Typing 7 after the last equal starts a new sum: 7 + 1 = 8, not 5 carried on.
		press(calc, R.id.calc_7_btn, R.id.calc_tasu_btn, R.id.calc_1_btn, R.id.calc_equal_btn);
		assertEquals("8", main(calc));

		// a point right after an operator begins the right operand at 0
		press(calc, R.id.calc_5_btn, R.id.calc_tasu_btn, R.id.calc_dot_btn, R.id.calc_5_btn, R.id.calc_equal_btn);
		assertEquals("5.5", main(calc));

		// 1 − 1.5 = −0.5, which keeps both the minus sign and the fractional part on the display.
		press(calc, R.id.calc_1_btn, R.id.calc_hiku_btn, R.id.calc_1_btn, R.id.calc_dot_btn, R.id.calc_5_btn, R.id.calc_equal_btn);
		assertEquals("-0.5", main(calc));
	}

	@Test
	public void aDeviceThatWritesACommaForThePointStillShowsResults() throws Exception {
		KawaseCalcActivity calc = openCalc();
		Locale device = Locale.getDefault();
		// The German locale writes a comma for the decimal point and a point for grouping, yet the
		// displays must show the same text as in any other locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			press(calc, R.id.calc_1_btn, R.id.calc_2_btn, R.id.calc_0_btn, R.id.calc_0_btn, R.id.calc_tasu_btn,
					R.id.calc_3_btn, R.id.calc_0_btn, R.id.calc_0_btn, R.id.calc_equal_btn);
			assertEquals("1,500", main(calc));
			assertEquals("10.05", sub(calc));
		} finally {
			// The default locale is process-wide, so it is restored even when an assertion fails,
			// or later tests would format in German.
			Locale.setDefault(device);
		}
	}

	@Test
	public void aResultPastTheDigitLimitIsAnError() throws Exception {
		KawaseCalcActivity calc = openCalc();
		// Eleven nines make an 11-digit number; three rounds of × then = stay within the limit,
		// and the fourth round goes past it and shows the error text.
		for (int i = 0; i < 11; i++) press(calc, R.id.calc_9_btn);
		press(calc, R.id.calc_kakeru_btn, R.id.calc_equal_btn, R.id.calc_kakeru_btn, R.id.calc_equal_btn,
				R.id.calc_kakeru_btn, R.id.calc_equal_btn);
		assertTrue(!main(calc).equals(calc.getString(R.string.error)));
		press(calc, R.id.calc_kakeru_btn, R.id.calc_equal_btn);
		assertEquals(calc.getString(R.string.error), main(calc));
	}

	@Test
	public void theFlipAndAnotherCurrencyChangeTheExchange() throws Exception {
		KawaseCalcActivity calc = openCalc();
		press(calc, R.id.calc_2_btn, R.id.calc_1_btn);
		// 21 yen × 0.0067 = 0.1407, shown to two places as 0.14.
		assertEquals("0.14", sub(calc));

		press(calc, R.id.calc_flip_btn);
		assertEquals("USD", text(calc, R.id.calc_from_flag_title));
		assertEquals("JPY", text(calc, R.id.calc_to_flag_title));
		// Flipped, 21 dollars become 21 / 0.0067 = 3,134.328…, shown as 3,134.33.
		assertEquals("3,134.33", sub(calc));

		press(calc, R.id.calc_flip_btn, R.id.select_currency_code);
		AlertDialog currencies = AppTestSupport.dialog();
		assertEquals(4, currencies.getListView().getAdapter().getCount());
		shadowOf(currencies).clickOnItem(1);
		assertEquals("TWD", text(calc, R.id.calc_to_flag_title));
		// The second of the four currencies is TWD: 21 × 0.21 = 4.41, and the choice is also saved
		// in the preferences.
		assertEquals("4.41", sub(calc));
		assertEquals("TWD", App.Preference().getUserSelectedCurrencyCode());
	}

	@Test
	public void withoutTheDevicesCurrencyInTheRatesTheListsDefaultOneIsShown() throws Exception {
		// Renames the first rate entry, the one the other tests see as USD, so the rates no longer
		// hold the device's currency and the list's default, TWD, is used.
		AppTestSupport.serveChangedData(data -> data.getJSONArray("kawase").getJSONObject(0).put("currency_code", "EUR"));
		KawaseCalcActivity calc = openCalc();
		press(calc, R.id.calc_2_btn, R.id.calc_5_btn, R.id.calc_0_btn, R.id.calc_0_btn, R.id.calc_tasu_btn,
				R.id.calc_5_btn, R.id.calc_0_btn, R.id.calc_0_btn, R.id.calc_equal_btn);
		assertEquals("TWD", text(calc, R.id.calc_to_flag_title));
		assertEquals("3,000", main(calc));
		// 2,500 + 500 = 3,000 yen, and 3,000 × 0.21 = 630.
		assertEquals("630", sub(calc));
	}

	@Test
	public void updateSaysAlreadyUpdatedReloadsAChangedRateAndNeedsTheNetwork() throws Exception {
		KawaseCalcActivity calc = openCalc();
		press(calc, R.id.calc_1_btn, R.id.calc_0_btn, R.id.calc_0_btn);
		// 100 × 0.0067 = 0.67 at the starting rate.
		assertEquals("0.67", sub(calc));

		press(calc, R.id.calc_update_btn);
		// Nothing has changed on the server yet, so update answers with the already-updated
		// message.
		AlertDialog same = AppTestSupport.dialog();
		assertEquals(calc.getString(R.string.already_updated), shadowOf(same).getMessage().toString());
		same.dismiss();

		AppTestSupport.serveChangedData(data -> data.getJSONArray("kawase").getJSONObject(0)
				.put("rate", "0.007").put("updated_at", "2026/12/12 09:00:00"));
		press(calc, R.id.calc_update_btn);
		// The reload is asynchronous, so the test waits until the sub display shows 100 × 0.007 =
		// 0.7, and the update label then ends with the entry's new updated_at.
		AppHost.waitFor("the new rate", () -> sub(calc).equals("0.7"));
		assertTrue(text(calc, R.id.calc_update_label).endsWith("2026/12/12 09:00:00"));

		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		press(calc, R.id.calc_update_btn);
		// Offline, update stops at once with the no-connection and cannot-proceed texts joined by
		// a space.
		assertEquals(calc.getString(R.string.no_has_internet_connection) + " " + calc.getString(R.string.can_not_proceed_process),
				shadowOf(AppTestSupport.dialog()).getMessage().toString());
	}

	@Test
	public void theCurrencyListComesBackWithTheScreenAndLeavingDuringAnUpdateIsSafe() throws Exception {
		ActivityController<KawaseCalcActivity> controller = openCalcController();
		press(controller.get(), R.id.select_currency_code);
		AppTestSupport.dialog();
		// After recreate the currency dialog must be showing again, and picking its second item
		// sets TWD on the recreated screen.
		controller.recreate();
		KawaseCalcActivity calc = controller.get();
		AlertDialog currencies = AppTestSupport.dialog();
		shadowOf(currencies).clickOnItem(1);
		assertEquals("TWD", text(calc, R.id.calc_to_flag_title));

		// left while the rates are asked, as they come unchanged and then changed
		AppTestSupport.server().setDelay(300);
		try {
			press(calc, R.id.calc_update_btn);
			controller.pause().stop().destroy();
			AppHost.settle(1000);

			AppTestSupport.serveChangedData(data -> data.getJSONArray("kawase").getJSONObject(1)
					.put("rate", "0.25").put("updated_at", "2026/12/12 09:00:00"));
			ActivityController<KawaseCalcActivity> again = Robolectric.buildActivity(KawaseCalcActivity.class, controller.getIntent()).setup();
			press(again.get(), R.id.calc_update_btn);
			again.pause().stop().destroy();
			// The second screen is destroyed right after pressing update, so the new TWD rate of
			// 0.25 can only be seen in App.kawaseCalc's shared state.
			AppHost.waitFor("the new rate", () -> App.kawaseCalc().getCurrentKawase().rate == 0.25);
		} finally {
			// Cleared in finally because the server is shared, and a leftover delay would slow
			// every later test.
			AppTestSupport.server().setDelay(0);
		}
	}
}
