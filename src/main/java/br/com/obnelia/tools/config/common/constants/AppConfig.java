package br.com.obnelia.tools.config.common.constants;

/** Configuração Geral de Aplicativo */
public final class AppConfig {

	/**
	 * Holds only constants, so the constructor is private.
	 */
	private AppConfig() {
		// Deny instantiation
	}

	/** Arquivo de propriedades locais do App */
	public static final String LOCAL_CONFIG_FILE = "app-config-local.json";

	/** Arquivo de propriedades locais para SmartPhones */
	public static final String LOCAL_SMART_CONFIG_FILE = "app-config-local-smart.json";

	/** Arquivo de propriedades locais para Tablets */
	public static final String LOCAL_TABLET_CONFIG_FILE = "app-config-local-tablet.json";

	/** Tamanho do Buffer (em bytes) */
	public static final int BUFFER_SIZE = 1000;

	/** Encoding das configurações */
	public static final String ENCODING = "UTF8";

	/** Intent de erro fatal de configuração */
    public static final String INTENT_FATAL_CONFIG = "br.com.obnelia.tools.config.intent.INTENT_FATAL_CONFIG";
}
