/*
 * Reports user actions to GoogleAnalyticsTracker, tagged with a folder label and an email domain.
 * The login and folder live in a private SharedPreferences file. saveUserLogin and saveUserFolder
 * write that file, and getUserLogin, getUserFolder and getUserDomain read it back, so each track
 * call reports whatever was saved last, or null before anything was saved. Each track method first
 * calls isDisabled, which reads the remote configuration, and returns without reporting when
 * analytics is blocked there. init only hands the context to the tracker.
 */
package br.com.obnelia.email.account;

import android.content.Context;
import android.content.SharedPreferences;

import br.analytics.tracking.GoogleAnalyticsTracker;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.remote.RemoteConfigManager;

/**
 * The Class Analytics.
 */
public class Analytics {
	
	/** The TAG. */
	private static final String TAG = Analytics.class.getSimpleName();
	
	/** Name of the shared preferences file. */
	private static final String PREFERENCES_NAME = "analytics_preferences";
	
	/** Preferences key of the user login. */
	private static final String KEY_USER_LOGIN = "user_login";
	
	/** Preferences key of the user folder. */
	private static final String KEY_USER_FOLDER = "user_folder";
	
	/**
	 * Initializes the tracker.
	 *
	 * @param context the context
	 */
	public static void init(Context context ){
		
		// The context goes straight to the tracker; this class keeps no reference to it and reads
		// its own context from EmailApplication instead.
		GoogleAnalyticsTracker.init(context);
		
	}
			
	/**
	 * Track login.
	 */
	public static void trackLogin() {
		
		if(isDisabled()){
			
			return;
		}
		// Login and login-error events are sent with no folder or domain, so nothing is read from
		// preferences for them.
		GoogleAnalyticsTracker.trackLogin();
		
	}

	/**
	 * Track login error.
	 */
	public static void trackLoginError() {
		
		if(isDisabled()){
			
			return;
		}
		GoogleAnalyticsTracker.trackLoginError();
		
	}

	/**
	 * Track accounts.
	 */
	public static void trackAccounts() {
		
		if(isDisabled()){
			
			return;
		}
		// Login is read but only the domain from getUserDomain reaches the tracker.
		String user = Analytics.getUserLogin();
			
		GoogleAnalyticsTracker.trackAccounts();		
	}

	/**
	 * Track email list.
	 */
	public static void trackEmailList() {

		if(isDisabled()){
			
			return;
		}

		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		// The folder is the label stored by saveUserFolder: a fixed Portuguese name for a known
		// folder type, or the lower-cased custom name. The domain is worked out again from the
		// stored login on every call, and either value can be null.
		GoogleAnalyticsTracker.trackEmailList(folder, getUserDomain());
						
	}
	
	/**
	 * Track move email alert.
	 */
	public static void trackMoveEmailAlert() {

		if(isDisabled()){
			
			return;
		}

		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackMoveEmailAlert(folder, getUserDomain());
		
				
	}
	
	/**
	 * Track read email.
	 */
	public static void trackReadEmail() {

		if(isDisabled()){
			
			return;
		}

		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackReadEmail(folder, getUserDomain());
	}
	
	/**
	 * Track read email move.
	 */
	public static void trackReadEmailMove() {

		if(isDisabled()){
			
			return;
		}		

		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackReadEmailMove(folder, getUserDomain());
		
	}

	/**
	 * Track write email.
	 */
	public static void trackWriteEmail() {
		
		if(isDisabled()){
			
			return;
		}
		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackWriteEmail(folder, getUserDomain());
		
	}

	/**
	 * Track write email blank fields.
	 */
	public static void trackWriteEmailBlankFields() {

		if(isDisabled()){
			
			return;
		}

		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackWriteEmailBlankFields(folder, getUserDomain());
	}

	/**
	 * Track write email save.
	 */
	private static void trackWriteEmailSave() {

		if(isDisabled()){
			
			return;
		}
		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackWriteEmailSave(folder, getUserDomain());
		
	}

