/*
 * Converts between the calculator's number strings and doubles, and formats numbers for the
 * display. KawaseCalc.input uses countShowDigits and the normalize methods to limit and clean
 * typed text. numStringFormatter shortens a finished result to MaxDisplayLength digits in plain or
 * scientific form, then groups its integer part by locale. Exponents are split off at 'E' so only
 * the mantissa is counted or trimmed.
 */
package jp.dradeto.dradeto.models.kawaseCalc;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalcHelper {

    //数値変換関係
    public static Long countShowDigits(String number) {
        //表示の桁数目を計算する。
        String[] sepStr = splitNumberAndIndex(number); //数値と指数に分ける
        // Only digits and minus signs in the mantissa are counted, so '-12.5E3' counts 4; the
        // point and the exponent take no slot.
        String inputValue = sepStr[0]; //数値部分
        Long count = 0L;

        Pattern pat = Pattern.compile("[-0-9]");
        Matcher mat = pat.matcher(inputValue);

        while (mat.find()) {
            count ++;
        }

        return count.longValue();
    }
    /**
     * Returns the absolute value of the truncated base-10 logarithm: 12345.0 gives 4, 0.005 gives
     * 2, and zero gives 1. Infinity gives Integer.MAX_VALUE, since the cast saturates.
     */
    public static int countIntegerDigits(Double number) {
        //整数の桁数を計算する。
        int result = 0;
        Double num = Math.abs(number);

        if (0 == num) {
            result = 1;
        } else {
            result = (int)Math.log10(num);
            if (result < 0) result = -result;
        }
        return result;
    }
    public static Double normalizeStringToDouble(String displayValue) throws NumberFormatException {
        return Double.parseDouble(normalizeStringToString(displayValue));
    }
    /**
     * Drops leading zeros by parsing the integer part as a Long and deletes any second point:
     * '007.5' becomes '7.5', '1.2.3' becomes '1.23'. Text without a point is returned unchanged.
     */
    public static String normalizeStringToString(String displayValue) throws NumberFormatException {
        //表示用文字列を実際に計算に使用する形式に変換する。
        StringBuilder string = new StringBuilder();
        String[] nums = displayValue.split("\\.", 2);
        if (2 == nums.length) {
            Long integerPart = Long.parseLong(nums[0]);
            String fractionPart = (nums[1]).replace(".", "");
            // A Long has no minus zero, so "-0.5" keeps its sign here.
            if (0 == integerPart && nums[0].startsWith("-")) string.append("-");
            string.append(integerPart.toString());
            string.append(".");
            string.append(fractionPart);
        } else {
            string.append(displayValue);
        }
        return string.toString();
    }
    /**
     * While typing, every digit is kept and only grouping is added; otherwise the value is first
     * cut to MaxDisplayLength digits.
     */
    public static String numStringFormatter(String numString, Boolean inputMode, Locale locale) {
        //数値文字列の表記の更新

        String displayString = numString;

        if (!inputMode) {
            displayString = trimDigitsForDisplay(displayString, CalcConstants.MaxDisplayLength);
        }

        displayString = integerPartFormatter(displayString, locale);

        return displayString;
    }

    //数値文字列のformat
    private static String trimDigitsForDisplay(String inputValue, int firstSpecified) {
        //表示用に桁数を調節する。

        //次よりは、inputValueの桁数はまだ処理してない。
        String outputValue =inputValue;
        String tempString;
        Double tempDouble;
        // Double.toString switches to exponent form for magnitudes of 10^7 and above or below
        // 10^-3, and such values take the scientific branch below.
        tempDouble = Double.parseDouble(inputValue);
        tempString = tempDouble.toString();

        int eIndex = countIntegerDigits(tempDouble);
        Boolean existFracPart = existFractionPart(tempDouble);
        int maxIndex = 0;

        //小数点ぶんを考慮
        if (existFracPart) {
            // The point takes one display slot, so a fraction leaves one fewer for digits.
            maxIndex = firstSpecified -1;
        } else {
            maxIndex = firstSpecified;
        }

        // The plain branch needs room beyond the integer part and no exponent; 1/3 passes, formats
        // as '0.333333333333' and numberTrim cuts it to '0.3333333333'.
        String numberIndex = splitNumberAndIndex(tempDouble.toString())[1];

        //まるめ
        if (maxIndex > eIndex && numberIndex.isEmpty()) {
            //指数なしで表記可

            StringBuilder fractionDigits = new StringBuilder();
            for (int i = 0; i < firstSpecified; i++) {
                fractionDigits.append("#");
            }

            // Allows up to 1 + firstSpecified fraction digits, rounded half-even, with no
            // grouping; US symbols keep the point as '.' for numberTrim.
            String formatPattern = "##0.#" + fractionDigits.toString() + ";-##0.#" + fractionDigits.toString();
            DecimalFormat digitsFormat = new DecimalFormat(formatPattern, DecimalFormatSymbols.getInstance(Locale.US));

            tempString = digitsFormat.format(tempDouble);

        } else {
            //指数なしで表記不可、指数表記

            StringBuilder fractionDigits = new StringBuilder();
            for (int i = 0; i < firstSpecified; i++) {
                fractionDigits.append("#");
            }

            // One integer digit before the point; 12345678.0 gives '1.2345678E7'.
            String formatPattern = "0.0" + fractionDigits.toString() + "E0;-0.0" + fractionDigits.toString() + "E0";
            DecimalFormat digitsFormat = new DecimalFormat(formatPattern, DecimalFormatSymbols.getInstance(Locale.US));

            tempString = digitsFormat.format(tempDouble);
        }

        outputValue = numberTrim(tempString, firstSpecified);

        return outputValue;
    }
    /**
     * Truncates the mantissa, without rounding, to a budget of firstSpecified characters plus one
     * for a point minus the exponent's length, then re-attaches the exponent. For '1.2345678E7'
     * with 11, the budget is 11 + 1 - 2 = 10, above its 8 digits, so nothing changes.
     */
    private static String numberTrim(String numString, int firstSpecified) {
        //指定桁数に切り詰める。

        String outputString = numString;
        String[] sepStr = splitNumberAndIndex(numString); //数値と指数に分ける
        String numberPart = sepStr[0]; //数値部分
        String indexPart = sepStr[1]; //指数部分
        int lengthIndex = 0;  //数値部分の桁数（小数点を除く）
        Boolean existFracPart = existFractionPart(Double.parseDouble(numberPart));

        if (existFracPart) {
            lengthIndex = numberPart.length()-1;
            firstSpecified  = firstSpecified + 1; // 小数点ぶんの文字数
        } else {
            lengthIndex = numberPart.length();
        }
        firstSpecified = firstSpecified - indexPart.length();
        if (firstSpecified < lengthIndex) {
            outputString = numberPart.substring(0, firstSpecified) + indexPart;
        }

        return outputString;
    }

    //小数の存在判定
    private static Boolean existFractionPart(Double number) {
        //引数が小数を含むか、判定する。
        Boolean result = true;

        // A zero remainder means a whole number; -2.5 % 1 is -0.5, so negatives still count as
        // fractions.
        if (0 == (number % 1)) {
            result = false;
        }

        return  result;
    }

    //指数の考慮
    private static String[] splitNumberAndIndex(String number) {
        //本体と指数に分ける
        String[] sepStr = number.split("E", 2);
        // Splits at the first 'E' and keeps it on the exponent, so '1.5E-7' gives '1.5' and 'E-7';
        // without one the exponent is empty.
        if (2 == sepStr.length) {
            sepStr[1] = "E" + sepStr[1];
        } else {
            sepStr = new String[]{sepStr[0], ""}; //指数が含まないの場合では
        }
        return sepStr;
    }

    //桁数ごとのカンマ処理
    private static String integerPartFormatter(String numStr, Locale locale) {
        // Swaps the point for the locale's separator, groups only the integer part through
        // BigDecimal so long integers keep every digit, and appends the fraction text as is:
        // German turns '1234.5' into '1.234,5'.
        String decimalSeparator;
        DecimalFormat df2 = (DecimalFormat)DecimalFormat.getInstance(locale);
        DecimalFormatSymbols dfs = df2.getDecimalFormatSymbols();

        decimalSeparator = String.valueOf(dfs.getDecimalSeparator());

        String string = numStr.replace(".", decimalSeparator);
        Boolean containDecString = string.contains(decimalSeparator); // 小数点の存在確認。

        String[] arrayNum;
        // A '.' must be escaped because split takes a regular expression.
        if (decimalSeparator.contains(".")) {
            arrayNum = string.split("\\.", 2);
        } else {
            arrayNum = string.split(decimalSeparator, 2);
        }

        NumberFormat df = NumberFormat.getNumberInstance(locale);
        String result = df.format(new BigDecimal(arrayNum[0]));
        // BigDecimal has no minus zero, so "-0.5" gets its sign back by hand.
        if (containDecString && "-0".equals(arrayNum[0])) result = "-" + result;

        if (containDecString) result = result + decimalSeparator + arrayNum[1];

        return result;
    }

    /**
     * Always formats to two decimals, with a point whatever the default locale.
     */
    public static String roundDecimal(String decimalString, int pointIndex) {
        double d = Double.parseDouble(decimalString);
        return String.format(Locale.US, "%.2f", d);
    }
    public static String roundDecimal(String decimalString) {
        return roundDecimal(decimalString, 2);
    }
}
