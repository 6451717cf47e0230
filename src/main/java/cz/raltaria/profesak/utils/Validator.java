package cz.raltaria.profesak.utils;

import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

// validace uživatelského vstupu z EditTextů
public class Validator {

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+" +
            "(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\" +
            ".[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    // ověří, jestli text v zadaném EditTextu je platné rodné číslo
    public static Date personalId(EditText edittext) {
        Date result = null;
        if (edittext != null
                && !edittext.getText().toString().isEmpty()) {
            int days, month, year;
            String personalId = edittext.getText().toString();
            personalId = personalId.replaceAll("/", ""); // vyrovnání formátu
            if (!personalId.matches("\\d+")) // není číslo
                return null;
            int personal = 0;
            // první dvě cifry = rok:
            if (personalId.length() > 1)
                personal = Integer.parseInt(personalId.substring(0, 2));
            // devítimístné číslo je přípustné jen pro roky 21 až 52, jinak musí být desetimístné
            int expectedLength = ((personal < 53) && (personal > 20)) ? 9 : 10;
            // Ten digits are always accepted. Inputs shorter than two digits keep personal at 0
            // and are rejected here, before any substring of the month.
            if ((personalId.length() != expectedLength) && (personalId.length() != 10))
                return null;
            if ((personalId.length() == 9) && personalId.endsWith("000"))
                return null;

            // Example: "85" becomes 1985 and "05" becomes 2005; 20 maps to 1920.
            if (personal < 20)
                year = personal + 2000;
            else year = personal + 1900;
            // měsíc (u žen zvýšený o 50):
            month = Integer.parseInt(personalId.substring(2, 4));
            // Example: 62 becomes 12. Values 13 to 50 drop to zero or below and are then rejected.
            if (month > 12)
                month -= 50;
            if ((month <= 0) || (month > 12))
                return null;
            // den:
            days = Integer.parseInt(personalId.substring(4, 6));
            // Day 00 and days past the month's length (checked once the calendar is set) are
            // rejected.
            if ((days <= 0) || (days > 31))
                return null;
            if (personalId.length() == 10) // desetimístné rodné číslo
                if (Long.parseLong(personalId) % 11 > 0) // není dělitelné 11-ti
                    return null;
            Calendar cal = Calendar.getInstance();
            // Zeroes the time fields, so the date is local midnight rather than the current time.
            cal.clear(); // vynulovat ostatní atributy
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, days);
            if (cal.get(Calendar.MONTH) != month - 1) // den za koncem měsíce
                return null;
            result = new Date(cal.getTimeInMillis());
        }
        return result;
    } // personalId

    // zda existuje alespoň jeden znak v daném EditTextu
    public static boolean empty(EditText edittext) {
        // True only when there is at least one character.
        return !(edittext == null
                || edittext.getText().toString().isEmpty());
    }

    // zda je v daném EditTextu celé číslo
    public static boolean number(EditText edittext) {
        // Optional minus and digits only; "+5" fails, and there is no check that the value fits in
        // an int.
        return !(edittext == null
                || edittext.getText().toString().isEmpty()
                || !edittext.getText().toString().matches("-?\\d+"));
    }

    // zda je daný EditText double nebo cele číslo
    public static boolean decimalNumber(EditText edittext) {
        if (edittext == null || edittext.getText().toString().isEmpty())
            return false;
        String toValidate = edittext.getText().toString();
        // Accepts an optional sign with a decimal point between digits, e.g. "-3.14". A lone "+5"
        // fails because a single digit passes only the second pattern, which has no plus sign;
        // "1." and ".5" fail.
        if (toValidate.matches("(\\+|-)?([0-9]+(\\.?[0-9]+))") ||
                toValidate.matches("-?\\d+"))
            return true;
        return false;
    }

    // ověří, jestli daný string je formálně správný e-mail
    public static boolean email(String email) {
        // The whole string must match, not just a part of it.
        if (email.matches(EMAIL_PATTERN))
            return true;
        else
            return false;
    }


}
