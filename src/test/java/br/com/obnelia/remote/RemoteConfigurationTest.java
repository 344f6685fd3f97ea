/*
 * Checks that merging a remote configuration into a local one matches servers by domain regardless
 * of case, keeps local values where remote ones are blank, and appends remote servers the local
 * list lacks. Both sides are parsed from single-quoted JSON, the remote is merged into the local
 * object, and the local result is inspected.
 */
package br.com.obnelia.remote;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationTest {

    /**
     * A new Gson per call; its fromJson reads leniently, which is why the single-quoted test
     * strings parse.
     */
    private static RemoteConfiguration parse(String json) {
        return new Gson().fromJson(json, RemoteConfiguration.class);
    }

    @Test
    public void serverMergesByDomainAndUnknownServersAreAppended() {
        RemoteConfiguration local = parse("{'app-email':{'signature-default':'Local','servers':[{'name':'BOL',"
                + "'domain':'bol.com.br','incoming-host':'imap.local','outgoing-host':'smtp.local',"
                + "'password-recovery-url':'http://recover.local/',"
                + "'status-account':{'active':false,'show-alert':true,'alert-message':'Suspensa'}}]}}");
        // Remote blanks (signature and name are a single space) and the bad recovery URL test
        // which remote values are ignored or rejected.
        RemoteConfiguration remote = parse("{'app-email':{'signature-default':' ','servers':["
                + "{'domain':'BOL.com.br','name':' ','incoming-host':'imap.remote',"
                + "'password-recovery-url':'not a url','status-account':{'alert-message':'Em manutencao'}},"
                + "{'name':'Other','domain':'other.com'}]}}");

        local.merge(remote);

        RemoteConfiguration.EmailConfig email = local.getAppEmail();
        assertEquals("Local", email.signature);
        // Two servers: the remote BOL entry merged into the local one, and Other was appended
        // after it.
        assertEquals(2, email.servers.size());
        RemoteConfiguration.ServerConfig bol = email.servers.get(0);
        // The domain match ignores case, but the remote casing replaces the local one.
        assertEquals("BOL.com.br", bol.domain);
        assertEquals("imap.remote", bol.incomingHost);
        assertEquals("BOL", bol.serverName);
        // An invalid remote recovery URL clears the field rather than keeping the local URL.
        assertEquals("", bol.passwordRecoveryUrl);
        // A remote status that holds only a message keeps the local account state and alert
        assertEquals(Boolean.FALSE, bol.statusAccount.active);
        assertEquals(Boolean.TRUE, bol.statusAccount.showAlert);
        assertEquals("Em manutencao", bol.statusAccount.alertMessage);
        assertEquals("other.com", email.servers.get(1).domain);
    }
}
