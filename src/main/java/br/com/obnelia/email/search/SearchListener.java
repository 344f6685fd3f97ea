/*
 * Callbacks for a search: interim matches, a final list flagged server or local, or nothing.
 */
package br.com.obnelia.email.search;

import br.com.obnelia.emailstorage.entity.Message2;

import java.util.List;

public interface SearchListener {

    void onEmpty();

    void onResult(List<Message2> messages, boolean onServer);

    void onProgress(List<Message2> messages);

}
