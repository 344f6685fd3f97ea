/*
 * Turns message dates into short display strings. A date from today shows the time, with the colon
 * replaced by "h". A date from another day this year shows day and month, and an older date shows
 * the full date. A second helper formats a date with a pattern read from string resources, in the
 * pt-BR locale.
 */
package br.com.obnelia.email.mechanism.date;

import android.content.Context;

import br.com.obnelia.bolmail.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Classe de formatação de data
 */

public final class DateFormatter {

    private static final String TAG = DateFormatter.class.getSimpleName();
    private static final Locale LOCALE_PT_BR = new Locale("pt", "BR");

    public static String formatMessageDate(Date date) {
        String formattedString = "";

        // A null date gives an empty string rather than an exception.
        if (date == null) {
            return formattedString;
        }

        // One Calendar is reused: today's fields are read first, and then it is set to the message
        // date.
        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayDay = today.get(Calendar.DAY_OF_MONTH);
        int todayMonth = today.get(Calendar.MONTH);

        today.setTime(date);
        int yearReceived = today.get(Calendar.YEAR);
        int dayReceived = today.get(Calendar.DAY_OF_MONTH);
        int monthReceived = today.get(Calendar.MONTH);

        SimpleDateFormat formatter;
        if (todayYear == yearReceived) {
            // Day and month are both compared within the same year. A message at 09:30 today gives
            // "09h30", one from another day this year gives a form like "04/03", and one from an
            // earlier year gives "04/03/2021"-style output.
            if (todayDay == dayReceived && todayMonth == monthReceived) {
                formatter = new SimpleDateFormat("HH:mm");
            } else {
                formatter = new SimpleDateFormat("dd/MM");
            }
        } else {
            formatter = new SimpleDateFormat("dd/MM/yyyy");
        }

        // Only the HH:mm pattern contains a colon, so the replace changes nothing in the two
        // date-only forms.
        formattedString = formatter.format(date).replace(":", "h");

        return formattedString;
    }

    public static String formatDateWithPattern(Context context, Date date) {
        String dateWithPattern = "";

        // An empty string is returned when either the context or the date is null.
        if (context != null && date != null) {
            String mask = context.getResources().getString(R.string.email_date_formatter);
            SimpleDateFormat sdf = new SimpleDateFormat(mask, LOCALE_PT_BR);
            dateWithPattern = sdf.format(date);
        }

        return dateWithPattern;
    }
}
