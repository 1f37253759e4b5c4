/*
 * Runs on the handler thread and acts on each message by its what value. 0 chooses a server and
 * connects, 2 and 3 handle connect success and failure, 4 and 5 pass packets to
 * CommMethod.handlePackage, 7 sends a client packet and 8 sends the 1001 init packet. 100 to 104
 * forward commands 0 to 4, and other values do nothing. The static flags are shared state:
 * connected is set here on success, onSocketDisconnect clears all three, and
 * PushConnection.sendPacket checks them before each write.
 */
package com.cocos.push.service;

import android.os.Message;
import android.text.TextUtils;

import com.cocos.push.service.config.ServerConfigManager;
import com.cocos.push.service.model.ServerAddress;
import com.cocos.push.service.util.NetworkState;
import com.cocos.push.service.util.PushLog;
import com.cocos.push.service.util.PushStore;

import java.util.ArrayList;
import java.util.List;

public final class PushStateHandler {
	public volatile static boolean connected = false;
	public volatile static boolean initialized = false;
	public volatile static boolean registerAllowed = false;
	/**
	 * Server addresses still to try in the current round; each connect attempt removes the head.
	 */
	public volatile static List<ServerAddress> serverQueue = null;
	/**
	 * Counts how often serverQueue has been emptied. Round 0 builds the queue only when it is
	 * empty, round 1 also refreshes the server config before reloading, and later rounds reload
	 * the stored list without a refresh.
	 */
	public volatile static int connectRound = 0;

    public static void executeMessage(Message msg) {
        PushLog.debug("CCExecute.handle() message.what=" + msg.what);

        switch (msg.what) {
            case 0: {
                PushLog.debug("execute on init");

                if (NetworkState.getInstance().getNetworkType() != "none") {
                    do {
                        //step 1. 优先使用已保存的服务器地址
                        String host = PushStore.getPreferredHost(CCPushService.appContext);
                        // A stored preferred host in "host:port" form bypasses the queue and is
                        // split at its first colon, e.g. "srv:9000" connects to srv on port 9000.
                        if (!TextUtils.isEmpty(host) && host.contains(":")) {
                            int index = host.indexOf(":");
                            PushConnection.connectTo(host.substring(0, index),
                                    Integer.parseInt(host.substring(index + 1)));
                            break;
                        }

                        //step 2. 第一次从缓存获取地址
                        if (connectRound == 0) {
                            if (serverQueue == null || serverQueue.size() == 0) {
                                serverQueue = PushStore.getServerList(CCPushService.appContext);

                                if (serverQueue == null || serverQueue.size() <= 0) {
                                    //缓存获取服务地址失败，重新获取一次
                                    ServerConfigManager.getInstance(CCPushService.appContext).refresh();
                                    serverQueue = PushStore.getServerList(CCPushService.appContext);

                                    if (serverQueue == null || serverQueue.size() == 0) {
                                        serverQueue = new ArrayList<ServerAddress>();

                                        // If storage is still empty after the refresh, one
                                        // built-in address is used, so the queue always has
                                        // something to try.
                                        serverQueue.add(
                                                new ServerAddress("203.0.113.10", 8081));
                                    }
                                }
                            }
                        } else {
                            //step 3. 获取服务列表，第二轮再次从缓存获取一次
                            if (serverQueue == null || serverQueue.size() == 0) {
                                if (connectRound == 1) {
                                    //第二轮重新获取一次配置
                                    ServerConfigManager.getInstance(CCPushService.appContext).refresh();
                                }

                                serverQueue = PushStore.getServerList(CCPushService.appContext);
                                if (serverQueue == null || serverQueue.size() <= 0) {
                                    serverQueue = new ArrayList<ServerAddress>();
                                    serverQueue.add(
                                            new ServerAddress("203.0.113.10", 8081));
                                }
                            }
                        }
                        // Example: round 0 with queue [A, B] connects to A and leaves [B]. The
                        // next init connects to B, empties the queue and raises connectRound to 1,
                        // so the init after that refreshes the config and reloads the list.
                        if (serverQueue != null && serverQueue.size() > 0) {
                            /*
                             * 每次尝试连接取第一个服务器地址
                             * 并移除该条记录，这样保证失败地址不再重试
                             */
                            ServerAddress cs = serverQueue.get(0);
                            serverQueue.remove(0);
                            if (serverQueue.size() == 0)
                                connectRound += 1;
                            PushConnection.connectTo(cs.getHost(), cs.getPort());
                        }
                    } while (false);
                }
                break;
            }
            // Success sets only connected, not initialized, then stops any old service and
            // requests the online status through CommMethod.
            case 2: {
                PushLog.debug("execute connect succ");
                connected = true;
                CommMethod.stopOldService(CCPushService.appContext);
                CommMethod.getOnlineStatus();
                break;
            }
            // Failure discards the transport so the next connectTo creates a fresh one, then calls
            // CommMethod.scheduleTask(1).
            case 3: {
                PushLog.debug("execute connect failed");
                PushConnection.stopTransport();
                CommMethod.scheduleTask(1);
                break;
            }
            case 4: {
                PushLog.debug("execute receive message");
                CommMethod.handlePackage((PushPacket) msg.obj);
                break;
            }
            case 5: {
                PushLog.debug("execute heartbeat");
                CommMethod.handlePackage((PushPacket) msg.obj);
                break;
            }
            case 7: {
                PushLog.debug("execute client message");
                PushConnection.sendPacket((PushPacket) msg.obj);
                break;
            }
            // Sends the 1001 init packet built from the register info, but only while a network
            // type is known. If sendPacket returns false, e.g. when not yet connected,
            // CommMethod.scheduleTask(4) is called.
            case 8: {
                PushLog.debug("execute send init msg");
                if (NetworkState.getInstance().getNetworkType() != "none") {
                    //非连接禁止状态，发送初始化包
                    if (!PushConnection
                            .sendPacket(new PushPacket(
                                    1001,
                                    CommMethod.packToJson(
                                            1001,
                                            CommMethod
                                                    .buildRegisterInfo(CCPushService.appContext))))) {
                        PushLog.debug("init failed");
                        CommMethod.scheduleTask(4);
                    }
                }
                break;
            }
            // what 100 to 104 map to handleCommand arguments 0 to 4, e.g. 102 calls
            // handleCommand(2).
            case 100:
            case 101:
            case 102:
            case 103:
            case 104: {
                CommMethod.getInstance(CCPushService.appContext).handleCommand(
                        msg.what - 100);
                break;
            }
        }
	}
}
