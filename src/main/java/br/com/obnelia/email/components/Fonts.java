package br.com.obnelia.email.components;

/**
 * Fonts of the app that is better to define all of them in one place 
 */
public final class Fonts {
	/*
	 * Font paths
	 */
	public static final String REGULAR_FONT_PATH = "fonts/UOLtext_regular.ttf";
	/**
	 * These paths are relative to the app's assets directory.
	 */
	public static final String BOLD_FONT_PATH = "fonts/UOLtext_bold.ttf";

	private Fonts() {
	}
}
