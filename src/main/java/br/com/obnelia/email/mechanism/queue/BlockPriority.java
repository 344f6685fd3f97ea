/*
 * Ranks queue blocks by value: BlockQueue puts lower values first, so UI_USER_REQUEST runs before
 * BACKGROUND_SERVICE.
 */
package br.com.obnelia.email.mechanism.queue;

/**
 * Prioridades válidas para os blocos a serem processados na fila.
 */
public enum BlockPriority {
	UI_USER_REQUEST	(1),
	UI_PREFETCH		(5),
	UI_PREFETCH_LIST(7),
	BACKGROUND_SERVICE(10);
    
	int value;

	BlockPriority(int value) {
		this.value = value;
	}
	
	@SuppressWarnings("unused")
	private int getValue() {
		return value;
	}
}
