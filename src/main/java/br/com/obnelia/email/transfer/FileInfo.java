/*
 * Holds a file's status code, name, path and length; the constructor and every accessor are
 * private, so instances can be created and read only from inside this class.
 */
package br.com.obnelia.email.transfer;

public final class FileInfo {

    private int status;

    private String name;

    private String path;

    /**
     * An int, so a length above Integer.MAX_VALUE cannot be stored.
     */
    private int length;

    private FileInfo(int status, String name, String path, int length) {
        this.status = status;
        this.name = name;
        this.path = path;
        this.length = length;
    }

    private int getStatus() {
        return status;
    }

    private void setStatus(int status) {
        this.status = status;
    }

    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private String getPath() {
        return path;
    }

    private void setPath(String path) {
        this.path = path;
    }

    private int getLength() {
        return length;
    }

    private void setLength(int length) {
        this.length = length;
    }

}
