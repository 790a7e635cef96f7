/*
 * Mirrors the data of configured znodes into local .vm files and reports each host's state back to
 * ZooKeeper. registerWatcher reads the znode paths from conf.properties and sets a watcher on each
 * through the shared CuratorClient. It also creates an ephemeral child named after this host's IP
 * that holds a status text. When a watched znode's data changes, TemplateLocalFileWatcher reads
 * the new data while re-arming itself, writes it to a file named after the znode's last path
 * segment, and sets the host's child to the updated status.
 */
package cn.solnorix.soa.config;

import cn.solnorix.soa.config.common.CuratorClient;
import cn.solnorix.soa.config.util.ConfigUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zookeeper数据配置加载并写入VM文件
 */
public class PageTemplateConfig {
	
	/**
	 * Watch states are written as text into each host's ephemeral child znode; the int codes only
	 * select that text through getStatusName.
	 */
	enum TemplateWatcherStatus {
		Error(-1),Watching(1),UpdatedAndWatching(2);

	    private final int intValue;

	    TemplateWatcherStatus(int intValue) {
	        this.intValue = intValue;
	    }

	    public int getIntValue() {
	        return intValue;
	    }

	    /**
	     * Maps a code to the display text whose bytes registerWatcher and the watcher store; any
	     * code other than -1, 1 or 2 throws RuntimeException.
	     */
	    public static String getStatusName(int intValue) {
	        switch(intValue) {
	        case -1: return "监听注册出错";
	        case 1: return "监听中...";
	        case 2: return "已更新本地数据并继续监听";
	        default: throw new RuntimeException("Invalid integer value for conversion to TemplateWatcherType");
	        }
	    }
	}

	private final static Logger LOG = LoggerFactory.getLogger(PageTemplateConfig.class);

	/**
	 * getPageTemplateCfgMap
	 * <p>
	 * Description: 读取待加载跟踪的节点<br>
	 *
	 * @return
	 *
	 */
	private static Map<String, String> getPageTemplateCfgMap() {
		String propFile = "conf.properties";
		Properties prop = ConfigUtil.getProperties(propFile);
		// Expects comma-separated path:value pairs, e.g. "/tpl/home:a,/tpl/list:b" gives keys
		// "/tpl/home" and "/tpl/list", and registerWatcher uses only the keys; a missing property
		// returns null, which makes registerWatcher do nothing.
		String pageTplCfg =  prop.getProperty("solnorix.pageTplCfgConst");
		if (pageTplCfg == null) {
			LOG.error(new StringBuilder("[VIVA-SOA-Configuration Management]").append(" get PageTemplateConfig in ").append(propFile).append(" is null.").toString());
			return null;
		}
		
		Map<String, String> dataMap = new HashMap<String, String>();
		String[] pageTplCfgArr = pageTplCfg.split(",");
		for(String entry:pageTplCfgArr) {
			// An entry without a colon makes keyValue[1] throw ArrayIndexOutOfBoundsException out
			// of this method; text after a second colon is dropped, and a repeated path keeps its
			// last value.
			String[] keyValue = entry.split(":");
			dataMap.put(keyValue[0], keyValue[1]);
		}
		
		return dataMap;
	}
	
	/**
	 * registerWatcher
	 * <p>
	 * Description:注册监听器并初始化<br>
	 *
	 * 
	 */
	public void registerWatcher() {
		Map<String, String> configData = getPageTemplateCfgMap();
		if (configData == null) {
			return;
		}
		// Each path gets its own watcher instance; a failure on one path is logged in the catch
		// and the loop moves on.
		for (String znodePath : configData.keySet()) {
			try {
				Watcher watcher = new TemplateLocalFileWatcher();
				// 注册监听器
				Stat stat = CuratorClient.getCuratorClient().checkExists().usingWatcher(watcher).forPath(znodePath);
				if (stat != null) {
					// 临时子节点，记录本机监听状态
					CuratorClient.getCuratorClient().create().withMode(CreateMode.EPHEMERAL).forPath(new StringBuilder(znodePath).append("/").append(getLocalHostIp()).toString(),TemplateWatcherStatus.getStatusName(TemplateWatcherStatus.Watching.getIntValue()).getBytes());
				} else {
					LOG.error(new StringBuilder("[VIVA-SOA-Configuration Management]").append(" znode[").append(znodePath).append("] is  null.").toString());
					// 临时子节点，记录本机监听状态
					CuratorClient.getCuratorClient().create().withMode(CreateMode.EPHEMERAL).forPath(new StringBuilder(znodePath).append("/").append(getLocalHostIp()).toString(),TemplateWatcherStatus.getStatusName(TemplateWatcherStatus.Error.getIntValue()).getBytes());
					// Reached only if the znode appears between the check and the create above;
					// otherwise creating the child under the missing znode throws, the catch logs it
					// and the loop goes on to the next path.
					return;
				}

			} catch (Exception e) {
				LOG.error(new StringBuilder("[VIVA-SOA-Configuration Management]").append(" registerWatcher is failure.Please check network/zookeeperServer/").append(znodePath).toString());
			}
		}
	}

