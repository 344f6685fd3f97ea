package br.com.obnelia.tools.communication.request.listener;

/**
 * Classe base para ouvintes da resposta da requisição.
 *
 * @param <T> Classe do domínio da resposta esperada.
 */
public abstract class ResponseListenerBase<T> implements ResponseListener<T> {

    /**
     * Implementa nativamente o método de parse para poder ser utiliado de forma genérica e sem a
     * necessidade de implementação para todas as classes.
     */
    @Override
    public final T parseResponse(T response) {
        // Returns its argument unchanged. The method is final, so subclasses only supply the
        // callbacks.
        return response;
    }
}
