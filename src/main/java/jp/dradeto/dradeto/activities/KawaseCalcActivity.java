/*
 * Runs a yen exchange calculator screen on top of the shared calculator returned by
 * App.kawaseCalc(). The activity registers itself as that calculator's event listener in onCreate
 * and removes itself in onDestroy. In between, one onClick switch turns every key press into a
 * calculator call. The public updateAC, updateState and showDisplay methods write calculator state
 * into the labels, the flags and the AC key. One operator key at a time is drawn as selected,
 * tracked by its view id. The update key downloads fresh metadata on a worker thread and posts a
 * reload to the main thread when the selected currency's timestamp has changed.
 */
package jp.dradeto.dradeto.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.talvalin.android.concurrent.HttpCachedImageLoader;
import jp.talvalin.java.http2.ErrorResultException;
import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.adapters.KawaseListAdapter;
import jp.dradeto.dradeto.models.kawaseCalc.CalcConstants;
import jp.dradeto.dradeto.models.kawaseCalc.CalcHelper;
import jp.dradeto.dradeto.models.kawaseCalc.Kawase;
import jp.dradeto.dradeto.models.kawaseCalc.KawaseCalc;

import org.json.JSONObject;

public class KawaseCalcActivity extends AppActivity implements View.OnClickListener, KawaseCalc.KawaseCalcEventListener {

    /**
     * View id of the operator key currently drawn as selected; 0 means none is, and
     * resetCalcButtonState relies on that value to skip the lookup.
     */
    private int currentSelectButtonId;

