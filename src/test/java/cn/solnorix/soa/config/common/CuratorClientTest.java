/*
 * Exercises CuratorClient's static create, read, update and delete helpers against one
 * TestingServer shared by the class, started once on the configured port and stopped after the
 * client is closed. Calls with the flag true are checked at once, and calls with it false are
 * checked through awaitData polling. The persistence mode argument is checked as well: 1 gives an
 * ephemeral node owned by the client's session, while 7 is refused with BadArgumentsException and
 * leaves no node behind.
 */
package cn.solnorix.soa.config.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.apache.zookeeper.KeeperException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.curator.test.TestingServer;

/**
 * CuratorClient的增删改查，连接src/test/resources/zoo.properties中指定端口的TestingServer
 */
public class CuratorClientTest {
	private static TestingServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestingServer(Integer.parseInt(ZookeeperProperties.getZkConnect().split(":")[1]));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		CuratorClient.getCuratorClient().close();
		server.close();
	}

	@Test
	public void syncCreateUpdateDelete() throws Exception {
		CuratorClient.createData("/sync", "v1".getBytes(), true, null);
		assertArrayEquals("v1".getBytes(), CuratorClient.getData("/sync"));
		CuratorClient.updateData("/sync", "v2".getBytes(), true);
		assertArrayEquals("v2".getBytes(), CuratorClient.getData("/sync"));
		CuratorClient.delete("/sync", true);
		// As asserted, reading a deleted path yields null rather than an exception.
		assertNull(CuratorClient.getData("/sync"));
	}

	@Test
	public void backgroundCreateUpdateDelete() throws Exception {
		CuratorClient.createData("/async", "v1".getBytes(), false, null);
		assertArrayEquals("v1".getBytes(), awaitData("/async", "v1".getBytes()));
		CuratorClient.updateData("/async", "v2".getBytes(), false);
		assertArrayEquals("v2".getBytes(), awaitData("/async", "v2".getBytes()));
		CuratorClient.delete("/async", false);
		assertNull(awaitData("/async", null));
	}

	@Test
	public void persistenceModeFlag() throws Exception {
		CuratorClient.createData("/ephemeral", "e".getBytes(), true, 1);
		// An ephemeral owner equal to the client's session id shows the node lives only as long as
		// that session.
		assertEquals(CuratorClient.getZookeeperClient().getSessionId(),
				CuratorClient.getCuratorClient().checkExists().forPath("/ephemeral").getEphemeralOwner());
		try {
			CuratorClient.createData("/unknown", "u".getBytes(), true, 7);
			fail("unknown persistenceMode must be refused");
		} catch (KeeperException.BadArgumentsException expected) {
		}
		assertNull(CuratorClient.getData("/unknown"));
	}

	// 后台操作在服务端应答前返回，轮询至数据符合预期或超时
	private static byte[] awaitData(String path, byte[] expected) throws Exception {
		byte[] data = CuratorClient.getData(path);
		// Arrays.equals treats two nulls as equal, so a null expected value waits for the node to
		// vanish; after 100 polls of 50 ms the last read is returned for the caller's assertion to
		// report.
		for (int i = 0; i < 100 && !Arrays.equals(expected, data); i++) {
			Thread.sleep(50);
			data = CuratorClient.getData(path);
		}
		return data;
	}
}
