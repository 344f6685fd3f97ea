package br.com.obnelia.email.presentation.settings;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.application.EmailApplication;

/**
 * Defines the sync frequencies offered in settings, each with its interval in minutes, and
 * converts between a list row, a minute count and the label arrays. Declaration order is the
 * shared index: the ordinal, the dialog row and the position in both string arrays must line up
 * for labels and stored values to agree.
 */
public final class SyncFrequencyOptions {

    // Enum
    // ---------------------------------------------------------------------------------------------

    public static enum SyncFrequency {
        /**
         * -1 is NEVER's minutes value and the only non-positive one; the other constants carry
         * their interval in minutes.
         */
        NEVER(-1),
        FIVE_MINUTES(5),
        FIFTEEN_MINUTES(15),
        THIRTY_MINUTES(30),
        ONE_HOUR(60),
        TWO_HOURS(120),
        FOUR_HOURS(240);

        /**
         * SettingsActivity stores this value in preferences, and fromMinutes matches it back to a
         * constant.
         */
        public final int minutes;

        SyncFrequency(int minutes) {
            this.minutes = minutes;
        }

        private int getMinutes() {
            return minutes;
        }

        /**
         * The label comes from the resource array at the constant's ordinal; for example,
         * TWO_HOURS reads index 5.
         */
        private String getShortLabel() {
            return EmailApplication.getInstance().getResources().getStringArray(R.array
                    .settings_sync_frequency_types_short)[ordinal()];
        }

        private String getLongLabel() {
            return EmailApplication.getInstance().getResources().getStringArray(R.array
                    .settings_sync_frequency_types_long)[ordinal()];
        }

        /**
         * Returned whole and in resource order, so the dialog rows line up with the ordinals.
         */
        public static String[] getLongLabels() {
            return EmailApplication.getInstance().getResources().getStringArray(R.array
                    .settings_sync_frequency_types_long);
        }

        /**
         * Maps a row index to a constant in declaration order, so fromPosition(k) equals
         * values()[k] for k from 0 to 6; any other index returns null.
         */
        public static SyncFrequency fromPosition(int position) {
            SyncFrequency frequency = null;
            switch (position) {
                case 0:
                    frequency = NEVER;
                    break;
                case 1:
                    frequency = FIVE_MINUTES;
                    break;
                case 2:
                    frequency = FIFTEEN_MINUTES;
                    break;
                case 3:
                    frequency = THIRTY_MINUTES;
                    break;
                case 4:
                    frequency = ONE_HOUR;
                    break;
                case 5:
                    frequency = TWO_HOURS;
                    break;
                case 6:
                    frequency = FOUR_HOURS;
                    break;
                default:
                    break;
            }

            return frequency;
        }

        /**
         * Only exact matches count: 45 or 0 returns null, as does any value outside the seven
         * intervals.
         */
        public static SyncFrequency fromMinutes(int minutes) {
            SyncFrequency frequency = null;
            switch (minutes) {
                case -1:
                    frequency = NEVER;
                    break;
                case 5:
                    frequency = FIVE_MINUTES;
                    break;
                case 15:
                    frequency = FIFTEEN_MINUTES;
                    break;
                case 30:
                    frequency = THIRTY_MINUTES;
                    break;
                case 60:
                    frequency = ONE_HOUR;
                    break;
                case 120:
                    frequency = TWO_HOURS;
                    break;
                case 240:
                    frequency = FOUR_HOURS;
                    break;
                default:
                    break;
            }

            return frequency;
        }

    }

}
