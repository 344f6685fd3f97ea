/*
 * Turns app events into Google Analytics screen-view hits, each with a fixed set of numbered
 * custom dimensions. The public track methods each start from a builder that newScreenViewBuilder
 * fills with dimensions 1 to 3, add their own dimensions 5, 6, 9, 11 and usually 13, and pass a
 * screen name to sendScreenView. sendScreenView drops a repeat of the same screen within a short
 * interval, then sends through a single tracker that getTracker creates on first use. All state is
 * static, and init must run before any track method, because the package name and analytics
 * instance it stores are read on every send.
 */
package br.analytics.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * A static-only holder: every method and field is static, so one set of package details, throttle
 * values and tracker serves the whole process.
 */
public final class GoogleAnalyticsTracker {

    private static final String logTag = "TrackingGoogleHelper";
    /**
     * A repeat of the same screen name is dropped when it comes less than this many milliseconds
     * after the last recorded send.
     */
    private static final int minSendIntervalMs = 500;
    /**
     * Starts at 0, so the first hit always passes the interval check because the elapsed time
     * equals the current epoch time.
     */
    private static long lastSendTime;
    private static String lastScreenName;

    /**
     * Set by init. getTracker dereferences it, so a send before init fails.
     */
    private static GoogleAnalytics analytics = null;
    private static Tracker tracker = null;
    /**
     * Read by getTrackingId, getAppLabelForDomain and newScreenViewBuilder through contains, so it
     * must be set by init before any track call.
     */
    private static String packageName = null;
    private static String appVersion = null;
    private static String appName = null;

    /**
     * May be called again: the analytics instance is kept from the first call, but the package
     * name, version and label are overwritten each time. Values already copied into a tracker that
     * exists are not refreshed.
     */
    public static void init(final Context context) {
        if (analytics == null) {
            analytics = GoogleAnalytics.getInstance(context);
        }
        // Read before the try block so that it is stored even when the package lookup below fails.
        packageName = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (final PackageManager.NameNotFoundException ex) {
            // getPackageInfo is the call that throws, before appName is assigned, so both values
            // become empty strings together.
            appVersion = "";
            appName = "";
        }
    }

    @NonNull
    private static String getAppLabelForDomain() {
        // The checks run in order and the first substring found wins. For example, a package name
        // containing both "bolmail" and "hostmail" gets the first label. Any package name without
        // these substrings gets an empty label.
        return packageName.contains("bolmail")
                ? "APP Nimbus - Mail"
                : packageName.contains("uolmail")
                ? "APP Orbit - Mail"
                : packageName.contains("hostmail")
                ? "APP Host - Mail"
                : "";

    }

    @NonNull
    private static String getTrackingId() {
        // Uses the same order of substring checks as getAppLabelForDomain. When none matches, the
        // empty string is what newTracker receives.
        return packageName.contains("bolmail")
                ? "UA-00000000-1"
                : packageName.contains("uolmail")
                ? "UA-00000000-2"
                : packageName.contains("hostmail")
                ? "UA-00000000-3"
                : "";

    }

    /**
     * Builds the dimensions shared by every hit. Dimension 1 depends only on "hostmail", while
     * dimension 2 is checked against "bolmail" first. For a package containing both, this gives
     * "Negocios" with the first label.
     */
    private static ScreenViewBuilder newScreenViewBuilder() {
        String dimension1;
        if (packageName.contains("hostmail")) {
            dimension1 = "Negocios";
        } else {
            dimension1 = "Plataformas";
        }
        // The track methods chain more setCustomDimension calls onto this builder. A later call
        // with the same index would replace the value set here.
        return new ScreenViewBuilder()
                .setCustomDimension(1, dimension1)
                .setCustomDimension(2, getAppLabelForDomain())
                .setCustomDimension(3, "none");
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    private synchronized static Tracker getTracker() {
        // The tracker is built once. Its tracking ID, app id, version and name are fixed from the
        // values present at that moment.
        if (tracker == null) {
            tracker = analytics.newTracker(getTrackingId());
            tracker.setAppId(packageName);
            tracker.setAppVersion(appVersion);
            tracker.setAppName(appName);
        }
        return tracker;
    }

    /**
     * Unlike the session-scoped methods, this hit carries no dimension 13, and the screen name is
     * a fixed literal.
     */
    public static void trackLogin() {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "login")
                .setCustomDimension(6, "login")
                .setCustomDimension(9, "login")
                .setCustomDimension(11, "login");

        sendScreenView("login", builder);
    }

    public static void trackLoginError() {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "login erro")
                .setCustomDimension(6, "login erro")
                .setCustomDimension(9, "login")
                .setCustomDimension(11, "login erro");

