package cn.solnorix.soa.config.common;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.retry.RetryNTimes;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily built Curator client shared by all callers in the JVM.
 */
public class CuratorClient {
	private static final Logger LOG = LoggerFactory.getLogger(CuratorClient.class);
	private static volatile CuratorFramework client;

    /**
     * 获取CuratorFramework客户端
     * @return
     */
	public static CuratorFramework getCuratorClient() {
		// Double-checked lock, so only one client is built even under concurrent first calls.
		if (client == null) {
			synchronized (CuratorClient.class) {
				if (client == null) {
					try {
						// 构造client连接
						long startTime = System.currentTimeMillis();
						// Connect string, retry count, retry sleep and connection timeout all come
						// from zoo.properties.
						CuratorFramework newClient = CuratorFrameworkFactory.builder().connectString(ZookeeperProperties.getZkConnect())
								.retryPolicy(new RetryNTimes(ZookeeperProperties.getZkRetryNTimes(), ZookeeperProperties.getZkSleepBetweenRetries()))
								.connectionTimeoutMs(ZookeeperProperties.getZkConnectTimeout()).build();
						// 启动客户端
						newClient.start();
						// Published only once started, so no caller gets an unstarted client.
						client = newClient;
						LOG.info(new StringBuilder("[VIVA-SOA-Curator-CORE] init cost: ").append((System.currentTimeMillis() - startTime)).append("(ms) ").toString());
					} catch (Exception e) {
						// If build() or start() throws, client stays null and the next call tries
						// again.
						LOG.error("[VIVA-SOA-Curator-CORE] init error.", e);
					}

				}
			}
		}
		return client;
	}

    /**
     * 根据给定path获取节点信息
     * @param path
     * @return
     */
	public static byte[] getData(String path) throws Exception {
		// Returns null when the node does not exist, instead of throwing.
		if (getCuratorClient().checkExists().forPath(path) == null) {
			LOG.error(new StringBuilder("[VIVA-SOA-Curator-CORE] path is not exists[").append(path).append("]. ").toString());
			return null;
		}
		return getCuratorClient().getData().forPath(path);
	}

	/**
	 * 更新znode节点
	 * @param path 路径
	 * @param data	数据
	 * @param isSync	是否同步执行
	 * @throws Exception
	 */
	public static void updateData(String path, byte[] data, boolean isSync) throws Exception {
		// Background calls return before the server answers, so their failures are not thrown
		// here.
		if(isSync) {
			getCuratorClient().setData().forPath(path, data);
		} else {
			getCuratorClient().setData().inBackground().forPath(path, data);
		}
	}

	/**
	 * 创建znode节点
	 * @param path	路径
	 * @param data	数据
	 * @param isSync	是否同步执行
	 * @param persistenceMode	持久化类型
	 * @throws Exception
	 */
	public static void createData(String path, byte[] data, boolean isSync, Integer persistenceMode) throws Exception {
		if(isSync) {
			// The flag goes through CreateMode.fromFlag: 0 persistent, 1 ephemeral, 2 persistent
			// sequential, 3 ephemeral sequential. Unknown flags throw. Null or zero uses Curator's
			// default persistent mode.
			if(persistenceMode != null && persistenceMode > 0) {
				getCuratorClient().create().withMode(CreateMode.fromFlag(persistenceMode)).forPath(path, data);
			} else {
				getCuratorClient().create().forPath(path, data);
			}
		} else {
			if(persistenceMode != null && persistenceMode > 0) {
				getCuratorClient().create().withMode(CreateMode.fromFlag(persistenceMode)).inBackground().forPath(path, data);
			} else {
				getCuratorClient().create().inBackground().forPath(path, data);
			}
		}
	}

	/**
	 * 删除znode节点(如果有子节点则不能删除)
	 * @param path	路径
	 * @param isSync	是否同步执行
	 * @throws Exception
	 */
	public static void delete(String path , boolean isSync) throws Exception {
		if(isSync) {
			getCuratorClient().delete().forPath(path);
		} else {
			getCuratorClient().delete().inBackground().forPath(path);
		}
	}

    /**
     * 获取zookeeper连接
     * @return
     */
	public static ZooKeeper getZookeeperClient() throws Exception {
		// Raw handle of the shared Curator connection, separate from ZookeeperClient's own
		// session.
		return getCuratorClient().getZookeeperClient().getZooKeeper();
	}

    //test
	public static void main(String[] args) throws Exception {
		byte[] data = CuratorClient.getData("/SpringConfigTest");
		System.out.println(new String(data));
	}
}
