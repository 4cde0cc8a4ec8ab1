/*
 * Checks the compiler on its own: a source using every accepted layout must give the expected
 * object code and A20 text, and each faulty source must give its error code and the offset of its
 * faulty line, with earlier output cleared.
 */
package jldr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LadderEngineTest
{
	private static byte[] bytes(int... values)
	{
		byte[] bytes=new byte[values.length];
		for (int i=0; i<values.length; i++)
			bytes[i]=(byte)values[i];
		return bytes;
	}

	@Test
	public void compileGivesObjectCodeAndA20()
	{
		LadderEngine engine=new LadderEngine();
		assertEquals(0,engine.getErrorCode());
		assertEquals(0,engine.getObjectCode().length);
		assertEquals("",engine.getA20());

		// Mixed case, blank lines, ';' comments, tabs, spaces around commas, a trailing comma and
		// a quoted string must all compile without error.
		engine.compileSource("ld x0.0 ; start\n\n\tANDN X0.1\nOUT Y0.0\nLD IR10.15\nTIM TC3 , #250\n"
				+"MOV DM1, DM2\nMOV #5,DM3\nORG DM10\nDW 4660, 0, \nDS \"A;C\"\nORLD\n");
		assertEquals(0,engine.getErrorCode());
		assertArrayEquals(bytes(0x01,0xFF,0xC3,0x40,0x00, 0x04,0xFF,0xC3,0x40,0x01, 0x09,0xFF,0xC3,0x42,0x00,
				0x01,0xFF,0xC0,0x14,0x0F, 0x0C,0xFF,0xC2,0x06,0x00,0xFA, 0x0E,0xFF,0xC3,0x46,0xFF,0xC3,0x48,
				0x0F,0x00,0x05,0xFF,0xC3,0x4A, 0x10,0xFF,0xC3,0x58,0x00,0x04,0x12,0x34,0x00,0x00,0x41,0x3B,0x43,0x00,
				0x08),engine.getObjectCode());
		// The dump shows 16 bytes per CRLF-ended line, each prefixed with its address, starting at
		// 010004 and rising by 0x10.
		assertEquals("010004: 01 FF C3 40 00 04 FF C3 40 01 09 FF C3 42 00 01\r\n"
				+"010014: FF C0 14 0F 0C FF C2 06 00 FA 0E FF C3 46 FF C3\r\n"
				+"010024: 48 0F 00 05 FF C3 4A 10 FF C3 58 00 04 12 34 00\r\n"
				+"010034: 00 41 3B 43 00 08\r\n",engine.getA20());
	}

	@Test
	public void errorsGiveTheirCodeAtTheLineAtFault()
	{
		// The code, then the source; the line at fault is the one marked with '>'.
		String[][] cases={
			{"1","LD X0.0\nORG DM3998\n>DW 1, 2, 3"},
			{"3",">LD X0.16"}, {"3",">OUT Y2.0"}, {"3",">TIM TC0, #65536"}, {"3","ORG DM0\n>DW 65536"},
			{"4",">FOO X0.0"}, {"4",">LD X0.0, X0.1"}, {"4",">ANDLD X0.0"}, {"4",">LD X0.a"}, {"4","LD X0.0\n>DW 1"},
			{"4","ORG DM0\n>DS ABC"}, {"4",">MOV DM1,"},
			{"5",">LD Q0.1"}, {"5",">OUT DM1"}, {"5",">MOV DM1, #5"}, {"5",">CNT DM1, #5"}, {"5",">ORG TC1"},
			{"6","LD X0.0\n>ORG DM0\nLD X0.0"}, {"6",">ORG DM0"},
			{"7","ORG DM0\n>DS \"\""},
		};
		for (String[] c : cases)
		{
			LadderEngine engine=new LadderEngine();
			// A good compile first, so each failing compile below must also clear the object code
			// and A20 it left.
			engine.compileSource("LD X0.0");
			engine.compileSource(c[1].replace(">",""));
			assertEquals(c[1],Integer.parseInt(c[0]),engine.getErrorCode());
			// The offset of '>' is where the faulty line starts once '>' is removed: in "LD
			// X0.0\n>DW 1" it is 8.
			assertEquals(c[1],c[1].indexOf('>'),engine.getErrorPosition());
			assertEquals(c[1],0,engine.getObjectCode().length);
			assertEquals(c[1],"",engine.getA20());
		}

		StringBuilder big=new StringBuilder();
		// Each LD X0.0 gives 5 bytes, so 13107 lines fill 65535 bytes and still compile; the added
		// ANDLD must fail with code 2 at offset big.length().
		for (int i=0; i<13107; i++)
			big.append("LD X0.0\n");
		LadderEngine engine=new LadderEngine();
		engine.compileSource(big.toString());
		assertEquals(0,engine.getErrorCode());
		engine.compileSource(big+"ANDLD\n");
		assertEquals(2,engine.getErrorCode());
		assertEquals(big.length(),engine.getErrorPosition());
	}
}