        sendScreenView("login erro", builder);
    }

    public static void trackAccounts() {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "contas")
                .setCustomDimension(6, "contas")
                .setCustomDimension(9, "lista")
                .setCustomDimension(11, "contas");

        sendScreenView("contas", builder);
    }

    /**
     * Dimension 6 and the screen name join the domain to the page with different separators. With
     * domain "x", dimension 6 is "x-lista de emails" and the screen name is "x_lista de emails".
     * The domain methods below follow the same pattern.
     */
    public static void trackEmailList(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-lista de emails")
                .setCustomDimension(9, "lista")
                .setCustomDimension(11, domain + "-lista de emails")
                .setCustomDimension(13, sessionEmail);

        // A null domain is concatenated as the text "null", so the screen name is never empty
        // here.
        sendScreenView(domain + "_lista de emails", builder);
    }

    /**
     * Dimension 6 names the parent list page, while dimension 11 and the screen-name suffix name
     * the dialog shown over it.
     */
    public static void trackMoveEmailAlert(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-lista de emails")
                .setCustomDimension(9, "alerta")
                .setCustomDimension(11, "mover email para")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_lista de emails_mover email para", builder);
    }

    public static void trackReadEmail(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-leitura de email")
                .setCustomDimension(9, "card")
                .setCustomDimension(11, "leitura de email")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_leitura de email", builder);
    }

    public static void trackReadEmailMove(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-leitura de email")
                .setCustomDimension(9, "alerta")
                .setCustomDimension(11, "mover para")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_leitura de email_mover para", builder);
    }

    public static void trackWriteEmail(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-escrever email")
                .setCustomDimension(9, "formulario")
                .setCustomDimension(11, "criar email")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_escrever email", builder);
    }

    public static void trackWriteEmailBlankFields(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-escrever email")
                .setCustomDimension(9, "alerta")
                .setCustomDimension(11, "campos em branco")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_escrever email_campos em branco", builder);
    }

    public static void trackWriteEmailSave(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-escrever email")
                .setCustomDimension(9, "alerta")
                .setCustomDimension(11, "salvar email")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_escrever email_salvar email", builder);
    }

    public static void trackReplyEmail(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-responder email")
                .setCustomDimension(9, "formulario")
                .setCustomDimension(11, "responder email")
                .setCustomDimension(13, sessionEmail);

        // The screen-name suffix differs from dimension 11 here: the screen name ends in "_criar",
        // while dimension 11 is "responder email".
        sendScreenView(domain + "_responder email_criar", builder);
    }

    public static void trackReplyEmailBlankFields(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-responder email")
                .setCustomDimension(9, "alerta")
                .setCustomDimension(11, "campos em branco")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_responder email_campos em branco", builder);
    }

    public static void trackReplyEmailSave(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-responder email")
                .setCustomDimension(9, "alerta")
                .setCustomDimension(11, "salvar email")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_responder email_salvar", builder);
    }

    public static void trackForwardEmail(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-encaminhar email")
                .setCustomDimension(9, "formulario")
                .setCustomDimension(11, "encaminhar email")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_encaminhar email_criar", builder);
    }

    public static void trackForwardEmailBlankFields(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-encaminhar email")
                .setCustomDimension(9, "alerta")
                .setCustomDimension(11, "campos em branco")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_encaminhar email_campos em branco", builder);
    }

    public static void trackForwardEmailSave(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-encaminhar email")
                .setCustomDimension(9, "alerta")
                .setCustomDimension(11, "salvar email")
                .setCustomDimension(13, sessionEmail);

        sendScreenView(domain + "_encaminhar email_salvar", builder);
    }

    /**
     * The domain is stored in dimensions 5 and 6 only. The screen name is a fixed "busca" with no
     * domain prefix, so searches from every domain share one screen name.
     */
    public static void trackSearch(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain)
                .setCustomDimension(9, "busca")
                .setCustomDimension(11, "busca")
                .setCustomDimension(13, sessionEmail);

        // Because this name is shared, two searches from different domains within the interval
        // count as a repeat, and the second one is dropped.
        sendScreenView("busca", builder);
    }

    public static void trackSearchResults(String domain, String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, domain)
                .setCustomDimension(6,domain + "-resultado da busca")
                .setCustomDimension(9, "busca")
                .setCustomDimension(11, "resultado da busca")
                .setCustomDimension(13, sessionEmail);

        sendScreenView("resultado da busca", builder);
    }

    /**
     * Takes no domain. Dimension 5 is a fixed section name, and only dimension 13 varies between
     * calls.
     */
    public static void trackAddAccount(String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "adicionar conta")
                .setCustomDimension(6, "adicionar conta")
                .setCustomDimension(9, "lista")
                .setCustomDimension(11, "adicionar conta")
                .setCustomDimension(13, sessionEmail);

        sendScreenView("adicionar conta", builder);
    }

    public static void trackAddAccountError(String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "adicionar conta")
                .setCustomDimension(6, "adicionar conta-erro ao acessar conta")
                .setCustomDimension(9, "erro")
                .setCustomDimension(11, "erro ao acessar conta")
                .setCustomDimension(13, sessionEmail);

        sendScreenView("adicionar conta_erro ao acessar conta", builder);
    }

    public static void trackCreateAccount(String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "criar conta simples")
                .setCustomDimension(6, "criar conta simples")
                .setCustomDimension(9, "formulario")
                .setCustomDimension(11, "criar conta simples")
                .setCustomDimension(13, sessionEmail);

        sendScreenView("criar conta simples", builder);
    }

    private static void trackEditAccount() {
    }

    private static void trackEditAccountCollapse() {
    }

    private static void trackEditAccountError() {
    }

    public static void trackSettings(String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "configuracoes")
                .setCustomDimension(6, "configuracoes")
                .setCustomDimension(9, "configuracoes")
                .setCustomDimension(11, "configuracoes")
                .setCustomDimension(13, sessionEmail);

        sendScreenView("configuracoes", builder);
    }

    public static void trackManageAccountsSettings(String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "configuracoes")
                .setCustomDimension(6, "configuracoes-gerenciar contas")
                .setCustomDimension(9, "formulario")
                .setCustomDimension(11, "editar configuracoes")
                .setCustomDimension(13, sessionEmail);

        sendScreenView("configuracoes_gerenciar contas_editar configuracoes", builder);
    }

    public static void trackInformationSettings(String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "configuracoes")
                .setCustomDimension(6, "configuracoes-informacoes")
                .setCustomDimension(9, "card")
                .setCustomDimension(11, "informacoes")
                .setCustomDimension(13, sessionEmail);

        sendScreenView("configuracoes_informacoes", builder);
    }
    
    public static void trackSyncSettings(String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "configuracoes")
                .setCustomDimension(6, "configuracoes-sincronizacao")
                .setCustomDimension(9, "alerta")
                .setCustomDimension(11, "sincronizacao")
                .setCustomDimension(13, sessionEmail);

        sendScreenView("configuracoes_sincronizacao", builder);
    }

    public static void trackTermsOfUse(String sessionEmail) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "configuracoes")
                .setCustomDimension(6, "configuracoes-termos de uso")
                .setCustomDimension(9, "termos")
                .setCustomDimension(11, "termos de uso")
                .setCustomDimension(13, sessionEmail);

        sendScreenView("termos de uso", builder);
    }

    /**
     * Dimension 13 carries the domain argument here, where the other methods put the session
     * email. Dimension 5 comes from the from argument.
     */
    public static void trackError(String domain, String from, String action) {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, from)
                .setCustomDimension(6, from + "-" + action)
                .setCustomDimension(9, "erro")
                .setCustomDimension(11, action)
                .setCustomDimension(13, domain);

        // For example, from "login" and action "timeout" give the screen name "login_timeout" and
        // dimension 6 "login-timeout". Even with both empty, the name is "_", which is not empty.
        sendScreenView(from + "_" + action, builder);
    }

    private static void trackCheckForNewMessages() {
    }

    /**
     * Like trackLogin, this hit has no dimension 13.
     */
    public static void trackForgotPassword() {
        ScreenViewBuilder builder = newScreenViewBuilder()
                .setCustomDimension(5, "esqueceu sua senha")
                .setCustomDimension(6,"esqueceu sua senha")
                .setCustomDimension(9, "card")
                .setCustomDimension(11, "esqueceu sua senha");

        sendScreenView("esqueceu sua senha", builder);
    }
    

    // Implementation Methods
    private static void sendScreenView(String screenName, ScreenViewBuilder builder) {
        // Skip repeated sends of the same screen within the minimum interval
        if (System.currentTimeMillis() - lastSendTime < minSendIntervalMs && screenName.equals(lastScreenName)) {
            return;
        }

        // The time and name are recorded only for hits that pass the check. Sending "a" at 1000
        // ms, "a" at 1300 ms (dropped, 300 < 500) and "a" at 1600 ms gives 600 ms elapsed since
        // 1000, so the third one is sent.
        lastSendTime = System.currentTimeMillis();
        lastScreenName = screenName;

        // Each call to a track method creates a new builder, so this map holds only this hit's
        // dimensions.
        Map<String, String> trackingParameters = builder.build();
        // Log message is built but never emitted
        new StringBuilder()
                .append("Track [")
                .append(screenName)
                .append("] with parameters ")
                .append(trackingParameters);
        // An empty name is still recorded as the last sent screen, but no hit goes out and the
        // tracker is not created.
        if (!TextUtils.isEmpty(screenName)) {
            Tracker tracker = getTracker();
            // The screen name is set on the shared tracker before sending, so it also applies to
            // later hits that are sent through this tracker.
            tracker.setScreenName(screenName);
            tracker.send(trackingParameters);
        }
    }
}
