package engine.midlet.motorolaA835;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptReaderTest {

	@Test
	public void textModeReadsNumbersTokensAndLinesUpToEnd() {
		ScriptReader script = new ScriptReader(null, "script.txt", 1);
		assertTrue(script.skipSpaces());
		assertEquals(42, script.readNumber());
		assertEquals(42, script.readNumber()); // reading does not move the position
		assertTrue(script.nextLine()); // passes the CR like any other byte
		assertEquals(-7, script.readNumber());
		script.nextLine();
		assertFalse(script.matchesAhead(":end"));
		assertEquals(0, script.readNumber());
		assertEquals("hello world", script.readToken());
		script.nextLine();
		assertTrue(script.matchesAhead(":end"));
		assertFalse(script.nextLine()); // the last line break ends the data
	}

	@Test
	public void binaryModeReadsLittleEndianNumbersAndZeroTerminatedStrings() {
		ScriptReader script = new ScriptReader(null, "script.bin", 0);
		assertEquals(0x1234, script.readNumber());
		assertEquals(-1, script.readNumber());
		assertEquals("ab", script.readToken());
		assertEquals(11, script.getPosition());
		assertEquals(":end", script.readToken()); // no terminator left
		assertEquals(12, script.getPosition());
		assertFalse(script.nextLine());
		assertFalse(script.matchesAhead("c"));
	}
}
