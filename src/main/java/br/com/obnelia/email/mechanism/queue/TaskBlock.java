/*
 * Pairs a QueuedTask with the id and priority that BlockQueue uses to replace duplicates and to
 * order its list; the queue reads the fields directly.
 */
package br.com.obnelia.email.mechanism.queue;

/**
 * Bloco da fila de prioridades: uma task com seu identificador e prioridade.
 */
public final class TaskBlock {
	/**
	 * Identificador do bloco na fila.
	 */
	public String id = null;
	/**
	 * Prioridade de execução do bloco.
	 */
	public BlockPriority priority = BlockPriority.UI_PREFETCH;
	
	/**
	 * QueuedTask que será executada.
	 */
	QueuedTask task = null;
	
	/**
	 * The UI_PREFETCH default is always overwritten here, so a null argument leaves priority null.
	 */
	public TaskBlock(String id, QueuedTask task, BlockPriority priority) {
		this.id	= id;
		this.task = task;
		this.priority = priority;
	}
	
	@SuppressWarnings("unused")
	private BlockPriority getPriority() {
		return this.priority;
	}
	
	@SuppressWarnings("unused")
	private void setPriority(BlockPriority priority) {
		this.priority = priority;
	}
	
	@SuppressWarnings("unused")
	private String getId() {
		return this.id;
	}
	
	@SuppressWarnings("unused")
	private QueuedTask getTask() {
		return this.task;
	}
}
