/*
 * Reads users through the held UserDao: the primary user is the first row flagged IsPrimary, and
 * the email lookup takes the first exact match. Each finder returns null when the DAO is null or
 * nothing matches.
 */
package br.com.obnelia.emailstorage.persistence.dao;

import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.model.UserDao;

import java.util.List;

public final class UserQuery {

    public UserDao userDao;

    public UserQuery(UserDao userDao){
        this.userDao = null;
        this.userDao = userDao;
    }

    private List<User> listUsers()
    {
        java.util.List<User> users = null;
        if(userDao != null)
            users = userDao.queryBuilder().build().list();
        return users;
    }

    public final User getPrimaryUser()
    {
        User user = null;
        if(userDao != null)
        {
            java.util.List<User> users = userDao.queryBuilder()
                    .where(UserDao.Properties.IsPrimary.eq(Boolean.valueOf(true))).build().list();
            if(users != null && !users.isEmpty())
                user = users.get(0);
        }
        return user;
    }

    public final User findUserByEmail(String email)
    {
        User user = null;
        if(userDao != null)
        {
            // The cast to Object selects the single-value eq overload; the comparison is exact,
            // with no trimming or case folding.
            final List<User> users = userDao.queryBuilder().where(UserDao.Properties.Email.eq((Object) email)).build().list();
            if(users != null && !users.isEmpty())
                user = users.get(0);
        }
        return user;
    }
}
