/*
 * Takes a percentage off the left operand: 200 and 25 give 200 - 200 × 0.25 = 150.0. A null left
 * counts as zero; a null right throws.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

class DiscountOperator extends Operator {
    @Override
    public Double execute(Double value1, Double value2) throws CalcErrorExceptions {
        Double result;
        if (value2 == null) throw new NullValueOperatorException("null value.");
        if (value1 == null) value1 = 0.0;

        result = value1 - (value1 * (value2/100));

        result = checkDigits(result);
        return result;
    }
}
