/*
 * Keeps one priority-ordered list of TaskBlocks and runs their tasks one at a time. enqueue posts
 * a BlockEnqueuer, which inserts the block and, if the queue is idle, posts a QueueDrainer.
 * executeNext then polls the head under lock and launches its task. The task's callback clears
 * currentBlock and calls executeNext again, so each block starts only after the previous one
 * finishes or is cancelled. running is cleared only when a poll finds the list empty.
 */
package br.com.obnelia.email.mechanism.queue;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Padrão singleton: uma fila de tarefas ordenada por prioridades.
 */
public class BlockQueue {
	
	/** TAG para debug de processamento da fila de prioridades. */
	private static final String TAG = BlockQueue.class.getSimpleName();
	
	/** Instância singleton da classe que é a fila de prioridades. */
	private static BlockQueue instance = null;
		
	/** Lista de elementos com prioridades diferentes para mensagens. */
	public LinkedList<TaskBlock> blocks = null;
	
	/** 
	 * TaskBlock que está em execução na fila de prioridades, ou seja 
	 * apenas ele está sendo processado nesse momento, o resto simplesmente 
	 * fica na mesma na lista esperando a vez.
	 */
	private TaskBlock currentBlock;
	
	/**
	 * Lock para garantir que a fila seja ordenada de forma correta.
	 */
	public final Object lock = new Object();
	
	/**
	 * Indica se a fila está sendo processada.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);

	private BlockQueue() {
		blocks = new LinkedList<TaskBlock>();
	}
	
	/**
	 * retorna uma instância singleton da fila de prioridades.
	 * 
	 * @return
	 */
	public static BlockQueue getInstance() {
		if (instance == null) {
			synchronized (BlockQueue.class) {
				if (instance == null) {
					instance = new BlockQueue();
				}
			}
		}
		return instance;
	}
	
    /** Runnable que enfileira o bloco e inicia o processamento da fila, se parado. */
	private final class BlockEnqueuer implements Runnable {
		TaskBlock block = null;
		public BlockEnqueuer(TaskBlock block) {
			this.block = block;
		}

		@Override
		public final void run() {
			insertBlock(block);
			// Draining starts only when no task chain is active; running is cleared in executeNext
			// once the list is empty.
			if (!running.get()) {
				running.set(true);
				new Handler().post(new QueueDrainer());
			}
		}
	}
	
	/**
	 * Coloca um bloco de mensagem na fila de prioridades de acordo com 
	 * a prioridade da mensagens para execução etc..
	 * 
	 * @param block TaskBlock
	 */
	public final void enqueue(TaskBlock block) {
		// new Handler() binds to the caller's Looper, so enqueue needs a thread that has one;
		// inserting and draining then run on that thread, in post order.
		new Handler().post(new BlockEnqueuer(block));
	}

	/**
	 * Submete uma nova tarefa ao pool.
	 * 
	 * @param id - String com o identificador unico da tarefa
	 * @param task - QueuedTask com a task a ser executada
	 * @param priority - BlockPriority com a prioridade
	 */
	@SuppressWarnings("rawtypes")
	private void submit(String id, QueuedTask task, BlockPriority priority) {
		if (task != null && priority != null) {
			if (!StringUtils.isBlank(id)) {
				TaskBlock block = new TaskBlock(id, task, priority);
				task.callback = callback;
				
				enqueue(block);
			}
		}
	}