	/**
	 * Track reply email.
	 */
	public static void trackReplyEmail() {

		if(isDisabled()){
			
			return;
		}
		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackReplyEmail(folder, getUserDomain());		
		
	}

	/**
	 * Track reply email blank fields.
	 */
	public static void trackReplyEmailBlankFields() {

		if(isDisabled()){
			
			return;
		}
		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackReplyEmailBlankFields(folder, getUserDomain());
						
	}

	/**
	 * Track reply email save.
	 */
	private static void trackReplyEmailSave() {

		if(isDisabled()){
			
			return;
		}
		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackReplyEmailSave(folder, getUserDomain());
	}

	/**
	 * Track forward email.
	 */
	public static void trackForwardEmail() {

		if(isDisabled()){
			
			return;
		}

		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackForwardEmail(folder, getUserDomain());
		
			
	}

	/**
	 * Track forward email blank fields.
	 */
	public static void trackForwardEmailBlankFields() {

		if(isDisabled()){
		
			return;
		}
		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackForwardEmailBlankFields(folder, getUserDomain());
							
	}

	/**
	 * Track forward email save.
	 */
	private static void trackForwardEmailSave() {

		if(isDisabled()){
			
			return;
		}
		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackForwardEmailSave(folder, getUserDomain());
		
	}

	/**
	 * Track search.
	 */
	public static void trackSearch() {

		if(isDisabled()){
			
			return;
		}
		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackSearch(folder, getUserDomain());
		
	}

	/**
	 * Track add account.
	 */
	public static void trackAddAccount() {
		
		if(isDisabled()){
			
			return;
		}
		String user = Analytics.getUserLogin();
		
		// Account-level events pass only the domain; the folder label is not read for them.
		GoogleAnalyticsTracker.trackAddAccount(getUserDomain());
		
	}

	/**
	 * Track add account error.
	 */
	public static void trackAddAccountError() {

		if(isDisabled()){
			
			return;
		}
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackAddAccountError(getUserDomain());
				
	}

	/**
	 * Track create account.
	 */
	public static void trackCreateAccount() {

		if(isDisabled()){
			
			return;
		}
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackCreateAccount(getUserDomain());
	}

	/**
	 * Track NOOP event.
	 */
	public static void trackNoop() {

		if(isDisabled()){
			
			return;
		}
		String user = Analytics.getUserLogin();
		getUserDomain();
		
	}

	/**
	 * Track NOOP alt event.
	 */
	public static void trackNoopAlt() {
		
		if(isDisabled()){
			
			return;
		}
		String user = Analytics.getUserLogin();
		getUserDomain();
		
		
	}
	
	/**
	 * Track search results.
	 */
	public static void trackSearchResults() {

		if(isDisabled()){
			
			return;
		}		

		String folder = Analytics.getUserFolder();
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackSearchResults(folder, getUserDomain());
		
	}

	/**
	 * Track empty event.
	 */
	public static void trackEmptyEvent() {
		
		if(isDisabled()){
			
			return;
		}
		
		String user = Analytics.getUserLogin();
		getUserDomain();
		
		
	}
	
	/**
	 * Track forward.
	 */
	public static void trackForward() {

		if(isDisabled()){
			
			return;
		}
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackSettings(getUserDomain());
		
	}
	
	/**
	 * Track manage accounts settings.
	 */
	public static void trackManageAccountsSettings() {
		
		if(isDisabled()){
			
			return;
		}
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackManageAccountsSettings(getUserDomain());
		
	
	}
	
	
	/**
	 * Track information settings.
	 */
	private static void trackInformationSettings() {
		
		
		
		if(isDisabled()){
			
			return;
		}
		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackInformationSettings(getUserDomain());
		
		
	}
	
	
	/**
	 * Track sync settings.
	 */
	public static void trackSyncSettings() {
		
		if(isDisabled()){
			
			return;
		}		

		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackSyncSettings(getUserDomain());
		
		
	}
	
	
	/**
	 * Track terms of use.
	 */
	public static void trackTermsOfUse() {
		
		if(isDisabled()){	
			return;
		}		

		String user = Analytics.getUserLogin();
		
		GoogleAnalyticsTracker.trackTermsOfUse(getUserDomain());
				
		
	}
	
