/*
 * Groups fixed integer identifiers into nested holder classes by kind: strings, an integer, views,
 * a drawable, a layout and attributes. Styleable has one array of attribute ids for each of three
 * image views. Each array comes with index constants that give the position of each attribute in
 * that array, and the array entries are the same numbers as the matching AttrIds constants.
 */
package br.com.obnelia.tools.config;

public final class AppResources {
    /**
     * Each index constant is a position in the array named by its prefix. For example,
     * LoadingImageView_circleCrop = 2 selects LoadingImageView[2], which is 2130772175 and equals
     * AttrIds.circleCrop.
     */
    public static final class Styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int NetworkCircleImageView_circleBorder = 0;
        public static final int ParallelogramImageView_parallelogram_inclinationOffset = 0;
        public static final int ParallelogramImageView_parallelogram_inclinationSide = 1;
        /**
         * Entries are ordered so that the index constants above line up: imageAspectRatioAdjust at
         * 0, imageAspectRatio at 1 and circleCrop at 2. Reordering this array requires changing
         * those constants too.
         */
        public static final int[] LoadingImageView = {2130772173, 2130772174, 2130772175};
        public static final int[] NetworkCircleImageView = {2130772187};
        /**
         * Index 0 holds the inclination offset and index 1 the inclination side, matching the two
         * ParallelogramImageView_ constants and the values in AttrIds.
         */
        public static final int[] ParallelogramImageView = {2130772188, 2130772189};
    }

    public static final class StringIds {
        public static final int app_name = 2131099743;
        public static final int common_google_play_services_enable_button = 2131099668;
        public static final int common_google_play_services_enable_text = 2131099669;
        public static final int common_google_play_services_enable_title = 2131099670;
        public static final int common_google_play_services_install_button = 2131099671;
        public static final int common_google_play_services_install_title = 2131099673;
        public static final int common_google_play_services_notification_ticker = 2131099674;
        public static final int common_google_play_services_unknown_issue = 2131099675;
        public static final int common_google_play_services_unsupported_text = 2131099676;
        public static final int common_google_play_services_update_button = 2131099677;
        public static final int common_google_play_services_update_text = 2131099678;
        public static final int common_google_play_services_update_title = 2131099679;
        public static final int common_google_play_services_updating_text = 2131099680;
        public static final int common_open_on_phone = 2131099682;
        public static final int common_signin_button_text = 2131099683;
        public static final int common_signin_button_text_long = 2131099684;
    }

    public static final class IntegerIds {
        public static final int google_play_services_version = 2131361804;
    }

    public static final class ViewIds {
        public static final int adjust_height = 2131558453;
        public static final int adjust_width = 2131558454;
        public static final int left = 2131558437;
        public static final int none = 2131558418;
        public static final int right = 2131558438;
    }

    public static final class DrawableIds {
        public static final int common_full_open_on_phone = 2130837589;
    }

    public static final class LayoutIds {
        public static final int circle_image_background = 2131492892;
    }

    /**
     * These values duplicate the entries of the Styleable arrays. A change to one of them must be
     * mirrored there, or the index lookup points at a different attribute.
     */
    public static final class AttrIds {
        public static final int circleBorder = 2130772187;
        public static final int circleCrop = 2130772175;
        public static final int imageAspectRatio = 2130772174;
        public static final int imageAspectRatioAdjust = 2130772173;
        public static final int parallelogram_inclinationOffset = 2130772188;
        public static final int parallelogram_inclinationSide = 2130772189;
    }
}
