/*
 * Holds integer resource identifiers as static constants, grouped by resource kind into nested
 * holder classes for attributes, drawables, ids, integers and strings. The Styleable array and its
 * index constants go together: each index constant gives the position of one attribute id inside
 * LoadingImageView. Nothing here is computed at run time.
 */
package br.com.obnelia.tools.commons;

/**
  * Class that wraps access to the resources packaged with the library.
  */
public final class Resources {

  /**
   * Attribute ids; the same three values, in a different order, make up
   * Styleable.LoadingImageView.
   */
  public static final class Attr {
    public static final int circleCrop = 0x7f0100cf;
    public static final int imageAspectRatio = 0x7f0100ce;
    public static final int imageAspectRatioAdjust = 0x7f0100cd;
  }

  public static final class Styleable {
    /**
     * Attribute ids in ascending order: position 0 holds the imageAspectRatioAdjust id, 1
     * imageAspectRatio and 2 circleCrop, matching the index constants below, so reordering the
     * array means changing those indexes too.
     */
    public static final int[] LoadingImageView = {
      0x7f0100cd, 0x7f0100ce, 0x7f0100cf
    };
    /**
     * These are indexes into LoadingImageView, not resource ids: for example, element 2 is the
     * circleCrop attribute id.
     */
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
  }

  /**
   * Declares no identifiers.
   */
  public static final class PlaceholderRes {
  }

  public static final class DrawableRes {
    public static final int common_full_open_on_phone = 0x7f020055;
  }

  public static final class IdRes {
    public static final int adjust_height = 0x7f0d0035;
    public static final int adjust_width = 0x7f0d0036;
    public static final int none = 0x7f0d0012;
  }

  public static final class IntegerRes {
    public static final int google_play_services_version = 0x7f0a000c;
  }

  public static final class StringRes {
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
}
