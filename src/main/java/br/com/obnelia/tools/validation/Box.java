package br.com.obnelia.tools.validation;

/**
 * Wrapper que envolve um campo de formulário.<br>
 * Campos envolvidos pela Box não são obrigatórios.<br>
 * Esta <code>Box</code> é nullable por default (null).
 *
 * @param <T> tipo do valor envolvido
 *
 * @see RequiredField
 * @see ValueAdapterFactory
 */
public class Box<T> extends ValueHolder<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Needed so reflection and binding code can create an empty Box, whose value starts out null.
     */
    public Box() {
        // Construtor default
    }

    private Box(T value) {
        super(value);
    }
}
