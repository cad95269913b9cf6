package it.smi.adex.utils.adexutils;

import lombok.Getter;
import lombok.Setter;

/**
 * Proxy to use for the installation downloads. An empty object means a direct connection.
 */
@Getter
@Setter
public class AdexProxyData {
	private String proxyAddr;
	private String port;
	private String user;
	private String pwd;
}
