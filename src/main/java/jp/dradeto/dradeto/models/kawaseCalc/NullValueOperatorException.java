/*
 * Thrown when an operator gets a null operand it cannot treat as zero.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

class NullValueOperatorException extends CalcErrorExceptions {
    public NullValueOperatorException(String message) {
        super (message);
    }
}
