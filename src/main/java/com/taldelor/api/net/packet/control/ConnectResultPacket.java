/*
 * Created with a null type and a result of 0 until setResult is called; TaldelorAPI.handle reads
 * the result.
 */
package com.taldelor.api.net.packet.control;

import com.taldelor.api.net.Packet;

/**
 * Not on the wire: SelectorThread reports a connection's state with it. Result -1 connected,
 * 0 closed while running, 1 closed otherwise.
 */
public class ConnectResultPacket extends Packet {
	private int result;

	public ConnectResultPacket() {
		super(null);
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
