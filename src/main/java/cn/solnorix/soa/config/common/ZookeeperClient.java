/*
 * Holds one shared raw ZooKeeper handle, built on first use from the zk.connect and
 * zk.connectionTimeoutMs properties. getZooKeeper builds the handle, then blocks on a latch until
 * SessionWatcher sees SyncConnected or the timeout passes. SessionWatcher and close share the
 * static fields with getZooKeeper: on session expiry the watcher closes the handle and builds a
 * new one through the same path.
 */
package cn.solnorix.soa.config.common;

import cn.solnorix.soa.config.util.ConfigUtil;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperClient {
    private static final Logger LOG = LoggerFactory.getLogger(ZookeeperClient.class);
    
    /**
     * Null until the first getZooKeeper call, and again after a successful close.
     */
    private static ZooKeeper zookeeper;
    
    /**
     * Set only while getZooKeeper waits for a new connection, so SessionWatcher counts down only
     * for that wait.
     */
    private static CountDownLatch latch;
    
    public static ZooKeeper getZooKeeper(){
        if(zookeeper != null) {
            return zookeeper;
        }else{
            synchronized (ZookeeperClient.class) {//为了保证单例
                // Checked again under the lock so that threads queued behind the builder reuse its
                // handle.
                if(zookeeper == null) {
                    // The latch must exist before buildClient runs, since the connection event can
                    // arrive on another thread as soon as the constructor returns.
                    latch = new CountDownLatch(1);
                    zookeeper = buildClient();

                    long start = System.currentTimeMillis();
                    try {
                        // The same property value serves as the session timeout and as this wait;
                        // if the wait runs out, await just returns false and the still-connecting
                        // handle is returned.
                        latch.await(new Integer(ConfigUtil.getZkProperties().getProperty("zk.connectionTimeoutMs")), TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }finally {
                        System.out.println(new StringBuilder("[VIVA-ZK-CORE] zookeeper session id: ").append(zookeeper.getSessionId()).toString());
                        LOG.info(new StringBuilder("[VIVA-ZK-CORE] init cost: ").append((System.currentTimeMillis() - start)).append("(ms) ").toString());
                        // Clearing the latch makes SyncConnected events from later reconnects do
                        // nothing.
                        latch = null;
                    }
                }
            }
        }
        return zookeeper;
    } 
    
    private static ZooKeeper buildClient() {
        String rootPath = ZookeeperClient.getRootPath();
        String connectString = ConfigUtil.getZkProperties().getProperty("zk.connect");
        LOG.info(new StringBuilder("[VIVA-ZK-CORE] rootPath: ").append(rootPath).append("\n").toString());
        LOG.info(new StringBuilder("[VIVA-ZK-CORE] connectString: ").append(connectString).append("\n").toString());
    try {
    	
        // Appending the root path "/" to a connect string like "host:2181" gives "host:2181/", a
        // chroot at the tree root.
        return new ZooKeeper(new StringBuilder(connectString).append(rootPath).toString(),
                         new Integer(ConfigUtil.getZkProperties().getProperty("zk.connectionTimeoutMs")),
                         new SessionWatcher());
    } catch (IOException e) {
        LOG.error("init zookeeper failure.", e);
        throw new RuntimeException("init zookeeper failure.",e);
    }
   }
    
   static class SessionWatcher implements Watcher {

        public void process(WatchedEvent event) {
            if (event.getState() == Event.KeeperState.SyncConnected) {//连接成功
                if(latch != null) {
                   latch.countDown();
                } 
                
            } else if (event.getState() == Event.KeeperState.Expired) {
                LOG.info("[VIVA-ZK-CORE] session expired. now rebuilding");
                // Closing first leaves zookeeper null, so getZooKeeper builds a fresh session and
                // waits for it.
                ZookeeperClient.close();
                ZookeeperClient.getZooKeeper();//session过期了，重新构建一个zookeeper
            } 
            // 其他事件类型不做处理
        }

    }
   
    public static void close() {
        LOG.info("[VIVA-ZK-CORE] close");
        if(zookeeper != null) {
            try {
                zookeeper.close();
                // Stays set when close is interrupted, so getZooKeeper keeps returning the old
                // handle.
                zookeeper = null;
            } catch (InterruptedException e) {
                LOG.error("close zookeeper failure.",e);
            }
        }
    }
    
    private static String getRootPath(){
    	return "/";
    }
    
    public static void main(String[] args) throws Exception {
        ZooKeeper zk = ZookeeperClient.getZooKeeper();
        long sessionId = zk.getSessionId();
        String rootPath = ZookeeperClient.getRootPath();
        String connectString = ConfigUtil.getZkProperties().getProperty("zk.connect");
        // Opening a second handle with the same session id and password and closing it ends that
        // session, so the first handle gets Expired and SessionWatcher rebuilds.
        new ZooKeeper(new StringBuilder(connectString).append(rootPath).toString(), 30000, null, sessionId, zk.getSessionPasswd()).close();

        Thread.sleep(10000);
        long newSessionId = ZookeeperClient.getZooKeeper().getSessionId();
        // OK means the rebuilt handle has a new session id after the 10-second pause.
        String status = newSessionId == sessionId ? "FAIL" : "OK";

        System.out.printf("%s --> %s %s", sessionId, newSessionId ,status);
        ZookeeperClient.getZooKeeper().close();
    }
}