	/**
	 * Track forgot password.
	 */
	public static void trackForgotPassword() {
			
		if(isDisabled()){
			return;
		}
		
		// Sent without a domain, like the login events, since no login is read here.
		GoogleAnalyticsTracker.trackForgotPassword();

	}
	
	/**
	 * Each constant carries the lower-case Portuguese label that toString returns; for example,
	 * SETTINGS yields "configuracoes".
	 */
	public enum Screen{
		
		LOGIN("login"), 
		EMAIL("e mail"),
		SETTINGS("configuracoes"),
		SEARCH("busca");
		
		private String label;

		Screen(final String label) { this.label = label; }

		@Override
		public final String toString() { return this.label; }
	}	
	
	
	
	/**
	 * As with Screen, toString yields the label; for example, REPLY_MESSAGE gives "responder
	 * mensagem".
	 */
	public enum MessageEvent{		
		
		LIST_MESSAGES("lista mensagens"),
		READ_MESSAGE("ler mensagem"),
		REPLY_MESSAGE("responder mensagem"),
		FORWARD_MESSAGE("encaminhar mensagem"),
		NEW_MESSAGE("nova mensagem");
		
		private String label;

		MessageEvent(final String label) { this.label = label; }

		@Override
		public final String toString() { return this.label; }
		
	}
	
	
	/**
	 * toString gives the label; for example, OPENED_MENU gives "abrir menu contextual".
	 */
	public enum EmailAction{
		
		SEND_TO_TRASH("enviar para lixeira"),
		DELETE_FROM_TRASH("deletar da lixeira"),
		MARK_EMAIL_AS_READ("marcar e mail como lido"),
		MARK_EMAIL_AS_UNREAD("marcar e mail como nao lido"),
		SHOW_PREVIOUS_MESSAGE("exibir mensagem anterior"),
		DONT_SHOW_PREVIOUS_MESSAGE("nao exibir mensagem anterior"),
		MARK_EMAIL_AS_HIGHLIGHT("destacar e mail"),
		UNMARK_EMAIL_AS_HIGHLIGHT("nao destacar e mail"),
		SAVE_EMAIL("salvar e mail"),
		ATTACH_FILE("anexar arquivo"),
		REMOVE_ATTACH_FILE("remover anexo"),
		SEND_EMAIL("enviar e mail"),
		REMOVE_DRAFT("apagar rascunho"),
		OPENED_MENU("abrir menu contextual");
			
		private String label;

		EmailAction(final String label) { this.label = label; }

		@Override
		public final String toString() { return this.label; }
		
		
	}
	
	
	/**
	 * Tracks a screen activity.
	 * @param screen the main screen.
	 * @param activity the activity.
	 */
	public static void trackScreen(Screen screen, String activity){
		if(isDisabled()){		
			return;
		}
		String user = Analytics.getUserLogin();
						
		// screen.toString() turns the enum into its label, so a null screen throws
		// NullPointerException after the isDisabled check; activity is passed as given.
		GoogleAnalyticsTracker.trackError(getUserDomain(), screen.toString(), activity);		
	}	
	
	/**
	 * Tracks an e-mail activity.
	 * 
	 * @param msgEvent the trigger event.
	 * @param emailAction the email activity.
	 */
	public static void trackEvent(MessageEvent msgEvent, EmailAction emailAction){
		
		if(isDisabled()){
			
			return;
		}		
		
		msgEvent.toString();
		emailAction.toString();
		
	}
	
