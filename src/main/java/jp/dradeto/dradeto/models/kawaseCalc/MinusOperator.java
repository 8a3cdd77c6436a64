/*
 * Subtracts the right operand from the left; a null left counts as zero, so null - 3 gives -3.0,
 * and a null right throws.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

class MinusOperator extends Operator {
    @Override
    public Double execute(Double value1, Double value2) throws CalcErrorExceptions {
        Double result;
        if (value2 == null) throw new NullValueOperatorException("null value.");
        if (value1 == null) value1 = 0.0;

        result = value1 - value2;
        result = checkDigits(result);
        return result;
    }
}