    private ImageView mFromFlagImg, mToFlagImg;
    private TextView mFromFlagTitle, mToFlagTitle;
    private TextView mMainLabel, mSubLabel;
    private TextView mUpdateLabel;
    private Button mSelectCurrencyCode;
    private Button mUpdateButton;
    private ImageButton mACButton;
    private ImageButton mDotButton;
    private ImageButton mWaribikiButton, mWaruButton, mKakeruButton, mTasuButton, mHikuButton;
    private ImageButton m0Button, m00Button;
    private ImageButton m1Button, m2Button, m3Button;
    private ImageButton m4Button, m5Button, m6Button;
    private ImageButton m7Button, m8Button, m9Button;
    private ImageButton mTaxButton;
    private ImageButton mFlipButton;
    private TextView mTaxLabel;
    private ImageButton mEqualButton;

    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_kawase_calc);

        KawaseCalc kawaseCalc = App.kawaseCalc();
        kawaseCalc.setEventListener(this);

        mFromFlagImg = (ImageView) findViewById(R.id.calc_from_flag_img);
        mToFlagImg = (ImageView) findViewById(R.id.calc_to_flag_img);
        mFromFlagTitle = (TextView) findViewById(R.id.calc_from_flag_title);
        mToFlagTitle = (TextView) findViewById(R.id.calc_to_flag_title);

        mMainLabel = (TextView) findViewById(R.id.calc_main_display_label);
        mSubLabel = (TextView) findViewById(R.id.calc_sub_display_label);
        mSelectCurrencyCode = (Button) findViewById(R.id.select_currency_code);

        mFlipButton = (ImageButton) findViewById(R.id.calc_flip_btn);
        mUpdateButton = (Button) findViewById(R.id.calc_update_btn);
        mUpdateLabel = (TextView) findViewById(R.id.calc_update_label);
        mACButton = (ImageButton) findViewById(R.id.calc_ac_btn);
        mTaxButton = (ImageButton) findViewById(R.id.calc_tax_btn);
        mTaxLabel = (TextView) findViewById(R.id.calc_tax_label);
        mWaribikiButton = (ImageButton) findViewById(R.id.calc_waribiki_btn);
        mWaruButton = (ImageButton) findViewById(R.id.calc_waru_btn);
        mKakeruButton = (ImageButton) findViewById(R.id.calc_kakeru_btn);
        mTasuButton = (ImageButton) findViewById(R.id.calc_tasu_btn);
        mHikuButton = (ImageButton) findViewById(R.id.calc_hiku_btn);
        mEqualButton = (ImageButton) findViewById(R.id.calc_equal_btn);
        mDotButton = (ImageButton) findViewById(R.id.calc_dot_btn);
        m9Button = (ImageButton) findViewById(R.id.calc_9_btn);
        m8Button = (ImageButton) findViewById(R.id.calc_8_btn);
        m7Button = (ImageButton) findViewById(R.id.calc_7_btn);
        m6Button = (ImageButton) findViewById(R.id.calc_6_btn);
        m5Button = (ImageButton) findViewById(R.id.calc_5_btn);
        m4Button = (ImageButton) findViewById(R.id.calc_4_btn);
        m3Button = (ImageButton) findViewById(R.id.calc_3_btn);
        m2Button = (ImageButton) findViewById(R.id.calc_2_btn);
        m1Button = (ImageButton) findViewById(R.id.calc_1_btn);
        m0Button = (ImageButton) findViewById(R.id.calc_0_btn);
        m00Button = (ImageButton) findViewById(R.id.calc_00_btn);

        // Start with no operator key highlighted.
        currentSelectButtonId = 0;

        // The labels and flag images get no listener. Each view wired to onClick must either match
        // a case there or carry a String tag for the default branch.
        mSelectCurrencyCode.setOnClickListener(this);

        mFlipButton.setOnClickListener(this);
        mUpdateButton.setOnClickListener(this);
        mACButton.setOnClickListener(this);
        mTaxButton.setOnClickListener(this);
        mWaribikiButton.setOnClickListener(this);
        mWaruButton.setOnClickListener(this);
        mKakeruButton.setOnClickListener(this);
        mTasuButton.setOnClickListener(this);
        mHikuButton.setOnClickListener(this);
        mEqualButton.setOnClickListener(this);
        mDotButton.setOnClickListener(this);
        m9Button.setOnClickListener(this);
        m8Button.setOnClickListener(this);
        m7Button.setOnClickListener(this);
        m6Button.setOnClickListener(this);
        m5Button.setOnClickListener(this);
        m4Button.setOnClickListener(this);
        m3Button.setOnClickListener(this);
        m2Button.setOnClickListener(this);
        m1Button.setOnClickListener(this);
        m0Button.setOnClickListener(this);
        m00Button.setOnClickListener(this);
    }

    /**
     * Each time the screen comes to the front, the tax, update-date and flag labels are rebuilt
     * from the calculator, and then afterInput is called on it.
     */
    public void onResume() {
        super.onResume();

        KawaseCalc kawaseCalc = App.kawaseCalc();
        updateState();
        kawaseCalc.afterInput();
    }

    public void onDestroy() {
        super.onDestroy();
        // The shared calculator stops calling back first, since the views are cleared below.
        App.kawaseCalc().removeEventListener(this);
        mFromFlagImg = null;
        mToFlagImg = null;
        mFromFlagTitle = null;
        mToFlagTitle = null;
        mMainLabel = null;
        mSubLabel = null;
        mSelectCurrencyCode = null;
        mFlipButton = null;
        mUpdateButton = null;
        mUpdateLabel = null;
        mACButton = null;
        mTaxButton = null;
        mTaxLabel = null;
        mWaribikiButton = null;
        mWaruButton = null;
        mKakeruButton = null;
        mTasuButton = null;
        mHikuButton = null;
        mEqualButton = null;
        mDotButton = null;
        m9Button = null;
        m8Button = null;
        m7Button = null;
        m6Button = null;
        m5Button = null;
        m4Button = null;
        m3Button = null;
        m2Button = null;
        m1Button = null;
        m0Button = null;
        m00Button = null;
    }

    /*************************
     * テンキー関連
     ****************************/

    public void onClick(View view) {
        KawaseCalc kawaseCalc = App.kawaseCalc();

        // Dispatch is by view id. Only the AC, equals and five operator keys touch the operator
        // highlight, and they do so before the calculator call.
        switch (view.getId()) {
            case R.id.select_currency_code:
                openCurrencySelectDialog();
                break;
            case R.id.calc_flip_btn:
                kawaseCalc.flipKawaseMode();
                break;
            case R.id.calc_update_btn:
                updateMetaData();
                break;
            // AC drops the highlight as well as the calculator's input.
            case R.id.calc_ac_btn:
                resetCalcButtonState();
                kawaseCalc.inputClear();
                break;
            // The tax key sends an OP1 operator and is never highlighted, unlike the OP2 keys
            // below.
            case R.id.calc_tax_btn:
                kawaseCalc.inputOp(CalcConstants.OP1.OffTax);
                break;
            case R.id.calc_waribiki_btn:
                // The pressed key stays highlighted until another operator, AC or equals is
                // pressed.
                imageButtonPushAt(view);
                kawaseCalc.inputOp(CalcConstants.OP2.Discount);
                break;
            case R.id.calc_waru_btn:
                imageButtonPushAt(view);
                kawaseCalc.inputOp(CalcConstants.OP2.Division);
                break;
            case R.id.calc_hiku_btn:
                imageButtonPushAt(view);
                kawaseCalc.inputOp(CalcConstants.OP2.Minus);
                break;
            case R.id.calc_kakeru_btn:
                imageButtonPushAt(view);
                kawaseCalc.inputOp(CalcConstants.OP2.Multiple);
                break;
            case R.id.calc_tasu_btn:
                imageButtonPushAt(view);
                kawaseCalc.inputOp(CalcConstants.OP2.Plus);
                break;
            case R.id.calc_dot_btn:
                kawaseCalc.input(".");
                break;
            // Equals ends the pending operation, so the highlight is cleared first.
            case R.id.calc_equal_btn:
                resetCalcButtonState();
                kawaseCalc.inputEqual();
                break;
            // The digit keys reach this branch. A view here whose tag is not a String throws
            // ClassCastException.
            default:
                // 0-9,00 の場合は付加された tag が入力値になる
                kawaseCalc.input((String) view.getTag());
                break;
        }
    }

    /**
     * Moves the highlight to the given key. The old key is unselected first, so at most one
     * operator is selected. Example: pressing plus then times leaves only times selected, with its
     * id stored.
     */
    private void imageButtonPushAt(View view) {
        resetCalcButtonState();

        currentSelectButtonId = view.getId();
        view.setSelected(true);
    }

    /**
     * Finds the stored key again with findViewById, unselects it and resets the id to 0. With no
     * stored key it does nothing, so repeated calls are harmless.
     */
    private void resetCalcButtonState() {
        if (currentSelectButtonId != 0) {
            ImageButton imageButton = (ImageButton) findViewById(currentSelectButtonId);
            imageButton.setSelected(false);
            currentSelectButtonId = 0;
        }
    }

    /*************************
     * 処理
     ****************************/
    public void updateMetaData() {
        // When offline, the user only gets an alert, and neither the download nor afterInput runs.
        if (!App.hasNetworkConnectionNow()) {
            String error = getString(R.string.no_has_internet_connection) + " "
                    + getString(R.string.can_not_proceed_process);
            alert(error);
        } else {
            final KawaseCalc kawaseCalc = App.kawaseCalc();
            // Captured on the main thread before the download, so its updatedAt can be compared
            // with the data fetched afterwards.
            final Kawase formerKawase = kawaseCalc.getCurrentKawase();

            if (App.hasNetworkConnectionNow()) {
                // Android does not allow network calls on the main thread, so fetching, storing
                // and comparing all happen on this worker thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Internet 経由でメタデータ更新
                            JSONObject data = App.API().getMetadata();
                            // Replaces the in-memory metadata, then saves the same JSON to
                            // preferences.
                            App.resetMetadata(data);
                            App.Preference().putMetadata(data);

                            // 比較用に Kawase に格納する為再度取得
                            if (formerKawase != null) {
                                // The same currency is looked up again after the reset. If the
                                // lookup returns null, nothing further happens and no message is
                                // shown.
                                final Kawase newKawase = Kawase.fromCurrencyCode(formerKawase.currencyCode);
                                if (newKawase != null) {
                                    // A changed timestamp for the selected currency is the only
                                    // trigger for a reload. If no currency was selected before,
                                    // the data is stored without any reload or message.
                                    if (!formerKawase.updatedAt.equals(newKawase.updatedAt)) {
                                        // メタデータ更新があったため画面を更新
                                        getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                kawaseCalc.reloadKawaseAndTax();
                                                // the shown exchange follows the new rate
                                                kawaseCalc.afterInput();
                                            }
                                        });
                                    } else {
                                        // 選択中の通貨の更新日時に変化がないため画面の更新の必要なし
                                        alert(getString(R.string.already_updated));
                                    }
                                }

                            }
                        } catch (ErrorResultException e) {
                            // Only ErrorResultException is caught here, and the user gets a
                            // generic failure alert.
                            alert(getString(R.string.failed_to_process_with_unexpected_error));
                        }
                    }
                }.start();
            }

            // This runs right after the worker starts, not when the download ends.
            kawaseCalc.afterInput();
        }
    }

    /**
     * The Boolean is unboxed, so true selects the AC image, false the C image, and null throws
     * NullPointerException.
     */
    public void updateAC(Boolean isAllClear) {
        if (isAllClear) {
            mACButton.setImageResource(R.drawable.kc_ac);
        } else {
            mACButton.setImageResource(R.drawable.kc_c);
        }
    }

    /**
     * Always fills the tax label. The update date and both flag slots are filled only when a
     * currency is selected; otherwise they keep their previous contents.
     */
    public void updateState() {
        KawaseCalc kawaseCalc = App.kawaseCalc();

        // Tax is held as a fraction, and the int cast truncates; for example, 0.25 gives 25.0,
        // shown as "25%".
        int tax = (int) (100.0 * kawaseCalc.getTax());
        mTaxLabel.setText(tax + "%");

        Kawase kawase = kawaseCalc.getCurrentKawase();
        if (kawase != null) {
            String update_word = getString(R.string.update);
            // The pattern uses the default locale and time zone and gives year/month/day with
            // 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            mUpdateLabel.setText(update_word + ":" + sdf.format(kawase.updatedAt));

            // Inverse mode shows the foreign currency in the from slot and JPY in the to slot;
            // normal mode swaps them.
            if (kawaseCalc.kawaseModeIsInverse()) {
                mToFlagTitle.setText("JPY");
                mToFlagImg.setImageResource(R.drawable.ic_flag_japan);

                mFromFlagTitle.setText(kawase.currencyCode);
                // thumbUrl must not be null. An empty one clears the image, so a flag from a
                // previously chosen currency is not left showing.
                if (!kawase.thumbUrl.isEmpty()) {
                    // 画像読み込み
                    HttpCachedImageLoader imageLoader = App.ImageLoader();
                    imageLoader.displayImage(mFromFlagImg, kawase.thumbUrl);
                } else {
                    mFromFlagImg.setImageBitmap(null);
                }
            } else {
                mToFlagTitle.setText(kawase.currencyCode);
                if (!kawase.thumbUrl.isEmpty()) {
                    // 画像読み込み
                    HttpCachedImageLoader imageLoader = App.ImageLoader();
                    imageLoader.displayImage(mToFlagImg, kawase.thumbUrl);
                } else {
                    mToFlagImg.setImageBitmap(null);
                }
                mFromFlagTitle.setText("JPY");
                mFromFlagImg.setImageResource(R.drawable.ic_flag_japan);
            }

        }
    }

    /**
     * The main label shows the value and the sub label shows its exchanged amount. When isError is
     * true, both show the error text and no exchange is attempted.
     */
    public void showDisplay(String value, Boolean inputMode, Boolean isError) {
        KawaseCalc kawaseCalc = App.kawaseCalc();
        Locale locale = App.Locale().getAppLocale();

        String error = getString(R.string.error);

        String mainResult, subResult;
        if (isError) {
            mainResult = subResult = error;
        } else {
            mainResult = value;
            // Double 誤差対策
            if (!inputMode) {
                mainResult = CalcHelper.roundDecimal(mainResult);
            }

            mainResult = CalcHelper.numStringFormatter(mainResult, inputMode, locale);

            try {
                // The exchange uses the unrounded value, and its result is rounded and formatted
                // separately. Any exception marks only the sub label as an error, while the main
                // label keeps the value.
                subResult = kawaseCalc.exchange(value).toString();
                // Double 誤差対策
                subResult = CalcHelper.roundDecimal(subResult);
                subResult = CalcHelper.numStringFormatter(subResult, false, locale);
            } catch (Exception e) {
                subResult = error;
            }
        }

        mMainLabel.setText(mainResult);
        mSubLabel.setText(subResult);
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity state was saved,
     * where commit would throw IllegalStateException. In that case the dialog may be lost on
     * recreation.
     */
    public void openCurrencySelectDialog() {
        DialogFragment dialog = new CurrencySelectDialogFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "kawase_selector");
        ft.commitAllowingStateLoss();
    }

    /**
     * Static, so that the fragment manager can make it again when the screen is recreated.
     */
    public static class CurrencySelectDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The adapter gets the application context, so it holds no reference to the activity.
            final KawaseListAdapter adapter = new KawaseListAdapter(getActivity().getApplicationContext());
            adapter.setStrings(getString(R.string.rate));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.currency_select);
            // Picking a row hands that Kawase to the shared calculator, and the list dialog closes
            // on its own.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    Kawase kawase = adapter.getItem(position);

                    KawaseCalc kawaseCalc = App.kawaseCalc();
                    kawaseCalc.setKawase(kawase);
                }
            });

            // Cancel only closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);

            return builder.create();
        }
    }

}