	/**
	 * Remove da lista todos os blocos com a prioridade informada.
	 */
	@SuppressWarnings("unused")
	private void removeBlocksWithPriority(BlockPriority priority) {
		synchronized (lock) {
			for (Iterator<TaskBlock> iterator = blocks.iterator(); iterator.hasNext();) {
				TaskBlock block = iterator.next();
				if (block.priority == priority) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Coloca o bloco no ponto correto da fila de 
	 * prioridades.
	 * 
	 * @param block o bloco para colocar
	 */
	
	private void insertBlock(TaskBlock block) {
		// A block without a task is dropped without being queued.
		if (block.task != null) {
			block.task.callback = this.callback;
			
			synchronized (lock) {
				//
				// remove item antigo com id ja existente e menor prioridade
				//
				for (Iterator<TaskBlock> iterator = this.blocks.iterator(); iterator.hasNext();) {
					TaskBlock item = iterator.next();
					// A lower value is more urgent. An older block with this id is removed when
					// the new one is at least as urgent, for example a new 1 against an old 10. A
					// more urgent old block stays beside the new one.
					if (StringUtils.equals(item.id, block.id)) {
						if (block.priority.value <= item.priority.value) {
							iterator.remove();
						}
					}
				}

				//
				// verifica o ponto na lista que deverá ser inserido o novo item
				//
				boolean inserted = false;
				
				for (int i = 0; i < this.blocks.size(); i++) {
					TaskBlock item = this.blocks.get(i);
					// With A(1), B(5), C(10), a new UI_PREFETCH D(5) ties with B and goes before
					// it, giving A, D, B, C. A new BACKGROUND_SERVICE E(10) ties with C and is
					// appended after it.
					if (block.priority.value < item.priority.value) {
						this.blocks.add(i, block);
						inserted = true;
						break;
					}
					else if (block.priority.value == item.priority.value) {
						// On a tie these two priorities put the newest block first; the other two
						// fall through and keep arrival order.
						if (block.priority == BlockPriority.UI_USER_REQUEST || block.priority == BlockPriority.UI_PREFETCH) {
							this.blocks.add(i, block);
							inserted = true;
							break;
						}
					}
				}
				
				// sem posição encontrada, o bloco vai para o final da fila.
				if (!inserted) {
					this.blocks.addLast(block);
				}
			}
		}
	}
	
	
	/** Runnable que processa o próximo bloco da fila. */
	private final class QueueDrainer implements Runnable {
		@Override
		public final void run() {
			executeNext();
		}
	}

	/** Executa a próxima task da fila de prioridades. */
	private void executeNext() {	
		// Stays true for a null block or task and becomes true again if the executor rejects the
		// task. No callback will follow in either case, so this method moves on by itself.
		boolean invalid = true;
		//
		// retira o proximo item da lista de prioridades...
		//
		synchronized (lock) {
			if (this.blocks.size() > 0) {
				this.currentBlock = this.blocks.poll();
				
				if (currentBlock != null && currentBlock.task != null) {
					invalid = false;
					
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							ThreadPoolExecutor threadPool = ThreadPoolManager.getSharedExecutor();
							currentBlock.task.executeOnExecutor(threadPool, currentBlock.task.params);
						} else {
							currentBlock.task.execute(currentBlock.task.params);
						}
						
					} catch (RejectedExecutionException e) {
						// The shared pool refuses work when all its threads are busy; the block is
						// then dropped, not retried.
						invalid = true;
					}
				}
			} else {
				invalid = false;
				this.running.set(false);
			}
		}
		// bloco inválido ou rejeitado: descarta e segue para o próximo
		if (invalid) {
			this.currentBlock = null;
			// Each pass removes one block, so the recursion ends when a task launches or the list
			// empties.
			executeNext();
		}
	}

	/**
	 * Loga a fila de prioridades de mensagens. 
	 */
	@SuppressWarnings("unused")
	private void logQueue() {
		Log.d(TAG, "Size: " + blocks.size());
		for (Iterator<TaskBlock> iterator = this.blocks.iterator(); iterator.hasNext();) {
			TaskBlock block = iterator.next();
			Log.d(TAG, "Priority: " + block.priority + " Id: " + block.id);
		}
	}
	
	/** Callback que libera o bloco atual e executa o próximo da fila. */
	@SuppressWarnings("rawtypes")
	public QueuedTask.TaskCallback callback = new QueuedTask.TaskCallback() {
		
		@Override
		public final void onPostExecute() {
			// AsyncTask reports on the main thread, so executeNext runs there too; a finished
			// block and a cancelled one both free the queue for the next.
			BlockQueue.this.currentBlock = null;
			executeNext();
		}
		
		@Override
		public final void onCancel() {
			BlockQueue.this.currentBlock = null;
			executeNext();
		}
	};
}
