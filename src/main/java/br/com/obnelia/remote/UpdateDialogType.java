/*
 * Lists the dialog kinds, NONE first and the rest in choosing priority; fromId maps an ordinal
 * back, so its cases must follow declaration order, and unknown ids give null.
 */
package br.com.obnelia.remote;

public enum UpdateDialogType {
	
	NONE,
	REMOTE_BLOCK,
	REQUIRED_VERSION,
	LAST_UPDATE,
	REMOTE_WARNING,
	;
	
	public static UpdateDialogType fromId (int id){
		UpdateDialogType type = null;
		switch (id) {
		case 0:
			type = UpdateDialogType.NONE;
			break;
		case 1:
			type = UpdateDialogType.REMOTE_BLOCK;
			break;
		case 2:
			type = UpdateDialogType.REQUIRED_VERSION;
			break;
		case 3:
			type = UpdateDialogType.LAST_UPDATE;
			break;
		case 4:
			type = UpdateDialogType.REMOTE_WARNING;
			break;

		default:
			break;
		}
		return type;
	}
	
}
