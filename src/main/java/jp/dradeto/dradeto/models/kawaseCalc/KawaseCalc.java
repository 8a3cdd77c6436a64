/*
 * Runs a calculator with four operations, discount, tax removal and currency exchange, keeping its
 * state in fields and reporting to one listener. Keystrokes arrive through input, inputOp,
 * inputEqual and inputClear; each edits inputValue, the left operand value, the right operand
 * affect and the pending Operator, then calls afterInput to push the clear state and the raw
 * inputValue to the listener. inputTarget picks which operand digits go to; inputMode marks typing
 * under way. An operator exception during a keystroke runs allClear and sets isError.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

import android.util.SparseArray;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.AppPreference;

import org.json.JSONException;
import org.json.JSONObject;

public class KawaseCalc {

    // main actions
    private Double value = null;
    /**
     * Right operand; OP2 input clears it after picking an operator, and inputEqual fills it from
     * value when nothing was typed.
     */
    private Double affect = null;
    private Operator op = null;

    /**
     * Either the text being typed or the last result via Double.toString, so it may read '8.0' or
     * '1.0E10'.
     */
    private String inputValue = "0";
    private CalcConstants.InputTarget inputTarget = CalcConstants.InputTarget.Value;

    // states for controlling display
    private Boolean inputMode = false;
    /**
     * True after a clear until the next digit; tells inputClear whether to clear everything.
     */
    private Boolean isAllClear = true;
    private Boolean isError = false;
    /**
     * When true, exchange divides by the rate instead of multiplying.
     */
    private Boolean isInverse = false;

    // event handlers
    public interface KawaseCalcEventListener {
        void updateAC(Boolean isAllClear);
        void updateState();
        void showDisplay(String value, Boolean isEditing, Boolean isError);
    }

    private KawaseCalcEventListener mEventListener;

    // value
    private Kawase mCurrentKawase;
    private Double tax;

    public KawaseCalc () {
        // リセット
        reloadKawaseAndTax();

        //表示状態を更新する。
        if (mEventListener != null) mEventListener.updateState();
    }

    /**
     * A new digit replaces the display unless typing is already under way. A point is appended
     * while typing, and starts a new "0." otherwise.
     */
    public void input(String inputDigit) {
        isAllClear = false;
        isError = false;

        String tempValue;

        if (inputMode) {
            tempValue = inputValue + inputDigit;
        } else if (".".equals(inputDigit)) {
            tempValue = "0" + inputDigit;
        } else {
            tempValue = inputDigit;
        }
        inputMode = true;

        // The point is not counted, so it is refused once 11 digits are shown, since no fraction
        // digit could follow; a twelfth digit is refused too.
        if (CalcConstants.MaxDisplayLength > CalcHelper.countShowDigits(tempValue) || (CalcConstants.MaxDisplayLength == CalcHelper.countShowDigits(tempValue) && !".".equals(inputDigit))) {
            String tempStr;
            Double tempDouble;

            tempStr = CalcHelper.normalizeStringToString(tempValue);
            tempDouble = CalcHelper.normalizeStringToDouble(tempValue);
            if (tempDouble != null) {
                inputValue = tempStr;
                if (inputTarget == CalcConstants.InputTarget.Value) {
                    value = tempDouble;
                } else {
                    affect = tempDouble;
                }
            }
        }

        afterInput();
    }

    /**
     * For the left operand, installs OffTax as op, runs it at once and moves typing to the right
     * operand; for the right operand it converts that in place, so tax 0.25 turns 125 into 100.0.
     */
    public void inputOp(CalcConstants.OP1 op) {
        isError = false;
        inputMode = false;

        Operator tempOp = null;
        switch (op) {
            case OffTax:
                tempOp = new OffTaxOperator(tax);
                break;
        }

        if (tempOp != null) {
            Double tempValue = Double.parseDouble(inputValue);
            if (inputTarget == CalcConstants.InputTarget.Value) {
                this.op = tempOp;
                this.value = tempValue;

                execute();

                inputTarget = CalcConstants.InputTarget.Affect;
            } else {
                try {
                    affect = tempOp.execute(tempValue, null);
                    inputValue = affect.toString();
                } catch (Exception e) {
                    allClear();
                    isError = true;
                }
            }
        }

        afterInput();
    }

    public void inputOp(CalcConstants.OP2 op) {
        isError = false;
        if (inputTarget == CalcConstants.InputTarget.Value) {
            value = Double.parseDouble(inputValue);
            // The operation of a finished calculation does not apply to a newly typed number.
            this.op = null;
            inputTarget = CalcConstants.InputTarget.Affect;
        } else {
            affect = Double.parseDouble(inputValue);
        }
        // Computes only right after typing, so two operators in a row just swap the pending one:
        // '5 +' then '-' leaves 5 with Minus.
        if (inputMode) execute();

        switch (op) {
            case Plus:
                this.op = new PlusOperator();
                break;
            case Minus:
                this.op = new MinusOperator();
                break;
            case Multiple:
                this.op = new MultipleOperator();
                break;
            case Division:
                this.op = new DivisionOperator();
                break;
            case Discount:
                this.op = new DiscountOperator();
                break;
        }
        affect = null;

        afterInput();
    }

    /**
     * Folds affect into value with the pending op; with no op it only ends typing.
     */
    public void execute() {
        inputMode = false;

        if (op != null) {
            try {
                value = op.execute(value, affect);
                inputValue = value.toString();
            } catch (Exception e)
            {
                allClear();
                isError = true;
            }
        }
    }

    public void inputEqual() {
        // Reusing value makes '5 + =' give 10.0. affect survives, so after '5 + 3 =' a second =
        // adds 3 again, giving 11.0.
        if(affect == null) affect = value;
        execute();
        inputTarget = CalcConstants.InputTarget.Value;

        afterInput();
    }

    /**
     * A first press clears only the operand being typed; a second press in a row, with isAllClear
     * already true, runs allClear.
     */
    public void inputClear() {
        isError = false;

        inputValue = "0";
        if (isAllClear) {
            allClear();
        } else if (inputTarget == CalcConstants.InputTarget.Value) {
            value = null;
        } else {
            affect = null;
        }
        inputMode = false;

        isAllClear = true;

        afterInput();
    }

    public void allClear() {
        isError = false;

        inputValue = "0";
        value = null;
        affect = null;
        op = null;
        inputTarget = CalcConstants.InputTarget.Value;
        inputMode = false;
    }

    public void afterInput() {
        if (mEventListener != null) mEventListener.updateAC(isAllClear);
        output();
    }

    public void output() {
        if (mEventListener != null) mEventListener.showDisplay(inputValue, inputMode, isError);
    }

    public void setEventListener(KawaseCalcEventListener listener) {
        this.mEventListener = listener;
    }

    /**
     * Drops the listener only while it is the given one, so a newer screen keeps its own.
     */
    public void removeEventListener(KawaseCalcEventListener listener) {
        if (this.mEventListener == listener) this.mEventListener = null;
    }

    // 計算変換処理
    public Double exchange(String strValue) throws CalcErrorExceptions {
        return this.exchange(Double.parseDouble(strValue));
    }
    /**
     * Rate 0.5 turns 100 into 50.0, or 200.0 when inverse. Throws CalcErrorExceptions with no rate
     * selected, and leaves the calculator state untouched.
     */
    public Double exchange(Double value) throws CalcErrorExceptions {
        if (mCurrentKawase == null) throw new CalcErrorExceptions("為替情報がありません");

        Operator exOp;
        if (isInverse) {
            exOp = new InverseExchangeOperator();
        } else {
            exOp = new MultipleOperator();
        }

        return exOp.execute(value, mCurrentKawase.rate);
    }

    //メソッド実行
    public void flipKawaseMode() {
        if (isInverse) {
            isInverse = false;
        } else {
            isInverse = true;
        }

        if (mEventListener != null) mEventListener.updateState();
        afterInput();
    }

    public Boolean kawaseModeIsInverse() { return isInverse;}

    public Double getTax() {
        return (tax != null)? tax: 0.0;
    }

    public Kawase getCurrentKawase() {
        return mCurrentKawase;
    }

    public void setKawase(Kawase kawase) {
        // The code is stored so reloadKawaseAndTax picks this rate again; a null kawase throws
        // NullPointerException.
        AppPreference preference = App.Preference();

        //プレファレンスに保存する。
        preference.setUserSelectedCurrencyCode(kawase.currencyCode);

        mCurrentKawase = kawase;
        afterInput();

        if (mEventListener != null) mEventListener.updateState();
    }

    // リセット
    public void reloadKawaseAndTax() {
        AppPreference preference = App.Preference();
        SparseArray<Kawase> kawases = Kawase.values();
        JSONObject metadata = preference.getMetadata();

        // 任意設定された通貨が指定されている場合は、通貨情報を復元します。
        // 優先順位としては
        //   1: 直近設定された値
        //   2: 端末の表示通貨
        //   3. リストの既定位置の通貨

        String selectedCode = preference.getUserSelectedCurrencyCode();

        if (selectedCode != null) {
            // A stored code missing from the loaded rates leaves mCurrentKawase null, and exchange
            // then throws.
            mCurrentKawase = Kawase.fromCurrencyCode(selectedCode);
        } else {
            if (App.Locale().getCurrencyCode() != null) {
                mCurrentKawase = Kawase.fromCurrencyCode(App.Locale().getCurrencyCode());
            }
            // The device's currency may be missing from the rates too.
            if (App.Locale().getCurrencyCode() == null || mCurrentKawase == null) {
                // Key 1 is the second entry of the loaded JSON array; the result is null when that
                // entry is absent.
                mCurrentKawase = kawases.get(1);
            }
        }


        try {
            // The tax operators treat this as a fraction; a missing key gives 0.0, a non-numeric
            // value throws NumberFormatException.
            tax = Double.parseDouble(metadata.getString("tax"));
        } catch (JSONException e) {
            tax = 0.0;
            //todo: エラー処理は必要？
            e.printStackTrace();
        }

        if (mEventListener != null) mEventListener.updateState();
    }

}
