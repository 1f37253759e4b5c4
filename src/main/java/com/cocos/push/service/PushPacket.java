/*
 * Serializable unit of the push protocol. toBytes writes a 24-byte header of six big-endian ints
 * (version, body length, msgId, seq, checksum, flag), followed by the data's bytes in the default
 * charset. A packet with msgId 1002 has no body: its length field is written as 0 and no data is
 * copied.
 */
package com.cocos.push.service;

import java.io.Serializable;
import java.util.Random;

public final class PushPacket implements Serializable{

	private int PackVersion = 1;
	private int mDataLength;
	private int mMsgId;
	private int mSeq;
	private int mChecksum = 0;
	private int mFlag = 0;
	private String mData = null;
    private static final int HeadLength = 24;

	private static Random random = new Random();
	
	public PushPacket() {
		
	}
    
	/**
	 * mDataLength is taken from the data's encoded bytes so the buffer in toBytes fits, and it
	 * stays 0 for 1002. The random seq is replaced by nextSeq when CCPushService caches an
	 * outgoing packet.
	 */
	public PushPacket(int msgId, String jsonData) {
		this.mMsgId = msgId;
		mData = jsonData;
        if (mMsgId != 1002) {
            this.mDataLength = mData.getBytes().length;
        }
		this.mSeq = Math.abs(random.nextInt());
	}

	public final byte[] toBytes() {
        // The buffer size comes from mDataLength, so it must equal the data's byte length set by
        // the constructor or by setDataLength.
        byte[] body = new byte[HeadLength + mDataLength];

        System.arraycopy(intToBytes(PackVersion), 0, body, 0, 4);

        if (mMsgId == 1002) {
            System.arraycopy(intToBytes(0), 0, body, 4, 4);
        } else {
            System.arraycopy(intToBytes(mData.getBytes().length), 0, body, 4, 4);
        }

		System.arraycopy(intToBytes(mMsgId), 0, body, 8, 4);
		System.arraycopy(intToBytes(mSeq), 0, body, 12, 4);
		System.arraycopy(intToBytes(mChecksum), 0, body, 16, 4);
		System.arraycopy(intToBytes(mFlag), 0, body, 20, 4);

        if (mMsgId != 1002) {
	        System.arraycopy(mData.getBytes(), 0, body, HeadLength, mDataLength);
        }
		return body;
	}
	
	/**
	 * Big-endian, most significant byte first: 258 (0x00000102) gives the bytes 0, 0, 1, 2.
	 */
	private static byte[] intToBytes(int value) {
		byte[] src = new byte[4];
		for (int i = 0; i < 4; i++) {
			src[i] = (byte) ((value >> (4 - i - 1) * 8));
		}
		return src;
	}
	
	public final int getMsgId() {
		return mMsgId;
	}
	
	public final int getSeq() {
		return mSeq;
	}
	
	/**
	 * Never returns null; a packet without data yields an empty string.
	 */
	public final String getData() {
		if (mData != null) {
			return mData;
		} else {
			return "";
		}
	}
	
	protected final void setMsgId(int msgId) {
		this.mMsgId = msgId;
	}

	protected final void setDataLength(int dataLength) {
		this.mDataLength = dataLength;
	}

	public final void setSeq(int seq) {
		this.mSeq = seq;
	}

	protected final void setChecksum(int checksum) {
		this.mChecksum = checksum;
	}

	protected final void setFlag(int flag) {
		this.mFlag = flag;
	}

	protected final void setPackVersion(int packVersion) {
		PackVersion = packVersion;
	}

	protected final void setData(String data) {
		this.mData = data;
	}

}
