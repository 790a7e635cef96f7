/*
 * Checks that ZookeeperClient rebuilds its connection after the server ends its session, polling
 * until getZooKeeper returns a connected handle with a new session id.
 */
package cn.solnorix.soa.config.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.apache.zookeeper.ZooKeeper;
import org.junit.Test;

import com.netflix.curator.test.TestingServer;

import cn.solnorix.soa.config.util.ConfigUtil;

/**
 * ZookeeperClient连接TestingServer，会话被服务端结束后重建
 */
public class ZookeeperClientTest {

	@Test
	public void rebuildsAfterSessionExpired() throws Exception {
		String connectString = ConfigUtil.getZkProperties().getProperty("zk.connect");
		TestingServer server = new TestingServer(Integer.parseInt(connectString.split(":")[1]));
		try {
			ZooKeeper zk = ZookeeperClient.getZooKeeper();
			assertEquals(ZooKeeper.States.CONNECTED, zk.getState());
			long sessionId = zk.getSessionId();

			// 与ZookeeperClient.main相同：以同一会话id和密码连接再关闭，结束该会话
			new ZooKeeper(connectString + "/", 30000, null, sessionId, zk.getSessionPasswd()).close();
			// Up to 200 polls of 50 ms, about 10 s, stopping as soon as the session id differs
			// from the expired one.
			for (int i = 0; i < 200 && ZookeeperClient.getZooKeeper().getSessionId() == sessionId; i++) {
				Thread.sleep(50);
			}
			assertNotEquals(sessionId, ZookeeperClient.getZooKeeper().getSessionId());
			assertEquals(ZooKeeper.States.CONNECTED, ZookeeperClient.getZooKeeper().getState());
		} finally {
			// Closes the client before the server, even on failure.
			ZookeeperClient.close();
			server.close();
		}
	}
}
