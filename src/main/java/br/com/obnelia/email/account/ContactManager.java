/*
 * Keeps recipient addresses as Label rows in the contacts table. saveContacts splits a
 * comma-separated recipient string and inserts each address, and loadContacts returns every stored
 * row. Database errors are swallowed in both.
 */
package br.com.obnelia.email.account;

import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.emailstorage.entity.Label;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.model.ContactsDao;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactManager {

    /**
     * TAG
     */
    private static final String TAG = ContactManager.class.getSimpleName();

    public static List<Label> loadContacts() {
        List<Label> loaded = null;
        ContactsDao contactsDao = DaoManager.getInstance(EmailApplication.getInstance().getApplicationContext()).daoSession.getContactsDao();

        try {
            // A failed load returns null, not an empty list.
            loaded = contactsDao.loadAll();
        } catch (Exception e) {
        }

        return loaded;
    }

    public static void saveContacts(String recipients) {
        if (!StringUtils.isBlank(recipients)) {
            String[] addresses = recipients.split(",");

            ContactsDao contactsDao = DaoManager.getInstance(EmailApplication.getInstance().getApplicationContext()).daoSession.getContactsDao();

            for (String address : addresses) {
                if (StringUtils.isNotBlank(address)) {
                    try {
                        // A failed insert is skipped and the remaining addresses are still tried.
                        contactsDao.insert(new Label(null, address.trim()));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

}
