/*
 * Loads zoo.properties from the classpath once, when the class is first used, and exposes its
 * ZooKeeper connection, retry and root-path settings through static getters.
 */
package cn.solnorix.soa.config.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperProperties {
	private static final String ZOO_PROPERTIES_NAME = "zoo.properties";
	private static final Logger LOG = LoggerFactory.getLogger(ZookeeperProperties.class);
	private static Properties properties = null;
	static {
		// An IOException while loading is only logged and properties stays empty or partly filled,
		// so the getters then return null or throw.
		InputStream inputStream = CuratorClient.class.getClassLoader().getResourceAsStream(ZOO_PROPERTIES_NAME);
		properties = new Properties();
		try {
			properties.load(inputStream);
			inputStream.close();
		} catch (IOException e) {
			LOG.error("[VIVA-Curator-CORE] get properties error.[" + ZOO_PROPERTIES_NAME + "]", e);
		}
	}

	public static Properties getZkProperties() {
		return properties;
	}

	public static String getZkConnect() {
		return (String) properties.get("zk.connect");
	}

	public static Integer getZkConnectTimeout() {
		// Values are parsed from text on each call; a missing key throws NullPointerException and
		// a non-numeric one throws NumberFormatException.
		return new Integer(properties.get("zk.connectionTimeoutMs").toString());
	}

	public static Integer getZkRetryNTimes() {
		return new Integer(properties.get("zk.retryNTimes").toString());

	}

	public static Integer getZkSleepBetweenRetries() {
		return new Integer(properties.get("zk.sleepMsBetweenRetries").toString());

	}

	public static String getVivaCfgRootPath() {
		return (String) properties.get("solnorix.config.root");
	}

	/**
	 * 获取spring专用节点
	 * <p>
	 * Description: 在zoo.properties的solnorix.config.springRoot中定义<br>
	 *
	 * @return
	 *
	 */
	public static String getVivaSpringCfgRootPath() {
		return (String) properties.get("solnorix.config.springRoot");
	}
}
