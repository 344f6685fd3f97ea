/*
 * Integer resource identifiers grouped into nested classes by kind, so other code can name them as
 * compile-time constants. The Styleable arrays and the Attr constants carry the same values and
 * must agree.
 */
package br.com.obnelia.tools.communication;

public final class ResourceIds {

	/**
	 * Each array lists the attribute identifiers of one styleable, and each constant named after
	 * it is a zero-based position in that array.
	 */
	public static final class Styleable {
		public static final int[] LoadingImageView = { 0x7f0100cd, 0x7f0100ce,
				0x7f0100cf };
		/**
		 * Indices follow array order: LoadingImageView_imageAspectRatio = 1 selects the second
		 * entry, which equals Attr.imageAspectRatio. Reordering the array without renumbering
		 * these constants breaks the pairing.
		 */
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_circleCrop = 2;
		public static final int[] NetworkCircleImageView = { 0x7f0100db };
		public static final int NetworkCircleImageView_circleBorder = 0;
		public static final int[] ParallelogramImageView = { 0x7f0100dc,
				0x7f0100dd };
		
		/**
		 * Value 0 selects the first entry of ParallelogramImageView, the same value as
		 * Attr.parallelogram_inclinationOffset.
		 */
		public static final int ParallelogramImageView_parallelogram_inclinationOffset = 0;
		
		public static final int ParallelogramImageView_parallelogram_inclinationSide = 1;
	}

	/**
	 * Inside ResourceIds this nested class hides java.lang.String, so code here must write
	 * java.lang.String to use the library type. The nested Integer class hides java.lang.Integer
	 * the same way.
	 */
	public static final class String {
		
		public static final int common_google_play_services_enable_button = 0x7f060014;
		
		public static final int common_google_play_services_enable_text = 0x7f060015;
		
		public static final int common_google_play_services_enable_title = 0x7f060016;
		
		public static final int common_google_play_services_install_button = 0x7f060017;
		
		public static final int common_google_play_services_install_title = 0x7f060019;
		
		public static final int common_google_play_services_notification_ticker = 0x7f06001a;
		
		public static final int common_google_play_services_unknown_issue = 0x7f06001b;
		
		public static final int common_google_play_services_unsupported_text = 0x7f06001c;
		
		public static final int common_google_play_services_update_button = 0x7f06001d;
		
		public static final int common_google_play_services_update_text = 0x7f06001e;
		
		public static final int common_google_play_services_update_title = 0x7f06001f;
		
		public static final int common_google_play_services_updating_text = 0x7f060020;
		
		public static final int common_open_on_phone = 0x7f060022;
		
		public static final int common_signin_button_text = 0x7f060023;
		
		public static final int common_signin_button_text_long = 0x7f060024;
	}

	public static final class Drawable2 {
		public static final int common_full_open_on_phone = 0x7f020055;
	}

	public static final class Integer {
		public static final int google_play_services_version = 0x7f0a000c;
	}

	public static final class Id {
		public static final int none = 0x7f0d0012;
		public static final int left = 0x7f0d0025;
		public static final int right = 0x7f0d0026;
		public static final int adjust_width = 0x7f0d0036;
		public static final int adjust_height = 0x7f0d0035;
	}

	public static final class Layout2 {
		public static final int circle_image_background = 0x7f0c001c;
	}

	/**
	 * Each value here also appears in one of the Styleable arrays, so a change must be made in
	 * both places.
	 */
	public static final class Attr {
		public static final int imageAspectRatioAdjust = 0x7f0100cd;
		public static final int imageAspectRatio = 0x7f0100ce;
		public static final int circleCrop = 0x7f0100cf;
		public static final int circleBorder = 0x7f0100db;
		public static final int parallelogram_inclinationOffset = 0x7f0100dc;
		public static final int parallelogram_inclinationSide = 0x7f0100dd;
	}
}
