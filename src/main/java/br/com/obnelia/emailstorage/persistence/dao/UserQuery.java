package br.com.obnelia.emailstorage.persistence.dao;

import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.model.UserDao;

import java.util.List;

/**
 * User lookups that return null when no DAO was supplied or nothing matches.
 */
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
            users = userDao.queryBuilder().a().b();
        return users;
    }

    /**
     * If several users are flagged primary, whichever the query returns first wins.
     */
    public final User getPrimaryUser()
    {
        User user = null;
        if(userDao != null)
        {
            java.util.List<User> users = userDao.queryBuilder()
                    .a(UserDao.Properties.IsPrimary.a(Boolean.valueOf(true))).a().b();
            if(users != null && !users.isEmpty())
                user = users.get(0);
        }
        return user;
    }

    /**
     * Exact equality on Email, so case and whitespace must match the stored value.
     */
    public final User findUserByEmail(String email)
    {
        User user = null;
        if(userDao != null)
        {
            final List<User> users = userDao.queryBuilder().a(UserDao.Properties.Email.a((Object) email)).a().b();
            if(users != null && !users.isEmpty())
                user = users.get(0);
        }
        return user;
    }
}
