package br.com.obnelia.emailstorage.entity;

import java.io.Serializable;

/**
 * Serializable label with a nullable id and name; both are null after the no-argument constructor.
 */
public class Label implements Serializable {

    public Long id;

    public String name;

    public Label() {
    }

    private Label(Long id) {
        this.id = id;
    }

    public Label(Long id, String name) {
        this.id = id;
        this.name = name;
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

}
