package it.sirius.model;

/**
 * 
 * A CAN reply, as SerialLink.readPacket unpacks it.
 *
 */

public class Packet {

	// RPN of the reply
	public int id;
	// 1: text, 2: little-endian float, 3: little-endian int
	public int dataType;
	// the four data bytes
	public byte[] data;

}
