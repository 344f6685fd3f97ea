/*
 * Lets a queue learn when an AsyncTask is done: the callback that BlockQueue attaches fires from
 * onPostExecute or onCancelled. params holds the arguments the queue passes to execute.
 */
package br.com.obnelia.email.mechanism.queue;

import android.os.AsyncTask;

/**
 * AsyncTask que avisa um callback ao terminar ou ao ser cancelada.
 */
public class QueuedTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	
	public interface TaskCallback {
	    void onPostExecute();
	    void onCancel();
	}
	
	
	/**
	 * Referência ao callback que espera que a task seja concluída.
	 */
    public TaskCallback callback = null;
    
    /**
     * Parâmetros repassados à task quando ela é executada pela fila.
     */
    public Params[] params = null;

    @SuppressWarnings("unused")
	private void setCallback(TaskCallback callback) {
		this.callback = callback;
	}
    
    @SuppressWarnings("unused")
	private void setParams(Params... params) {
		this.params = params;
	}
    
    @SuppressWarnings("unused")
	private Params[] getParams() {
    	return this.params;
    }
    
    /** Método modelo, sobrescrito pelas subclasses. */
	@Override
	public Result doInBackground(Params... params) {
		return null;
	}

	/** Após onCancelled() da task normal é chamada essa versão. */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A null callback means the task runs outside the queue, and nobody is notified.
		if (callback != null)
			callback.onCancel();
	}
	
	/** Após onPostExecute() da task normal é chamada essa versão. */
	@Override
	public void onPostExecute(Result result) {
		// A subclass that overrides this or onCancelled must call super; otherwise the callback is
		// skipped and BlockQueue never starts its next block.
		super.onPostExecute(result);
		if (callback != null)
			callback.onPostExecute();
	}
}
