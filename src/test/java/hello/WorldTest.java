/*
 * Checks how World builds a text record in World.innerState from calls and field sets, and what
 * HelloWorld.main prints from that record. reset sets World's static fields and swaps in a
 * captured System.out before each test, and restore puts the real stream back afterwards. main
 * prints two lines: a number, then a digest of the state plus a fixed suffix. With an unknown
 * algorithm it prints the raw text with every "null" removed instead.
 */
package hello;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * World is woven into this class too, so its own methods and field sets are recorded: each test
 * keeps the state it starts with and calls its helpers only after the part it checks.
 */
class WorldTest {
	/**
	 * Kept so restore can put the real stream back; otherwise later tests would print into a stale
	 * buffer.
	 */
	private final PrintStream stdout = System.out;
	private ByteArrayOutputStream out;

	@BeforeEach
	void reset() {
		out = new ByteArrayOutputStream();
		// Autoflush makes everything printed visible to out.toString() at once.
		System.setOut(new PrintStream(out, true));
		// These fields are static and outlive each test, so a threshold or algorithm set in one
		// test would otherwise leak into the next.
		World.innerState = null;
		World.hashAlg = "SHA-1";
		World.lengthConstant = 1000;
	}

	@AfterEach
	void restore() {
		System.setOut(stdout);
	}

	@Test
	void mainPrintsClockDifferenceThenSha1OfState() throws Exception {
		String state = World.innerState;
		HelloWorld.main(new String[0]);
		// \R matches any line break, so the split does not depend on the platform separator.
		String[] lines = out.toString().split("\\R");
		assertEquals(2, lines.length);
		assertTrue(lines[0].matches("\\d+"));
		assertEquals(digest("SHA-1", state + "INNERSTATEKUhashAlgorithm"), lines[1]);
	}

	@Test
	void hashOptionPicksAlgorithmAndUnknownOnePrintsRawState() throws Exception {
		String state = World.innerState;
		HelloWorld.main(new String[] {"-INNERSTATEhash SHA-256"});
		String sha256 = digest("SHA-256", state + "INNERSTATEKUhashAlgorithm");
		assertEquals(sha256, out.toString().split("\\R")[1]);
		// 64 hex characters means 32 bytes, which shows SHA-256 was used rather than the default
		// SHA-1, whose digest is 40 characters.
		assertEquals(64, sha256.length());

		state = World.innerState;
		out.reset();
		HelloWorld.main(new String[] {"-INNERSTATEhash NONE"});
		assertEquals((state + "INNERSTATEKUhashAlgorithm").replace("null", ""), out.toString().split("\\R")[1]);
	}

	@Test
	void thresholdOptionHashesLongStateMidRun() throws Exception {
		HelloWorld.main(new String[] {"-INNERSTATEthreshold 100"});
		String state = World.innerState;
		String text = "x".repeat(60);
		take(text);
		String after = World.innerState;
		// The state passed 100 characters at the argument: hashed there, then take's void return.
		assertEquals(digest("SHA-1", state + "take" + text + "INNERSTATEKUhashAlgorithm") + "null", after);

		// A non-numeric threshold is not caught, so the NumberFormatException comes out of main.
		assertThrows(NumberFormatException.class, () -> HelloWorld.main(new String[] {"-INNERSTATEthreshold ten"}));
	}

	@Test
	void recordsMethodNamesArgumentsAndReturnValues() throws Exception {
		String state = World.innerState;
		add(1, 2);
		take(new int[] {1, 2}, new String[] {"a", "b"});
		same(null);
		same(new Student[] {new Student()});
		same(new Student());
		String recorded = World.innerState;
		// Each call adds its name, its arguments and its return value: add(1, 2) adds "add", "1",
		// "2" and "3". A void return is added as "null", and so is a Student[] argument.
		assertEquals(state + "add123" + "take[1, 2][a, b]null" + "samenullnull" + "samenullnull"
				+ "samehello.Studenthello.Student", recorded);

		World.hashAlg = "NONE";
		HelloWorld.main(new String[0]);
		assertEquals((state + "add123take[1, 2][a, b]samesamesamehello.Studenthello.StudentINNERSTATEKUhashAlgorithm")
				.replace("null", ""), out.toString().split("\\R")[1]);
	}

	@Test
	void objectTextsLoseOnlyWhatLooksLikeAnIdentityHashCode() {
		String state = World.innerState;
		same("a@b");
		same("x@12345678, y@1234567");
		String recorded = World.innerState;
		// A piece of a comma list is dropped when 8 hex digits follow its '@'; the commas stay out.
		assertEquals(state + "samea@ba@b" + "same y@1234567 y@1234567", recorded);
	}

	@Test
	void recordsFieldAssignmentsButNotWorldsOwnFields() {
		String state = World.innerState;
		Student student = new Student();
		student.Name = "Ann";
		student.age = 20;
		World.hashAlg = "MD5";
		World.lengthConstant = 2000;
		// Only the Student assignments appear; setting World's own fields leaves the record
		// unchanged.
		assertEquals(state + "Ann20", World.innerState);
		World.innerState = "set";
		assertEquals("set", World.innerState);
	}

	private static int add(int a, int b) {
		return a + b;
	}

	private static void take(String text) {
	}

	private static void take(int[] numbers, String[] words) {
	}

	private static Object same(Object value) {
		return value;
	}

	private static String digest(String algorithm, String state) throws Exception {
		// ISO_8859_1 gives one byte per character; the expected digest only matches if main hashes
		// the same bytes.
		byte[] bytes = MessageDigest.getInstance(algorithm).digest(state.getBytes(StandardCharsets.ISO_8859_1));
		// Gives two lower-case hex digits per byte.
		return HexFormat.of().formatHex(bytes);
	}
}
