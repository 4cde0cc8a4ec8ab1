/*
 * Checks the exact bytes CommProtocol builds and the validation in isCommPacket, then tests
 * CommUDP.testRemoteHost against local Responder peers. Each expected checksum is the low byte of
 * the sum of the preceding bytes; stopLadder, for example, gives 2+0+5=7.
 */
package garmeto.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class CommProtocolTest
{
	@Test
	public void packetsAreBuiltAndChecked() throws Exception
	{
		assertArrayEquals(new byte[] {2,0,5,7},CommProtocol.stopLadder());
		assertArrayEquals(new byte[] {2,0,4,6},CommProtocol.startLadder());
		assertArrayEquals(new byte[] {2,0,6,8},CommProtocol.discover());
		assertArrayEquals(new byte[] {2,4,2,0,1,0,0,9},CommProtocol.eraseFlash(0x10000));
		// The sum is 2+5+1+0x12+0x34+0x56+0x78+16=300, and its low byte is 0x2C.
		assertArrayEquals(new byte[] {2,5,1,0x12,0x34,0x56,0x78,16,0x2C},CommProtocol.readMemory(0x12345678,16));
		// Port 4150 is 0x1036, so it is written as its high byte then its low byte.
		assertArrayEquals(Responder.packet(7,2,0,0,0,0,1,127,0,0,1,255,255,0,0,10,0,0,1,0x10,0x36),
				CommProtocol.setNetwork(new byte[] {2,0,0,0,0,1},InetAddress.getByName("127.0.0.1"),
						InetAddress.getByName("255.255.0.0"),InetAddress.getByName("10.0.0.1"),4150));

		// The last chunk of a buffer is padded with erased flash to the full length.
		byte[] buffer=new byte[130];
		Arrays.fill(buffer,(byte)0x11);
		// Offset 128 in a 130-byte buffer leaves two real bytes, so the other 126 are 0xFF; the
		// data length is 4+128=132, and the whole packet is 136 bytes.
		byte[] write=CommProtocol.writeFlash(0x10080,buffer,128,128);
		assertEquals(128+8,write.length);
		assertEquals((byte)132,write[1]);
		assertArrayEquals(new byte[] {0,1,0,(byte)0x80,0x11,0x11,(byte)0xFF},Arrays.copyOfRange(write,3,10));
		assertEquals((byte)0xFF,write[write.length-2]);
		assertTrue(CommProtocol.isCommPacket(write));

		assertTrue(CommProtocol.isCommPacket(Responder.packet(0x97,1,2,3)));
		assertFalse("short",CommProtocol.isCommPacket(new byte[] {2,0,5}));
		assertFalse("wrong marker",CommProtocol.isCommPacket(new byte[] {3,0,5,8}));
		assertFalse("wrong checksum",CommProtocol.isCommPacket(new byte[] {2,0,5,8}));
		assertFalse("wrong length",CommProtocol.isCommPacket(new byte[] {2,1,5,8}));
	}

	@Test
	public void testRemoteHostNeedsAProtocolAnswer() throws Exception
	{
		int port;
		// Port 0 lets the system pick a free port; close waits for the thread, so the same port
		// can be bound again below.
		try (Responder board=new Responder(0,request -> Responder.packet(0x97,0xFF)))
		{
			port=board.port();
			assertTrue(CommUDP.testRemoteHost("127.0.0.1",port,1000));
			assertArrayEquals(CommProtocol.readMemory(0,1),board.received.get(0));
		}
		try (Responder other=new Responder(port,request -> new byte[] {1,2,3,4}))
		{
			// The reply starts with 1, not the 0x02 marker, so it does not count as a board.
			assertFalse(CommUDP.testRemoteHost("127.0.0.1",port,1000));
		}
		// With nothing bound to the port, no answer comes before the 300 ms timeout.
		assertFalse(CommUDP.testRemoteHost("127.0.0.1",port,300));
	}
}