	/**
	 * 监听器
	 */
	class TemplateLocalFileWatcher implements Watcher {
		// 事件处理方法
		public void process(WatchedEvent event) {
			String nodePath = event.getPath();

			if (Event.EventType.NodeDataChanged.equals(event.getType())) {// zookeeper节点数据改变
				// 获取文件名称
				String tplFileName = new StringBuilder(nodePath.substring(nodePath.lastIndexOf("/")+1)).append(".vm").toString();

				try {
					// 获取节点数据
					byte[] zkData = CuratorClient.getCuratorClient().getData().usingWatcher(this).forPath(nodePath);
					
					// Decoded as UTF-8, the charset saveFile writes.
					String data = new String(zkData, "UTF-8");
					// 保存最新数据到本地文件
					saveFile(data,tplFileName);
					// 更新本机监听状态
					CuratorClient.getCuratorClient().setData().forPath(new StringBuilder(nodePath).append("/").append(getLocalHostIp()).toString(),TemplateWatcherStatus.getStatusName(TemplateWatcherStatus.UpdatedAndWatching.getIntValue()).getBytes());

				} catch (Exception e) {
					// Any failure in reading, saving or updating the status is only logged, so the
					// host's child keeps its previous text.
					LOG.error(new StringBuilder("[VIVA-SOA-Configuration Management]").append(" registerWatcher is failure.Please check network/zookeeperServer/").append(nodePath).toString());
				}
			} else {
				// Events other than a data change, such as deletion or creation, are only logged.
				LOG.warn(new StringBuilder("[VIVA-SOA-Configuration Management]").append(" znode[").append(nodePath).append("] is  changed[").append(event.getType().name()).append("].").toString());
			}
		}
	}

	/**
	 * getLocalHostIp
	 * <p>
	 * Description:获取本机Ip
	 * <p>
	 * 
	 * @return
	 * 
	 */
	private static String getLocalHostIp() {
		InetAddress address = null;
		try {
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LOG.error("Get Local host IP is failure.", e);
		}

		// If the local host cannot be resolved, this fixed text becomes the child znode's name, so
		// all such hosts share one child path.
		if (address == null) {
			return "none host ip";
		}

		return address.getHostAddress();
	}

	/**
	 * 保存配置内容到文件
	 * 
	 * @param data
	 * @param fileName
	 */
	private static void saveFile(String data, String fileName) throws IOException {
		// The file goes next to the classpath root, cut just after "classes/", e.g.
		// "/app/WEB-INF/classes/" plus "home.vm" gives "/app/WEB-INF/classes/home.vm"; an existing
		// file is overwritten.
		String path = PageTemplateConfig.class.getResource("/").getPath();
		String file = new StringBuilder(path.substring(0, path.indexOf("classes/") + "classes/".length())).append(fileName).toString();
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			fos = new FileOutputStream(new File(file));
			osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(data);
		} catch (IOException e) {
			// Open and write errors are printed and rethrown, so the caller does not mark this host
			// as updated.
			e.printStackTrace();
			throw e;
		} finally {
			if (osw != null) {
				// Closing the writer flushes it and also closes fos, so the later close on fos has
				// no effect.
				osw.close();
			}
			if (fos != null) {
				fos.close();
			}
		}

	}

	// test
	public static void main(String[] args) throws Exception {
		PageTemplateConfig config = new PageTemplateConfig();
		config.registerWatcher();
		// 保持进程运行，等待监听器触发
		Thread.currentThread().join();
	}
}
