/*
 * Divides an amount by a rate as value1 × (1/value2): 100 at rate 0.5 gives 200.0. Both operands
 * must be non-null and the rate non-zero.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

class InverseExchangeOperator extends Operator {
    @Override
    public Double execute(Double value1, Double value2) throws CalcErrorExceptions {
        Double result;
        if (value1 == null || value2 == null) throw new NullValueOperatorException("null value.");
        if (0 == value2) throw new ZeroValueOperatorException("can't execute. 'rate' is zero.");

        result = value1 * (1.0/value2);

        result = checkDigits(result);
        return result;
    }
}
