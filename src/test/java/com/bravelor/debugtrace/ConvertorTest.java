/*
 * Checks that Convertor rewrites one tab-separated method line. It swaps short class and method
 * names, and class names inside type descriptors, for the original names from a mapping file that
 * setUp parses. Each test passes a line to covert and compares the string it returns.
 */
package com.bravelor.debugtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bravelor.util.MappingStuct;

public class ConvertorTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private Convertor mConvertor;

	@Before
	public void setUp() throws Exception {
		File mapping = mTemp.newFile("mapping.txt");
		// The mapping lists play with (Track[],int), yet the tests expect a/a with method a and
		// descriptor ()V to become play, so the method name must be found without matching the
		// descriptor.
		Files.write(mapping.toPath(), ("com.acme.Player -> a.a:\n    void play(com.acme.Track[],int) -> a\n"
				+ "com.acme.Track -> a.b:\n").getBytes(StandardCharsets.UTF_8));
		MappingStuct mappingStuct = new MappingStuct();
		mappingStuct.parseMappingFile(mapping);
		mConvertor = new Convertor(mappingStuct);
	}

	@Test
	public void fieldCounts() {
		// Lines with five fields and with six fields are both accepted, and the sixth field is
		// kept as it is.
		assertEquals("0x1\tcom/acme/Player\tplay\t()V\tSourceFile", mConvertor.covert("0x1\ta/a\ta\t()V\tSourceFile"));
		assertEquals("0x1\tcom/acme/Player\tplay\t()V\tSourceFile\t42", mConvertor.covert("0x1\ta/a\ta\t()V\tSourceFile\t42"));
		// A four-field line must throw an Error: returning from the catch passes the test, and
		// falling through to fail does not.
		try {
			mConvertor.covert("0x1\ta/a\ta\t()V");
		} catch (Error e) {
			return;
		}
		fail("four fields were accepted");
	}

	@Test
	public void classForms() {
		// The class field may also come as La/b;, and the result is the plain slash form
		// com/acme/Track without L and ;.
		assertEquals("0x1\tcom/acme/Track\tx\t()V\tSourceFile", mConvertor.covert("0x1\tLa/b;\tx\t()V\tSourceFile"));
		// When the class z/z has no mapping, the whole line comes back unchanged, even the a/b
		// inside its descriptor.
		String unmapped = "0x1\tz/z\ta\t(La/b;)La/b;\tSourceFile";
		assertEquals(unmapped, mConvertor.covert(unmapped));
	}

	@Test
	public void descriptors() {
		// Parameter types in the output are separated by commas. Array prefixes and primitives
		// stay, and classes that aren't mapped, such as String, pass through.
		assertEquals("([[Lcom/acme/Track;,I,J,Ljava/lang/String;,[I)Lcom/acme/Track;",
				descriptor("([[La/b;IJLjava/lang/String;[I)La/b;"));
		assertEquals("(Lcom/acme/Track;)[Ljava/lang/Object;", descriptor("(La/b;)[Ljava/lang/Object;"));
	}

	private String descriptor(String proguardDescriptor) {
		// Field index 3 is the descriptor, after the address, class and method fields.
		return mConvertor.covert("0x1\ta/a\ta\t" + proguardDescriptor + "\tSourceFile").split("\t")[3];
	}
}
