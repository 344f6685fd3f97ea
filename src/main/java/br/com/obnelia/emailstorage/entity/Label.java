package br.com.obnelia.emailstorage.entity;

import java.io.Serializable;

/**
 * Serializable contact with a nullable id and address; both are null after the no-argument constructor.
 */
public class Label implements Serializable {

    public Long id;

    public String address;

    public Label() {
    }

    private Label(Long id) {
        this.id = id;
    }

    public Label(Long id, String address) {
        this.id = id;
        this.address = address;
    }

    private Long getId() {
        return id;
    }

    private void setId(Long id) {
        this.id = id;
    }

    private String getAddress() {
        return address;
    }

    private void setAddress(String address) {
        this.address = address;
    }

}
