/*
 * Maps a JSON configuration document onto a tree of plain objects through Gson @SerializedName
 * keys, with one nested static class per section, and folds a second such tree into the first. The
 * top-level merge visits each section of the incoming object and copies only the values it
 * carries: non-null boxed values and non-blank strings. An absent or empty key therefore never
 * erases a local setting. List sections (mail servers, their folders, loggers, Fabric components)
 * are matched by a key and updated in place, and unmatched incoming entries are appended. The
 * receiver is mutated, and appended entries are the argument's own instances, so both trees share
 * them afterwards.
 */
package br.com.obnelia.remote;

import br.com.obnelia.tools.comscore.bean.ComscoreBean;
import br.com.obnelia.tools.fabric.model.bean.config.FabricComponentConfigBean;
import br.com.obnelia.tools.fabric.model.bean.config.FabricConfigBean;
import br.com.obnelia.tools.log.model.bean.LogConfigBean;
import br.com.obnelia.tools.log.model.bean.LoggerConfigBean;
import br.com.obnelia.tools.log.model.business.UOLLogLevel;
import br.com.obnelia.tools.url.UrlValidator;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Every top-level field is a boxed or object type, so a key missing from the JSON leaves null
 * behind. merge and the section classes read null as "not sent", not as false or zero, and that is
 * what lets a partial document update a full one.
 */
public class RemoteConfiguration
{

    private static final String TAG = RemoteConfiguration.class.getSimpleName();

    /**
     * isError returns this Boolean as stored. A configuration parsed without an error key yields
     * null, so a caller that unboxes it, as in if (isError()), gets a NullPointerException; such
     * callers must test for null first.
     */
    @SerializedName("error")
    private Boolean error;

    /**
     * No unit is shown for this value or for outbox_send_interval. merge replaces each only with a
     * non-null incoming value. With a local 30, an incoming 0 does replace it and gives 0, while a
     * document without the key keeps 30.
     */
    @SerializedName("app-reset-time")
    private Integer app_reset_time;

    @SerializedName("outbox-send-interval")
    private Integer outbox_send_interval;

    /**
     * This field and the section fields after it stay null when their key is absent. merge
     * descends into a section only when the incoming object has it, and then writes into the
     * existing local section object instead of replacing the reference.
     */
    @SerializedName("timeout")
    private TimeoutConfig timeout;

    @SerializedName("versions")
    private VersionsConfig versions;

    @SerializedName("services")
    private ServicesConfig services;

    @SerializedName("ads")
    private AdsConfig ads;

    @SerializedName("app-email")
    private EmailConfig app_email;

    @SerializedName("third-party")
    private ThirdPartyConfig third_party;

    @SerializedName("tracking")
    private TrackingConfig tracking;

        /**
         * Unlike the sections above, log and fabric are merged only when both sides hold a
         * section. A local tree without a log or fabric section therefore never gains one from the
         * incoming tree, and the incoming section is ignored.
         */
        @SerializedName("log")
        private LogConfig log;

    @SerializedName("fabric")
    private FabricConfig fabric;

    public Boolean isError() {
        return error;
    }

    public Integer getAppResetTime() {
        return app_reset_time;
    }

    public Integer getOutboxSendInterval() {
        return outbox_send_interval;
    }

    public TimeoutConfig getTimeout() {
        return timeout;
    }

    public VersionsConfig getVersions() {
        return versions;
    }

    public ServicesConfig getServices() {
        return services;
    }

    public AdsConfig getAds() {
        return ads;
    }

    public EmailConfig getAppEmail() {
        return app_email;
    }

    public ThirdPartyConfig getThirdParty() {
        return third_party;
    }

    public TrackingConfig getTracking() {
        return tracking;
    }

    public LogConfig getLog() {
        return log;
    }

    public FabricConfig getFabric() {
        return fabric;
    }

    /**
     * Folds another configuration into this one in place, section by section in a fixed order:
     * top-level scalars, ads, app e-mail, services, third-party, timeout, versions, tracking, log,
     * fabric. Inside sections, strings are replaced only when StringUtils.isNotBlank accepts them
     * (not null, empty or whitespace), and numbers and booleans are replaced whenever they are
     * non-null. Local section objects are written without null checks, so each section the
     * argument carries must already exist here, down to the nested blocks it fills.
     */
    public void merge(RemoteConfiguration remoteConfiguration) {
        if (remoteConfiguration == null)
            return;

        if (remoteConfiguration.error != null) {
            this.error = remoteConfiguration.error;
        }

        if (remoteConfiguration.app_reset_time != null) {
            this.app_reset_time = remoteConfiguration.app_reset_time;
        }

        if (remoteConfiguration.outbox_send_interval != null) {
            this.outbox_send_interval = remoteConfiguration.outbox_send_interval;
        }

        // Ads are merged in two parts. The banner and interstitial ad-unit strings follow the
        // blank-skip rule, while the interstitial start and step take any non-null number, zero or
        // negative included. The local ads, banner and interstitial objects must be non-null
        // whenever the incoming ones are, since they are written directly.
        if (remoteConfiguration.getAds() != null) {
            AdsConfig localAds = this.getAds();
            AdsConfig remoteAds = remoteConfiguration.getAds();

            if (remoteAds == null) {
                return;
            }

            if (remoteAds.banner != null) {
                BannerConfig localBanner = localAds.banner;
                BannerConfig remoteBanner = remoteAds.banner;

                if (remoteBanner == null) {
                    return;
                }

                // Example: an incoming ad unit of three spaces is blank, so the local ad unit
                // stays. An incoming non-blank value replaces it exactly as sent, with any leading
                // or trailing spaces included, because nothing trims it.
                if (StringUtils.isNotBlank(remoteBanner.adUnit)) {
                    localBanner.adUnit = remoteBanner.adUnit;
                }
            }

            if (remoteAds.interstitial != null) {
                InterstitialConfig localInterstitial = localAds.interstitial;
                InterstitialConfig remoteInterstitial = remoteAds.interstitial;

                if (remoteInterstitial == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteInterstitial.adUnit)) {
                    localInterstitial.adUnit = remoteInterstitial.adUnit;
                }

                if (StringUtils.isNotBlank(remoteInterstitial.homeAdUnit)) {
                    localInterstitial.homeAdUnit = remoteInterstitial.homeAdUnit;
                }

                if (remoteInterstitial.start != null) {
                    localInterstitial.start = remoteInterstitial.start;
                }

                if (remoteInterstitial.step != null) {
                    localInterstitial.step = remoteInterstitial.step;
                }
            }
        }

        // App e-mail: the terms-of-use url, signature and default sender follow the blank-skip
        // rule, and the server list is merged by domain below. The local app_email must exist. Its
        // servers list must be non-null whenever the incoming list is, because the inner loop
        // reads its size directly.
        if (remoteConfiguration.getAppEmail() != null) {
            EmailConfig localAppEmail = this.getAppEmail();
            EmailConfig remoteAppEmail = remoteConfiguration.getAppEmail();

            if (remoteAppEmail == null) {
                return;
            }

            if (StringUtils.isNotBlank(remoteAppEmail.termsOfUseUrl)) {
                localAppEmail.termsOfUseUrl = remoteAppEmail.termsOfUseUrl;
            }

            if (StringUtils.isNotBlank(remoteAppEmail.signature)) {
                localAppEmail.signature = remoteAppEmail.signature;
            }

            if (StringUtils.isNotBlank(remoteAppEmail.defaultSender)) {
                localAppEmail.defaultSender = remoteAppEmail.defaultSender;
            }

            // For each incoming server in order, the scan looks for the first local server whose
            // domain is equal ignoring case and merges into it through ServerConfig.merge.
            // Incoming servers with no match are only collected here, and they are appended once
            // the whole incoming list has been scanned.
            boolean exists;
            List<ServerConfig> notExistingSpecialServers = new ArrayList<>();

            if (remoteAppEmail.servers != null) {
                for(int i = 0; i < remoteAppEmail.servers.size(); i++) {
                    ServerConfig rServer = remoteAppEmail.servers.get(i);

                    exists = false;
                    for(int j = 0; j < localAppEmail.servers.size(); j++)
                    {
                        // StringUtils.equalsIgnoreCase also counts two null domains as equal. An
                        // incoming server without a domain therefore merges into the first local
                        // server that also lacks one, and does not get appended.
                        if(StringUtils.equalsIgnoreCase(rServer.domain, localAppEmail.servers.get(j).domain))
                        {
                            // Only the first local match is updated. Any later local entries with
                            // the same domain are left as they are, because the break stops the
                            // inner scan.
                            localAppEmail.servers.get(j).merge(rServer);
                            exists = true;
                            break;
                        }
                    }

                    if(!exists)
                    {
                        notExistingSpecialServers.add(rServer);
                    }
                }

                // New servers are appended only after the scan, so they never serve as matches for
                // later incoming entries. Example: local [x] with incoming [X, y, y] merges X into
                // x and appends both y entries, which gives three servers, two of them sharing a
                // domain.
                for(ServerConfig item : notExistingSpecialServers)
                {
                    localAppEmail.servers.add(item);
                }
            }
        }

