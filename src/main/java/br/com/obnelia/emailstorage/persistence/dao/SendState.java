/*
 * Sending states with the integer codes stored in the message sent-state column, from NONE (-1) to
 * EDITING (3).
 */
package br.com.obnelia.emailstorage.persistence.dao;

public enum SendState {

    NONE(-1),
    PENDING_TO_SEND(0),
    SENDING(1),
    PENDING_TO_SAVE(2),
    EDITING(3);

    public int code;

    private SendState(int code){
        this.code = code;
    }

    private int getCode() {
        return this.code;
    }

}
