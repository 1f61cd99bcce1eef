/*
 * Provides number checks and rounding, row range validation for history requests, and
 * GlucoseReading, which scales a value by unit and formats it as a number, or as Lo! or Hi!
 * outside fixed limits. format relies on roundToTenth and roundToInt, which build a Locale.US
 * DecimalFormat with HALF_UP rounding on every call.
 */
package app.util;

import android.content.Context;

import com.zalrivex.blesdklibrary.models.callRequestModel.HistoryDataRequestParamModel;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class GlucoseUtils {
    public static boolean isNumeric(String text) {
        // The whole string must match: an optional minus sign, at least one digit, then an
        // optional dot and digits. So 12, -3. and 4.5 pass, while .5, +1 and 1e3 fail.
        Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
        return pattern.matcher(text).matches();
    }

    public static boolean isValidNumber(String text) {
        if (text.isEmpty()) {
            return false;
        }

        if (!isNumeric(text)) {
            return false;
        }

        return true;
    }

    public static double roundToTenth(double value) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("#.1");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        // Locale.US keeps the dot as the decimal separator, so parseDouble can read the formatted
        // text back.
        return Double.parseDouble(decimalFormat.format(value));
    }

    public static int roundToInt(double value) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("#");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        // Example: 39.6 formats as 40. A value beyond int range makes valueOf throw
        // NumberFormatException.
        return Integer.valueOf(decimalFormat.format(value));
    }

    /**
     * Returns 1 for a null list, 2 for a reversed or negative row range, 3 for a row above 6719,
     * and 0 otherwise. The first failing model decides, and an empty list gives 0. Example: start
     * 10 and end 5 give 2.
     */
    public static int validateRows(List<HistoryDataRequestParamModel> paramModels) {
        if (paramModels != null) {
            for (HistoryDataRequestParamModel paramModel : paramModels) {
                if (paramModel.getEndRow() < paramModel.getStartRow() || paramModel.getStartRow() < 0 || paramModel.getEndRow() < 0) {
                    return 2;
                }

                if ((paramModel.getEndRow() > 6719) || (paramModel.getStartRow() > 6719)){
                    return 3;
                }
            }
        } else {
            return 1;
        }

        return 0;
    }

    public static class GlucoseReading {
        public final int unit;
        public double value;

        public GlucoseReading(Context context, double value, int unit) {
            this.unit = unit;

            // Unit 0 keeps the value, and any other unit multiplies it by 18, so 5.5 becomes 99.0.
            if (unit == 0) {
                this.value = value;
            } else {
                this.value = value * 18;
            }
        }

        public String format(boolean showUnit) {
            boolean valid = false;
            String status = String.valueOf(this.value);

            if (this.unit == 0) {
                // Values at or below 0 are not flagged Lo! and are printed as numbers.
                if (roundToTenth(this.value) < 2.2 && 0.0 < roundToTenth(this.value)) {
                    status = "Lo!";
                    valid = false;
                } else if (roundToTenth(this.value) > 22.2) {
                    status = "Hi!";
                    valid = false;
                } else {
                    valid = true;
                }

                return valid ? String.format("%.1f %s", this.value, showUnit ? "mmo/L" : "")
                        : String.format("%s%s", status, showUnit ? "mmo/L" : "");

            } else {
                // The ceiling is compared with 40 and 400, which are 2.2 and 22.2 times 18,
                // rounded. So 399.6 has a ceiling of 400 and shows as 400, while 401.4 gives 402
                // and Hi!.
                if ((int) Math.ceil(this.value) < roundToInt(2.2 * 18) && 0.0 < roundToInt(this.value)) {
                    status = "Lo!";
                    valid = false;
                } else if ((int) Math.ceil(this.value) > roundToInt(22.2 * 18)) {
                    status = "Hi!";
                    valid = false;
                } else {
                    valid = true;
                }

                int glucoseValue = (int) Math.ceil(this.value);
                return valid ? String.format("%d %s", glucoseValue, showUnit ? "mg/dL" : "")
                        : String.format("%s%s", status, showUnit ? "mg/dL" : "");
            }
        }
    }
}
