/*
 * Base of the calculator operations; subclasses compute in execute and pass the result through
 * checkDigits.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

abstract class Operator {
    Double checkDigits(Double value) throws CalcErrorExceptions {
        // Infinity maps to Integer.MAX_VALUE in countIntegerDigits, so it always trips this check.
        if (CalcHelper.countIntegerDigits(value) > CalcConstants.OverFlowLimitDigits) {
            throw new OverFlowErrorException("計算結果が既定桁数を超えています。");
        }
        return value;
    }

    abstract Double execute(Double value1, Double value2) throws CalcErrorExceptions;
}
