/*
 * Runs the command-line entry point on a temporary SRT file of three items and checks what it
 * prints and what it writes. runMain swaps System.out for a UTF-8 buffer and returns the printed
 * text.
 */
package pl.kl.tools.sj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.sj.util.SubtitleItem;
import pl.kl.tools.sj.util.SubtitleUtils;

/**
 * Command line jobs, run through the program's main method.
 */
public class SubtitleJoinerTest {

	static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nOne\n\n2\n00:00:03,000 --> 00:00:04,000\nTwo.\n\n"
			+ "3\n00:00:05,000 --> 00:00:06,000\nThree\n";

	@TempDir
	Path dir;

	private String runMain(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			SubtitleJoiner.main(args);
		} finally {
			// Restored in finally, so a failing main does not leave later output going into the
			// buffer.
			System.setOut(out);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void convertsFileByGivenTypeOrByTimeForUnknownType() throws Exception {
		File srt = dir.resolve("some.srt").toFile();
		Files.write(srt.toPath(), SRT.getBytes(StandardCharsets.UTF_8));

		String printed = runMain(srt.getPath(), "LINES", "2");
		assertTrue(printed.contains("parameters: LINES = 2"), printed);
		List<SubtitleItem> result = SubtitleUtils.readSubtitles(new File(srt.getPath() + ".result.srt"));
		assertEquals(2, result.size());
		assertEquals("One Two.", result.get(0).getText());
		assertEquals(4000, result.get(0).getEndTime());
		assertEquals(2, result.get(1).getOrder());

		// An unknown join type falls back to TIME and keeps the given value.
		printed = runMain(srt.getPath(), "BOGUS", "2");
		assertTrue(printed.contains("There is no BOGUS value, TIME will be used instead."), printed);
		assertTrue(printed.contains("parameters: TIME = 2"), printed);
	}

	@Test
	public void printsUsageForMissingFile() throws Exception {
		// A missing file prints a notice and the usage, which lists the join types tab-indented in
		// enum order.
		String printed = runMain(dir.resolve("missing.srt").toString(), "x");
		assertTrue(printed.contains("does not exist, nothing happened."), printed);
		assertTrue(printed.contains("\tTIME\n\tCHARACTERS\n\tLINES\n"), printed);

		// -help prints the usage without treating its argument as a file.
		printed = runMain("-help", "x");
		assertFalse(printed.contains("does not exist"), printed);
		assertTrue(printed.contains("JOIN_TYPE could be one of:"), printed);
	}
}