        // Services: both strings follow the blank-skip rule, so the incoming tree can change these
        // values but can never empty them. The local services object must exist when the incoming
        // one does.
        if (remoteConfiguration.getServices() != null) {
            ServicesConfig localServices = this.getServices();
            ServicesConfig remoteServices = remoteConfiguration.getServices();

            if (remoteServices == null) {
                return;
            }

            if (StringUtils.isNotBlank(remoteServices.uolHostLogoService)) {
                localServices.uolHostLogoService = remoteServices.uolHostLogoService;
            }

            if (StringUtils.isNotBlank(remoteServices.trackingBaseUrl)) {
                localServices.trackingBaseUrl = remoteServices.trackingBaseUrl;
            }
        }

        // Third party: each side carries only a block flag, which is replaced when non-null. An
        // incoming false does replace a local true. The local dfp and analytics objects must exist
        // whenever the incoming ones do.
        if (remoteConfiguration.getThirdParty() != null) {
            ThirdPartyConfig localThirdParty = this.getThirdParty();
            ThirdPartyConfig remoteThirdParty = remoteConfiguration.getThirdParty();

            if (remoteThirdParty == null) {
                return;
            }

            if (remoteThirdParty.dfp != null) {
                DfpConfig localDfp = localThirdParty.dfp;
                DfpConfig remoteDfp = remoteThirdParty.dfp;

                if (remoteDfp == null) {
                    return;
                }

                if (remoteDfp.block != null) {
                    localDfp.block = remoteDfp.block;
                }
            }

            if (remoteThirdParty.analytics != null) {
                AnalyticsConfig localAnalytics = localThirdParty.analytics;
                AnalyticsConfig remoteAnalytics = remoteThirdParty.analytics;

                if (remoteAnalytics == null) {
                    return;
                }

                if (remoteAnalytics.block != null) {
                    localAnalytics.block = remoteAnalytics.block;
                }
            }
        }

        // Timeouts: each value is replaced when non-null, so zero is accepted as a value. The
        // local timeout object must exist when the incoming one does.
        if (remoteConfiguration.getTimeout() != null) {
            TimeoutConfig localTimeout = this.getTimeout();
            TimeoutConfig remoteTimeout = remoteConfiguration.getTimeout();

            if (remoteTimeout == null) {
                return;
            }

            if (remoteTimeout.largeFiles != null) {
                localTimeout.largeFiles = remoteTimeout.largeFiles;
            }

            if (remoteTimeout.smallFiles != null) {
                localTimeout.smallFiles = remoteTimeout.smallFiles;
            }
        }

        // Versions: the four blocks are handled independently, each only when the incoming side
        // has it. Strings follow the blank-skip rule, and repeat and enabled follow the non-null
        // rule. Every local block written to must already exist.
        if (remoteConfiguration.getVersions() != null) {
            VersionsConfig localVersions = this.getVersions();
            VersionsConfig remoteVersions = remoteConfiguration.getVersions();

            if (remoteVersions == null) {
                return;
            }

            // In lastUpdate, version, title, description and url all come over only when
            // non-blank. repeat is an Integer and is replaced by any non-null value, for example
            // 0.
            if (remoteVersions.lastUpdate != null) {
                LastUpdateConfig localLastUpdate = localVersions.lastUpdate;
                LastUpdateConfig remoteLastUpdate = remoteVersions.lastUpdate;

                if (remoteLastUpdate == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteLastUpdate.description)) {
                    localLastUpdate.description = remoteLastUpdate.description;
                }

                if (StringUtils.isNotBlank(remoteLastUpdate.title)) {
                    localLastUpdate.title = remoteLastUpdate.title;
                }

                if (StringUtils.isNotBlank(remoteLastUpdate.url)) {
                    localLastUpdate.url = remoteLastUpdate.url;
                }

                if (StringUtils.isNotBlank(remoteLastUpdate.version)) {
                    localLastUpdate.version = remoteLastUpdate.version;
                }

                if (remoteLastUpdate.repeat != null) {
                    localLastUpdate.repeat = remoteLastUpdate.repeat;
                }

            }

            // In remoteBlock, enabled is a Boolean. An incoming false replaces a local true, while
            // a missing enabled key keeps the local flag.
            if (remoteVersions.remoteBlock != null) {
                RemoteBlockConfig localRemoteBlock = localVersions.remoteBlock;
                RemoteBlockConfig remoteRemoteBlock = remoteVersions.remoteBlock;

                if (remoteRemoteBlock == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteRemoteBlock.description)) {
                    localRemoteBlock.description = remoteRemoteBlock.description;
                }

                if (StringUtils.isNotBlank(remoteRemoteBlock.title)) {
                    localRemoteBlock.title = remoteRemoteBlock.title;
                }

