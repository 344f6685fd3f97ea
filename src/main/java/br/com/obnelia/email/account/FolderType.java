package br.com.obnelia.email.account;

import br.com.obnelia.emailstorage.persistence.dao.FolderRepository;

/**
 * Folder types. A folder's type code is kept in Folder2.type; folders the server gives no
 * special-use attribute are stored as COMMON, whose code is FolderRepository.DEFAULT_FOLDER_TYPE.
 */
public enum FolderType {
    INBOX(1),
    SENT(2),
    DRAFT(4),
    DELETED(5),
    QUARANTINE(6),
    OUTBOX(7),
    COMMON(FolderRepository.DEFAULT_FOLDER_TYPE);

    public final int code;

    private FolderType(int code) {
        this.code = code;
    }

    /**
     * A null or unknown code is a COMMON folder.
     */
    public static FolderType fromCode(Integer code) {
        if (code != null) {
            for (FolderType type : values()) {
                if (type.code == code.intValue()) {
                    return type;
                }
            }
        }
        return COMMON;
    }
}
