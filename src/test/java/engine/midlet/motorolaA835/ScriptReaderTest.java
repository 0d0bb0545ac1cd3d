/*
 * Reads the test resources script.txt in text mode (1) and script.bin in binary mode (0) with
 * ScriptReader, and checks numbers, tokens, line steps and end detection. The third test loads a
 * fresh copy of ScriptReader through a class loader whose resource streams return at most one byte
 * per read. It then compares the reader's private data array with the file's bytes read straight
 * from disk.
 */
package engine.midlet.motorolaA835;

import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ScriptReaderTest {

	@Test
	public void textModeReadsNumbersTokensAndLinesUpToEnd() {
		// No GameScreen is needed just to read the resource.
		ScriptReader script = new ScriptReader(null, "script.txt", 1);
		assertTrue(script.skipSpaces());
		assertEquals(42, script.readNumber());
		assertEquals(42, script.readNumber()); // reading does not move the position
		assertTrue(script.nextLine()); // passes the CR like any other byte
		assertEquals(-7, script.readNumber());
		script.nextLine();
		assertFalse(script.matchesAhead(":end"));
		assertEquals(0, script.readNumber());
		// The token runs on past the space to the end of the line.
		assertEquals("hello world", script.readToken());
		script.nextLine();
		assertTrue(script.matchesAhead(":end"));
		assertFalse(script.nextLine()); // the last line break ends the data
	}

	@Test
	public void binaryModeReadsLittleEndianNumbersAndZeroTerminatedStrings() {
		ScriptReader script = new ScriptReader(null, "script.bin", 0);
		// Little-endian, so the low byte comes first.
		assertEquals(0x1234, script.readNumber());
		assertEquals(-1, script.readNumber());
		assertEquals("ab", script.readToken());
		// 11 counts the bytes read so far, including the terminator after "ab".
		assertEquals(11, script.getPosition());
		assertEquals(":end", script.readToken()); // no terminator left
		assertEquals(12, script.getPosition());
		assertFalse(script.nextLine());
		assertFalse(script.matchesAhead("c"));
	}

	@Test
	public void aResourceThatComesOneByteAtATimeIsReadWhole() throws Exception {
		ClassLoader oneByteAtATime = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only ScriptReader is redefined, so GameScreen still comes from the parent and
				// matches the constructor lookup below.
				if (!name.equals(ScriptReader.class.getName())) return super.loadClass(name, resolve);
				byte[] code = bytes(name.replace('.', '/') + ".class");
				return defineClass(name, code, 0, code.length);
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(getParent().getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						// Returns at most one byte per call, so a reader that expected one read to
						// fill its buffer would end up with a short array.
						return super.read(b, off, Math.min(len, 1));
					}
				};
			}
		};
		// This copy is a different class from the test's ScriptReader, so it is built and read
		// only through reflection.
		Object script = oneByteAtATime.loadClass(ScriptReader.class.getName())
				.getConstructor(GameScreen.class, String.class, int.class).newInstance(null, "script.txt", 1);
		Field data = script.getClass().getDeclaredField("data");
		data.setAccessible(true);
		assertArrayEquals(bytes("script.txt"), (byte[]) data.get(script));
	}

	private static byte[] bytes(String resource) {
		try {
			// Read from disk by URI, bypassing the throttled stream, so the expected bytes are
			// complete.
			return Files.readAllBytes(Paths.get(ScriptReaderTest.class.getResource("/" + resource).toURI()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
