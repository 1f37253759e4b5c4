/*
 * Holds the single PushTransport and turns its events into handler tasks: connect success, connect
 * failure and received packets become PushTask types 2, 3 and 4. sendPacket gates every write on
 * the PushStateHandler flags. The 1001 init packet needs only a connection; other packets also
 * need initialized, except a 1003 packet whose JSON action is "register", which needs
 * registerAllowed instead.
 */
package com.cocos.push.service;

import android.text.TextUtils;

import com.cocos.push.service.util.NetworkState;
import com.cocos.push.service.util.PushLog;

import org.json.JSONObject;

public final class PushConnection {

	private static PushTransport transport = null;

    /**
     * Creates and starts a transport on first use. An existing transport whose isAlive is false
     * gets start again, and if that throws, the transport is closed and replaced by a new one
     * before connecting.
     */
    public static void connectTo(String host, int port) {
        if (transport == null) {
            PushLog.debug("mCCTrans is null");
            transport = new PushTransport();
            transport.start();

            transport.connect(host, port);
        } else {
            PushLog.debug("mCCTrans is not null. isAlive " + transport.isAlive());
            try {
                if (!transport.isAlive()) {
                    transport.start();
                }
            } catch (Exception e) {
                PushLog.debug("mCCTrans start exception. " + e.toString());
                PushConnection.stopTransport();
                transport = new PushTransport();
                transport.start();
            }
            transport.connect(host, port);
        }
    }
	
	/**
	 * Returns true only when transport.send does, and a null packet gives false. Example: a 1003
	 * packet with data {"action":"register"} is sent when connected and registerAllowed, even
	 * before initialized; data that fails to parse keeps the initialized check.
	 */
	public static boolean sendPacket(PushPacket pack) {
		boolean result = false;
		if (null == pack) {
			PushLog.debug("send message pack = null");
		} else if(null!=pack && 1001 == pack.getMsgId()){
			result = PushStateHandler.connected;
			if(result){
				PushLog.debug("send message send init");
				result = transport.send(pack.toBytes());
			}
		}else {
			boolean inited = PushStateHandler.initialized;
			PushLog.debug("send message init");
			if(null!=pack && 1003 == pack.getMsgId()){
				if(!TextUtils.isEmpty(pack.getData())){
					try{
						JSONObject jsonObject = new JSONObject(pack.getData());
						if(jsonObject.has("action") && "register".equals(jsonObject.getString("action"))){
							inited = PushStateHandler.registerAllowed;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			if(!PushStateHandler.connected){
				PushLog.debug("send message error connect");
				result = false;
			}else if(!inited){
				PushLog.debug("send message error init");
				result = false;
			}else {
				PushLog.debug("send message send");
				result = transport.send(pack.toBytes());
			}
			
			if(!result){
				PushLog.debug("send message failed");
			}
		}
		
		return result;
	}

    public static void dispatchReceived(PushPacket pack) {
        if (pack != null) {
            PushTask t = new PushTask(
                    4,
                    0,                    
                    0,                    
                    pack);
            CommMethod.execute(t);
        }
    }

	public static void onConnectSucceed() {
        CommMethod.execute(new PushTask(2));
        PushLog.info("cocos push connect succeed!");
	}

	public static void onConnectFailed() {
        CommMethod.execute(new PushTask(3));
        PushLog.info("push connect fail");
	}
	
	/**
	 * On close, a known network type leads to a service reset through CommMethod; with type "none"
	 * it calls CommMethod.restart instead.
	 */
	public static void onConnectionClosed() {
		if (NetworkState.getInstance().getNetworkType() != "none") {
			PushLog.debug("on reconnect "+NetworkState.getInstance().getNetworkType());
            CommMethod.resetService();
		} else {
			PushLog.debug("on close connect "+NetworkState.getInstance().getNetworkType());
            CommMethod.restart();
		}
	}
	
	/**
	 * Closing and clearing the field makes the next connectTo build a new transport.
	 */
	public static void stopTransport() {
        if (transport != null) {
            transport.close();
            transport = null;
        }
	}
	
}
