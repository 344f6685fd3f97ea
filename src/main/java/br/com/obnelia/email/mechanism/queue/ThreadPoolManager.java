/*
 * Lazily builds one shared ThreadPoolExecutor for the queue's AsyncTasks. getSharedExecutor and
 * shutdown are synchronized on the class, so the two never interleave.
 */
package br.com.obnelia.email.mechanism.queue;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Thread pool é um pool de threads prontas para serem usadas pelas AsyncTasks.
 * 
 * As threads do pool são mantidas e reutilizadas.
 */
public final class ThreadPoolManager {
	
	private static final int CORE_POOL_SIZE = 5;
	
	private static final int MAX_POOL_SIZE = 30;
	
	private static ThreadPoolManager instance = null;
	
	private ThreadPoolExecutor executor = null;
	
	private ThreadPoolManager() {
			// A cached pool hands each task straight to a thread. With these settings it keeps up
			// to 5 idle threads, starts more up to 30, and rejects a task when all 30 are busy.
			executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
			executor.setCorePoolSize(CORE_POOL_SIZE);
			executor.setMaximumPoolSize(MAX_POOL_SIZE);
	}

	/**
	 * Retorna o executor desta instância.
	 * 
	 * @return ThreadPoolExecutor
	 */
	private ThreadPoolExecutor getExecutor() {
		return this.executor;
	}
	
	/**
	 * Retorna o SharedExecutor do ThreadPool.
	 * 
	 * @return ThreadPoolExecutor
	 */
	public static synchronized ThreadPoolExecutor getSharedExecutor() {
		if (instance == null) {
			instance = new ThreadPoolManager();
		}
		return instance.getExecutor();
	}
	
	/**
	 * Termina a execução do Thread Pool.
	 */
	public static synchronized void shutdown() {
		if (instance != null) {
			// The next getSharedExecutor call builds a new pool, while tasks already submitted
			// here still run to the end.
			instance.executor.shutdown();
			instance = null;
		}
	}
}
