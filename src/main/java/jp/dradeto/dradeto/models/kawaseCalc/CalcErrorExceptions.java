/*
 * Checked base error of the calculator; the operators and exchange throw it or its subclasses.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

class CalcErrorExceptions extends Exception {
    public CalcErrorExceptions(String message) {
        super (message);
    }
}