	/**
	 * Checks whether analytics is disabled by the remote configuration.
	 *
	 * @return true if tracking must be skipped.
	 */
	private static boolean isDisabled(){
		
		// Starts as false, so tracking stays on when the remote configuration, its third-party
		// section or the analytics entry is absent.
		boolean res = false;

		// Each getter is null-checked before the next one is dereferenced, and the && chain stops
		// at the first null. Only a loaded configuration with analytics.block set to true disables
		// tracking.
		if (RemoteConfigManager.getInstance().getConfig() != null && 
                RemoteConfigManager.getInstance().getConfig().getThirdParty() != null && 
                RemoteConfigManager.getInstance().getConfig().getThirdParty().analytics != null && 
                RemoteConfigManager.getInstance().getConfig().getThirdParty().analytics.block){
			res = true;
		}
		
		return res;
		
	}
	
	/**
	 * Returns the part of the user login between '@' and the next '.',
	 * or null if it can't be extracted.
	 */
	private static String getUserDomain(){

		String result = null;
		
		Context applicationContext = EmailApplication.getInstance().getApplicationContext();
		
		// Without an application context no login can be read, so the result stays null.
		if(applicationContext != null){
			
			String userLogin = getUserLogin();
			
			// A null login (NullPointerException) or a login with no '.' after the start is
			// swallowed and leaves result null. In the second case indexOf returns -1 and
			// substring throws.
			try{
				int index = userLogin.indexOf('@')+1;
				result = userLogin.substring(index, userLogin.indexOf('.', index));
				
			}catch(Exception e){				
				
			}
			
			
		}
		
		return result;
		
		
	}
	
	
	private static String getUserLogin(){
		Context applicationContext = EmailApplication.getInstance().getApplicationContext();
		
		String result = null;
		
		if(applicationContext != null){
			// MODE_PRIVATE limits the file to this app. saveUserLogin writes the same file and
			// key, and a missing key returns the null default.
			SharedPreferences prefs = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			result = prefs.getString(KEY_USER_LOGIN, null);
		}
		
		return result;
		
	}
	
	
	private static String getUserFolder(){
		Context applicationContext = EmailApplication.getInstance().getApplicationContext();
		
		String result = null;
		
		if(applicationContext != null){
			SharedPreferences prefs = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			// Reads the label stored by saveUserFolder, not the raw folder name; it is null until
			// a folder has been saved.
			result = prefs.getString(KEY_USER_FOLDER, null);
		}
		
		return result;
		
	}

	/**
	 * Stores the login that getUserDomain later derives the domain from. Passing null removes the
	 * key, as SharedPreferences does, so later reads return null. apply() updates the in-memory
	 * preferences at once and writes to disk in the background, so a track call right after this
	 * already sees the new value.
	 */
	public static void saveUserLogin(String userLogin) {
		Context applicationContext = EmailApplication.getInstance().getApplicationContext();
		
		if(applicationContext != null){			
	
			SharedPreferences prefs = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(KEY_USER_LOGIN, userLogin);
			editor.apply();			
			
		}
		
	}

	/**
	 * Maps known folder types to fixed Portuguese labels, so the reported folder does not depend
	 * on the server's folder names; only types outside the listed cases use userFolder itself.
	 */
	public static void saveUserFolder(String userFolder, FolderType type) {
		Context applicationContext = EmailApplication.getInstance().getApplicationContext();
				
		if(applicationContext != null){			

			String folder = null;
			
			// Switching on a null type throws NullPointerException before anything is saved.
			switch(type){
			
				case OUTBOX:
					folder = "caixa de saida";
					break;
				case INBOX:
					folder = "caixa de entrada";
					break;
				case SENT:
					folder = "enviadas";
					break;
				case DRAFT:
					folder = "rascunhos";
					break;
				case DELETED:
					folder = "lixeira";
					break;
				case QUARANTINE:
					folder = "quarentena";
					break;	
				case COMMON:
					folder = "pastas particulares";
					break;					
				default:
					// Custom folders are lower-cased, so "Projects" becomes "projects"; a null
					// userFolder here throws NullPointerException.
					folder = userFolder.toLowerCase();
					break;	
					
			}
			
			
	
			SharedPreferences prefs = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Overwrites the previous folder, so every folder-based track call after this reports
			// the new label.
			editor.putString(KEY_USER_FOLDER, folder);
			editor.apply();			
			
		}
		
	}
	
	

	
}
