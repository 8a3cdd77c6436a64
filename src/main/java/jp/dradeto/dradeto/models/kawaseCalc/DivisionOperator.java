/*
 * Divides the left operand by the right; a null or zero right throws before dividing, and a null
 * left counts as zero.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

class DivisionOperator extends Operator {
    @Override
    public Double execute(Double value1, Double value2) throws CalcErrorExceptions {
        Double result;
        if (value2 == null) throw new NullValueOperatorException("null value.");
        if (0 == value2) throw new ZeroValueOperatorException("can't division execute with zero value.");
        if (value1 == null) value1 = 0.0;

        result = value1 / value2;

        result = checkDigits(result);
        return result;
    }
}
