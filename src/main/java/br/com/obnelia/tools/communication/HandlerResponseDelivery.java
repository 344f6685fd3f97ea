package br.com.obnelia.tools.communication;

import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * <p>
 * <code>ExecutorDelivery</code> do Volley que entrega as respostas pelo <code>Handler</code>
 * informado.
 * </p>
 */
public final class HandlerResponseDelivery extends ExecutorDelivery {

  public HandlerResponseDelivery(final Handler handler) {
    super(handler);
  }

  /**
   * Entrega o erro de uma requisição pelo <code>Handler</code> desta entrega.
   *
   * @param request requisição que deve notificar a resposta
   * @param error   erro retornado pela requisição
   */
  private void deliverError(final Request<?> request, final VolleyError error) {
    // Runs on the Handler passed to the constructor, not on the caller's thread.
    postError(request, error);
  }
}
