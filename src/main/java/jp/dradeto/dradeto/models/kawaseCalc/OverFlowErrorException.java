/*
 * Thrown by Operator.checkDigits when a result exceeds the integer-digit limit.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

class OverFlowErrorException extends CalcErrorExceptions {
    public OverFlowErrorException(String message) {
        super (message);
    }
}
