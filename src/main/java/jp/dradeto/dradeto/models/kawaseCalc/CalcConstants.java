/*
 * Shared limits and keys for the exchange calculator, plus enums for its tax operations, its
 * two-operand operations and which operand typed digits go to.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

import jp.dradeto.dradeto.R;

public class CalcConstants {

    //電卓実装モデル
    public static final int OverFlowLimitDigits = 150;
    public static final int MaxDisplayLength = 11;

    public static final String KeyCurrencyCode = "JPY";
    public static final int KeyCurrencyFlagName = R.drawable.ic_flag_japan;

    private CalcConstants() {}

    public enum OP1 {
        OnTax,
        OffTax;

        private OP1(){}
    }
    public enum OP2 {
        Plus,
        Minus,
        Multiple,
        Division,
        Discount;

        private OP2(){}
    }
    public enum InputTarget {
        Value,
        Affect;

        private InputTarget(){}
    }

}
