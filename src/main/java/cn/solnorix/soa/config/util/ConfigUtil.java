/*
 * Reads properties files from the classpath into Properties objects through this class's class
 * loader. Both loaders open a stream, load it, close it, and log any IOException. main only prints
 * the classpath root path.
 */
package cn.solnorix.soa.config.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 非spring配置文件信息获取
 */
public final class ConfigUtil {
	
	private static final Logger LOG = LoggerFactory.getLogger(ConfigUtil.class);
	
	/**
	 * zooKeeper配置文件路径（存放于classpath）
	 */
	public static final String ZOO_PROP_FILE = "zoo.properties";
	
	
	/**
	 * 获取zooKeeper 配置信息
	 */
	public static Properties getZkProperties(){
		InputStream prop = ConfigUtil.class.getClassLoader().getResourceAsStream(ZOO_PROP_FILE);
		Properties properties = new Properties();
		try {
			properties.load(prop);
			prop.close();
		} catch (IOException e) {
			LOG.error("get [" +ZOO_PROP_FILE+"] file failed." ,e);
		}
		
		// A read failure is logged rather than thrown, so callers get whatever was loaded,
		// possibly nothing.
		return properties;
	}
	
	
	
	/**
	 * 获取属性配置信息
	 * @param propertiesFile 文件路径相对于classpath
	 */
	public static Properties getProperties(String propertiesFile){
		// The class-loader lookup resolves the name from the classpath root, so pass a name like
		// zoo.properties without a leading slash.
		InputStream prop = ConfigUtil.class.getClassLoader().getResourceAsStream(propertiesFile);
		Properties properties = new Properties();
		try {
			properties.load(prop);
			prop.close();
		} catch (IOException e) {
			LOG.error("get [" +propertiesFile+"] file failed." ,e);
		}
		
		return properties;
	}
	
	
	
	public static void main(String[] args) throws Exception {
		
		// Class.getResource("/") resolves to the classpath root directory, whose filesystem path
		// is printed.
		System.out.println(ConfigUtil.class.getResource("/").getPath());
	}

}