                if (remoteRemoteBlock.enabled != null) {
                    localRemoteBlock.enabled = remoteRemoteBlock.enabled;
                }
            }

            // remoteWarning combines both kinds of field: text that is skipped when blank, plus a
            // repeat count and an enabled flag that are replaced whenever non-null.
            if (remoteVersions.remoteWarning != null) {
                RemoteWarningConfig localRemoteWarning = localVersions.remoteWarning;
                RemoteWarningConfig remoteRemoteWarning = remoteVersions.remoteWarning;

                if (remoteRemoteWarning == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteRemoteWarning.description)) {
                    localRemoteWarning.description = remoteRemoteWarning.description;
                }

                if (StringUtils.isNotBlank(remoteRemoteWarning.title)) {
                    localRemoteWarning.title = remoteRemoteWarning.title;
                }

                if (remoteRemoteWarning.repeat != null) {
                    localRemoteWarning.repeat = remoteRemoteWarning.repeat;
                }

                if (remoteRemoteWarning.enabled != null) {
                    localRemoteWarning.enabled = remoteRemoteWarning.enabled;
                }
            }

            // Every field in requiredVersion is text. The incoming tree can therefore change but
            // never clear any of them: a blank incoming version keeps the local version string.
            if (remoteVersions.requiredVersion != null) {
                RequiredVersionConfig localRequiredVerion = localVersions.requiredVersion;
                RequiredVersionConfig remoteRequiredVerion = remoteVersions.requiredVersion;

                if (remoteRequiredVerion == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteRequiredVerion.title)) {
                    localRequiredVerion.title = remoteRequiredVerion.title;
                }

                if (StringUtils.isNotBlank(remoteRequiredVerion.version)) {
                    localRequiredVerion.version = remoteRequiredVerion.version;
                }

                if (StringUtils.isNotBlank(remoteRequiredVerion.url)) {
                    localRequiredVerion.url = remoteRequiredVerion.url;
                }

                if (StringUtils.isNotBlank(remoteRequiredVerion.description)) {
                    localRequiredVerion.description = remoteRequiredVerion.description;
                }
            }
        }

        // Tracking delegates to ComscoreBean.merge on the local bean. The local tracking object
        // and its comscore bean must exist whenever the incoming side carries comscore.
        if (remoteConfiguration.getTracking() != null) {
            TrackingConfig localTracking = this.getTracking();
            TrackingConfig remoteTracking = remoteConfiguration.getTracking();

            if (remoteTracking == null) {
                return;
            }

            // Merge Comscore config
            if (remoteTracking.comscore != null) {
                localTracking.comscore.merge(remoteTracking.comscore);
            }
        }

                if (remoteConfiguration.getLog() != null && this.getLog() != null) {
                    LogConfig localLogConfig = this.getLog();
                    LogConfig remoteLogConfig = remoteConfiguration.getLog();

                    // LogConfig.merge updates loggers that already exist locally, matched by name
                    // ignoring case, and appends the incoming LoggerConfig instances that have no
                    // local match.
                    localLogConfig.merge(remoteLogConfig);
                }

                if (remoteConfiguration.getFabric() != null && this.getFabric() != null) {
                    FabricConfig localFabricConfig = this.getFabric();
                    FabricConfig remoteFabricConfig = remoteConfiguration.getFabric();

                    // FabricConfig.merge follows the same pattern, with components matched by name
                    // ignoring case.
                    localFabricConfig.merge(remoteFabricConfig);
                }
    }

    public void debug() {
        new StringBuilder("DEBUG error: ").append(error);
        new StringBuilder("DEBUG app-reset-time: ").append(app_reset_time);
        new StringBuilder("DEBUG outbox_send_interval: ").append(outbox_send_interval);

        if (timeout != null) {
            new StringBuilder("DEBUG \tsmall_files: ").append(timeout.smallFiles);
            new StringBuilder("DEBUG \tlarge_files: ").append(timeout.largeFiles);
        }

        if (versions != null) {

            if (versions.remoteWarning != null) {
                new StringBuilder("DEBUG \t\tenabled: ").append(versions.remoteWarning.enabled);
                new StringBuilder("DEBUG \t\ttitle: ").append(versions.remoteWarning.title);
                new StringBuilder("DEBUG \t\tdescription: ").append(versions.remoteWarning.description);
                new StringBuilder("DEBUG \t\trepeat: ").append(versions.remoteWarning.repeat);
            }

            if (versions.remoteBlock != null) {
                new StringBuilder("DEBUG \t\tenabled: ").append(versions.remoteBlock.enabled);
                new StringBuilder("DEBUG \t\ttitle: ").append(versions.remoteBlock.title);
                new StringBuilder("DEBUG \t\tdescription: ").append(versions.remoteBlock.description);
            }

            if (versions.requiredVersion != null) {
                new StringBuilder("DEBUG \t\tversion: ").append(versions.requiredVersion.version);
                new StringBuilder("DEBUG \t\ttitle: ").append(versions.requiredVersion.title);
                new StringBuilder("DEBUG \t\tdescription: ").append(versions.requiredVersion.description);
                new StringBuilder("DEBUG \t\turl: ").append(versions.requiredVersion.url);
            }

            if (versions.lastUpdate != null) {
                new StringBuilder("DEBUG \t\tversion: ").append(versions.lastUpdate.version);
                new StringBuilder("DEBUG \t\ttitle: ").append(versions.lastUpdate.title);
                new StringBuilder("DEBUG \t\tdescription: ").append(versions.lastUpdate.description);
                new StringBuilder("DEBUG \t\turl: ").append(versions.lastUpdate.url);
                new StringBuilder("DEBUG \t\trepeat: ").append(versions.lastUpdate.repeat);
            }
        }

        if (services != null) {

            new StringBuilder("DEBUG \tuol-host-logo-service: ").append(services.uolHostLogoService);
            new StringBuilder("DEBUG \ttracking-base-url: ").append(services.trackingBaseUrl);
        }

        if (ads != null) {

            if (ads.banner != null) {
                new StringBuilder("DEBUG \t\tad-unit: ").append(ads.banner.adUnit);
            }

            if (ads.interstitial != null) {
                new StringBuilder("DEBUG \t\tad-unit: ").append(ads.interstitial.adUnit);
                new StringBuilder("DEBUG \t\thome-ad-unit: ").append(ads.interstitial.homeAdUnit);
                new StringBuilder("DEBUG \t\tstart: ").append(ads.interstitial.start);
                new StringBuilder("DEBUG \t\tstep: ").append(ads.interstitial.step);
            }
        }

        if (app_email != null) {
            new StringBuilder("DEBUG \tterms-of-use-url: ").append(app_email.termsOfUseUrl);

            if (app_email.servers != null && app_email.servers.size() > 0) {

                for (ServerConfig server : app_email.servers) {
                    new StringBuilder("DEBUG \t\tname: ").append(server.serverName);
                    new StringBuilder("DEBUG \t\tdomain: ").append(server.domain);
                    new StringBuilder("DEBUG \t\tpassword_recovery_url: ").append(server.passwordRecoveryUrl);
                    new StringBuilder("DEBUG \t\tmax_attachment_size: ").append(server.maxAttachmentSize);
                    new StringBuilder("DEBUG \t\tmax_recipients: ").append(server.maxRecipients);
                    new StringBuilder("DEBUG \t\tincoming_host: ").append(server.incomingHost);
                    new StringBuilder("DEBUG \t\tincoming_port: ").append(server.incomingPort);
                    new StringBuilder("DEBUG \t\tincoming_ssl: ").append(server.incomingSsl);
                    new StringBuilder("DEBUG \t\toutgoing_host: ").append(server.outgoingHost);
                    new StringBuilder("DEBUG \t\toutgoing_port: ").append(server.outgoingPort);
                    new StringBuilder("DEBUG \t\toutgoing_ssl: ").append(server.outgoingSsl);
                    new StringBuilder("DEBUG \t\tconnection_timeout: ").append(server.connectionTimeout);
                    new StringBuilder("DEBUG \t\tgetdata_timeout: ").append(server.getdataTimeout);

                    if (server.folders != null && server.folders.size() > 0) {

                        for (FolderConfig folder : server.folders) {
                            new StringBuilder("DEBUG \t\t\ttype: ").append(folder.type);
                            new StringBuilder("DEBUG \t\t\timap_name: ").append(folder.imapName);
                            new StringBuilder("DEBUG \t\t\tview_name: ").append(folder.viewName);
                            new StringBuilder("DEBUG \t\t\torder: ").append(folder.order);
                        }
                    }

                    if (server.statusAccount != null) {
                        new StringBuilder("DEBUG \t\tactive: ").append(server.statusAccount.active);
                        new StringBuilder("DEBUG \t\tshow-alert: ").append(server.statusAccount.showAlert);
                        new StringBuilder("DEBUG \t\talert-message: ").append(server.statusAccount.alertMessage);
                    }
                }
            }
        }

        if (third_party != null) {

            if (third_party.dfp != null) {
                new StringBuilder("DEBUG \t\tblock: ").append(third_party.dfp.block);
            }

            if (third_party.analytics != null) {
                new StringBuilder("DEBUG \t\tblock: ").append(third_party.analytics.block);
            }
        }

        if (tracking != null && tracking.comscore != null) {

            new StringBuilder("DEBUG \t\tenabled: ").append(tracking.comscore.getEnabled());
            new StringBuilder("DEBUG \t\tcostumer-c2: ").append(tracking.comscore.getCustomerC2());
            new StringBuilder("DEBUG \t\tpublisher-secret: ").append(tracking.comscore.getPublisherSecret());
            new StringBuilder("DEBUG \t\tapp-name: ").append(tracking.comscore.getAppName());

        }

                if (log != null) {

                    new StringBuilder("DEBUG \tenabled: ").append(log.enabled);

                    if (log.loggers != null && log.loggers.size() > 0) {
                        for (LoggerConfig loggerConfig : log.loggers) {
                            new StringBuilder("DEBUG \t\tname: ").append(loggerConfig.name);
                            new StringBuilder("DEBUG \t\tenabled: ").append(loggerConfig.enabled);
                            new StringBuilder("DEBUG \t\tlog-level: ").append(loggerConfig.logLevel);
                        }
                    }
                }

        if (fabric != null) {

            new StringBuilder("DEBUG \tenabled: ").append(fabric.enabled);

            if (fabric.components != null && fabric.components.size() > 0) {
                for (FabricComponentConfig fabricComponentConfig : fabric.components) {
                    new StringBuilder("DEBUG \t\tname: ").append(fabricComponentConfig.name);
                    new StringBuilder("DEBUG \t\tenabled: ").append(fabricComponentConfig.enabled);
                }
            }
        }
    }

    /**
     * Two timeout values with no unit shown. The top-level merge replaces each with any non-null
     * incoming value.
     */
    public static final class TimeoutConfig {

        /**
         * small_files and large_files are the only keys in this file spelled with underscores.
         * Gson matches key names exactly, so a document that wrote small-files would leave these
         * fields null.
         */
        @SerializedName("small_files")
        Integer smallFiles;

        @SerializedName("large_files")
        Integer largeFiles;

        private Integer getSmallFiles() {
            return smallFiles;
        }

        private Integer getLargeFiles() {
            return largeFiles;
        }

        private void merge(TimeoutConfig other) {
            if (other == null) {
                return;
            }

            if (other.largeFiles != null) {
                this.largeFiles = other.largeFiles;
            }

            if (other.smallFiles != null) {
                this.smallFiles = other.smallFiles;
            }
        }
    }

    /**
     * Groups four optional blocks: remoteBlock, requiredVersion, lastUpdate and remoteWarning. Any
     * of them may be null after parsing. The top-level merge updates the local block objects in
     * place and does not replace them.
     */
    public static final class VersionsConfig {

        @SerializedName("remote-block")
        RemoteBlockConfig remoteBlock;

        @SerializedName("required-version")
        RequiredVersionConfig requiredVersion;

        @SerializedName("last-update")
        LastUpdateConfig lastUpdate;

        @SerializedName("remote-warning")
        RemoteWarningConfig remoteWarning;

        private RemoteBlockConfig getRemoteBlock() {
            return remoteBlock;
        }

        private RequiredVersionConfig getRequiredVersion() {
            return requiredVersion;
        }

        private LastUpdateConfig getLastUpdate() {
            return lastUpdate;
        }

        private RemoteWarningConfig getRemoteWarning() {
            return remoteWarning;
        }

        private void merge(VersionsConfig other) {
            if (other == null) {
                return;
            }

            if (other.lastUpdate != null) {
                LastUpdateConfig localLastUpdate = this.lastUpdate;
                LastUpdateConfig remoteLastUpdate = other.lastUpdate;

                if (remoteLastUpdate == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteLastUpdate.description)) {
                    localLastUpdate.description = remoteLastUpdate.description;
                }

                if (StringUtils.isNotBlank(remoteLastUpdate.title)) {
                    localLastUpdate.title = remoteLastUpdate.title;
                }

                if (StringUtils.isNotBlank(remoteLastUpdate.url)) {
                    localLastUpdate.url = remoteLastUpdate.url;
                }

                if (StringUtils.isNotBlank(remoteLastUpdate.version)) {
                    localLastUpdate.version = remoteLastUpdate.version;
                }

                if (remoteLastUpdate.repeat != null) {
                    localLastUpdate.repeat = remoteLastUpdate.repeat;
                }
            }

            if (other.remoteBlock != null) {
                RemoteBlockConfig localRemoteBlock = this.remoteBlock;
                RemoteBlockConfig remoteRemoteBlock = other.remoteBlock;

                if (remoteRemoteBlock == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteRemoteBlock.description)) {
                    localRemoteBlock.description = remoteRemoteBlock.description;
                }

                if (StringUtils.isNotBlank(remoteRemoteBlock.title)) {
                    localRemoteBlock.title = remoteRemoteBlock.title;
                }

                if (remoteRemoteBlock.enabled != null) {
                    localRemoteBlock.enabled = remoteRemoteBlock.enabled;
                }
            }

            if (other.remoteWarning != null) {
                RemoteWarningConfig localRemoteWarning = this.remoteWarning;
                RemoteWarningConfig remoteRemoteWarning = other.remoteWarning;

                if (remoteRemoteWarning == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteRemoteWarning.description)) {
                    localRemoteWarning.description = remoteRemoteWarning.description;
                }

                if (StringUtils.isNotBlank(remoteRemoteWarning.title)) {
                    localRemoteWarning.title = remoteRemoteWarning.title;
                }

                if (remoteRemoteWarning.repeat != null) {
                    localRemoteWarning.repeat = remoteRemoteWarning.repeat;
                }

                if (remoteRemoteWarning.enabled != null) {
                    localRemoteWarning.enabled = remoteRemoteWarning.enabled;
                }
            }

            if (other.requiredVersion != null) {
                RequiredVersionConfig localRequiredVerion = this.requiredVersion;
                RequiredVersionConfig remoteRequiredVersion = other.requiredVersion;

                if (remoteRequiredVersion == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteRequiredVersion.title)) {
                    localRequiredVerion.title = remoteRequiredVersion.title;
                }

                if (StringUtils.isNotBlank(remoteRequiredVersion.version)) {
                    localRequiredVerion.version = remoteRequiredVersion.version;
                }

                if (StringUtils.isNotBlank(remoteRequiredVersion.url)) {
                    localRequiredVerion.url = remoteRequiredVersion.url;
                }

                if (StringUtils.isNotBlank(remoteRequiredVersion.description)) {
                    localRequiredVerion.description = remoteRequiredVersion.description;
                }
            }
        }
    }

    /**
     * Two service strings read from the keys shown. The top-level merge replaces each only with a
     * non-blank value, so an empty string in the incoming document leaves the local one in place.
     */
    public static final class ServicesConfig {

        @SerializedName("uol-host-logo-service")
        String uolHostLogoService;

        @SerializedName("tracking-base-url")
        String trackingBaseUrl;

        private String getUolHostLogoService() {
            return uolHostLogoService;
        }

        private String getTrackingBaseUrl() {
            return trackingBaseUrl;
        }

        private void merge(ServicesConfig other) {
            if (other == null) {
                return;
            }

            if (StringUtils.isNotBlank(other.uolHostLogoService)) {
                this.uolHostLogoService = other.uolHostLogoService;
            }

            if (StringUtils.isNotBlank(other.trackingBaseUrl)) {
                this.trackingBaseUrl = other.trackingBaseUrl;
            }
        }
    }

    /**
     * Holds the banner and interstitial blocks. The top-level merge writes their fields into the
     * existing local objects, so both blocks must be present locally before an incoming document
     * that carries them is merged.
     */
    public static final class AdsConfig {

        @SerializedName("banner")
        BannerConfig banner;

        @SerializedName("interstitial")
        public InterstitialConfig interstitial;

        private BannerConfig getBanner() {
            return banner;
        }

        private InterstitialConfig getInterstitial() {
            return interstitial;
        }

        private void merge(AdsConfig other) {
            if (other == null) {
                return;
            }

            if (other.banner != null) {
                BannerConfig localBanner = this.banner;
                BannerConfig remoteBanner = other.banner;

                if (remoteBanner == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteBanner.adUnit)) {
                    localBanner.adUnit = remoteBanner.adUnit;
                }
            }

            if (other.interstitial != null) {
                InterstitialConfig localInterstitial = this.interstitial;
                InterstitialConfig remoteInterstitial = other.interstitial;

                if (remoteInterstitial == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteInterstitial.adUnit)) {
                    localInterstitial.adUnit = remoteInterstitial.adUnit;
                }

                if (StringUtils.isNotBlank(remoteInterstitial.homeAdUnit)) {
                    localInterstitial.homeAdUnit = remoteInterstitial.homeAdUnit;
                }

                if (remoteInterstitial.start != null) {
                    localInterstitial.start = remoteInterstitial.start;
                }

                if (remoteInterstitial.step != null) {
                    localInterstitial.step = remoteInterstitial.step;
                }
            }
        }
    }

    public static final class BannerConfig {

        @SerializedName("ad-unit")
        String adUnit;

        private String getAdUnit() {
            return adUnit;
        }

        private void merge(BannerConfig other) {
            if (other == null) {
                return;
            }

            if (StringUtils.isNotBlank(other.adUnit)) {
                this.adUnit = other.adUnit;
            }
        }
    }

    /**
     * Interstitial settings: two ad-unit strings and two integers, start and step. The strings
     * follow the blank-skip rule and the integers the non-null rule.
     */
    public static final class InterstitialConfig {

        @SerializedName("ad-unit")
        public String adUnit;

        @SerializedName("home-ad-unit")
        String homeAdUnit;

        /**
         * start and step are plain integers with no range checks anywhere here. Any non-null
         * incoming value, including zero or a negative number, replaces the local one.
         */
        @SerializedName("start")
        public Integer start;

        @SerializedName("step")
        public Integer step;

        private String getAdUnit() {
            return adUnit;
        }

        private String getHomeAdUnit() {
            return homeAdUnit;
        }

        private Integer getStart() {
            return start;
        }

        private Integer getStep() {
            return step;
        }

        private void merge(InterstitialConfig other) {
            if (other == null) {
                return;
            }

            if (StringUtils.isNotBlank(other.adUnit)) {
                this.adUnit = other.adUnit;
            }

            if (StringUtils.isNotBlank(other.homeAdUnit)) {
                this.homeAdUnit = other.homeAdUnit;
            }

            if (other.start != null) {
                this.start = other.start;
            }

            if (other.step != null) {
                this.step = other.step;
            }
        }
    }

    /**
     * E-mail settings: three texts and a list of per-server entries. The top-level merge updates
     * the texts when they are non-blank and merges the servers by domain.
     */
    public static final class EmailConfig {

        @SerializedName("terms-of-use-url")
        public String termsOfUseUrl;

        /**
         * The Java field name differs from its key. The JSON key is signature-default, and
         * getSignatureDefault reads this field. Renaming the field is free, but changing the key
         * would break parsing of existing documents.
         */
        @SerializedName("signature-default")
        public String signature;

        @SerializedName("default-sender")
        public String defaultSender;

        /**
         * Owned list that merges grow: an incoming server with an unknown domain is appended as
         * the same object that was passed in, not as a copy.
         */
        @SerializedName("servers")
        public List<ServerConfig> servers;

        private String getTermsOfUseUrl() {
            return termsOfUseUrl;
        }

        private String getSignatureDefault() {
            return signature;
        }

        private List<ServerConfig> getServers() {
            return servers;
        }

        private void merge(EmailConfig other) {
            if (other == null) {
                return;
            }

            if (StringUtils.isNotBlank(other.termsOfUseUrl)) {
                this.termsOfUseUrl = other.termsOfUseUrl;
            }

            if (StringUtils.isNotBlank(other.signature)) {
                this.signature = other.signature;
            }

            if (StringUtils.isNotBlank(other.defaultSender)) {
                this.defaultSender = other.defaultSender;
            }

            boolean exists;
            List<ServerConfig> notExistingSpecialServers = new ArrayList<>();

            if (other.servers != null) {
                for (int i = 0; i < other.servers.size(); i++) {
                    ServerConfig remoteServerConfig = other.servers.get(i);

                    exists = false;
                    for (int j = 0; j < this.servers.size(); j++) {
                        if (StringUtils.equalsIgnoreCase(remoteServerConfig.domain, this.servers.get(j).domain)) {
                            this.servers.get(j).merge(remoteServerConfig);
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        notExistingSpecialServers.add(remoteServerConfig);
                    }
                }

                for (ServerConfig item : notExistingSpecialServers) {
                    this.servers.add(item);
                }
            }
        }
    }

    /**
     * One mail server entry, identified by its domain when server lists are merged. Its strings
     * follow the blank-skip rule and its numbers and booleans the non-null rule, with
     * passwordRecoveryUrl as the one field merge always overwrites.
     */
    public static final class ServerConfig {

        @SerializedName("name")
        public String serverName;

        @SerializedName("domain")
        public String domain;

        @SerializedName("login-error-handling")
        public LoginErrorConfig loginErrorHandling;

        @SerializedName("status-account")
        public StatusAccountConfig statusAccount;

        @SerializedName("password-recovery-url")
        public String passwordRecoveryUrl;

        /**
         * This is a Double, so a fractional JSON number is accepted here, while the other counts
         * in this class are Integers. No unit is shown.
         */
        @SerializedName("max-attachment-size")
        public Double maxAttachmentSize;

        @SerializedName("max-recipients")
        public Integer maxRecipients;

        @SerializedName("incoming-host")
        public String incomingHost;

        @SerializedName("incoming-port")
        public Integer incomingPort;

        @SerializedName("incoming-ssl")
        public Boolean incomingSsl;

        @SerializedName("outgoing-host")
        public String outgoingHost;

        @SerializedName("outgoing-port")
        public Integer outgoingPort;

        @SerializedName("outgoing-ssl")
        public Boolean outgoingSsl;

        @SerializedName("connection-timeout")
        public Integer connectionTimeout;

        @SerializedName("getdata-timeout")
        Integer getdataTimeout;

        @SerializedName("folders")
        public List<FolderConfig> folders;

        private String getServerName() {
            return serverName;
        }

        private String getDomain() {
            return domain;
        }

        private String getPasswordRecoveryUrl() {
            return passwordRecoveryUrl;
        }

        private StatusAccountConfig getStatusAccount() {
            return statusAccount;
        }

        private LoginErrorConfig getLoginErrorHandling() {
            return loginErrorHandling;
        }

        private Double getMaxAttachmentSize() {
            return maxAttachmentSize;
        }

        private Integer getMaxRecipients() {
            return maxRecipients;
        }

        private String getIncomingHost() {
            return incomingHost;
        }

        private Integer getIncomingPort() {
            return incomingPort;
        }

        private Boolean getIncomingSsl() {
            return incomingSsl;
        }

        private String getOutgoingHost() {
            return outgoingHost;
        }

        private Integer getOutgoingPort() {
            return outgoingPort;
        }

        private Boolean getOutgoingSsl() {
            return outgoingSsl;
        }

        private Integer getConnectionTimeout() {
            return connectionTimeout;
        }

        private Integer getGetdataTimeout() {
            return getdataTimeout;
        }

        private List<FolderConfig> getFolders() {
            return folders;
        }

        /**
         * Updates this server in place from an incoming entry that matched it by domain. It
         * handles the scalar fields first, then the status-account and login-error blocks, which
         * are created locally when missing, and last the folders, which are matched by numeric
         * type.
         */
        public void merge(ServerConfig other) {
            if (other == null) {
                return;
            }

            // Matching already required the domains to be equal ignoring case, so this line can
            // only change letter case. Example: a local domain x becomes X when the incoming entry
            // spells it that way.
            if (StringUtils.isNotBlank(other.domain)) {
                this.domain = other.domain;
            }

            // Unlike the other scalar fields, this one is assigned on every merge. If the incoming
            // url is absent or UrlValidator.isHttpUrl rejects it, the local value becomes the
            // empty string and is not kept.
            this.passwordRecoveryUrl = UrlValidator.isHttpUrl(other.passwordRecoveryUrl) ? other.passwordRecoveryUrl : "";

            if (StringUtils.isNotBlank(other.incomingHost)) {
                this.incomingHost = other.incomingHost;
            }

            if (StringUtils.isNotBlank(other.serverName)) {
                this.serverName = other.serverName;
            }

            if (StringUtils.isNotBlank(other.outgoingHost)) {
                this.outgoingHost = other.outgoingHost;
            }

            if (other.incomingSsl != null) {
                this.incomingSsl = other.incomingSsl;
            }

            if (other.outgoingSsl != null) {
                this.outgoingSsl = other.outgoingSsl;
            }

            if (other.maxRecipients != null) {
                this.maxRecipients = other.maxRecipients;
            }

            if (other.connectionTimeout != null) {
                this.connectionTimeout = other.connectionTimeout;
            }

            if (other.getdataTimeout != null) {
                this.getdataTimeout = other.getdataTimeout;
            }

            if (other.incomingPort != null) {
                this.incomingPort = other.incomingPort;
            }

            if (other.maxAttachmentSize != null) {
                this.maxAttachmentSize = other.maxAttachmentSize;
            }

            if (other.outgoingPort != null) {
                this.outgoingPort = other.outgoingPort;
            }

            // A missing local status block is created on demand so remote values have a target.
            // Only the values the remote block holds apply; absent ones read as active and no
            // alert.
            if (other.statusAccount != null) {
                if (this.statusAccount == null) {
                    this.statusAccount = new StatusAccountConfig();
                }

                StatusAccountConfig localStatusAccount = this.statusAccount;
                StatusAccountConfig remoteStatusAccount = other.statusAccount;

                if (remoteStatusAccount == null) {
                    return;
                }

                if (StringUtils.isNotBlank(remoteStatusAccount.alertMessage)) {
                    localStatusAccount.alertMessage = remoteStatusAccount.alertMessage;
                }

                if (remoteStatusAccount.active != null) {
                    localStatusAccount.active = remoteStatusAccount.active;
                }

                if (remoteStatusAccount.showAlert != null) {
                    localStatusAccount.showAlert = remoteStatusAccount.showAlert;
                }
            }

            // A missing local login-error block is created first. It starts with enabled false and
            // null texts, so the only values it ends up with are the ones the incoming block
            // supplies.
            if (other.loginErrorHandling != null) {
                if (this.loginErrorHandling == null) {
                    this.loginErrorHandling = new LoginErrorConfig();
                }

                LoginErrorConfig localLoginErrorHandling = this.loginErrorHandling;
                LoginErrorConfig remoteLoginErrorHandling = other.loginErrorHandling;

                if (remoteLoginErrorHandling == null) {
                    return;
                }

                if (remoteLoginErrorHandling.enabled != null) {
                    localLoginErrorHandling.enabled = remoteLoginErrorHandling.enabled;
                }

                if (StringUtils.isNotBlank(remoteLoginErrorHandling.alertMessage)) {
                    localLoginErrorHandling.alertMessage = remoteLoginErrorHandling.alertMessage;
                }

                // The url is copied through getAlertUrl, not read from the field. That call also
                // writes the normalized url back into the incoming object, so both sides end up
                // with the same prefixed string.
                if (StringUtils.isNotBlank(remoteLoginErrorHandling.alertUrl)) {
                    localLoginErrorHandling.alertUrl = remoteLoginErrorHandling.getAlertUrl();
                }
            }

            // Folders are matched by numeric type. For each incoming folder, the first local
            // folder with an equal type takes its non-null order and its non-blank imapName and
            // viewName. Folders with no match are appended after the scan. Both type values must
            // be non-null, and the local folders list must be non-null whenever the incoming one
            // is.
            boolean exists;
            List<FolderConfig> notExistingSpecialFolders = new ArrayList<>();

            if (other.folders != null) {
                for (int i = 0; i < other.folders.size(); i++) {
                    FolderConfig remoteFolderConfig = other.folders.get(i);

                    exists = false;
                    for (int j = 0; j < this.folders.size(); j++) {
                        // Types are compared as int values because == between two Integer objects
                        // compares references. Two separately boxed values of 1000 are not the
                        // same object and would fail a reference test, even though their numbers
                        // are equal.
                        if (remoteFolderConfig.type.intValue() == this.folders.get(j).type.intValue()) {
                            exists = true;
                            FolderConfig localFolderConfig = this.folders.get(j);

                            if (remoteFolderConfig == null) {
                                break;
                            }

                            // The type already equals the matched value at this point, so this
                            // assignment only swaps in the incoming Integer object.
                            if (remoteFolderConfig.type != null) {
                                localFolderConfig.type = remoteFolderConfig.type;
                            }

                            if (remoteFolderConfig.order != null) {
                                localFolderConfig.order = remoteFolderConfig.order;
                            }

                            if (StringUtils.isNotBlank(remoteFolderConfig.imapName)) {
                                localFolderConfig.imapName = remoteFolderConfig.imapName;
                            }

                            if (StringUtils.isNotBlank(remoteFolderConfig.viewName)) {
                                localFolderConfig.viewName = remoteFolderConfig.viewName;
                            }

                            break;
                        }
                    }

                    if (!exists) {
                        notExistingSpecialFolders.add(remoteFolderConfig);
                    }
                }

                // Example: local folders of types 1 and 2 with incoming types 2 and 5 update
                // folder 2 in place and append folder 5. An incoming list holding type 5 twice
                // appends both entries, since appended folders are not scanned.
                for (FolderConfig item : notExistingSpecialFolders) {
                    this.folders.add(item);
                }
            }
        }
    }

    /**
     * One folder entry. type is the key used for matching in ServerConfig.merge, and order,
     * imapName and viewName are the attributes that merge copies over.
     */
    public static final class FolderConfig {

        @SerializedName("type")
        public Integer type;

        @SerializedName("imap-name")
        public String imapName;

        @SerializedName("view-name")
        public String viewName;

        @SerializedName("order")
        public Integer order;

        private Integer getType() {
            return type;
        }

        private String getImapName() {
            return imapName;
        }

        private String getViewName() {
            return viewName;
        }

        private Integer getOrder() {
            return order;
        }

        private void merge(FolderConfig other) {
            if (other == null) {
                return;
            }

            if (other.type != null) {
                this.type = other.type;
            }

            if (other.order != null) {
                this.order = other.order;
            }

            if (StringUtils.isNotBlank(other.imapName)) {
                this.imapName = other.imapName;
            }

            if (StringUtils.isNotBlank(other.viewName)) {
                this.viewName = other.viewName;
            }
        }
    }

    /**
     * Login-error settings: a flag, an alert message and an alert url. getAlertUrl normalizes the
     * url when it is read.
     */
    public static final class LoginErrorConfig {

        /**
         * Instances built through the constructor, such as the one ServerConfig.merge creates when
         * the local block is missing, start with this flag false and not null.
         */
        @SerializedName("enabled")
        public Boolean enabled = false;

        @SerializedName("alert-message")
        public String alertMessage;

        @SerializedName("alert-url")
        String alertUrl;

        private Boolean getEnabled() {
            return enabled;
        }

        private String getAlertMessage() {
            return alertMessage;
        }

        public String getAlertUrl() {
            if (!alertUrl.startsWith("http://") && !alertUrl.startsWith("https://"))
                alertUrl = "http://" + alertUrl;

            return alertUrl;
        }

        private void merge(LoginErrorConfig other) {
            if (other == null) {
                return;
            }

            if (other.enabled != null) {
                this.enabled = other.enabled;
            }

            if (StringUtils.isNotBlank(other.alertMessage)) {
                this.alertMessage = other.alertMessage;
            }

            if (StringUtils.isNotBlank(other.getAlertUrl())) {
                this.alertUrl = other.getAlertUrl();
            }
        }
    }

    /**
     * Status of an account. The accessors below turn missing values into defaults, so callers that
     * use getActive and getShowAlert never see null.
     */
    public static final class StatusAccountConfig {

        @SerializedName("active")
        public Boolean active;

        @SerializedName("show-alert")
        public Boolean showAlert;

        @SerializedName("alert-message")
        public String alertMessage;

        /** Accounts are active unless the config says otherwise. */
        public boolean getActive() {
            return active == null || active;
        }

        /**
         * This default is the opposite of getActive: a missing show-alert reads false. A status
         * block with no values at all therefore describes an active account with no alert shown.
         */
        public boolean getShowAlert() {
            return showAlert != null && showAlert;
        }

        private String getAlertMessage() {
            return alertMessage;
        }

        private void merge(StatusAccountConfig other) {
            if (other == null) {
                return;
            }

            if (StringUtils.isNotBlank(other.alertMessage)) {
                this.alertMessage = other.alertMessage;
            }

            if (other.active != null) {
                this.active = other.active;
            }

            if (other.showAlert != null) {
                this.showAlert = other.showAlert;
            }
        }
    }

    /**
     * Third-party switches. The key for dfp is the upper-case DFP, and Gson matches keys
     * case-sensitively, so a document that wrote dfp would leave this field null.
     */
    public static final class ThirdPartyConfig {

        @SerializedName("DFP")
        public DfpConfig dfp;

        @SerializedName("analytics")
        public AnalyticsConfig analytics;

        private DfpConfig getDfp() {
            return dfp;
        }

        private AnalyticsConfig getAnalytics() {
            return analytics;
        }

        private void merge(ThirdPartyConfig other) {
            if (other == null) {
                return;
            }

            if (other.dfp != null) {
                DfpConfig localDfp = this.dfp;
                DfpConfig remoteDfp = other.dfp;

                if (remoteDfp == null) {
                    return;
                }

                if (remoteDfp.block != null) {
                    localDfp.block = remoteDfp.block;
                }
            }

            if (other.analytics != null) {
                AnalyticsConfig localAnalytics = this.analytics;
                AnalyticsConfig remoteAnalytics = other.analytics;

                if (remoteAnalytics == null) {
                    return;
                }

                if (remoteAnalytics.block != null) {
                    localAnalytics.block = remoteAnalytics.block;
                }
            }
        }
    }

    /**
     * A single block flag. Null means the document did not send one, and the top-level merge then
     * keeps the local flag.
     */
    public static final class DfpConfig {

        @SerializedName("block")
        public Boolean block;

        private Boolean getBlock() {
            return block;
        }

        private void merge(DfpConfig other) {
            if (other == null) {
                return;
            }

            if (other.block != null) {
                this.block = other.block;
            }
        }
    }

    /**
     * Same shape as DfpConfig: one block flag, merged when non-null.
     */
    public static final class AnalyticsConfig {

        @SerializedName("block")
        public Boolean block;

        private Boolean getBlock() {
            return block;
        }

        private void merge(AnalyticsConfig other) {
            if (other == null) {
                return;
            }

            if (other.block != null) {
                this.block = other.block;
            }
        }
    }

    public static final class BlockConfig {

        @SerializedName("block")
        private Boolean block;

        private Boolean getBlock() {
            return block;
        }

        private void merge(BlockConfig other) {
            if (other == null) {
                return;
            }

            if (other.block != null) {
                this.block = other.block;
            }
        }
    }

    /**
     * Wraps the ComscoreBean. The top-level merge passes an incoming bean to the local bean's own
     * merge and does not replace the reference.
     */
    public static final class TrackingConfig {

        @SerializedName("comscore")
        public ComscoreBean comscore;

        private ComscoreBean getComscore() {
            return comscore;
        }

        private void merge(TrackingConfig other) {
            if (other == null) {
                return;
            }

            if (other.comscore != null) {
                this.comscore.merge(other.comscore);
            }
        }
    }

    /**
     * Five fields: version, title, description and url as strings, which are skipped when blank,
     * and repeat as an Integer, which is skipped when null.
     */
    public static final class LastUpdateConfig {

        @SerializedName("version")
        String version;

        @SerializedName("title")
        String title;

        @SerializedName("description")
        String description;

        @SerializedName("url")
        String url;

        @SerializedName("repeat")
        Integer repeat;

        private String getVersion() {
            return version;
        }

        private String getTitle() {
            return title;
        }

        private String getDescription() {
            return description;
        }

        private String getUrl() {
            return url;
        }

        private Integer getRepeat() {
            return repeat;
        }

        private void merge(LastUpdateConfig other) {
            if (other == null) {
                return;
            }

            if (StringUtils.isNotBlank(other.description)) {
                this.description = other.description;
            }

            if (StringUtils.isNotBlank(other.title)) {
                this.title = other.title;
            }

            if (StringUtils.isNotBlank(other.url)) {
                this.url = other.url;
            }

            if (StringUtils.isNotBlank(other.version)) {
                this.version = other.version;
            }

            if (other.repeat != null) {
                this.repeat = other.repeat;
            }
        }
    }

    /**
     * enabled is a Boolean that is replaced whenever non-null; title and description are strings
     * that are replaced only when non-blank.
     */
    public static final class RemoteBlockConfig {

        @SerializedName("enabled")
        Boolean enabled;

        @SerializedName("title")
        String title;

        @SerializedName("description")
        String description;

        private Boolean getEnabled() {
            return enabled;
        }

        private String getTitle() {
            return title;
        }

        private String getDescription() {
            return description;
        }

        private void merge(RemoteBlockConfig other) {
            if (other == null) {
                return;
            }

            if (StringUtils.isNotBlank(other.description)) {
                this.description = other.description;
            }

            if (StringUtils.isNotBlank(other.title)) {
                this.title = other.title;
            }

            if (other.enabled != null) {
                this.enabled = other.enabled;
            }
        }
    }

    /**
     * Same shape as RemoteBlockConfig plus an Integer repeat, which merge replaces whenever it is
     * non-null.
     */
    public static final class RemoteWarningConfig {

        @SerializedName("enabled")
        Boolean enabled;

        @SerializedName("title")
        String title;

        @SerializedName("description")
        String description;

        @SerializedName("repeat")
        Integer repeat;

        private Boolean getEnabled() {
            return enabled;
        }

        private String getTitle() {
            return title;
        }

        private String getDescription() {
            return description;
        }

        private Integer getRepeat() {
            return repeat;
        }

        private void merge(RemoteWarningConfig other) {
            if (other == null) {
                return;
            }

            if (StringUtils.isNotBlank(other.description)) {
                this.description = other.description;
            }

            if (StringUtils.isNotBlank(other.title)) {
                this.title = other.title;
            }

            if (other.repeat != null) {
                this.repeat = other.repeat;
            }

            if (other.enabled != null) {
                this.enabled = other.enabled;
            }
        }
    }

    /**
     * Four strings, each replaced during merges only when the incoming value is non-blank.
     */
    public static final class RequiredVersionConfig {

        @SerializedName("version")
        String version;

        @SerializedName("title")
        String title;

        @SerializedName("description")
        String description;

        @SerializedName("url")
        String url;

        private String getVersion() {
            return version;
        }

        private String getTitle() {
            return title;
        }

        private String getDescription() {
            return description;
        }

        private String getUrl() {
            return url;
        }

        private void merge(RequiredVersionConfig other) {
            if (other == null) {
                return;
            }

            if (StringUtils.isNotBlank(other.title)) {
                this.title = other.title;
            }

            if (StringUtils.isNotBlank(other.version)) {
                this.version = other.version;
            }

            if (StringUtils.isNotBlank(other.url)) {
                this.url = other.url;
            }

            if (StringUtils.isNotBlank(other.description)) {
                this.description = other.description;
            }
        }
    }

        /**
         * Logging settings exposed to LogConfigBean users through the overridden isEnabled and
         * getLoggersList. The Gson-filled fields stay private to this class.
         */
        public static final class LogConfig extends LogConfigBean {
                
                @SerializedName("enabled")
                private Boolean enabled;

                @SerializedName("loggers")
                private List<LoggerConfig> loggers;

                /**
                 * A missing enabled key reads as disabled.
                 */
                @Override
                public boolean isEnabled() {
                        return enabled != null && enabled;
                }

                /**
                 * Returns a new list on each call, holding the same LoggerConfig objects. Adding
                 * to or removing from the result does not change loggers, but changing an element
                 * does. loggers must be non-null here, because the ArrayList copy constructor
                 * reads it.
                 */
                @Override
                public List<LoggerConfigBean> getLoggersList() {
                        return new ArrayList<>(loggers);
                }

                /**
                 * Merges an incoming log section in place. The enabled flag is copied when the
                 * incoming one is non-null. Each incoming logger updates the first local logger
                 * with the same name, ignoring case, and loggers with no match are appended after
                 * the scan. The incoming logger list is read only when it is non-null, and the
                 * local loggers must then be non-null too.
                 */
                public void merge(LogConfig other) {
                        if (other == null) {
                                return;
                        }

                        // isEnabled here gives the same value as the stored flag, which was just
                        // checked to be non-null.
                        if (other.enabled != null) {
                                this.enabled = other.isEnabled();
                        }

                boolean exists;

                List<LoggerConfigBean> notExistingLoggers = new ArrayList<>();
                if (other.loggers != null) {
                    for (int i = 0; i < other.getLoggersList().size(); i++) {
                        LoggerConfigBean bean = other.getLoggersList().get(i);
                        exists = false;

                        for (int j = 0; j < this.getLoggersList().size(); j++) {
                            LoggerConfigBean thisBean = this.getLoggersList().get(j);
                            boolean same = StringUtils.equalsIgnoreCase(bean.getName(), thisBean.getName());


                            if (!same) {
                                // Não mexe caso seja de tipo de log diferente
                                continue;
                            }

                            exists = true;
                            
                            // The casts hold because both lists are declared as
                            // List<LoggerConfig>; getLoggersList only widens the element type of
                            // its copy.
                            LoggerConfig localLogger = (LoggerConfig) thisBean;
                            LoggerConfig remoteLogger = (LoggerConfig) bean;

                            if (remoteLogger == null) {
                                break;
                            }

                            // An incoming false disables a local logger. A missing flag keeps the
                            // local one.
                            if (remoteLogger.enabled != null) {
                                localLogger.enabled = remoteLogger.isEnabled();
                            }

                            // The names already matched ignoring case, so this only adopts the
                            // incoming spelling, for example changing Net to NET.
                            if (StringUtils.isNotBlank(remoteLogger.getName())) {
                                localLogger.name = remoteLogger.getName();
                            }

                            if (StringUtils.isNotBlank(remoteLogger.logLevel)) {
                                localLogger.logLevel = remoteLogger.logLevel;
                            }

                            break;
                        }

                        // The logger is queued here and appended only after every incoming logger
                        // has been scanned. Two incoming loggers with the same new name are
                        // therefore both appended.
                        if (!exists) {
                            notExistingLoggers.add(bean);
                        }
                    }

                    for (LoggerConfigBean item : notExistingLoggers) {
                        // getLoggersList() returns a copy, so add to the backing list
                        this.loggers.add((LoggerConfig) item);
                    }
                }
            }
        }

        /**
         * One logger entry: a name used for matching, an enabled flag and a log-level string
         * parsed on demand.
         */
        public static final class LoggerConfig extends LoggerConfigBean {
                
                @SerializedName("enabled")
                Boolean enabled;

                @SerializedName("name")
                String name;

                @SerializedName("log-level")
                String logLevel;

        /**
         * Not filled from JSON. getLogLevel sets it on the first call and reuses it after that.
         * merge rewrites only logLevel, so the value cached before a merge is the one returned
         * afterwards.
         */
        private UOLLogLevel parsedLogLevel;

                @Override
                public String getName() {
                        return name;
                }

                @Override
                public boolean isEnabled() {
                        return enabled != null && enabled;
                }

                @Override
                public UOLLogLevel getLogLevel() {

            // The log level is parsed once with UOLLogLevel.valueOf, which needs the exact
            // constant name. ERROR parses, but error or a null logLevel throws, and the catch
            // handles that.
            if (parsedLogLevel == null) {
                try {
                    parsedLogLevel = UOLLogLevel.valueOf(logLevel);
                } catch (Exception e) {
                    new StringBuilder("Erro no parser do logLevel: ").append(logLevel);

                    // Any value that fails to parse, whether null, unknown or spelled in a
                    // different case, falls back to ERROR. That fallback is then cached like a
                    // parsed value.
                    parsedLogLevel = UOLLogLevel.ERROR;
                }
            }

            return parsedLogLevel;
        }

        private void merge(LoggerConfig other) {
                        if (other == null) {
                                return;
                        }

                        if (other.enabled != null) {
                                this.enabled = other.isEnabled();
                        }

                        if (StringUtils.isNotBlank(other.getName())) {
                                this.name = other.getName();
                        }

                        if (StringUtils.isNotBlank(other.logLevel)) {
                                this.logLevel = other.logLevel;
                        }
                }
        }

        /**
         * Fabric settings exposed to FabricConfigBean users through isEnabled and
         * getComponentsList. A missing enabled key reads as false.
         */
        public static final class FabricConfig extends FabricConfigBean {
                
                @SerializedName("enabled")
                private Boolean enabled;

                @SerializedName("components")
                private List<FabricComponentConfig> components;

                @Override
                public boolean isEnabled() {
                        return enabled != null && enabled;
                }

                /**
                 * Returns a new list on each call that shares the FabricComponentConfig objects.
                 * components must be non-null here.
                 */
                @Override
                public List<FabricComponentConfigBean> getComponentsList() {
                        return new ArrayList<FabricComponentConfigBean>(components);
                }

                /**
                 * Merges incoming Fabric settings in place. The enabled flag is copied when
                 * non-null. Each incoming component updates the first local component whose name
                 * is equal ignoring case, and components with no match are appended after the
                 * scan, so they are not matched again within the same call.
                 */
                public void merge(FabricConfig other) {
                        if (other == null) {
                                return;
                        }

                        if (other.enabled != null) {
                                this.enabled = other.isEnabled();
                        }

                boolean exists;

                List<FabricComponentConfigBean> notExistingComponents = new ArrayList<>();
                if (other.components != null) {
                    for (int i = 0; i < other.getComponentsList().size(); i++) {
                        FabricComponentConfigBean bean = other.getComponentsList().get(i);
                        exists = false;

                        for (int j = 0; j < this.getComponentsList().size(); j++) {
                            FabricComponentConfigBean thisBean = this.getComponentsList().get(j);
                            boolean same = StringUtils.equalsIgnoreCase(bean.getName(), thisBean.getName());


                            if (!same) {
                                // Não mexe caso seja de componente diferente
                                continue;
                            }

                            exists = true;

                            // The casts hold because components is declared as
                            // List<FabricComponentConfig>; the list copy only widens the element
                            // type.
                            FabricComponentConfig localComponent = (FabricComponentConfig) thisBean;
                FabricComponentConfig remoteComponent = (FabricComponentConfig) bean;

                if (remoteComponent == null) {
                                break;
                            }

                if (remoteComponent.enabled != null) {
                                    localComponent.enabled = remoteComponent.isEnabled();
                            }

                // The names already matched ignoring case, so this can only change the spelling's
                // letter case.
                if (StringUtils.isNotBlank(remoteComponent.getName())) {
                                    localComponent.name = remoteComponent.getName();
                            }

                            break;
                        }

                        if (!exists) {
                            notExistingComponents.add(bean);
                        }
                    }

                    for (FabricComponentConfigBean item : notExistingComponents) {
                        // getComponentsList() returns a copy, so add to the backing list
                        this.components.add((FabricComponentConfig) item);
                    }
                }
            }
        }

        /**
         * One Fabric component: a name used for matching and an enabled flag, which reads false
         * when missing.
         */
        public static final class FabricComponentConfig extends FabricComponentConfigBean {
                
                @SerializedName("enabled")
                Boolean enabled;

                @SerializedName("name")
                String name;

                @Override
                public String getName() {
                        return name;
                }

                @Override
                public boolean isEnabled() {
                        return enabled != null && enabled;
                }

                private void merge(FabricComponentConfig other) {
                        if (other == null) {
                                return;
                        }

            if (other.enabled != null) {
                this.enabled = other.isEnabled();
            }

                        if (StringUtils.isNotBlank(other.getName())) {
                                this.name = other.getName();
            }
        }
    }
}
