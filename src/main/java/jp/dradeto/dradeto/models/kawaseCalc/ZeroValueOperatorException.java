/*
 * Thrown by division and inverse exchange when the divisor or rate is zero.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

class ZeroValueOperatorException extends CalcErrorExceptions {
    public ZeroValueOperatorException(String message) {
        super (message);
    }
}
