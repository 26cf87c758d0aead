/*
 * Checks every int resource id listed in the build's R.txt against the constant of the same name
 * in the compiled R classes, which it reads through reflection.
 */
package com.raltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** Every resource that aapt packaged has the number that R.java gives it (public.xml pins them). */
public class ResourceIdsTest {

	@Test
	public void packagedIdsMatchRJava() throws Exception {
		Properties config = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
			config.load(in);
		}
		File symbols = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "R.txt");
		List<String> lines = Files.readAllLines(symbols.toPath());
		// Stops an empty or wrong R.txt from passing with nothing checked. Lines typed int[] fail
		// the int test below and are skipped. Integer.decode reads the hex value.
		assertTrue(lines.size() > 100);
		for (String line : lines) {
			String[] p = line.split(" ");
			if (p[0].equals("int")) {
				int inJava = Class.forName("com.raltenex.R$" + p[1]).getField(p[2]).getInt(null);
				assertEquals(line, Integer.decode(p[3]).intValue(), inJava);
			}
		}
	}
}
