/*
 * Android resource ids kept as literal int constants, grouped in nested classes by resource kind
 * the way R is. The literals must equal the ids the build assigns to the packaged resources;
 * nothing here updates them when resources change.
 */
package br.com.obnelia.tools.log;

/**
 * Resource ids used by this module
 *
 */
public final class ResourceIds {

    /**
     * Attribute ids; the Styleable arrays below repeat these values, so a change here must be made
     * there too.
     */
    public static final class AttrRes {

        public static final int circleBorder = 2130772187;
        public static final int circleCrop = 2130772175;
        public static final int imageAspectRatio = 2130772174;
        public static final int imageAspectRatioAdjust = 2130772173;
        // Parallelogram Image
        public static final int parallelogram_inclinationOffset = 2130772188;
        public static final int parallelogram_inclinationSide = 2130772189;
    }

    public static final class DrawableRes {

        public static final int common_full_open_on_phone = 2130837589;
    }

    public static final class IdRes {

        public static final int adjust_height = 2131558453;
        public static final int adjust_width = 2131558454;
        public static final int left = 2131558437;
        public static final int none = 2131558418;
        public static final int right = 2131558438;
    }

    public static final class IntegerRes {

        public static final int google_play_services_version = 2131361804;
    }

    public static final class LayoutRes {

        public static final int circle_image_background = 2131492892;
    }

    public static final class StringRes {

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
        public static final int app_name = 2131099743;
    }

    /**
     * Each int[] lists attribute ids in ascending order, as obtainStyledAttributes expects, and
     * each companion int is a position in that array for reading the returned TypedArray.
     */
    public static final class Styleable {

        /**
         * Holds imageAspectRatioAdjust, imageAspectRatio and circleCrop in that order, so
         * LoadingImageView_imageAspectRatio is 1 because LoadingImageView[1] equals
         * AttrRes.imageAspectRatio.
         */
        public static final int[] LoadingImageView = { 2130772173, 2130772174, 2130772175 };

        /**
         * Positions must track the array order above; reordering the array without these would
         * read the wrong attribute.
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;

        /**
         * Single entry equal to AttrRes.circleBorder, read at index 0.
         */
        public static final int[] NetworkCircleImageView = { 2130772187 };
        public static final int NetworkCircleImageView_circleBorder = 0;

        /**
         * Holds the inclination offset attribute then the side attribute, giving indexes 0 and 1.
         */
        public static final int[] ParallelogramImageView = { 2130772188, 2130772189 };
        public static final int ParallelogramImageView_parallelogram_inclinationOffset = 0;
        public static final int ParallelogramImageView_parallelogram_inclinationSide = 1;
    }

}
