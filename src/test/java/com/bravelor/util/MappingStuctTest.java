/*
 * Parses a small mapping file with MappingStuct and checks its lookups. A class is found by its
 * dotted short name, a method symbol by name(params)returnType, and a short method name by its own
 * key. Field lines and # comment lines must not become entries.
 */
package com.bravelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappingStuctTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void parsesClassesAndMethodsAndSkipsFieldsAndComments() throws Exception {
		File mapping = mTemp.newFile("mapping.txt");
		// Covers a field line, a method with line ranges, a # comment line and a method without
		// line ranges, so each line form is exercised.
		Files.write(mapping.toPath(), ("com.acme.Player -> a.a:\n    int mCount -> b\n    1:5:void foo(int):10:14 -> a\n"
				+ "    # {\"id\":\"com.android.tools.r8.residualsignature\",\"signature\":\"(I)V\"}\n"
				+ "    com.acme.Track next() -> c\n").getBytes(StandardCharsets.UTF_8));
		MappingStuct mappingStuct = new MappingStuct();
		mappingStuct.parseMappingFile(mapping);

		MappingStuct.MappingMethodStruct player = mappingStuct.getMappingMethodStruct("a.a");
		assertEquals("com.acme.Player", player.getClassName());
		// The symbol key joins name, parameter list and return type with no space, as in
		// foo(int)void.
		assertNotNull(player.getMethodSymbol("foo(int)void"));
		assertEquals("foo", player.getMethodName("a"));
		assertEquals("next", player.getMethodName("c"));
		// The field line is skipped, so its obfuscated name is unknown and comes back as it is.
		assertEquals("b", player.getMethodName("b"));
		// An unknown class gives null rather than an empty entry.
		assertNull(mappingStuct.getMappingMethodStruct("z.z"));
	}
}
