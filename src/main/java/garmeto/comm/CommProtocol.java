package garmeto.comm;

import java.net.InetAddress;

/**
 * Builds the board's UDP command packets and checks received ones. A packet is 0x02, the data
 * length n, the code, n data bytes and a checksum: the low byte of the sum of all bytes before it.
 * Addresses travel as 4 bytes, high byte first.
 */
public class CommProtocol
{
	private static final byte MARKER=0x02;

	private static final byte READ_MEMORY=0x01;
	private static final byte ERASE_FLASH=0x02;
	private static final byte WRITE_FLASH=0x03;
	private static final byte START_LADDER=0x04;
	private static final byte STOP_LADDER=0x05;
	private static final byte DISCOVER=0x06;
	private static final byte SET_NETWORK=0x07;

	public static byte[] readMemory(int address, int length)
	{
		byte[] packet=newPacket(READ_MEMORY,5);
		putAddress(packet,3,address);
		packet[7]=(byte)length;
		return close(packet);
	}

	public static byte[] eraseFlash(int address)
	{
		byte[] packet=newPacket(ERASE_FLASH,4);
		putAddress(packet,3,address);
		return close(packet);
	}

	/**
	 * Bytes past the end of the buffer are sent as 0xFF, the value of erased flash, so the last
	 * chunk of a buffer is always written whole.
	 */
	public static byte[] writeFlash(int address, byte[] buffer, int offset, int length)
	{
		byte[] packet=newPacket(WRITE_FLASH,4+length);
		putAddress(packet,3,address);
		for(int i=0; i<length; i++)
			packet[7+i]= offset+i<buffer.length ? buffer[offset+i] : (byte)0xFF;
		return close(packet);
	}

	public static byte[] startLadder()
	{
		return close(newPacket(START_LADDER,0));
	}

	public static byte[] stopLadder()
	{
		return close(newPacket(STOP_LADDER,0));
	}

	public static byte[] discover()
	{
		return close(newPacket(DISCOVER,0));
	}

	/**
	 * Only the board whose MAC matches takes the new settings; it answers from its old address.
	 */
	public static byte[] setNetwork(byte[] mac, InetAddress ip, InetAddress netmask,
			InetAddress gateway, int port)
	{
		byte[] packet=newPacket(SET_NETWORK,20);
		System.arraycopy(mac,0,packet,3,6);
		System.arraycopy(ip.getAddress(),0,packet,9,4);
		System.arraycopy(netmask.getAddress(),0,packet,13,4);
		System.arraycopy(gateway.getAddress(),0,packet,17,4);
		packet[21]=(byte)(port>>8);
		packet[22]=(byte)port;
		return close(packet);
	}

	public static boolean isCommPacket(byte[] packet)
	{
		if (packet.length<4 || packet[0]!=MARKER || packet.length!=(packet[1]&255)+4)
			return false;
		return packet[packet.length-1]==checksum(packet);
	}

	private static byte[] newPacket(byte code, int dataLength)
	{
		byte[] packet=new byte[dataLength+4];
		packet[0]=MARKER;
		packet[1]=(byte)dataLength;
		packet[2]=code;
		return packet;
	}

	private static void putAddress(byte[] packet, int index, int address)
	{
		for(int i=0; i<4; i++)
			packet[index+i]=(byte)(address>>(24-8*i));
	}

	private static byte checksum(byte[] packet)
	{
		int sum=0;
		for(int i=0; i<packet.length-1; i++)
			sum+=packet[i];
		return (byte)sum;
	}

	private static byte[] close(byte[] packet)
	{
		packet[packet.length-1]=checksum(packet);
		return packet;
	}
}
