/*
 * Removes tax from the left operand as value1 / (1 + tax): tax 0.25 turns 125 into 100.0. A null
 * tax becomes zero, a null left throws, and the right operand is ignored.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

class OffTaxOperator extends Operator {
    Double tax;

    public OffTaxOperator(Double tax) {
        if (tax != null) {
            this.tax = tax;
        } else {
            this.tax = 0.0;
        }
    }

    @Override
    public Double execute(Double value1, Double value2) throws CalcErrorExceptions {
        Double result;
        if (value1 == null) throw new NullValueOperatorException("null value.");
        result = value1 / (1.0 + tax);

        result = checkDigits(result);
        return result;
    }
}
