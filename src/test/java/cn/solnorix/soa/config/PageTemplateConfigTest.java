/*
 * Starts a ZooKeeper TestingServer on the configured port, seeds /tpl/list and checks that
 * PageTemplateConfig watches it, with one child status node under it whose data shows whether the
 * local list.vm was written. A directory named list.vm then blocks the write, and the status must
 * stay unchanged. Two later updates must each reach the file as UTF-8 text and mark the status as
 * updated.
 */
package cn.solnorix.soa.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import cn.solnorix.soa.config.common.CuratorClient;
import cn.solnorix.soa.config.common.ZookeeperProperties;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.test.TestingServer;

/**
 * conf.properties配置了/tpl/home与/tpl/list：/tpl/home缺失（且先于/tpl/list遍历），/tpl/list仍被监听并写入list.vm
 */
public class PageTemplateConfigTest {

	@Test
	public void watchesConfiguredNodesAndWritesVmFile() throws Exception {
		TestingServer server = new TestingServer(Integer.parseInt(ZookeeperProperties.getZkConnect().split(":")[1]));
		try {
			CuratorFramework client = CuratorClient.getCuratorClient();
			client.create().creatingParentsIfNeeded().forPath("/tpl/list", "v0".getBytes());
			// list.vm sits in the classpath root and is deleted first, so a file left by an
			// earlier run cannot satisfy the polls below.
			File vmFile = new File(PageTemplateConfig.class.getResource("/").getPath(), "list.vm");
			vmFile.delete();

			new PageTemplateConfig().registerWatcher();
			assertNull(client.checkExists().forPath("/tpl/home"));
			List<String> hosts = client.getChildren().forPath("/tpl/list");
			assertEquals(1, hosts.size());
			String statusPath = "/tpl/list/" + hosts.get(0);
			assertArrayEquals("监听中...".getBytes(), client.getData().forPath(statusPath));

			// 文件写不进去（同名目录）时，本机状态不能标为已更新
			vmFile.mkdir();
			client.setData().forPath("/tpl/list", "v1".getBytes());
			// A fixed wait is used here because an unchanged status gives no event to poll for.
			Thread.sleep(1000);
			assertArrayEquals("监听中...".getBytes(), client.getData().forPath(statusPath));
			vmFile.delete();

			// 之后的修改仍写入文件，说明监听已重新注册；节点数据按UTF-8解码（pom中测试以GBK为默认字符集）
			for (String value : new String[] { "<h1>一</h1>", "<h1>二</h1>" }) {
				client.setData().forPath("/tpl/list", value.getBytes(StandardCharsets.UTF_8));
				// Polls up to 100 times at 50 ms, about 5 s, until the file holds exactly this
				// value, so the second round cannot pass on the first value.
				for (int i = 0; i < 100 && !(vmFile.exists() && value.equals(new String(Files.readAllBytes(vmFile.toPath()), StandardCharsets.UTF_8))); i++) {
					Thread.sleep(50);
				}
				assertEquals(value, new String(Files.readAllBytes(vmFile.toPath()), StandardCharsets.UTF_8));
			}
			assertArrayEquals("已更新本地数据并继续监听".getBytes(), client.getData().forPath(statusPath));
		} finally {
			// Runs even when an assertion fails, closing the client before the server it is
			// connected to.
			CuratorClient.getCuratorClient().close();
			server.close();
		}
	}
}
