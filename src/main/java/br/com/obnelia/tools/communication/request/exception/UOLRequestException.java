package br.com.obnelia.tools.communication.request.exception;

/**
 * Classe de exceções controladas no Android.
 */
@SuppressWarnings("serial")
public class UOLRequestException extends Exception {

    private static final long SERIAL_VERSION = 1L;

    /**
     * Construtor default da exceção
     */
    public UOLRequestException() {
        super();
    }

    /**
     * Construtor utilizado para criar uma nova exceção informando que algo inexperado aconteceu
     *
     * @param detailMessage mensagem de erro daquilo que causou a exceção.
     * @param throwable     exceção com a causa que gerou essa exceção
     */
    private UOLRequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Construtor utilizado para criar uma nova exceção informando que algo inexperado aconteceu
     *
     * @param detailMessage mensagem de erro daquilo que causou a exceção.
     */
    private UOLRequestException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Construtor utilizado para criar uma nova exceção informando que algo inexperado aconteceu
     *
     * @param throwable exceção com a causa que gerou essa exceção
     */
    public UOLRequestException(Throwable throwable) {
        // Wraps a cause. The message comes from the cause's toString, because the constructor that
        // takes a message is private.
        super(throwable);
    }
}
