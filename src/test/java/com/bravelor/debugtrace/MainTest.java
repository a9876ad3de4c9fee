/*
 * Runs Main end to end through its command-line entry point. It covers three cases: converting a
 * given trace with a mapping, falling back to the first bundled sample under res when there are no
 * arguments, and printing usage for -h. A trace is a text header up to *end followed by binary
 * data, which must come out byte for byte.
 */
package com.bravelor.debugtrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	private static final String HEADER_START = "*version\n3\nclock=dual\n*threads\n1\tmain\n*methods\n";
	private static final String OBJECT_LINE = "0x14\tjava/lang/Object\t<init>\t()V\tObject.java\n";
	/**
	 * Bytes such as 0xff, 0x80 and CR LF aren't plain text, so an exact byte comparison catches
	 * any decoding or line-ending change in the copied data.
	 */
	private static final byte[] DATA = {'S', 'L', 'O', 'W', 3, 0, (byte) 0xff, (byte) 0x80, '\r', '\n', 7};

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void convertsMethodsTableAndCopiesDataAfterEnd() throws Exception {
		File in = mTemp.newFile("in.trace");
		// Only the a/a line has a mapping, so the java/lang/Object line must pass through
		// untouched.
		Files.write(in.toPath(), concat(HEADER_START + "0x10\ta/a\ta\t(La/b;)V\tSourceFile\t5\n" + OBJECT_LINE + "*end\n", DATA));
		File mapping = mTemp.newFile("mapping.txt");
		// The mapping also has a field line and a method with 1:5 and :10:14 line ranges, which
		// parsing has to skip or accept.
		Files.write(mapping.toPath(), ("com.acme.Player -> a.a:\n    int mCount -> b\n    1:5:void play(com.acme.Track):10:14 -> a\n"
				+ "com.acme.Track -> a.b:\n").getBytes(StandardCharsets.UTF_8));
		File out = new File(mTemp.getRoot(), "out.trace");

		// The output file doesn't exist beforehand, so Main must create it.
		Main.main(new String[] {"-i", in.getPath(), "-m", mapping.getPath(), "-o", out.getPath()});

		// Only the class, method and descriptor of the first methods line may change.
		assertArrayEquals(concat(HEADER_START + "0x10\tcom/acme/Player\tplay\t(Lcom/acme/Track;)V\tSourceFile\t5\n"
				+ OBJECT_LINE + "*end\n", DATA), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void convertsBundledSampleWithNoArguments() throws Exception {
		// Takes the first .trace file in res, relative to the working directory, and expects the
		// converted copy under out with the same name.
		File sample = new File("res").listFiles((dir, name) -> name.endsWith(".trace"))[0];

		Main.main(new String[0]);

		// ISO_8859_1 maps each byte to one char, so the binary tail can't break decoding.
		String out = new String(Files.readAllBytes(new File("out", sample.getName()).toPath()), StandardCharsets.ISO_8859_1);
		// The first argument is the failure message, so a failure prints the whole output.
		assertTrue(out, out.contains("\tcom/example/notes/NoteListActivity\tfindNote\t(J)Lcom/example/notes/Note;\t"));
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is swapped to capture the usage text and restored in finally, so later tests
		// print normally.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[] {"-h"});
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("usage: java -jar YOUR.jar -i <inFilePath> -m <mappingPath> -o <outFilePath>"));
	}

	/**
	 * Returns the UTF-8 bytes of the text followed by the raw data.
	 */
	private static byte[] concat(String text, byte[] data) {
		byte[] head = text.getBytes(StandardCharsets.UTF_8);
		byte[] all = new byte[head.length + data.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(data, 0, all, head.length, data.length);
		return all;
	}
}
