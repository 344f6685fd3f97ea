/*
 * Represents a persisted mail folder for the greenDAO layer. It holds name, display name, unread
 * and total counts, type, position, child flag, depth, separator and owning user id as public
 * fields. Once a DaoSession is attached, getUser lazily loads the owning User and caches it with
 * the key it was loaded for, and the DAO helpers delete, update or refresh the row. Equality and
 * hashing depend only on the folder name, so folders from different rows with the same name
 * collide in sets and maps.
 */
package br.com.obnelia.emailstorage.entity;

import br.com.obnelia.emailstorage.persistence.dao.model.DaoSession;
import br.com.obnelia.emailstorage.persistence.dao.model.FolderDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

public class Folder2 implements Serializable {

    /**
     * Used to resolve relations
     */
    public transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    public transient FolderDao folderDao;

    public Folder2() {
    }

    private Folder2(Long id) {
        this.id = id;
    }

    /**
     * Copies every argument as given; no field is derived or checked.
     */
    public Folder2(Long id, String name, Integer unreadCount, Integer type, String displayName, Integer position, Integer totalCount, Boolean hasChildren, Integer depth, String separator, Long userId) {
        this.id = id;
        this.name = name;
        this.unreadCount = unreadCount;
        this.type = type;
        this.displayName = displayName;
        this.position = position;
        this.totalCount = totalCount;
        this.hasChildren = hasChildren;
        this.depth = depth;
        this.separator = separator;
        this.userId = userId;
    }

    private void attachSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // With a null session the DAO is cleared too, and each DAO helper then throws
        // DaoException.
        folderDao = daoSession != null ? daoSession.getFolderDao() : null;
    }

    private Long getId() {
        return id;
    }

    private void setId(Long id) {
        this.id = id;
    }

    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private Integer getUnreadCount() {
        return unreadCount;
    }

    private void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    private Integer getType() {
        return type;
    }

    private void setType(Integer type) {
        this.type = type;
    }

    private String getDisplayName() {
        return displayName;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    private Integer getPosition() {
        return position;
    }

    private void setPosition(Integer position) {
        this.position = position;
    }

    private Integer getTotalCount() {
        return totalCount;
    }

    private void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    private Boolean isVisible() {
        return hasChildren;
    }

    private void setHasChildren(Boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    private Integer getDepth() {
        return depth;
    }

    private void setDepth(Integer depth) {
        this.depth = depth;
    }

    private String getSeparator() {
        return separator;
    }

    private void setSeparator(String separator) {
        this.separator = separator;
    }

    private Long getUserId() {
        return userId;
    }

    private void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * To-one relationship, resolved when the key changes.
     */
    public User getUser() {
        Long __key = this.userId;
        // The user is reloaded when none is cached or when userId differs from the key of the
        // cached user. For example, changing userId from 1 to 2 makes the next call load user 2.
        if (user_Id == null || !user_Id.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            User userNew = daoSession.getUserDao().load(__key);
            // Only the paired assignment is locked, so user and user_Id always change together
            // even if two threads load at once.
            synchronized (this) {
                user = userNew;
                user_Id = __key;
            }
        }
        return user;
    }

    private void setUser(User user) {
        synchronized (this) {
            this.user = user;
            // Updating all three fields together means a following getUser returns this user
            // without a load.
            userId = user == null ? null : user.id;
            user_Id = userId;
        }
    }

    private void deleteFromDao() {
        if (folderDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        folderDao.delete(this);
    }

    private void updateInDao() {
        if (folderDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        folderDao.update(this);
    }

    private void refreshFromDao() {
        if (folderDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        folderDao.refresh(this);
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof, so equals(null) returns false before any field is
        // read.
        if (!(obj instanceof Folder2)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        Folder2 other = (Folder2) obj;
        // Throws NullPointerException when this folder's name is null; hashCode is derived from the
        // name to match.
        return this.name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, consistent with names that are equal hashing equally.
        return name == null ? 0 : name.hashCode();
    }

    public Long id;
    public String name;
    public Integer unreadCount;
    public Integer type;
    public String displayName;
    public Integer position;
    public Integer totalCount;
    public Boolean hasChildren;
    public Integer depth;
    public String separator;
    public Long userId;

    /**
     * Records which userId the cached user was loaded for; getUser compares it to decide whether
     * to reload.
     */
    public Long user_Id;
    public User user;

}
